package bk2010.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Locale;

/**
 * An application-level log.
 */
public final class Log {

   /**
    * All flags are class-wide; once disabled, nothing re-enables the log.
    */
   private static boolean disabled = false;

   private static boolean toConsole = false;
   private static boolean beVerbose = false;

   /** The log file; initially null, and initialised when the log file name is set. */
   private static FileWriter fw = null;


   private Log() {
   }


   private static void closeLog() {
      FileWriter ffw = fw;
      // fw is cleared before close(), so the BootLog report below, which reaches Log.l, cannot
      // write to the writer being closed.
      fw = null; // so ignore further writes unless opened log file again

      if (ffw != null) {
         try {
            ffw.close();
         }
         catch (IOException e) {
            BootLog.l("Unable to write to the log file (%s), closing it;", e.getMessage());
         }
      }
   }


   private static void append(String line) {
      if (disabled) {
         return;
      }

      if (toConsole) {
         System.out.println(line);
      }

      if (fw != null) {
         try {
            // One message a line, as println gives the console.
            fw.write(line + System.lineSeparator());
            fw.flush(); // safe, but does it slow things down?
         }
         catch (IOException e) {
            // Closing first matters: BootLog.l passes the message back to Log.l, which would
            // otherwise retry the failing writer.
            closeLog();
            BootLog.l("Failed to write to the log file, closing it.");
         }
      }
   }

   /** Appends a single character. */
   private static void append(char c) {
      append(Character.toString(c));
   }


   /** Appends a line to the log. */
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


   public static void error(String line) {
      if (disabled) {
         return;
      }

      append("ERROR: "+line);
   }

   @SuppressWarnings("boxing")
   public static void error(String format, Object... args) {
      if (disabled) {
         return;
      }

      append("ERROR: "+String.format(Locale.ROOT, format, args));
   }


   public static void warning(String line) {
      if (disabled) {
         return;
      }

      append("WARNING: "+line);
   }

   @SuppressWarnings("boxing")
   public static void warning(String format, Object... args) {
      if (disabled) {
         return;
      }

      append("WARNING: "+String.format(Locale.ROOT, format, args));
   }


   /** Appends a character only if the "verbose" option is active. */
   public static void verbose(char c) {
      if (disabled) {
         return;
      }

      if (!beVerbose) {
         return;
      }

      append(c);
   }


   /** Appends a line only if the "verbose" option is active. */
   public static void verbose(String line) {
      if (disabled) {
         return;
      }

      if (!beVerbose) {
         return;
      }

      append(line);
   }


   /** Logs a formatted string, but only when the verbose mode is on. */
   public static void verbose(String format, Object... args) {
      if (disabled) {
         return;
      }

      if (!beVerbose) {
         return;
      }

      // A null locale applies no localization, unlike the Locale.ROOT used by the other formatted
      // methods.
      append(String.format(null, format, args));
   }


   /**
    * Initialises the file to which the log is supposed to be written.
    *
    * @param f either the file object to write the log to, or null for no log file. The file is appended to, starting with a line holding the current time.
    *
    * @return true on success; false on failure or when the log is disabled.
    */
   public static boolean setLogFile(File f) {
      // Any previous file is closed first, even if the new one fails to open, f is null, or the
      // log is disabled.
      closeLog();

      if (disabled) {
         return false;
      }

      if (f == null) {
         return true;
      }

      try {
         // Existing contents are kept; each session starts with a timestamp line.
         fw = new FileWriter(f, true); // open for appending
      }
      catch (IOException e) {
         fw = null;
         try {
            // getCanonicalPath can itself throw, hence the fallback to the raw path.
            BootLog.l("Unable to use log file %s (%s).", f.getCanonicalPath(), e.getMessage());
         }
         catch (IOException e1) {
            BootLog.l("Unable to use log file %s (%s); also was unable to interpret the log file path (%s).", f.getPath(), e.getMessage(), e1.getMessage());
         }

         return false;
      }


      // do not close immediately - assume further writes.

      append("Logging to file started at "+Instant.now().toString());
      return true;
   }


   /** Turns on writing the log to console, optionally enabling the verbose mode. */
   public static void enableConsole(boolean verbose) {
      toConsole = true;
      // |= keeps verbose mode once enabled; enableConsole(false) does not turn it off.
      beVerbose |= verbose;
   }



   /** Stops the log file from further writes, if open, and /or stops the console mirroring. */
   public static void disable() {
      // Console output stops too, since append() checks this flag.
      disabled = true;
      closeLog();
   }
}
