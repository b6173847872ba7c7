/*
 * Plays level 1 with the enemies removed, one game shared by all tests. Entity row 1 is x and row
 * 2 is y, at 20 pixels a tile, so the player stands at y 200 on row 10. The tests walk both ways,
 * jump and land, climb the ladder at column 15 onto the platform to take the gem at tile 20,6, and
 * shoot.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
   static GameCanvas canvas;

   @BeforeClass
   public static void level() {
      canvas = Game.newGame();
      Game.removeEnemies();
   }

   @Test
   public void walksBothWays() {
      Game.putPlayer(3, 10);
      Game.hold(Game.RIGHT, 500);
      assertTrue(canvas.entityData[1][0] > 70);
      // Row 4 reads 0 after walking right and 1 after walking left.
      assertEquals(0, canvas.entityData[4][0]);
      Game.hold(Game.LEFT, 900);
      assertTrue(canvas.entityData[1][0] < 60);
      assertEquals(1, canvas.entityData[4][0]);
      assertEquals(200, canvas.entityData[2][0]);
   }

   @Test
   public void jumpsAndLandsAgain() {
      Game.putPlayer(3, 10);
      canvas.keyPressed(Game.UP);
      // Starts at the standing height; the smallest y seen while up is held is the top of the
      // jump, since a higher player has a smaller y.
      int top = 200;
      // Samples y every 5 ms for 1.5 s, so the peak is not missed between polls.
      for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Game.sleep(5)) {
         top = Math.min(top, canvas.entityData[2][0]);
      }
      canvas.keyReleased(Game.UP);
      Game.sleep(1500);
      assertTrue("top " + top, top < 170);
      assertEquals(200, canvas.entityData[2][0]);
   }

   @Test
   public void climbsTheLadderJumpsOffOntoThePlatformAndTakesItsGem() {
      Game.putPlayer(15, 10);
      canvas.entityData[4][0] = 0;
      int gems = canvas.gemCount;
      canvas.keyPressed(Game.UP);
      Game.waitFor(() -> canvas.entityData[2][0] < 125, 3000);
      // 300 is column 15 times 20: while climbing, x stays on the ladder.
      assertEquals(300, canvas.entityData[1][0]);
      // held at the top, up jumps off the ladder onto the platform
      Game.waitFor(() -> canvas.entityData[1][0] > 320 && canvas.entityData[2][0] == 120 && canvas.entityData[3][0] == 0, 3000);
      canvas.keyReleased(Game.UP);
      Game.sleep(300);
      assertEquals(120, canvas.entityData[2][0]);
      canvas.keyPressed(Game.RIGHT);
      Game.waitFor(() -> canvas.gemCount == gems - 1, 3000);
      canvas.keyReleased(Game.RIGHT);
      // Taking the gem clears its tile in the foreground map.
      assertEquals(0, canvas.foregroundTiles[20][6]);
   }

   @Test
   public void shoots() {
      Game.putPlayer(3, 10);
      Game.press(Game.FIRE);
      Game.waitFor(() -> {
         for (int i = 0; i < canvas.maxProjectiles; i++) {
            // Looks for a projectile slot whose row 0 is 185 and whose row 3 is above 0.
            if (canvas.projectileData[0][i] == 185 && canvas.projectileData[3][i] > 0) {
               return true;
            }
         }
         return false;
      }, 2000);
   }
}
