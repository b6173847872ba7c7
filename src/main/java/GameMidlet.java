/*
 * Entry point for the MIDlet: the constructor records the instance, initialises GameData and
 * builds the one GameCanvas, startApp enters the menu and starts the game, and exitGame reloads
 * GameData before destroying the app.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   static GameMidlet instance;
   static GameCanvas canvas;

   public GameMidlet() {
      instance = this;
      GameData.init();
      canvas = new GameCanvas();
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public final void pauseApp() {
      this.notifyPaused();
   }

   public final void startApp() {
      GameCanvas.inMenu = true;
      canvas.startGame();
   }

   public static void exitGame() {
      GameData.load();
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
}
