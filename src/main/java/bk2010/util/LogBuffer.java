package bk2010.util;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class holding a fixed-max-depth (to avoid memory leaks issues in case of an unacknowledged
 * runaway process) log buffer. Provides function to add text lines, and to read them.
 * Log lines themselves are immutable; lines failing to fit the buffer are lost.
 */
public final class LogBuffer {

   /** The default log buffer depth. */
   public static final int DEFAULT_DEPTH = 10000;


   // note: -1: first index from the end, -2: the second etc

   /** The used history depth, in the lines count. */
   private volatile int usedDepth;

   /** The array of lines. */
   private String[] lines;

   /** The max depth size. */
   private int historyDepth;


   /** A list of observers listening on the log updates; copied on write, so that it may change
    * while append() iterates it. */
   private CopyOnWriteArrayList<LogObserver> observers = new CopyOnWriteArrayList<LogObserver>();

   /** A mutex to serialise addition of an update on the history
    * (or on its removal). */
   private Object updateLock = new Object();


   /** Constructor needing no parameters. */
   public LogBuffer() {
      this(DEFAULT_DEPTH);
   }


   /**
    * Constructor allowing to specify the history buffer depth.
    * Note that the depth should be known before the contents allocation,
    * so it has to be specified at this very moment.
    */
   public LogBuffer(int maxHistoryDepth) {
      historyDepth = maxHistoryDepth;
      // Negative depth throws NegativeArraySizeException. With zero, no line is stored, but
      // observers are still notified.
      lines = new String[historyDepth];

      // Unused lines are blank rather than null.
      Arrays.fill(lines, "");
   }


   /** @return the current log size, in its stored lines amount. */
   public int size() {
      // volatile, so size() and getLine() read it without taking updateLock.
      return usedDepth;
   }


   /**
    * Clears the current log buffer from the stored lines.
    *
    * @return the lines count before the clearing.
    */
   public int erase() {
      int wereMessages;
      synchronized(updateLock) {
         wereMessages = usedDepth;
         usedDepth = 0;
         // Unused slots go back to blanks, as after construction.
         Arrays.fill(lines, "");
      }

      return wereMessages;
   }


   /**
    * Looks for a line with the specified index.
    *
    * @param index the line index to retrieve; negative values count from the end.
    *
    * @return the body of the log line; if the index is outside the current used size of the log buffer, return a blank string.
    */
   public String getLine(int index) {
      if (index<0) {
         // Negative indices count from the end, e.g. with 5 lines, -1 gives 4 and -2 gives 3.
         index += usedDepth;
      }

      if (index < 0 || index >= usedDepth) {
         return "";
      }

      return lines[index];
   }


   /** @return the latest log line; a blank string if the log is empty. */
   public String getlastLine() {
      return getLine(-1);
   }



   /** Registers a log observer to be notified on every update. */
   public void addObserver(LogObserver observer) {
      if (observer==null) {
         return;
      }

      synchronized(updateLock) {
         // Registering the same observer twice has no effect.
         if(!observers.contains(observer)) {
            observers.add(observer);
         }
      }
   }


   /** Unregisters a log observer to stop invoking it on every update. */
   public boolean removeObserver(LogObserver observer) {
      return observers.remove(observer);
   }



   /** Simply logs the incoming string, replacing Null data with a prepared text (for safety). Notifies all the currently ``live´´ observers. */
   public String append(String s) {
      String message = (s==null)?"(null log message)":s;

      // Write the change.
      synchronized(updateLock) {
         // Once full, newer lines are dropped rather than older ones evicted. Observers still
         // receive the dropped line.
         if (usedDepth<lines.length) {
            lines[usedDepth++] = message;
         }
      }

      // Notify the listeners that the change has been made already, so that on query they have the proper (updated) data.
      for (LogObserver observer: observers) {
         observer.logUpdateNotification(this, message);
      }

      // This returns the caller's argument, null for a null input, not the substituted text.
      return s;
   }
}
