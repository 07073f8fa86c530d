package bk2010.hardware;

/**
 * A device driven by elapsed clock cycles.
 */
public interface Timed
{
	void cycles(long howMany);
}
