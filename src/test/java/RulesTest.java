/*
 * Starts the MIDlet once so that the resource pack and text renderer exist. It then checks how
 * wrapText splits and wraps, how ResourcePack answers for missing and present resources, and that
 * save and load carry every field of the record.
 */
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
      // Without wrap the width has no effect: '\r' and '\n' each end a line, and "\n\n" leaves an
      // empty line between.
      assertArrayEquals(new String[] {"one two three", "four", "", "five extraordinarily"},
            GameData.wrapText(text, MenuScreen.textRenderer, 1, false));
      // Width equals "one two", so that line just fits, since only wider text breaks, and "three"
      // starts the next line; "extraordinarily" has no space to break at and stays whole.
      int width = MenuScreen.textRenderer.stringWidth("one two");
      assertArrayEquals(new String[] {"one two", "three", "four", "", "five", "extraordinarily"},
            GameData.wrapText(text, MenuScreen.textRenderer, width, true));
   }

   @Test
   public void readerAnswersForMissingAndWholeResources() {
      ResourcePack resourcePack = GameData.resourcePack;
      // A missing resource gives null from the readers and 0 from length.
      assertNull(resourcePack.readBytes("missing", -1));
      assertNull(resourcePack.readString("missing"));
      assertEquals(0, resourcePack.length("missing"));
      assertEquals(174, resourcePack.readBytes("ta", -1).length);
      assertEquals(resourcePack.length("ll"), resourcePack.readBytes("ll", -1).length);
      assertArrayEquals(new byte[] {0, 1, 0}, resourcePack.readBytes("pl", 3));
      // Four bytes from offset 6 hold a PNG signature, whose bytes 1 to 3 are the letters PNG.
      byte[] png = resourcePack.readBytes("lz", 6, 4);
      assertEquals("PNG", new String(png, 1, 3));
      assertEquals("Exit", resourcePack.readStrings("st")[10][6]);
      // Each '=' becomes a line break before the split, so index 3 is the fourth line of the text.
      assertEquals("_Got you!", GameData.wrapText(resourcePack.readText("tlk", '='), null, 0, false)[3]);
   }

   @Test
   public void saveRecordIsReadBack() {
      GameData.soundEnabled = true;
      GameData.hintsOn = false;
      GameData.bestLevel = 5;
      GameData.savedGame = 1;
      GameData.currentLevel = 4;
      GameCanvas.detailLevel = 1;
      GameData.save();
      // Each field is set to a value other than the saved one, so every assertion shows a value
      // read back from the record.
      GameData.soundEnabled = false;
      GameData.hintsOn = true;
      GameData.bestLevel = 0;
      GameData.savedGame = 0;
      GameData.currentLevel = 0;
      GameCanvas.detailLevel = 3;
      GameData.load();
      assertTrue(GameData.soundEnabled);
      assertFalse(GameData.hintsOn);
      assertEquals(5, GameData.bestLevel);
      assertEquals(1, GameData.savedGame);
      assertEquals(4, GameData.currentLevel);
      assertEquals(1, GameCanvas.detailLevel);
   }
}
