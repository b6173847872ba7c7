/*
 * Draws and measures text in one small plain system font. Both drawing methods set that font on
 * the Graphics before each draw, and lineHeight and stringWidth measure with the same font, so
 * line wrapping and layout match what is drawn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures the game's text in the small system font.
 */
public final class TextRenderer {
   private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public static TextRenderer create() {
      return new TextRenderer();
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setFont(this.font);
      graphics.drawString(text, x, y, anchor);
   }

   public final void drawSegment(Graphics graphics, String text, int offset, int length, int x, int y, int anchor) {
      graphics.setFont(this.font);
      graphics.drawSubstring(text, offset, length, x, y, anchor);
   }

   public final int lineHeight() {
      return this.font.getHeight();
   }

   public final int stringWidth(String text) {
      return this.font.stringWidth(text);
   }
}
