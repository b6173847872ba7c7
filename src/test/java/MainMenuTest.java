import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
   @Test
   public void mainMenuOpensUnderTheIntroWithTheLevelPlayingBehindAndSkipsContinueWithoutASavedGame() {
      Game.start();
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      MenuScreen menu = Game.menu();
      Game.waitFor(() -> menu.textMode, 3000);
      assertEquals(2, menu.textIndex);
      assertEquals("Welcome", menu.textLines[0]);
      // texts[10] holds the main menu's items.
      assertArrayEquals(GameCanvas.texts[10], menu.menuItems);
      // the level behind the menu moves on while the intro is shown
      assertTrue(Game.canvas.inGameLoop);
      int[] before = Game.screen();
      Game.sleep(1500);
      // Frames 1.5 s apart differ, so the level behind keeps running.
      assertFalse(java.util.Arrays.equals(before, Game.screen()));

      Game.press(Game.FIRE);
      Game.waitFor(() -> !menu.textMode, 3000);
      assertEquals(0, menu.selectedIndex);
      Game.press(Game.DOWN);
      // Down from New game skips Continue, item 1, without a saved game.
      assertEquals(2, menu.selectedIndex);
      Game.press(Game.UP);
      assertEquals(0, menu.selectedIndex);
      Game.press(Game.UP);
      // Up from the first item wraps to Exit, item 6.
      assertEquals(6, menu.selectedIndex);
      // Continue does nothing to select here: it can only be skipped
      assertEquals(0, GameData.savedGame);
   }
}
