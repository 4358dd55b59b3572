/**
 * Queues pop-up text and shows one entry at a time. enqueueMessage stores text with a point and a
 * clamped duration. updateMessages advances a clock by 20 per call, drops visible entries whose
 * end time has passed, and promotes the oldest queued entry only when nothing was visible at the
 * start of the call, so the next message appears one call after the last one expires. drawMessages
 * renders each visible entry's wrapped lines centred on its stored point. The queue, the visible
 * list, the clock and the position scratch array are shared static state.
 */
public final class MessagePopup {
   private static Object[] msgQueue;
   private static Object[] msgVisible;
   private static int[] position;
   private static int lastGameTime;

   static {
      msgQueue = Engine.createList();
      msgVisible = Engine.createList();
      position = new int[2];
   }

   /**
    * Visible entries keep absolute end times, so resetting the clock while they are shown
    * lengthens their remaining time.
    */
   public static void resetElapsed() {
      lastGameTime = 0;
   }

   public static boolean hasActiveMessages() {
      return Engine.size(msgVisible) > 0;
   }

   public static void enqueueMessage(String text, int msPerChar) {
      position[0] = GameBoard.ww >> 1;
      position[1] = GameBoard.wh >> 2;
      // Duration is msPerChar times the trimmed length, clamped to 1500..2000: 40 per char × 30
      // chars = 1200 becomes 1500, and 100 × 30 = 3000 becomes 2000.
      int duration = Engine.max(1500, Engine.min(2000, msPerChar * text.trim().length()));
      // position is shared scratch, so it is copied into the entry.
      Object[] entry = new Object[2];
      entry[0] = text;
      entry[1] = new int[3];
      int[] entryData = (int[]) entry[1];
      entryData[0] = position[0];
      entryData[1] = position[1];
      entryData[2] = duration;
      Engine.add(msgQueue, entry);
   }

   public static void updateMessages() {
      lastGameTime += 20;
      boolean idle = false;
      if (Engine.size(msgVisible) > 0) {
         for (int index = 0; index < Engine.size(msgVisible); ++index) {
            int[] entryData = (int[]) ((Object[]) Engine.get(msgVisible, index))[1];
            // For visible entries, slot 2 holds the end time, not the duration; after a removal
            // the index steps back so the entry that shifted into this slot is still checked.
            if (entryData[2] < lastGameTime) {
               Engine.remove(msgVisible, index);
               --index;
            }
         }
      } else {
         idle = true;
      }

      if (idle && Engine.size(msgQueue) > 0) {
         Object[] entry = (Object[]) Engine.get(msgQueue, 0);
         String text = (String) entry[0];
         int[] entryData = (int[]) entry[1];
         position[0] = entryData[0];
         position[1] = entryData[1];
         int duration = entryData[2];
         Object[] shown = new Object[2];
         StringBuffer buffer = new StringBuffer(text.trim());
         // Turns each literal backslash-n pair in the text into a real line break before wrapping.
         Util.replaceAll(buffer, "\\n", "\n");
         String fullText = buffer.toString();
         // The wrap width leaves a margin of GameBoard.size on each side of the board.
         String[] lines = Util.wrapText(fullText, 1, GameBoard.ww - (GameBoard.size << 1));
         shown[0] = lines;
         if (position == null) {
            position[0] = GameBoard.ww >> 1;
            position[1] = GameBoard.wh >> 2;
         }

         int textHeight = lines.length * Gfx.fontHeight(1);
         // Keeps the top of the text block from rising above GameBoard.size: with size 16, y 40
         // and three lines of height 20, the block is 60 high, 40 - 30 = 10 is below 16, so y
         // becomes 46.
         if (position[1] - (textHeight >> 1) < GameBoard.size) {
            position[1] = GameBoard.size + (textHeight >> 1);
         }

         shown[1] = new int[4];
         int[] shownData = (int[]) shown[1];
         shownData[0] = position[0];
         shownData[1] = position[1];
         // End time is absolute on this clock, and the original duration is kept beside it in slot
         // 3.
         shownData[2] = lastGameTime + duration;
         shownData[3] = duration;
         Engine.add(msgVisible, shown);
         Engine.remove(msgQueue, 0);
      }

   }

   public static void drawMessages() {
      for (int index = 0; index < Engine.size(msgVisible); ++index) {
         String[] lines = (String[]) ((Object[]) Engine.get(msgVisible, index))[0];
         int[] entryData = (int[]) ((Object[]) Engine.get(msgVisible, index))[1];
         int lineHeight = Gfx.fontHeight(1);
         int textHeight = lines.length * lineHeight;
         // The first line starts half the block height above the stored y, so the block is
         // vertically centred there.
         int lineY = entryData[1] - (textHeight >> 1);

         for (int line = 0; line < lines.length; ++line) {
            int lineX = entryData[0] - (Gfx.textWidth(1, lines[line]) >> 1);
            Gfx.drawText(1, lines[line], lineX, lineY);
            lineY += lineHeight;
         }
      }

   }

   public static void clearMessages() {
      // Only shown entries are dropped; entries still in the queue appear on later updates.
      Engine.clearList(msgVisible);
   }
}
