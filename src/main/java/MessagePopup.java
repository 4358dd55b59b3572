public final class MessagePopup {
   private static Object[] msgQueue;
   private static Object[] msgVisible;
   private static int[] formatMsgPopup;
   private static int lastGameTime;

   static {
      msgVisible = null;
      msgQueue = Util.newList();
      msgVisible = Util.newList();
      formatMsgPopup = new int[2];
   }

   public static void resetElapsed() {
      lastGameTime = 0;
   }

   public static boolean hasActiveMessages() {
      boolean active;
      if (Util.listSize(msgVisible) > 0) {
         active = true;
      } else {
         active = false;
      }

      return active;
   }

   public static void enqueueMessage(String text, int msPerChar) {
      formatMsgPopup[0] = GameBoard.screenWidth >> 1;
      formatMsgPopup[1] = GameBoard.screenHeight >> 2;
      // Display time is clamped to 1500..2000 ms. For example 50 ms per char for 20 chars gives
      // 1000, raised to 1500.
      int duration = Util.max(1500, Util.min(2000, msPerChar * text.trim().length()));
      // formatMsgPopup is shared scratch, so the position is copied into the entry.
      int[] position = formatMsgPopup;
      Object[] entry = new Object[2];
      entry[0] = text;
      entry[1] = new int[3];
      int[] entryData = (int[]) entry[1];
      entryData[0] = position[0];
      entryData[1] = position[1];
      entryData[2] = duration;
      Util.listAdd(msgQueue, entry);
   }

   public static void updateMessages() {
      lastGameTime += 20;
      boolean idle = false;
      // idle is decided before expiry, so the next message appears one update after the last one
      // leaves.
      if (Util.listSize(msgVisible) > 0) {
         for (int index = 0; index < Util.listSize(msgVisible); ++index) {
            int[] entryData = (int[]) ((Object[]) Util.listGet(msgVisible, index))[1];
            if (entryData[2] < lastGameTime) {
               Util.listRemove(msgVisible, index);
               // Steps back so the element shifted into this index is not skipped.
               --index;
            }
         }
      } else {
         idle = true;
      }

      // Only one message is shown at a time; the queue waits until none is visible.
      if (idle && Util.listSize(msgQueue) > 0) {
         Object[] entry = (Object[]) Util.listGet(msgQueue, 0);
         String text = (String) entry[0];
         int[] entryData = (int[]) entry[1];
         formatMsgPopup[0] = entryData[0];
         formatMsgPopup[1] = entryData[1];
         int[] position = formatMsgPopup;
         int duration = entryData[2];
         Object[] shown = new Object[2];
         StringBuffer buffer = new StringBuffer(text.trim());
         // Turns literal backslash-n sequences into real line breaks before wrapping.
         Util.replaceAll(buffer, "\\n", "\n");
         String fullText = buffer.toString();
         String[] lines = Util.wrapText(fullText, 1, GameBoard.screenWidth - (GameBoard.unitSize << 1));
         shown[0] = Util.wrapText(fullText, 1, GameBoard.screenWidth - (GameBoard.unitSize << 1));
         if (position == null) {
            position[0] = GameBoard.screenWidth >> 1;
            position[1] = GameBoard.screenHeight >> 2;
         }

         int textHeight = lines.length * Renderer.fontHeight(1);
         // Moves the centre down so the text top stays at least unitSize from the top. With height
         // 60, y 20 and unit 16, y becomes 46.
         if (position[1] - (textHeight >> 1) < GameBoard.unitSize) {
            position[1] = GameBoard.unitSize + (textHeight >> 1);
         }

         shown[1] = new int[4];
         int[] shownData = (int[]) shown[1];
         shownData[0] = position[0];
         shownData[1] = position[1];
         // Expiry is an absolute time, so resetElapsed lengthens messages already shown.
         shownData[2] = lastGameTime + duration;
         shownData[3] = duration;
         Util.listAdd(msgVisible, shown);
         Util.listRemove(msgQueue, 0);
      }

   }

   public static void drawMessages() {
      for (int index = 0; index < Util.listSize(msgVisible); ++index) {
         String[] lines = (String[]) ((Object[]) Util.listGet(msgVisible, index))[0];
         int[] entryData = (int[]) ((Object[]) Util.listGet(msgVisible, index))[1];
         int lineHeight = Renderer.fontHeight(1);
         int textHeight = lines.length * lineHeight;
         // Lines are centred horizontally on x, and the block vertically on y.
         int lineY = entryData[1] - (textHeight >> 1);

         for (int line = 0; line < lines.length; ++line) {
            int lineX = entryData[0] - (Renderer.stringWidth(1, lines[line]) >> 1);
            Renderer.drawString(1, lines[line], lineX, lineY);
            lineY += lineHeight;
         }
      }

   }

   public static void clearMessages() {
      // Queued messages are kept.
      Util.listClear(msgVisible);
   }
}
