/*
 * Loads one realized Player per sound index up to GameCanvas.menuTrack, then plays them through
 * the shared field player, so starting any sound first stops the current one. init must run before
 * play, and shutdown closes the loaded players and clears both fields.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds, one at a time: the effects 1..9 and the menu track (GameCanvas.menuTrack),
 * each the resource "/s<number>.wav".
 */
public final class AudioManager {
   static Player player;
   private static Player[] sounds;

   public static void init(GameCanvas canvas) {
      // Index 0 is never filled; a resource that fails to load leaves its slot null, and playing
      // it then fails silently.
      sounds = new Player[GameCanvas.menuTrack + 1];

      for(int sound = 1; sound < sounds.length; ++sound) {
         try {
            sounds[sound] = Manager.createPlayer(canvas.getClass().getResourceAsStream("/s" + sound + ".wav"), "audio/x-wav");
            sounds[sound].realize();
         } catch (Exception e) {
            ;
         }
      }

      player = sounds[GameCanvas.menuTrack];
   }

   public static void play(int sound) {
      stop();

      try {
         player = sounds[sound];
         // A loop count of -1 repeats the menu track without end, while effects play once.
         player.setLoopCount(sound == GameCanvas.menuTrack ? -1 : 1);
         player.setMediaTime(0L);
         player.start();
      } catch (Exception e) {
         ;
      }
   }

   public static void stop() {
      try {
         player.stop();
      } catch (Exception e) {
         ;
      }
   }

   public static void shutdown() {
      stop();

      for(int sound = 1; sounds != null && sound < sounds.length; ++sound) {
         try {
            sounds[sound].close();
         } catch (Exception e) {
            ;
         }
      }

      sounds = null;
      player = null;
   }
}
