/**
 * Holds a fixed per-node table of 21 rows of eight values, plus parallel arrays giving each row a
 * map sprite kind and two decoration links. The static block derives how many rows have the low
 * bit of column 6 set and the first such row; with the rows shown these are rows 2, 5, 8, 11, 14,
 * 17 and 20, so flaggedCount is 7 and firstFlaggedIndex is 2.
 */
public final class TileData {
   public static final int[][] tileTable = new int[][]{{0, 0, 0, 0, 6, 6, 0, 4}, {0, 0, 0, 0, 6, 6, 0, 4}, {1, 0, 1, 0, 6, 6, 1, 4}, {1, 0, 1, 0, 7, 7, 0, 4}, {2, 0, 2, 3, 8, 8, 0, 4}, {2, 0, 2, 5, 8, 8, 3, 4}, {1, 1, 1, 0, 7, 7, 0, 4}, {1, 1, 1, 0, 7, 7, 0, 4}, {0, 1, 0, 0, 6, 7, 1, 5}, {0, 1, 0, 0, 6, 7, 0, 5}, {2, 1, 2, 8, 8, 8, 0, 5}, {2, 1, 2, 12, 8, 8, 1, 5}, {0, 2, 0, 0, 8, 8, 0, 5}, {0, 2, 0, 0, 8, 8, 0, 5}, {1, 2, 1, 0, 8, 8, 1, 6}, {1, 2, 1, 0, 8, 8, 2, 6}, {2, 2, 2, 15, 8, 8, 0, 5}, {2, 2, 3, 0, 8, 8, 1, 5}, {0, 3, 0, 0, 8, 8, 0, 5}, {1, 3, 1, 0, 8, 8, 0, 7}, {2, 2, 4, 0, 8, 8, 1, 5}};
   public static final int tileCount = tileTable.length;
   public static final int[] tileKinds;
   public static final int[] tileLinkA;
   public static final int[] tileLinkB;
   public static final int flaggedCount;
   public static final int firstFlaggedIndex;

   static {
      // If no row were flagged this stays 0, the same result as row 0 being flagged.
      int firstIndex = 0;

      for (int index = 0; index < tileCount; ++index) {
         if ((tileTable[index][6] & 1) != 0) {
            firstIndex = index;
            break;
         }
      }

      firstFlaggedIndex = firstIndex;
      int count = 0;

      for (int index = 0; index < tileCount; ++index) {
         if ((tileTable[index][6] & 1) != 0) {
            ++count;
         }
      }

      flaggedCount = count;
      // The map screen draws these values as sprites and subtracts 253 to get a layout kind 0..5;
      // in the link arrays -1 means no decoration, and other values pick one of three animation
      // rows.
      tileKinds = new int[]{257, 253, 254, 253, 256, 254, 254, 255, 256, 253, 254, 255, 253, 253, 256, 253, 254, 255, 253, 253, 258};
      tileLinkA = new int[]{0, -1, -1, -1, 2, 2, -1, -1, 1, 1, -1, 1, 2, 0, -1, 0, 2, 0, 2, 0, 0};
      tileLinkB = new int[]{0, -1, -1, 2, -1, -1, -1, 2, -1, 1, -1, -1, 1, 2, 0, 0, -1, 2, 0, 0, -1};
   }
}
