/*
 * Scrolls the Help page, where # closes it, then enters two cheats on the About page as # followed
 * by a digit. A game is then started to see them hold: both flags are set and holding up lifts the
 * player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAndAboutTest {
   @Test
   public void pagesScrollAndTheAboutPageTakesTheCheats() {
      GameCanvas canvas = Game.mainMenu();
      MenuScreen menu = Game.menu();
      Game.choose(4);
      assertTrue(menu.textMode);
      assertEquals("Help", menu.textLines[0]);
      Game.waitFor(() -> !menu.allLinesVisible, 2000);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals(3, menu.firstVisibleLine);
      Game.press(Game.UP);
      assertEquals(2, menu.firstVisibleLine);
      // the help page knows no cheats: # closes it
      Game.press(Game.POUND);
      assertFalse(menu.textMode);

      Game.choose(5);
      assertEquals("About", menu.textLines[0]);
      Game.press(Game.POUND);
      // '7' right after # sets cheatSeven; the '1' and '8' that follow do not set cheatEight,
      // which needs its own # just before the '8'.
      Game.press('7');
      Game.press('1');
      Game.press('8');
      assertTrue(menu.cheatSeven);
      assertFalse(menu.cheatEight);
      Game.press(Game.POUND);
      Game.press('8');
      // The page stays open after the cheat; fire closes it.
      assertTrue(menu.textMode);
      Game.press(Game.FIRE);
      assertFalse(menu.textMode);

      // the cheats hold in the game: no heart lost, free up and down
      Game.choose(0);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !GameCanvas.inMenu && canvas.loadedLevel == 1 && canvas.inGameLoop, 10000);
      assertTrue(GameCanvas.noRestriction);
      assertTrue(GameCanvas.noGravity);
      Game.removeEnemies();
      Game.hold(Game.UP, 500);
      Game.sleep(500);
      // 200 is the standing height on row 10 (10 * 20), so any smaller y means the player rose
      // with no gravity pulling back.
      assertTrue(canvas.entityData[2][0] < 190);
   }
}
