/*
 * Checks that Exit in the in-game menu, reached by one press up, ends the MIDlet and leaves a
 * stored record whose saved-game flag reads back as 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitFromGameTest {
   @Test
   public void exitInTheGameMenuSavesTheGameAndEndsTheMidlet() {
      GameCanvas canvas = Game.newGame();
      Game.press(Game.POUND);
      Game.press(Game.UP);
      assertEquals(6, canvas.menuSelection);
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameMidlet.instance == null, 5000);
      assertFalse(canvas.running);
      GameData.savedGame = 0;
      GameData.load();
      assertEquals(1, GameData.savedGame);
   }
}
