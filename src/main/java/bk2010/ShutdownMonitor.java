/*
 * Keeps a set of Shutdownable objects and calls shutdown on each of them from a JVM shutdown hook,
 * which is registered when the class loads. add, remove and the hook all synchronize on one mutex.
 * Once the hook has started, add shuts the object down at once and remove returns false.
 */
package bk2010;

import bk2010.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ShutdownMonitor
{
	private ShutdownMonitor()
	{}

	private static final Set<Shutdownable> toShutdown=Collections.synchronizedSet(new HashSet<>());
	private static volatile boolean shuttingDown=false;

	private static Object addRemoveMutex=new Object();

	private static final class ShutdownMonitorThread extends Thread
	{
		@Override
		public void run()
		{
			// The flag is set before the lock is taken, so an add that waits for the lock shuts
			// its object down itself.
			ShutdownMonitor.shuttingDown=true;
			Log.l("Emulator shutdown");
			synchronized (addRemoveMutex)
			{
				for (Shutdownable obj : toShutdown)
				{
					Log.l(" .. "+obj.toString());
					obj.shutdown();
				}
				ShutdownMonitor.toShutdown.clear();
			}
		}
	}

	/**
	 * adds the object to the list of objects to shutdown when the vm
	 * shutdown hook is executed
	 */
	public static void add(Shutdownable obj)
	{
		synchronized(addRemoveMutex)
		{
			// Prevents an object added during or after shutdown from never being shut down.
			if (shuttingDown)
				obj.shutdown();
			else
				toShutdown.add(obj);
		}
	}

	public static boolean remove(Shutdownable obj)
	{
		synchronized(addRemoveMutex)
		{
			if (shuttingDown)
				return false;
			return toShutdown.remove(obj);
		}
	}

	static
	{
		Runtime.getRuntime().addShutdownHook(new ShutdownMonitorThread());
	}
}
