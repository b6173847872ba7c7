/*
 * Walks through the in-game menu. # opens it and stops the game loop, and fire on the first item
 * closes it. The next items toggle sound and hints and step the detail level. Restart puts the
 * player back at the level start with the shooter present and no saved game. The main-menu item
 * saves the game, and Continue, selected by default, resumes level 1 at the position left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
   @Test
   public void gameMenuSwitchesSettingsRestartsAndSavesTheGameForContinue() {
      GameCanvas canvas = Game.newGame();
      Game.removeEnemies();
      Game.press(Game.POUND);
      assertTrue(canvas.menuOpen);
      assertFalse(canvas.inGameLoop);
      Game.press(Game.FIRE);
      assertFalse(canvas.menuOpen);

      Game.press(Game.POUND);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertTrue(GameData.soundEnabled);
      // The menu stays open after each choice, so a second fire toggles sound back.
      Game.press(Game.FIRE);
      assertFalse(GameData.soundEnabled);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertFalse(GameData.hintsOn);
      Game.press(Game.DOWN);
      int[] details = new int[4];
      // Each fire on the detail item steps it by one, giving 0, 1, 2 and 3 in turn here.
      for (int i = 0; i < 4; i++) {
         Game.press(Game.FIRE);
         details[i] = GameCanvas.detailLevel;
      }
      assertArrayEquals(new int[] {0, 1, 2, 3}, details);

      // restart: the player is back where the level starts
      Game.press(Game.POUND);
      Game.putPlayer(10, 10);
      Game.press(Game.POUND);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      // 40 is column 2 at 20 pixels a tile, so the player has left column 10, where putPlayer put
      // it.
      Game.waitFor(() -> canvas.inGameLoop && canvas.entityData[1][0] == 40, 5000);
      assertFalse(canvas.menuOpen);
      assertTrue(Game.entity(3) > 0);
      assertEquals(0, GameData.savedGame);

      // main menu saves the game; Continue goes on with it where it was
      Game.removeEnemies();
      Game.putPlayer(10, 10);
      Game.press(Game.POUND);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameCanvas.inMenu && Game.menu().menuReady && Game.menu().menuId == 0, 3000);
      assertEquals(1, GameData.savedGame);
      assertEquals(1, Game.menu().selectedIndex);
      // Clearing the field first means the check below can only pass on the stored record.
      GameData.savedGame = 0;
      GameData.load();
      assertEquals(1, GameData.savedGame);
      assertEquals(1, GameData.currentLevel);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !GameCanvas.inMenu, 3000);
      Game.sleep(300);
      assertEquals(1, canvas.loadedLevel);
      // 200 is column 10 times 20: Continue resumes from the position before the save, not from
      // the level start.
      assertEquals(200, canvas.entityData[1][0]);
   }
}
