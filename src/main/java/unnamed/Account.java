/*
 * Runs the client side of one mahjong table: it lays out four screen sides around the local
 * player, paints seats, melds, hands, the discard pond and the result screens, and turns server
 * messages and key presses into state changes and outgoing packets. Server callbacks (startRound,
 * setOutcome, onAction, endRound) rewrite the shared hand, meld and turn fields. A worker thread
 * started from start() counts the turn timer down, repaints, and auto-discards or auto-passes when
 * time runs out. Incoming per-seat arrays are rotated so seat index 0 is the local player, and
 * seatOrder maps each seat index to a screen side. Key and soft-key handling feeds buildOptions,
 * executePending, discard and pass, which send packets; the hand itself changes only when the
 * matching server callback arrives.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 麻将游戏主界面。
 */
public final class Account extends GameRoomScreen
        implements Runnable, Callback, StringCallback {
    /**
     * Tool identifiers handed to setToolData in the constructor, paired by position with the two
     * confirmation texts and the count array passed with them.
     */
    private static final int BUY_CHAT_DISABLE = 606;
    private static final int BUY_PIG_HEAD = 607;

    // 各方位副露的起点: {x, y, x方向, y方向, 旋转}
    private int[][] meldAnchors = (int[][]) null;
    /**
     * Mode code for the room, first read from setting 45; startRound overwrites it with the
     * round's mode. Branches test values such as 1, 12, 13, 21, 22, 31, 32 and 41 to switch
     * counters, finished-seat handling, the combo layout and kong notices.
     */
    private int level;
    /**
     * Read from setting 46 and raised to at least 1; only the task summary row in endRound shows
     * it.
     */
    private int roomMultiplier;
    // 当前操作状态 0..5
    private int actionState = -1;
    /**
     * Action code that executePending will send. buildOptions picks it from the focused claim
     * button and pass clears it; -1 means nothing is pending.
     */
    private byte pendingAction;
    /**
     * Screen phase: -1 before play starts or after the summary table is shown, 1 while playing, 2
     * on the result picture, 3 on the pattern statistics. setOutcome blocks while it is -1, so
     * outcomes wait through the task intro.
     */
    private int phase;
    /**
     * Top-left corner of each seat panel, indexed by screen side (0 bottom, 1 right, 2 top, 3
     * left). initLayout derives each one from the matching meldAnchors row.
     */
    private int[][] seatPositions;
    /**
     * Tile carried by the last outgoing action. buildPayload sets it, then sendAction or pass
     * sends it with the action code.
     */
    private byte actionTile;
    /**
     * Last discarded tile reported by setOutcome. Chow, pong and exposed-kong options are built
     * around this value.
     */
    private byte currentTile;
    /**
     * Tile the local player holds to discard, or 0 for none. It is volatile because the worker
     * thread polls it to choose between auto-discarding, granting more time, and waiting for a
     * claim choice.
     */
    private volatile byte drawnTile;
    /**
     * Player whose turn setOutcome last announced; startRound seeds it with the first player.
     */
    private long currentPlayerId;
    private long lastDiscarderId;
    /**
     * Seat index whose panel shows the timer instead of the avatar, and whose name label is drawn
     * during play; -1 when nobody is active.
     */
    private int activeSeat = -1;
    /**
     * Player whose action burst is painted; -1 hides it. The worker thread resets it about one
     * second after effectStart.
     */
    private long effectPlayerId;
    /**
     * Meld kind of the last action (0 to 3 from kindOf), or 4 for ready and 5 for a win. It
     * selects both the burst frame and the sound.
     */
    private byte lastActionCode;
    /**
     * Index into handTiles of the raised tile that discard sends, or -1 for no selection.
     */
    private int selectedIndex = 0;
    /**
     * Focused claim button, 0 to 4 in claimFlags order; -1 means no focus, and moveClaimFocus then
     * starts from the first enabled button.
     */
    private int optionCursor;
    /**
     * Row of actionOptions being chosen when several options exist; key presses wrap it around the
     * table.
     */
    private int choiceIndex = -1;
    /**
     * Per-seat hand-size counters. onAction lowers them when other seats claim, and setOutcome
     * lowers the discarder's count while otherClaimed is set.
     */
    private int[] handCounts;
    /**
     * Result code from endRound, with 4 folded into 3. The value 3 is treated as a round with no
     * winner row and selects the draw picture.
     */
    private int resultType = -1;
    /**
     * Number of peek tiles shown so far. It appears in the bottom counter when the mode allows
     * peeking, and startRound seeds it from the initial peek array.
     */
    private int peekCount;
    private int dealerStreak;
    /**
     * Local player's hand, kept sorted except that a newly drawn tile is appended at the end.
     * selectedIndex and actionOptions store indexes into it, so any reorder shifts what they point
     * to.
     */
    private byte[] handTiles = null;
    private byte[] discardTiles = null;
    /**
     * Five on/off flags for the claim buttons in the order chow, pong, kong, ready, win, filled by
     * setClaimFlags from the server's action codes.
     */
    private byte[] claimFlags = null;
    /**
     * Action codes the server offered for this turn. pass refuses the first one, and an empty
     * array removes the cancel key in actionState 0.
     */
    private byte[] actionCodes = null;
    /**
     * Tiles the local player may turn into a concealed kong. In buildOptions they come before
     * addedKongTiles, and buildPayload relies on that order.
     */
    private byte[] concealedKongTiles = null;
    private byte[] addedKongTiles = null;
    /**
     * Tiles the local player may discard to declare ready. Each one becomes a single-index option
     * row.
     */
    private byte[] readyTiles = null;
    /**
     * Winner's hand with the winning tile appended. paintStats draws it after the winner's melds.
     */
    private byte[] winningHand = null;
    private long dealerId;
    private int[] seatGender = null;
    /**
     * One row per selectable option, each row listing the hand indexes that belong to it. A -1 in
     * the second slot marks a concealed-kong row, which executePending turns into action 4.
     */
    private byte[][] actionOptions = (byte[][]) null;
    /**
     * For each seat, a list of two-byte groups {tile, kind}, where kind is 0 chow, 1 pong, 2
     * exposed or added kong, 3 concealed kong, as produced by kindOf. A seat's entry stays null
     * until its first meld.
     */
    private byte[][][] melds = (byte[][][]) null;
    private int turnTimeout;
    /**
     * Seconds left on the turn timer. The worker thread lowers it once a second unless a send is
     * in flight. It is parked at -1 under maintenance on the local turn, and in the task intro it
     * counts the 5-second start delay.
     */
    private int countdown;
    /**
     * Two-state frame counter (0 or 1) that the worker thread flips every 150 ms; it drives the
     * hourglass animation.
     */
    private int animFrame;
    /**
     * Seat index of the winner for the result and statistics screens, or -1 in a mode-41 no-win
     * round, which skips the tile display.
     */
    private int winnerSeat;
    /**
     * True while the local player is expected to act. It is volatile because the worker thread
     * reads it to decide when to run the timer and auto actions.
     */
    private volatile boolean myTurn;
    /**
     * True while the claim button bar is offered. multiChoice instead means the player is cycling
     * through several option rows for one chosen action.
     */
    private boolean canClaim;
    private boolean multiChoice;
    private boolean playing;
    private boolean finalCountdown;
    private boolean[] readySeats;
    /**
     * True while no worker thread should be running. startThread starts a thread only from this
     * state and clears the flag, so a second call while a thread runs does nothing.
     */
    private volatile boolean stopped = true;
    /**
     * Set while no claim option has been picked. In the claim branch the worker thread spins until
     * it clears or a drawn tile appears, then passes.
     */
    private volatile boolean awaitingChoice;
    /**
     * Once-per-expiry latch for refreshOnce; the worker thread clears it each second while the
     * local timer is still counting.
     */
    private boolean refreshed = false;
    /**
     * False after stop(). The server callbacks setOutcome, onAction and endRound return early
     * while it is false.
     */
    private volatile boolean running = true;
    /**
     * True while setOutcome is applying an update. The worker thread will not start an automatic
     * action in that window.
     */
    private boolean updating;
    private boolean infoOpen;
    private boolean taskOpen;
    private boolean hasTask;
    private int infoPage;
    private boolean hasTsumo = false;
    private boolean hasRon = false;
    /**
     * Set by onAction when another seat claims. The next setOutcome lowers that discarder's hand
     * counter once and then clears the flag.
     */
    private boolean otherClaimed = false;
    private int panelTop;
    /**
     * Tiles left in the wall, clamped at 0 and drawn as digits at the top right.
     */
    private volatile int wallCount;
    private int discardX;
    private int discardY;
    private int discardRows;
    private int discardCols;
    /**
     * Bottom-row baseline computed in loadAssets, 6 px higher on screens 299 px or taller.
     */
    private int handBottom = 0;
    /**
     * Pixels a selected hand tile, or the fourth tile of a kong, is raised.
     */
    private int liftOffset;
    /**
     * Extra pixels in the bottom row width that initLayout reserves between the melds and the
     * hand.
     */
    private int groupGap = 5;
    /**
     * Tiles overlap by these pixels, so each step between tiles is tileWidth - tileOverlapX across
     * and tileHeight - tileOverlapY down.
     */
    private int tileOverlapX;
    private int tileOverlapY;
    private int tileWidth;
    private int tileHeight;
    private int digitWidth;
    private int digitHeight;
    private int screenW;
    private int screenH;
    private Image background;
    private Image borderStrip;
    private Image counterFrame;
    private Image wallIcon;
    private Image peekTileImage;
    private Image smallDigits;
    private Image wallDigits;
    private Image timerDigits;
    private Image panelEdges;
    private Image hourglass;
    private Image readyIcon;
    private Image windIcons;
    private Image resultImage;
    private Image actionLabels;
    private Image actionBurst;
    private Image timerFrame;
    private Image muteIcon;
    /**
     * Sprite sheet for tile faces. Frames are addressed by tileIndex plus an offset: 36 for
     * horizontal sides, 70 or 71 for backs and +72 for greyed faces. drawTile also packs a
     * rotation into each frame value.
     */
    private AnimatedSprite tileSprite;
    private AnimatedSprite backSprite;
    private Image finishedIcon;
    private boolean[] finishedSeats;
    private int finishedCount;
    /**
     * Accumulated per-seat points for the round. endRound adds to them on every call, and
     * resetRound clears them.
     */
    private int[] scores;
    private int[] doubleFlags;
    private long[] balances;
    private String resultCaption;
    /**
     * Row indexes that get no separator line above them in drawTable. Mode 41 sets them so each
     * name and its detail row stay joined.
     */
    private int[] separatorRows;
    private AnimatedSprite[] optionSprites;
    /**
     * Base amount for kong notices, parsed from the first word of the kong rule text in mode 41;
     * otherwise it stays 1.
     */
    private int kongUnit = 1;
    /**
     * Two text lines shown in a box after a kong in mode 41. The confirm key clears it, and
     * spectators lose it when the burst ends.
     */
    private String[] kongNotice;
    private int lineHeight;
    /**
     * Time stamped by throttle(false) after a callback finishes; throttle(true) compares it with
     * the next callback's arrival time.
     */
    private long lastActionTime;
    private long throttleTime;
    private String[] taskLabels;
    private String[] taskValues;
    private String[] taskLines;
    private int panelWidth;
    /**
     * Maps seat index to screen side: two seats give {0,2}, three give {0,1,3}, four give
     * {0,1,2,3}. Seat 0 is therefore always drawn at the bottom.
     */
    public int[] seatOrder;
    private int comboX;
    private int comboY;
    /**
     * Pattern statistics table built by endRound for phase 3. summaryRows holds the per-player
     * settlement table shown after the final confirm.
     */
    private String[][] statsRows = (String[][]) null;
    private String[][] summaryRows = (String[][]) null;
    private boolean scrollable;
    private int drawY;
    /**
     * Zero or negative pixel offset of the scrolled list. scroll lowers it by lineStep per down
     * press while content remains and caps it at 0 on the way up.
     */
    private int scrollOffset;
    private int lineStep;
    private int scrollBarX;
    private int listTop;
    private int scrollPos;
    private int contentHeight;
    private int scrollBarWidth = 4;
    private int viewHeight;
    private int visibleRows;
    private int totalRows;
    /**
     * True in modes 31 and 32. The first own meld, or the first three hand tiles when there is no
     * meld, is drawn apart at comboX, comboY, and the discard area loses one text line.
     */
    private boolean comboMode;
    private boolean canPeek;
    /**
     * Zero-based frames into windIcons, one less than the wind numbers the server sends.
     */
    private int roundWind;
    private int seatWind;
    public String[] seatNames;
    /**
     * Set when setting 44 equals 2. It suppresses the double-power notices and the doubled marks,
     * and makes endRound report the winner's points through notifyBalance.
     */
    private boolean freeMode;
    private String currencyName;
    /**
     * Start time of the current action burst. The worker thread ends the burst once a whole second
     * has passed.
     */
    private long effectStart;

    /**
     * Assets must load before initLayout because the layout reads tile and back-sprite sizes. A
     * positive seat count from setting 33 prepares the per-seat arrays and the side map before any
     * round arrives.
     */
    public Account(GameClient client, GameCanvas2 display) {
        super(client, display);
        loadAssets();
        initLayout();
        int seatCount;
        // A count of 0 or less leaves seatOrder null until startRound builds it.
        if ((seatCount = Integer.parseInt(client.getSetting(33))) > 0) {
            reset(seatCount);
            seatOrder = buildSeatOrder(seatCount);
        }

        backgroundOptions = new String[] {"\u9ed8\u8a8d\u80cc\u666f", "\u9ed1\u8272\u8a98\u60d1(\u514d\u8cbb\u8a66\u7528)",
                "\u7da0\u91ce\u4ed9\u8e64(\u514d\u8cbb\u8a66\u7528)"};
        // Applied only after backgroundOptions exists, because setBackgroundSkin falls back to
        // skin 0 when the options array is missing.
        setBackgroundSkin(backgroundSkin);

        setToolData(new int[] {BUY_CHAT_DISABLE, BUY_PIG_HEAD},
                new String[] {"\u7981\u8a00\u9053\u5177\uff0c\u88ab\u4f7f\u7528\u7684\u73a9\u5bb6\u672c\u5c40\u5167\u7121\u6cd5\u7e7c\u7e8c\u767c\u9001\u804a\u5929\u6d88\u606f\uff0c\u4f60\u7684\u8033\u6839\u5fb9\u5e95\u6e05\u6de8\u4e86\uff0c\u672c\u5c40\u5167\u6709\u6548\u3002\n\u60a8\u78ba\u5b9a\u8cfc\u8cb7\u55ce\uff1f",
                        "\u8c6c\u982d\u70ae\u9053\u5177\uff0c\u88ab\u4f7f\u7528\u7684\u73a9\u5bb6\u672c\u5c40\u5167\u982d\u50cf\u8b8a\u70ba\u8c6c\u982d\uff0c\u4e26\u7576\u773e\u767c\u8868\u8c6c\u982d\u5ba3\u8a00\uff0c\u672c\u5c40\u5167\u6709\u6548\u3002\n\u60a8\u78ba\u5b9a\u8cfc\u8cb7\u55ce\uff1f"},
                new int[] {1, 1});

        toolImageId = 17;
    }

    /**
     * 重置一局的状态。
     */
    private void resetRound() {
        // Clears everything tied to the previous round and sizes the per-seat arrays to itemCount
        // as it stands at this call. awaitingChoice starts true so the worker thread cannot
        // auto-pass before options exist. The cursor and selection indexes go to -1 so nothing is
        // highlighted.
        canPeek = false;
        hasTask = false;
        myTurn = false;
        canClaim = false;
        multiChoice = false;
        playing = false;
        readySeats = new boolean[itemCount];
        finishedSeats = new boolean[itemCount];
        seatNames = new String[itemCount];
        seatGender = new int[itemCount];
        infoOpen = false;
        taskOpen = false;
        hasTsumo = false;
        hasRon = false;
        otherClaimed = false;
        awaitingChoice = true;
        isSending = false;
        isMaintaining = false;
        refreshed = false;
        melds = (byte[][][]) null;
        // One slot per seat, each null until mergeGroups adds a group for that seat.
        melds = new byte[itemCount][][];
        peekCount = 0;
        finishedCount = 0;
        lastDiscarderId = 0L;
        activeSeat = -1;
        phase = -1;
        actionState = -1;
        optionCursor = -1;
        pendingAction = -1;
        actionTile = 0;
        currentTile = 0;
        drawnTile = 0;
        effectPlayerId = -1L;
        selectedIndex = -1;
        optionCursor = -1;
        choiceIndex = -1;
        handCounts = new int[itemCount];
        handTiles = null;
        discardTiles = null;
        claimFlags = null;
        actionCodes = null;
        concealedKongTiles = null;
        addedKongTiles = null;
        readyTiles = null;
        actionOptions = (byte[][]) null;
        scores = null;
        balances = null;
        doubleFlags = null;
        resultImage = null;
    }

    /**
     * 计算各方位副露与座位面板的位置。
     */
    private void initLayout() {
        // Example with tileWidth 16 and tileOverlapX 1: the tile step is 15, so the bottom row is
        // 15*14 + 5 + 3 + 1 = 219 px and a side column is 15*10 + 1 = 151 px. These lengths centre
        // the bottom row across the screen and the side columns between the top and the button
        // bar.
        liftOffset = 5;
        tileOverlapX = 1;
        tileOverlapY = 4;
        int handWidth = (tileWidth - tileOverlapX) * 14 + groupGap + 3 + tileOverlapX;
        int sideLength = (tileWidth - tileOverlapX) * 10 + tileOverlapX;
        // Rows are screen sides 0 bottom, 1 right, 2 top, 3 left. Columns 2 and 3 are the per-tile
        // x and y step signs used by drawGroup (bottom runs right, right runs up, top runs left,
        // left runs down). Column 4 is the sprite rotation for that side.
        meldAnchors = new int[][] {
            {(display.getWidth() - handWidth) / 2,
                display.getHeight() - BaseScreen.buttonHeight - tileHeight, 1, 0, 0},
            {display.getWidth() - backSprite.getHeight() * 2,
                display.getHeight() - BaseScreen.buttonHeight
                        - (display.getHeight() - BaseScreen.buttonHeight - sideLength) / 2 - tileWidth, 0, -1, 6},
            {display.getWidth() - (display.getWidth() - sideLength) / 2 - tileWidth,
                backSprite.getHeight(), -1, 0, 3},
            {backSprite.getHeight(), (display.getHeight() - BaseScreen.buttonHeight - sideLength) / 2,
                0, 1, 5}};
        // Each panel sits 5 px inward from its side's meld row, so the four panels frame the
        // central area that layoutDiscards measures.
        seatPositions = new int[][] {
            {(display.getWidth() - slotWidth) / 2, meldAnchors[0][1] - slotHeight - 5},
            {meldAnchors[1][0] - slotWidth - 5,
                (display.getHeight() - BaseScreen.buttonHeight - slotHeight) / 2},
            {(display.getWidth() - slotWidth) / 2, meldAnchors[2][1] + 5 + tileHeight},
            {meldAnchors[3][0] + 5 + backSprite.getHeight(),
                (display.getHeight() - BaseScreen.buttonHeight - slotHeight) / 2}};
        // Computes the discard grid with no reserved line; startRound repeats this with a reserved
        // line in combo modes.
        layoutDiscards(false);
    }

    /**
     * 计算座位顺序编号。
     */
    private static int[] buildSeatOrder(int seatCount) {
        // The local player stays at the bottom. With two seats the opponent sits opposite, with
        // three the top side stays empty, and any other count returns null, which leaves the side
        // map unset.
        if (seatCount == 2) {
            return new int[] {0, 2};
        }
        if (seatCount == 3) {
            return new int[] {0, 1, 3};
        }
        if (seatCount == 4) {
            return new int[] {0, 1, 2, 3};
        }
        return null;
    }

    /**
     * 计算中间弃牌区的行列和起点。
     */
    private void layoutDiscards(boolean reserveLine) {
        // The free area runs from the left panel's right edge to the right panel's left edge, and
        // from the top panel's bottom edge to the bottom panel's top edge, less 2 px each way.
        int width = seatPositions[1][0] - (seatPositions[3][0] + slotWidth) - 2;
        int height = seatPositions[0][1] - (seatPositions[2][1] + slotHeight) - 2;
        if (reserveLine) {
            height -= lineHeight + 4;
        }
        // Rows overlap, so n rows need tileOverlapY + n*(tileHeight - tileOverlapY) pixels. For
        // example, height 100, tileHeight 22 and overlap 4 give (100-4)/18 = 5 rows. Both counts
        // are forced to at least 1 because paintDiscards divides by their product.
        discardRows = (height - tileOverlapY) / (tileHeight - tileOverlapY);
        discardCols = width / (tileWidth - tileOverlapX);
        if (discardRows == 0) {
            discardRows = 1;
        }
        if (discardCols == 0) {
            discardCols = 1;
        }
        // Centres the grid. With width 100 and a 15 px step there are 6 columns and 10 px spare,
        // so the grid starts 5 px in; the vertical start centres the rows' total height the same
        // way.
        discardX = seatPositions[3][0] + slotWidth + 1 + width % (tileWidth - tileOverlapX) / 2;
        discardY = seatPositions[2][1] + slotHeight + 1
                + (height - (tileHeight - tileOverlapY) * (discardRows - 1) - tileHeight) / 2;
    }

    /**
     * 设置背景皮肤。
     */
    @Override
    public final void setBackgroundSkin(int skin) {
        // The base class receives the requested value unchanged; only the local image choice falls
        // back to skin 0 when the index has no option. A negative skin matches no branch and keeps
        // the previous image.
        super.setBackgroundSkin(skin);
        if (backgroundOptions == null || skin > backgroundOptions.length - 1) {
            skin = 0;
        }
        if (skin == 0) {
            background = UiUtils.loadImages(new int[] {84})[0];
        } else if (skin == 1) {
            background = UiUtils.loadImages(new int[] {85})[0];
        } else if (skin == 2) {
            background = UiUtils.loadImages(new int[] {86})[0];
        }
    }

    /**
     * 读取设置并加载图片资源。
     */
    private void loadAssets() {
        if (Integer.parseInt(listener.getSetting(44)) == 2) {
            freeMode = true;
        }
        // Mode code and room multiplier come from settings 45 and 46. Integer.parseInt throws if
        // either setting is not a number.
        level = Integer.parseInt(listener.getSetting(45));
        roomMultiplier = Integer.parseInt(listener.getSetting(46));
        if (roomMultiplier < 1) {
            roomMultiplier = 1;
        }
        // The loaded array is read by position, so the resource list and the assignments below
        // must change together.
        Image[] loaded = UiUtils.loadImages(new int[] {14, 90, 88, 89, 36, 35, 120, 10, 25, 20, 11, 118});
        timerFrame = loaded[0];
        wallDigits = loaded[1];
        timerDigits = loaded[2];
        smallDigits = loaded[3];
        hourglass = loaded[4];
        borderStrip = loaded[5];
        counterFrame = loaded[6];
        wallIcon = loaded[7];
        readyIcon = loaded[8];
        tileSprite = new AnimatedSprite();
        tileSprite.setGrid(loaded[9], 9, 12);
        backSprite = new AnimatedSprite();
        backSprite.setImage(loaded[10], 1);
        windIcons = loaded[11];
        // Screen size is cached here; the claim bar and the hand baseline use these copies instead
        // of asking the display again.
        screenW = display.getWidth();
        screenH = display.getHeight();
        tileWidth = tileSprite.getWidth();
        tileHeight = tileSprite.getHeight();
        // Each digit strip holds ten equal glyphs side by side, so one glyph is a tenth of the
        // strip width.
        digitWidth = wallDigits.getWidth() / 10;
        digitHeight = wallDigits.getHeight();
        handBottom = screenH - buttonHeight - tileHeight;
        lineHeight = display.height;
        lineStep = lineHeight + 2;
        // Task panel width is 80% of the screen; startRound also wraps task text to this width
        // minus 8 px.
        panelWidth = display.getWidth() * 80 / 100;
        if (screenH >= 299) {
            handBottom -= 6;
        }
    }

    /**
     * 停止游戏线程。
     */
    public final synchronized void stop() {
        // Synchronized so it does not interleave with discard or pass. The worker thread exits at
        // its next check of stopped. A setOutcome waiting on phase -1 also exits, because running
        // is now false.
        running = false;
        stopped = true;
        isSending = false;
        isMaintaining = false;
        awaitingChoice = true;
        phase = -1;
    }

    /**
     * 倒计时与自动出牌线程。
     */
    public final void run() {
        // Task intro: counts the panel's countdown down once a second, then enters play by setting
        // phase 1, closing the panel and starting the normal turn timer. Returning on stopped
        // keeps a thread stopped during the intro out of the main loop.
        if (finalCountdown) {
            while (countdown >= 0) {
                if (stopped) {
                    return;
                }
                display.repaint();
                UiUtils.sleep(1000L);
                countdown--;
            }
            phase = 1;
            taskOpen = false;
            finalCountdown = false;
            resetCountdown();
            updateCommands();
        }
        // Main loop, one pass per tick until stopped. While playing is false it only sleeps 1 ms
        // per pass.
        while (!stopped) {
            if (playing) {
                // While time remains it repaints and counts one second. The count pauses while
                // isSending is set, so a move waiting for the server is not cut off by the timer.
                if (countdown >= 0) {
                    if (myTurn) {
                        refreshed = false;
                    }
                    display.repaint();
                    UiUtils.sleep(1000L);
                    if (!isSending) {
                        countdown--;
                    }
                    // Ends the action burst about one second after onAction started it; for
                    // spectators the kong notice goes with it.
                    if (effectPlayerId != -1L) {
                        if ((System.currentTimeMillis() - effectStart) / 1000L >= 1L) {
                            effectPlayerId = -1L;
                            if (isWatching) {
                                kongNotice = null;
                            }
                        }
                    } else {
                        // With no burst showing, and the timer expired on someone else's turn, it
                        // animates the hourglass at 150 ms per frame until the local turn comes or
                        // the timer is reset.
                        animFrame = 0;
                        while (!myTurn && countdown < 0) {
                            if (stopped) {
                                return;
                            }
                            animFrame = (animFrame + 1) % 2;
                            display.repaint();
                            UiUtils.sleep(150L);
                        }
                    }
                } else {
                    // Timer expired: nothing happens unless it is the local turn, no server update
                    // is being applied, and the count is really at zero or below. Other seats'
                    // hourglasses keep animating meanwhile.
                    if (!myTurn || updating || countdown > 0) {
                        if (!myTurn) {
                            animFrame = (animFrame + 1) % 2;
                            display.repaint();
                        }
                        UiUtils.sleep(150L);
                        continue;
                    }
                    // The first expiry of each local turn calls showMaintenance once; a send
                    // already in flight then makes the thread wait instead of acting twice.
                    refreshOnce();
                    if (isSending) {
                        UiUtils.sleep(150L);
                        continue;
                    }
                    // No claim pending: with no tile to discard, it grants another full
                    // turnTimeout. Otherwise it selects the last hand tile if nothing is selected
                    // and, once the count is spent, discards it.
                    if (!canClaim && !multiChoice) {
                        if (drawnTile == 0) {
                            countdown += turnTimeout;
                        } else {
                            synchronized (this) {
                                if (selectedIndex == -1 && handTiles != null) {
                                    selectedIndex = handTiles.length - 1;
                                }
                            }
                            if (countdown <= 0) {
                                discard(false);
                            }
                        }
                    } else {
                        // A claim is pending: it waits until an option has been picked or a drawn
                        // tile appears. It then passes, unless maintenance is on and a win is
                        // available, in which case it declares the win itself.
                        while (awaitingChoice && drawnTile == 0) {
                            UiUtils.sleep(10L);
                            if (stopped) {
                                return;
                            }
                        }
                        if (!hasRon && !hasTsumo || !isMaintaining) {
                            pass();
                        } else {
                            // 托管时自动胡牌
                            pendingAction = (byte) (hasRon ? 8 : 7);
                            executePending();
                        }
                        updateCommands();
                        resetCountdown();
                    }
                    display.repaint();
                }
            }
            // Keeps each loop pass from spinning without a pause when no branch slept.
            UiUtils.sleep(1L);
        }
    }

    /**
     * 超时后只刷新一次界面。
     */
    private void refreshOnce() {
        // refreshed is the latch; run clears it every second while the local timer is still
        // counting.
        if (!refreshed) {
            refreshed = true;
            showMaintenance();
        }
    }

    /**
     * Spectators never start the worker thread, so their timers and automatic actions stay idle.
     */
    private void startThread() {
        if (isWatching) {
            return;
        }
        if (stopped) {
            stopped = false;
            new Thread(this).start();
        }
    }

    /**
     * 重置倒计时。
     */
    private void resetCountdown() {
        // Checks run in order: spectators and the task intro leave the counter alone, maintenance
        // on the local turn parks it at -1, and a ready hand with no win option discards at once.
        // Only otherwise is the full turnTimeout restored.
        if (isWatching) {
            return;
        }
        if (finalCountdown) {
            return;
        }
        if (isMaintaining && myTurn) {
            countdown = -1;
            return;
        }
        if (readySeats[0] && myTurn && !hasTsumo && !hasRon) {
            // 听牌后自动打出摸到的牌
            countdown = 0;
            // discard acts only on the local turn with a selection and no send in flight. The
            // worker thread then handles the zero count on its next pass.
            discard(false);
            return;
        }
        countdown = turnTimeout;
    }

    /**
     * 绘制牌局信息面板。
     */
    private void paintInfo(Graphics graphics) {
        // Page 0 fills the frame with the discard pond. Page 1 lists every seat's melds in a
        // clipped, scrollable area whose scroll state is shared with paintStats.
        if (!infoOpen) {
            return;
        }
        text = "\u724c\u5c40\u4fe1\u606f";
        paintFrame(graphics);
        graphics.setColor(0);
        if (infoPage == 0) {
            // 全部弃牌
            int rows = (display.getHeight() - computeHeight() * 2) / (tileHeight - tileOverlapY);
            int cols = (display.getWidth() - 10) / (tileWidth - tileOverlapX);
            int left = (display.getWidth() - cols * (tileWidth - tileOverlapX)) / 2;
            byte[] tiles;
            if ((tiles = discardTiles) != null) {
                // Only the last screenful is drawn. With 18 slots and 20 discards the start index
                // is 20/19*18 = 18, so tiles 18 and 19 land in the first row.
                for (int i = tiles.length / (rows * cols + 1) * (rows * cols); i < tiles.length; i++) {
                    drawTile(graphics, tileSprite, 36 + tileIndex(tiles[i]),
                            left + i % cols * (tileWidth - tileOverlapX),
                            computeHeight() + i / cols % rows * (tileHeight - tileOverlapY), 0);
                }
            }
            return;
        }
        if (infoPage == 1) {
            // 各家门前副露
            drawY = computeHeight() + 4;
            scrollBarX = display.getWidth() - 5 - scrollBarWidth - 3;
            listTop = drawY;
            visibleRows = (display.getHeight() - BaseScreen.buttonHeight - listTop) / lineStep;
            viewHeight = visibleRows * lineStep;
            scrollPos = -scrollOffset;
            // Each group takes three tile slots, so a row holds perRow/3 groups, and splitGroups
            // breaks each seat's melds at that count.
            int perRow = (scrollBarX - 9) / (tileWidth - tileOverlapX);
            int groupsPerRow = perRow / 3;
            graphics.setClip(0, listTop, display.getWidth(), viewHeight);
            // scrollOffset is zero or negative, so content moves up while the clip keeps it inside
            // the list area.
            drawY += scrollOffset;
            for (int seat = 0; seat < itemCount; seat++) {
                if (playerNames != null) {
                    graphics.drawString(playerNames[seat] + "\u9580\u524d" + ":", 9, drawY, 20);
                }
                drawY += lineStep;
                byte[][][] rows;
                if (melds != null && (rows = splitGroups(melds[seat], 2, groupsPerRow)) != null) {
                    for (int k = 0; k < rows.length; k++) {
                        drawGroup(graphics, rows[k], null, 9, drawY, 0, seat == 0, false, false);
                        drawY += tileHeight;
                    }
                }
                graphics.drawLine(9, drawY, display.getWidth() - 9, drawY);
                drawY += 2;
            }
            // Rounds the drawn height up to whole lines. For example, 70 px with lineStep 16 gives
            // 5 rows and 80 px of content; the bar becomes scrollable only when that exceeds the
            // visible height.
            totalRows = (drawY - listTop - scrollOffset + lineStep - 1) / lineStep;
            contentHeight = totalRows * lineStep;
            scrollable = contentHeight > viewHeight;
            UiUtils.drawScrollBar(graphics, scrollBarX, listTop, scrollBarWidth, viewHeight, scrollPos,
                    contentHeight, new int[] {14740727, 11849704, 12640767, 6983353});
            // Restores the full-screen clip so the layers painted after this one are not cut off.
            graphics.setClip(0, 0, display.getWidth(), display.getHeight());
        }
    }

    /**
     * 绘制一条带端帽的图片条。
     */
    private static void drawImageStrip(Graphics graphics, Image image, int x, int y, int length) {
        // The image holds three equal vertical frames: a top cap, a repeatable middle and a bottom
        // cap. The middle is tiled from y, and the last copy is pulled back so it ends exactly at
        // y + length. For example, unit 10 and length 35 draw at 0, 10, 20 and 25. If length is no
        // more than one unit, only the caps are drawn.
        if (image != null) {
            int unitWidth = image.getWidth();
            int unitHeight = image.getHeight() / 3;
            int fillY = y;
            while (fillY + unitHeight - y < length) {
                UiUtils.drawImageTile(graphics, image, 1, x, fillY, unitWidth, unitHeight);
                if ((fillY += unitHeight) + unitHeight - y >= length) {
                    fillY = y + length - unitHeight;
                    UiUtils.drawImageTile(graphics, image, 1, x, fillY, unitWidth, unitHeight);
                }
            }
            // Caps sit just outside the strip, one unit above y and one at y + length.
            UiUtils.drawImageTile(graphics, image, 0, x, y - unitHeight, unitWidth, unitHeight);
            UiUtils.drawImageTile(graphics, image, 2, x, y + length, unitWidth, unitHeight);
        }
    }

    /**
     * 绘制杠牌输赢提示框。
     */
    private void paintKongNotice(Graphics graphics) {
        // Two text lines in a box 80% of the screen wide, centred above the soft-key bar. The
        // divider sits one text line plus 3 px below the first line.
        if (kongNotice != null) {
            int dialogW = display.getWidth() * 80 / 100;
            int dialogH = 2 * (lineHeight + 6);
            int x = (display.getWidth() - dialogW) >> 1;
            int y = (display.getHeight() - buttonHeight - dialogH) >> 1;
            UiUtils.drawTiledBackground(graphics, x, y, dialogW, dialogH, -1174405120);
            graphics.setColor(16777215);
            graphics.drawRect(x, y, dialogW, dialogH);
            int centerX = x + (dialogW >> 1);
            int textY = y + 3;
            graphics.drawString(kongNotice[0] + "", centerX, textY, 17);
            int lineY = textY + (lineHeight + 3);
            graphics.drawLine(x, lineY, x + dialogW, lineY);
            graphics.drawString(kongNotice[1] + "", centerX, lineY + 3, 17);
        }
    }

    /**
     * 绘制任务资讯框。
     */
    private void paintTask(Graphics graphics) {
        if (taskLabels != null && taskValues != null) {
            // Height counts the title, one row per label, the wrapped text lines and, during the
            // intro, one extra row for the countdown, plus 8 px of padding.
            int dialogH = (taskLabels.length + 1 + (finalCountdown ? 1 : 0) + taskLines.length) * lineHeight + 8;
            int x = (display.getWidth() - panelWidth) / 2;
            int y = (display.getHeight() - BaseScreen.buttonHeight - dialogH) / 2;
            graphics.setColor(4792353);
            graphics.fillRect(x, y, panelWidth, dialogH);
            graphics.setColor(8537932);
            graphics.drawLine(x, y + 2, x + panelWidth, y + 2);
            graphics.drawLine(x, y + dialogH - 2, x + panelWidth, y + dialogH - 2);
            if (borderStrip != null) {
                drawImageStrip(graphics, borderStrip, x - borderStrip.getWidth(), y, dialogH);
                drawImageStrip(graphics, borderStrip, x + panelWidth, y, dialogH);
            }
            y += 4;
            graphics.setColor(16777215);
            graphics.drawString("\u4efb\u52d9\u8cc7\u8a0a", display.getWidth() >> 1, y, 17);
            int lineY = y + lineHeight;
            for (int i = 0; i < taskLabels.length; i++) {
                // The label is right-aligned and the value left-aligned against the screen centre
                // (lcdui anchors TOP|RIGHT and TOP|LEFT), so the two columns meet in the middle.
                graphics.drawString(taskLabels[i] + "\uff1a", display.getWidth() >> 1, lineY, 24);
                graphics.drawString(taskValues[i], display.getWidth() >> 1, lineY, 20);
                lineY += lineHeight;
            }
            if (taskLines != null) {
                for (int i = 0; i < taskLines.length; i++) {
                    graphics.drawString(taskLines[i], x + 4, lineY, 20);
                    lineY += lineHeight;
                }
            }
            if (finalCountdown) {
                graphics.drawString(countdown + "", display.getWidth() >> 1, lineY, 17);
            }
        }
    }

    /**
     * 绘制各座位面板。
     */
    private void paintSeats(Graphics graphics) {
        // Reads the shared arrays into locals once, so a single paint uses one snapshot of them.
        // Seats whose id is 0 are empty and get no panel.
        int[][] positions = seatPositions;
        long[] ids = itemIds;
        int[] order = seatOrder;
        if (itemTypes != null && positions != null) {
            for (int i = 0; i < itemCount; i++) {
                if (ids[i] != 0L) {
                    drawSeat(graphics, itemTypes[i], positions[order[i]][0], positions[order[i]][1], i);
                }
            }
        }
    }

    /**
     * 绘制带数字的计数框。
     */
    private void drawCounter(Graphics graphics, int frame, int width, int height, int value, int x, int y) {
        // counterFrame holds three frames. The chosen icon frame is drawn, then frame 0 as the
        // number background 2 px to its right, and the digits start right after that background.
        UiUtils.drawImageTile(graphics, counterFrame, frame, x, y, width, height);
        int nextX = x + (width + 2);
        UiUtils.drawImageTile(graphics, counterFrame, 0, nextX, y, width, height);
        int digitsX = nextX + width;
        if (smallDigits != null) {
            UiUtils.drawNumber(graphics, smallDigits, smallDigits.getWidth() / 10, smallDigits.getHeight(), value,
                    digitsX, y + (height - smallDigits.getHeight()) / 2, 4, false);
        }
    }

    /**
     * 绘制单个座位面板: 轮到的玩家显示倒计时, 其余显示头像。
     */
    private void drawSeat(Graphics graphics, int avatar, int x, int y, int seat) {
        // During play the active seat shows the timer instead of its avatar. This is skipped for
        // spectators, on the result phase and during the task intro.
        UiUtils.drawButton(graphics, x, y, slotWidth, slotHeight, 0, 16777215, 13421772, 0,
                15775540, null, -1);
        if (!isWatching && listener.busy && activeSeat == seat && phase != 2 && !finalCountdown) {
            if (timerFrame != null) {
                graphics.drawImage(timerFrame, x + 3, y + 3, 20);
                // A positive countdown draws the remaining seconds and stops there. At zero or
                // below, the hourglass animates using the animFrame value the worker thread flips.
                if ((countdown >= 0 ? countdown : 0) != 0) {
                    UiUtils.drawNumber(graphics, timerDigits, timerDigits.getWidth() / 10, timerDigits.getHeight(),
                            countdown, x + 3 + timerFrame.getWidth() / 2,
                            y + 3 + (timerFrame.getWidth() - timerDigits.getHeight()) / 2, 1, false);
                    return;
                }
                int frameW = hourglass.getWidth() / 2;
                int frameH = hourglass.getHeight();
                UiUtils.drawImageTile(graphics, hourglass, animFrame, x + 3 + (timerFrame.getWidth() - frameW) / 2,
                        y + 3 + (timerFrame.getWidth() - frameH) / 2, frameW, frameH);
            }
        } else {
            AvatarRenderer.drawAvatar(graphics, avatar, x + 3, y + 3, 20, listener);
            // In mode 13 a seat that has already won keeps its panel during play with a marker
            // over the avatar; the marker image loads on first use.
            if (level == 13 && phase == 1 && finishedSeats[seat]) {
                if (finishedIcon == null) {
                    finishedIcon = UiUtils.loadImages(new int[] {31})[0];
                }
                graphics.drawImage(finishedIcon, x, y, 20);
            }
            // A locked seat gets an icon in the avatar's bottom-right corner, loaded on first use.
            if (listener.busy && itemLocked[seat]) {
                if (muteIcon == null) {
                    muteIcon = UiUtils.loadImages(new int[] {87})[0];
                }
                graphics.drawImage(muteIcon, x + 3 + AvatarRenderer.avatarWidth() - muteIcon.getWidth(),
                        y + 3 + AvatarRenderer.avatarHeight() - muteIcon.getHeight(), 20);
            }
        }
    }

    /**
     * 绘制玩家名字标签。
     */
    private void paintNames(Graphics graphics) {
        // During play only the active seat's label is drawn; outside play every occupied seat gets
        // one. For the first two seconds of a turn the nickname replaces the normal name: with
        // turnTimeout 15, countdown values 15 and 14 show nicknames.
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes != null && itemIds != null && itemIds[i] != 0L && seatPositions != null
                    && seatOrder != null && (activeSeat == i || !listener.busy)) {
                drawLabel(graphics, seatPositions[seatOrder[i]][0], seatPositions[seatOrder[i]][1], i,
                        (listener.busy && seatNames != null && countdown > turnTimeout - 2 ? seatNames : itemNames)[i]);
            }
        }
    }

    /**
     * 绘制吃碰杠听胡特效。
     */
    private void paintEffects(Graphics graphics) {
        // Burst frame by last action: 0 chow, 1 pong, 2 for either kong kind, 3 ready, and 4 for
        // anything else, which includes a win. The label strip holds five equal frames across its
        // width.
        if (effectPlayerId != -1L) {
            for (int i = 0; i < itemCount; i++) {
                if (i == UiUtils.indexOf(effectPlayerId, itemIds)) {
                    int frame = 4;
                    if (lastActionCode == 0) {
                        frame = 0;
                    } else if (lastActionCode == 1) {
                        frame = 1;
                    } else if (lastActionCode == 2 || lastActionCode == 3) {
                        frame = 2;
                    } else if (lastActionCode == 4) {
                        frame = 3;
                    }
                    // Both images load on first use. Loading them releases the peek image, and the
                    // hand redraw in drawGroup handles its absence while no tile is drawn.
                    if (actionBurst == null || actionLabels == null) {
                        peekTileImage = null;
                        Image[] loaded = UiUtils.loadImages(new int[] {6, 5});
                        actionLabels = loaded[0];
                        actionBurst = loaded[1];
                    }
                    if (seatPositions != null && seatOrder != null) {
                        int x = seatPositions[seatOrder[i]][0];
                        int y = seatPositions[seatOrder[i]][1];
                        graphics.drawImage(actionBurst, x + (slotWidth - actionBurst.getWidth()) / 2,
                                y + (slotHeight - actionBurst.getHeight()) / 2, 20);
                        UiUtils.drawImageTile(graphics, actionLabels, frame,
                                x + (slotWidth - actionLabels.getWidth() / 5) / 2,
                                y + (slotHeight - actionLabels.getHeight()) / 2,
                                actionLabels.getWidth() / 5, actionLabels.getHeight());
                    }
                }
            }
            return;
        }
        // With no burst showing, both images are released so they load again next time.
        actionBurst = null;
        actionLabels = null;
    }

    /**
     * 在座位旁绘制名字标签。
     */
    private void drawLabel(Graphics graphics, int x, int y, int seat, String text) {
        // Names are trimmed with trimToWidth using 8 and padded 2 px on each side. The label is
        // first centred under its panel and pushed back on screen if it would overflow.
        String shown = UiUtils.trimToWidth(GameCanvas2.getFont(), text, 8);
        int width = 4 + UiUtils.measureWidth(shown, GameCanvas2.getFont());
        int height = lineHeight + 4;
        int left;
        if ((left = x + (slotWidth - width) / 2) < 0) {
            left = 0;
        } else if (left + width > display.getWidth()) {
            left = display.getWidth() - width;
        }
        // Bottom and top sides ignore that placement. The bottom label goes left of its panel with
        // its bottom edge on the panel's bottom, or above the combo area in combo mode; the top
        // label goes left of its panel the same way.
        if (seatOrder[seat] == 0) {
            if (comboMode) {
                left = x + (slotWidth - width) / 2;
                y = seatPositions[seatOrder[0]][1] - slotHeight - height;
            } else {
                left = x - width;
                y = y - height;
            }
        } else if (seatOrder[seat] == 2) {
            left = x - width;
            y = y - height;
        }
        // The label is drawn one panel height below y, which the branches above account for. A
        // non-zero itemHighlights entry switches the text colour.
        UiUtils.drawButton(graphics, left, y + slotHeight, width, height, 0, 16777215, 13421772, 3,
                15775540, shown, itemHighlights[seat] != 0 ? 16711680 : 0);
    }

    /**
     * 背景图片。
     */
    private void paintBackground(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, 0, 0, 20);
        }
    }

    /**
     * 绘制主画面。
     */
    @Override
    public final void paint(Graphics graphics) {
        // Layer order: background and seats; then, only while busy, discards, melds, hands,
        // counters, wall count and the info page; then names, bursts and the claim bar unless the
        // info page is open; then the task panel, kong notice, result or statistics, and finally
        // the base screen's layers.
        paintBackground(graphics);
        paintSeats(graphics);
        if (listener.busy) {
            paintDiscards(graphics);
            byte[][][] meldList = melds;
            int[][] positions = seatPositions;
            // Without melds or a layout, the method returns here, and the overlays and super.paint
            // are skipped for that frame.
            if (meldList == null || positions == null) {
                return;
            }
            int counterW = counterFrame.getWidth() / 3;
            int counterH = counterFrame.getHeight();
            int x = 0;
            int y = 0;
            // A one-element {-1} array tells drawGroup to draw tile backs instead of real tiles
            // for the other seats.
            byte[] hidden = {-1};
            if (meldAnchors != null && positions != null && seatOrder != null && meldList != null
                    && handTiles != null) {
                for (int seat = 0; seat < itemCount; seat++) {
                    // In mode 13, seats that have already won are left out.
                    if (level == 13 && !finishedSeats[seat] || level != 13) {
                        int anchorX = meldAnchors[seatOrder[seat]][0];
                        int anchorY = meldAnchors[seatOrder[seat]][1];
                        byte[][] shown = (byte[][]) null;
                        byte[][] first = (byte[][]) null;
                        // The local seat shows all its melds, or in combo mode all but the first,
                        // which is drawn separately at the combo spot. Other seats show only their
                        // most recent meld.
                        if (seat == 0) {
                            if (comboMode) {
                                // 组合模式下第一副单独显示
                                if (meldList[seat] != null && meldList[seat].length > 0) {
                                    first = new byte[][] {meldList[seat][0]};
                                    shown = new byte[meldList[seat].length - 1][2];
                                    for (int k = 0; k < shown.length; k++) {
                                        shown[k][0] = meldList[seat][k + 1][0];
                                        shown[k][1] = meldList[seat][k + 1][1];
                                    }
                                } else {
                                    byte[] firstTiles = new byte[3];
                                    for (int k = 0; k < 3; k++) {
                                        firstTiles[k] = handTiles[k];
                                    }
                                }
                            } else {
                                shown = meldList[seat];
                            }
                        } else if (meldList[seat] != null) {
                            shown = new byte[][] {meldList[seat][meldList[seat].length - 1]};
                        }
                        if (seat == 0 && comboMode && first != null && backSprite != null) {
                            drawGroup(graphics, first, null, comboX, comboY, seat, true, false, false);
                        }
                        drawGroup(graphics, shown, seat == 0 ? handTiles : hidden, anchorX, anchorY, seat,
                                seat == 0, seat == 0, true);
                        // The counter position depends on the side: right of the bottom panel,
                        // right of the top panel, or centred above a side panel. The later dealer
                        // and ready markers reuse that x and y.
                        if (seatOrder[seat] == 0) {
                            x = positions[seatOrder[seat]][0] + slotWidth + 3;
                            int counterY = positions[seatOrder[seat]][1] + slotHeight - counterH * 2;
                            // The peek counter appears in modes 1 and 12 and in combo mode; the
                            // two wind icons appear in modes 21 and 22 and in combo mode.
                            if (level == 1 || level == 12 || comboMode) {
                                drawCounter(graphics, 1, counterW, counterH, peekCount, x, counterY);
                            }
                            y = counterY + counterH;
                            if (level == 21 || level == 22 || comboMode) {
                                UiUtils.drawImageTile(graphics, windIcons, roundWind, x, y, counterW, counterH);
                                UiUtils.drawImageTile(graphics, windIcons, seatWind, x + counterW, y, counterW, counterH);
                            }
                        } else if (seatOrder[seat] != 1 && seatOrder[seat] != 3) {
                            if (seatOrder[seat] == 2) {
                                x = positions[seatOrder[seat]][0] + slotWidth + 3;
                                y = positions[seatOrder[seat]][1];
                            }
                        } else {
                            x = positions[seatOrder[seat]][0]
                                    + (slotWidth - counterW * 2 - smallDigits.getWidth() / 10) / 2;
                            y = positions[seatOrder[seat]][1] - counterH - readyIcon.getHeight();
                        }
                        // In mode 12 the dealer's panel gets a streak counter at the position
                        // chosen above.
                        if (level == 12 && seat == UiUtils.indexOf(dealerId, itemIds)) {
                            drawCounter(graphics, 2, counterW, counterH, dealerStreak, x, y);
                        }
                        // 听牌标记
                        if (readySeats != null && readySeats[seat] && readyIcon != null) {
                            if (seatOrder[seat] == 0) {
                                x += counterW * 2 + smallDigits.getWidth() / 10 + 3;
                                y = positions[seatOrder[seat]][1] + slotHeight - readyIcon.getHeight();
                            } else if (seatOrder[seat] != 1 && seatOrder[seat] != 3) {
                                if (seatOrder[seat] == 2) {
                                    y = positions[seatOrder[seat]][1] + counterH;
                                }
                            } else {
                                x = positions[seatOrder[seat]][0] + (slotWidth - readyIcon.getWidth()) / 2;
                                y = positions[seatOrder[seat]][1] - readyIcon.getHeight();
                            }
                            graphics.drawImage(readyIcon, x, y, 20);
                        }
                    }
                }
            }
            // 剩余牌数
            if (wallDigits != null && wallDigits != null) {
                int iconX = display.getWidth() - wallIcon.getWidth() - 6;
                graphics.drawImage(wallIcon, iconX, 12, 20);
                UiUtils.drawNumber(graphics, wallDigits, digitWidth, digitHeight, wallCount,
                        iconX + wallIcon.getWidth() / 2, 12 + (wallIcon.getHeight() - digitHeight) / 2, 1, false);
            }
            paintInfo(graphics);
        }
        if (!infoOpen) {
            if (phase == 1 || !listener.busy) {
                paintNames(graphics);
            }
            if (listener.busy) {
                paintEffects(graphics);
            }
            if (listener.busy && canClaim) {
                paintOptions(graphics);
            } else {
                optionSprites = null;
                panelEdges = null;
            }
        }
        if (taskOpen) {
            paintTask(graphics);
        }
        paintKongNotice(graphics);
        if (phase == 2) {
            // Default picture choice: a draw when resultType is 3, otherwise won or lost by
            // whether the local seat is the winner. In mode 13 once someone has finished, the
            // local player's score decides instead.
            boolean drawGame = resultType == 3;
            boolean won = winnerSeat == 0;
            boolean noScore = scores[0] == 0;
            if (level == 13 && finishedCount > 0) {
                drawGame = false;
                won = scores[0] > 0;
            }
            // When the local player has no points and was neither the winner nor the payer,
            // endRound keeps a caption naming the two players, and the text is shown instead of a
            // picture.
            if (noScore && resultCaption != null) {
                UiUtils.drawBaselineString(graphics, resultCaption, display.getWidth() / 2,
                        (display.getHeight() - buttonHeight) / 2, 0, 16777215, 33);
            } else {
                if (drawGame) {
                    if (resultImage == null) {
                        resultImage = UiUtils.loadImages(new int[] {37})[0];
                    }
                } else if (won) {
                    if (resultImage == null) {
                        resultImage = UiUtils.loadImages(new int[] {117})[0];
                    }
                } else if (resultImage == null) {
                    resultImage = UiUtils.loadImages(new int[] {39})[0];
                }
                // The picture loads once per round, since resetRound clears resultImage.
                graphics.drawImage(resultImage, display.getWidth() / 2, seatPositions[0][1], 17);
            }
        } else if (phase == 3) {
            paintStats(graphics);
        }
        super.paint(graphics);
    }

    /**
     * 绘制一家的副露与手牌。
     */
    private void drawGroup(Graphics graphics, byte[][] groups, byte[] tiles, int x, int y, int seat,
            boolean showConcealed, boolean isHand, boolean withGap) {
        // Draws melds first, then the tiles, if given, continuing from the same column. The hand
        // therefore follows the melds along the side's direction.
        if (seatOrder == null) {
            return;
        }
        int column = 0;
        int side = seatOrder[seat];
        if (groups != null) {
            int startX = x;
            int startY = y;
            for (int g = 0; g < groups.length; g++) {
                // Horizontal sides (0 and 2) use face frames offset by 36; the vertical sides use
                // the base frames.
                int face = side != 3 && side != 1 ? 36 + tileIndex(groups[g][0]) : tileIndex(groups[g][0]);
                int topFace = -1;
                int count = 3;
                // 杠牌有四张, 第四张叠在上面
                if (groups[g][1] == 2 || groups[g][1] == 3) {
                    count = 4;
                    // Concealed kongs show backs (frame 70 on horizontal sides, 71 on vertical).
                    // Only the raised fourth tile on a horizontal side reveals the face, and only
                    // when showConcealed is set.
                    if (groups[g][1] == 3) {
                        topFace = showConcealed ? face : 70;
                        if (side != 3 && side != 1) {
                            face = 70;
                        } else {
                            face = 71;
                            topFace = 71;
                        }
                    } else {
                        topFace = face;
                    }
                }
                if (meldAnchors != null) {
                    for (int k = 0; k < count; k++) {
                        // Chow groups store their lowest tile, so frame + k draws three
                        // consecutive faces; other kinds repeat one face.
                        int frame = face + (groups[g][1] == 0 ? k : 0);
                        int tileX = startX + column * (tileWidth - tileOverlapX) * meldAnchors[side][2];
                        int tileY = startY + column * (tileWidth - tileOverlapX) * meldAnchors[side][3];
                        // On the right side, tiles shift left by the gap between the tile height
                        // and the back-sprite height, so they line up with the backs.
                        if (side == 1 && backSprite != null) {
                            tileX -= tileHeight - backSprite.getHeight();
                        }
                        // Fourth kong tile: column steps back one and the tile goes over the
                        // middle of the three, lifted across the side. After three tiles column is
                        // 3; it becomes 2 and the tile is placed at position 1. The column++ below
                        // restores 3, so a kong takes three slots.
                        if (k == 3) {
                            column--;
                            tileX = startX + (column - 1) * (tileWidth - tileOverlapX) * meldAnchors[side][2];
                            tileY = startY + (column - 1) * (tileWidth - tileOverlapX) * meldAnchors[side][3];
                            if (side == 0 || side == 2) {
                                tileY -= liftOffset;
                            } else if (side == 1 || side == 3) {
                                tileX -= liftOffset;
                            }
                            frame = topFace;
                        }
                        drawTile(graphics, tileSprite, frame, tileX, tileY, side == 2 ? 0 : meldAnchors[side][4]);
                        column++;
                    }
                    // In the list views, where melds are drawn without a hand, the bottom side
                    // leaves a small gap after each group.
                    if (!isHand && tiles == null && side == 0) {
                        startX += tileOverlapX + 3;
                    }
                }
            }
        }
        if (tiles != null && meldAnchors != null) {
            int startX = x;
            int startY = y;
            if (tiles[0] != -1) {
                for (int k = 0; k < tiles.length; k++) {
                    int tileY = startY;
                    boolean atCombo = false;
                    int col = column;
                    // Combo mode with no own meld: the first three hand tiles go to comboX,
                    // comboY, and the rest move back three columns to close the space.
                    if (comboMode && isHand && melds != null && melds[0] == null) {
                        if (k < 3) {
                            atCombo = true;
                        } else {
                            col -= 3;
                        }
                    }
                    int tileX = startX + col * (tileWidth - tileOverlapX) + (withGap ? 3 : 0);
                    if (atCombo) {
                        tileX = comboX + col * (tileWidth - tileOverlapX) + 3;
                        tileY = comboY;
                    }
                    // The last tile is the drawn one while a tile is held, or on the statistics
                    // screen, and gets an extra 3 px gap when gaps are on.
                    if (k == tiles.length - 1 && (drawnTile != 0 || phase == 3)) {
                        tileX += withGap ? 3 : 0;
                    }
                    // 选中的牌抬高
                    if (!isWatching && isHand && (k == selectedIndex && !canClaim && !readySeats[0]
                            && pendingAction != 6 && actionState != 3
                            || actionState == 3 && isMatched(choiceIndex, k)
                            || canClaim && actionState == 2 && isMatched(0, k))) {
                        // Three cases raise a tile: the normal selection when no claim, ready,
                        // ready-pending or choice state is active; any tile of the row being
                        // chosen; and the tiles of option 0 while the claim bar is open.
                        tileY -= liftOffset;
                    }
                    int frame;
                    // Values from 51 up have no face frame. They are drawn from the peek image at
                    // index value - 51, moved 8 frames further once the local player is ready.
                    if ((frame = tileIndex(tiles[k])) == -1) {
                        int backFrame = tiles[k] - 51;
                        if (readySeats[0]) {
                            backFrame += 8;
                        }
                        UiUtils.drawImageTile(graphics, peekTileImage, backFrame, tileX, tileY, tileWidth, tileHeight);
                    } else {
                        // The peek image is released once no tile is held; the next peek in
                        // setOutcome loads it again.
                        if (drawnTile == 0) peekTileImage = null;
                        // 不可选的牌显示为灰色
                        if (!isWatching && (actionState == 3 && !isInOptions(k) || readySeats[0] && phase == 1
                                || canClaim && !isInOptions(k))) {
                            // Adding 72 selects the greyed copy of the same face. Tiles outside
                            // every option are greyed during a choice or claim, and the whole hand
                            // is greyed once ready during play.
                            frame += 72;
                        }
                        // Frames whose face part falls outside 0 to 47 are skipped without taking
                        // a column.
                        if (frame % 72 < 0 || frame % 72 > 47) {
                            continue;
                        }
                        drawTile(graphics, tileSprite, frame, tileX, tileY, meldAnchors[side][4]);
                    }
                    column++;
                }
                return;
            }
            // 其他家的手牌以牌背显示
            int remaining = 10 - column;
            backSprite.setFrame(meldAnchors[side][4] << 16 | 0);
            for (int k = 0; k < remaining; k++) {
                int tileX = startX + (column * (tileWidth - tileOverlapX) + 3) * meldAnchors[side][2];
                int tileY = startY + (column * (tileWidth - tileOverlapX) + 3) * meldAnchors[side][3];
                if (side == 2) {
                    drawTile(graphics, tileSprite, 71, tileX, tileY, 0);
                } else {
                    backSprite.setPosition(tileX, tileY);
                    backSprite.paint(graphics);
                }
                column++;
            }
        }
    }

    /**
     * 判断手牌下标是否属于某个选项。
     */
    private boolean isMatched(int option, int index) {
        // Returns false for a missing table or an out-of-range option, so callers may pass
        // choiceIndex -1.
        if (actionOptions != null && option > -1 && option < actionOptions.length) {
            for (int i = 0; i < actionOptions[option].length; i++) {
                if (index == actionOptions[option][i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断手牌下标是否属于任一选项。
     */
    private boolean isInOptions(int index) {
        // True if any option row lists this hand index; paint uses it to grey the other tiles.
        if (actionOptions != null) {
            for (int i = 0; i < actionOptions.length; i++) {
                if (isMatched(i, index)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 绘制中间弃牌区。
     */
    private void paintDiscards(Graphics graphics) {
        byte[] tiles;
        if ((tiles = discardTiles) != null) {
            // Only the current page is drawn. With 18 slots, 20 discards start at 19/18*18 = 18,
            // so tiles 18 and 19 land in the top-left row, while 18 discards start at 0 and fill
            // the grid.
            for (int i = (tiles.length - 1) / (discardRows * discardCols) * (discardRows * discardCols);
                    i < tiles.length; i++) {
                drawTile(graphics, tileSprite, 36 + tileIndex(tiles[i]),
                        discardX + i % discardCols * (tileWidth - tileOverlapX),
                        discardY + i / discardCols % discardRows * (tileHeight - tileOverlapY), 0);
            }
        }
    }

    /**
     * 绘制牌子。
     */
    private static void drawTile(Graphics graphics, AnimatedSprite sprite, int frame, int x, int y, int rotation) {
        // Rotation goes in the upper 16 bits and the frame number in the lower bits of one
        // setFrame value. Rotation 3 with frame 40 gives 3<<16 | 40 = 196648.
        sprite.setPosition(x, y);
        sprite.setFrame(rotation << 16 | frame);
        sprite.paint(graphics);
    }

    /**
     * 绘制吃碰杠听胡按钮栏。
     */
    private void paintOptions(Graphics graphics) {
        // Reads claimFlags once, so a callback replacing the array mid-paint does not mix two
        // versions. Spectators never see the bar.
        byte[] flags = claimFlags;
        if (!isWatching && flags != null) {
            if (panelEdges == null) {
                Image[] loaded = UiUtils.loadImages(new int[] {23, 24});
                Image buttons = loaded[0];
                panelEdges = loaded[1];
                // The bar is built once while it stays visible; paint drops the sprites when the
                // claim ends. It straddles the bottom panel's lower edge by half its height.
                panelTop = seatPositions[0][1] + slotHeight - (buttons.getHeight() >> 1);
                int width = buttons.getWidth();
                // Mode 41 drops the first (chow) button: the bar keeps four fifths of the width
                // and every sprite moves one slot left.
                if (level == 41) {
                    width = buttons.getWidth() / 5 * 4;
                }
                int left = screenW - width - panelEdges.getWidth() / 2;
                if (optionSprites == null) {
                    optionSprites = new AnimatedSprite[5];
                }
                for (int i = 0; i < 5; i++) {
                    optionSprites[i] = new AnimatedSprite();
                    optionSprites[i].setGrid(buttons, 5, 3);
                    optionSprites[i].setPosition(left + (i - (level == 41 ? 1 : 0)) * optionSprites[i].getWidth(),
                            panelTop);
                }
            }
            // Each button first gets its base frame i; the loop below overlays frame 10 + i for
            // enabled buttons, or 5 + i for the focused one.
            for (int i = level == 41 ? 1 : 0; i < optionSprites.length; i++) {
                optionSprites[i].setFrame(i);
                optionSprites[i].paint(graphics);
            }
            UiUtils.drawImageTile(graphics, panelEdges, 0,
                    optionSprites[level == 41 ? 1 : 0].getX() - (panelEdges.getWidth() >> 1), panelTop,
                    panelEdges.getWidth() >> 1, panelEdges.getHeight());
            UiUtils.drawImageTile(graphics, panelEdges, 1, screenW - panelEdges.getWidth() / 2, panelTop,
                    panelEdges.getWidth() >> 1, panelEdges.getHeight());
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    optionSprites[i].setFrame((optionCursor == i ? 5 : 10) + i);
                    optionSprites[i].paint(graphics);
                }
            }
        }
    }

    /**
     * 绘制番型统计。
     */
    private void paintStats(Graphics graphics) {
        // Covers everything above the soft-key bar with the translucent tile, then lays out a
        // title line and a clipped, scrollable list below it.
        int white = 16777215;
        UiUtils.drawTiledBackground(graphics, 0, 0, display.getWidth(), display.getHeight() - BaseScreen.buttonHeight,
                -1174405120);
        drawY = 5;
        scrollBarX = scrollable ? display.getWidth() - scrollBarWidth : display.getWidth();
        listTop = drawY + lineStep + 2;
        visibleRows = (display.getHeight() - BaseScreen.buttonHeight - listTop) / lineStep;
        viewHeight = visibleRows * lineStep;
        scrollPos = -scrollOffset;
        graphics.setColor(white);
        graphics.drawString("\u756a\u578b\u7d71\u8a08", display.getWidth() / 2, 5, 17);
        drawY += lineStep;
        graphics.setColor(13421772);
        if (winnerSeat != -1) {
            graphics.drawLine(0, drawY, display.getWidth() - 1, drawY);
        }
        graphics.setClip(0, listTop, display.getWidth(), viewHeight);
        drawY += scrollOffset;
        drawY += liftOffset;
        if (winnerSeat != -1) {
            // If the winner's groups (three slots each) and hand fit one row, they are drawn
            // together. With perRow 14, two groups and 8 tiles need 6 + 8 = 14 and fit; otherwise
            // groups and hand are split into rows.
            int perRow = scrollBarX / (tileWidth - tileOverlapX);
            int groupsPerRow = perRow / 3;
            if (melds != null && melds[winnerSeat] != null
                    && perRow >= melds[winnerSeat].length * 3 + winningHand.length) {
                drawGroup(graphics, melds[winnerSeat], winningHand, 0, drawY, 0, true, false, true);
                drawY += tileHeight;
                drawY += 2;
            } else {
                byte[][][] rows;
                if (melds != null && (rows = splitGroups(melds[winnerSeat], 2, groupsPerRow)) != null) {
                    for (int i = 0; i < rows.length; i++) {
                        drawGroup(graphics, rows[i], null, 0, drawY, 0, true, false, false);
                        drawY += tileHeight;
                        drawY += 2;
                    }
                }
                byte[][] handRows;
                if ((handRows = splitRows(winningHand, perRow)) != null) {
                    for (int i = 0; i < handRows.length; i++) {
                        drawGroup(graphics, (byte[][]) null, handRows[i], 0, drawY, 0, true, false,
                                i == handRows.length - 1);
                        drawY += tileHeight;
                        drawY += 2;
                    }
                }
            }
        }
        if (statsRows != null) {
            drawTable(graphics, statsRows, separatorRows, 0, drawY, display.getWidth() - 1, GameCanvas2.getFont(),
                    lineHeight, new int[] {60, 40});
            // Advances by one display line per table row so the scroll range covers the table.
            drawY += statsRows.length * display.height;
        }
        totalRows = (drawY - listTop - scrollOffset + lineStep - 1) / lineStep;
        contentHeight = totalRows * lineStep;
        scrollable = contentHeight > viewHeight;
        UiUtils.drawScrollBar(graphics, scrollBarX, listTop, scrollBarWidth, viewHeight, scrollPos, contentHeight,
                new int[] {14740727, 11849704, 12640767, 6983353});
        graphics.setClip(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * 绘制表格, 列宽以百分比给出。
     */
    private static void drawTable(Graphics graphics, String[][] rows, int[] separators, int x, int y, int width,
            Font font, int rowHeight, int[] columnPercents) {
        // Column widths are percentages of width; without them each column gets an equal share.
        // Cell text is centred in its column, and columns after the first get a left divider line.
        if (rows != null && rows.length > 0) {
            if (columnPercents == null) {
                columnPercents = new int[rows[0].length];
                int each = 100 / columnPercents.length;
                for (int i = 0; i < columnPercents.length; i++) {
                    columnPercents[i] = each;
                }
            }
            // Rows are font height plus equal padding above and below. With rowHeight 20 and a 14
            // px font the padding is 3, so text sits 3 px under each rule line.
            int padding = (rowHeight - font.getHeight()) / 2;
            graphics.setFont(font);
            for (int i = 0; i < rows.length; i++) {
                boolean separator = true;
                if (separators != null) {
                    // A row listed in separators gets no line above it; every other row, and the
                    // end of the table, gets a rule.
                    separator = UiUtils.indexOf(i, separators) == -1;
                }
                if (separator) {
                    graphics.drawLine(x, y - padding, x + width, y - padding);
                }
                int offset = 0;
                if (rows[i] != null) {
                    for (int j = 0; j < rows[i].length; j++) {
                        // A single-cell row is centred at 50% whatever the column layout.
                        int half = rows[i].length == 1 ? 50 : columnPercents[j] / 2;
                        int textX = x + width * (offset + half) / 100;
                        int lineX = x + width * offset / 100;
                        if (rows[i][j] != null) {
                            graphics.drawString(rows[i][j], textX, y, 17);
                        }
                        if (j != 0) {
                            graphics.drawLine(lineX, y - padding, lineX, y + rowHeight - padding);
                        }
                        offset += columnPercents[j];
                    }
                }
                y = y + padding * 2 + font.getHeight();
                if (i == rows.length - 1) {
                    graphics.drawLine(x, y - padding, x + width, y - padding);
                }
            }
        }
    }

    /**
     * 计算牌子索引, 牌背等特殊值返回 -1。
     */
    private static int tileIndex(byte b) {
        // The tens digit picks the suit and the units digit the rank, giving nine frames per suit.
        // For example, 11 maps to 0, 21 to 9, 39 to 26 and 41 to 27; values 51 and above return -1
        // and are drawn as peek or back images.
        if (b >= 51) {
            return -1;
        }
        byte value = (byte) (b - 10);
        return value / 10 * 9 + (value % 10 - 1);
    }

    /**
     * 由可用操作码设置五个按钮的开关。
     */
    private void setClaimFlags(byte[] codes) {
        // A fresh array each time, so earlier flags never carry over. Codes outside 1 to 8 leave
        // every button off.
        claimFlags = null;
        claimFlags = new byte[5];
        for (int i = 0; i < codes.length; i++) {
            switch (codes[i]) {
                case 1:
                    claimFlags[0] = 1;
                    break;
                case 2:
                    claimFlags[1] = 1;
                    break;
                case 3:
                case 4:
                case 5:
                    claimFlags[2] = 1;
                    break;
                case 6:
                    claimFlags[3] = 1;
                    break;
                case 7:
                case 8:
                    claimFlags[4] = 1;
                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * 操作码转换为副露类型。
     */
    private static byte kindOf(byte code) {
        // Action code to meld kind: 1 chow to 0, 2 pong to 1, 3 and 4 kongs to 2, 5 to 3; any
        // other code gives -1.
        int kind = -1;
        switch (code) {
            case 1:
                kind = 0;
                break;
            case 2:
                kind = 1;
                break;
            case 3:
            case 4:
                kind = 2;
                break;
            case 5:
                kind = 3;
                break;
            default:
                return (byte) kind;
        }
        return (byte) kind;
    }

    /**
     * 移动按钮栏焦点。
     */
    private void moveClaimFocus(int direction) {
        // Steps forward or back with wrap-around to the next enabled button. With flags
        // {0,1,0,0,1}, cursor -1 and direction 1, it tries 0, then finds 1. buildOptions runs only
        // when the focus actually moves, and nothing changes when no button is enabled.
        int position = optionCursor;
        int tried = 0;
        while (tried < claimFlags.length) {
            position += claimFlags.length + (direction == 1 ? 1 : -1);
            if (claimFlags[position % claimFlags.length] != 1) {
                tried++;
                continue;
            }
            int found = position % claimFlags.length;
            if (optionCursor != found) {
                optionCursor = found;
                buildOptions();
                return;
            }
            break;
        }
    }

    /**
     * 根据操作码设置自摸、胡和可操作标志。
     */
    private void setOptionFlags(byte[] codes) {
        // Starts from false each call. Any code from 1 to 8 opens the claim bar; 8 also sets
        // hasRon and 7 sets hasTsumo.
        hasTsumo = false;
        hasRon = false;
        canClaim = false;
        if (codes == null) {
            return;
        }
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == 8) {
                hasRon = true;
            } else if (codes[i] == 7) {
                hasTsumo = true;
            }
            if (codes[i] == 1 || codes[i] == 2 || codes[i] == 4 || codes[i] == 5 || codes[i] == 3
                    || codes[i] == 6 || codes[i] == 8 || codes[i] == 7) {
                canClaim = true;
            }
        }
    }

    /**
     * 开始一局。
     */
    public final void startRound(int roundId, int roomId, long firstPlayerId, long dealer, int timeout,
            int seatCount, long[] ids, String[] names, int[] genders, int[] avatars, int[] levels, int[] flags,
            long[] extraValues, long[] extraTotals, long[] money, byte[] hand, byte[] peekTiles, byte[] codes,
            byte[] added, byte[] concealed, byte[] ready, int remaining, String kongRule, int wind,
            int streak, int mode, int taskId, String[] labels, String[] values, String[] texts,
            byte[] discards, byte[][] meldTiles, byte[][] meldCodes, int[] doubleItems, int[] seatWinds,
            String[] nicknames) {
        // The whole setup runs under the object lock so painting and the worker thread see a
        // consistent round. The base overload runs first, then resetRound clears the round state.
        synchronized (this) {
            startRound(ids, names, avatars, levels, flags, money, roomId, timeout);
            resetRound();
            // Local player's slot in the server arrays. Every per-seat array below is read at
            // (mySeat + i) % seatCount so index 0 stays local. With mySeat 2 of 4, local indexes
            // 0, 1, 2, 3 take server slots 2, 3, 0, 1.
            int mySeat = UiUtils.indexOf(itemIds[0], ids);
            if (mode == 41) {
                // Mode 41 carries a kong rule text of two words: the amount and a currency name,
                // e.g. "2 X" gives kongUnit 2 and currencyName "X".
                String[] parts = UiUtils.split(kongRule, " ");
                kongUnit = Integer.parseInt(parts[0]);
                currencyName = parts[1];
            }
            seatOrder = buildSeatOrder(seatCount);
            roundWind = wind - 1;
            seatWind = seatWinds[mySeat % seatCount] - 1;
            // Spectators join mid-round, so the pond and every seat's melds are rebuilt from the
            // server's lists, with each code converted by kindOf.
            if (isWatching) {
                discardTiles = discards;
                for (int i = 0; i < meldTiles.length; i++) {
                    byte[][] groups;
                    if ((groups = new byte[meldTiles[(mySeat + i) % seatCount].length][2]).length > 0) {
                        for (int j = 0; j < groups.length; j++) {
                            groups[j][0] = meldTiles[(mySeat + i) % seatCount][j];
                            groups[j][1] = kindOf(meldCodes[(mySeat + i) % seatCount][j]);
                        }
                        melds[i] = mergeGroups(melds[i], groups, 2);
                    }
                }
            }
            for (int i = 0; i < seatCount; i++) {
                seatNames[i] = nicknames[(mySeat + i) % seatCount];
                seatGender[i] = genders[(mySeat + i) % seatCount];
            }
            dealerId = dealer;
            currentPlayerId = firstPlayerId;
            activeSeat = UiUtils.indexOf(currentPlayerId, itemIds);
            dealerStreak = streak;
            level = mode;
            // Modes 12, 22 and 32 with a positive task id show the task panel. Only the last text
            // entry is wrapped, and a null wrap becomes an empty array so paintTask can count its
            // lines.
            if ((mode == 12 || mode == 22 || mode == 32) && taskId > 0) {
                hasTask = true;
                taskLabels = labels;
                taskValues = values;
                taskLines = UiUtils.wrapText(texts[texts.length - 1], GameCanvas2.getFont(), panelWidth - 8, false);
                if (taskLines == null) {
                    taskLines = new String[0];
                }
            }
            for (int i = 0; i < seatCount; i++) {
                if (!freeMode && doubleItems[(mySeat + i) % seatCount] == 1) {
                    display.addScrollMessage("\uff3b" + itemNames[i] + "\uff3d" + "\u4f7f\u7528\u4e86"
                            + "\u96d9\u500d\u6230\u529b" + "\u9053\u5177\u3002");
                }
            }
            // The hand is sorted once here; afterwards a drawn tile is appended unsorted at the
            // end until a discard re-sorts it.
            sortBytes(hand);
            handTiles = hand;
            if (mode != 31 && mode != 32) {
                comboMode = false;
            } else {
                // Combo mode reserves a text line in the discard area and places the combo spot
                // just right of the left melds, level with the bottom panel's lower edge.
                comboMode = true;
                layoutDiscards(true);
                if (backSprite != null && tileSprite != null) {
                    comboX = meldAnchors[3][0] + backSprite.getHeight() + 3;
                    comboY = seatPositions[0][1] + slotHeight - tileHeight;
                }
            }
            if (mode == 1 || mode == 12 || comboMode || mode == 13) {
                canPeek = true;
            }
            wallCount = remaining;
            if (peekTiles != null) {
                peekCount = (byte) peekTiles.length;
            }
            turnTimeout = timeout;
            // If the local player opens the round, the last hand tile counts as the drawn tile and
            // is preselected; claim options open the bar with focus on the first enabled button.
            if (firstPlayerId == itemIds[0]) {
                myTurn = true;
                actionState = 0;
                actionCodes = codes;
                addedKongTiles = added;
                concealedKongTiles = concealed;
                readyTiles = ready;
                drawnTile = handTiles[handTiles.length - 1];
                selectedIndex = handTiles.length - 1;
                setOptionFlags(codes);
                if (canClaim) {
                    setClaimFlags(codes);
                    optionCursor = -1;
                    moveClaimFocus(1);
                    actionState = 2;
                }
            }
            menu.visible = false;
            // Records this callback's time so the next callback's throttle can detect a burst.
            throttle(false);
            notifyBalance(money[mySeat]);
        }
        // The start sound plays outside the lock.
        listener.getSoundPlayer().play("start.mid", 1);
    }

    /**
     * 开始游戏线程, 有任务时先显示任务倒计时。
     */
    public final void start() {
        // With a task, the thread first runs a 5-second intro with the panel open and phase stays
        // -1 until it ends; otherwise play begins at once in phase 1.
        playing = true;
        if (hasTask) {
            finalCountdown = true;
            taskOpen = true;
            countdown = 5;
        } else {
            phase = 1;
        }
        running = true;
        startThread();
        resetCountdown();
        updateCommands();
    }

    /**
     * 一局结束, 生成结算表。
     */
    public final void endRound(int result, byte[] hand, byte winTile, byte[] unusedTiles, String currency,
            int count, long[] ids, int[] points, long[] newBalances, String[] names, int[] doubles,
            String[] details, int patternCount, String[] patternNames, int[] patternFans, String[] taskNames,
            String[] taskResults) {
        // Throttles first, so results arriving right after another callback are held back; after
        // stop() the call is ignored.
        throttle(true);
        if (!running) {
            return;
        }
        // Mode 13 keeps the worker thread alive until all but one player have won or the round
        // ends with resultType 3.
        if (level != 13) {
            stopped = true;
        }
        // A result code of 4 is handled the same as 3.
        if (result == 4) {
            result = 3;
        }
        resultType = result;
        resultCaption = null;
        // Scores accumulate with += across repeated calls in the same round, which mode 13 uses
        // for successive winners; resetRound clears them.
        if (scores == null) {
            scores = new int[itemCount];
            balances = new long[itemCount];
            doubleFlags = new int[itemCount];
        }
        for (int i = 0; i < count; i++) {
            int seat = UiUtils.indexOf(ids[i], itemIds);
            scores[seat] += points[i];
            balances[seat] = newBalances[i];
            doubleFlags[seat] = doubles[i];
        }
        int winnerIndex = -1;
        // A result of 1 is a self-drawn win with the winner at index 0. A result of 2 is a win on
        // a discard, with the payer at index 0 and the winner at index 1.
        if (resultType != 3) {
            winningHand = appendTile(hand, winTile);
            winnerSeat = 0;
            int loserIndex = -1;
            if (resultType == 1) {
                winnerIndex = 0;
            } else if (resultType == 2) {
                loserIndex = 0;
                winnerIndex = 1;
            }
            winnerSeat = UiUtils.indexOf(ids[winnerIndex], itemIds);
            finishedSeats[winnerSeat] = true;
            finishedCount++;
            if (level == 13) {
                if (winnerSeat == 0) {
                    listener.refreshInterval = -1;
                }
                // In mode 13 the sound waits until only one player is left, then depends on
                // whether the local player finished with a positive score.
                if (finishedCount == itemCount - 1) {
                    if (finishedSeats[0] && scores[0] > 0) {
                        listener.getSoundPlayer().play("win.mid", 1);
                    } else {
                        listener.getSoundPlayer().play("fail.mid", 1);
                    }
                }
            } else {
                if (winnerSeat == 0) {
                    if (freeMode && winnerIndex != -1) {
                        notifyBalance(points[winnerIndex]);
                    }
                    listener.getSoundPlayer().play("win.mid", 1);
                } else {
                    listener.getSoundPlayer().play("fail.mid", 1);
                }
            }
            int fanTotal = 0;
            for (int i = 0; i < patternCount; i++) {
                fanTotal += patternFans[i];
            }
            // Rows: the headline, total fans, settlement, the pattern header and one row per
            // pattern. Mode 13 adds a ranking row, and mode 41 instead uses a name and a detail
            // row per player plus the headline.
            int rowCount = 4 + patternCount;
            if (level == 13) {
                rowCount++;
            } else if (level == 41) {
                rowCount = itemCount * 2 + 1;
            }
            String[][] rows = new String[rowCount][];
            int row = 0;
            if (loserIndex == -1) {
                row++;
                rows[0] = new String[] {UiUtils.trimToWidth(GameCanvas2.getFont(), names[winnerIndex], 8)
                        + "\u81ea\u6478"};
            } else {
                if (level == 41) {
                    resultCaption = UiUtils.trimToWidth(GameCanvas2.getFont(), names[winnerIndex], 8) + " "
                            + "\u6436\u69d3" + " " + UiUtils.trimToWidth(GameCanvas2.getFont(), names[loserIndex], 8);
                } else {
                    resultCaption = UiUtils.trimToWidth(GameCanvas2.getFont(), names[loserIndex], 8) + " "
                            + "\u51fa\u5bf5\u7d66" + " "
                            + UiUtils.trimToWidth(GameCanvas2.getFont(), names[winnerIndex], 8);
                }
                row++;
                rows[0] = new String[] {resultCaption};
                // The caption naming the payer and winner is dropped when the local player is
                // either one, so paint shows the picture instead of the text.
                if (ids[loserIndex] == itemIds[0] || ids[winnerIndex] == itemIds[0]) {
                    resultCaption = null;
                }
            }
            if (level == 41) {
                separatorRows = new int[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    rows[row++] = new String[] {names[i]};
                    separatorRows[i] = row;
                    rows[row++] = new String[] {details[i]};
                }
            } else {
                if (level == 13) {
                    row++;
                    rows[1] = new String[] {"\u80e1\u724c\u540d\u6b21   \uff1a" + finishedCount};
                }
                rows[row++] = new String[] {"\u7e3d\u756a\u6578  \uff1a" + fanTotal + "\u756a"};
                rows[row++] = new String[] {currency + "\u7d50\u7b97" + "\uff1a" + points[winnerIndex] + ""};
                rows[row++] = new String[] {"\u756a  \u578b"};
                for (int i = 0; i < patternCount; i++) {
                    rows[row++] = new String[] {patternNames[i], patternFans[i] + "\u756a"};
                }
            }
            statsRows = rows;
        } else if (level == 41) {
            winnerSeat = -1;
            String[][] rows = new String[itemCount * 2][];
            int row = 0;
            separatorRows = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                rows[row++] = new String[] {names[i]};
                separatorRows[i] = row;
                rows[row++] = new String[] {details[i]};
            }
            statsRows = rows;
        }
        // The settlement table is built only when the round is truly over: always outside mode 13,
        // and in mode 13 once only one player is left or resultType is 3.
        if (level == 13 && (finishedCount == itemCount - 1 || resultType == 3) || level != 13) {
            playing = false;
            if (level == 13) {
                stopped = true;
            }
            // The table has a header row plus one per seat. With a task and a winner, two more
            // rows follow: the multiplier and dealer streak, then the two task results.
            int extraRows = 1;
            if (hasTask && resultType != 3) {
                extraRows = 3;
            }
            String[][] rows = new String[itemCount + extraRows][];
            int row = 0;
            row++;
            rows[0] = new String[] {"\u982d\u50cf", "\u7528\u6236\u540d", currency + "\u6e05\u7b97"};
            int left = itemCount;
            synchronized (this) {
                if (itemTypes != null && itemNames != null) {
                    for (; left > 0; left--) {
                        int seat = itemCount - left;
                        rows[row] = new String[3];
                        rows[row][0] = itemTypes[seat] + "";
                        rows[row][1] = UiUtils.trimToWidth(GameCanvas2.getFont(), itemNames[seat], 8);
                        boolean doubled = !freeMode && doubleFlags[seat] == 1;
                        rows[row][2] = scores[seat] + "" + (doubled ? " X 2" : "");
                        row++;
                    }
                }
            }
            if (hasTask && result != 3) {
                rows[row++] = new String[] {"\u623f\u9593\u500d\u6578 " + roomMultiplier,
                        "\u9023\u838a\u6b21\u6578 " + (ids[winnerIndex] == dealerId ? dealerStreak : 0)};
                if (taskResults.length == 2) {
                    rows[row] = new String[] {taskNames[0] + " " + taskResults[0],
                            taskNames[1] + " " + taskResults[1]};
                }
            }
            summaryRows = rows;
        }
        infoOpen = false;
        canClaim = false;
        taskOpen = false;
        finalCountdown = false;
        kongNotice = null;
        // Mode 13 with players still in goes straight to the statistics (phase 3) and blocks other
        // input; otherwise the result picture (phase 2) is shown.
        if (level == 13 && finishedCount < itemCount - 1 && resultType != 3) {
            phase = 3;
            isBusy = true;
            updateCommands();
        } else {
            phase = 2;
            resetState();
        }
        display.repaint();
    }

    /**
     * 连续消息间隔过短时等待, 否则记录时间。
     */
    private void throttle(boolean wait) {
        // A callback arriving under 1500 ms after the previous one finished waits 2000 ms. For
        // example, a result 800 ms after a discard waits, so the last move stays on screen.
        if (wait) {
            throttleTime = System.currentTimeMillis();
            if (throttleTime - lastActionTime < 1500L) {
                UiUtils.sleep(2000L);
                return;
            }
        } else {
            lastActionTime = System.currentTimeMillis();
        }
    }

    /**
     * 出牌与摸牌结果。
     */
    public final void setOutcome(long discarderId, long nextPlayerId, byte discarded, byte drawn, byte[] peek,
            byte[] codes, byte[] concealed, byte[] added, byte[] ready, int remaining, boolean replay) {
        throttle(true);
        // Outcomes wait until play has started, including the task intro, and give up if stop()
        // runs meanwhile.
        while (phase == -1 && running) {
            UiUtils.sleep(10L);
        }
        if (!running) {
            return;
        }
        listener.getSoundPlayer().play("play.mid", 1);
        effectPlayerId = -1L;
        updating = true;
        currentTile = discarded;
        actionCodes = codes;
        concealedKongTiles = concealed;
        addedKongTiles = added;
        readyTiles = ready;
        drawnTile = drawn;
        currentPlayerId = nextPlayerId;
        // 听牌后可以杠时取消听牌状态
        if (readySeats[0] && nextPlayerId == itemIds[0]
                && (UiUtils.indexOfByte((byte) 3, codes) != -1 || UiUtils.indexOfByte((byte) 4, codes) != -1
                        || UiUtils.indexOfByte((byte) 5, codes) != -1)) {
            // A ready hand loses its ready state when the new turn offers the local player a kong.
            readySeats[0] = false;
        }
        // A zero discarded value means no discard in this update. A replayed update does not add
        // to the pond again.
        if (discarded != 0) {
            if (!replay) {
                discardTiles = appendTile(discardTiles, discarded);
            }
            wallCount = remaining;
            wallCount = wallCount < 0 ? 0 : wallCount;
            synchronized (this) {
                if (handCounts != null && otherClaimed) {
                    handCounts[UiUtils.indexOf(discarderId, itemIds)]--;
                }
            }
            synchronized (this) {
                // The local player's own discard leaves the hand only now, when the server
                // confirms it.
                if (itemIds != null && discarderId == itemIds[0]) {
                    onDiscarded(discarded);
                }
            }
        }
        if (itemIds != null && nextPlayerId == itemIds[0]) {
            if (drawn != 0) {
                // 逐张展示可看的牌
                if (canPeek && peek != null && peek.length > 0) {
                    if (peekTileImage == null) {
                        peekTileImage = UiUtils.loadImages(new int[] {22})[0];
                    }
                    for (int i = 0; i < peek.length; i++) {
                        handTiles = appendTile(handTiles, peek[i]);
                        display.repaint();
                        UiUtils.sleep(500L);
                        handTiles = removeLast(handTiles);
                        peekCount++;
                        display.repaint();
                    }
                }
                actionState = 0;
                handTiles = appendTile(handTiles, drawn);
            }
            myTurn = true;
            setOptionFlags(codes);
            if (canClaim) {
                actionState = 2;
                setClaimFlags(codes);
                optionCursor = -1;
                moveClaimFocus(1);
            }
        } else {
            myTurn = false;
        }
        synchronized (this) {
            // After a draw, the new tile is preselected when nothing was selected and no claim is
            // open, or always when ready.
            if (drawn != 0 && readySeats != null && handTiles != null
                    && (selectedIndex == -1 && !canClaim || readySeats[0])) {
                selectedIndex = handTiles.length - 1;
            }
        }
        otherClaimed = false;
        resetCountdown();
        lastDiscarderId = discarderId;
        // The timer moves to the local seat on its own turn. Otherwise it goes to the seat after
        // the discarder, skipping finished seats in mode 13.
        if (currentPlayerId == itemIds[0]) {
            activeSeat = 0;
        } else if (level == 13) {
            // 跳过已胡牌的玩家
            for (int i = 1; i < itemCount; i++) {
                int seat = (UiUtils.indexOf(discarderId, itemIds) + i) % itemCount;
                if (!finishedSeats[seat]) {
                    activeSeat = seat;
                    break;
                }
            }
        } else {
            activeSeat = (UiUtils.indexOf(discarderId, itemIds) + 1) % itemCount;
        }
        updateCommands();
        updating = false;
        display.repaint();
        throttle(false);
    }

    /**
     * 生成杠牌输赢提示文字。
     */
    private String[] buildKongNotice(long playerId, byte code, long discarderId) {
        // Kong payout text. A kong claimed from a discard or an added kong wins kongUnit times the
        // other players; a concealed kong wins twice that. With kongUnit 2 and four seats the
        // amounts are 6 and 12. Other codes leave the first line null and the amount 0.
        int amount = 0;
        String[] lines = new String[2];
        int seat = UiUtils.indexOf(playerId, itemIds);
        if (code == 3) {
            int from = UiUtils.indexOf(discarderId, itemIds);
            lines[0] = itemNames[from] + "\u653e\u69d3\u7d66" + itemNames[seat];
            amount = kongUnit * (itemCount - 1);
        } else if (code == 4) {
            lines[0] = itemNames[seat] + "\u9762\u4e0a\u69d3";
            amount = kongUnit * (itemCount - 1);
        } else if (code == 5) {
            lines[0] = itemNames[seat] + "\u6697\u69d3";
            amount = kongUnit * (itemCount - 1) * 2;
        }
        lines[1] = itemNames[seat] + "\u8d62" + amount + currencyName;
        return lines;
    }

    /**
     * 玩家执行了吃碰杠听胡。
     */
    public final void onAction(long playerId, byte code, int turnFlag, byte extraTile, byte[] tiles) {
        throttle(true);
        if (!running) {
            return;
        }
        // Mode 41 shows the kong notice only when turnFlag is 1.
        if (level == 41 && turnFlag == 1 && (code == 3 || code == 4 || code == 5)) {
            kongNotice = buildKongNotice(playerId, code, lastDiscarderId);
        }
        int seat = UiUtils.indexOf(playerId, itemIds);
        // Any action other than a win clears that seat's ready state.
        if (readySeats[seat] && code != 8 && code != 7) {
            readySeats[seat] = false;
        }
        if (seat == 0) {
            awaitingChoice = true;
        }
        handled: {
            // Meld actions (every code except 6, 7 and 8) with tiles: tiles are sorted so tiles[0]
            // is the lowest, which identifies the group.
            if (tiles != null && tiles.length != 0 && code != 6 && code != 7 && code != 8) {
                sortBytes(tiles);
                synchronized (this) {
                    if (melds != null && handTiles != null && handCounts != null && seat != -1) {
                        if (code != 4) {
                            melds[seat] = mergeGroups(melds[seat], new byte[][] {{tiles[0], kindOf(code)}}, 2);
                            lastActionCode = melds[seat][melds[seat].length - 1][1];
                        } else {
                            // 加杠: 把对应的碰改为杠并移到最后
                            int found = indexOfGroup(tiles[0], melds[seat]);
                            melds[seat][found][1] = 2;
                            lastActionCode = 2;
                            // Added kong: the matching pong becomes a kong and moves to the end,
                            // because other seats show only their last meld.
                            byte[][] reordered = new byte[melds[seat].length][];
                            int next = 0;
                            for (int i = 0; i < melds[seat].length; i++) {
                                if (i != found) {
                                    reordered[next++] = melds[seat][i];
                                }
                            }
                            reordered[reordered.length - 1] = melds[seat][found];
                            melds[seat] = reordered;
                        }
                        // Only concealed and added kongs use the player's own tiles; every other
                        // meld took the last discard, so that tile leaves the pond.
                        if (code != 4 && code != 5) {
                            discardTiles = removeLast(discardTiles);
                        }
                        if (seat != 0) {
                            otherClaimed = true;
                            if (code == 1 || code == 2 || code == 3) {
                                handCounts[seat] -= 2;
                            } else if (code == 5) {
                                handCounts[seat] -= 3;
                            }
                        } else if (code == 1) {
                            handTiles = appendTile(handTiles, extraTile);
                            handTiles = removeRepeated(handTiles, tiles[0], 3, false);
                            afterClaim();
                        } else if (code == 2) {
                            handTiles = removeRepeated(handTiles, tiles[0], 2, true);
                            afterClaim();
                        } else if (code == 5) {
                            handTiles = removeRepeated(handTiles, tiles[0], 4, true);
                            endTurn();
                        } else if (code == 3) {
                            handTiles = removeRepeated(handTiles, tiles[0], 3, true);
                            endTurn();
                        } else if (code == 4) {
                            handTiles = removeTile(handTiles, tiles[0]);
                            endTurn();
                        }
                        // Meld handling skips the selection reset below; the branches above
                        // already set the selection.
                        break handled;
                    }
                }
                // If any per-round array is missing, the action is dropped without updating
                // commands, burst or sound.
                return;
            }
            // Ready marks the seat and, when it is the local seat, returns it to the discard
            // state.
            if (code == 6) {
                synchronized (this) {
                    if (readySeats != null) {
                        readySeats[seat] = true;
                        actionState = 0;
                        lastActionCode = 4;
                    }
                }
            } else if (code == 8) {
                // A win ends play except in mode 13, where the remaining players continue.
                actionState = 5;
                sortBytes(handTiles);
                if (level != 13) {
                    playing = false;
                }
                lastActionCode = 5;
            } else if (code == 7) {
                actionState = 5;
                if (level != 13) {
                    playing = false;
                }
                lastActionCode = 5;
            }
            synchronized (this) {
                if (selectedIndex != -1 && handTiles != null) {
                    selectedIndex = handTiles.length - 1;
                }
            }
            optionCursor = -1;
        }
        // Clears the send latch so the confirm key and the worker thread can act again.
        actionCodes = null;
        isSending = false;
        updateCommands();
        display.repaint();
        throttle(false);
        effectStart = System.currentTimeMillis();
        effectPlayerId = playerId;
        int actor = UiUtils.indexOf(effectPlayerId, itemIds);
        // turnFlag 1 moves the timer to the acting seat.
        if (turnFlag == 1) {
            activeSeat = UiUtils.indexOf(playerId, itemIds);
        }
        String sound = null;
        if (lastActionCode == 0) {
            sound = "chi_hk";
        } else if (lastActionCode == 1) {
            sound = "peng_hk";
        } else if (lastActionCode == 2 || lastActionCode == 3) {
            sound = "gang_hk";
        } else if (lastActionCode == 4) {
            sound = "ting_hk";
        } else if (lastActionCode == 5) {
            sound = "hu_hk";
        }
        if (sound != null) {
            // Sounds are picked by the last action. Every one except ready gets a boy or girl
            // variant from the actor's gender value.
            if (lastActionCode != 4) {
                sound = sound + (seatGender[actor] == 1 ? "_boy.wav" : "_girl.wav");
            }
            listener.getSoundPlayer().play(sound, 1);
        }
    }

    /**
     * 发送操作。
     */
    private void sendAction(int action, int stage, byte tile, byte[] tiles) {
        // Stage 0 refuses an offer. For actions 8, 6, 5 and 4 the refusal is not sent at all; only
        // the offered codes are cleared. Other refusals end the local turn before the packet goes
        // out.
        if (stage == 0) {
            if (action == 8 || action == 6 || action == 5 || action == 4) {
                actionCodes = null;
                return;
            }
            myTurn = false;
            resetCountdown();
        }
        synchronized (this) {
            if (itemIds == null) {
                return;
            }
            listener.packetSender.sendMessage(itemIds[0], action, stage, tile, tiles);
        }
    }

    /**
     * 按键处理。
     */
    @Override
    public final boolean handleKey(int keyCode, int gameKey) {
        // While it is not the local turn and the menu is closed, game action 8 is consumed before
        // the base class sees it.
        if (gameKey == 8 && !menu.visible && !myTurn) {
            return true;
        }
        // The table acts only when the base class and any open sub-screen did not take the key.
        // Spectators get no table controls during play.
        if (!super.handleKey(keyCode, gameKey) && (subScreen == null || !subScreen.visible)) {
            if (isWatching && phase < 2) {
                return true;
            }
            if (phase == 3) {
                scroll(gameKey);
                display.repaint();
                return true;
            }
            if (phase == 1) {
                if (infoOpen) {
                    scroll(gameKey);
                    display.repaint();
                    return true;
                }
                if (isSending || isMaintaining) {
                    return true;
                }
                // Left and right keys (game actions 2 and 5) move focus in the claim bar, cycle
                // option rows, or move the hand selection, in that order of precedence.
                if (canClaim) {
                    if (gameKey == 2) {
                        moveClaimFocus(0);
                    } else if (gameKey == 5) {
                        moveClaimFocus(1);
                    }
                } else if (multiChoice) {
                    if (gameKey == 2) {
                        if (--choiceIndex < 0) {
                            choiceIndex = actionOptions.length - 1;
                        }
                        // While choosing a ready tile, the raised tile follows the chosen row.
                        if (pendingAction == 6) {
                            selectedIndex = readyTileIndex();
                        }
                    } else {
                        if (gameKey != 5) {
                            return true;
                        }
                        if (++choiceIndex > actionOptions.length - 1) {
                            choiceIndex = 0;
                        }
                        if (pendingAction == 6) {
                            selectedIndex = readyTileIndex();
                        }
                    }
                } else {
                    // A ready hand cannot change its selection, because the worker thread discards
                    // the drawn tile.
                    if (readySeats[0]) {
                        return true;
                    }
                    if (gameKey == 2) {
                        if (selectedIndex == -1 || --selectedIndex < 0) {
                            selectedIndex = handTiles.length - 1;
                        }
                    } else {
                        if (gameKey != 5) {
                            return true;
                        }
                        if (selectedIndex == -1 || ++selectedIndex > handTiles.length - 1) {
                            selectedIndex = 0;
                        }
                    }
                }
                display.repaint();
            }
            return true;
        }
        return true;
    }

    /**
     * 上下滚动列表。
     */
    private void scroll(int gameKey) {
        // Game action 6 moves down by one line while content remains below. Game action 1 moves up
        // and stops at the top (offset 0).
        if (gameKey == 6) {
            if (viewHeight - scrollOffset < contentHeight) {
                scrollOffset -= lineStep;
            }
        } else if (gameKey == 1) {
            scrollOffset += lineStep;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * 按当前按钮生成可选的牌组。
     */
    private void buildOptions() {
        // Rebuilds actionOptions for the focused button and sets the action to send. Chow, pong,
        // exposed kong and self-drawn win clear awaitingChoice at once; ready and the other
        // choices leave it set.
        int option = optionCursor;
        choiceIndex = 0;
        multiChoice = false;
        awaitingChoice = true;
        byte[][] choices = (byte[][]) null;
        if (option == 0) {
            // 吃
            byte[] kinds;
            // For discard 34 with 32, 33, 35 and 36 in hand, all three chows fit: 10 (35, 36), 11
            // (33, 35) and 12 (32, 33). They are sorted descending to 12, 11, 10, and each row
            // holds the two hand indexes.
            choices = new byte[(kinds = chowOptions(handTiles, currentTile)).length][2];
            sortDescending(kinds);
            for (int i = 0; i < kinds.length; i++) {
                if (kinds[i] == 10) {
                    choices[i][0] = UiUtils.indexOfByte((byte) (currentTile + 1), handTiles);
                    choices[i][1] = UiUtils.indexOfByte((byte) (currentTile + 2), handTiles);
                } else if (kinds[i] == 11) {
                    choices[i][0] = UiUtils.indexOfByte((byte) (currentTile - 1), handTiles);
                    choices[i][1] = UiUtils.indexOfByte((byte) (currentTile + 1), handTiles);
                } else if (kinds[i] == 12) {
                    choices[i][0] = UiUtils.indexOfByte((byte) (currentTile - 2), handTiles);
                    choices[i][1] = UiUtils.indexOfByte((byte) (currentTile - 1), handTiles);
                }
            }
            if (kinds.length > 1) {
                multiChoice = true;
            }
            pendingAction = 1;
            awaitingChoice = false;
        } else if (option == 1) {
            // 碰
            choices = new byte[1][2];
            // The hand is sorted, so the two copies for a pong are the first match and the next
            // index.
            choices[0][0] = UiUtils.indexOfByte(currentTile, handTiles);
            choices[0][1] = (byte) (choices[0][0] + 1);
            pendingAction = 2;
            awaitingChoice = false;
        } else if (option == 2) {
            // 杠
            if (drawnTile == 0) {
                // Without a held tile, a kong can only be claimed from the discard, using three
                // adjacent copies in the hand.
                choices = new byte[1][3];
                choices[0][0] = UiUtils.indexOfByte(currentTile, handTiles);
                choices[0][1] = (byte) (choices[0][0] + 1);
                choices[0][2] = (byte) (choices[0][0] + 2);
                pendingAction = 3;
                awaitingChoice = false;
            } else {
                // With a held tile, options are concealed kongs (only the first index, the rest
                // -1) followed by added kongs. If both lists exist, pendingAction ends as 5, and
                // executePending switches it back to 4 for a concealed row.
                int count = 0;
                if (concealedKongTiles != null) {
                    count = 0 + concealedKongTiles.length;
                }
                if (addedKongTiles != null) {
                    count += addedKongTiles.length;
                }
                choices = new byte[count][4];
                int next = 0;
                if (concealedKongTiles != null && concealedKongTiles.length > 0) {
                    for (int i = 0; i < concealedKongTiles.length; i++) {
                        choices[next][0] = UiUtils.indexOfByte(concealedKongTiles[i], handTiles);
                        choices[next][1] = -1;
                        choices[next][2] = -1;
                        choices[next][3] = -1;
                        next++;
                    }
                    pendingAction = 4;
                }
                if (addedKongTiles != null && addedKongTiles.length > 0) {
                    for (int i = 0; i < addedKongTiles.length; i++) {
                        byte at = UiUtils.indexOfByte(addedKongTiles[i], handTiles);
                        choices[next][0] = at;
                        choices[next][1] = (byte) (at + 1);
                        choices[next][2] = (byte) (at + 2);
                        // The fourth index is the next slot when it holds the same tile; otherwise
                        // it is the last hand slot, where the drawn tile sits.
                        choices[next][3] = handTiles[(byte) (at + 3)] == handTiles[at]
                                ? (byte) (at + 3) : (byte) (handTiles.length - 1);
                        next++;
                    }
                    pendingAction = 5;
                }
                if (count > 1) {
                    multiChoice = true;
                }
            }
        } else if (option == 3) {
            // 听
            choices = new byte[readyTiles.length][1];
            // One row per ready tile, holding that tile's index in the hand.
            for (int i = 0; i < readyTiles.length; i++) {
                choices[i][0] = UiUtils.indexOfByte(readyTiles[i], handTiles);
            }
            if (readyTiles.length > 1) {
                multiChoice = true;
            }
            pendingAction = 6;
        } else if (option == 4) {
            // 胡
            if (hasTsumo) {
                // Self-drawn win takes priority over a win on a discard when both are offered.
                pendingAction = 7;
                awaitingChoice = false;
            } else if (hasRon) {
                pendingAction = 8;
            }
        }
        actionOptions = choices;
    }

    /**
     * 杠后等待补牌。
     */
    private void endTurn() {
        // After a kong the player waits for a replacement: the timer restarts, nothing is held or
        // selected, and actionState 4 shows the menu key.
        if (!isWatching) {
            resetCountdown();
            actionState = 4;
            selectedIndex = -1;
            drawnTile = 0;
            updateCommands();
        }
    }

    /**
     * Returns the first group whose tile matches, or -1 for none or a null list. onAction uses it
     * to find the pong an added kong upgrades.
     */
    private static int indexOfGroup(byte tile, byte[][] groups) {
        int index = -1;
        if (groups == null) {
            return -1;
        }
        for (int i = 0; i < groups.length; i++) {
            if (groups[i][0] == tile) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 当前听牌选项对应的手牌下标。
     */
    private int readyTileIndex() {
        // choiceIndex must be a valid index into readyTiles.
        return UiUtils.indexOfByte(readyTiles[choiceIndex], handTiles);
    }

    /**
     * 吃碰后轮到自己出牌。
     */
    private void afterClaim() {
        // After a chow or pong the player must discard without drawing. drawnTile gets a non-zero
        // value so the timer's auto-discard and the last-tile gap apply, and the last sorted tile
        // is preselected.
        if (!isWatching) {
            resetCountdown();
            drawnTile = 100;
            actionState = 0;
            updateCommands();
            sortBytes(handTiles);
            selectedIndex = handTiles.length - 1;
        }
    }

    /**
     * 打出选中的牌。
     */
    private synchronized void discard(boolean localOnly) {
        // Sends only once per turn: isSending blocks repeats until onDiscarded or onAction clears
        // it. localOnly marks the send without a packet; the ready action uses it because the tile
        // travels with that action.
        if (myTurn && !isSending && selectedIndex != -1 && handTiles != null) {
            byte tile = handTiles[selectedIndex];
            isSending = true;
            updateCommands();
            if (!localOnly) {
                listener.packetSender.sendFlag(itemIds[0], tile);
            }
            display.repaint();
        }
    }

    /**
     * 自己的出牌被确认后更新手牌。
     */
    private void onDiscarded(byte tile) {
        // Clears every per-turn field once the server confirms the discard, re-sorting the hand
        // and leaving actionState 1.
        myTurn = false;
        resetCountdown();
        multiChoice = false;
        handTiles = removeTile(handTiles, tile);
        sortBytes(handTiles);
        drawnTile = 0;
        isSending = false;
        actionState = 1;
        selectedIndex = -1;
        actionOptions = (byte[][]) null;
        actionCodes = null;
        concealedKongTiles = null;
        addedKongTiles = null;
        readyTiles = null;
        updateCommands();
    }

    /**
     * 执行选中的操作。
     */
    private void executePending() {
        // Ready first selects and marks the chosen tile as discarded locally; the action packet
        // then carries that tile.
        if (actionOptions != null && pendingAction == 5 && actionOptions[choiceIndex][1] == -1) {
            pendingAction = 4;
        }
        byte[] tiles = buildPayload(pendingAction);
        isSending = true;
        if (pendingAction == 6) {
            selectedIndex = UiUtils.indexOfByte(actionTile, handTiles);
            discard(true);
        }
        sendAction(pendingAction, 1, actionTile, tiles);
        updateCommands();
    }

    /**
     * 构造操作要发送的牌。
     */
    private byte[] buildPayload(byte action) {
        // Returns the tile list for the action and sets actionTile as a side effect. Chow sorts
        // the discard with the two chosen hand tiles; pong and exposed kong repeat the discard.
        // Ready, win and self-drawn win return null and only set actionTile.
        byte[] tiles = null;
        if (action == 1) {
            sortBytes(tiles = new byte[] {currentTile, handTiles[actionOptions[choiceIndex][0]],
                    handTiles[actionOptions[choiceIndex][1]]});
            actionTile = currentTile;
        } else if (action == 2) {
            tiles = new byte[] {currentTile, currentTile, currentTile};
            actionTile = currentTile;
        } else if (action == 3) {
            tiles = new byte[] {currentTile, currentTile, currentTile, currentTile};
            actionTile = tiles[0];
        } else if (action == 4 || action == 5) {
            if (actionOptions[choiceIndex][1] == -1) {
                actionTile = concealedKongTiles[choiceIndex];
                return new byte[] {concealedKongTiles[choiceIndex], concealedKongTiles[choiceIndex],
                        concealedKongTiles[choiceIndex], concealedKongTiles[choiceIndex]};
            }
            // 加杠选项排在暗杠选项之后
            int addedIndex = choiceIndex;
            // Added-kong rows follow the concealed ones. With two concealed options, choiceIndex 3
            // is added option 1.
            if (concealedKongTiles != null && choiceIndex >= concealedKongTiles.length) {
                addedIndex = choiceIndex - concealedKongTiles.length;
            }
            actionTile = addedKongTiles[addedIndex];
            return new byte[] {addedKongTiles[addedIndex], addedKongTiles[addedIndex], addedKongTiles[addedIndex],
                    addedKongTiles[addedIndex]};
        } else if (action == 6) {
            actionTile = handTiles[actionOptions[choiceIndex][0]];
        } else if (action == 8) {
            actionTile = drawnTile != 0 ? drawnTile : handTiles[handTiles.length - 1];
        } else if (action == 7) {
            actionTile = currentTile;
        }
        return tiles;
    }

    /**
     * 处理软键命令。
     */
    @Override
    public final void onResult(String command) {
        // The base class handles the command first; the table reacts only while the game is busy.
        super.onResult(command);
        if (!listener.busy) {
            return;
        }
        if (command.equals("\u9078\u9805")) {
            if (isWatching) {
                return;
            }
            // The menu gets a tools item first and, with a task, a task item too. chatIndex tracks
            // the shift: 3 without a task, 4 with one. The tools item is disabled until the item
            // catalogue has loaded.
            String[] items = {"\u724c\u5c40\u4fe1\u606f", "\u73a9\u5bb6\u6a94\u6848", "\u767c\u9001\u804a\u5929",
                    "\u904a\u6232\u8a2d\u7f6e", "\u80cc\u666f\u8a2d\u7f6e", "\u9000\u51fa\u904a\u6232"};
            // 聊天项的下标, 被禁言时置灰
            int chatIndex = 2;
            if (hasTask) {
                items = UiUtils.concat(new String[] {"\u4efb\u52d9\u8cc7\u8a0a"}, items);
                chatIndex++;
            }
            String[] menuItems = UiUtils.concat(new String[] {"\u904a\u6232\u9053\u5177"}, items);
            chatIndex++;
            int[] disabled = null;
            if (ItemCatalog.valueMap == null) {
                disabled = new int[] {0};
            }
            menu.setItems(menuItems, disabled);
            if (itemLocked[0]) {
                menu.setStruck(chatIndex, true);
            }
            menu.show();
            return;
        }
        if (command.equals("\u78ba\u5b9a")) {
            // From the result picture, confirm moves to the statistics, except after a resultType
            // 3 outside mode 41.
            if (phase == 2 && (resultType != 3 || level == 41 && resultType == 3)) {
                phase = 3;
                display.repaint();
                return;
            }
            if (phase != 3 && (phase != 2 || resultType != 3)) {
                // During play, confirm first closes the task panel, then the kong notice, and only
                // then acts.
                if (taskOpen) {
                    taskOpen = false;
                    isBusy = false;
                    updateCommands();
                    display.repaint();
                    return;
                }
                if (kongNotice != null) {
                    kongNotice = null;
                    isBusy = false;
                    updateCommands();
                    return;
                }
                // Acting needs at least 2 seconds left, so a key press cannot race the worker
                // thread's automatic move. A ready hand without a win option ignores it.
                if (countdown >= 2 && phase == 1) {
                    if (readySeats != null && readySeats[0] && !hasTsumo && !hasRon) {
                        return;
                    }
                    if (canClaim) {
                        canClaim = false;
                        if (!multiChoice) {
                            executePending();
                        } else {
                            actionState = 3;
                            setButtons("\u78ba\u5b9a", 0, null, -1);
                        }
                    } else if (multiChoice) {
                        multiChoice = false;
                        executePending();
                    } else {
                        discard(false);
                    }
                    display.repaint();
                }
                return;
            }
            // From the statistics, or a result with no statistics, confirm replaces the table with
            // the settlement rows and the 20/40/40 column split.
            phase = -1;
            effectPlayerId = -1L;
            setRows(summaryRows);
            for (int row = 0; row < itemCount + 1; row++) {
                setColumn(row, new int[] {20, 40, 40});
            }
            display.repaint();
            return;
        }
        if (command.equals("\u53d6\u6d88")) {
            // Cancel refuses an open claim; otherwise it only refreshes the keys.
            if (phase == 1 && canClaim) {
                pass();
            }
            updateCommands();
            display.repaint();
            return;
        }
        if (command.equals("cmd.mjInfo.Continue")) {
            infoPage = 1;
            updateCommands();
            display.repaint();
            return;
        }
        if (command.equals("cmd.mjInfo.Back")) {
            if (infoOpen) {
                infoOpen = false;
                isBusy = false;
                updateCommands();
                display.repaint();
            }
            // In mode 13, leaving the statistics while players remain returns to play.
            if (level == 13 && finishedCount < itemCount - 1 && phase == 3) {
                isBusy = false;
                phase = 1;
                updateCommands();
            }
        }
    }

    /**
     * 放弃当前可执行的操作。
     */
    private synchronized void pass() {
        // Refuses the first offered code. With a held tile the player stays on turn to discard.
        // Without one, the timer moves to the seat after the last discarder and the local seat
        // waits.
        if (actionCodes != null && actionCodes.length > 0 && handTiles != null) {
            buildPayload(actionCodes[0]);
            sendAction(actionCodes[0], 0, actionTile, null);
            if (drawnTile != 0) {
                actionState = 0;
                if (hasRon || hasTsumo) {
                    hasRon = false;
                    hasTsumo = false;
                    resetCountdown();
                }
                if (selectedIndex == -1) {
                    selectedIndex = handTiles.length - 1;
                }
            } else {
                activeSeat = (UiUtils.indexOf(lastDiscarderId, itemIds) + 1) % itemCount;
                actionState = 4;
                selectedIndex = -1;
            }
            canClaim = false;
            multiChoice = false;
            awaitingChoice = true;
            pendingAction = -1;
            updateCommands();
        }
    }

    /**
     * 按当前状态设置软键。
     */
    public final void updateCommands() {
        // Key layout by priority: info page, task panel, mode-13 statistics, kong notice, sending,
        // result screens, spectating, then the local turn's actionState.
        if (infoOpen) {
            if (infoPage == 0) {
                setButtons("cmd.mjInfo.Continue", 7, "cmd.mjInfo.Back", 2);
            } else if (infoPage == 1) {
                setButtons(null, -1, "cmd.mjInfo.Back", 2);
            }
            return;
        }
        if (taskOpen) {
            if (!finalCountdown) {
                setButtons("\u78ba\u5b9a", 0, null, -1);
            } else {
                setButtons(null, -1, null, -1);
            }
            return;
        }
        if (level == 13 && finishedCount < itemCount - 1 && phase == 3) {
            setButtons(null, -1, "cmd.mjInfo.Back", 2);
            return;
        }
        if (!isWatching && kongNotice != null) {
            isBusy = true;
            setButtons("\u78ba\u5b9a", 0, null, -1);
            return;
        }
        if (isSending) {
            setButtons(null, -1, null, -1);
            return;
        }
        if (phase == 2 || phase == 3) {
            if (isWatching) {
                setButtons("\u78ba\u5b9a", 0, "\u8fd4\u56de", 2);
            } else {
                setButtons("\u78ba\u5b9a", 0, null, -1);
            }
            return;
        }
        if (isWatching) {
            setButtons(null, -1, "\u8fd4\u56de", 2);
            return;
        }
        if (phase != 1) {
            return;
        }
        if (!myTurn) {
            setButtons("\u9078\u9805", 3, null, -1);
            return;
        }
        // actionState 0 means a tile must be discarded, 1 after discarding, 2 the claim bar, 3
        // choosing among rows, 4 waiting for a replacement or another seat, and 5 after a win.
        if (actionState == 0) {
            if (actionCodes != null && actionCodes.length != 0) {
                setButtons("\u78ba\u5b9a", 0, "\u53d6\u6d88", 1);
            } else {
                setButtons("\u78ba\u5b9a", 0, null, -1);
            }
        } else if (actionState == 1 || actionState == 4) {
            setButtons("\u9078\u9805", 3, null, -1);
        } else if (actionState == 2) {
            if (canClaim) {
                setButtons("\u78ba\u5b9a", 0, "\u53d6\u6d88", 1);
            } else {
                if (readySeats[0]) {
                    return;
                }
                setButtons("\u78ba\u5b9a", 0, null, -1);
            }
        } else if (actionState == 3) {
            setButtons("\u78ba\u5b9a", 0, null, -1);
        } else if (actionState == 5) {
            setButtons(null, -1, null, -1);
        }
    }

    /**
     * 观战时只允许设置返回键和结算时的软键。
     */
    @Override
    public final void setButtons(String left, int leftId, String right, int rightId) {
        // Spectators get only a lone back key on the right, or any keys on the result picture;
        // every other request is ignored.
        if (!isWatching || right != null && right.equals("\u8fd4\u56de") && left == null || phase == 2) {
            super.setButtons(left, leftId, right, rightId);
        }
    }

    /**
     * 菜单项被选中。
     */
    @Override
    public final void handle(String item, int index) {
        // Opening the info page or the task panel blocks other input until it is closed through
        // onResult.
        super.handle(item, index);
        if (item.equals("\u724c\u5c40\u4fe1\u606f")) {
            infoOpen = true;
            infoPage = 0;
            isBusy = true;
            text = "\u724c\u5c40\u4fe1\u606f";
            updateCommands();
        } else if (item.equals("\u4efb\u52d9\u8cc7\u8a0a")) {
            taskOpen = true;
            isBusy = true;
            updateCommands();
        }
        display.repaint();
    }

    /**
     * 升序排序。
     */
    private static void sortBytes(byte[] bs) {
        // Bubble sort that remembers where the last swap happened. Note that end is read before
        // each pass while last is updated inside it, so the next pass stops earlier. It also stops
        // once a pass makes no swap.
        if (bs == null || bs.length == 0) {
            return;
        }
        int last = bs.length - 1;
        boolean swapped = true;
        for (int pass = 0; swapped && pass < bs.length; pass++) {
            swapped = false;
            int end = last;
            for (int i = 0; i < end; i++) {
                if (bs[i] > bs[i + 1]) {
                    byte tmp = bs[i];
                    bs[i] = bs[i + 1];
                    bs[i + 1] = tmp;
                    swapped = true;
                    last = i;
                }
            }
        }
    }

    /**
     * 降序排序。
     */
    private static void sortDescending(byte[] bs) {
        // Same pass structure as sortBytes, with the comparison reversed.
        if (bs == null || bs.length == 0) {
            return;
        }
        int last = bs.length - 1;
        boolean swapped = true;
        for (int pass = 0; swapped && pass < bs.length; pass++) {
            swapped = false;
            int end = last;
            for (int i = 0; i < end; i++) {
                if (bs[i] < bs[i + 1]) {
                    byte tmp = bs[i];
                    bs[i] = bs[i + 1];
                    bs[i + 1] = tmp;
                    swapped = true;
                    last = i;
                }
            }
        }
    }

    /**
     * 添加牌元素。
     */
    private static byte[] appendTile(byte[] bs, byte b) {
        // Always returns a new array one longer; a null input gives a one-element array.
        int length = 0;
        if (bs != null) {
            length = bs.length;
        }
        byte[] result = new byte[length + 1];
        if (length > 0) {
            System.arraycopy(bs, 0, result, 0, length);
        }
        result[length] = b;
        return result;
    }

    /**
     * 移除最后元素。
     */
    private static byte[] removeLast(byte[] bs) {
        // Returns a new array; a null, empty or one-element input gives an empty array.
        if (bs != null && bs.length > 1) {
            int length;
            byte[] result = new byte[length = bs.length - 1];
            System.arraycopy(bs, 0, result, 0, length);
            return result;
        }
        return new byte[0];
    }

    /**
     * 连续移除若干张牌, 不固定时每次牌值加一。
     */
    private static byte[] removeRepeated(byte[] bs, byte b, int times, boolean same) {
        // Removes times copies of b, or with same false the run b, b+1, b+2… Each step removes
        // only the first occurrence, and missing values are skipped without error.
        byte[] result = bs;
        for (int i = 0; i < times; i++) {
            result = removeTile(result, b);
            if (!same) {
                b++;
            }
        }
        return result;
    }

    /**
     * 移除一张牌。
     */
    private static byte[] removeTile(byte[] hand, byte tile) {
        // Removes the first copy of tile. If the tile is absent, the same array object is
        // returned; a null or empty hand gives an empty array.
        if (hand != null && hand.length != 0) {
            byte index;
            if ((index = UiUtils.indexOfByte(tile, hand)) == -1) {
                return hand;
            }
            if (index == hand.length - 1) {
                return removeLast(hand);
            }
            byte[] result = new byte[hand.length - 1];
            System.arraycopy(hand, 0, result, 0, index);
            System.arraycopy(hand, index + 1, result, index, hand.length - 1 - index);
            return result;
        }
        return new byte[0];
    }

    /**
     * 列出可吃的方式: 10 吃头, 11 吃中, 12 吃尾。
     */
    private static byte[] chowOptions(byte[] hand, byte tile) {
        // Checks the three chow shapes in a fixed order and keeps only those that fit, so the
        // result length is 0 to 3.
        byte[] found = {0, 0, 0};
        int count = 0;
        if (hasRightChow(hand, tile)) {
            count = 1;
            found[0] = 10;
        }
        if (hasMiddleChow(hand, tile)) {
            found[count++] = 11;
        }
        if (hasLeftChow(hand, tile)) {
            found[count++] = 12;
        }
        byte[] result = new byte[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * The discard is the high end: it needs tile-1 and tile-2 in hand and rank 3 or more. Only
     * values below 40 can form chows.
     */
    private static boolean hasLeftChow(byte[] hand, byte tile) {
        return tile < 40 && tile % 10 > 2 && UiUtils.indexOfByte((byte) (tile - 1), hand) != -1
                && UiUtils.indexOfByte((byte) (tile - 2), hand) != -1;
    }

    /**
     * The discard is the middle: it needs tile-1 and tile+1 in hand and a rank from 2 to 8.
     */
    private static boolean hasMiddleChow(byte[] hand, byte tile) {
        return tile < 40 && tile % 10 > 1 && tile % 10 < 9 && UiUtils.indexOfByte((byte) (tile - 1), hand) != -1
                && UiUtils.indexOfByte((byte) (tile + 1), hand) != -1;
    }

    /**
     * The discard is the low end: it needs tile+1 and tile+2 in hand and rank 7 or less. For 35
     * that means 36 and 37.
     */
    private static boolean hasRightChow(byte[] hand, byte tile) {
        return tile < 40 && tile % 10 < 8 && UiUtils.indexOfByte((byte) (tile + 1), hand) != -1
                && UiUtils.indexOfByte((byte) (tile + 2), hand) != -1;
    }

    /**
     * 合并两组副露。
     */
    private static byte[][] mergeGroups(byte[][] left, byte[][] right, int width) {
        // Copies width bytes of every group from both lists into a new array. A null left side
        // counts as empty, and a null right side returns left unchanged.
        if (left == null) {
            left = new byte[0][width];
        }
        if (right == null) {
            return left;
        }
        byte[][] result = new byte[left.length + right.length][width];
        int index = 0;
        for (int i = 0; i < left.length; i++) {
            for (int j = 0; j < width; j++) {
                result[index][j] = left[i][j];
            }
            index++;
        }
        for (int i = 0; i < right.length; i++) {
            for (int j = 0; j < width; j++) {
                result[index][j] = right[i][j];
            }
            index++;
        }
        return result;
    }

    /**
     * 把副露按每行组数切分。
     */
    private static byte[][][] splitGroups(byte[][] groups, int width, int perRow) {
        // Cuts groups into rows of perRow, with any remainder in the last row. Five groups with
        // perRow 2 give rows of 2, 2 and 1. An empty or null list, or a non-positive perRow,
        // returns null.
        if (groups != null && groups.length != 0 && perRow > 0) {
            byte[][][] result = new byte[(groups.length + perRow - 1) / perRow][][];
            for (int i = 0; i < result.length; i++) {
                int count = perRow;
                if (groups.length < perRow) {
                    count = groups.length;
                } else if (groups.length > perRow && groups.length % perRow != 0 && i == result.length - 1) {
                    count = groups.length % perRow;
                }
                result[i] = new byte[count][width];
                for (int j = 0; j < count; j++) {
                    for (int k = 0; k < width; k++) {
                        result[i][j][k] = groups[i * perRow + j][k];
                    }
                }
            }
            return result;
        }
        return (byte[][][]) null;
    }

    /**
     * 把牌按每行张数切分。
     */
    private static byte[][] splitRows(byte[] data, int perRow) {
        // Cuts the tiles into rows of perRow, with the remainder last: 14 tiles and perRow 6 give
        // 6, 6 and 2. Null data or a non-positive perRow returns null.
        if (data != null && perRow > 0) {
            byte[][] result = new byte[(data.length + perRow - 1) / perRow][];
            for (int i = 0; i < result.length; i++) {
                if (i < result.length - 1) {
                    result[i] = new byte[perRow];
                } else {
                    result[i] = new byte[data.length - i * perRow];
                }
                System.arraycopy(data, i * perRow, result[i], 0, result[i].length);
            }
            return result;
        }
        return (byte[][]) null;
    }
}
