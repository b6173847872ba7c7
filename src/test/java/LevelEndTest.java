/*
 * Plays level 1 to both ends. With health at 33, a shooter's catch loses the level with a message
 * naming the cause, and fire replays level 1 with full health and its three gems. A copy of the
 * flag in a free entity slot, touched while the original remains, does not win. After capture and
 * cooldown are waited out, winLevel wins, and level 2 becomes both current and best.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {
   @Test
   public void lostLevelIsPlayedAgainAndWonLevelLeadsToTheNext() {
      GameCanvas canvas = Game.newGame();
      // A catch takes 33 (133 to 100 in HealthAndTalkTest), so this one leaves no health and loses
      // the level.
      canvas.entityData[12][0] = 33;
      int shooter = Game.entity(3);
      canvas.entityData[1][0] = canvas.entityData[1][shooter];
      canvas.entityData[2][0] = canvas.entityData[2][shooter];
      Game.waitFor(() -> canvas.levelEnded && canvas.continueReady, 15000);
      assertFalse(canvas.levelWon);
      assertEquals("You lost.", canvas.messageLines[0]);
      assertEquals("Caught by a shooter.", canvas.messageLines[1]);
      assertEquals(1, GameData.currentLevel);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !canvas.levelEnded && canvas.inGameLoop, 5000);
      assertEquals(1, canvas.loadedLevel);
      assertEquals(100, canvas.entityData[12][0]);
      assertEquals(3, canvas.gemCount);

      // a second flag after the first in the entities, in its place: touched, it is not the last one
      int goal = Game.entity(6);
      int second = goal + 1;
      // Scans from the slot after the flag up to the first slot whose type, row 0, is 0.
      while (canvas.entityData[0][second] != 0) {
         second++;
      }
      // Copies every row of the flag's column into the free slot, type included.
      for (int row = canvas.entityData.length - 1; row >= 0; row--) {
         canvas.entityData[row][second] = canvas.entityData[row][goal];
      }
      // Moves the original 40 pixels, two tiles, to the left, so the copy stands alone in the old
      // place.
      canvas.entityData[1][goal] -= 40;
      Game.removeEnemies();
      canvas.gemCount = 0;
      canvas.entityData[1][0] = canvas.entityData[1][second];
      canvas.entityData[2][0] = canvas.entityData[2][second];
      int touched = second;
      // Waits for a win or for the touched flag to change type, whichever comes first.
      Game.waitFor(() -> canvas.levelWon || canvas.entityData[0][touched] != 6, 3000);
      assertFalse(canvas.levelWon);
      Game.removeEnemies();
      // Enemies are removed again and capture and cooldown must be over before winLevel moves the
      // player.
      Game.waitFor(() -> canvas.capturedIndex < 0 && !canvas.inCooldown, 12000);
      Game.winLevel();
      assertTrue(canvas.levelWon);
      assertEquals("Level complete!", canvas.messageLines[0]);
      assertEquals(2, GameData.currentLevel);
      assertEquals(2, GameData.bestLevel);
      Game.press(Game.FIRE);
      Game.waitFor(() -> !canvas.levelEnded && canvas.inGameLoop && canvas.loadedLevel == 2, 5000);
      assertEquals(2, GameData.currentLevel);
   }
}
