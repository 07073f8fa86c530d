package bk2010.hardware;

/**
 * A clock running factor times faster than its source, e.g. the 12 MHz video clock made from the
 * 3 MHz CPU with factor 4.
 */
public final class TimeScaler implements TimeSource
{
	private final TimeSource source;
	private final int factor;

	public TimeScaler(TimeSource source, int factor)
	{
		this.source = source;
		this.factor = factor;
	}

	@Override
	public long getCycles()
	{
		return source.getCycles() * factor;
	}
}
