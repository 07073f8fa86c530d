package bk2010.hardware;

/**
 * A clock counted in cycles since start.
 */
public interface TimeSource
{
	long getCycles();
}
