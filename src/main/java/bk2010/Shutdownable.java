package bk2010;

/**
 * An object that ShutdownMonitor shuts down from the JVM shutdown hook.
 */
public interface Shutdownable
{
	void shutdown();
}
