/**
 * Static queue of text ids that are shown one at a time, each entry moving on only through
 * handleKey.
 */
public final class CommandQueue
{
    private static int[] cmdQueue_queue;
    private static int cmdQueue_start;
    private static int[] bounds = new int[4];
    private static int[][] layout = Engine.createGrid(1, 4);
    private static boolean cmdQueue_active = false;
    private static boolean[] boolA = new boolean[11];
    private static boolean[] booleans_b = new boolean[6];

    private static Object[] _grid_buffers = Buffers.newTextBox();


	public static void reset(){

		cmdQueue_queue=null;
		cmdQueue_start = 0;
		cmdQueue_active = false;
	}

	public static void enqueue(int cmdid) {

		enqueueAll(new int[] { cmdid });
	}

	public static void enqueueAll(int[] cmd) {

		// An empty array or a leading zero enqueues nothing and leaves the active flag as it was.
		if (cmd.length > 0 && cmd[0] != 0) {

			// The queue ends at the first zero entry
			int length;
			// Only entries before the first zero are taken, so {5, 7, 0, 9} gives length 2 and 9
			// is dropped.
			for (length = 0;length < cmd.length && cmd[length] != 0;++length){}
			// While a queue is running, new ids are appended after the remaining ones, and the
			// entry on screen is not run again.
			if (cmdQueue_active) {

				int[] array = new int[(cmdQueue_queue).length + length];
				System.arraycopy(cmdQueue_queue, 0, array, 0, (cmdQueue_queue).length);
				System.arraycopy(cmd, 0, array, (cmdQueue_queue).length, length);
				cmdQueue_queue = array;
			}
			else {
				cmdQueue_queue = new int[length];
				System.arraycopy(cmd, 0, cmdQueue_queue, 0, length);
				cmdQueue_start = 0;
				// Only a fresh queue shows its first entry straight away.
				runCode(cmdQueue_queue[0]);
			}

			cmdQueue_active = true;
		}
	}

	private static void runCode(int n)
	{
		String rcvdMessage = Platform.getText(n);
		String decoded = Codec.decode(rcvdMessage);
		updateLayout();
		Engine.getCellRect(layout, bounds, 0, 1);
		Buffers.setText(_grid_buffers, decoded, bounds);
		// Ids 25 to 35 set boolA[0..10], so id 27 sets boolA[2]. Ids 13 to 18 set
		// booleans_b[0..5].
		if (n >= 25 && n < 36) {
			boolA[n - 25] = true;
		}
		if (n >= 13 && n < 19) {
			booleans_b[n - 13] = true;
		}
		updateLayout();
		Engine.getCellRect(layout, bounds, 0, 1);
		Buffers.setBounds(_grid_buffers, bounds);
		dispatch(n);
	}

	public static void dispatchCurrent()
	{
		dispatch(cmdQueue_queue[cmdQueue_start]);
	}

	private static void dispatch(int n) {

		Device.clearSoftKeys();

		switch (n) {
		case 54:
		case 55:
		case 77: {
			Device.addSoftKey(2);
			Device.addSoftKey(7);
			return;
		}
		default: {
			Device.addSoftKey(1);
			return;
		}
		}
	}

	public static boolean isRunning() {

		return cmdQueue_active;
	}

	private static void advance()
	{
		++cmdQueue_start;
		// Stepping past the last entry ends the queue and tells Navigator instead of running
		// anything.
		if (cmdQueue_start < cmdQueue_queue.length) {
			runCode(cmdQueue_queue[cmdQueue_start]);
		}
		else {
			cmdQueue_active = false;
			Navigator.queueFinished();
		}
	}

	// Centres a single text column of the screen width minus margins
	private static void updateLayout()
	{
		// With width 240 and margin 10 the column is 220 wide, and the offset is (240 - 220) >> 1
		// = 10, because minus binds tighter than the shift.
		int viewWidth = GameBoard.ww - (GameBoard.hw_2 << 1);
		int viewHeight = GameBoard.wh - Buffers.textHeight(IntArrays.font(), GameBoard.hw_4);
		Engine.setGridValue(layout, 0, 0, viewWidth);
		Engine.setGridValue(layout, 1, 0, 0);
		Engine.setGridValue(layout, 1, 1, 0);
		Engine.setGridValue(layout, 1, 2, 0);
		Engine.setGridValue(layout, 1, 3, 0);
		Engine.setGridShares(layout, 1, new int[]{3, 9, 3, 0}, viewHeight);
		Engine.setGridOrigin(layout, GameBoard.ww - viewWidth >> 1, 0);
		Engine.updateGrid(layout);
	}


	public static void handleKey(int key_state, int key_code)
	{
		if (cmdQueue_active)
		{
			// n5 is the confirm key: state 0 with code 53, or state 3 with code 0, 1, 2 or 19. n4
			// is state 3 with code 7 and only matters for id 77.
			int n5 = 0;
			int n2;
			if (key_state == 0 && key_code == 53) {
				n2 = 1;
			}
			else {
				n2 = 0;
			}
			int n3;
			if (key_state == 3 && (key_code == 1 || key_code == 2 || key_code == 0 || key_code == 19)) {
				n3 = 1;
			}
			else {
				n3 = 0;
			}
			int n4;
			if (key_state == 3 && key_code == 7) {
				n4 = 1;
			}
			else {
				n4 = 0;
			}
			if (n2 != 0 || n3 != 0) {
				n5 = 1;
			}
			// The text box sees every key while the queue is active, before the per-id handling.
			Buffers.handleKey(_grid_buffers, key_state, key_code);

			switch (cmdQueue_queue[cmdQueue_start]) {

				// Id 18 ends the whole queue, even if entries remain.
				case 18:
					if (n5 != 0) {
						cmdQueue_active = false;
						Navigator.queueFinished();
						Effects.start(0, true);
					}
					break;
				case 44:
				case 45:
				case 46:
				case 50:
				case 52:
				case 53:
					if (n5 != 0) {
						advance();
						// For these ids, stepping past the end also goes back.
						if (!cmdQueue_active) {
							Navigator.back();
						}
					}
					break;
				case 54:
				case 55:
					// A state 3 key other than 2 or 7 does nothing here, even when it set n5.
					if (key_state == 3) {
						if (key_code == 2) {
							stopAndNotify(true);
						}
						else if (key_code == 7) {
							stopAndNotify(false);
						}
					}
					else if (n5 != 0) {
						stopAndNotify(true);
					}
					break;

				case 77:
					if (n5 != 0) {
						cmdQueue_active = false;
						Navigator.queueFinished();
						if (Level.completed) {
							Navigator.goTo(3);
						}
						else {
							Level.active = false;
							IntArrays.restart();
							Effects.start(1, false);
						}
					}
					else if (n4 != 0) {
						cmdQueue_active = false;
						Navigator.queueFinished();
					}
					break;
				default:
					if (n5 != 0) {
						advance();
					}
					break;
			}
		}
	}


	private static void stopAndNotify(boolean cancelled)
	{
		cmdQueue_active = false;
		Navigator.queueFinished();
		if (cancelled) {
			Navigator.push(12);
		}
		else {
			Navigator.back();
		}

	}

  	public static void restoreState()
	{
		Buffers.restoreBox(_grid_buffers);
	}

  	public static void saveState()
	{
		// Saved only while active, but restoreState always restores.
		if (cmdQueue_active) {
			Buffers.saveBox(_grid_buffers);
		}
	}


	/**
	 * Takes the id, not the index: valid for 25 to 35, and other values throw.
	 */
	public static boolean isFlagA(int i) {

		return boolA[i - 25];
	}

	public static boolean isFlagB(int i) {

		return booleans_b[i - 13];
	}

	public static void clearFlags()
	{
		FlagUtil.clearFlags(boolA, 0, boolA.length);
		FlagUtil.clearFlags(booleans_b, 0, booleans_b.length);
	}

	/**
	 * The read order must match writeFlags: 11 boolA values, then 6 booleans_b. Any nonzero value
	 * reads as true.
	 */
	public static void readFlags(Object[] diskBuffer)
	{
		for (int i = 0; i < boolA.length; ++i) {
			boolA[i] = (Engine.readInt(diskBuffer) != 0);
		}
		for (int j = 0; j < booleans_b.length; ++j) {
			booleans_b[j] = (Engine.readInt(diskBuffer) != 0);
		}
	}

	public static void writeFlags(Object[] diskBuffer)
	{
		for (int i = 0; i < boolA.length; ++i) {
			Engine.writeInt(diskBuffer, boolA[i] ? 1 : 0);
		}
		for (int j = 0; j < booleans_b.length; ++j) {
			Engine.writeInt(diskBuffer, booleans_b[j] ? 1 : 0);
		}
	}

}
