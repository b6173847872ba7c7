import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
   @BeforeClass
   public static void start() {
      Game.start();
   }

   @Test
   public void textIsSplitAtLineBreaksAndWrappedAtSpacesToFitTheWidth() {
      String text = "one two three\rfour\n\nfive extraordinarily";
      assertArrayEquals(new String[] {"one two three", "four", "", "five extraordinarily"},
            GameData.wrapText(text, MenuScreen.TEXT, 1, false));
      int width = MenuScreen.TEXT.stringWidth("one two");
      assertArrayEquals(new String[] {"one two", "three", "four", "", "five", "extraordinarily"},
            GameData.wrapText(text, MenuScreen.TEXT, width, true));
   }

   @Test
   public void readerAnswersForMissingAndWholeResources() {
      ResourcePack store = GameData.store;
      assertNull(store.readBytes("missing", -1));
      assertNull(store.readString("missing"));
      assertEquals(0, store.read("missing"));
      assertEquals(174, store.readBytes("ta", -1).length);
      assertEquals(store.read("ll"), store.readBytes("ll", -1).length);
      assertArrayEquals(new byte[] {0, 1, 0}, store.readBytes("pl", 3));
      byte[] png = store.readBytes("lz", 6, 4);
      assertEquals("PNG", new String(png, 1, 3));
      assertEquals("Exit", store.readStrings("st")[10][6]);
      assertEquals("_Got you!", GameData.wrapText(store.readText("tlk", '='), null, 0, false)[3]);
   }

   @Test
   public void saveRecordIsReadBack() {
      GameData.soundEnabled = true;
      GameData.hintsOn = false;
      GameData.bestLevel = 5;
      GameData.option = 1;
      GameData.currentLevel = 4;
      GameCanvas.difficulty = 1;
      GameData.save();
      GameData.soundEnabled = false;
      GameData.hintsOn = true;
      GameData.bestLevel = 0;
      GameData.option = 0;
      GameData.currentLevel = 0;
      GameCanvas.difficulty = 3;
      GameData.resetCounters();
      assertTrue(GameData.soundEnabled);
      assertFalse(GameData.hintsOn);
      assertEquals(5, GameData.bestLevel);
      assertEquals(1, GameData.option);
      assertEquals(4, GameData.currentLevel);
      assertEquals(1, GameCanvas.difficulty);
   }
}
