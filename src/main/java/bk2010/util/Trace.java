package bk2010.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * A class outputting to the trace file.
 */
public final class Trace {

   /** The trace file; initially null, and opened on the first write. */
   static FileOutputStream traceStream;
   static OutputStreamWriter traceWriter;

   static boolean disabled = false;



   /** Nowhere to expose - a pure static class. */
   private Trace() {
   }

   /** Appends a line to the file described by traceStream/traceWriter objects, creating it on the fly. */
   public static void appendLine(String str) {
      if (disabled) {
         return;
      }

      // The file opens lazily in the working directory and truncates any previous trace.
      if(traceStream == null) {
         String traceName = "cputrace.log";
         try {
            traceStream = new FileOutputStream(traceName);
            traceWriter = new OutputStreamWriter(traceStream, StandardCharsets.UTF_8);
         }
         catch (FileNotFoundException e) {
            BootLog.l("Cannot create trace file %s", traceName);
            // Tracing stays off for the rest of the run; opening is not retried.
            disabled = true;
            return;
         }
      }

      try {
         traceWriter.write(str);
         traceWriter.write('\n');
         // The flush after each line keeps the file complete if the process ends abruptly.
         traceWriter.flush();
      }
      catch (IOException e) {
         // No further lines are written after a failure; the stream itself stays open.
         disabled = true;
         Log.error("Error writing CPU trace file!");
      }
   }
}
