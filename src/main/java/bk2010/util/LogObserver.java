package bk2010.util;

/**
 * An interface to be implemented by a class wishing to subscribe for a log buffer contents updates.
 */
public interface LogObserver {

   /**
    * Should be called when the target text log buffer is updated - what line is updated with what new content.
    *
    * @param textLog the log buffer that has been updated.
    * @param newLine a new added log line - only a single line can be added at a time.
    */
   public void logUpdateNotification(LogBuffer textLog, String newLine);
}
