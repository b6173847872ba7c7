import static org.junit.Assert.*;

import org.junit.Test;

public class ExitFromMenuTest {
   @Test
   public void exitInTheMainMenuEndsTheMidlet() {
      GameCanvas canvas = Game.mainMenu();
      Game.press(Game.UP);
      assertEquals(6, Game.menu().selectedIndex);
      Game.press(Game.FIRE);
      Game.waitFor(() -> GameMidlet.instance == null, 5000);
      assertFalse(canvas.running);
      assertTrue(canvas.exiting);
   }
}
