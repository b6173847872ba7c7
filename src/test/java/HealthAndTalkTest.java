/*
 * Turns hints off through the in-game menu, drops the pickup (type 7) onto the player and expects
 * health to reach 133 with no message shown. It then turns hints on and lets a shooter (type 3)
 * catch the player, expecting one of two lines and health back at 100 once the capture ends.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class HealthAndTalkTest {
   @Test
   public void pickupGivesAHeartAndACatchTakesOneTalkingOnlyWithHintsOn() {
      GameCanvas canvas = Game.newGame();
      // # opens the menu, two presses down and fire toggle hints, and the second # closes the
      // menu.
      Game.press(Game.POUND);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.press(Game.POUND);
      assertFalse(GameData.hintsOn);
      // the pickup runs away on the ground: it is dropped onto the player
      int pickup = Game.entity(7);
      canvas.entityData[1][pickup] = canvas.entityData[1][0];
      canvas.entityData[2][pickup] = canvas.entityData[2][0] - 5;
      canvas.entityData[19][pickup] = 0;
      Game.waitFor(() -> canvas.entityData[12][0] == 133, 2000);
      assertEquals(-1, Game.entity(7));
      assertNull(canvas.messageLines);

      Game.press(Game.POUND);
      Game.press(Game.FIRE);
      Game.press(Game.POUND);
      assertTrue(GameData.hintsOn);
      int shooter = Game.entity(3);
      Game.waitFor(() -> canvas.entityData[5][shooter] < 17, 3000);
      canvas.entityData[1][0] = canvas.entityData[1][shooter];
      canvas.entityData[2][0] = canvas.entityData[2][shooter];
      Game.waitFor(() -> canvas.capturedIndex == shooter && canvas.messageLines != null, 2000);
      // The message may be wrapped over several lines, so they are joined with spaces before being
      // compared.
      assertTrue(Arrays.asList("Got you!", "You won't get away!").contains(String.join(" ", canvas.messageLines)));
      Game.waitFor(() -> canvas.capturedIndex < 0, 6000);
      assertEquals(100, canvas.entityData[12][0]);
   }
}
