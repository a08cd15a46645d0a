/*
 * A fixed 240x320 full-screen canvas that runs its own frame loop: run calls tick, then repaints
 * the dirty rectangle, then waits for the rest of the frame period. The canvas hosts the current
 * BaseScreen and draws over it a loading view, a scrolling status bar, a pop-up menu, a shop panel
 * and one dialog at a time. Other threads post dialogs as Object[] records into pendingMessages
 * and call notify to wake the loop. processMessages takes one record at a time and closes timed
 * dialogs. Keys pass through handleKey in a fixed order of priority, and menu and shop choices
 * come back through handle and startPurchase, which call the session.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Runnable so a thread can drive run(). The canvas registers itself as the listener of the menu
 * and the shop panel, so their choices come back to handle and startPurchase.
 */
public final class GameCanvas2 extends Canvas implements Runnable, Callback {

	// Font cache
	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	/**
	 * Set in the static block. openMenu uses it for the pop-up menu.
	 */
	public static final Font largeFont;

	/**
	 * Assigned from outside. tick, showLoading and handleAction use it without a null check, so it
	 * must be set before the loop thread starts.
	 */
	public GameClient session = null;
	// Current window
	public BaseScreen currentWindow = null;
	public BaseScreen pendingWindow = null;
	/**
	 * Non-null while the pop-up menu is open. handleKey then gives it every key except 0, and
	 * paint draws it along with the clock string.
	 */
	public ChoiceMenu menu;
	// Dialog IDs
	private String confirmId = null;
	private String cancelId = null;
	/**
	 * Frame index of the left button image. -1 means there is no left button, so the left soft key
	 * and FIRE do nothing.
	 */
	private int leftOptionIndex;
	private int rightOptionIndex;
	/**
	 * Wrapped text lines of the dialog on screen. paint draws a dialog only while this is
	 * non-null.
	 */
	public String[] body = null;
	private String title;
	private String time;
	/**
	 * Volatile because the key thread and the loop thread both read it.
	 */
	private volatile boolean dialogShowing = false;
	// Status text bar
	public volatile boolean scrolling = false;
	/**
	 * When true, the menu choice that checks for new messages does nothing.
	 */
	public boolean blocked = false;
	/**
	 * Type code of the last dialog shown, -1 before the first one. handleKey and handleCommand
	 * branch on it.
	 */
	public volatile int dialogType = -1;
	/**
	 * Left edge of the scrolling text. It moves 4 pixels left on each tick.
	 */
	private int scrollX;
	private String scrollText;
	/**
	 * Status bar rectangle, computed once in the constructor.
	 */
	private int x_base;
	private int y_base;
	private int width_base;
	private int height_base;
	private int menubar;
	/**
	 * Line height of the small font. Every text layout here uses it.
	 */
	public final int height;
	// Soft-key mapping
	public static final int[] leftSoftKeys;
	public static final int[] rightSoftKeys;
	/**
	 * Period in milliseconds after which the loading notice text is replaced.
	 */
	private int intervalMs = 5000;
	private long noticeShownAt;
	/**
	 * While true, paint shows the loading view instead of the window and processMessages holds
	 * queued dialogs back.
	 */
	public boolean loading;
	/**
	 * Set by setWindowStatus and cleared by hideHint. While set, paint shows the wait icon and
	 * handleKey ignores keys unless a dialog is up.
	 */
	private boolean showingWaitIcon;
	// Messages
	public final Vector pendingMessages = new Vector();
	public final Vector scrollQueue = new Vector();
	/**
	 * HttpTasks run one at a time. tick starts the next task only after taskIdle has been set true
	 * again.
	 */
	public final Vector taskQueue = new Vector();
	public volatile boolean taskIdle = true;
	public HttpTask currentTask;
	/**
	 * When true, the dialog stays open after its duration has passed.
	 */
	private boolean preventClose = false;
	/**
	 * Start time and lifetime of a timed dialog, checked in processMessages.
	 */
	private long timestamp;
	private long duration;
	/**
	 * The run loop exits once this is false.
	 */
	public boolean running = true;
	// Message currently shown as a dialog
	private Object[] shownMessage;
	/**
	 * When true, tick calls currentWindow.onEnter on every frame.
	 */
	private boolean windowTickEnabled;
	/**
	 * Target frame period. The constructor sets it to 80 ms.
	 */
	private long frameDelayMs = 100L;
	// Dirty-rect region repainted each tick
	private int dirtyX, dirtyY, dirtyW, dirtyH;
	/**
	 * Loaded lazily by paint while loading, and dropped by tick once loading ends.
	 */
	private Image imageHeader;
	private Image progressImage;
	private Image waitIcon;
	private String loadingText = null;
	/**
	 * Wrapped notice text from the settings screen, drawn under the progress bar.
	 */
	private String[] noticeLines = null;
	/**
	 * Runs from 0 to 10. The progress bar shows loadingFrame/10 of its image.
	 */
	private int loadingFrame = 0;
	/**
	 * Fixed width of box dialogs. Their text wraps to 18 pixels less.
	 */
	private int dialogW = 152;
	private int dialog_h;
	private int dialogX;
	private int dialogY;
	private Image actionIcon;
	/**
	 * True when the notice has more lines than fit, so UP and DOWN switch between its start and
	 * its end.
	 */
	private boolean noticePaged;
	// 0 shows the first lines of the loading text, 1 the last ones
	private int textPage;
	/**
	 * Stays 0 until drawLoading first measures the text box. updatePaging does nothing while it is
	 * 0.
	 */
	private int listH;
	private int visibleLines;
	public boolean bInfoBar = true;
	/**
	 * Drawn only while session.waitingReply is set. When visible it blinks on and off every half
	 * second.
	 */
	public AnimatedSprite topRightButton;
	public AnimatedSprite topLeftButton;
	/**
	 * When false, paint skips drawing the current window.
	 */
	public boolean windowEnabled;
	// Main window height
	private int windowHeight;
	private int leftOptionX;
	private int leftOptionY;
	private int rightOptionX;
	private int rightOptionY;
	// Dialog open animation step (0..3)
	private int flag;
	private Image dialogImage;
	private boolean hasImage;
	/**
	 * Value sent back together with the chosen digit key in a type 2, mode 1 dialog.
	 */
	public int dialogArg;
	/**
	 * For type 2: mode 0 closes itself after 10 s, mode 1 accepts digit keys, modes 0 and 2 close
	 * on the left soft key or FIRE.
	 */
	public int dialogMode;
	private byte[] dialogKeys;
	/**
	 * Paging state for dialog text, set by showDialog and changed by turnPage.
	 */
	private int curPage;
	private int pageCount;
	private int linesPerPage;
	private int lineHeight;
	// Color themes, selected by BaseScreen.themeIndex
	private static final int[][][] colorThemes;
	/**
	 * Created by openShop. When visible it takes keys before the current window. startPurchase(-1)
	 * discards it.
	 */
	public ItemCatalog shopPanel;

	static {
		largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
		leftSoftKeys = new int[] { -6 };
		rightSoftKeys = new int[] { -7 };
		colorThemes = new int[][][] {
				{ { 16775719, 16020230, 16777215, 0, 605816, 16777215, 3968955, 8050134, 4760013, 16768512, 16488454, 15031304, 0, 16777215, 9848343, 0, 12178675, 7510256, 991155, 0, 16777089, 16777215 },
						{ 636671, 7995391, 2778250, 16777215, 4432059, 0, 0, 16777215, 1594271, 16777215, 7523556, 9823743 },
						{ 1594271, 16777215, 7523556, 9823743, 9823743, 0 }, {},
						{ 69, 0, 373241, 16777215, 14548223, 9499387, 386553, 16777127, 16777127, 16777127, 16777127, 16777127, 6710886, 16777215, 15658734, 12961477, 8290429 },
						{ -1, 4766719, 9895935, 2724861, 9502712, 4766719, 7271423, 614622, -1, 75081, 16777215, 1725583, 4298691, 672634, 16777215, 5772551, 16674397, 16591627, 2489649, 1738500, 16777215, 83979, 8315965,
								14740727, 11849704, 12640767, 6983353, 2932222, 7208700, 16711680, 0, 352736, 4653055, 7781, 4105696, 13431039, 0, 6485759, 1533091, 4040164, 552617 } },
				{ { 28095, 4194030, 16777215, 0, 605816, 16777215, 3968955, 8050134, 4760013, 16768512, 16488454, 15031304, 0, 16777215, 9848343, 0, 12178675, 7510256, 991155, 0, 16777089, 16777215 },
						{ 636671, 7995391, 2778250, 16777215, 4432059, 0, 0, 16777215, 1594271, 16777215, 7523556, 9823743 },
						{ 1594271, 16777215, 7523556, 9823743, 9823743, 0 }, {},
						{ 69, 0, 373241, 16777215, 14548223, 9499387, 386553, 4110907, 16777215, 15138781, 11467664, 4913413, 6710886, 16777215, 15658734, 12961477, 8290429 },
						{ -1, 4766719, 9895935, 2724861, 9502712, 4766719, 7271423, 614622, -1, 75081, 16777215, 1725583, 4298691, 672634, 16777215, 5772551, 16674397, 16591627, 2489649, 1738500, 16777215, 83979, 8315965,
								14740727, 11849704, 12640767, 6983353, 2932222, 7208700, 16711680, 0, 352736, 4653055, 7781, 4105696, 13431039, 0, 6485759, 1533091, 4040164, 552617 } },
				{ { 12516728, 1282054, 16777215, 0, 605816, 16777215, 3968955, 8050134, 4760013, 16768512, 16488454, 15031304, 0, 16777215, 9848343, 0, 12178675, 7510256, 991155, 0, 16777089, 16777215 },
						{ 636671, 7995391, 2778250, 16777215, 4432059, 0, 0, 16777215, 1594271, 16777215, 7523556, 9823743 },
						{ 1594271, 16777215, 7523556, 9823743, 9823743, 0 }, {},
						{ 69, 0, 373241, 16777215, 14548223, 9499387, 386553, 4110907, 16777215, 15138781, 11467664, 4913413, 6710886, 16777215, 15658734, 12961477, 8290429 },
						{ -1, 4766719, 9895935, 2724861, 9502712, 4766719, 7271423, 614622, -1, 75081, 16777215, 1725583, 4298691, 672634, 16777215, 5772551, 16674397, 16591627, 2489649, 1738500, 16777215, 83979, 8315965,
								14740727, 11849704, 12640767, 6983353, 2932222, 7208700, 16711680, 0, 352736, 4653055, 7781, 4105696, 13431039, 0, 6485759, 1533091, 4040164, 552617 } },
				{ { 9344162, 1315096, 16777215, 0, 605816, 16777215, 3968955, 8050134, 4760013, 16768512, 16488454, 15031304, 0, 16777215, 9848343, 0, 12178675, 7510256, 991155, 0, 16777089, 16777215 },
						{ 636671, 7995391, 2778250, 16777215, 4432059, 0, 0, 16777215, 1594271, 16777215, 7523556, 9823743 },
						{ 1594271, 16777215, 7523556, 9823743, 9823743, 0 }, {},
						{ 69, 0, 373241, 16777215, 14548223, 9499387, 386553, 4110907, 16777215, 15138781, 11467664, 4913413, 6710886, 16777215, 15658734, 12961477, 8290429 },
						{ -1, 4766719, 9895935, 2724861, 9502712, 4766719, 7271423, 614622, -1, 75081, 16777215, 1725583, 4298691, 672634, 16777215, 5772551, 16674397, 16591627, 2489649, 1738500, 16777215, 83979, 8315965,
								14740727, 11849704, 12640767, 6983353, 2932222, 7208700, 16711680, 0, 352736, 4653055, 7781, 4105696, 13431039, 0, 6485759, 1533091, 4040164, 552617 } } };
	}

	/**
	 * Loads images 43 and 46 for the two overlay buttons. The right button sits 2 pixels from the
	 * right edge. The left button is placed just to its left and centred on it vertically.
	 */
	public GameCanvas2() {
		int[] nf = new int[] { 43, 46 };
		Image[] nf1 = UiUtils.loadImages(nf);
		topRightButton = new AnimatedSprite();
		topRightButton.setImage(nf1[0], 6);
		topRightButton.setPosition(getWidth() - 2 - topRightButton.getWidth(), 1);
		topRightButton.setVisible(false);

		topLeftButton = new AnimatedSprite();
		topLeftButton.setImage(nf1[1], 1);
		// Centres vertically: for example, heights 20 and 12 give an offset of 4 from the right
		// button's top.
		topLeftButton.setPosition(topRightButton.getX() - topLeftButton.getWidth(), topRightButton.getY() + (topRightButton.getHeight() - topLeftButton.getHeight()) / 2);
		topLeftButton.setVisible(false);
		windowEnabled = true;
		windowHeight = 0;
		leftOptionX = 0;
		leftOptionY = 0;
		rightOptionX = 0;
		rightOptionY = 0;
		flag = 0;
		dialogImage = null;
		hasImage = false;
		setFullScreenMode(true);
		// 2/3 of 320 gives 213 pixels until showDialog resizes it.
		windowHeight = getHeight() * 2 / 3;
		// Runs before the lines below read the BaseScreen button sizes.
		BaseScreen.loadResources();
		height = getFont().getHeight();
		menubar = BaseScreen.buttonHeight;
		// Keeps the menu bar at least 4 pixels taller than a text line.
		if (height + 4 > menubar) {
			menubar = height + 4;
		}
		// The status bar leaves one button width plus 3 pixels free on each side. For a 40-pixel
		// button, x_base is 43 and width_base is 240 - 86 = 154.
		x_base = BaseScreen.buttonWidth + 3;
		y_base = getHeight() - BaseScreen.buttonHeight;
		height_base = BaseScreen.buttonHeight - 1;
		width_base = getWidth() - 2 * x_base;
		// Starts with per-frame window ticks and an 80 ms frame period.
		setTickEnabled(true, 80);
	}

	/** Convert the dialog's key list to the key codes of the digit keys. */
	private static int[] buildDigitMap(byte[] blob) {
		// A null list gives null. A byte outside 0..9 leaves its entry at 0.
		if (blob == null) {
			return null;
		}
		// Each entry becomes the character code '0'..'9', which is the MIDP key code of that digit
		// key. handleKey can then match keyCode directly.
		int[] digits = new int[blob.length];
		for (int i = 0; i < blob.length; i++) {
			switch (blob[i]) {
			case 0:
				digits[i] = '0';
				break;
			case 1:
				digits[i] = '1';
				break;
			case 2:
				digits[i] = '2';
				break;
			case 3:
				digits[i] = '3';
				break;
			case 4:
				digits[i] = '4';
				break;
			case 5:
				digits[i] = '5';
				break;
			case 6:
				digits[i] = '6';
				break;
			case 7:
				digits[i] = '7';
				break;
			case 8:
				digits[i] = '8';
				break;
			case 9:
				digits[i] = '9';
				break;
			}
		}
		return digits;
	}

	public static boolean isLeftSoftKey(int keyCode) {
		// UiUtils.indexOf gives -1 when the code is not in the list.
		return UiUtils.indexOf(keyCode, leftSoftKeys) != -1;
	}

	// True if the key code is mapped as the right soft key
	public static boolean isRightSoftKey(int keyCode) {
		return UiUtils.indexOf(keyCode, rightSoftKeys) != -1;
	}

	public final void setRefreshSeconds(int seconds) {
		// For example, 5 seconds becomes 5000 ms.
		intervalMs = seconds * 1000;
	}

	public final void enqueueDialog(final String title, final String body, final int type, final String confirmId, final int confirmAccentId, final String cancelId, final int cancelAccentId) {
		// Null strings become "" so that processMessages' casts and handleCommand's equals calls
		// never see null.
		Object[] msg = { new Integer(type), title != null ? title : "", body != null ? body : "", confirmId != null ? confirmId : "", new Integer(confirmAccentId), cancelId != null ? cancelId : "", new Integer(cancelAccentId) };
		// notify wakes run's wait, so the dialog can appear before the frame delay ends.
		synchronized (this) {
			pendingMessages.addElement(msg);
			notify();
		}
	}

	public final void showLoading(final String loadingText) {
		loading = true;
		loadingFrame = 0;
		this.loadingText = loadingText;
		noticeShownAt = System.currentTimeMillis();
		// Fetches the next notice and wraps it to 240 - 26 = 214 pixels. updatePaging has no
		// effect until drawLoading has measured listH.
		noticeLines = UiUtils.wrapText(session.getSettingsScreen().nextContent(), getFont(), getWidth() - 26, true);
		if (noticeLines != null) {
			updatePaging(noticeLines.length);
		}
		synchronized (this) {
			notify();
		}
	}

	public final void hideHint() {
		// Clears the wait icon without changing the window's status text.
		showingWaitIcon = false;
		repaint();
	}

	public final void setWindowStatus(final String statusText) {
		// A null status text keeps the window's current text but still shows the wait icon.
		if (currentWindow != null && statusText != null) {
			currentWindow.text = statusText;
		}
		showingWaitIcon = true;
		repaint();
	}

	// Main tick - called every frame
	private void tick() {
		String settingValue;
		// A connection-loss check that runs only while busy, connected, and with setting 9 empty
		// or "-1". With refreshInterval 30, the session is dropped once more than (30 + 60) * 1000
		// = 90000 ms pass with no activity.
		if (session.busy && session.connection != null) {
			settingValue = session.getSetting(9);
			if (settingValue.equals("-1") || settingValue.length() <= 0) {
				final long elapsed = System.currentTimeMillis() - session.connection.lastActivityAt;
				if (session.refreshInterval > 0 && elapsed > (session.refreshInterval + 60) * 1000) {
					session.onConnectionLost(0, "您已經掉線，請重新開局！");
				}
			}
		}
		// Process queued HTTP tasks
		if (taskIdle && taskQueue.size() > 0) {
			// Clearing taskIdle blocks further starts until the running task sets it again. The
			// task is removed from the queue only after start().
			taskIdle = false;
			currentTask = (HttpTask) taskQueue.elementAt(0);
			currentTask.start();
			taskQueue.removeElementAt(0);
		}
		// Always request full dirty rect so draw loop paints everything
		setDirtyRect(0, 0, getWidth(), getHeight());
		if (loading) {
			// Cycles 0..10, so the bar fills in eleven steps and then restarts.
			loadingFrame++;
			loadingFrame %= 11;
			boolean refresh = false;
			if (System.currentTimeMillis() - noticeShownAt >= intervalMs) {
				noticeShownAt = System.currentTimeMillis();
				refresh = true;
			}
			// Fetches new text when the interval has passed, and also whenever the current notice
			// is empty.
			if (refresh || noticeLines == null || noticeLines.length == 0) {
				noticeLines = UiUtils.wrapText(session.getSettingsScreen().nextContent(), getFont(), getWidth() - 26, true);
				if (noticeLines != null) {
					updatePaging(noticeLines.length);
				}
			}
			// Adds 160 ms per loading tick. That exceeds the 80 ms frame delay, so run's wait is
			// clamped to 2 ms and a loading frame takes about 162 ms.
			UiUtils.sleep(160L);
		} else {
			// Releases the loading images. paint reloads them the next time loading is set.
			imageHeader = null;
			progressImage = null;
		}
		// Scroll text update
		if (scrolling) {
			scrollX -= 4;
			int textW = UiUtils.measureWidth(scrollText, getFont());
			// Once the text's right edge passes x_base, it restarts from the right during
			// maintenance and stops otherwise. Example: x_base 43, width_base 154 and text width
			// 100 start at 191 and end at -57, so (191 + 57) / 4 = 62 ticks.
			if (scrollX + textW <= x_base) {
				if (GameRoomScreen.isMaintaining) {
					scrollX = x_base + width_base - 6;
				} else {
					scrolling = false;
				}
			}
		}
		// Start the next queued scroll text
		if (!scrolling && !scrollQueue.isEmpty()) {
			// The next queued string starts 6 pixels inside the bar's right edge.
			scrolling = true;
			scrollX = x_base + width_base - 6;
			scrollText = (String) scrollQueue.elementAt(0);
			scrollQueue.removeElementAt(0);
		}
		// Process message queue
		processMessages();
		BaseScreen window;
		// The local copy keeps the call on the window that was checked, even if another thread
		// replaces currentWindow.
		if (windowTickEnabled && (window = currentWindow) != null) {
			window.onEnter();
		}
	}

	// Process one message from queue
	private synchronized void processMessages() {
		// Takes a new message only when nothing is loading and no dialog is up. Otherwise it
		// closes a timed dialog once its duration has passed, unless preventClose is set.
		if (loading || dialogShowing || pendingMessages.isEmpty()) {
			if (dialogShowing && !preventClose && System.currentTimeMillis() - timestamp > duration) {
				closeDialog();
			}
		} else {
			// Kept in shownMessage so that enqueueUrgent can put it back if interrupted.
			Object[] msg = (Object[]) pendingMessages.elementAt(0);
			this.shownMessage = msg;
			pendingMessages.removeElementAt(0);
			if (msg != null) {
				final int dtype = ((Integer) msg[0]).intValue();
				final String dtitle = (String) msg[1];
				final String dbody = (String) msg[2];
				String[] wrapped = null;
				if (dbody != null) {
					// Type 2 text wraps to the full width minus 10. Other types wrap to 134 pixels
					// and size a centred box for at least 2 lines: with a 12-pixel font, 3 lines
					// give 18 + buttonHeight + 36.
					if (dtype == 2) {
						wrapped = UiUtils.wrapText(dbody, getFont(), getWidth() - 10, false);
					} else {
						// Restarts the open animation from an empty box.
						flag = 0;
						int bw = dialogW - 18;
						wrapped = UiUtils.wrapText(dbody, getFont(), bw, false);
						int lines = wrapped.length;
						if (lines < 2) {
							lines = 2;
						}
						dialog_h = 18 + BaseScreen.buttonHeight + lines * height;
						dialogX = (getWidth() - dialogW) / 2;
						dialogY = (getHeight() - dialog_h) / 2;
					}
				}
				String confirmText = null;
				String cancelText = null;
				int confirmIndex = -1;
				int cancelIndex = -1;
				byte[] dialogKeys = null;
				int mode = 0;
				int dialogArg = 0;
				// Types 0 and 12 carry only three fields, so button fields are read only for the
				// other types.
				if (dtype != 0 && dtype != 12) {
					confirmText = (String) msg[3];
					confirmIndex = ((Integer) msg[4]).intValue();
					cancelText = (String) msg[5];
					cancelIndex = ((Integer) msg[6]).intValue();
				}
				// Only type 2 records have the eleven fields read here.
				if (dtype == 2) {
					dialogKeys = (byte[]) msg[7];
					mode = ((Integer) msg[8]).intValue();
					dialogArg = ((Integer) msg[9]).intValue();
					dialogImage = (Image) msg[10];
					hasImage = dialogImage != null;
				}
				showDialog(dialogKeys, mode, dialogArg, dtitle, wrapped, dtype, confirmText, confirmIndex, cancelText, cancelIndex);
				final boolean keepOpen;
				// Close rules: type 2 mode 0 closes after 10 s and type 15 after 60 s, even with
				// buttons. Type 2 modes 1 and 2, type 12, and any dialog with a button stay open.
				// Everything else closes after 3 s.
				if (dtype == 2 && mode == 0) {
					timestamp = System.currentTimeMillis();
					duration = 10000L;
					keepOpen = false;
				} else if (dtype == 15) {
					timestamp = System.currentTimeMillis();
					duration = 60000L;
					keepOpen = false;
				} else if (dtype == 2 && (mode == 1 || mode == 2)) {
					keepOpen = true;
				} else if (dtype == 12 || confirmIndex != -1 || cancelIndex != -1) {
					keepOpen = true;
				} else {
					timestamp = System.currentTimeMillis();
					duration = 3000L;
					keepOpen = false;
				}
				preventClose = keepOpen;
			}
		}
		// Runs on every call, so a box dialog reaches full size three ticks after it appears.
		if (dialogShowing && dialogType != 2 && flag < 3) {
			flag++;
		}
	}

	public final void handleAction(final int actionType, String action) {
		final Displayable current = session.display.getCurrent();
		final BaseScreen window = currentWindow;
		// Does nothing while the canvas is displayed and the current window is a RechargeScreen.
		if ((current instanceof Canvas) && (window instanceof RechargeScreen)) {
			return;
		}
		// Brings this canvas to the front before any dialog or window is shown.
		session.display.setCurrent(this);
		switch (actionType) {
		case 0:
			// Not enough coins -> offer recharge
			if (action == null) {
				// Type 11's confirm button later leads to handleAction(1) through handleCommand.
				action = "您当前蛙币不足，无法进行此操作，是否立即获取蛙币？";
			}
			enqueueDialog((String) null, action, 11, "確定", 0, "取消", 1);
			return;
		case 1:
		case 2: {
			final RechargeScreen screen = session.getScreenForType(0);
			screen.setReturnTarget(current, window);
			// With no user items, setting 48 is fetched as a URL when it is longer than 7
			// characters. Otherwise a type 10 dialog is shown, and its buttons do nothing.
			if (screen.userItemCount == 0) {
				final String url = session.getSetting(48);
				if (url != null && url.length() > 7) {
					showLoading("獲取充值接入資訊...");
					session.requestUserInfo(url, 0, 0);
					break;
				}
				enqueueDialog((String) null, "無手機號碼，無法充值", 10, "確定", 0, "取消", 1);
				return;
			}
			setWindow(screen);
			return;
		}
		case 3: {
			final RechargeScreen applyScreen = session.getListScreen(23);
			applyScreen.setReturnTarget(current, window);
			setWindow(applyScreen);
			return;
		}
		case 4: {
			final RechargeScreen mesScreen = session.getListScreen(30);
			mesScreen.setReturnTarget(current, window);
			showLoading("正在蛙幣帳戶查詢...");
			// Setting 0 is parsed as a number and sent along with the query request.
			final long weaponId = Long.parseLong(session.getSetting(0));
			session.sendItemTrade(weaponId, 4, 0);
			break;
		}
		default:
			break;
		}
	}

	public final void run() {
		while (running) {
			long startTime = System.currentTimeMillis();
			tick();
			if (dirtyW > 0 && dirtyH > 0) {
				repaint(dirtyX, dirtyY, dirtyW, dirtyH);
			}
			// Waits for what remains of the frame period. An 80 ms period with a 30 ms tick waits
			// 50 ms. The minimum of 2 ms makes the loop always yield, and notify from the queue
			// methods ends the wait early.
			long interval = frameDelayMs + startTime - System.currentTimeMillis();
			synchronized (this) {
				try {
					if (interval < 2L) {
						interval = 2L;
					}
					wait(interval);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void setTickEnabled(boolean addNums, int ms) {
		// Enabling also wakes the loop so the new period takes effect at once.
		frameDelayMs = ms;
		windowTickEnabled = addNums;
		if (addNums) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	private void setDirtyRect(int x, int y, int w, int h) {
		dirtyX = x;
		dirtyY = y;
		dirtyW = w;
		dirtyH = h;
	}

	/**
	 * Draw panel background.
	 */
	private void drawPanelBackground(Graphics g) {
		// Fills the screen inset by 5 pixels, stopping above the soft-key row.
		int barH2 = height * 2 / 3;
		UiUtils.drawButton(g, 5, 5, getWidth() - 10, getHeight() - BaseScreen.buttonHeight - 10, getColor(0)[4], getColor(0)[5], getColor(0)[6], barH2, //
				getColor(0)[7], null, //
				-1);
	}

	/**
	 * Draw loading animation.
	 */
	private void drawLoading(Graphics g) {
		// Draws nothing until paint has loaded both images.
		Image nf = imageHeader;
		Image nf1 = progressImage;
		if (nf != null && nf1 != null) {
			drawPanelBackground(g);
			int barH2 = height * 2 / 3;
			int w = UiUtils.measureWidth(loadingText, getFont()) + 6;
			// Centres on whichever is wider, the label or the header image.
			int x = (getWidth() - (w > nf.getWidth() ? w : nf.getWidth())) / 2;
			int topLeftBtnW = height + 6;
			g.drawImage(nf, getWidth() / 2, 8, Graphics.HCENTER | Graphics.TOP);
			int curY = 8 + (nf.getHeight() + 2);
			UiUtils.drawButton(g, x, curY, getWidth() - x * 2, topLeftBtnW, getColor(0)[8], 0xFFFFFF, //
					0xFFFFFF, barH2 + 3, 0xFFFFFF, loadingText, getColor(0)[3]);
			curY += height + 6 + 2;
			x = (getWidth() - nf1.getWidth()) / 2;
			// The clip shows loadingFrame/10 of the progress image: frame 5 shows half, frame 0
			// none.
			g.setClip(x, curY, loadingFrame * nf1.getWidth() / 10, nf1.getHeight());
			g.drawImage(nf1, x, curY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
			curY += nf1.getHeight() + 2;
			// Draw status text box
			if (noticeLines != null) {
				// Measured once, from the space left below the bar. visibleLines is ceil(listH /
				// (height + 2)) - 1: with listH 100 and a 14-pixel line, (100 + 13) / 14 - 1 = 7.
				if (listH == 0) {
					listH = getHeight() - BaseScreen.buttonHeight - 5 - 4 - curY;
					visibleLines = (listH + height + 2 - 1) / (height + 2) - 1;
					updatePaging(noticeLines.length);
				}
				UiUtils.drawButton(g, 9, curY, getWidth() - 18, listH, getColor(0)[8], 0xFFFFFF, //
						0xFFFFFF, barH2, //
						0xFFFFFF, null, //
						-1);
				g.setColor(0);
				int startY;
				startY = curY;
				// A short notice is centred vertically. A paged one starts 2 pixels below the top.
				if (!noticePaged) {
					startY = startY + (getHeight() - BaseScreen.buttonHeight - startY - (height + 2) * noticeLines.length) / 2;
				} else {
					startY = startY + 2;
				}
				g.setFont(getFont());
				// Page 1 shows the last visibleLines lines, so UP and DOWN only switch between the
				// first and the last block.
				int startLine = textPage == 0 ? 0 : noticeLines.length - visibleLines;
				int endLine = startLine + visibleLines;
				for (int i = startLine; i < endLine && i < noticeLines.length; i++) {
					EmoticonPicker.drawEmoticonText(g, noticeLines[i], 13, startY + (i - startLine) * (height + 2), Graphics.LEFT | Graphics.TOP);
				}
				// The arrow sits at the bottom, pointing down, on the first page, and at the top
				// on the second.
				if (noticePaged) {
					UiUtils.drawImageTile(g, BaseScreen.tabImage, textPage == 0 ? 1 : 0, (getWidth() - BaseScreen.tabWidth) / 2, (textPage == 0 ? startY + listH : startY) - BaseScreen.tabHeight / 2, BaseScreen.tabWidth,
							BaseScreen.tabHeight);
				}
			}
		}
	}

	// Reset to the first part of the loading text and decide whether it needs scrolling
	private void updatePaging(int i) {
		// Returns until listH is known. drawLoading calls it again after measuring.
		if (listH == 0) {
			return;
		}
		textPage = 0;
		// Paging turns on only when the text has more lines than fit.
		noticePaged = i > visibleLines;
	}

	/**
	 * Draw background color gradient.
	 */
	public final void drawBackground(Graphics g) {
		UiUtils.drawGradientRect(g, 0, 0, getWidth(), getHeight(), getColor(0)[0], getColor(0)[1], true);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(getFont());
		if (loading) {
			drawBackground(g);
			// Loads images 40 and 41 on the first loading frame. tick drops them again when
			// loading ends.
			if (imageHeader == null) {
				int[] gh = new int[] { 40, 41 };
				Image[] gi = UiUtils.loadImages(gh);
				imageHeader = gi[0];
				if (progressImage == null) {
					progressImage = gi[1];
				}
			}
			drawLoading(g);
		} else if (currentWindow != null && windowEnabled) {
			currentWindow.paint(g);
			if (shopPanel != null && shopPanel.visible) {
				shopPanel.paint(g);
			}
			// The wait icon is loaded on demand and released once it is hidden.
			if (showingWaitIcon) {
				if (waitIcon == null) {
					waitIcon = UiUtils.loadImages(new int[] { 119 })[0];
				}
				g.drawImage(waitIcon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				waitIcon = null;
			}
		}
		// Top-right overlay buttons
		if (session != null && session.waitingReply) {
			topLeftButton.paint(g);
			// The clock time modulo 1000 blinks the right button: visible for the first 500 ms of
			// each second.
			if (topRightButton.isVisible() && System.currentTimeMillis() % 1000L < 500L) {
				topRightButton.paint(g);
			}
		}
		// Bottom overlay bar
		if (session != null && session.waitingReply && bInfoBar) {
			g.setColor(0x92E6FE);
			g.fillRoundRect(x_base, y_base, width_base, height_base, 10, 10);
			g.setColor(0x56AAD6);
			g.drawRoundRect(x_base, y_base, width_base, height_base, 10, 10);
			// The clip keeps the scrolling text 2 pixels inside the rounded bar.
			g.setClip(x_base + 2, y_base, width_base - 4, height_base);
			g.setColor(0);
			if (scrolling && scrollText != null) {
				EmoticonPicker.drawEmoticonText(g, scrollText, scrollX, y_base + (height_base + height) / 2, Graphics.LEFT | Graphics.BOTTOM);
			} else if (menu == null) {
				int textY = y_base + (height_base + height) / 2;
				g.drawString("按0鍵顯示出菜單", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.setClip(0, 0, getWidth(), getHeight());
		}
		// The menu is drawn with the clock time captured by openMenu.
		if (menu != null) {
			menu.paint(g);
			if (menu.visible) {
				g.setColor(0xFFFFFF);
				g.drawString(time, menu.left + menu.columnWidth / 2, menu.top + menu.contentHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		// The dialog is painted last, over everything else. Its icon is kept only while a dialog
		// is drawn.
		if (dialogShowing && body != null) {
			if (actionIcon == null) {
				actionIcon = UiUtils.loadImages(new int[] { 7 })[0];
			}
			drawDialog(g);
			return;
		}
		actionIcon = null;
	}

	// Queue a scroll message; null clears the running one
	public final void addScrollMessage(final String protoContent) {
		// While busy during maintenance, new strings are dropped.
		if (session.busy && GameRoomScreen.isMaintaining && protoContent != null) {
			return;
		}
		if (protoContent != null) {
			scrollQueue.addElement(protoContent);
			return;
		}
		// A null string stops the current scroll and empties the queue. If nothing is scrolling,
		// it does nothing.
		if (scrolling) {
			scrolling = false;
			scrollQueue.removeAllElements();
		}
	}

	// Handle the button chosen in a dialog of the given type
	private void handleCommand(final String responseBody, final int dialogType) {
		// Each case is keyed on the type of the dialog that produced responseBody.
		switch (dialogType) {
		case 1: {
			final String[] roomArgs = session.pendingResult;
			final String number = session.getSetting(9);
			final boolean hasNumber = !number.equals("-1") && number.length() > 0;
			// Evaluates as (busy and no number) or (not confirm). In that case only the cancel
			// button acts, sending a join request with the three pendingResult fields and flag 1.
			if (session.busy && !hasNumber || !responseBody.equals(confirmId)) {
				if (responseBody.equals(cancelId)) {
					session.sendJoinRoom(Integer.parseInt(roomArgs[0]), Integer.parseInt(roomArgs[1]), Integer.parseInt(roomArgs[2]), Long.parseLong(session.getSetting(0)), 1);
				}
				return;
			}
			// Confirm with a number clears the resume screen and shows the wait icon. Confirm
			// without one enters the pending room.
			if (hasNumber) {
				session.setResumeScreen((BaseScreen) null);
				setWindowStatus((String) null);
				return;
			}
			session.enterPendingRoom();
			return;
		}
		case 3:
			if (responseBody.equals(confirmId)) {
				// Closes the dialog first so the urgent progress notice can take its place before
				// the message goes out.
				closeDialog();
				enqueueUrgent((String) null, "正在解除...");
				session.sendMessage(Long.parseLong(session.getSetting(0)), Long.parseLong(session.getSetting(25)), 0, 1L, 0, "");
			}
			return;
		case 4:
			if (responseBody.equals(confirmId)) {
				session.openHomePage();
			}
			// A break rather than a return: after case 4 (whatever the answer), 13 and 14, control
			// reaches exitApp below.
			break;
		case 6:
			if (responseBody.equals(confirmId)) {
				session.setResumeScreen(session.getConfirmScreen());
			}
			return;
		case 7:
			if (responseBody.equals(confirmId)) {
				showLoading("等待其他玩家加入...");
				session.sendRoomCommand(Integer.parseInt(session.getSetting(13)), 0, "");
			}
			return;
		case 8:
			// Any answer to a type 8 dialog switches the display to the login form.
			session.display.setCurrent(((PromptScreen) session.getGameMenu()).createLoginForm());
			return;
		case 9:
			if (responseBody.equals(confirmId)) {
				session.getOptionScreen().updateHelpContent();
			}
			return;
		case 10:
			return;
		case 11:
		case 15:
			// Confirm hides the shop panel and opens recharge, but only while waitingReply is set.
			if (session.waitingReply && responseBody.equals(confirmId)) {
				if (shopPanel != null && shopPanel.visible) {
					shopPanel.visible = false;
				}
				handleAction(1, (String) null);
			}
			return;
		case 13:
			break;
		case 14:
			break;
		default:
			// Unlisted types close the dialog and pass the answer to the window when it implements
			// StringCallback.
			closeDialog();
			if (currentWindow != null && (currentWindow instanceof StringCallback)) {
				currentWindow.onResult(responseBody);
			}
			return;
		}
		session.exitApp();
	}

	private void turnPage(boolean isRight) {
		if (isRight) {
			// Keeps curPage within 0..pageCount - 1. It repaints only when the page changes.
			if (curPage + 1 < pageCount)
				++curPage;
			else
				return;
		} else if (curPage > 0)
			--curPage;
		else
			return;
		repaint();
	}

	// Raw key handler (dispatches to dialog or window)
	private void handleKey(int keyCode) {
		// 999 stands for "no game action" when getGameAction throws for an unmapped key.
		int gameAction = 999;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ignored) {
		}
		if (dialogShowing) {
			if (gameAction == DOWN) {
				turnPage(true);
				return;
			} else if (gameAction == UP) {
				turnPage(false);
				return;
			}
			// The right soft key answers cancel only if a right button exists.
			if (isRightSoftKey(keyCode) && rightOptionIndex != -1) {
				handleCommand(cancelId, dialogType);
			} else if (isRightSoftKey(keyCode) && rightOptionIndex == -1) {
				return;
			} else if (!isLeftSoftKey(keyCode) && gameAction != FIRE) {
				// Digit keys answer a keyed text dialog
				int index;
				// Only a type 2, mode 1 dialog accepts digits, and only those listed in
				// dialogKeys.
				if (dialogType != 2 || dialogMode != 1 || (index = UiUtils.indexOf(keyCode, buildDigitMap(dialogKeys))) == -1) {
					return;
				}
				// Sends dialogArg and the key value at the matched index, then falls through to
				// close the dialog.
				session.sendUserIntPair(Long.parseLong(session.getSetting(0)), dialogArg, dialogKeys[index]);
			} else if (dialogType == 2 && (dialogMode == 0 || dialogMode == 2)) {
				// Only closes the dialog
			} else if (leftOptionIndex != -1) {
				handleCommand(confirmId, dialogType);
			} else {
				return;
			}
			// Type 12 dialogs do not close on keys. closeDialog must come from elsewhere, for
			// example setWindow.
			if (dialogType != 12) {
				closeDialog();
			}
			return;
		}
		// Order of priority: dialog, wait icon, loading pager, key 0, menu, shop, window.
		if (showingWaitIcon) {
			return;
		}
		if (loading) {
			if ((gameAction == DOWN || gameAction == UP) && noticePaged) {
				// Toggles between the first and the last block of the notice.
				textPage ^= 1;
			}
			return;
		}
		// Key 0 toggles the menu and is not consumed. After openMenu it still reaches the shop
		// panel or the window below.
		if (keyCode == KEY_NUM0) {
			openMenu();
		} else if (menu != null) {
			menu.onKeyPressed(keyCode, gameAction);
			return;
		}
		if (shopPanel != null && shopPanel.visible) {
			shopPanel.handleKey(keyCode, gameAction);
			return;
		}
		if (currentWindow != null) {
			currentWindow.handleKey(keyCode, gameAction);
		}
	}

	public final void keyReleased(int keyCode) {
	}

	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	// Canvas dimensions — fixed 240×320
	public final int getWidth() {
		// Fixed sizes, whatever the real screen is. All layout here is computed from 240x320.
		return 240;
	}

	public final int getHeight() {
		return 320;
	}

	// Font accessors
	public static Font getSmallFont() {
		return smallFont;
	}

	public static Font getLargeFont() {
		return largeFont;
	}

	/**
	 * Static, and always the small font, so layout does not depend on the Graphics font.
	 */
	public static Font getFont() {
		return smallFont;
	}

	public final synchronized void setWindow(final BaseScreen window) {
		if (window == null) {
			System.out.println("windows is null");
		}
		// An urgent type 12 dialog is closed when the window changes.
		if (dialogShowing && dialogType == 12) {
			closeDialog();
		}
		currentWindow = window;
		// Setting a window also ends the loading view.
		loading = false;
		repaint();
	}

	public final void openMenu() {
		// Closes an open menu. Nothing opens unless the session is waiting for a reply.
		if (session == null || !session.waitingReply || menu != null) {
			menu = null;
			repaint();
		} else if (showingWaitIcon || (shopPanel != null && shopPanel.visible)) {
		} else {
			final String[] items = { "查看新消息", "充值中心", "社區商店", "申請VIP", "蛙幣帳戶查詢" };
			menu = new ChoiceMenu(this, items, 0);
			menu.style = ChoiceMenu.STYLE_MENU;
			menu.setFont(getLargeFont());
			menu.setPosition((getWidth() - menu.columnWidth) / 2, (getHeight() - menu.contentHeight()) / 2);
			menu.listener = this;
			// Strikes out the shop item while the catalog values are not loaded.
			if (ItemCatalog.valueMap == null) {
				menu.setStruck(2, true);
			}
			menu.visible = true;
			final Calendar cal = Calendar.getInstance();
			final int hour = cal.get(Calendar.HOUR_OF_DAY);
			final int minute = cal.get(Calendar.MINUTE);
			final StringBuffer tb = new StringBuffer();
			// Zero-pads to HH:MM, so 9:05 becomes "09:05".
			tb.append(((hour < 10) ? "0" : "") + hour).append(":");
			tb.append(((minute < 10) ? "0" : "") + minute);
			time = tb.toString();
		}
	}

	/**
	 * Draw the current dialog: paged full-screen text for type 2, an animated
	 * box otherwise.
	 */
	private void drawDialog(Graphics g) {
		if (dialogType == 2) {
			drawBackground(g);
			// The title is centred using the small font's width.
			int dialogX = (getWidth() - UiUtils.measureWidth(title, getFont())) / 2;
			drawFrame(g, 0, 0, getWidth(), windowHeight);
			g.setColor(getColor(0)[20]);
			// An attached image sits at the top and shifts the title and text down by its height.
			int extraY = hasImage ? dialogImage.getHeight() : 0;
			if (hasImage) {
				g.drawImage(this.dialogImage, getWidth() >> 1, 5, Graphics.HCENTER | Graphics.TOP);
			}
			g.drawString(title, dialogX, 5 + extraY, 0);
			g.setColor(getColor(0)[21]);
			leftOptionX = 0;
			leftOptionY = windowHeight;
			// The right button is flush with the right edge: 240 - buttonWidth.
			rightOptionX = getWidth() - BaseScreen.buttonWidth - leftOptionX;
			rightOptionY = leftOptionY;
			// Render current page only
			int lineStart = curPage * linesPerPage;
			int lineEnd = (curPage + 1) * linesPerPage > body.length ? body.length : (curPage + 1) * linesPerPage;
			for (int i = lineStart; i < lineEnd; i++) {
				g.drawString(this.body[i], 5, currentWindow.itemHeight + BaseScreen.tabHeight + (i - curPage * linesPerPage) * lineHeight + extraY, 0);
			}
			// Page indicators
			if (curPage > 0) {
				UiUtils.drawImageTile(g, BaseScreen.tabImage, 0, (getWidth() - BaseScreen.tabWidth) / 2, currentWindow.itemHeight - 2 + extraY, BaseScreen.tabWidth, BaseScreen.tabHeight);
			}
			if (curPage + 1 < pageCount) {
				UiUtils.drawImageTile(g, BaseScreen.tabImage, 1, (getWidth() - BaseScreen.tabWidth) / 2, windowHeight - 5 - BaseScreen.tabHeight, BaseScreen.tabWidth, BaseScreen.tabHeight);
			}
			if (leftOptionIndex != -1) {
				UiUtils.drawImageTile(g, BaseScreen.buttonStrip, leftOptionIndex, leftOptionX, leftOptionY, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
			}
			if (rightOptionIndex != -1) {
				UiUtils.drawImageTile(g, BaseScreen.buttonStrip, rightOptionIndex, rightOptionX, rightOptionY, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
			}
		} else {
			drawBackground(g);

			// Dialog geometry grows with the open animation
			int divisor = 3;
			// The box grows in thirds around its centre: 152 wide gives 50, 101, then 152 as flag
			// goes from 1 to 3.
			int dw = (dialogW * flag) / divisor;
			int dh = (dialog_h * flag) / divisor;
			int dx = dialogX + (dialogW - dw) / 2;
			int dy = dialogY + (dialog_h - dh) / 2;

			int shadow = 3;
			g.setColor(getColor(0)[9]);
			g.fillRect(dx + shadow, dy + shadow, dw - shadow * 2, dh - shadow * 2);

			// Button bar gradient
			int bmh = BaseScreen.buttonHeight * 2 / 3;
			UiUtils.drawGradientRect(g, dx + shadow, dy + dh - shadow - bmh, dw - shadow * 2, bmh, //
					getColor(0)[10], getColor(0)[11], true);

			int gradH = height * 2 / 3;
			UiUtils.drawButton(g, dx, dy, dw, dh, getColor(0)[12], getColor(0)[13], //
					getColor(0)[14], gradH, //
					-1, null, //
					-1);

			// Inner text area
			UiUtils.drawButton(g, dx + 6, dy + 6, dw - 12, dh - 12 - BaseScreen.buttonHeight, //
					getColor(0)[15], getColor(0)[2], //
					getColor(0)[2], gradH, //
					getColor(0)[2], null, //
					-1);
			// Content appears once the open animation is done
			if (flag >= 3) {
				g.setColor(getColor(0)[3]);
				for (int i = 0; i < body.length; i++) {
					g.drawString(body[i], dx + 9, dy + 9 + i * height, Graphics.LEFT | Graphics.TOP);
				}
				g.drawImage(actionIcon, dx, dy + 4, Graphics.LEFT | Graphics.BOTTOM);
				leftOptionX = dx + 9;
				leftOptionY = dy + dh - 3 - BaseScreen.optionSprite.getHeight();
				rightOptionX = dx + dw - 9 - BaseScreen.optionSprite.getWidth();
				rightOptionY = dy + dh - 3 - BaseScreen.optionSprite.getHeight();
				if (leftOptionIndex != -1) {
					BaseScreen.optionSprite.setFrame(leftOptionIndex);
					BaseScreen.optionSprite.setPosition(leftOptionX, leftOptionY);
					BaseScreen.optionSprite.paint(g);
				}
				if (rightOptionIndex != -1) {
					BaseScreen.optionSprite.setFrame(rightOptionIndex);
					BaseScreen.optionSprite.setPosition(rightOptionX, rightOptionY);
					BaseScreen.optionSprite.paint(g);
				}
			}
		}
	}

	/**
	 * Draw filled frame with 3-layer border.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		// Fills the rectangle, then draws three outlines, each 1 pixel further in.
		g.setColor(getColor(0)[19]);
		g.fillRect(x, y, w, h);
		int[] borderColors = { getColor(0)[16], getColor(0)[17], getColor(0)[18] };
		for (int i = 0; i < 3; i++) {
			g.setColor(borderColors[i]);
			g.drawRect(x, y, w, h);
			x += 1;
			y += 1;
			w -= 2;
			h -= 2;
		}
	}

	/**
	 * Append simple notice dialog (type 0) without buttons.
	 */
	public final void enqueueNotice(final String title, final String body) {
		// Has no buttons, so processMessages closes it after 3 s.
		Object[] msg = { new Integer(0), title != null ? title : "", body != null ? body : "" };
		synchronized (this) {
			pendingMessages.addElement(msg);
			notify();
		}
	}

	/**
	 * Insert urgent message (type 12) at front of dialogs.
	 */
	public final void enqueueUrgent(final String title, final String body) {
		// Type 12 with no buttons, so it stays open until closeDialog is called.
		Object[] msg = { new Integer(12), title != null ? title : "", body != null ? body : "" };
		synchronized (this) {
			if (dialogShowing) {
				// Put the current dialog back at the front of the queue
				pendingMessages.insertElementAt(shownMessage, 0);
				closeDialog();
			}
			pendingMessages.insertElementAt(msg, 0);
			notify();
		}
		// Called directly so the urgent dialog can appear without waiting for the next tick,
		// unless loading.
		processMessages();
	}

	public final void enqueueImageDialog(byte[] imageData, byte[] keyList, int mode, int dialogArg, String title, String body, int type, String confirmId, int confirmAccentId, String cancelId, int cancelAccentId) {
		Image image = null;
		if (imageData != null && imageData.length > 0) {
			// Decodes the bytes into an Image. Null or empty data leaves the dialog without an
			// image.
			image = Image.createImage(imageData, 0, imageData.length);
		}
		Object[] msg = { new Integer(type), title != null ? title : "", body != null ? body : "", confirmId != null ? confirmId : "", new Integer(confirmAccentId), cancelId != null ? cancelId : "", new Integer(cancelAccentId),
				keyList != null ? keyList : new byte[0], new Integer(mode), new Integer(dialogArg), image };
		synchronized (this) {
			pendingMessages.addElement(msg);
			notify();
		}
	}

	/**
	 * Copies the parsed record into the dialog fields and lays out the paging. It reads
	 * currentWindow.itemHeight, so a window must be set.
	 */
	private void showDialog(byte[] dialogKeys, int dialogMode, int dialogArg, String title, String[] body, int dialogType, String confirmId, int leftOptionIndex, String cancelId, int rightOptionIndex) {
		this.dialogKeys = dialogKeys;
		this.dialogMode = dialogMode;
		this.dialogArg = dialogArg;
		this.title = title;
		this.body = body;
		this.dialogType = dialogType;
		this.confirmId = confirmId;
		this.leftOptionIndex = leftOptionIndex;
		this.cancelId = cancelId;
		this.rightOptionIndex = rightOptionIndex;
		if (this.title == null || this.title.length() == 0) {
			// A missing title gets the default system-notice title.
			this.title = "系統提示";
		}
		lineHeight = height + 2;
		int textH;
		if (this.dialogType == 2) {
			windowHeight = getHeight() - BaseScreen.buttonHeight;
			// Type 2 uses the whole height down to the button row and wraps the title in
			// asterisks.
			this.title = new StringBuffer().append('*').append(this.title).append('*').toString();
			textH = windowHeight - currentWindow.itemHeight - 5 - 2 * BaseScreen.tabHeight - (hasImage ? dialogImage.getHeight() : 0);
		} else {
			windowHeight = getHeight() * 2 / 3;
			textH = windowHeight - currentWindow.itemHeight - 5 - 2 * BaseScreen.tabHeight;
		}
		// Pages round up: 23 lines at 10 per page give 3 pages.
		linesPerPage = textH / lineHeight;
		curPage = 0;
		if (this.body.length % linesPerPage != 0) {
			pageCount = this.body.length / linesPerPage + 1;
		} else {
			pageCount = this.body.length / linesPerPage;
		}
		// Box dialogs with a button get an extra button row of height.
		if (this.dialogType != 2 && (this.leftOptionIndex != -1 || this.rightOptionIndex != -1)) {
			windowHeight += BaseScreen.buttonHeight;
		}
		dialogShowing = true;
	}

	public final void closeDialog() {
		dialogShowing = false;
		preventClose = false;
		// Releases a type 2 image so the next dialog does not inherit it.
		if (dialogType == 2 && hasImage) {
			hasImage = false;
			dialogImage = null;
		}
		repaint();
		// Wakes the loop so the next queued dialog can show without waiting out the frame delay.
		synchronized (this) {
			notify();
		}
	}

	public static int[] getColor(int index) {
		int theme;
		// A theme index past the end falls back to theme 0.
		if ((theme = BaseScreen.themeIndex) >= colorThemes.length) {
			theme = 0;
		}
		return colorThemes[theme][index];
	}

	// Menu item chosen
	public final void handle(final String action, final int actionType) {
		// The menu is closed before any action runs.
		menu = null;
		if (!"快捷導航".equals(action)) {
			if ("呱呱面板".equals(action)) {
				// Forwards the choice as key code 35, the MIDP pound key.
				handleKey(35);
			} else if ("查看新消息".equals(action) && !blocked) {
				// With topRightButton visible, shows the wait icon and sends an empty packet.
				// Otherwise it shows a notice.
				if (topRightButton.isVisible()) {
					setWindowStatus((String) null);
					session.sendEmptyPacket();
					return;
				}
				enqueueNotice("提示", "無新信息!");
			} else if ("充值中心".equals(action)) {
				handleAction(1, (String) null);
			} else if ("申請VIP".equals(action)) {
				handleAction(3, (String) null);
			} else if ("蛙幣帳戶查詢".equals(action)) {
				handleAction(4, (String) null);
			} else if ("社區商店".equals(action)) {
				openShop();
			}
		}
		repaint();
	}

	/**
	 * Buy the chosen shop item; -1 closes the shop.
	 */
	public final boolean startPurchase(int weaponIdx, long weaponId) {
		boolean isSend = false;
		// -1 discards the panel, so the next openShop builds a new one.
		if (weaponIdx != -1) {
			setWindowStatus((String) null);
			// Shows the wait icon, then requests the item with its cached value and quantity 1.
			session.sendGameRequest(weaponIdx, ItemCatalog.getCachedValue(weaponIdx), 1, weaponId);
			isSend = true;
		} else {
			shopPanel = null;
		}
		repaint();
		return isSend;
	}

	public final void selectItem(Item item, Form form) {
		// Moves focus to the form's first item, then to the requested item.
		session.display.setCurrentItem(form.get(0));
		session.display.setCurrentItem(item);
	}

	public final void openShop() {
		// Reuses an existing panel but always reloads its items.
		if (shopPanel == null) {
			shopPanel = new ItemCatalog(session);
		}
		AnimatedSprite[] menuItems = new AnimatedSprite[2];
		// One strip image cut into two frames, one per item.
		Image img = UiUtils.loadImages(new int[] { 18 })[0];
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new AnimatedSprite();
			menuItems[i].setImage(img, 2);
			menuItems[i].setFrame(i);
		}
		final int[] weaponArray = new int[] { 701, 608 };
		// Items 701 and 608 are paired by position with their cached values, costs and
		// descriptions.
		long[] data = new long[] { ItemCatalog.getCachedValue(701), ItemCatalog.getCachedValue(608) };
		long[] cost = new long[] { ItemCatalog.expBonus, ItemCatalog.battlePowerBonus };
		final String name = "聯網鬥地主";
		final String[] summary = new String[] {
				"雙倍經驗值道具，每次購買有效期為一小時，可重複購買，有效期累加計算。有效期內線上經驗值翻倍計算。\n您確定購買嗎？",
				name + "雙倍戰力道具，每次購買有效期為一小時，可重複購買，有效期累加計算。有效期內" +
						name + "獲勝戰力翻倍計算，請在打工升級房中使用。\n您確定購買嗎？" };
		shopPanel.setItems(1, menuItems, weaponArray, data, cost, null, (long[][]) null, summary);
		shopPanel.listener = this;
		shopPanel.visible = true;
		setWindowStatus((String) null);
		// Requests fresh values for both items after the panel is shown.
		session.sendIntPair(701, GameClient.getGameId(0));
		session.sendIntPair(608, GameClient.getGameId(0));
	}

}
