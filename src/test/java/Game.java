import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, on the test JVM's class loader,
 * and plays it through the canvas' own key methods.
 */
final class Game {
   /**
    * Key codes handed straight to keyPressed; POUND is the character code of '#'.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, POUND = 35;

   static GameCanvas canvas;

   /** Starts the MIDlet and waits for the first menu, the sound question. */
   static GameCanvas start() {
      // The system class loader makes GameMidlet's statics seen here the ones the MIDlet runs on.
      Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
      // Up to 20 s for the splashes and the logo before the sound question, menu 3.
      waitFor(() -> GameMidlet.canvas != null && GameMidlet.canvas.menuScreen != null
            && GameMidlet.canvas.menuScreen.menuReady && GameMidlet.canvas.menuScreen.menuId == 3, 20000);
      canvas = GameMidlet.canvas;
      return canvas;
   }

   /** From the start: sound off, then the main menu with the intro page closed. */
   static GameCanvas mainMenu() {
      start();
      return closeIntro();
   }

   /** From the sound question: sound off, then the main menu with the intro page closed. */
   static GameCanvas closeIntro() {
      // Down then FIRE answers the sound question with sound off.
      press(DOWN);
      press(FIRE);
      waitFor(() -> menu().textMode, 3000);
      press(FIRE);
      waitFor(() -> !menu().textMode, 3000);
      return canvas;
   }

   /** From the start: New game, then waits until level 1 is played. */
   static GameCanvas newGame() {
      mainMenu();
      press(FIRE);
      waitFor(() -> menu().menuId == -1, 3000);
      press(FIRE);
      waitFor(() -> !GameCanvas.inMenu && canvas.loadedLevel == 1 && canvas.inGameLoop, 10000);
      return canvas;
   }

   /** Index of the first entity of the type, -1 where none is left. */
   static int entity(int type) {
      // Row 0 of entityData holds each entity's type; 0 marks a free slot.
      for (int i = 0; i < canvas.maxEntities; i++) {
         if (canvas.entityData[0][i] == type) {
            return i;
         }
      }
      return -1;
   }

   /** Takes the enemies (types 2..5) out of the level, so that nothing catches the player by chance. */
   static void removeEnemies() {
      // Starts at 1: slot 0 is the player.
      for (int i = 1; i < canvas.maxEntities; i++) {
         if (canvas.entityData[0][i] >= 2 && canvas.entityData[0][i] <= 5) {
            canvas.entityData[0][i] = 0;
         }
      }
   }

   /** Puts the player on a tile; it stands on the tile below. */
   static void putPlayer(int column, int row) {
      // Rows 1 and 2 are x and y in pixels, 20 to a tile; column 3 is x 60, row 10 is y 200.
      canvas.entityData[1][0] = column * 20;
      canvas.entityData[2][0] = row * 20;
      // Gives the game loop time to act on the new place.
      sleep(400);
   }

   /** Takes every gem, then touches the flag: the level is won. */
   static void winLevel() {
      removeEnemies();
      // Three stops, one for each gem: the level played must hold its gems on these tiles.
      putPlayer(8, 10);
      putPlayer(11, 10);
      putPlayer(20, 6);
      // Type 6 is the flag; the player is moved onto it.
      int goal = entity(6);
      canvas.entityData[1][0] = canvas.entityData[1][goal];
      canvas.entityData[2][0] = canvas.entityData[2][goal];
      waitFor(() -> canvas.levelEnded && canvas.continueReady, 10000);
   }

   /** Opens the game menu (#) and selects its item. */
   static void gameMenu(int item) {
      press(POUND);
      // Never ends where item is not in the menu.
      while (canvas.menuSelection != item) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** Moves to the item of the menu shown and selects it. */
   static void choose(int item) {
      while (menu().selectedIndex != item) {
         press(DOWN);
      }
      press(FIRE);
   }

   static MenuScreen menu() {
      return GameMidlet.canvas.menuScreen;
   }

   static void press(int key) {
      // Calls the canvas' key methods directly, not through the emulator's key events.
      canvas.keyPressed(key);
      // The sleeps let the game thread see the key held and then released.
      sleep(120);
      canvas.keyReleased(key);
      sleep(150);
   }

   static void hold(int key, long millis) {
      canvas.keyPressed(key);
      sleep(millis);
      canvas.keyReleased(key);
      sleep(150);
   }

   /** What the canvas draws, as pixels. */
   static int[] screen() {
      Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
      // paint draws into an off-screen image, so the pixels can be read back.
      canvas.paint(image.getGraphics());
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   static boolean waitFor(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      // Polls every 20 ms; a timeout fails the test with AssertionError.
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         sleep(20);
      }
      return true;
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
