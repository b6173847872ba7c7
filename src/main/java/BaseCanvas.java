import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas under the game screen: it hands each key press and release on.
 */
public abstract class BaseCanvas extends Canvas {

   protected BaseCanvas() {
      this.setFullScreenMode(true);
   }

   protected final void keyPressed(int keyCode) {
      this.KEYPRESSED(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.KEYRELEASED(keyCode);
   }

   protected abstract void KEYPRESSED(int key);

   protected abstract void KEYRELEASED(int key);
}
