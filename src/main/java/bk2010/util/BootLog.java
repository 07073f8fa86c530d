package bk2010.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Provides an application-wide persistent logging mechanism, so that there is a common log buffer for all components of the emulator.
 */
public final class BootLog {

   /**
    * Checked outside updateLock; once set by stop(), l() returns without touching the history, the
    * main log or the file.
    */
   private static boolean disabled = false;
   private static boolean writerDisabled = false;

   /** The log file; created initially null, first time when writing its contents is requested. */
   private static FileWriter fw = null;

   /** The history of all boot log messages. */
   private static final LogBuffer history = new LogBuffer();

   /** Log update mutex. */
   private static Object updateLock = new Object();


   private BootLog() {
   }


   /**
    * Records a message in the boot log history and passes it on to the main log.
    */
   @SuppressWarnings("boxing")
   private static void display(String message) {
      // The history is updated before the main log, so it still receives lines after
      // Log.disable().
      history.append(message);

      Log.l(message);
   }



   /**
    * @return the log writer to write lines to the file. Initialises the log file itself automatically - creates it in the current working directory when first invoked.
    * Returns null on failure (instructing the caller to fall back to other mechanisms).
    */
   private static FileWriter getWriter() {
      if (writerDisabled) {
         return null;
      }

      if (fw==null) {
         // A relative name, so the file is created in the current working directory.
         String fullName = "bk2010_boot.log";

         File lf = new File(fullName);
         try {
            fullName = lf.getCanonicalPath();
            fw = new FileWriter(fullName);
         }
         catch (IOException e) {
            // This uses display() rather than append(), since append() would call getWriter()
            // again.
            display("ERROR: Cannot create boot log file "+fullName);
            // No retry on later lines; one failure disables the file for the rest of the run.
            writerDisabled = true;
         }
      }
      return fw;
   }

   private static void closeLog() {
      FileWriter ffw = fw;
      fw = null; // so ignore further writes

      // getWriter() checks this flag first, so the file is not recreated after closing or after
      // stop().
      writerDisabled = true; // the log file is never reopened

      if (ffw != null) {
         try {
            ffw.close();
         }
         catch (IOException e) {
            display(String.format(Locale.ROOT, "ERROR: Exception while closing the log file (%s).", e.getMessage()));
         }
      }
   }


   /** Appends a log line to the history, to the main log and to the boot log file. */
   private static void append(String line) {
      if (disabled) {
         return;
      }

      // This serialises the history, the main log and the file, so lines keep the same order in
      // all three.
      synchronized (updateLock) {
         display(line);

         FileWriter writer = getWriter();
         if (writer != null) {
            try {
               writer.write(line);
               writer.write('\n');
               writer.flush(); // safe, but does it slow things down?
            }
            catch (IOException e) {
               // This goes through display() rather than append(), which would write to the
               // failing writer again.
               display("ERROR: Failed to write to the log file, closing it.");
               closeLog();
            }
         }
      }
   }


   public static void l(String line) {
      if (disabled) {
         return;
      }

      append(line);
   }


   /** Logs a formatted string, using the root locale (formatting floats etc with "." rather than ","). */
   public static void l(String format, Object... args) {
      if (disabled) {
         return;
      }

      append(String.format(Locale.ROOT, format, args));
   }


   /** Stops the log file from further writes. */
   public static void stop() {
      disabled = true;
      closeLog();
   }

   /** @return the handler to retrieve the complete Boot Log. */
   public static LogBuffer getHistory() {
      return history;
   }
}
