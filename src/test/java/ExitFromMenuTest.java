/*
 * Writes a record holding a saved game at level 2 before the intro is closed, then chooses Exit in
 * the main menu. The tests check that the canvas stops and that the record still holds both the
 * saved game and its level.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitFromMenuTest {
   static GameCanvas canvas;

   /** A record with a saved game at level 2, a start, then Exit in the main menu. */
   @BeforeClass
   public static void exit() throws Exception {
      canvas = Game.start();
      byte[] data = new byte[GameCanvas.reservedSize];
      // Bytes 8 and 9 are the saved-game flag and the level, at the offsets GameData reads.
      data[8] = 1;
      data[9] = 2;
      RecordStore records = RecordStore.openRecordStore(GameCanvas.storeName, true);
      records.addRecord(data, 0, data.length);
      records.closeRecordStore();
      Game.closeIntro();
      Game.choose(6);
      Game.waitFor(() -> GameMidlet.instance == null, 5000);
   }

   @Test
   public void exitInTheMainMenuEndsTheMidlet() {
      assertFalse(canvas.running);
      assertTrue(canvas.exiting);
   }

   @Test
   public void exitInTheMainMenuKeepsTheSavedGameAndItsLevel() {
      // Zeroing both fields first means the assertions can only pass on values that load read from
      // the record.
      GameData.savedGame = 0;
      GameData.currentLevel = 0;
      GameData.load();
      assertEquals(1, GameData.savedGame);
      assertEquals(2, GameData.currentLevel);
   }
}
