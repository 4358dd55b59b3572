/**
 * Offers two small helpers: one sets count entries of a boolean array to false starting at offset,
 * and one returns 1 when Device.random(100) is below 50, otherwise -1.
 */
public final class FlagUtil {
   public static int[] values;

   public static final void clearFlags(boolean[] flags, int offset, int count) {
      for (int index = 0; index < count; ++index) {
         flags[offset + index] = false;
      }

   }

   public static int randomSign() {
      int sign;
      if (Device.random(100) < 50) {
         sign = 1;
      } else {
         sign = -1;
      }

      return sign;
   }
}
