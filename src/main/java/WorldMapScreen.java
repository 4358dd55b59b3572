/**
 * Runs the scrolling level-select map. enterLevel builds the bonus panel, three decoration
 * animations and per-node decoration choices, snaps the camera and picks a mode. animate, called
 * each tick with 20 added to the clock, and handleInput then drive a mode machine: 0 waits for a
 * queued command, 1 scrolls to the selected node, 2 takes selection and navigation, 3 waits for an
 * effect, 4 waits after storing progress, 5 advances and scrolls to the next node. mapXY eases
 * toward destXY and originXY is its whole-pixel part, which draw uses to place the current node
 * before walking up and down the list with dy. tmpRect is scratch shared by every layout call.
 */
public final class WorldMapScreen {
   /**
    * Mode 1 passes scrollRamp to Util.approach and every other moving mode passes scrollStep.
    */
   private static int scrollStep = 1024;
   private static int scrollRamp = 32;
   /**
    * Padding is GameBoard.size capped at 16.
    */
   private static final int panelPaddingX = GameBoard.size <= 16 ? GameBoard.size : 16;
   private static final int panelPaddingY = panelPaddingX;
   private static final int nodeStepWidth = 62;
   private static final int nodeStepLongWidth = 84;
   private static int[] dx = new int[]{nodeStepWidth, nodeStepWidth, nodeStepWidth, nodeStepLongWidth, nodeStepLongWidth, nodeStepLongWidth};
   /**
    * Vertical distance from a node to the one below it, indexed by the upper node's layout kind.
    */
   private static int[] dy = new int[]{77, 66, 59, 47, 48, 50};
   private static int mode;
   private static int selectedNode;
   private static int lastTicks;
   private static int[] panelRect;
   private static Object[] bonusPanel;
   // camera positions are fixed point with 13 fractional bits
   private static int[] destXY;
   private static int[] mapXY;
   private static int[] originXY;
   private static int curNode;
   private static int maxNode;
   private static int[][] spriteTable = null;
   private static int[] leftSprites = null;
   private static int[] rightSprites = null;
   private static int[] tmpRect = null;
   /**
    * Set when mode 4 stores progress and consumed by mode 5 to step the selection one node
    * forward.
    */
   private static boolean unlockPending;

   static {
      panelRect = new int[4];
      destXY = new int[2];
      originXY = new int[2];
      mapXY = new int[2];
      tmpRect = new int[4];
      spriteTable = new int[3][11];
      leftSprites = new int[TileData.tileCount];
      rightSprites = new int[TileData.tileCount];
   }

   public static void enterLevel(boolean returning) {
      if (returning) {
         // Returning keeps the level just played selected; a fresh entry selects the highest
         // unlocked level.
         selectedNode = Progress.currentLevel;
      } else {
         selectedNode = Progress.unlockedLevel;
      }

      lastTicks = 0;
      panelRect[0] = 0;
      panelRect[1] = 0;
      // One 11-pixel icon per flagged tile with 1-pixel gaps and padding on both sides: 7 icons
      // with padding 16 give 77 + 32 + 6 = 115.
      panelRect[2] = TileData.flaggedCount * 11 + (panelPaddingX << 1) + (TileData.flaggedCount - 1);
      panelRect[3] = 16 + (panelPaddingY << 1);
      bonusPanel = Util.createPanel("", panelRect);

      for (int row = 0; row < 3; ++row) {
         int animationId = row + 23;
         // Read from the animation's record, at a stride of four ints per animation id.
         int frameOffset = Anim.animationData[1 + (animationId << 2)];

         for (int column = 0; column < 1; ++column) {
            // The column loop runs once, so slot equals row and every animation starts at offset
            // 0.
            int slot = row + column;
            spriteTable[slot] = Anim.create(lastTicks, 0, animationId);
            Anim.start(spriteTable[slot], lastTicks, column * frameOffset);
         }
      }

      for (int tilesIndex = 0; tilesIndex < TileData.tileCount; ++tilesIndex) {
         if (TileData.tileLinkA[tilesIndex] != -1) {
            // A link value plus Device.random(1) picks the spriteTable row drawn beside this node;
            // -1 means no sprite on that side.
            leftSprites[tilesIndex] = TileData.tileLinkA[tilesIndex] + Device.random(1);
         } else {
            leftSprites[tilesIndex] = -1;
         }

         if (TileData.tileLinkB[tilesIndex] != -1) {
            rightSprites[tilesIndex] = TileData.tileLinkB[tilesIndex] + Device.random(1);
         } else {
            rightSprites[tilesIndex] = -1;
         }
      }

      CommandQueue.reset();
      // The intro runs only on a fresh entry with nothing unlocked and command flag 13 not yet
      // set.
      boolean showIntro = !returning && Progress.unlockedLevel == 0 && !CommandQueue.isFlagB(13);
      centerCamera();
      if (returning) {
         snapCameraTo(selectedNode);
      } else {
         // A fresh entry parks the camera on the last node, so mode 1's move to the selected node
         // scrolls across the map toward it.
         snapCameraTo(TileData.tileCount - 1);
      }

      boolean updateMax = true;
      if (showIntro) {
         setMode(0);
      } else if (returning) {
         // maxNode is left at the old maximum here, so the newly unlocked node keeps its locked
         // look until the mode 3 effect ends and animate catches maxNode up.
         if (Progress.unlockedLevel > maxNode) {
            setMode(3);
            updateMax = false;
         } else if (Progress.levelCompleted) {
            setMode(4);
         }
      } else {
         setMode(1);
      }

      if (updateMax) {
         maxNode = Progress.unlockedLevel;
      }

   }

   public static void centerCamera() {
      moveCameraTo(curNode);
      System.arraycopy(destXY, 0, mapXY, 0, 2);
      // Drops the 13 fractional bits: 120 pixels stored as 983040 gives back 120.
      originXY[0] = destXY[0] >> 13;
      originXY[1] = destXY[1] >> 13;
      Util.refreshPanel(bonusPanel);
   }

   public static void applyModeHints() {
      // No soft keys change while a command is running; otherwise mode 1 gets key 14, modes 2, 3
      // and 5 get key 0, and every mode gets key 5.
      if (!CommandQueue.isRunning()) {
         Device.clearSoftKeys();
         switch(mode) {
         case 1:
            Device.addSoftKey(14);
            break;
         case 2:
         case 3:
         case 5:
            Device.addSoftKey(0);
            break;
         default:
            break;
         }

         Device.addSoftKey(5);
      }

   }

   private static void setMode(int newMode) {
      mode = newMode;
      switch(newMode) {
      case 0:
         // The intro condition is checked again here, so command 13 is only queued while flag 13
         // is unset.
         if (Progress.unlockedLevel == 0 && !CommandQueue.isFlagB(13)) {
            CommandQueue.enqueue(13);
         }
         break;
      case 1:
         moveCameraTo(selectedNode);
         break;
      case 3: {
         int targetNode = maxNode;
         int[] rect = tmpRect;
         int kind = TileData.tileKinds[curNode] - 253;
         // Finds the current node's screen position the same way draw does, then offsets by the
         // path cost to maxNode to reach that node's rectangle.
         int nodeX = originXY[0] - TileLayout.nodeX[kind] + tileShift(curNode);
         int nodeY = originXY[1] - TileLayout.nodeY[kind];
         layoutRect(rect, targetNode, nodeX + horizontalPathCost(curNode, targetNode), nodeY + verticalPathCost(curNode, targetNode));
         // Both size arguments are a quarter of the rectangle width, 27 >> 2 = 6.
         Effects.spawn(1500, rect, rect[2] >> 2, rect[2] >> 2);
         break;
      }
      case 4:
         if (SaveData.isReady()) {
            // Progress is stored and the advance armed only when SaveData reports ready.
            unlockPending = true;
            SaveData.store(Progress.currentLevel);
         }
         break;
      case 5:
         // Advances only from a node that is not the last, with the advance armed, and with either
         // no completed level or save data ready.
         if (selectedNode < TileData.tileCount - 1 && (!Progress.levelCompleted || SaveData.isReady()) && unlockPending) {
            unlockPending = false;
            selectLevel(selectedNode + 1);
         }
         break;
      default:
         break;
      }

      // Soft keys are refreshed after every mode change, including a change to the same mode.
      applyModeHints();
   }

   public static void handleInput(int eventType, int keyCode) {
      boolean pressed = eventType == 0;
      // Event type 0 is a key press; type 3 counts only for the listed soft key codes.
      boolean softKey = eventType == 3 && (keyCode == 1 || keyCode == 0 || keyCode == 19 || keyCode == 15 || keyCode == 38 || keyCode == 14);
      boolean confirm = pressed && keyCode == 53 || softKey;
      boolean navigate = pressed && (keyCode == 52 || keyCode == 54 || keyCode == 50 || keyCode == 56);
      switch(mode) {
      case 1:
         if (confirm) {
            // Confirming during the scroll snaps the camera to its destination before switching to
            // mode 2.
            mapXY[0] = destXY[0];
            mapXY[1] = destXY[1];
            setMode(2);
            return;
         }
         break;
      case 2:
         if (confirm) {
            // Nodes past unlockedLevel cannot be started; command 19 is queued instead.
            if (selectedNode <= Progress.unlockedLevel) {
               Progress.resumeGame = false;
               Progress.currentLevel = selectedNode;
               Navigator.goTo(3);
               return;
            }

            CommandQueue.enqueue(19);
            return;
         }

         if (navigate) {
            // The neighbour index is clamped to 0..tileCount-1, so stepping back from node 0
            // yields 0, equals the selection and does nothing.
            int target = Engine.max(0, Engine.min(TileData.tileCount - 1, selectedNode + Util.keyDirection(keyCode)));
            if (target != selectedNode) {
               selectLevel(target);
               return;
            }
            break;
         }

         if (pressed && keyCode == 42 && Device.cheatsEnabled()) {
            // Unlocks one more level, capped at the last node, and raises maxNode at once so no
            // unlock effect plays.
            maxNode = Progress.unlockedLevel = Engine.min(TileData.tileCount - 1, Progress.unlockedLevel + 1);
         }
         break;
      default:
         break;
      }

   }

   public static void animate() {
      lastTicks += 20;
      if (mode != 0) {
         int speed = mode == 1 ? scrollRamp : scrollStep;
         // 8192 is one whole pixel in this 13-bit fixed point.
         Util.approach(mapXY, destXY, speed, 8192);
         originXY[0] = mapXY[0] >> 13;
         originXY[1] = mapXY[1] >> 13;
      }

      for (int slot = 0; slot < spriteTable.length; ++slot) {
         Anim.update(lastTicks, spriteTable[slot]);
      }

      boolean busy;
      switch(mode) {
      case 0:
         if (!CommandQueue.isRunning()) {
            setMode(1);
            return;
         }
         break;
      case 1:
         if (destXY[0] == mapXY[0] && destXY[1] == mapXY[1]) {
            setMode(2);
            return;
         }
         break;
      case 3:
         busy = GameBoard.hasEffects();
         if (!busy) {
            // maxNode catches up only once the board has no effects left.
            maxNode = Progress.unlockedLevel;
            setMode(4);
            return;
         }
         break;
      case 4:
         busy = CommandQueue.isRunning();
         if (!busy) {
            setMode(5);
            return;
         }
         break;
      case 5:
         // Mode 5 returns to browsing once the scroll started by its advance, or the current
         // position, has settled.
         if (mapXY[0] == destXY[0] && mapXY[1] == destXY[1]) {
            setMode(2);
         }
         break;
      default:
         break;
      }

   }

   private static void moveCameraTo(int node) {
      // The destination is always the screen centre; a node change instead offsets mapXY by the
      // path cost from the old node, so easing back to centre appears as a scroll toward the new
      // node.
      destXY[0] = Engine.toFixed(GameBoard.ww >> 1);
      destXY[1] = Engine.toFixed(GameBoard.wh >> 1);
      // Moving to the node already current leaves mapXY where it is.
      if (node != curNode) {
         int offsetX = horizontalPathCost(curNode, node);
         int offsetY = verticalPathCost(curNode, node);
         mapXY[0] = destXY[0] + Engine.toFixed(offsetX);
         mapXY[1] = destXY[1] + Engine.toFixed(offsetY);
         curNode = node;
      }

   }

   private static void snapCameraTo(int node) {
      destXY[0] = Engine.toFixed(GameBoard.ww >> 1);
      destXY[1] = Engine.toFixed(GameBoard.wh >> 1);
      // Unlike moveCameraTo, no offset is applied, so the view jumps without easing.
      mapXY[0] = destXY[0];
      mapXY[1] = destXY[1];
      curNode = node;
   }

   private static void selectLevel(int node) {
      selectedNode = node;
      moveCameraTo(node);
   }

   /**
    * Sums nodeX differences between consecutive nodes; the sum telescopes to nodeX of the target's
    * kind minus nodeX of the source's kind, in either direction.
    */
   private static int horizontalPathCost(int from, int to) {
      int cost = 0;
      int node = from;
      int next = from < to ? from + 1 : from - 1;

      while (true) {
         int nextNode = next;
         // Tested before any lookup, so from == to returns 0 and a next index of -1 at node 0 is
         // never read.
         if (node == to) {
            return cost;
         }

         int kind = kindIndex(node);
         int nextKind = kindIndex(nextNode);
         cost += TileLayout.nodeX[nextKind] - TileLayout.nodeX[kind];
         node += from < to ? 1 : -1;
         next = nextNode + (from < to ? 1 : -1);
      }
   }

   private static int verticalPathCost(int from, int to) {
      int cost = 0;
      if (from < to) {
         int fromKind = kindIndex(from);
         int toKind = kindIndex(to);
         // Going down, the offset is the dy of every node from 'from' up to just before 'to', plus
         // the change in anchor y: from 3 to 5 it is dy[k3] + dy[k4] - nodeY[k3] + nodeY[k5],
         // matching how draw stacks rows.
         cost = dy[fromKind] - TileLayout.nodeY[fromKind] + TileLayout.nodeY[toKind];

         for (int node = from + 1; node < to; ++node) {
            cost += dy[kindIndex(node)];
         }
      } else if (from > to) {
         int fromKind = kindIndex(from);
         int toKind = kindIndex(to);
         int total = dy[toKind] - TileLayout.nodeY[toKind] + TileLayout.nodeY[fromKind];

         for (int node = from - 1; node > to; --node) {
            total += dy[kindIndex(node)];
         }

         // Going up is the mirror case, negated; equal nodes give 0.
         cost = -total;
      }

      return cost;
   }

   private static int kindIndex(int node) {
      // Kinds 253..258 map to indexes 0..5 for dy and TileLayout.
      return TileData.tileKinds[node] - 253;
   }

   public static void draw() {
      Util.beginFrame();
      Gfx.setClip(0, 0, GameBoard.ww, GameBoard.wh);
      Gfx.setColor(9688688);
      // Shift binds after subtraction, so the top band is (wh - 320) / 2 high: 40 rows when wh is
      // 400.
      Gfx.fillRect(0, 0, GameBoard.ww, GameBoard.wh - 320 >> 1);
      int bandY = GameBoard.wh - 320 >> 1;

      for (int bandX = 0; bandX < GameBoard.ww; bandX += 16) {
         // The 320-pixel middle band starts with a row of sprite 251 every 16 pixels.
         Gfx.drawSprite(251, bandX, bandY);
      }

      bandY += 320;
      Gfx.setColor(7186459);
      Gfx.fillRect(0, bandY, GameBoard.ww, GameBoard.wh - 320 >> 1);

      // each layer walks the current node, then the nodes above it, then the nodes below it
      for (int layer = 0; layer < 6; ++layer) {
         // Each layer is drawn for every visible node before the next layer starts, so later
         // layers sit on top of earlier ones.
         int kind = TileData.tileKinds[curNode] - 253;
         int nodeX = originXY[0] - TileLayout.nodeX[kind] + tileShift(curNode);
         int nodeY = originXY[1] - TileLayout.nodeY[kind];
         // baseX removes the current node's own shift so each other node adds its own.
         int baseX = nodeX - tileShift(curNode);
         switch(layer) {
         case 0:
            Gfx.drawSprite(TileData.tileKinds[curNode], nodeX, nodeY);
            break;
         case 1:
            drawSprites(curNode, nodeX, nodeY);
            break;
         case 2:
            // The extra tile drawing applies to nodes at or past maxNode.
            if (curNode >= maxNode) {
               drawTile(curNode, nodeX, nodeY);
            }
            break;
         case 3:
            drawMarker(curNode, nodeX, nodeY);
            break;
         case 4:
            if (!Progress.isBonusCollected(curNode) && (TileData.tileTable[curNode][6] & 1) != 0) {
               drawBonusIcon(curNode, nodeX, nodeY);
            }
            break;
         case 5: {
            int node = curNode;
            int[] rect = layoutRect(tmpRect, node, nodeX, nodeY);
            // The pointer is raised by a third of the rectangle height: 29 / 3 = 9.
            int lift = rect[3] / 3;
            int pointerX = rect[0] + (rect[2] - 26 >> 1);
            int pointerY = rect[1] + (rect[3] - 41) - lift;
            Gfx.drawSprite(252, pointerX, pointerY);
            int margin = GameBoard.hw_4;
            // tmpRect is reused as the arrow area, which is why the pointer position is computed
            // from it first.
            int[] area = tmpRect;
            area[0] = pointerX;
            area[1] = pointerY;
            area[2] = 26;
            area[3] = 41;
            // Bit 4 is set when a previous node exists and bit 8 when a next one does.
            GameBoard.drawArrows(area, (node > 0 ? 4 : 0) | (node < TileData.tileCount - 1 ? 8 : 0), margin);
            // The panel and counter are hidden while in mode 0 or mode 1.
            if (mode != 1 && mode != 0) {
               int panelTop = GameBoard.hw_4;
               panelRect[0] = GameBoard.ww - panelRect[2] >> 1;
               panelRect[1] = panelTop;
               Util.setPanelRect(bonusPanel, panelRect);
               Util.drawPanel(bonusPanel);
               int iconX = panelRect[0] + panelPaddingX;
               int iconY = panelRect[1] + panelPaddingY;

               for (int bonus = 0; bonus < TileData.flaggedCount; ++bonus) {
                  int image;
                  // The first bonusCount icons use sprite 271 and the rest 272, spaced 12 pixels
                  // apart to match the panel width.
                  if (bonus < Progress.bonusCount) {
                     image = 271;
                  } else {
                     image = 272;
                  }

                  Gfx.drawSprite(image, iconX, iconY);
                  iconX += 12;
               }

               // Counter is 1-based, such as "3/21".
               String counter = new StringBuffer().append(Integer.toString(selectedNode + 1)).append("/").append(TileData.tileCount).toString();
               int counterWidth = Gfx.textWidth(2, counter);
               Gfx.drawText(2, counter, GameBoard.ww - counterWidth - GameBoard.hw_4, GameBoard.hw_4);
            }
            break;
         }
         default:
            break;
         }

         int prevY = nodeY;
         int prevBaseX = baseX;

         // The y check runs before the step up, so the last node drawn can sit partly above the
         // screen top.
         for (int node = curNode - 1; node >= 0 && prevY > 0; --node) {
            int prevKind = TileData.tileKinds[node] - 253;
            int drawX = prevBaseX + tileShift(node);
            prevY -= dy[prevKind];
            switch(layer) {
            case 0:
               Gfx.drawSprite(TileData.tileKinds[node], drawX, prevY);
               break;
            case 1:
               drawSprites(node, drawX, prevY);
               break;
            case 2:
               if (node >= maxNode) {
                  drawTile(node, drawX, prevY);
               }
               break;
            case 3:
               drawMarker(node, drawX, prevY);
               break;
            case 4:
               if (!Progress.isBonusCollected(node) && (TileData.tileTable[node][6] & 1) != 0) {
                  drawBonusIcon(node, drawX, prevY);
               }
               break;
            default:
               break;
            }
         }

         int currentKind = TileData.tileKinds[curNode] - 253;
         int nextY = nodeY + dy[currentKind];
         int nextBaseX = baseX;

         for (int node = curNode + 1; node < TileData.tileCount; ++node) {
            int nextKind = TileData.tileKinds[node] - 253;
            // Stops once a row would start at or below the screen bottom.
            if (nextY >= GameBoard.wh) {
               break;
            }

            int drawX = nextBaseX + tileShift(node);
            switch(layer) {
            case 0:
               Gfx.drawSprite(TileData.tileKinds[node], drawX, nextY);
               break;
            case 1:
               drawSprites(node, drawX, nextY);
               break;
            case 2:
               if (node >= maxNode) {
                  drawTile(node, drawX, nextY);
               }
               break;
            case 3:
               drawMarker(node, drawX, nextY);
               break;
            case 4:
               if (!Progress.isBonusCollected(node) && (TileData.tileTable[node][6] & 1) != 0) {
                  drawBonusIcon(node, drawX, nextY);
               }
               break;
            default:
               break;
            }

            nextY += dy[nextKind];
         }
      }

      Util.endFrame();
   }

   private static void drawMarker(int node, int x, int y) {
      int image;
      // Nodes up to maxNode use 262 when selected and 261 otherwise; nodes past it use 263.
      if (node <= maxNode) {
         if (node == selectedNode) {
            image = 262;
         } else {
            image = 261;
         }
      } else {
         image = 263;
      }

      layoutRect(tmpRect, node, x, y);
      Gfx.drawSprite(image, tmpRect[0], tmpRect[1]);
   }

   /**
    * Fills the caller's array with a 27×29 box centred on the node's anchor and returns that same
    * array: x 100 with nodeX 40 gives rect[0] = 100 + 40 - 13 = 127.
    */
   private static int[] layoutRect(int[] rect, int node, int x, int y) {
      int kind = TileData.tileKinds[node] - 253;
      rect[2] = 27;
      rect[3] = 29;
      rect[0] = x + TileLayout.nodeX[kind] - (rect[2] >> 1);
      rect[1] = y + TileLayout.nodeY[kind] - (rect[3] >> 1);
      return rect;
   }

   private static void drawTile(int node, int x, int y) {
      int kind = TileData.tileKinds[node] - 253;
      int[] rect = layoutRect(tmpRect, node, x, y);
      // Column 0 picks the look: 0 places sprite 259 below the box, 1 centres the 66×46 sprite
      // 260, 2 centres sprite 49 on the kind's icon x.
      switch(TileData.tileTable[node][0]) {
      case 0:
         Gfx.drawSprite(259, x + TileLayout.markerX[kind] - 19, rect[1] + rect[3]);
         return;
      case 1:
         Gfx.drawSprite(260, rect[0] + (rect[2] - 66 >> 1), rect[1] + (rect[3] - 46 >> 1));
         return;
      case 2:
         Gfx.drawSprite(49, x + TileLayout.iconX[kind] - (Gfx.spriteWidth(49) >> 1), rect[1] + (rect[3] - Gfx.spriteHeight(49) >> 1));
         break;
      default:
         break;
      }

   }

   private static void drawSprites(int node, int x, int y) {
      int[] rect = layoutRect(tmpRect, node, x, y);
      if (leftSprites[node] != -1) {
         // The left decoration sits 60 pixels left of and 10 above the box; the right one sits 60
         // right of and 10 below it.
         Anim.draw(spriteTable[leftSprites[node]], rect[0] - 60, rect[1] - 10);
      }

      if (rightSprites[node] != -1) {
         Anim.draw(spriteTable[rightSprites[node]], rect[0] + 60, rect[1] + 10);
      }

   }

   private static void drawBonusIcon(int node, int x, int y) {
      layoutRect(tmpRect, node, x, y);
      // Centres the 11×16 icon in the node's box.
      Gfx.drawSprite(271, tmpRect[0] + (tmpRect[2] - 11 >> 1), tmpRect[1] + (tmpRect[3] - 16 >> 1));
   }

   private static int tileShift(int node) {
      int shift = 0;
      int tileKind;
      // Kinds 256, 257 and 258 are drawn 8 pixels further left.
      if ((tileKind = TileData.tileKinds[node]) == 256 || tileKind == 257 || tileKind == 258) {
         shift = -8;
      }

      return shift;
   }
}
