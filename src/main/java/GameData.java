/*
 * Keeps the game's settings and progress in static fields, copies them to and from a single record
 * of a record store, and splits text into lines. init creates the resource reader and then calls
 * load. load allocates saveData, so it must run before save, which fills that array from the
 * fields and stores it. When the store or record can't be read, load leaves the fields as they
 * were. wrapText calls the renderer only when wrapping, so a null renderer is accepted without
 * wrap.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The game's state and its save record, the resource reader and line wrapping.
 * The record (GameCanvas.reservedSize bytes, in the store GameCanvas.storeName):
 * [0] sound, [1] hints, [2] extra option, [3] detail, [4] best level, [8] saved game, [9] level.
 */
public final class GameData {
   static int currentLevel;
   static int savedGame;
   static int bestLevel;
   static boolean soundEnabled;
   static boolean hintsOn = true;
   static boolean extraOption;
   static int progress;
   static byte[] saveData;
   static ResourcePack resourcePack;

   public static void init() {
      resourcePack = new ResourcePack();
      load();
   }

   // fields -> record
   public static void save() {
      byte[] data = saveData;
      data[0] = (byte)(soundEnabled ? 1 : 0);
      data[1] = (byte)(hintsOn ? 1 : 0);
      data[2] = (byte)(extraOption ? 1 : 0);
      data[3] = GameCanvas.detailLevel;
      data[4] = (byte)bestLevel;
      data[8] = (byte)savedGame;
      data[9] = (byte)currentLevel;

      try {
         RecordStore records = RecordStore.openRecordStore(GameCanvas.storeName, true);
         try {
            // An empty store gets the record added, which makes it record 1; after that, each save
            // overwrites record 1 instead of adding another.
            if(records.getNumRecords() == 0) {
               records.addRecord(data, 0, data.length);
            } else {
               records.setRecord(1, data, 0, data.length);
            }
         } finally {
            records.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }
   }

   // record -> fields; without a record the fields keep their values
   public static void load() {
      // A fresh zero-filled array on each call: a shorter record leaves the remaining bytes at
      // zero, and a longer one is cut to reservedSize by the min below.
      saveData = new byte[GameCanvas.reservedSize];

      try {
         RecordStore records = RecordStore.openRecordStore(GameCanvas.storeName, false);
         byte[] record;
         try {
            record = records.getRecord(1);
         } finally {
            records.closeRecordStore();
         }
         System.arraycopy(record, 0, saveData, 0, Math.min(record.length, saveData.length));
      } catch (Exception e) {
         // Missing store or record: returning here skips the reads below, so the fields keep their
         // values while saveData stays all zeros.
         return;
      }

      soundEnabled = saveData[0] != 0;
      hintsOn = saveData[1] != 0;
      extraOption = saveData[2] != 0;
      GameCanvas.detailLevel = saveData[3];
      bestLevel = saveData[4];
      savedGame = saveData[8];
      currentLevel = saveData[9];
   }

   // the lines of text, split at '\r' and '\n' and, when wrap, at spaces to fit width
   public static String[] wrapText(String text, TextRenderer renderer, int width, boolean wrap) {
      Vector lines = new Vector();
      int lineStart = 0;
      int lastSpace = -1;

      // The loop runs one step past the end and treats that step as a line break, so the last line
      // is always added; "a\n" gives "a" and "".
      for(int index = 0; index <= text.length(); ++index) {
         char c = index < text.length() ? text.charAt(index) : '\n';
         if(c == '\r' || c == '\n') {
            lines.addElement(text.substring(lineStart, index));
            lineStart = index + 1;
            lastSpace = -1;
         } else if(c == ' ') {
            lastSpace = index;
         } else if(wrap && lastSpace > lineStart && renderer.stringWidth(text.substring(lineStart, index + 1)) > width) {
            lines.addElement(text.substring(lineStart, lastSpace));
            lineStart = lastSpace + 1;
            lastSpace = -1;
         }
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
