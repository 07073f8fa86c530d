package bk2010.util;

import bk2010.preferences.PathStrings;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A class capable of saving a BufferedImage to an auto-generated file name.
 */
public final class ScreenshotSaver extends Thread {

   /** The single saver thread, started when the class is loaded. */
   private static final ScreenshotSaver SSThread = new ScreenshotSaver();
   static {
      // The saver thread starts when the class is first loaded. As a daemon it does not keep the
      // JVM alive.
      SSThread.start();
   }

   /** A flag set to true if the screenshot has not been saved yet. */
   private static boolean writePending = false;


   /** The actual saved data, if any. */
   private static BufferedImage shotData = null;


   /** The screenshots count saved so far. */
   private static int screenshots = 0;


   private ScreenshotSaver() {
      super("ScreenshotSaver");
      // Priority 4 is below Thread.NORM_PRIORITY (5), so saving yields to the emulator.
      setPriority(4);
      setDaemon(true);
   }


   /** Writes the already-set shotData to the screenshots directory, without overwriting existing files. */
   private static void saveScreenShotData(String namePrefix) {
      if (shotData==null) {
         return;
      }

      if (namePrefix==null) {
         // run() always passes null, so shots are named bk2010_0000.png and onward.
         namePrefix = "bk2010_";
      }

      String fullName;

      File shotdir = new File(PathStrings.screenshotsPath);
      if ( !(shotdir.exists() && shotdir.isDirectory()) ) {
         // mkdir creates only the last path element; on failure the shot is silently dropped.
         if (!shotdir.mkdir()) {
            return;
         }
      }

      File shot;
      while (true) {
         // Numbered names cover 0000 to 9999. Past that, every shot goes to one fixed name,
         // overwriting the previous one.
         if(screenshots > 9999) {
            Log.l("Maximum screenshot count (10000) exceeded");
            shot = new File(shotdir, namePrefix+".png");
            fullName = shot.getPath();
            break;
         }

         // The counter persists across saves within a run and restarts at 0 each run; existing
         // files are skipped, not overwritten.
         fullName = PathStrings.screenshotsPath+File.separator+String.format("%s%04d.png", namePrefix, screenshots++);
         shot = new File(fullName);
         if (!shot.exists()) {
            break;
         }
      }


      try {
         ImageIO.write(shotData, "png", shot);
         Log.l("Screenshot "+fullName+"  saved");
      }
      catch (IOException e) {
         Log.error("Error saving screenshot");
      }
   }


   /** Queues a copy of the image to be saved by the saver thread. */
   public static void save(BufferedImage shot) {
      Log.l("Saving screenshot");

      BufferedImage cloned = copyOf(shot);

      // Only the latest image is kept; a second save before the thread wakes replaces the first.
      synchronized(SSThread) {
         shotData = cloned;
         writePending = true;
      }
   }


   protected static class ClipboardOutImage implements Transferable, ClipboardOwner  {

      BufferedImage data;

      public ClipboardOutImage(BufferedImage image) {
         data = image;
      }


      @Override
      public DataFlavor[] getTransferDataFlavors() {
         DataFlavor[] flavors = new DataFlavor[1];
         flavors[0] = DataFlavor.imageFlavor;
         return flavors;
      }


      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
         // This reports no support for a null image, yet getTransferData still returns null for
         // the image flavor.
         if (data != null && flavor.equals(DataFlavor.imageFlavor)) {
            return true;
         }
         return false;
      }


      @Override
      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
         if (!flavor.equals(DataFlavor.imageFlavor)) {
            throw new UnsupportedFlavorException(flavor);
         }

         return data;
      }

      @Override
      public void lostOwnership(Clipboard clipboard, Transferable contents) {
      }
   }


   /** Copies the pixels, so that later updates of the source image do not affect the shot. */
   private static BufferedImage copyOf(BufferedImage shot) {
      WritableRaster clonedRaster = shot.copyData(null);
      return new BufferedImage(shot.getColorModel(), clonedRaster, true, null);
   }


   /** Requests to put a copy of this shot to the current clipboard. */
   public static void saveToClipBoard(BufferedImage shot) {
      ClipboardOutImage cbImage = new ClipboardOutImage(copyOf(shot));
      // The same object is the owner; losing ownership needs no cleanup.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(cbImage, cbImage);
   }


   /** Periodically checks for a pending screenshot and saves it. */
   @Override
   public void run() {
      while (!Thread.currentThread().isInterrupted()) {
         try {
            sleep(70); // so will check at a 14-times/second rate, should be ok & smooth for a user.

            // PNG encoding runs under this lock, so save() blocks while a shot is being written.
            synchronized(SSThread) {
               if (writePending) {
                  saveScreenShotData(null);
               }

               // always clear the pending state after the check
               writePending = false;
               // Clearing the image releases it for garbage collection, even when nothing was
               // pending.
               shotData = null;
            }
         }
         catch (InterruptedException e) {
            // The interrupt status is cleared when sleep throws, so the loop condition would not
            // see it; returning ends the thread.
            return;
         }
      }
   }
}
