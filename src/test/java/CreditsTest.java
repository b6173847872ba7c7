/*
 * Checks the game's end. A cheat entered on the About page unlocks every level, the list is
 * scrolled to the last one, and winning it shows the finish message, sets best level 8 and current
 * level 1, then opens the About text by itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreditsTest {
   @Test
   public void creditsOpenByThemselvesAfterTheLastLevel() {
      GameCanvas canvas = Game.mainMenu();
      MenuScreen menu = Game.menu();
      Game.choose(5);
      Game.press(Game.POUND);
      Game.press('2');
      Game.press(Game.FIRE);
      Game.choose(0);
      assertEquals(4, menu.menuId);
      // Ten presses down reach the last entry, and the current level follows the selection.
      for (int i = 0; i < 10; i++) {
         Game.press(Game.DOWN);
      }
      assertEquals(GameCanvas.lastLevel, GameData.currentLevel);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !GameCanvas.inMenu && canvas.loadedLevel == 8 && canvas.inGameLoop, 10000);

      Game.winLevel();
      assertEquals("You finished the game!", canvas.messageLines[0]);
      assertEquals(8, GameData.bestLevel);
      assertEquals(1, GameData.currentLevel);
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameCanvas.inMenu && menu.textMode, 5000);
      assertEquals(1, menu.textIndex);
      assertEquals("About", menu.textLines[0]);
   }
}
