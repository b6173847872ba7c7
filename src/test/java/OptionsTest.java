/*
 * Switches sound on and hints off in the Options menu, then exits from the main menu. The fields
 * are then reset and init reloads the record, which must give back the chosen values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void optionsAreKeptWhenTheGameIsClosedAndStartedAgain() {
      Game.mainMenu();
      MenuScreen menu = Game.menu();
      Game.choose(3);
      assertArrayEquals(GameCanvas.texts[12], menu.menuItems);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertTrue(GameData.soundEnabled);
      assertFalse(GameData.hintsOn);
      // The right soft key returns to the main menu, id 0.
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, menu.menuId);
      Game.choose(6);
      Game.waitFor(() -> GameMidlet.instance == null, 5000);

      // a new start reads the record into fresh settings
      GameData.soundEnabled = false;
      GameData.hintsOn = true;
      GameData.init();
      assertTrue(GameData.soundEnabled);
      assertFalse(GameData.hintsOn);
   }
}
