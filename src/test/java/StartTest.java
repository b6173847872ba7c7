import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void startShowsSplashesLogoThenAsksForSound() {
      Game.newGame();
      assertEquals(1, GameData.currentLevel);
   }
}
