import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the game's resources from the root of the MIDlet suite's jar, each by its key.
 */
public final class ResourcePack {

   // the first n bytes; n = -1: all; null where the resource is missing
   public final byte[] readBytes(String name, int length) {
      return this.readBytes(name, 0, length);
   }

   // n bytes from offset, padded with zeros past the resource's end
   public final byte[] readBytes(String name, int offset, int length) {
      // Every call reads the whole resource again.
      byte[] data = this.readAll(name);
      if(data == null) {
         return null;
      }

      // A negative length takes everything from offset to the end.
      if(length < 0) {
         length = data.length - offset;
      }

      // Bytes past the resource's end stay 0: 10 bytes read at 6 for 8 give 4 bytes and 4 zeros.
      byte[] part = new byte[length];
      System.arraycopy(data, offset, part, 0, Math.min(length, data.length - offset));
      return part;
   }

   // the resource's length, 0 where it is missing
   public final int length(String name) {
      byte[] data = this.readAll(name);
      return data == null ? 0 : data.length;
   }

   public final String readString(String name) {
      byte[] data = this.readAll(name);
      if(data == null) {
         return null;
      }

      try {
         return new String(data, "UTF-8");
      } catch (Exception e) {
         // Where UTF-8 decoding fails, the platform's default encoding is used.
         return new String(data);
      }
   }

   // the text with each separator turned into a line break
   public final String readText(String name, char separator) {
      // Throws NullPointerException where the resource is missing.
      return this.readString(name).replace(separator, '\n');
   }

   // one group a line, its entries parted by '|'
   public final String[][] readStrings(String name) {
      // The renderer may be null: with wrap false no width is measured.
      String[] lines = GameData.wrapText(this.readString(name), null, 0, false);
      String[][] table = new String[lines.length][];

      for(int group = 0; group < lines.length; ++group) {
         // '|' becomes a line break so wrapText can split the entries.
         table[group] = GameData.wrapText(lines[group].replace('|', '\n'), null, 0, false);
      }

      return table;
   }

   private byte[] readAll(String name) {
      // The leading '/' reads from the jar root, not from this class's package.
      InputStream input = this.getClass().getResourceAsStream("/" + name);
      if(input == null) {
         return null;
      }

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         for(int count; (count = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, count);
         }

         input.close();
         return output.toByteArray();
      } catch (Exception e) {
         // A read failure counts as a missing resource.
         return null;
      }
   }
}
