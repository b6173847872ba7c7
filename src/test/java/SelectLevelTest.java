/*
 * Wins level 1 and opens the level list from the in-game menu, expecting only the levels reached,
 * with the current one selected. Picking level 1 loads it and clears the saved game. After the
 * About cheat (# then '2'), the list holds every level up to lastLevel, the eighth named Level 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SelectLevelTest {
   @Test
   public void levelListHoldsTheLevelsReachedOrWithTheCheatEveryLevel() {
      GameCanvas canvas = Game.newGame();
      Game.winLevel();
      Game.press(Game.FIRE);
      Game.waitFor(() -> canvas.loadedLevel == 2 && canvas.inGameLoop, 5000);
      Game.gameMenu(5);
      Game.waitFor(() -> GameCanvas.inMenu && Game.menu().menuReady, 3000);
      Game.choose(2);
      assertEquals(5, Game.menu().menuId);
      assertArrayEquals(new String[] {"Level 1", "Level 2"}, Game.menu().menuItems);
      // Index 1 is Level 2, the level being played when the list opened.
      assertEquals(1, Game.menu().selectedIndex);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !GameCanvas.inMenu && canvas.loadedLevel == 1 && canvas.inGameLoop, 5000);
      assertEquals(1, GameData.currentLevel);
      assertEquals(0, GameData.savedGame);

      Game.gameMenu(5);
      Game.waitFor(() -> GameCanvas.inMenu && Game.menu().menuReady, 3000);
      Game.choose(5);
      Game.press(Game.POUND);
      Game.press('2');
      Game.press(Game.FIRE);
      Game.choose(2);
      assertEquals(GameCanvas.lastLevel, Game.menu().menuItems.length);
      assertEquals("Level 8", Game.menu().menuItems[7]);
   }
}
