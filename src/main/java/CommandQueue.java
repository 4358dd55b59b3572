/**
 * Runs a queue of integer ids one at a time, each shown as decoded platform text in a shared text
 * box laid out below the game screen. enqueueAll starts a fresh queue by running its first id at
 * once, or appends to a queue already running. handleKey hands each key to the text box, then,
 * depending on the current id, advances, ends the queue or hands control to Navigator, Level and
 * Effects. Running ids 25 to 35 and 13 to 18 also sets flags that persist through readFlags and
 * writeFlags. All state is static and shared by every caller.
 */
public final class CommandQueue
{
    /**
     * Holds the queued ids; current indexes the one being shown, and both only mean something
     * while active is true.
     */
    private static int[] queue;
    private static int current;
    private static int[] bounds = new int[4];
    private static int[][] layout = Engine.createGrid(1, 4);
    private static boolean active = false;
    private static boolean[] flagsA = new boolean[11];
    private static boolean[] flagsB = new boolean[6];

    private static Object[] textBox = Buffers.newTextBox();


	/**
	 * Flags are left as they are; only the queue is dropped.
	 */
	public static void reset(){

		queue=null;
		current = 0;
		active = false;
	}

	public static void enqueue(int id) {

		enqueueAll(new int[] { id });
	}

	public static void enqueueAll(int[] ids) {

		// An empty array or a leading zero leaves the queue untouched.
		if (ids.length > 0 && ids[0] != 0) {

			// The queue ends at the first zero entry
			int length;
			for (length = 0;length < ids.length && ids[length] != 0;++length){}
			// While running, new ids go after the existing ones and current stays put, so queue
			// [5, 6] plus [7, 0, 9] becomes [5, 6, 7].
			if (active) {

				int[] array = new int[queue.length + length];
				System.arraycopy(queue, 0, array, 0, queue.length);
				System.arraycopy(ids, 0, array, queue.length, length);
				queue = array;
			}
			else {
				// A fresh queue starts at index 0 and shows its first id immediately.
				queue = new int[length];
				System.arraycopy(ids, 0, queue, 0, length);
				current = 0;
				runCode(queue[0]);
			}

			active = true;
		}
	}

	private static void runCode(int id)
	{
		String text = Platform.getText(id);
		String decoded = Codec.decode(text);
		// The layout is computed here for the text, then computed again after the flags and the
		// bounds passed once more.
		updateLayout();
		// Cell (0, 1) of the grid gives the rectangle used for the text box.
		Engine.getCellRect(layout, bounds, 0, 1);
		Buffers.setText(textBox, decoded, bounds);
		// Ids 25 to 35 set flagsA[0..10], so id 27 sets flagsA[2]. Ids 13 to 18 set
		// flagsB[0..5].
		if (id >= 25 && id < 36) {
			flagsA[id - 25] = true;
		}
		if (id >= 13 && id < 19) {
			flagsB[id - 13] = true;
		}
		updateLayout();
		Engine.getCellRect(layout, bounds, 0, 1);
		Buffers.setBounds(textBox, bounds);
		dispatch(id);
	}

	/**
	 * Needs a queue built by enqueueAll; it rebuilds the soft keys for the id now shown.
	 */
	public static void dispatchCurrent()
	{
		dispatch(queue[current]);
	}

	private static void dispatch(int id) {

		// Clearing first keeps keys from earlier ids from piling up.
		Device.clearSoftKeys();

		switch (id) {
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

		return active;
	}

	/**
	 * Past the last id, the queue stops and Navigator is told; otherwise the next id is run.
	 */
	private static void advance()
	{
		++current;
		if (current < queue.length) {
			runCode(queue[current]);
		}
		else {
			active = false;
			Navigator.queueFinished();
		}
	}

	// Centres a single text column of the screen width minus margins
	private static void updateLayout()
	{
		// With ww 240 and hw_2 10 the width is 220, and the origin x below is (240 - 220) >> 1 =
		// 10, since the shift binds after the subtraction.
		int viewWidth = GameBoard.ww - (GameBoard.hw_2 << 1);
		int viewHeight = GameBoard.wh - Buffers.textHeight(IntArrays.font(), GameBoard.hw_4);
		Engine.setGridValue(layout, 0, 0, viewWidth);
		Engine.setGridValue(layout, 1, 0, 0);
		Engine.setGridValue(layout, 1, 1, 0);
		Engine.setGridValue(layout, 1, 2, 0);
		Engine.setGridValue(layout, 1, 3, 0);
		// viewHeight is shared over four cells with weights 3, 9, 3 and 0, and cell 1 is the one
		// read for the text box.
		Engine.setGridShares(layout, 1, new int[]{3, 9, 3, 0}, viewHeight);
		Engine.setGridOrigin(layout, GameBoard.ww - viewWidth >> 1, 0);
		Engine.updateGrid(layout);
	}


	public static void handleKey(int key_state, int key_code)
	{
		if (active)
		{
			// confirm is the fire key (state 0 with code 53), or state 3 with code 0, 1, 2 or 19.
			// softCancel is state 3 with code 7 and only matters for id 77.
			int confirm = 0;
			int fire;
			if (key_state == 0 && key_code == 53) {
				fire = 1;
			}
			else {
				fire = 0;
			}
			int softConfirm;
			if (key_state == 3 && (key_code == 1 || key_code == 2 || key_code == 0 || key_code == 19)) {
				softConfirm = 1;
			}
			else {
				softConfirm = 0;
			}
			int softCancel;
			if (key_state == 3 && key_code == 7) {
				softCancel = 1;
			}
			else {
				softCancel = 0;
			}
			if (fire != 0 || softConfirm != 0) {
				confirm = 1;
			}
			// The text box sees every key while running, whether or not it confirms.
			Buffers.handleKey(textBox, key_state, key_code);

			switch (queue[current]) {

				// Confirming id 18 ends the whole queue, dropping any ids after it.
				case 18:
					if (confirm != 0) {
						active = false;
						Navigator.queueFinished();
						Effects.start(0, true);
					}
					break;
				// Confirm advances; if that ran past the end, Navigator.back follows the finish.
				case 44:
				case 45:
				case 46:
				case 50:
				case 52:
				case 53:
					if (confirm != 0) {
						advance();
						if (!active) {
							Navigator.back();
						}
					}
					break;
				case 54:
				case 55:
					// A state 3 key other than 2 or 7 does nothing here, even when it set confirm.
					if (key_state == 3) {
						if (key_code == 2) {
							stopAndNotify(true);
						}
						else if (key_code == 7) {
							stopAndNotify(false);
						}
					}
					else if (confirm != 0) {
						stopAndNotify(true);
					}
					break;

				// Confirm ends the queue and either goes to screen 3 or restarts the level;
				// softCancel only ends the queue.
				case 77:
					if (confirm != 0) {
						active = false;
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
					else if (softCancel != 0) {
						active = false;
						Navigator.queueFinished();
					}
					break;
				default:
					if (confirm != 0) {
						advance();
					}
					break;
			}
		}
	}


	/**
	 * true pushes screen 12 and false goes back; key 2 and a plain confirm pass true.
	 */
	private static void stopAndNotify(boolean cancelled)
	{
		active = false;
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
		Buffers.restoreBox(textBox);
	}

  	/**
  	 * Nothing is saved when no queue is running.
  	 */
  	public static void saveState()
	{
		if (active) {
			Buffers.saveBox(textBox);
		}
	}


	/**
	 * Expects an id from 25 to 35; any other id indexes outside flagsA and throws.
	 */
	public static boolean isFlagA(int i) {

		return flagsA[i - 25];
	}

	public static boolean isFlagB(int i) {

		return flagsB[i - 13];
	}

	public static void clearFlags()
	{
		FlagUtil.clearFlags(flagsA, 0, flagsA.length);
		FlagUtil.clearFlags(flagsB, 0, flagsB.length);
	}

	/**
	 * The read order must match writeFlags: 11 flagsA values, then 6 flagsB. Any nonzero value
	 * reads as true.
	 */
	public static void readFlags(Object[] diskBuffer)
	{
		for (int i = 0; i < flagsA.length; ++i) {
			flagsA[i] = (Engine.readInt(diskBuffer) != 0);
		}
		for (int j = 0; j < flagsB.length; ++j) {
			flagsB[j] = (Engine.readInt(diskBuffer) != 0);
		}
	}

	/**
	 * Writes 17 ints, each 1 or 0, in the order readFlags reads them.
	 */
	public static void writeFlags(Object[] diskBuffer)
	{
		for (int i = 0; i < flagsA.length; ++i) {
			Engine.writeInt(diskBuffer, flagsA[i] ? 1 : 0);
		}
		for (int j = 0; j < flagsB.length; ++j) {
			Engine.writeInt(diskBuffer, flagsB[j] ? 1 : 0);
		}
	}

}
