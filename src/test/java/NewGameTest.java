/*
 * Checks that New game, confirmed in the menu with id -1, loads level 1 with no saved game, three
 * gems, the player (type 1) in slot 0 and health 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
   @Test
   public void newGameLoadsLevelOne() {
      Game.mainMenu();
      Game.press(Game.FIRE);
      assertEquals(-1, Game.menu().menuId);
      assertArrayEquals(GameCanvas.texts[9], Game.menu().menuItems);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !GameCanvas.inMenu && Game.canvas.loadedLevel == 1 && Game.canvas.inGameLoop, 10000);
      assertEquals(1, GameData.currentLevel);
      assertEquals(0, GameData.savedGame);
      assertEquals(3, Game.canvas.gemCount);
      assertEquals(1, Game.canvas.entityData[0][0]);
      assertEquals(100, Game.canvas.entityData[12][0]);
   }
}
