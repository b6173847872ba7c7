/*
 * Watches the start from a second thread. While Game.start waits for the sound question, the loop
 * records each new splash size and background colour in the order shown. It then checks the sound
 * question's items and the settings that are still unset. Pausing and resuming the MIDlet must
 * keep the same game thread running.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
   @Test
   public void startShowsTheSplashesAndTheLogoThenAsksForSound() throws Exception {
      List<String> shown = new ArrayList<>();
      // start blocks until the sound question, so it runs on its own thread while this one samples
      // the splashes.
      new Thread(Game::start).start();
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end && !(Game.canvas != null && Game.menu().menuId == 3 && Game.menu().menuReady)) {
         MenuScreen menu = GameMidlet.canvas == null ? null : GameMidlet.canvas.menuScreen;
         Image splash = menu == null ? null : menu.splashImage;
         String seen = splash == null ? null : splash.getWidth() + "x" + splash.getHeight() + " on " + Integer.toHexString(menu.backgroundColor);
         // Only new combinations are added, so each splash is listed once however long it stays on
         // screen.
         if (seen != null && !shown.contains(seen)) {
            shown.add(seen);
         }
         Game.sleep(10);
      }
      // lp.png, the logo out of the "lz" pack on white, or.png
      assertEquals("[120x60 on 0, 48x24 on ffffff, 100x100 on 0]", shown.toString());
      assertArrayEquals(GameCanvas.texts[13], Game.menu().menuItems);
      assertFalse(GameData.soundEnabled);
      assertEquals(0, GameData.currentLevel);

      // paused and resumed (the window minimized and restored): the same game thread goes on
      MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
      MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
      assertTrue(GameMidlet.canvas.gameThread.isAlive());
   }
}
