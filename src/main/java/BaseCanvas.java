import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas under the game screen: it hands each key press and release on.
 */
public abstract class BaseCanvas extends Canvas {

   protected BaseCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * Final, so a subclass takes keys only through onKeyPressed and onKeyReleased.
    */
   protected final void keyPressed(int keyCode) {
      this.onKeyPressed(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.onKeyReleased(keyCode);
   }

   protected abstract void onKeyPressed(int key);

   protected abstract void onKeyReleased(int key);
}
