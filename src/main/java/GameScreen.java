/*
 * Drives a football match game on a MIDP canvas through numbered screen states. handleKey routes
 * each state code by its high byte to the start, loading, exit, wait and game handlers, and each
 * handler names the next state through push. Nearly all data lives in static fields shared by
 * every method: chiefly the 64-entry state array, which saveState and readRecord keep in the
 * record store "RSEE", and the fixed-point unit and ball arrays of the match. During play, step
 * case 2316 reads one key event per tick, and updateTarget, buildSpeedEnvelope and moveUnit plan
 * and apply each unit's motion. simulateTrajectory precomputes the ball's whole flight into
 * frameData, and advanceFrame replays it one frame per tick, raising touches, restarts and goals.
 * Handlers set bits in dirtyFlags, render draws each marked part into a 240x280 back buffer, and
 * paint copies that buffer to the display above a command bar.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost all state is static. The instance keeps only the command objects and their enabled flags,
 * the key fields, trailHead and helpScreen.
 */
class GameScreen extends BaseCanvas implements GameConstants, Runnable {

    static int waitMs;
    static MIDlet midlet;
    static long baseTime;
    /**
     * Absolute time in milliseconds that state 1024 waits for. scheduleWait sets it to baseTime
     * plus the requested delay.
     */
    static long deadlineMillis;
    /**
     * Moved three seconds past baseTime by tickTimer whenever baseTime reaches it.
     */
    static long nextTimeMs;
    /**
     * Read position in keyQueue. pollKey takes the entry here and wraps the index with & 31, and
     * the queue is empty when it equals keyTail.
     */
    static int keyHead;
    /**
     * Write position in keyQueue, advanced by pushKey. clearKeys empties the queue by moving
     * keyHead up to it.
     */
    static int keyTail;
    /**
     * Circular key queue with 32 entries, indexed by keyHead and keyTail.
     */
    static int keyQueue[] = new int[0x20];
    /**
     * Single key bit from mapKeyCode for the key pressed or repeated last, or 0 after a release.
     * getKeyMask reads it as the held-key mask, so only one held key is seen at a time.
     */
    static int keyState;
    static int keyKeepCount;
    static Image backBuffer;
    static Font font;
    static Font defaultFont;
    static int lineMargin;
    static boolean showOverlay;
    static int leftCmdIndex;
    static int rightCmdIndex;
    static String[] textLines;
    static int textLineCount;
    static int loadStepCount;
    static int loadStep;
    static final int CYAN = rgb(0, 255, 255);
    static final int NAVY = rgb(0, 0, 128);
    static final int colorBack = rgb(183, 186, 140);
    static final int colorFront = rgb(163, 162, 77);
    /**
     * Recoloured sprite sheets built by loadPaletteImage. During a match, slot*4 + 0 holds a sheet
     * in the home palette, +1 the away palette and +2 palette 16. drawSpriteEntry picks chrTable's
     * image index times 4 plus style 0, 1 or 2 to match this layout.
     */
    static Image[] paletteImages = new Image[50];
    static volatile boolean paused = false;
    static boolean resumePending = false;
    static int menuCursor = 0;
    static int levelColorIndex = 0;
    static byte[] tourTeams;
    static byte[] uniformColors;
    static String[] imagePaths = {"/gmodelogo240.png", "/help1.png", "/help2.png", "/ball.png", "/common.png",
            "/common2.png", "/menu_bg.png", "/title0.png", "/menu.png", "/champion.png", "/bgtex.png",
            "/centercircle.png", "/adv01.png", "/radar.png", "/goal.png", "/obj.png", "/p_common1.png",
            "/p_common2.png", "/p_common3.png", "/p_keeper1.png", "/p_keeper2.png", "/p_normal1.png",
            "/p_normal2.png", "/p_normal3.png"};
    /**
     * Seventeen palettes of 196 bytes read from /palData.bin. loadPaletteImage copies one of them
     * over the bytes that follow a PNG's PLTE tag.
     */
    static byte[][] paletteData = new byte[17][196];
    /**
     * Per-sheet flag set during loading: entries 0..2 are 0, 3..4 are -1 and 5..8 are 1. In state
     * 2314 a zero loads all three recoloured variants, a positive value only the two team variants
     * and a negative value only the palette-16 variant.
     */
    static int[] teamSlots = new int[9];
    static int[] matchResults = new int[8];
    static int[] replayBuffer = new int[2048];
    static int replayWrite = 0;
    static int replayRead = 0;
    static int[] effectX = new int[64];
    static int[] effectY = new int[64];
    static int[] effectTimer = new int[64];
    static int effectCount = 0;
    static int effectHead = 0;
    static int difficulty = 3;
    static int matchTime = 0;
    static int halfIndex = 0;
    static int[] tourResults = new int[9];
    static int tourRound = 0;
    /**
     * Fixed-point sine table with 256 steps per turn, filled from /sin.bin. cosAt reads it a
     * quarter turn (64 steps) ahead.
     */
    static int[] sinTable = new int[256];
    /**
     * Slope table for angleTo, filled during loading with sin/cos of each angle times 100.
     */
    static int[] angleTable = new int[256];
    static int[] teamStats = new int[14];
    static int[] scores = new int[2];
    static int[] shots = new int[2];
    static boolean kickoffPending;
    static boolean ballInPlay;
    static boolean replayMode;
    static boolean[] humanTeam = new boolean[2];
    static boolean[] teamReady = {false, false};
    static int controlledPlayer = -1;
    static int possessionTeam = 0;
    static int[] playerZ = new int[24];
    static int[] playerDir = new int[24];
    static int[] playerSpeed = new int[24];
    static int[] playerState = new int[24];
    static int[] playerAnim = new int[24];
    static int[] playerFrame = new int[24];
    static int[] targetX = new int[24];
    static int[] targetY = new int[24];
    static int[] playerTimer = new int[24];
    static int[][] playerPath = new int[24][256];
    static int[] playerAction = new int[24];
    static int[] playerRole = new int[24];
    static int[] homeX = new int[24];
    static int[] homeY = new int[24];
    static int[] playerPower = new int[24];
    static int[] playerStamina = new int[24];
    static int[] playerMark = new int[24];
    static int[] teamFormation = new int[2];
    static int[] teamTactics = new int[2];
    static int[] teamStrength = new int[2];
    static int[] teamColor = new int[2];
    static int[] teamUniform = new int[2];
    static int[] markX = new int[32];
    static int[] markY = new int[32];
    static int[] markType = new int[32];
    static int ballOwner = -1;
    static int lastTouch = -1;
    static int ballTargetX = 0;
    static int ballTargetY = 0;
    static int passTarget = -1;
    static int dist8 = 8;
    static int dist60 = 60;
    static int dist100 = 100;
    static int dist120 = 120;
    static int dist180 = 180;
    static int dist200 = 200;
    static int dist220 = 220;
    static int dist350 = 350;
    static int dist400 = 400;
    static int dist440 = 440;
    static int dist600 = 600;
    static int dist700 = 700;
    static int dist800 = 800;
    static int dist1200 = 1200;
    /**
     * Sprite cell records of eight signed bytes each, read from /chrTable.bin; its 1312 bytes give
     * 164 records. cellTable values are byte offsets into this table, so they are multiples of 8.
     */
    static byte[] chrTable;
    static int fieldScrollX;
    static int fieldScrollY;
    static int[] fieldTiles = new int[352];
    static String statusText = "";
    static byte messageTimer = 0;
    static byte messageDuration = 20;
    static int messageX;
    public static int selectedTeam;
    static int[] playerOrder = new int[24];
    static int kickPower = 10;
    static int kickTableRows = 16;
    /**
     * Kick power table of 16 rows by 33 columns, read from /kickTable.bin with each byte shifted
     * by +128 into 0..255. scaledLookup picks the column from a distance and then searches down
     * the rows.
     */
    static short[][] kickTable = new short[kickTableRows][33];
    static int kickIndex;
    static int speedShift = 4;
    static int speedStep = 2;
    static int cameraSpeed;
    private static int screenWidth;
    public static String[] operatorNames = {"", "BOUYGUES", "TELEFONI", "KGTELECO", "O2", "O2IE"};
    static int operatorIndex = 0;
    static int kickTableSize = kickTableRows;
    static int kickCol;
    static int kickerIndex;
    static int kickTimer;
    static int kickDelay;
    static Random rnd = new Random();
    static int tintR = 0;
    static int tintG = 0;
    static int tintB = 0;
    static int[] playerNumbers = new int[22];
    static int[] rankTeam = new int[10];
    static int[] rankPoints = new int[10];
    static int[] rankGoals = new int[10];
    static int[] menuValues = new int[5];
    static boolean demoMode = false;
    static int matchFrame;
    static int frameStep;
    static int stateTimer = 0;
    static int[][] pathX = new int[24][256];
    static int[][] pathY = new int[24][256];
    static final int[] noiseTable = new int[256];
    static int[] teamSide = new int[2];
    static int[] playerCellX = new int[24];
    static int[] playerCellY = new int[24];
    static int[] sortedPlayers = new int[25];
    static int[] markFlags = new int[32];
    static int[][] teamSubs = new int[2][3];
    static int[] teamSubCount = new int[2];
    /**
     * Eight formation blocks of 100 shorts from /formation.bin. Entry 0 of a block is read both as
     * a speed base and as a tactics value. Unit n's record starts at 4 + n * 8 and holds role,
     * home x, home y and two kick-off coordinates.
     */
    static short[] formationData = new short[800];
    static int formationIndex;
    static int formationTeam;
    static int[] tileBuffer = new int[14400];
    static int[] particles = new int[100];
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTimer = 0;
    static int goalTeam;
    static int goalTimer;
    static int scrollSpeed;
    static boolean halfTimeShown = false;
    private int blinkCounter = 0;
    static int blinkTimer = 0;
    static int tickCount;
    static int[] scorerTime = new int[6];
    static int[] scorerPlayer = new int[6];
    static int scorerCount;
    static int viewCenterX = 120;
    static int viewCenterY = 120;
    static int viewOffset = 0;
    static int viewTarget;
    static boolean soundOn = true;
    static int soundVolume = 0;
    static int soundPlayCount = 0;
    static int pendingSoundNo = -1;
    static int soundRequest = -1;
    static int currentSound = -1;
    /**
     * Twenty tracks, addressed by playSound's soundIndex. Loading counts one progress step per
     * entry.
     */
    static final String[] soundPaths = {"/sound/BGM_Title01.mid", "/sound/BGM_Title01.mid",
            "/sound/BGM_Title01.mid", "/sound/BGM_PLAY01-2.mid", "/sound/BGM_PLAY01-2.mid",
            "/sound/BGM_PLAY01-2.mid", "/sound/BGM_Result.mid", "/sound/BGM_Result.mid", "/sound/BGM_Result.mid",
            "/sound/BGM_Replay.mid", "/sound/BGM_Replay.mid", "/sound/BGM_Replay.mid", "/sound/END01E.mid",
            "/sound/END01E.mid", "/sound/END01E.mid", "/sound/SE_Whislte01-2_MIDI.mid",
            "/sound/SE_Whislte02-2_MIDI.mid", "/sound/SE_Whislte03-2_MIDI.mid", "/sound/SE_Whislte04-2_MIDI.mid",
            "/sound/SE_Goal.mid"};
    protected static int commandCount;
    Command cmdOk;
    Command cmdBack;
    Command[] commands;
    public boolean leftEnabled = false;
    public boolean rightEnabled = false;
    static boolean saveDirty;
    static byte[] saveBuffer = new byte[10240];
    static int saveLength;
    static int savePos;
    static int textScroll;
    static int textPage;
    static int textPageCount;
    static String titleText;
    static String bodyText;
    static String helpText;
    static String[] helpLines;
    static String footerText;
    static Font textFont;
    static int selectedIndex = -1;
    static int previousIndex = -1;
    static int optionIndex = -1;
    static int previousOption = -1;
    int pressedKey = -1;
    int releasedKey = -1;
    /**
     * One flag per menu id, in the order of menuLabels; setMenuItems fills it.
     */
    static boolean[] enabledItems = new boolean[7];
    /**
     * Ids of the enabled menu items in order, followed by -1. setMenuItems enables five ids in
     * either mode, so the terminator lands in slot 5 and drawMenu stops there.
     */
    static int[] visibleItems = new int[7];
    static int visibleCount;
    static int menuTop;
    static int menuOffset;
    /**
     * Label for each menu id 0..6. drawMenu indexes it with the ids taken from visibleItems.
     */
    static final String[] menuLabels = {"\u9526\u6807\u8d5b", "\u53cb\u8c0a\u8d5b", "\u7ee7\u7eed",
            "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"};
    static boolean radarOn;
    /**
     * Entries 0..2 name the three option rows. Entries 3 and 4 are the two value texts, chosen as
     * 3 + state[21 + row].
     */
    static final String[] optionLabels = {"\u96f7\u8fbe", "\u58f0\u97f3", "\u521d\u59cb\u5316", "\u5f00",
            "\u5173"};
    static boolean confirmDialogOpen;
    static boolean menuChanged;
    static int menuBlink;
    static boolean inMenu;
    public static int gameLevel;


    public void update() {
        // Each pass of the loop advances the clock that the timed wait reads and counts a tick.
        tickTimer();
        tickCount++;
        // A sound request is recorded by setting soundRequest to 0 or more. It is then played once
        // here, and the count that state 1798 waits on is incremented.
        if (0 <= soundRequest) {
            soundRequest = -1;
            // With slot 0, playSound also stores pendingSoundNo as currentSound. Nothing is heard
            // while state[22] is non-zero.
            playSound(0, pendingSoundNo);
            soundPlayCount++;
        }
    }

    // The phone hands the game back after a pause: the screen it was on is drawn again and the
    // keys queued while away are dropped.
    public void resumeGame() {
        // lastDirtyFlags holds the parts render drew on its last non-empty call, so restoring them
        // makes render draw the same screen again.
        dirtyFlags = lastDirtyFlags;
        render();
        clearKeys();
    }

    public void hideNotify() {
        // If the screen is hidden during a match (the pitch, flag 4096, was drawn last, with or
        // without a banner), the game thread pauses it the next time it takes up state 2316; see
        // handleKey.
        if ((lastDirtyFlags & 4096) != 0) {
            paused = true;
        }
    }

    public void showNotify() {
        // State 1537 compares tickCount with 20, so coming back to the screen during the splash
        // restarts that count.
        tickCount = 0;
    }

    public GameScreen(MIDlet midlet) {
        GameScreen.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Every screen is drawn into this fixed 240x280 image, and paint centres it on the real
        // display.
        backBuffer = Image.createImage(240, 280);

        // graphics is the back buffer's context, shared by all the static drawing helpers.
        graphics = backBuffer.getGraphics();
    }

    // Certain reported heights are mapped to fixed values.
    public int getHeight() {
        // Example: a reported height of 144 is treated as 208. Any other value is returned
        // unchanged, and the constructor stores the result in screenHeight.
        int height = super.getHeight();
        if (height == 129)
        {
            return 160;
        } else if (height == 144)
        {
            return 208;
        } else if ((height == 187) || (height == 182))
        {
            return 204;
        } else
        {
            return height;
        }
    }

    public void run() {
        // The first frame is drawn before the fonts are set up below, so that drawing step must
        // not depend on defaultFont or fontHeight.
        repaint();
        serviceRepaints();
        // font, the large face, is used by drawText, the menus and message widths. defaultFont,
        // the small face, is what graphics is set back to after each text call.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(defaultFont);
        fontHeight = defaultFont.getHeight();
        lineHeight = fontHeight + 1;
        lineMargin = 10;
        silence();
        wrapAngle(GameConstants.BASE_ANGLE);
        // The Command objects must exist before any selectCommands call, because that method
        // indexes commands.
        setCommandLabels(GameConstants.buttonStrings);
        // 1536 is the first state handled; it opens or creates the saved state record.
        push(1536);
        runLoop();
    }

    /**
     * Called once per loop pass from update. The baseTime it samples is the clock that
     * scheduleWait and state 1024 compare against.
     */
    public void tickTimer() {
        baseTime = System.currentTimeMillis();
        if (nextTimeMs <= baseTime) {
            nextTimeMs = baseTime + 3000L;
        }
        // Yielding between passes gives other threads, such as the one that paints, a chance to
        // run.
        Thread.yield();
    }

    public void handleKey(int event) {
        // A match hidden by the phone: instead of state 2316 the menu items are turned off and
        // state 2318 is pushed so it can be returned to. The screen then switches to state 2313.
        // The match state was just popped, so nothing of it is left under the menu.
        if (paused && event == 2316) {
            paused = false;
            setMenuItems(false);
            push(2318);
            push(2313);
            return;
        }
        // The high byte of the code picks the handler: 0x900 codes go to step, 0x700 to
        // loadResources, 0x600 to handleLoadState and 0x500 to handleExitState, while 0x400 is the
        // timed wait and 0x300 waits for a key.
        switch (0xff00 & event) {
            default:
                break;
            case 2304:
                step(event);
                break;
            case 1792:
                loadResources(event);
                break;
            case 1536:
                handleLoadState(event);
                break;
            case 1280:
                handleExitState(event);
                break;
            case 1024:
                // Re-enters the same state on every pass until the current time, as recorded by
                // tickTimer in baseTime, reaches deadlineMillis.
                if (baseTime < deadlineMillis) {
                    push(1024);
                }
                break;
            case 768:
                // Stays on 768 until a key event is queued; pollKey consumes that event here.
                // restart pushes this state.
                if (pollKey() == 0) {
                    push(768);
                }
                break;
        }
    }

    public void handleLoadState(int screen) {
        switch (screen) {
            case 1536:
                // The 64-entry state array holds settings, team choices, tournament progress and
                // scores. It is saved and loaded as one record of 64 bytes.
                state = new int[0x40];

                // initRecordStore returns true only when it has just created the store. An
                // existing store is therefore read into state, and a new one is written from the
                // fresh state array.
                if (!initRecordStore(1, state.length)) {
                    readRecord(1, state, 0);
                } else
                {
                    writeRecord(1, state, 0);
                }
                push(1537);
                break;

            case 1537:
                dirtyFlags = 1;
                render();
                // Each pass draws the splash (flag 1) and busy-waits 100 ms. Once update has
                // counted more than 20 ticks the game moves on to loading, and introStep is reset
                // so that drawLogo draws on its first call.
                if (tickCount > 20) {
                    push(1792);
                    tickCount = 0;
                    introStep = 0;
                } else
                {
                    push(1537);
                    busyWait(100);
                }
                break;

            default:
                break;
        }
    }

    public void loadResources(int screen) {
        switch (screen) {
            case 1792:
                // 1792 goes straight to the full load in 1797.
                push(1797);
                break;
            case 1794:
                // Stepwise variant: each pass through 1794 advances the bar one step and comes
                // back through 1793. When loadStep reaches loadStepCount it queues 1797 together
                // with a one-second wait.
                loadStep++;
                progressValue = loadStep;
                dirtyFlags = 4;
                advanceProgress();
                if (loadStep < loadStepCount) {
                    push(1793);
                    break;
                }
                push(1797);
                scheduleWait(1000L);
                break;
            case 1797: {
                DataInputStream stream = null;
                try {
                    // Setting loadPhase to 0 or more turns on advanceProgress, which does nothing
                    // while loadPhase stays at its initial -1. progressMax is the number of
                    // steps the progress bar treats as complete.
                    loadPhase = 0;
                    progressMax = 33;
                    progressValue = 0;
                    dirtyFlags = 2;
                    render();
                    try {
                        loadImage(0, 0);
                        dirtyFlags = 2;
                        render();
                        // Seventeen palettes of 196 bytes each, in file order, become
                        // paletteData[0..16].
                        stream = new DataInputStream(getClass().getResourceAsStream("/palData.bin"));
                        for (int i = 0; i < 17; i++) {
                            stream.read(paletteData[i], 0, 196);
                        }
                        stream.close();
                        System.gc();
                        stream = new DataInputStream(getClass().getResourceAsStream("/curSorColor.bin"));
                        for (int i = 0; i < 24; i++) {
                            // readByte is signed (-128..127), so adding 128 stores each channel as
                            // 0..255. The 24 colours fill palette, which is used for highlights
                            // and trail dots.
                            int red = stream.readByte() + 128;
                            int green = stream.readByte() + 128;
                            int blue = stream.readByte() + 128;
                            palette[i] = rgb(red, green, blue);
                        }
                        stream.close();
                        stream = new DataInputStream(getClass().getResourceAsStream("/formation.bin"));
                        for (int i = 0; i < 800; i++) {
                            // 800 shorts, read as eight formation blocks of 100.
                            formationData[i] = stream.readShort();
                        }
                        stream.close();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/kickTable.bin"));
                        for (int i = 0; i < kickTableRows; i++) {
                            kickCol = 0;
                            while (kickCol < 33) {
                                // The same +128 bias as the colours, so table values run 0..255.
                                kickTable[i][kickCol] = (short) (stream.readByte() + 128);
                                kickCol++;
                            }
                        }
                        stream.close();
                        stream = new DataInputStream(getClass().getResourceAsStream("/lineOff.bin"));
                        int lineCount = 132;
                        // 132 shorts. Entries 0..63 are eight 8-value records of pitch pieces
                        // drawn from sprites[11], and 64..131 are 17 four-value line records for
                        // drawGridLines.
                        lineOffsets = new short[lineCount];
                        for (int i = 0; i < lineCount; i++) {
                            lineOffsets[i] = stream.readShort();
                        }
                        stream.close();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/sin.bin"));
                        for (int i = 0; i < 256; i++) {
                            // 256 sine values, read by sinAt and cosAt.
                            sinTable[i] = stream.readShort();
                        }
                        stream.close();
                        System.gc();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/chrTable.bin"));
                        int chrSize = 1312;
                        chrTable = new byte[chrSize];
                        // 1312 bytes: 164 records of eight bytes, addressed through cellTable.
                        stream.read(chrTable, 0, chrSize);
                        stream.close();
                        advanceProgress();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/tourTeam.bin"));
                        int teamCount = 9;
                        tourTeams = new byte[teamCount];
                        // Nine team ids. State 2306 builds the tournament's opponent list from
                        // them.
                        stream.read(tourTeams, 0, teamCount);
                        stream.close();
                        stream = new DataInputStream(getClass().getResourceAsStream("/uniformCol.bin"));
                        int colorSize = 16;
                        uniformColors = new byte[colorSize];
                        // Two kit colour values for each of the eight teams, indexed team * 2 +
                        // kit. The kit screen compares them to switch away from a clash.
                        stream.read(uniformColors, 0, colorSize);
                        stream.close();
                        // Both halves of the table get the same ratio values.
                        for (int i = 1; i < 128; i++) {
                            angleTable[i] = sinAt(i) * 100 / cosAt(i);
                            angleTable[128 + i] = sinAt(i) * 100 / cosAt(i);
                        }
                        System.gc();
                        advanceProgress();
                        // No audio is loaded in this loop. It only advances the progress bar once
                        // per entry in soundPaths, so that the bar's total keeps matching
                        // progressMax.
                        for (int i = 0; i < soundPaths.length; i++) {
                            progressValue++;
                            dirtyFlags = 2;
                            render();
                        }
                        // These seven images bring the count to 33: six earlier advanceProgress
                        // calls, plus 20 sound steps, plus these 7. The bar therefore ends exactly
                        // at 100%.
                        for (int i = 0; i < 7; i++) {
                            loadImage(3 + i, 3 + i);
                            advanceProgress();
                        }
                        for (int i = 0; i < 9; i++) {
                            // Leaves slots 0..2 at 0, 3..4 at -1 and 5..8 at 1; see teamSlots.
                            teamSlots[i] = 1;
                            if (i < 3) {
                                teamSlots[i] = 0;
                            } else if (i < 5) {
                                teamSlots[i] = -1;
                            }
                        }
                        // state[52..55] cache which palette sheet is loaded. -1 matches no image
                        // index, so the team screens build their sheets on first use.
                        state[52] = -1;
                        state[53] = -1;
                        state[54] = -1;
                        state[55] = -1;
                        // Loading is done; move on to the title screen.
                        push(2304);
                        clearKeys();
                        break;
                    } catch (Exception e1) {
                        try {
                            if (stream != null) {
                                stream.close();
                                stream = null;
                            }
                        } catch (Exception e2) {}
                        // Any failure while loading shows the error dialog from saveProgress. Both
                        // of its choices lead to state 2334, which ends the MIDlet.
                        saveProgress();
                        break;
                    }
                } catch (Exception e1) {
                    break;
                }
            }
            // Keeps redrawing the loading screen until update has played a requested sound and
            // counted it in soundPlayCount.
            case 1798:
                dirtyFlags = 2;
                render();
                if (0 == soundPlayCount) {
                    push(1798);
                }
                break;
            default:
                break;
        }
    }

    public void advanceProgress() {
        if (0 <= loadPhase) {
            // Each call is one of the progressMax steps. The bar is redrawn at once, so loading
            // shows progress between file reads.
            progressValue++;
            dirtyFlags = 2;
            render();
        }
    }

    static void setFlag(int flag) {
        // The flag is added only when its bit is clear, so calling this more than once acts like a
        // bitwise OR and never carries into another bit. This assumes flag is a single bit.
        if ((dirtyFlags & flag) == 0) {
            dirtyFlags += flag;
        }
    }

    public void handleExitState(int screen) {
        switch (screen) {
            default:
                break;
            case 1280:
                // Index 1 makes that side count as disabled; see selectCommands.
                selectCommands(0, 1);
                push(1281);
                // Moves on to 1281 after a two-second timed wait.
                scheduleWait(2000L);
                break;
            case 1281:
                push(1282);
                // restart clears the key queue and pushes 768, the wait for any key, alongside
                // 1282, which ends the MIDlet.
                restart();
                selectCommands(0, 1);
                break;
            case 1282:
                midlet.notifyDestroyed();
                break;
        }
    }

    public static int rnd(int n) {
        // Takes 20 random bits (0..1048575), multiplies them by n and keeps the part above bit 20,
        // giving 0..n-1. Example: n 5 with bits 0x80000 gives (524288 * 5) >> 20 = 2. The product
        // stays in int range for n up to 2048.
        return ((rnd.nextInt() & 0xfffff) * n) >> 20;
    }

   static int counter;
   static int originX = 0;
   static boolean pendingReset = false;
   static int blinkPhase = 0;
   /**
    * Frame of frameData the ball is currently shown at. advanceFrame advances it, and resetState
    * and simulateTrajectory set it back to 0.
    */
   static int pathIndex = 0;
   /**
    * Last frame filled by simulateTrajectory; advanceFrame clamps pathIndex to it.
    */
   static int pathEnd = 0;
   /**
    * Ground-contact points of the current path in fixed point, filled in order by
    * simulateTrajectory. hitFrame holds the matching frame numbers.
    */
   static int[] hitX = new int[64];
   static int[] hitY = new int[64];
   /**
    * Next contact the game is looking at, and the number of contacts in the path.
    */
   static int hitIndex = 0;
   static int hitTotal = 0;
   /**
    * True while side 0's charge key is held in open play; in step it turns on charging.
    */
   static boolean moveLocked;
   static boolean jumping;
   static boolean charging;
   /**
    * Per side: when set, the side's actor kicks the ball on its next touch instead of dribbling.
    */
   static boolean[] hasTarget = {false, false};
   /**
    * Unit that touched the ball last, or -1. lastKicker / 12 gives its side.
    */
   static int lastKicker = -1;
   /**
    * Per-unit top step for buildSpeedEnvelope. It is set at match start from the formation's first
    * short plus rnd(5).
    */
   static int[] channelMaxStep = new int[24];
   /**
    * Ticks before a unit is given a new target. At zero or below, updateTarget and
    * buildSpeedEnvelope run for it.
    */
   static int[] playerWait = new int[24];
   /**
    * Unit taking the current restart, and its partner at kick-off; -1 when there is none.
    */
   static int taker = -1;
   static int supporter = -1;
   /**
    * Screen that the help pages return to.
    */
   static int returnScreen;
   /**
    * Number of help images loaded into sprites[1..].
    */
   static int slotCount = 2;
   /**
    * Ticks spent on the champion screen; its confirm key is accepted only after 80.
    */
   static int idleTicks;
   static int level;
   static int status;
   /**
    * Copied over per-unit step tables and drawOrder to clear them before they are refilled.
    */
   static final int[] baseEnvelope = new int[256];
   /**
    * For each side, the three units nearest the current target point, as chosen by
    * sortUnitsByDistance.
    */
   static int[][] nearestUnits = new int[2][3];
   /**
    * Per side, which of the three nearestUnits entries is the side's actor.
    */
   static int[] nearestIndex = new int[2];
   /**
    * classifyPosition code of the ball, updated on every advanceFrame.
    */
   static int ballZone;
   /**
    * Replay cursor into replayFrames, and the last valid position in it.
    */
   static int replayPos = 0;
   static int replayLast = 0;
   static int loopCount = 0;
   static int auxIndex;
   static int waitCount = 0;
   /**
    * True while a match is loaded. The menu's back key then resumes it, and the options screen
    * hides the initialise row.
    */
   static boolean hasSavedData;
   /**
    * When set, paint clears the display and centres the back buffer.
    */
   static boolean fullscreen;

   /**
    * Screen state machine run once per tick: each case handles one screen, and most end by calling
    * push with the next (or the same) screen so the loop re-enters here on the following
    * tick.
    */
   public void step(int screen) {
      switch (screen) {
         case 2304:
            // The logo image is no longer needed once the title shows.
            sprites[0] = null;

            // Frees the recoloured match sheets of slots 1..8 (indices 4..34). Only slot 0, which
            // the team screens use, is kept.
            for (int slot = 1; slot < 9; slot++) {
               paletteImages[slot * 4 + 0] = null;
               paletteImages[slot * 4 + 1] = null;
               paletteImages[slot * 4 + 2] = null;
            }

            System.gc();
            // Persists the state array as record 1.
            saveState(20, 44);
            // Flag 16 draws the title screen.
            dirtyFlags = 16;
            playSound(0, 0);
            this.push(2305);
            this.clearKeys();
            // From here on, paint clears the display and draws the command bar.
            fullscreen = true;
            showOverlay = true;
            break;
         case 2305: {
            this.selectCommands(7, 4);
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               // Toggles state[22] between 0 and 1; when it becomes 1 (sound off) the four tracks
               // are stopped. The same toggle block recurs in most interactive screens so the key
               // works everywhere.
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }

               saveState(20, 3);
            }

            // 0x300020 covers fire, the key mapped from code -6 and key 5. Any of them opens the
            // menu with the title-screen items.
            if ((keys & 3145760) != 0) {
               this.setMenuItems(true);
               this.push(2318);
            } else if ((keys & 4194304) != 0) {
               // The key mapped from code -7 asks to quit. The dialog goes to 2334 on confirm and
               // back to 2304 on cancel.
               showMessage("", promptStrings[2], 1, font, 2334, 2304);
            } else {
               // No key: redraw the title and stay here.
               dirtyFlags = 16;
               this.push(2305);
            }
            break;
         }
         case 2306:
         case 2307: {
            // phase selects the slot being edited, state[24 + phase]. The championship uses phase
            // 0 only; a friendly uses 2 on screen 2306 and 3 on screen 2307 for the second team.
            phase = screen - 2306 + state[23] * 2;
            this.selectCommands(2, 3);
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            if ((keys & 3145760) != 0) {
               if (state[23] == 0) {
                  int count = 0;

                  // Builds the opponent list in state[30..] from the nine entries of tourTeams,
                  // skipping the one equal to state[24]; entries land packed from state[30] in the
                  // order found.
                  for (int team = 0; team < 9; team++) {
                     if (state[24] != tourTeams[team]) {
                        state[30 + count] = tourTeams[team];
                        count++;
                     }
                  }

                  // The first round starts in 2308 with the opponent list just built.
                  this.push(2308);
               } else if (screen == 2306) {
                  // In a friendly, confirming the first team moves on to picking the second, with
                  // the current second team's formation loaded for side 1.
                  this.push(2307);
                  this.loadFormation(1, state[27]);
               } else {
                  // state[28] is the kit screen's cursor and state[51] its kit swap; both start at
                  // 0.
                  state[28] = 0;
                  state[51] = 0;
                  this.push(2309);
               }
            } else if ((keys & 4194304) != 0) {
               // Back from the first team returns to the menu; back from the second team returns
               // to the first.
               if (screen == 2306) {
                  this.push(2318);
               } else {
                  this.push(2306);
               }
            } else {
               // Teams are shown two per row (see render), so up and down move by 2 and left and
               // right by 1.
               if ((keys & 131076) != 0) {
                  state[24 + phase] -= 2;
               } else if ((keys & 524544) != 0) {
                  state[24 + phase] += 2;
               } else if ((keys & 65552) != 0) {
                  state[24 + phase]--;
               } else if ((keys & 262208) != 0) {
                  state[24 + phase]++;
               }

               // Wraps the slot into 0..7. Example: 0 minus 2 gives -2, which becomes 6.
               while (state[24 + phase] < 0) {
                  state[24 + phase] = state[24 + phase] + 8;
               }

               state[24 + phase] = state[24 + phase] % 8;
               // The home sheet uses palette team * 2, the first kit. state[52] caches it, so the
               // sheet is rebuilt only when the choice changes.
               int homeImage = state[24 + state[23] * 2] * 2;
               if (homeImage != state[52]) {
                  this.loadPaletteImage(0, 16, homeImage);
                  state[52] = homeImage;
               }

               if (0 < state[23]) {
                  int awayImage = state[27] * 2;
                  if (awayImage != state[53]) {
                     this.loadPaletteImage(1, 16, awayImage);
                     state[53] = awayImage;
                  }
               }

               // phase % 2 is 0 for the home slot and 1 for the away slot, so the edited team's
               // formation fills the matching side.
               this.loadFormation(phase % 2, state[24 + phase]);
               // 64 is one of the team-screen bits in render's 832 test.
               dirtyFlags = 64;
               this.push(screen);
            }
            break;
         }
         case 2308:
            // state[29] is the round. A negative opponent entry ends the tournament and moves to
            // the champion screen 2327, with image 9 loaded.
            if (state[30 + state[29]] < 0) {
               this.push(2327);
               idleTicks = 0;
               this.loadImage(9, 9);
               System.gc();
               this.playSound(0, 12);
               this.clearKeys();
               break;
            }

            state[28] = 0;
            state[51] = 0;
            // The round's opponent becomes the second team, and execution continues into case 2309
            // as that screen.
            state[25] = state[30 + state[29]];
            this.loadFormation(1, state[25]);
            screen = 2309;
         case 2309:
         case 2310: {
            // phase 4 makes render draw the start/kit menu instead of the team grid.
            phase = 4;
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            if (screen == 2309) {
               // With the cursor on the kit row, confirm flips state[51]: 1 becomes 0, while 0
               // goes to -1 and is then set to 1.
               if (state[28] == 1 && (keys & 3145760) != 0 && --state[51] < 0) {
                  state[51] = 1;
               }

               blinkPhase = 0;
            } else {
               blinkPhase = 8;
            }

            // Mid-tournament (round above 0), the back key alone opens the menu instead of going
            // back to team selection. keys is compared with ==, so only that single key counts.
            if (screen == 2309 && state[23] == 0 && 0 < state[29]) {
               this.selectCommands(2, 3);
               if (keys == 4194304) {
                  hasSavedData = false;
                  this.setMenuItems(true);
                  this.push(2318);
                  break;
               }
            } else {
               this.selectCommands(2, 3);
               if (keys == 4194304) {
                  if (screen == 2310) {
                     // Two push calls in a row are used here and below; the order of the pair
                     // is kept as in the rest of the method (target screen first, then the loading
                     // screen 2312 or 2313).
                     this.push(2316);
                     this.push(2312);
                     pendingReset = true;
                  } else {
                     this.push(2306);
                     saveState(20, 3);
                  }
                  break;
               }
            }

            // Up and down move the cursor between the two rows, wrapping at either end.
            if ((keys & 131076) != 0) {
               state[28]--;
               if (state[28] < 0) {
                  state[28] = 1;
               }
            } else if ((keys & 524544) != 0) {
               state[28]++;
               if (state[28] > 1) {
                  state[28] = 0;
               }
            }

            // state[51] picks which image of each pair the home side uses and the away side gets
            // the other one; if uniformColors says the two resolve to the same value, the away side
            // switches to the same parity as home instead.
            int homeImage = state[24 + state[23] * 2] * 2 + state[51];
            // Example: home team 3 with state[51] 0 gives homeImage 6, and away team 5 gives 11,
            // or 10 if uniformColors[6] equals uniformColors[11].
            int awayImage = state[25 + state[23] * 2] * 2 + 1 - state[51];
            if (uniformColors[homeImage] == uniformColors[awayImage]) {
               awayImage = state[25 + state[23] * 2] * 2 + state[51];
            }

            if (homeImage != state[52]) {
               this.loadPaletteImage(0, 16, homeImage);
               state[52] = homeImage;
            }

            if (awayImage != state[53]) {
               this.loadPaletteImage(1, 16, awayImage);
               state[53] = awayImage;
            }

            // Confirm on the start row: 2310 returns to a running match, while 2309 stops all four
            // tracks and starts a new match in 2314. Either path goes through the loading screen
            // 2312.
            if ((keys & 3145760) != 0 && state[28] == 0) {
               pendingReset = true;
               if (screen == 2310) {
                  this.push(2316);
                  this.push(2312);
               } else {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
                  this.push(2314);
                  this.push(2312);
               }
            } else {
               // 256 is the kit-screen bit of render's 832 group.
               dirtyFlags = 256;
               this.push(screen);
            }
            break;
         }
         case 2312:
            this.selectCommands(0, 1);
            // 2048 draws the plain loading text while the images load.
            dirtyFlags = 2048;
            this.render();

            // Frees the menu sheets 6..9 before loading the match sheets 10..16.
            for (int slot = 0; slot < 4; slot++) {
               sprites[6 + slot] = null;
               System.gc();
            }

            // A fresh match or a resume saves the state array once.
            if (pendingReset) {
               saveState(20, 3);
               pendingReset = false;
            }

            for (int slot = 0; slot < 7; slot++) {
               this.loadImage(10 + slot, 10 + slot);
            }

            this.clearKeys();
            // Marks a match as loaded, for the menu's back key and the options screen.
            hasSavedData = true;
            break;
         case 2313:
            dirtyFlags = 2048;
            this.selectCommands(0, 1);
            this.render();

            // The reverse of 2312: drops the match sheets 10..16 and reloads the menu sheets 6..9.
            for (int slot = 0; slot < 7; slot++) {
               sprites[10 + slot] = null;
               System.gc();
            }

            for (int slot = 0; slot < 4; slot++) {
               this.loadImage(6 + slot, 6 + slot);
            }

            this.clearKeys();
            break;
         case 2314:
            dirtyFlags = 2048;

            // Clears state[38..49]: the two goal totals at 38 and 39 and the per-period pairs from
            // 40 on.
            for (int slot = 0; slot < 12; slot++) {
               state[38 + slot] = 0;
            }

            // Fixed entries beyond the 24 unit slots (25..30) hold offsets around ±halfLength;
            // with halfLength 600 they are ±680, -605/675 and ±605.
            screenY[26] = -(halfLength + 80);
            screenY[27] = halfLength + 80;
            screenY[25] = -(halfLength + 10 - 5);
            screenY[28] = halfLength + 80 - 5;
            screenY[29] = -(halfLength + 5);
            screenY[30] = halfLength + 5;
            period = 0;

            // Slots 0..10 are the home side and 12..22 the away side; slot 11 and 23 are skipped
            // by the unit loops below (unit % 12 != 11). Each value is the first formationData
            // entry of that side's block (100 shorts per selection) plus a random 0..4 term from
            // rnd(5).
            for (int player = 0; player < 11; player++) {
               channelMaxStep[player] = formationData[state[24 + state[23] * 2] * 100 + 0] + rnd(5);
               channelMaxStep[player + 12] = formationData[state[25 + state[23] * 2] * 100 + 0] + rnd(5);
            }

            // Eight sheets, palette-image indices 0..31. Variant +0 uses the home palette
            // state[52], +1 the away palette state[53] and +2 palette 16, and teamSlots decides
            // which variants each sheet needs.
            for (int slot = 0; slot < 8; slot++) {
               // teamSlots[slot] of zero loads all three palette images; positive loads only the
               // first two, negative only the third.
               if (0 <= teamSlots[slot]) {
                  this.loadPaletteImage(slot * 4 + 0, 16 + slot, state[52]);
                  this.loadPaletteImage(slot * 4 + 1, 16 + slot, state[53]);
               }

               if (0 >= teamSlots[slot]) {
                  this.loadPaletteImage(slot * 4 + 2, 16 + slot, 16);
               }
            }
         // 2315 also starts the second period; 2324 pushes it after half time.
         case 2315:
            resetState(0, 0, 0);
            setMessage(-1);
            // Each period spans 900 ticks: with period 1 the window is 900..1800.
            minStateTicks = 900 * (period + 1);
            stateTicks = 900 * period;
            lastKicker = -1;
            // Picks both sides' first actors around the centre spot.
            sortUnitsByDistance(0, 0);

            for (int slot = 0; slot < 4; slot++) {
               // Both smoothing stages of the camera start at the same corner, -120 and -140 (half
               // of 240 and 280), so the view begins centred on the origin.
               cameraPos[0 + slot] = -120;
               cameraPos[4 + slot] = -140;
            }

            actorState[0] = 192;
            // Mode 0 lines the players up off the pitch in updateSetPiece on the next tick.
            gameMode = 0;
            // Slot 3 plays once; the other slots loop.
            this.playSound(3, 19);
            this.push(2316);
            break;
         default:
            break;
         case 2316: {
            // 4096 draws the pitch, and hideNotify checks this bit to pause a match.
            dirtyFlags = 4096;
            boolean wasLocked = moveLocked;
            int changed = 0;
            // heldKeys is the single held-key bit and keys is one queued event. repeatKeys is
            // non-zero only for a quick second press of the same key.
            int heldKeys = this.getKeyMask();
            int keys = this.pollKey();
            int repeatKeys = this.updateRepeatKey(keys, 3);
            // Any further queued events are dropped, so one event is handled per tick.
            this.clearKeys();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            // Free camera mode, never enabled
            if (0 != 0) {
               this.updateSetPiece(keys);
               stateTicks = 0;
               if (0 <= messageIndex) {
                  slideTimer++;
                  messageSlideX = (120 - messageWidth / 2 + messageSlideX) / 2;
                  if (10 < slideTimer) {
                     setMessage(-1);
                  }
               }

               int moveX = ballX;
               int moveY = ballY;
               if ((keys & 2097152) != 0) {
                  this.push(2310);
                  this.push(2313);
                  this.clearKeys();
                  break;
               }

               if ((keys & 1048576) != 0) {
                  for (int unit = 0; unit < 24; unit++) {
                     if (unit % 12 != 11) {
                        playerWait[unit] = 0;
                     }
                  }
               }

               if ((keys & 131072) != 0) {
                  moveY -= 10240;
               }

               if ((keys & 524288) != 0) {
                  moveY += 10240;
               }

               if ((keys & 65536) != 0) {
                  moveX -= 10240;
               }

               if ((keys & 262144) != 0) {
                  moveX += 10240;
               }

               resetState(moveX, moveY, 0);
               actorState[4] = -1;
               actorState[5] = -1;

               for (int unit = 0; unit < 24; unit++) {
                  if (unit % 12 != 11) {
                     if (0 >= playerWait[unit]) {
                        updateTarget(unit, moveX, moveY);
                        buildSpeedEnvelope(unit);
                     }

                     this.moveUnit(unit);
                  }
               }
            } else if (gameMode == 7) {
               // Replay view (mode 7): each tick reads one recorded frame back into the units and
               // the ball.
               this.selectCommands(0, 5);
               trailHead = replayPos;

               for (int player = 0; player < 11; player++) {
                  // Playback reads a recorded frame: each unit owns a 600-int block in fieldBuffer
                  // (x at +0, y at +100, cell at +300, frame at +400, anim at +500) offset by
                  // replayFrames[replayPos]; block data for the view starts at 6600.
                  int offset = 600 * player + replayFrames[replayPos];
                  frameIndex[player] = fieldBuffer[400 + offset];
                  posX[player] = fieldBuffer[0 + offset] << 10;
                  posY[player] = fieldBuffer[100 + offset] << 10;
                  cellTable[player][frameIndex[player] + 0] = fieldBuffer[300 + offset];
                  frameIndex[player + 12] = 0;
                  int awayOffset = 600 * (player + 12) + replayFrames[replayPos];
                  frameIndex[player + 12] = fieldBuffer[400 + awayOffset];
                  posX[player + 12] = fieldBuffer[0 + awayOffset] << 10;
                  posY[player + 12] = fieldBuffer[100 + awayOffset] << 10;
                  cellTable[player + 12][frameIndex[player + 12] + 0] = fieldBuffer[300 + awayOffset];
               }

               // The crowd animation offset is replayed too.
               animOffset = fieldBuffer[500 + replayFrames[replayPos]];
               resetState(
                  fieldBuffer[6600 + replayFrames[replayPos]] << 10, fieldBuffer[6700 + replayFrames[replayPos]] << 10, fieldBuffer[6800 + replayFrames[replayPos]]
               );
               // The recorded ball frame number drives render's ball sprite, which uses frame % 4.
               frameData[1536] = fieldBuffer[6900 + replayFrames[replayPos]];
               // 0x500020 covers the key from code -7, fire and 5, and any of them ends the
               // replay. lastSide is the side that scored, so the other side's units 22/21 or 10/9
               // take the kick-off in mode 2.
               if ((keys & 5242912) != 0) {
                  gameMode = 2;
                  this.playSound(0, 3);
                  resetState(0, 0, 0);
                  if (lastSide == 0) {
                     taker = 22;
                     supporter = 21;
                  } else {
                     taker = 10;
                     supporter = 9;
                  }

                  animOffset = 0;
                  animPhase = 0;
               }
            } else {
               moveLocked = false;
               // Open play. The command labels and shotType depend on the ball's zone: 10 and 12
               // are the wide zones at the negative end (see classifyPosition); otherwise the
               // ball's half decides.
               if (gameMode == 15) {
                  int shotType;
                  if (ballZone != 10 && ballZone != 12) {
                     if (ballY <= 0) {
                        this.selectCommands(6, 9);
                        shotType = 1;
                     } else {
                        this.selectCommands(6, 11);
                        shotType = 3;
                     }
                  } else {
                     this.selectCommands(6, 10);
                     shotType = 2;
                  }

                  // 0x100020, fire or 5 held, means charging.
                  if ((heldKeys & 1048608) != 0) {
                     moveLocked = true;
                  }

                  // 0x400208 covers the key from code -7 and keys 3 and 9. It picks the shot type
                  // and sets the kick deadline actorState[10] to 20.
                  if ((keys & 4194824) != 0) {
                     actorState[12] = shotType;
                     actorState[10] = 20;
                  }
               }

               this.updateSetPiece(keys);
               if (0 <= messageIndex) {
                  slideTimer++;
                  messageSlideX = (120 - messageWidth / 2 + messageSlideX) / 2;
                  if (10 < slideTimer) {
                     setMessage(-1);
                  }
               }

               int targetX;
               int targetY;
               // While ground contacts remain on the ball's path, the next one is where units
               // head.
               if (hitIndex < hitTotal) {
                  targetX = hitX[hitIndex];
                  targetY = hitY[hitIndex];
               } else {
                  // Without queued hit points the target is the frame four ahead of pathIndex, capped
                  // at pathEnd; frameData holds x at 0.. and y at 256...
                  int frame = pathIndex + 4;
                  if (frame > pathEnd) {
                     frame = pathEnd;
                  }

                  targetX = frameData[0 + frame];
                  targetY = frameData[256 + frame];
               }

               int previousSelection = actorState[4];
               sortUnitsByDistance(targetX, targetY);
               // Toggles the controlled unit between the first two nearestUnits entries.
               if ((keys & 130) != 0 && (gameMode == 15 || 16 <= gameMode && 12 <= taker)) {
                  if (0 < nearestIndex[0]) {
                     nearestIndex[0] = 0;
                  } else {
                     nearestIndex[0] = 1;
                  }

                  actorState[4] = nearestUnits[0][nearestIndex[0]];
               }

               // A new actor drops the old actor's charge and kick flags.
               if (previousSelection != actorState[4]) {
                  changed = 1;
                  moveLocked = false;
                  wasLocked = false;
                  hitFlags[0] = false;
                  hasTarget[0] = false;
                  actorState[2] = 0;
                  // When unit 0 becomes the actor, its aim angle is set to 0.
                  if (actorState[4] == 0) {
                     actorState[0] = 0;
                  }
               }

               updateBounds();
               // Below mode 14 the ball is dead, so both sides' charge, aim and kick flags are
               // cleared.
               if (14 > gameMode) {
                  wasLocked = false;
                  moveLocked = wasLocked;
                  jumping = wasLocked;
                  charging = wasLocked;

                  for (int side = 0; side < 2; side++) {
                     actorState[8 + side] = 0;
                     hitFlags[side] = false;
                     hasTarget[side] = false;
                     actorState[2 + side] = 0;
                  }
               } else {
                  // In play, keys turn side 0's aim, and actorState[6] takes the nearest teammate
                  // within 300 along that aim, or -1.
                  actorState[0] = this.computeMoveAngle(actorState[0], heldKeys, repeatKeys);
                  actorState[6] = findTeammate(actorState[4], 300);
               }

               // The key mapped from -6 pauses: the music stops and the menu opens for a running
               // match, with the menu images loaded first through 2313.
               if ((keys & 2097152) != 0) {
                  this.stopMusic();
                  this.setMenuItems(false);
                  this.push(2318);
                  this.push(2313);
                  this.clearKeys();
                  break;
               }

               if (gameMode == 15) {
                  // Side 1 is run by decideTeamAction; side 0's kicks come from the keys handled
                  // below.
                  decideTeamAction(1, targetX, targetY);
                  boolean holding = false;
                  charging = false;
                  // Charging happens while moveLocked is set; a fresh lock sets changed, so the
                  // counters restart below.
                  if (moveLocked) {
                     charging = true;
                     if (!wasLocked) {
                        changed = 1;
                     }
                  } else if (0 < actorState[2]) {
                     holding = true;
                  }

                  if (changed != 0) {
                     actorState[12] = 0;
                     if (!moveLocked) {
                        actorState[8] = 0;
                     }

                     actorState[10] = 0;
                     actorState[2] = 0;
                  }

                  if (0 < actorState[12]) {
                     charging = false;
                     holding = true;
                  }

                  // The charge grows by 4 per tick up to 20, and the deadline actorState[10]
                  // follows as charge / 2 + 20. After 5 ticks they are 20 and 30.
                  if (charging) {
                     actorState[2] += 4;
                     if (20 < actorState[2]) {
                        actorState[2] = 20;
                     }

                     actorState[10] = actorState[2] / 2 + 20;
                  }

                  // actorState[8] counts ticks. Once it passes the deadline, the shot type, charge
                  // and deadline are dropped, and so is the tick count unless the key is still
                  // held.
                  if (actorState[10] < actorState[8]) {
                     actorState[12] = 0;
                     if (!moveLocked) {
                        actorState[8] = 0;
                     }

                     actorState[10] = 0;
                     actorState[2] = 0;
                  }

                  hasTarget[0] = false;
                  // Armed flags for side 0: hasTarget[0] lets advanceFrame turn the next touch
                  // into a kick, and hitFlags[0] turns the charge bar red.
                  if (holding) {
                     hasTarget[0] = true;
                     hitFlags[0] = true;
                  } else {
                     hitFlags[0] = false;
                  }

                  actorState[8]++;
               }

               for (int unit = 0; unit < 24; unit++) {
                  if (unit % 12 != 11) {
                     // Units tied to an actorState selection are refreshed every tick; others
                     // count playerWait down and are retargeted only when it reaches zero or
                     // below.
                     if (unit != actorState[4] && unit != actorState[5] && unit != actorState[6] && unit != actorState[7]) {
                        playerWait[unit]--;
                     } else {
                        playerWait[unit] = 0;
                     }

                     if (0 >= playerWait[unit]) {
                        updateTarget(unit, targetX, targetY);
                        buildSpeedEnvelope(unit);
                     }

                     this.moveUnit(unit);
                  }
               }

               // Moves the ball to the next path frame and resolves touches, restarts and goals.
               advanceFrame();
            }

            // Fixed-point positions shift down by 10 to world units. The parked units 11 and 23
            // are included and get far-off values.
            for (int player = 0; player < 12; player++) {
               screenX[player + 0] = posX[player] >> 10;
               screenY[player + 0] = posY[player] >> 10;
               screenX[player + 12] = posX[player + 12] >> 10;
               screenY[player + 12] = posY[player + 12] >> 10;
            }

            screenX[24] = ballX >> 10;
            screenY[24] = ballY >> 10;
            // Insertion sort of the draw order by screen y
            System.arraycopy(baseEnvelope, 0, drawOrder, 0, drawOrder.length - 1);
            int position = 0;

            for (int item = 0; item < drawOrder.length - 1; item++) {
               position = 0;

               while (position < item) {
                  // Inserts item before the first already placed entry with a larger
                  // screenY; equal values keep earlier items first, so ties keep index
                  // order.
                  if (screenY[drawOrder[position]] > screenY[item]) {
                     System.arraycopy(drawOrder, position, drawOrder, position + 1, item - position);
                     drawOrder[position] = item;
                     break;
                  }

                  position++;
               }

               if (position == item) {
                  drawOrder[position] = item;
               }
            }

            // Before kick-off the camera watches the line-up at x 400, or -400 in odd periods,
            // where mode 0 places the players.
            if (gameMode <= 1) {
               if (period % 2 == 0) {
                  clampView(400, 0);
               } else {
                  clampView(-400, 0);
               }
            } else if (12 == gameMode) {
               // Divides lastKicker by 12 to get its side; lastKicker is set to -1 elsewhere, and -1 /
               // 12 is 0 in Java, so side 0 matches while no aim is set.
               if (lastSide == lastKicker / 12) {
                  clampView(posX[lastKicker] >> 10, posY[lastKicker] >> 10);
               }
            } else if (gameMode == 7) {
               cameraPos[2] = fieldBuffer[7000 + replayFrames[replayPos]];
               cameraPos[6] = fieldBuffer[7100 + replayFrames[replayPos]];
               // Replay advances one recorded frame per tick and wraps to 0 after replayLast,
               // counting completed loops.
               replayPos++;
               if (replayPos > replayLast) {
                  replayPos = 0;
                  loopCount++;
               }
            } else {
               // Otherwise the camera follows the ball.
               clampView(ballX >> 10, ballY >> 10);
            }

            // Open play and the goal modes 10 and 11 are recorded, so a replay ends on the goal.
            if (gameMode == 15 || gameMode == 10 || gameMode == 11) {
               recordSample();
            }

            // Mode 9 ends a period. After the second it goes to full time (2326), after the first
            // to half time (2324); either runs after the menu images reload in 2313.
            if (gameMode == 9) {
               period++;
               if (1 < period) {
                  this.push(2326);
                  this.playSound(0, 6);
                  // showHint is false only for a championship match the home side won or drew, in
                  // which case 2326 continues the tournament; a draw there replays the same round.
                  if (0 >= state[23] && state[38] >= state[39]) {
                     showHint = false;
                  } else {
                     showHint = true;
                  }

                  // The team sheets of slots 1..8 are freed before the results screen.
                  for (int slot = 1; slot < 9; slot++) {
                     paletteImages[slot * 4 + 0] = null;
                     paletteImages[slot * 4 + 1] = null;
                     paletteImages[slot * 4 + 2] = null;
                  }

                  System.gc();
               } else {
                  this.playSound(0, 0);
                  this.push(2324);
               }

               this.push(2313);
               break;
            }

            this.push(2316);
            break;
         }
         case 2318:
            this.selectCommands(2, 3);
            // Sets the command pair once; 2319 then runs the menu on each tick.
            this.push(2319);
            break;
         case 2319: {
            int keys = this.pollKey();
            // finished means the options screen is showing.
            if (finished) {
               this.handleOptionKey(keys);
            } else {
               this.selectCommands(2, 3);
               // handleInput returns true when it has pushed another screen, in which case 2319
               // must not be pushed again.
               if (this.handleInput(keys, screen)) {
                  break;
               }
            }

            // 1024 draws the menu or the options screen.
            dirtyFlags = 1024;
            this.push(2319);
            break;
         }
         case 2324: {
            int keys = this.pollKey();
            this.selectCommands(5, 1);
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            // Confirm starts the second period: 2315 runs after the match images reload in 2312.
            if ((keys & 3145760) != 0) {
               this.push(2315);
               this.push(2312);
               this.clearKeys();
            } else {
               // Half-time results: bit 1048576 of render's 7340032 group.
               dirtyFlags = 1048576;
               this.push(2324);
            }
            break;
         }
         case 2326: {
            // showHint selects the quit-to-title commands here and the hint strips in render.
            if (showHint) {
               this.selectCommands(17, 1);
            } else {
               this.selectCommands(5, 1);
            }

            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            if ((keys & 3145760) != 0) {
               if (showHint) {
                  hasSavedData = false;
                  this.push(2304);
                  // The championship round count restarts when the tournament ends here.
                  if (state[23] == 0) {
                     state[29] = 0;
                  }
               } else {
                  // A draw leaves the round unchanged, so the same opponent is played again.
                  if (state[38] != state[39]) {
                     state[29]++;
                  }

                  this.push(2308);
               }

               System.gc();
               saveState(20, 44);
            } else {
               // Full-time variant of the results screen.
               dirtyFlags = 2097152;
               this.push(2326);
            }
            break;
         }
         case 2327: {
            // Commands appear and confirm works only after 80 ticks, at least 6.4 seconds at 80 ms
            // per tick.
            if (80 < idleTicks) {
               this.selectCommands(0, 1);
            } else {
               this.selectCommands(17, 1);
            }

            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            if (80 < idleTicks && (keys & 3145760) != 0) {
               this.push(2304);
               // Frees the champion image and resets the tournament.
               sprites[9] = null;
               state[29] = 0;
               hasSavedData = false;
               System.gc();
            } else {
               idleTicks++;
               // Champion variant of the results screen, which shows sprites[9].
               dirtyFlags = 4194304;
               this.push(2327);
            }
            break;
         }
         case 2331:
            // Frees sheets 7..9 while keeping 6, then loads the help images into
            // sprites[1..slotCount] if they are not loaded yet.
            for (int slot = 1; slot < 4; slot++) {
               sprites[6 + slot] = null;
               System.gc();
            }

            if (sprites[1] == null) {
               for (int slot = 0; slot < slotCount; slot++) {
                  this.loadImage(1 + slot, 1 + slot);
               }

               System.gc();
            }

            // A new GameController runs the help pages, and execution continues into 2332.
            helpScreen = new GameController(this);
            this.clearKeys();
         case 2332: {
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, currentSound);
               if (state[22] == 1) {
                  this.stopTrack(0);
                  this.stopTrack(1);
                  this.stopTrack(2);
                  this.stopTrack(3);
               }
            }

            // States 1 and 4 are GameController's own. 4 ends help and returns to returnScreen
            // after the menu images reload.
            if (GameController.state == 1) {
               this.selectCommands(2, 3);
            } else {
               this.selectCommands(0, 3);
            }

            helpScreen.handleInput(keys);
            if (GameController.state == 4) {
               this.selectCommands(2, 3);
               this.push(returnScreen);
               this.push(2313);

               for (int slot = 0; slot < slotCount; slot++) {
                  sprites[1 + slot] = null;
               }

               helpScreen.reset();
               helpScreen = null;
               System.gc();
               break;
            }

            // 32768 draws the help page.
            dirtyFlags = 32768;
            this.push(2332);
            break;
         }
         case 2333: {
            // Dialog bit. render draws only the dialog box, so the earlier picture stays
            // underneath it in the back buffer.
            dirtyFlags = 268435456;
            int keys = this.pollKey();
            // Confirm goes to menuTarget; back returns to activeScreen with the saved command
            // pair.
            if ((keys & 3145760) != 0) {
               this.push(menuTarget);
            } else if ((keys & 4194304) != 0) {
               this.push(activeScreen);
               this.selectCommands(savedLeftCmdIndex, savedRightCmdIndex);
            } else {
               this.push(2333);
            }
            break;
         }
         case 2334:
            // 2334 pushes 2335 and then falls through, so both codes end the MIDlet.
            this.push(2335);
         case 2335:
            midlet.notifyDestroyed();
      }

      // Every pass through step ends with an 80 ms timed wait, so there are at most about 12.5
      // ticks a second.
      this.scheduleWait(80L);
      animPhase = animPhase % 60;
      // During the first 7 of every 60 ticks the crowd row animOffset moves 2 pixels and wraps at
      // 84, 14 pixels per 60 ticks. It is frozen during replays, which play back recorded offsets.
      if (animPhase < 7 && gameMode != 7) {
         animOffset += 2;
         if (84 <= animOffset) {
            animOffset = 0;
         }
      }

      animPhase++;
   }
    static int[] shotAngle = new int[10]; // shot angles
    static int[] shotPower = new int[10]; // shot powers
    static int[] shotLift = new int[10]; // shot lift values
    static int[] aimOffsets = new int[5]; // AI aim offset table
    static boolean reachedEdge = false; // set when the ball crosses a goal line low enough
    static int clearIndex;
    static int poseBias;
    static int nextPoseBias;
    static int[] hitFrame = new int[64]; // ground contact frame numbers
    static int hitPhase = 3;
    static int impactCol = 0;
    static int impactRow = 0;

    /**
     * Slots 1 and 2 record leaving past the left and right touchlines, 3 and 4 past the negative
     * and positive end lines, and 5 and 6 goals at those ends. Slot 0 copies the chosen event's
     * frame, and -1 means none.
     */
    static int[] eventFrames = new int[9]; // frame numbers for each event
    static int ballEvent = 0; // current event index into eventFrames
    static int sampleBudget = 0;
    /**
     * Frames since the last touch; a new touch needs more than 2.
     */
    static int kickCooldown = 10; // frame counter
    static int[] candDistance = new int[24]; // distances to the ball
    /**
     * Step each unit moved this frame, taken from its envelope, or 0 once it stopped. Dribbles add
     * it to the ball's speed.
     */
    static int[] unitStep = new int[24];
    static int sampleIndex;

    /**
     * Spot of the pending restart, in fixed point.
     */
    static int setPieceX = 0;
    static int setPieceY = 0;

    /**
     * Restart mode 17, 18, 19 or 20 that mode 6 switches to; -1 in open play.
     */
    static int pendingState = -1; // next game state
    /**
     * Ticks a computer-run taker has waited, and how many it must wait before kicking.
     */
    static int aiTicks;
    static int aiDelay = 0;

    /** Resets the trajectory simulation frame buffer with a new initial state. */
    private static void resetState(int x, int y, int h) {
        pathIndex = 0;
        pathEnd = 0;
        // frameData is eight channels of 256 frames: x at 0, y at 256, height at 512, speed at
        // 768, lift at 1024, angle at 1280, the shown-frame marker at 1536 and the event flag at
        // 1792.
        frameData[pathIndex + 0] = x;
        frameData[pathIndex + 256] = y;
        frameData[pathIndex + 512] = h;
        frameData[pathIndex + 768] = 0;
        frameData[pathIndex + 1024] = 0;
        frameData[pathIndex + 1280] = 0;
        frameData[pathIndex + 1536] = 0;
        frameData[pathIndex + 1792] = 0;
        // The ball is placed at the new start at once.
        ballX = x;
        ballY = y;
        ballZ = h;
    }

    private static void advanceFrame() {
        // pathIndex is clamped to pathEnd, so a finished path leaves the ball still at its last
        // frame.
        pathIndex++;
        if (pathIndex > pathEnd) {
            pathIndex = pathEnd;
        }
        ballX = frameData[0 + pathIndex];
        ballY = frameData[256 + pathIndex];
        ballZ = frameData[512 + pathIndex];
        // render takes this frame number % 4 to pick the ball sprite.
        frameData[1536] = pathIndex;
        // At a recorded contact frame the impact point is kept in world units.
        if (hitFrame[hitIndex] == pathIndex) {
            hitPhase = 0;
            impactCol = hitX[hitIndex] >> 10;
            impactRow = hitY[hitIndex] >> 10;
        }
        if (hitIndex < hitTotal) {
            hitIndex++;
        }
        int oldBallZone = ballZone;
        ballZone = classifyPosition(ballX, ballY);
        // Events fire once the ball reaches their frame, and only in open play.
        if (0 <= ballEvent && gameMode == 15 && eventFrames[ballEvent] <= pathIndex) {
            switch (ballEvent) {
                case 1:
                case 2:
                    // Throw-in spot: x is clamped just outside the touchline at ±404 units
                    // (413696) when beyond ±400, and y is clamped to ±594 units (608256).
                    setPieceX = frameData[0 + eventFrames[ballEvent]];
                    if (setPieceX < -409600) {
                        setPieceX = -413696;
                    }
                    if (409600 < setPieceX) {
                        setPieceX = 413696;
                    }
                    setPieceY = frameData[256 + eventFrames[ballEvent]];
                    if (setPieceY < -608256) {
                        setPieceY = -608256;
                    }
                    if (608256 < setPieceY) {
                        setPieceY = 608256;
                    }
                    // The side that did not touch last takes the throw: after a side 0 touch it is
                    // side 1's actor, actorState[5]. A keeper (slot 0 of a side) is swapped for
                    // the unit after it.
                    if (lastKicker < 12) {
                        taker = actorState[5];
                    } else {
                        taker = actorState[4];
                    }
                    if (taker % 12 == 0) {
                        taker++;
                    }
                    supporter = -1;
                    // Mode 4 starts the stoppage sequence; pendingState is the restart entered
                    // afterwards.
                    pendingState = 17;
                    gameMode = 4;
                    break;
                case 3:
                    {
                        gameMode = 4;
                        int side = -1;
                        // side is the sign of the exit x, so the restart spot is on the same side.
                        if (0 <= frameData[0 + eventFrames[ballEvent]]) {
                            side = 1;
                        }
                        // Side 0 put the ball over the negative end line: side 1's unit 12
                        // restarts from (±100, -550) units in mode 19. Otherwise side 1 put it
                        // out, and side 0's actor takes mode 18 from (±394, -594).
                        if (lastKicker < 12) {
                            taker = 12;
                            setPieceX = side * 102400;
                            setPieceY = -563200;
                            pendingState = 19;
                        } else {
                            taker = actorState[4];
                            if (taker % 12 == 0) {
                                taker++;
                            }
                            setPieceX = side * 403456;
                            setPieceY = -608256;
                            pendingState = 18;
                        }
                        supporter = -1;
                        break;
                    }
                case 4:
                    {
                        gameMode = 4;
                        int side = -1;
                        if (0 <= frameData[0 + eventFrames[ballEvent]]) {
                            side = 1;
                        }
                        // Mirror of the case above for the positive end: unit 0 restarts from
                        // (±100, 550), or side 1's actor takes mode 18 from (±394, 594).
                        if (lastKicker >= 12) {
                            taker = 0;
                            setPieceX = side * 102400;
                            setPieceY = 563200;
                            pendingState = 19;
                        } else {
                            taker = actorState[5];
                            if (taker % 12 == 0) {
                                taker++;
                            }
                            setPieceX = side * 403456;
                            setPieceY = 608256;
                            pendingState = 18;
                        }
                        supporter = -1;
                        break;
                    }
                // Goal events bump a per-option counter pair at 40 + 2 * period, plus a
                // running total in 38 or 39.
                case 5:
                    state[40 + period * 2]++;
                    state[38]++;
                    gameMode = 10;
                    lastSide = 0;
                    break;
                case 6:
                    state[41 + period * 2]++;
                    state[39]++;
                    gameMode = 10;
                    lastSide = 1;
                    break;
                default:
                    break;
            }
        }
        // The touch handling below runs only in open play.
        if (gameMode != 15) {
            return;
        }
        int refresh = -1;
        kickCooldown++;
        // Flags 5 and 6 mark the ball stopped at the bar height near the goal. A new path starts
        // at 128 minus the old angle, at half the speed and with the same lift.
        if (frameData[1792 + pathIndex] == 5 || frameData[1792 + pathIndex] == 6) {
            simulateTrajectory(wrapAngle(128 - frameData[1280 + pathIndex]), frameData[768 + pathIndex] / 2,
                    frameData[1024 + pathIndex]);
            refresh = 1;
        } else if (frameData[1792 + pathIndex] == 3) {
            simulateTrajectory(wrapAngle(80 + rnd(6) * 16 + rnd(16)), frameData[768 + pathIndex] / 2,
                    frameData[1024 + pathIndex]);
            refresh = 1;
        } else if (frameData[1792 + pathIndex] == 4) {
            simulateTrajectory(wrapAngle(208 + rnd(6) * 16 + rnd(16)), frameData[768 + pathIndex] / 2,
                    frameData[1024 + pathIndex]);
            refresh = 1;
        } else if (2 < kickCooldown) {
            int candidateCount = 0;
            for (int candidate = 0; candidate < 24; candidate++) {
                int slack = 0;
                // Units 11 and 23 get 65536, so they never qualify.
                if (candidate == 11 || candidate == 23) {
                    candDistance[candidate] = 65536;
                } else {
                    candDistance[candidate] = distance(posX[candidate], posY[candidate], ballX, ballY);
                }
                // Units within 10 units of the ball count as touching it.
                if (candDistance[candidate] < 10 + slack) {
                    reachCandidates[candidateCount] = candidate;
                    candidateCount++;
                }
            }
            // At most 9 candidates are kept in reach. reachCandidates has 22 slots, but all 24 could
            // qualify before this cap.
            if (9 < candidateCount) {
                candidateCount = 9;
            }
            int shot = 0;
            int scan = 0;
            int intercept = 0;
            int target = reachCandidates[scan];

            // the first free candidate of the other side may intercept the ball
            while (scan < candidateCount) {
                target = reachCandidates[scan];
                // Only a role-0 unit with the ball below height 28 can catch; others are skipped.
                if (playerRole[target] != 0 || ballZ >= 28) {
                    scan++;
                    continue;
                }
                int side = target / 12;
                // The catch happens if this is the first candidate, or otherwise on an 8 in 10
                // chance, and only when the unit is not on the last toucher's side, the ball is in
                // zone 9 or 129 and the unit is not its side's armed kicker. Only the first role-0
                // candidate is tried.
                if ((scan == 0 || (0 < scan && rnd(10) < 8)) && side != lastKicker / 12 &&
                        (ballZone == 129 || ballZone == 9) &&
                        (!hasTarget[side] || actorState[4 + side] != target)) {
                    intercept = 1;
                }
                break;
            }
            // No catch: the first candidate plays the ball, and the loop stops there. With the
            // ball at height 18 or above, nobody plays it this frame.
            if (intercept == 0) {
                for (int next = 0; next < candidateCount; next++) {
                    target = reachCandidates[next];
                    int side = target / 12;
                    if (ballZ < 18) {
                        // The side's armed actor kicks; any other toucher dribbles (below).
                        if (hasTarget[side] && actorState[4 + side] == target) {
                            int envelopeType = 4;
                            int envelopeRate = 4;
                            // actorState[12 + side] is a shot type: 1 aims at the far end line
                            // near x 0, 2 sends the ball across to x ±160 on the side away from
                            // the ball, and any other positive value clears straight at the
                            // end-line centre. 0 means a pass or a kick along the aim.
                            if (0 < actorState[12 + side]) {
                                if (actorState[12 + side] == 1) {
                                    // The opposing keeper's x shapes the aim list: with that
                                    // keeper within 20 units of the centre one 0 becomes 40, and
                                    // with the keeper left of centre one -40 becomes 40.
                                    int keeperX = posX[12 * ((side + 1) % 2)] >> 10;
                                    aimOffsets[0] = 0;
                                    aimOffsets[1] = 0;
                                    aimOffsets[2] = -40;
                                    aimOffsets[3] = -40;
                                    aimOffsets[4] = 40;
                                    if (abs(keeperX) < 20) {
                                        aimOffsets[1] = 40;
                                    } else if (keeperX < 0) {
                                        aimOffsets[3] = 40;
                                    }
                                    // aimX = offset - 20 + 0..40 + 0..8, shifted to fixed point.
                                    // With offset 40 it ranges over 20..68 units.
                                    int aimX = aimOffsets[rnd(5)] - 20 + rnd(5) * 10 + rnd(5) * 2
                                            << 10;
                                    shotLift[shot] = rnd(5) + 2;
                                    if (side == 0) {
                                        // Side 0 shoots at the negative end (y -620 units) and
                                        // side 1 at the positive end.
                                        shotAngle[shot] = angleTo(5, ballX, ballY, aimX, -634880);
                                        // The power comes from kickTable for twice the distance at
                                        // this lift; scaledLookup also resets the lift channel.
                                        shotPower[shot] = scaledLookup(
                                                distance(ballX, ballY, aimX, -634880) * 2,
                                                shotLift[shot]);
                                        // A ball above height 8, with the kicker inside zone 9 and
                                        // the path angle condition met, picks animation 6 or 7
                                        // instead of 4; 7 also lowers the lift by up to 7.
                                        if (classifyPosition(posX[target], posY[target]) == 9 &&
                                                wrapAngle((frameData[1280 + pathIndex] - 32) % 128) < 64) {
                                            if (8 < ballZ) {
                                                if (rnd(2) == 0) {
                                                    envelopeType = 6;
                                                } else {
                                                    envelopeType = 7;
                                                    shotLift[shot] -= rnd(8);
                                                }
                                            }
                                            envelopeRate = 8;
                                        }
                                    } else {
                                        shotAngle[shot] = angleTo(5, ballX, ballY, aimX, 634880);
                                        shotPower[shot] = scaledLookup(
                                                distance(ballX, ballY, aimX, 634880) * 2,
                                                shotLift[shot]);
                                        if (classifyPosition(posX[target], posY[target]) == 129 &&
                                                wrapAngle((frameData[1280 + pathIndex] - 32) % 128) < 64
                                                && 8 < ballZ) {
                                            if (rnd(2) == 0) {
                                                envelopeType = 6;
                                            } else {
                                                envelopeType = 7;
                                                shotLift[shot] -= rnd(8);
                                            }
                                        }
                                        envelopeRate = 8;
                                    }
                                } else if (actorState[12 + side] == 2) {
                                    // Type 2 aims at x 160 on the side away from the ball, 500
                                    // minus 0..16 units up the pitch.
                                    int aimX = 163840;
                                    if (0 < ballX) {
                                        aimX = -163840;
                                    }
                                    shotLift[shot] = rnd(3) + 6;
                                    if (side == 0) {
                                        shotAngle[shot] = angleTo(5, ballX, ballY, aimX,
                                                -(500 - rnd(5) * 4 << 10));
                                        shotPower[shot] = scaledLookup(
                                                distance(ballX, ballY, aimX, -512000),
                                                shotLift[shot]);
                                    } else {
                                        shotAngle[shot] = angleTo(5, ballX, ballY, aimX,
                                                500 - rnd(5) * 4 << 10);
                                        shotPower[shot] =
                                                scaledLookup(distance(ballX, ballY, aimX, 512000),
                                                        shotLift[shot]);
                                    }
                                } else {
                                    // Clearance: straight at the far end-line centre with fixed
                                    // power 78 and lift 4..11, spread by up to ±32 when several
                                    // units crowd the ball.
                                    shotLift[shot] = rnd(8) + 4;
                                    if (side == 0) {
                                        shotAngle[shot] = angleTo(5, ballX, ballY, 0, -634880);
                                        shotPower[shot] = 78;
                                    } else {
                                        shotAngle[shot] = angleTo(5, ballX, ballY, 0, 634880);
                                        shotPower[shot] = 78;
                                    }
                                    if (1 < candidateCount) {
                                        shotAngle[shot] = wrapAngle(shotAngle[shot] - 32 + rnd(5) * 16);
                                        shotLift[shot] = shotLift[shot] + rnd(5);
                                    }
                                }
                                actorState[12 + side] = 0;
                                actorState[2 + side] = 0;
                            } else if (0 <= actorState[6 + side]) {
                                // Pass to the side's target. A short one (under 80 units) goes low
                                // with power 30 + d / 8, so d 40 gives 35; longer ones take their
                                // lift from the charge and their power from kickTable.
                                shotAngle[shot] = angleTo(5, ballX, ballY, posX[actorState[6 + side]],
                                        posY[actorState[6 + side]]);
                                if (candDistance[actorState[6 + side]] < 80) {
                                    shotLift[shot] = rnd(3);
                                    shotPower[shot] = 30 + candDistance[actorState[6 + side]] / 8;
                                } else {
                                    if (actorState[2 + side] < 8) {
                                        shotLift[shot] = actorState[2 + side] / 4;
                                    } else {
                                        shotLift[shot] = actorState[2 + side] * 3 / 8 + rnd(2);
                                    }
                                    shotPower[shot] =
                                            scaledLookup(candDistance[actorState[6 + side]], shotLift[shot]);
                                }
                                actorState[2 + side] = 0;
                            } else {
                                // No target: power (6 + charge) * 3, so charge 20 gives 78, along
                                // the side's aim.
                                shotPower[shot] = (6 + actorState[2 + side]) * 3;
                                if (actorState[2 + side] < 8) {
                                    shotLift[shot] = actorState[2 + side] / 4;
                                } else {
                                    shotLift[shot] = actorState[2 + side] * 3 / 8 + rnd(2);
                                }
                                actorState[2 + side] = 0;
                                shotAngle[shot] = actorState[0 + side];
                            }
                            refresh = 1;
                            // When more than one unit is at the ball the kick is deflected by
                            // -32..+32 and gains up to 7 lift. If the angle changed, the toucher
                            // is then chosen at random among those units.
                            if (1 < candidateCount) {
                                int previousAngle = shotAngle[shot];
                                shotAngle[shot] = wrapAngle(shotAngle[shot] - 32 + rnd(5) * 16);
                                shotLift[shot] = shotLift[shot] + rnd(8);
                                if (previousAngle != shotAngle[shot]) {
                                    target = reachCandidates[rnd(candidateCount)];
                                }
                            }
                            // Builds the new flight, then starts the kicker's animation.
                            simulateTrajectory(shotAngle[shot], shotPower[shot], shotLift[shot]);
                            setEnvelope(target, envelopeType, shotAngle[shot], envelopeRate);
                            break;
                        }
                        // Dribble: the ball is pushed along the side's aim at the unit's own step
                        // plus 1..5, or plus 3..7 with a falling lift when it is above height 10.
                        if (ballZ < 10) {
                            simulateTrajectory(actorState[0 + side], unitStep[target] + rnd(5) + 1,
                                    rnd(2));
                        } else {
                            simulateTrajectory(actorState[0 + side], unitStep[target] + rnd(5) + 3,
                                    -rnd(3));
                        }
                        refresh = 0;
                        break;
                    }
                }
            } else {
                // Catch: the ball stops 8 in front of the catcher, facing the centre spot, at
                // height 7. After a wait of 10..30 ticks the keeper restart, mode 20, kicks it
                // out.
                setPieceX = ballX;
                setPieceY = ballY;
                taker = target;
                supporter = -1;
                actorState[2] = 0;
                actorState[0 + taker / 12] = angleTo(2, setPieceX, setPieceY, 0, 0);
                resetState(setPieceX + cosAt(actorState[0 + taker / 12]) * 8,
                        setPieceY + sinAt(actorState[0 + taker / 12]) * 8, 7);
                setEnvelope(target, 16, 0, 0);
                aiTicks = 0;
                aiDelay = 10 + 5 * rnd(5);
                pendingState = 20;
                gameMode = 20;
                refresh = 1;
            }
            // refresh 0 or 1 means a touch happened. The toucher becomes lastKicker, and if it is
            // one of its side's three nearest units, it becomes that side's current actor.
            if (0 <= refresh) {
                int slot = 0;
                kickCooldown = 0;
                // The restart taker status ends as soon as any other unit touches the ball.
                if (taker != target) {
                    taker = -1;
                }
                lastKicker = target;
                poseBias = nextPoseBias;
                while (slot < 3) {
                    if (nearestUnits[lastKicker / 12][slot] == lastKicker) {
                        nearestIndex[lastKicker / 12] = slot;
                        actorState[4 + lastKicker / 12] = lastKicker;
                        break;
                    }
                    slot++;
                }
            }
        }
        if (oldBallZone != ballZone) {
            refresh = 1;
        }
        // A dribble (refresh 0) does not re-roll the waits; a kick, a rebound or a zone change
        // does.
        if (0 < refresh) {
            refreshHome();
        }
    }

    /**
     * Re-rolls per-candidate loop points (0, 2, 4, 6 or 8). This can toggle side 1's actor between
     * nearestUnits slots 0 and 1 while side 1 does not hold the touch, more often as state[58] grows.
     */
    static void refreshHome() {
        for (int i = 0; i < 11; i++) {
            // Every unit waits 0, 2, 4, 6 or 8 ticks before its next retarget.
            playerWait[i] = rnd(5) * 2;
            playerWait[i + 12] = rnd(5) * 2;
            // state[58] is side 1's tactics value, the formation's first short minus 20. Example:
            // 4 makes rnd(4) <= 2 true 3 times in 4, and the flip is tried on each of the 11
            // passes.
            if (actorState[5] != lastKicker && rnd(4) <= state[58] / 2) {
                if (0 < nearestIndex[1]) {
                    nearestIndex[1] = 0;
                } else {
                    nearestIndex[1] = 1;
                }
                actorState[5] = nearestUnits[1][nearestIndex[1]];
            }
        }
        // Zero cooldowns make decideTeamAction choose again on its next call.
        cooldown[0] = 0;
        cooldown[1] = 0;
    }

    /**
     * Builds a fresh path from the current ball position (ballX, ballY, ballZ) into
     * frameData, one column per frame, up to 256 frames. It also rebuilds the ground-contact lists
     * and the event frames that advanceFrame later replays.
     */
    static void simulateTrajectory(int angle, int speed, int lift) {
        reachedEdge = false;
        // One random sign is drawn for the whole path; each bounce turns the angle by 0..4 in that
        // direction.
        bounceDir = -1;
        if (rnd(2) == 0) {
            bounceDir = 1;
        }
        // Frame 0 is the current ball with the launch speed, lift and angle.
        frameData[0] = ballX;
        frameData[256] = ballY;
        frameData[512] = ballZ;
        frameData[768] = speed;
        frameData[1024] = lift;
        frameData[1280] = angle;
        frameData[1792] = 0;
        pathIndex = 0;
        pathEnd = 0;
        clearIndex = 0;
        // Clears only the contact frames that the previous path used.
        while (clearIndex <= hitTotal) {
            hitFrame[clearIndex] = -1;
            clearIndex++;
        }
        hitIndex = 0;
        hitTotal = 0;
        // -1 means no event; slots 7 and 8 are not reset here.
        eventFrames[0] = -1;
        eventFrames[1] = -1;
        eventFrames[2] = -1;
        eventFrames[3] = -1;
        eventFrames[4] = -1;
        eventFrames[5] = -1;
        eventFrames[6] = -1;
        ballEvent = -1;
        try {
            // Each new frame moves by cos and sin of the angle times the speed, rises by the lift,
            // loses 1 speed and, while airborne, 1 lift. Example: lift 4 from the ground gives
            // heights 4, 7, 9, 10, 10, 9 and so on.
            do {
                pathEnd++;
                frameData[0 + pathEnd] =
                        frameData[0 + pathEnd - 1] + cosAt(frameData[1280 + pathEnd - 1]) *
                                frameData[768 + pathEnd - 1];
                frameData[256 + pathEnd] =
                        frameData[256 + pathEnd - 1] + sinAt(frameData[1280 + pathEnd - 1]) *
                                frameData[768 + pathEnd - 1];
                frameData[512 + pathEnd] = frameData[512 + pathEnd - 1] + frameData[1024 + pathEnd - 1];
                frameData[1792 + pathEnd] = 0;
                frameData[768 + pathEnd] = frameData[768 + pathEnd - 1] - 1;
                frameData[1280 + pathEnd] = frameData[1280 + pathEnd - 1];
                if (eventFrames[3] < 0 && eventFrames[4] < 0) {
                    // Coordinates are world units shifted left by 10. This threshold is 596 << 10
                    // = 610304, four units inside the end line at halfLength 600.
                    if (frameData[256 + pathEnd] < -(halfLength - 4 << 10)) {

                        // Below height 22 and within 8 units of a post base at x ±64, the ball
                        // stops on the line with flag 3. From 22 to 28, within x ±64, it stops
                        // with flag 5. advanceFrame turns both into a new path.
                        if (frameData[512 + pathEnd] < 22) {
                            if (frameData[0 + pathEnd] < 0) {
                                if (distance(frameData[0 + pathEnd], frameData[256 + pathEnd], -65536,
                                        -(halfLength - 4 << 10)) < 8) {
                                    frameData[256 + pathEnd] = -(halfLength - 4 << 10);
                                    frameData[1792 + pathEnd] = 3;
                                }
                            } else if (distance(frameData[0 + pathEnd], frameData[256 + pathEnd], 65536,
                                    -(halfLength - 4 << 10)) < 8) {
                                frameData[256 + pathEnd] = -(halfLength - 4 << 10);
                                frameData[1792 + pathEnd] = 3;
                            }
                        } else if (frameData[512 + pathEnd] < 29 &&
                                -(halfLength << 10) < frameData[256 + pathEnd] &&
                                abs(frameData[0 + pathEnd]) < 65536) {

                            frameData[256 + pathEnd] = -(halfLength - 4 << 10);
                            frameData[1792 + pathEnd] = 5;

                        }
                    }
                    // Beyond 604 units the ball has left over the end line (event 3). The crossing
                    // of y -600 (614400) is interpolated, and below height 26 within x ±60 it is a
                    // goal (event 5). Example: from y -610000 at height 30 to -620000 at 20 gives
                    // 26, which is not a goal.
                    if (frameData[256 + pathEnd] < -(halfLength + 4 << 10)) {
                        eventFrames[3] = pathEnd;
                        ballEvent = 3;
                        int crossHeight = frameData[512 + pathEnd];
                        int crossX = frameData[0 + pathEnd];

                        if (frameData[256 + pathEnd] != frameData[256 + pathEnd - 1]) {
                            crossHeight = (frameData[512 + pathEnd] - frameData[512 + pathEnd - 1]) *
                                    (-614400 - frameData[256 + pathEnd - 1]) /
                                    (frameData[256 + pathEnd] - frameData[256 + pathEnd - 1]) +
                                    frameData[512 + pathEnd - 1];
                            crossX = (frameData[0 + pathEnd] - frameData[0 + pathEnd - 1]) *
                                    (-614400 - frameData[256 + pathEnd - 1]) /
                                    (frameData[256 + pathEnd] - frameData[256 + pathEnd - 1]) +
                                    frameData[0 + pathEnd - 1];
                        }
                        if (crossHeight < 26 && abs(crossX) < 61440) {
                            reachedEdge = true;
                            eventFrames[5] = pathEnd;
                            ballEvent = 5;
                        }
                    }
                    // Mirror checks for the positive end, using flags 4 and 6 and events 4 and 6.
                    if (frameData[256 + pathEnd] > halfLength - 4 << 10) {

                        if (frameData[512 + pathEnd] < 22) {
                            if (frameData[0 + pathEnd] < 0) {
                                if (distance(frameData[0 + pathEnd], frameData[256 + pathEnd], -65536,
                                        halfLength - 4 << 10) < 8) {
                                    frameData[256 + pathEnd] = halfLength - 4 << 10;
                                    frameData[1792 + pathEnd] = 4;
                                }
                            } else if (distance(frameData[0 + pathEnd], frameData[256 + pathEnd], 65536,
                                    halfLength - 4 << 10) < 8) {
                                frameData[256 + pathEnd] = halfLength - 4 << 10;
                                frameData[1792 + pathEnd] = 4;
                            }
                        } else if (frameData[512 + pathEnd] < 29 &&
                                halfLength << 10 > frameData[256 + pathEnd] &&
                                abs(frameData[0 + pathEnd]) < 65536) {

                            frameData[256 + pathEnd] = halfLength - 4 << 10;
                            frameData[1792 + pathEnd] = 6;

                        }

                        if (frameData[256 + pathEnd] > halfLength + 4 << 10) {
                            eventFrames[4] = pathEnd;
                            ballEvent = 4;
                            int crossHeight = frameData[512 + pathEnd];
                            int crossX = frameData[0 + pathEnd];

                            if (frameData[256 + pathEnd] != frameData[256 + pathEnd - 1]) {
                                crossHeight = (frameData[512 + pathEnd] - frameData[512 + pathEnd - 1]) *
                                        (614400 - frameData[256 + pathEnd - 1]) /
                                        (frameData[256 + pathEnd] - frameData[256 + pathEnd - 1]) +
                                        frameData[512 + pathEnd - 1];
                                crossX = (frameData[0 + pathEnd] - frameData[0 + pathEnd - 1]) *
                                        (614400 - frameData[256 + pathEnd - 1]) /
                                        (frameData[256 + pathEnd] - frameData[256 + pathEnd - 1]) +
                                        frameData[0 + pathEnd - 1];
                            }
                            if (crossHeight < 26 && abs(crossX) < 61440) {
                                reachedEdge = true;
                                eventFrames[6] = pathEnd;
                                ballEvent = 6;
                            }
                        }
                    }
                }
                // After a goal the ball stays in the net: height at most 23, y no deeper than 626
                // or 622 units, x within ±56, and the speed cut to 3/4 each frame.
                if (reachedEdge) {
                    if (frameData[512 + pathEnd] > 24) {
                        frameData[512 + pathEnd] = 23;
                        if (frameData[1024 + pathEnd - 1] > 0) {
                            frameData[1024 + pathEnd - 1] = 0;
                        }
                    }
                    if (frameData[256 + pathEnd] < 0) {
                        if (frameData[256 + pathEnd] < -(halfLength + 26 << 10)) {
                            frameData[256 + pathEnd] = -(halfLength + 26 << 10);
                        }
                        frameData[768 + pathEnd - 1] = frameData[768 + pathEnd - 1] * 3 / 4;
                    } else {
                        if (frameData[256 + pathEnd] > halfLength + 22 << 10) {
                            frameData[256 + pathEnd] = halfLength + 22 << 10;
                        }
                        frameData[768 + pathEnd - 1] = frameData[768 + pathEnd - 1] * 3 / 4;
                    }
                    if (frameData[0 + pathEnd] < -57344) {
                        frameData[0 + pathEnd] = -57344;
                    }
                    if (57344 < frameData[0 + pathEnd]) {
                        frameData[0 + pathEnd] = 57344;
                    }
                }
                // The first frame past ±403 units in x records a touchline event. It becomes
                // ballEvent only if no end-line event came first.
                if (eventFrames[1] < 0 && eventFrames[2] < 0) {
                    if (frameData[0 + pathEnd] < -(halfWidth + 3 << 10)) {
                        eventFrames[1] = pathEnd;
                        if (ballEvent < 0) {
                            ballEvent = 1;
                        }
                    }
                    if (frameData[0 + pathEnd] > halfWidth + 3 << 10) {
                        eventFrames[2] = pathEnd;
                        if (ballEvent < 0) {
                            ballEvent = 2;
                        }
                    }
                }
                // The ball went below ground. The contact point is interpolated along the step,
                // the speed drops by 3..5, the lift reverses at 3/5 (so -5 becomes 3) and the
                // height is reflected.
                if (frameData[512 + pathEnd] < 0) {
                    frameData[1792 + pathEnd] = 1;
                    hitX[hitTotal] = frameData[0 + pathEnd - 1] +
                            cosAt(frameData[1280 + pathEnd - 1]) * frameData[768 + pathEnd - 1] *
                                    frameData[512 + pathEnd - 1] /
                                    (frameData[512 + pathEnd - 1] - frameData[512 + pathEnd]);
                    hitY[hitTotal] = frameData[256 + pathEnd - 1] +
                            sinAt(frameData[1280 + pathEnd - 1]) * frameData[768 + pathEnd - 1] *
                                    frameData[512 + pathEnd - 1] /
                                    (frameData[512 + pathEnd - 1] - frameData[512 + pathEnd]);
                    hitFrame[hitTotal] = pathEnd;
                    if (frameData[1024 + pathEnd - 1] < 0) {
                        frameData[768 + pathEnd] = frameData[768 + pathEnd - 1] - 5 + rnd(3);
                        frameData[1024 + pathEnd] = -(frameData[1024 + pathEnd - 1] * 3 / 5);
                        if (frameData[1024 + pathEnd] < 0) {
                            frameData[1024 + pathEnd] = 0;
                        }
                    }
                    frameData[512 + pathEnd] =
                            -frameData[1024 + pathEnd] *
                                    (-frameData[1024 + pathEnd - 1] - frameData[512 + pathEnd - 1]) /
                                    frameData[1024 + pathEnd - 1];
                    hitTotal++;
                    frameData[1280 + pathEnd] = frameData[1280 + pathEnd] + bounceDir * rnd(5);
                } else if (frameData[512 + pathEnd] == 0) {
                    if (frameData[1024 + pathEnd - 1] < 0) {
                        frameData[1024 + pathEnd] = -(frameData[1024 + pathEnd - 1] * 3 / 5);
                        frameData[768 + pathEnd] = frameData[768 + pathEnd - 1] - 5;
                        if (frameData[1024 + pathEnd] < 0) {
                            frameData[1024 + pathEnd] = 0;
                        }
                        frameData[1792 + pathEnd] = 1;
                        hitX[hitTotal] = frameData[0 + pathEnd];
                        hitY[hitTotal] = frameData[256 + pathEnd];
                        hitFrame[hitTotal] = pathEnd;
                        hitTotal++;
                        frameData[1280 + pathEnd] = frameData[1280 + pathEnd] + bounceDir * rnd(5);
                    } else {
                        frameData[1024 + pathEnd] = 0;
                    }
                } else {
                    // In the air the lift drops by 1 each frame.
                    frameData[1024 + pathEnd] = frameData[1024 + pathEnd - 1] - 1;
                }
                // A post or bar flag (above 2) on the previous frame ends the path one frame
                // later.
                if (2 < frameData[1792 + pathEnd - 1]) break;
                if (frameData[768 + pathEnd] < 0) {
                    frameData[768 + pathEnd] = 0;
                }
            } while (pathEnd != 255 && (frameData[768 + pathEnd] != 0 ||
                    frameData[512 + pathEnd] != 0 || frameData[1024 + pathEnd] != 0));
        } catch (Exception ex) {
        }
        // When both a touchline and an end-line event exist, the earlier one wins; the sums
        // compared include -1 for the unset slot. Example: frames 20 and 30 give 19 against 29, so
        // the touchline event is kept.
        if (0 < ballEvent) {
            if ((0 <= eventFrames[1] || 0 <= eventFrames[2]) && (0 <= eventFrames[3] || 0 < eventFrames[4]) &&
                    eventFrames[1] + eventFrames[2] < eventFrames[3] + eventFrames[4]) {
                if (0 < eventFrames[1]) {
                    ballEvent = 1;
                } else {
                    ballEvent = 2;
                }
            }
            eventFrames[0] = eventFrames[ballEvent];
        }
    }

    /**
     * Looks up the depth table column for a distance, starting a few rows before the
     * given value, and stores the row it settled on in the frame buffer.
     */
    static int scaledLookup(int value, int start) {
        try {
            // The row search starts four rows above start, but not below 0. Example: value 300
            // selects column (300 - 80) / 16 = 13.
            int depth = start - 4;
            if (depth < 0) depth = 0;
            if (value < 80) value = 80;
            else if (600 < value) value = 600;
            int minVal = 80;
            int column = (value - 80) / 16;
            short result;
            // Moves down the rows until an entry is at most 80. Past the last row it returns 80
            // with depth 16.
            while (true) {
                if (kickTableRows <= depth) {
                    result = (short) minVal;
                    depth = kickTableRows;
                    break;
                }
                result = kickTable[depth][column];
                if (minVal >= result) {
                    break;
                }
                depth++;
            }
            // The row found plus 4 becomes frame 0's lift, and sampleBudget becomes twice that
            // plus 1.
            frameData[1024] = depth + 4;
            sampleBudget = frameData[1024] * 2 + 1;
            return result;
        } catch (Exception ex) {
            // Any failure yields power 10.
            return 10;
        }
    }

	static int frameCounter2 = 0;
    // 动画幀最大值
    static int animFrameMax[] = new int[24];
	
    // 剩余移动距离
    static int[] channelRemaining = new int[24];
    // 每幀步长表
    static int[][] channelEnvelope = new int[24][256];
    // 步长表读取位置
    static int channelEnvIndex[] = new int[24];
    // 步长表长度
    static int channelEnvLength[] = new int[24];
    /**
     * x distance in units beyond which classifyPosition and decideTeamAction treat the ball as on
     * a wing.
     */
    static int wingLine = 220;
    static int sceneTimer;
    // 单位到指定点的距离
    static int channelDistance[] = new int[24];
    // 按距离排列的单位顺序
    static int channelOrder[] = new int[25];
    /**
     * Copied into channelOrder before each sort.
     */
    static int identityOrder[] = new int[32];
	
	static int frameIndex2 = 0;

    // 单位每幀的移动
    private void moveUnit(int unit) {
        boolean restart = false;
        int action = 0;
        int frames = 0;
        if (unit != 11 && unit != 23) {
            // State 21 holds the unit still; every other state takes the next step of its
            // envelope.
            if (playerState[unit] == 21) {
                unitStep[unit] = 0;
            } else {
                unitStep[unit] = channelEnvelope[unit][channelEnvIndex[unit]];
                channelEnvIndex[unit]++;
            }
            // The position moves by the step times the table's cos and sin, in fixed point.
            posX[unit] += cosAt(playerDir[unit]) * unitStep[unit];
            posY[unit] += sinAt(playerDir[unit]) * unitStep[unit];
            channelRemaining[unit] = channelRemaining[unit] - unitStep[unit];
            if (channelRemaining[unit] < 0) {
                channelRemaining[unit] = 0;
                unitStep[unit] = 0;
            }
            // Past the last frame of its animation, or while standing or walking (state 0 or 1),
            // the unit picks a new animation this tick.
            frameIndex[unit]++;
            if (frameIndex[unit] > animFrameMax[unit]) {
                frameIndex[unit] = 0;
                restart = true;
            } else if (playerState[unit] <= 1) {
                restart = true;
            }
            if (restart) {
                if (unitStep[unit] == 0) {
                    // Stopped: a role-0 unit in open play within 120 of the ball takes pose 13,
                    // and the restart taker in modes 17..19 faces its side's aim. Everyone else
                    // faces the ball.
                    if (gameMode == 15 && playerRole[unit] == 0 && candDistance[unit] < 120) {
                        action = 13;
                    } else if (gameMode != 17 && gameMode != 18 && gameMode != 19 || unit != taker) {
                        playerDir[unit] = angleTo(5, posX[unit], posY[unit], ballX, ballY);
                    } else {
                        playerDir[unit] = actorState[0 + unit / 12];
                    }
                } else {
                    // Still moving: walk facing the target.
                    action = 1;
                    playerDir[unit] = angleTo(5, posX[unit], posY[unit], targetX[unit], targetY[unit]);
                }
                // frames 0 leaves playerWait and the target untouched.
                setEnvelope(unit, action, playerDir[unit], frames);
            }
        }
    }

	// 角度换算成8方向
	static int phaseBucket(int angle) {
	    // Shifts by 16 so that each of the 8 sectors is centred on a multiple of 32. The result is
	    // 0..7 for non-negative angle. For example, angle=250 gives (266%256)/32 = 0, and angle=16
	    // gives 32/32 = 1.
	    return ((angle + 240/15)% 256)/(256/8);  // 结果范围: 0~7
	}

	// 设置单位的动作和动画幀
    static void setEnvelope(int idx, int actionType, int angle, int frames) {
        switch (actionType) {

            case 0: {
				// 停止
				int holdCell = 0;
				// holdCell sets the minimum frame count; frames 0 here gives animFrameMax 0.
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;
				for (int f=0; f<=animFrameMax[idx]; f++) {
					int baseCell = 62;
					// Eight-direction standing pose: cell 62 plus the bucket. cellTable stores
					// cells times 8, as chrTable offsets.
					cellTable[idx][f] = (baseCell + phaseBucket(angle))*8;
				}
            } break;

            // Walk cycle of six frames per direction. Example: angle 64 is bucket 2, giving cells
            // 12..17 and offsets 96..136. The current frame is kept while it is still in range.
            case 1: {
				// 步行
				animFrameMax[idx] = 6-1;
				if (animFrameMax[idx] < frameIndex[idx])
					frameIndex[idx] = 0;
				for (int f=0; f<=animFrameMax[idx]; f++) {
					int baseCell = 0;
					cellTable[idx][f] = (baseCell + f + phaseBucket(angle)*(animFrameMax[idx]+1))*8;
				}
            } break;

            case 4: {
				int holdCell = 2;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 70;
					// Frames before holdCell step through the animation. All later frames repeat cell
					// holdCell, holding the final pose for the rest of the duration.
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + phaseBucket(angle)*(holdCell+1))*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + phaseBucket(angle)*(holdCell+1))*8;
				}
            } break;

            case 6: {
				int holdCell = 3;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;

				int which;
				// abs(angle - 64) < 128 holds for angles 0..191, so those use variant 0 and
				// 192..255 use variant 1.
				if (abs(angle - 64) < 128)
					which = 0;
				else
					which = 1;

				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 120;
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + which*(holdCell+1))*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + which*(holdCell+1))*8;
				}
            } break;

            case 7: {
				int holdCell = 3;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;

				int which;
				if (abs(angle - 64) < 128)
					which = 1;
				else
					which = 0;

				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 128;
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + which*(holdCell+1))*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + which*(holdCell+1))*8;
				}
            } break;

			case 11:
			case 12: {
				int which;

                // Six directions: 0..32 give 0, 33..95 give 2, 96..127 give 4, 128..160 give 6,
                // 161..223 give 8 and 224..255 give 10. Example: 200 gives 8.
                if (128 <= angle) {
                    if (angle <= 160)
                        which = 6;
                    else if (224 <= angle)
                        which = 10;
                    else
                        which = 8;
                } else if (angle <= 32)
                    which = 0;
                else if (96 <= angle)
                    which = 4;
                else
                    which = 2;

				// Action 11 shows one fixed cell; 12 steps one frame and then holds.
				int holdCell = (actionType == 11) ? 0 : 1;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;

				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 148;
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + which)*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + which)*8;
				}
            } break;

			case 13: {
				int holdCell = 0;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;
				int which;
				// Units on the negative half use variant 1.
				if (0 > posY[idx])
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++) {
					int baseCell = 102;
					cellTable[idx][f] = (baseCell + which)*8;
				}
			} break;

			case 15: {
				int holdCell = 1;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;
				int which;
				if (0 > posY[idx])
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 94;
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + which*(holdCell+1))*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + which*(holdCell+1))*8;
				}
			} break;

			case 16: {
				int holdCell = 1;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;
				int which;
				if (0 > posY[idx])
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 98;
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + which*(holdCell+1))*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + which*(holdCell+1))*8;
				}
			} break;

			case 21: {
				int holdCell = 2;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < holdCell)
					animFrameMax[idx] = holdCell;
				frameIndex[idx] = 0;
				int which;
				if (abs(angle - 64) < 128)
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int baseCell = 56;
					if (f < holdCell)
						cellTable[idx][f] = (baseCell + f + which*(holdCell+1))*8;
					else
						cellTable[idx][f] = (baseCell + holdCell + which*(holdCell+1))*8;
				}
			} break;

        }
        // With a positive duration the unit stops where it stands, and updateTarget then waits out
        // the remaining frames.
        playerState[idx] = actionType;
        if (0 < frames) {
            playerWait[idx] = 0;
            targetX[idx] = posX[idx];
            targetY[idx] = posY[idx];
        }
    }

    // 生成到目标点为止的每幀步长表（逐步加速，不超过最大步长）
    private static void buildSpeedEnvelope(int unit) {
        // Distance times 4 is the total to cover, in step units.
        channelRemaining[unit] = distance(posX[unit], posY[unit], targetX[unit], targetY[unit]) * 4;
        int left = channelRemaining[unit];
        System.arraycopy(baseEnvelope, 0, channelEnvelope[unit], 0, 256);
        channelEnvLength[unit] = 0;
        int step = unitStep[unit];
        int maxStep = channelMaxStep[unit];
        // Outside open play units move at half their top step.
        if (gameMode != 15) {
            maxStep = channelMaxStep[unit] / 2;
        }
        // Each entry grows by 6 up to maxStep, and the last entry takes the remainder. Example: 40
        // to cover from step 0 with maxStep 20 gives 6, 12, 18, 4.
        while (0 < left && channelEnvLength[unit] < 256) {
            step += 6;
            if (maxStep < step) {
                step = maxStep;
            }
            if (left < step) {
                step = left;
                left = 0;
            }
            left -= step;
            channelEnvelope[unit][channelEnvLength[unit]] = step;
            channelEnvLength[unit]++;
            // When the envelope reaches playerWait entries it stops, and its length is extended by
            // the full steps still needed, left / maxStep.
            if (channelEnvLength[unit] == playerWait[unit]) {
                channelEnvLength[unit] += left / maxStep;
                break;
            }
        }
        // moveUnit reads from entry 0.
        channelEnvIndex[unit] = 0;
    }

    // 找出本队在当前方向上、距离小于上限且最近的单位，没有则返回-1
    static int findTeammate(int unit, int maxDistance) {
        int best = -1;
        int team = unit / 12;
        int base = team * 12;
        // Looks at field units 1..10 of the same side. channelDistance holds distances to the last
        // point passed to sortUnitsByDistance, not to the passer.
        for (int other = 1 + base; other < 11 + base; other++) {
            // angleTo with 2 steps returns multiples of 16, so the direction must equal the aim
            // exactly. Mode 14 rounds aims down to multiples of 16 for this reason.
            if (unit != other && channelDistance[other] < maxDistance && actorState[0 + team] == angleTo(2, ballX, ballY, posX[other], posY[other])
                    && (0 <= best && channelDistance[other] < channelDistance[best] || best < 0)) {
                best = other;
            }
        }
        return best;
    }

    // 按所在区域和随机数决定队伍的方向和动作
    static void decideTeamAction(int team, int x, int y) {
        if (actorState[2 + team] == 0 && actorState[12 + team] == 0 && actorState[6 + team] < 0) {
            hasTarget[team] = false;
        }
        // A new decision comes only when the cooldown goes negative; the next one then comes 0, 4,
        // 8 or 12 ticks later.
        cooldown[team]--;
        if (cooldown[team] < 0) {
            actorState[12 + team] = 0;
            actorState[2 + team] = 0;
            int roll = rnd(20);
            int zone = classifyPosition(x, y);
            cooldown[team] = rnd(4) * 4;
            // Zone bits from classifyPosition: 2 is the left wing and 4 the right wing. 0x80 and
            // 0x40 cover the positive half from deep to middle, and 0x10 and 8 the negative half.
            if ((zone & 2) != 0) {
                // Default aim on a wing is 128 turned toward the centre. Example: beyond x -340 on
                // the left it is 128, 112 or 96.
                if (x < -348160) {
                    actorState[0 + team] = 128 - rnd(3) * 16;
                } else {
                    actorState[0 + team] = 128 - (rnd(4) - 1) * 16;
                }
            } else if ((zone & 4) != 0) {
                if (x > 348160) {
                    actorState[0 + team] = 128 + rnd(3) * 16;
                } else {
                    actorState[0 + team] = 128 + (rnd(4) - 1) * 16;
                }
            } else {
                // Centre: 96, 112, 128 or 144.
                actorState[0 + team] = 128 + (-rnd(4) + 1) * 16;
            }
            int prevDirection = actorState[0 + team];
            // Deep in the positive half (0x80): from a wing, a type-2 kick on 16 rolls in 20. In
            // the centre, a type-1 shot on rolls 0..15, retried next tick when the ball is above
            // 10 on rolls under 10; on rolls 16..17, a pass at 64 or 128.
            if ((zone & 0x80) != 0) {
                if ((zone & 2) != 0) {
                    if (roll < 16) {
                        actorState[12 + team] = 2;
                        hasTarget[team] = true;
                    }
                } else if ((zone & 4) != 0) {
                    if (roll < 16) {
                        actorState[12 + team] = 2;
                        hasTarget[team] = true;
                    }
                } else if (roll < 10) {
                    if (10 < ballZ) {
                        cooldown[team] = 0;
                    } else {
                        hasTarget[team] = true;
                        actorState[12 + team] = 1;
                    }
                } else if (roll < 16) {
                    hasTarget[team] = true;
                    actorState[12 + team] = 1;
                } else if (roll < 18) {
                    if (rnd(2) == 0) {
                        actorState[0 + team] = 64;
                    } else {
                        actorState[0 + team] = 128;
                    }
                    actorState[6 + team] = findTeammate(actorState[4 + team], 200);
                    if (0 <= actorState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        actorState[0 + team] = prevDirection;
                    }
                }
            } else if ((zone & 0x40) != 0) {
                if ((zone & 2) != 0) {
                    if (roll < 10) {
                        actorState[0 + team] = 96;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 400);
                        if (0 <= actorState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            actorState[0 + team] = prevDirection;
                        }
                    }
                } else if ((zone & 4) != 0) {
                    if (roll < 10) {
                        actorState[0 + team] = 160;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 400);
                        if (0 <= actorState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            actorState[0 + team] = prevDirection;
                        }
                    }
                } else if (roll < 8) {
                    hasTarget[team] = true;
                    actorState[12 + team] = 1;
                } else if (roll < 13) {
                    for (int n = 0; n < 3; n++) {
                        actorState[0 + team] = 80 - n * 16;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                        if (0 <= actorState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= actorState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        actorState[0 + team] = prevDirection;
                    }
                } else if (roll < 18) {
                    for (int n = 0; n < 3; n++) {
                        actorState[0 + team] = 176 + n * 16;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                        if (0 <= actorState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= actorState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        actorState[0 + team] = prevDirection;
                    }
                }
            } else if ((zone & 8) == 0) {
                if ((zone & 0x10) != 0) {
                    if ((zone & 2) != 0) {
                        for (int n = 0; n < 3; n++) {
                            actorState[0 + team] = 144 + n * 16;
                            actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                            if (0 <= actorState[6 + team]) {
                                break;
                            }
                        }
                        if (0 <= actorState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            actorState[0 + team] = prevDirection;
                        }
                    } else if ((zone & 4) != 0) {
                        for (int n = 0; n < 3; n++) {
                            actorState[0 + team] = 112 - n * 16;
                            actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                            if (0 <= actorState[6 + team]) {
                                break;
                            }
                        }
                        if (0 <= actorState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            actorState[0 + team] = prevDirection;
                        }
                    } else {
                        for (int n = 0; n < 3; n++) {
                            actorState[0 + team] = 112 - n * 16;
                            actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                            if (0 <= actorState[6 + team]) {
                                break;
                            }
                        }
                        if (0 <= actorState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            actorState[0 + team] = prevDirection;
                        }
                    }
                } else if (x < -(wingLine << 10)) {
                    for (int n = 0; n < 3; n++) {
                        actorState[0 + team] = 144 + n * 16;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                        if (0 <= actorState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= actorState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        actorState[0 + team] = prevDirection;
                        hasTarget[team] = false;
                    }
                } else if (wingLine << 10 < x) {
                    for (int n = 0; n < 3; n++) {
                        actorState[0 + team] = 112 - n * 16;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 300);
                        if (0 <= actorState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= actorState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        actorState[0 + team] = prevDirection;
                        hasTarget[team] = false;
                    }
                } else {
                    int side = rnd(3) - 1;
                    for (int n = 0; n < 3; n++) {
                        actorState[0 + team] = 128 - n * 32 + 64 * side;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 200);
                        if (0 <= actorState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= actorState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        actorState[0 + team] = prevDirection;
                    }
                }
            } else if ((zone & 2) != 0) {
                for (int n = 0; n < 3; n++) {
                    actorState[0 + team] = 128 - n * 16;
                    actorState[6 + team] = findTeammate(actorState[4 + team], 400);
                    if (0 <= actorState[6 + team]) {
                        break;
                    }
                }
                if (0 <= actorState[6 + team]) {
                    hasTarget[team] = true;
                } else {
                    actorState[0 + team] = prevDirection;
                }
            } else if ((zone & 4) != 0) {
                for (int n = 0; n < 3; n++) {
                    actorState[0 + team] = 128 + n * 16;
                    actorState[6 + team] = findTeammate(actorState[4 + team], 400);
                    if (0 <= actorState[6 + team]) {
                        break;
                    }
                }
                if (0 <= actorState[6 + team]) {
                    hasTarget[team] = true;
                } else {
                    actorState[0 + team] = prevDirection;
                }
            } else {
                // Deep centre: a pass on rolls 0..4. Otherwise a field unit more than 100 from the
                // ball dribbles with charge 5..17 on rolls below 10, and anything else clears
                // (type 3), except that a role-0 actor within 50 of the ball does nothing on rolls
                // below 16.
                int n = 0;
                if (roll < 5) {
                    for (; n < 3; n++) {
                        actorState[0 + team] = 112 + n * 16;
                        actorState[6 + team] = findTeammate(actorState[4 + team], 400);
                        if (0 <= actorState[6 + team]) {
                            break;
                        }
                    }
                }
                if (0 <= actorState[6 + team]) {
                    hasTarget[team] = true;
                } else if (playerRole[actorState[4 + team]] != 0 || candDistance[actorState[4 + team]] >= 50 || roll >= 16) {
                    if (playerRole[actorState[4 + team]] != 0 && candDistance[actorState[4 + team]] > 100 && roll < 10) {
                        actorState[0 + team] = prevDirection;
                        actorState[2 + team] = 5 + rnd(5) * 3;
                        hasTarget[team] = true;
                    } else {
                        actorState[12 + team] = 3;
                        hasTarget[team] = true;
                    }
                }
            }
            // A chosen pass gets a random charge of 0..9, which sets its lift in advanceFrame.
            if (0 <= actorState[6 + team]) {
                actorState[2 + team] = rnd(10);
            }
        }
    }

    // 计算各单位到指定点的距离，排序后选出每队最近的三个单位
    static void sortUnitsByDistance(int x, int y) {
        for (int unit = 0; unit < 24; unit++) {
            if (unit != 11 && unit != 23) {
                // A role-0 unit counts only inside its own end's zone, 9 when its home is at the
                // negative end and 129 otherwise. Outside that zone it gets 65535.
                if (playerRole[unit] == 0) {
                    if (homeY[unit] < 0) {
                        if (classifyPosition(posX[unit], posY[unit]) != 9) {
                            channelDistance[unit] = 65535;
                        } else {
                            channelDistance[unit] = distance(posX[unit], posY[unit], x, y);
                        }
                    } else if (classifyPosition(posX[unit], posY[unit]) != 129) {
                        channelDistance[unit] = 65535;
                    } else {
                        channelDistance[unit] = distance(posX[unit], posY[unit], x, y);
                    }
                } else if (gameMode == 15 && taker == unit) {
                    channelDistance[unit] = 65535;
                } else {
                    channelDistance[unit] = distance(posX[unit], posY[unit], x, y);
                }
            } else {
                channelDistance[unit] = 65536;
            }
        }
        System.arraycopy(identityOrder, 0, channelOrder, 0, 24);
        // 插入排序
        for (int unit = 0; unit < 24; unit++) {
            int pos;
            for (pos = 0; pos < unit; pos++) {
                if (channelDistance[channelOrder[pos]] > channelDistance[unit]) {
                    System.arraycopy(channelOrder, pos, channelOrder, pos + 1, unit - pos);
                    channelOrder[pos] = unit;
                    break;
                }
            }
            if (pos == unit) {
                channelOrder[pos] = unit;
            }
        }
        nearestUnits[0][0] = -1;
        nearestUnits[0][1] = -1;
        nearestUnits[0][2] = -1;
        nearestUnits[1][0] = -1;
        nearestUnits[1][1] = -1;
        nearestUnits[1][2] = -1;
        int n = 0;
        int count0 = 0;
        int count1 = 0;
        // Walks the sorted order, taking the first three units of each side.
        while (nearestUnits[0][0] < 0 || nearestUnits[0][1] < 0 || nearestUnits[0][2] < 0 || nearestUnits[1][0] < 0 || nearestUnits[1][1] < 0 || nearestUnits[1][2] < 0) {
            if (count0 < 3 && channelOrder[n] < 12 && nearestUnits[0][count0] < 0) {
                nearestUnits[0][count0] = channelOrder[n];
                count0++;
            }
            if (count1 < 3 && 12 <= channelOrder[n] && nearestUnits[1][count1] < 0) {
                nearestUnits[1][count1] = channelOrder[n];
                count1++;
            }
            n++;
        }
        // If the two nearest are on the same side of the target in y and the third on the other,
        // slots 0 and 1, which the switch keys toggle, are made to straddle it. The order becomes
        // [first, third, second] when the first is at larger y, else [third, first, second].
        for (int team = 0; team < 2; team++) {
            if (sign(posY[nearestUnits[team][0]] - y) == sign(posY[nearestUnits[team][1]] - y) && sign(posY[nearestUnits[team][0]] - y) != sign(posY[nearestUnits[team][2]] - y)) {
                if (0 < posY[nearestUnits[team][0]] - y) {
                    int tmp = nearestUnits[team][1];
                    nearestUnits[team][1] = nearestUnits[team][2];
                    nearestUnits[team][2] = tmp;
                } else {
                    int tmp = nearestUnits[team][2];
                    nearestUnits[team][2] = nearestUnits[team][1];
                    nearestUnits[team][1] = nearestUnits[team][0];
                    nearestUnits[team][0] = tmp;
                }
            }
        }
        // During restarts, all three slots of the taker's side hold the taker.
        if (16 <= gameMode || gameMode == 6) {
            nearestUnits[taker / 12][0] = taker;
            nearestUnits[taker / 12][1] = taker;
            nearestUnits[taker / 12][2] = taker;
        }
        // A side keeps its actor's slot if that unit is still among the three; otherwise slot 0 is
        // used.
        nearestIndex[0] = -1;
        nearestIndex[1] = -1;
        for (int slot = 0; slot < 3; slot++) {
            if (actorState[4] == nearestUnits[0][slot]) {
                nearestIndex[0] = slot;
            }
            if (actorState[5] == nearestUnits[1][slot]) {
                nearestIndex[1] = slot;
            }
        }
        for (int team = 0; team < 2; team++) {
            if (nearestIndex[team] < 0) {
                nearestIndex[team] = 0;
            }
            actorState[4 + team] = nearestUnits[team][nearestIndex[team]];
        }
    }

    // 从阵型数据读取一队12个单位的设定（第二队坐标反向）
    private void loadFormation(int team, int formation) {
        int scale = 1024;
        // Side 1 is mirrored through the centre by negating both coordinates.
        if (0 < team) {
            scale = -1024;
        }
        for (int n = 0; n < 12; n++) {
            // Unit n's record starts at 4 + n * 8 in the block: role, then home x and y in units,
            // scaled here to fixed point.
            playerRole[n + team * 12] = formationData[formation * 100 + n * 8 + 0 + 4];
            homeX[n + team * 12] = formationData[formation * 100 + n * 8 + 1 + 4] * scale;
            homeY[n + team * 12] = formationData[formation * 100 + n * 8 + 2 + 4] * scale;
        }
        // state[57] and state[58] hold the block's first short minus 20; refreshHome reads
        // state[58].
        state[57 + team] = formationData[formation * 100 + 0] - 20;
    }
    static int selection;
    static int mode;
    static int[] defenseLine = new int[2];
    static int[] backLine = new int[2];
    static int[] midLine = new int[2];
    static int[] frontLine = new int[2];
    static int[] buffer = new int[32];
    static int centerZone = 60;
    static int interceptIndex;
    static int kickFrame;
    static int stepCounter = 0;
    public static int delayCounter;

    // advances the kick-off / set-piece state machine
    private void updateSetPiece(int key) {
        // Mode 0 lines both sides up beyond the touchline. Unit i stands at x ±(420 + (10 - i) *
        // 60) units, so i 10 is at 420 and i 0 at 1020; side 0 is at y 10 and side 1 at y -10,
        // with staggered walk frames.
        if (gameMode == 0) {
            for (int i = 0; i < 11; i++) {
                playerWait[i] = rnd(10);
                playerWait[i + 12] = rnd(10);
                animFrameMax[i] = 5;
                animFrameMax[i + 12] = 5;
                int mirrored = 10 - i;
                if (period % 2 == 0) {
                    posX[i] = halfWidth + 20 + mirrored * 60 << 10;
                    posX[i + 12] = halfWidth + 20 + mirrored * 60 << 10;
                } else {
                    posX[i] = -(halfWidth + 20 + mirrored * 60 << 10);
                    posX[i + 12] = -(halfWidth + 20 + mirrored * 60 << 10);
                }
                posY[i] = 10240;
                posY[i + 12] = -10240;
                frameIndex[mirrored] = mirrored % 6;
                frameIndex[mirrored + 12] = mirrored % 6;
                playerWait[mirrored] = -1;
                playerWait[mirrored + 12] = -1;
            }
            // Units 11 and 23 are parked far off, at y -999 units.
            posX[11] = 0;
            posX[23] = 0;
            posY[11] = -1022976;
            posY[23] = -1022976;
            // The kick-off side alternates with the period and is offset by state[51], so the
            // same period can start with either team.
            lastSide = (state[51] + period + 1) % 2;
            if (lastSide == 0) {
                taker = 22;
                supporter = 21;
            } else {
                taker = 10;
                supporter = 9;
            }
            gameMode = 1;
            return;
        }
        // Mode 1 walks the sides in, and the kick-off banner flag is set in the first period. The
        // == tests match single-key events only.
        if (gameMode == 1) {
            if (period == 0) {
                setFlag(33554432);
            }
            selectCommands(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(250)) {
                delayCounter = 0;
                resetFormation();
                // Each defence line starts halfway between the centre and ±400 units, at ±200.
                defenseLine[0] = (0 + (halfWidth << 10)) / 2;
                defenseLine[1] = (0 + (-halfWidth << 10)) / 2;
                for (int team = 0; team < 2; team++) {
                    if (team == 0) {
                        backLine[team] = 614400;
                        int midMin = 614400;
                        int midMax = 0;
                        frontLine[team] = 614400;
                        for (int i = 0; i < 12; i++) {
                            if (0 <= playerRole[i]) {
                                if (playerRole[i] <= 24) {
                                    if (backLine[team] > homeY[i]) {
                                        backLine[team] = homeY[i];
                                    }
                                } else if (playerRole[i] <= 16) {
                                    if (midMin > homeY[i]) {
                                        midMin = homeY[i];
                                    }
                                    if (midMax < homeY[i]) {
                                        midMax = homeY[i];
                                    }
                                } else if (playerRole[i] <= 8 && frontLine[team] > homeY[i]) {
                                    frontLine[team] = homeY[i];
                                }
                            }
                        }
                        midLine[team] = (midMin + midMax) / 2;
                    } else {
                        backLine[team] = -614400;
                        int midMin = -614400;
                        int midMax = 0;
                        frontLine[team] = -614400;
                        for (int i = 0; i < 11; i++) {
                            if (playerRole[i] <= 24) {
                                if (backLine[team] < homeY[i + 12]) {
                                    backLine[team] = homeY[i + 12];
                                }
                            } else if (playerRole[i] <= 16) {
                                if (midMin < homeY[i + 12]) {
                                    midMin = homeY[i + 12];
                                }
                                if (midMax > homeY[i + 12]) {
                                    midMax = homeY[i + 12];
                                }
                            } else if (playerRole[i] <= 8 && frontLine[team] < homeY[i + 12]) {
                                frontLine[team] = homeY[i + 12];
                            }
                        }
                        midLine[team] = (midMin + midMax) / 2;
                    }
                }
                gameMode = 2;
                return;
            }
        } else if (gameMode == 2) {
            selectCommands(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(150)) {
                delayCounter = 0;
                gameMode = 3;
                resetFormation();
                setMessage(0);
                playSound(3, 15);
            }
        } else if (gameMode == 14) {
            // Mode 14, entered after any kick, returns to open play. Aims are rounded down to
            // multiples of 16 so that findTeammate's coarse angles can match them.
            gameMode = 15;
            pendingState = -1;
            actorState[0] = actorState[0] / 16 * 16;
            actorState[1] = actorState[1] / 16 * 16;
            sampleIndex = 0;
            refreshHome();
        } else if (gameMode == 15) {
            stateTicks++;
            // Play settles only after minStateTicks have passed, the ball has no pending event,
            // frameData[512] is not positive, and the ball's x lies within the touchlines. The last
            // clause also rejects a path that has not been filled yet, where both x and y at index
            // 0 are zero.
            if (stateTicks >= minStateTicks && 0 > ballEvent && 0 >= frameData[512] && halfWidth << 10 >= frameData[256] && frameData[256] >= -(halfWidth << 10)
                    && (frameData[0] != 0 || frameData[256] != 0)) {
                gameMode = 8;
                playSound(3, 18);
                if (period == 1) {
                    setMessage(6);
                } else {
                    setMessage(4);
                }
            }
        } else if (gameMode == 4) {
            // Mode 4 whistles and clears both pass targets; mode 5 then waits 40 ticks or for a
            // key.
            playSound(3, 16);
            gameMode = 5;
            actorState[6] = -1;
            actorState[7] = -1;
        } else if (gameMode == 5) {
            selectCommands(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(40)) {
                delayCounter = 0;
                // Zero waits send every unit to its restart position on the next tick.
                for (int i = 0; i < 11; i++) {
                    playerWait[i] = 0;
                    playerWait[i + 12] = 0;
                }
                gameMode = 6;
                return;
            }
        } else if (gameMode == 6) {
            // Mode 6 enters the restart stored in pendingState, with the ball on the spot.
            gameMode = pendingState;
            resetState(setPieceX, setPieceY, 0);
            resetFormation();
            playSound(3, 15);
            aiTicks = 0;
            aiDelay = 10 + 5 * rnd(5);
            switch (gameMode) {
                case 17:
                    {
                        // The ball is held at height 10 for this restart.
                        resetState(setPieceX, setPieceY, 10);
                        // Side 1 aims at one of five points on x 0, between y -400 and 400. Side 0
                        // starts aimed at x 0, level with the spot.
                        int[] offsets = {-400, -200, 0, 200, 400};
                        if (12 <= taker) {
                            actorState[1] = angleTo(2, setPieceX / 2, setPieceY, 0, offsets[rnd(5)] << 10);
                        } else {
                            // taker / 12 selects the team slot, so actorState[0] and actorState[1]
                            // hold the aim angle for team 0 and team 1.
                            actorState[0 + taker / 12] = angleTo(2, setPieceX / 2, setPieceY, 0, setPieceY);
                        }
                        setMessage(5);
                        break;
                    }
                case 18:
                    // Mode 18 starts aimed at x 0, three quarters of the way from the centre
                    // toward the spot's y.
                    actorState[0 + taker / 12] = angleTo(2, setPieceX, setPieceY, 0, setPieceY * 3 / 4);
                    setMessage(3);
                    break;
                case 19:
                    // Mode 19 starts aimed at the centre spot.
                    actorState[0 + taker / 12] = angleTo(2, setPieceX, setPieceY, 0, 0);
                    setMessage(2);
                    break;
                default:
                    break;
            }
            System.gc();
        } else if (gameMode == 20) {
            // Mode 20: the ball stays 8 ahead of the keeper along its aim, at height 6, until the
            // kick. The kick uses speed 80..89, lift 5..7 and animation 15 for 10 frames.
            resetState(setPieceX + cosAt(actorState[0 + taker / 12]) * 8, setPieceY + sinAt(actorState[0 + taker / 12]) * 8, 6);
            if (!isKickTriggered(key)) {
                return;
            }
            gameMode = 14;
            int angle = actorState[0 + taker / 12];
            // A non-negative actorState[6 + team] names a target player. The kick then aims straight
            // at that player instead of using the free aim angle.
            if (0 <= actorState[6 + taker / 12]) {
                angle = angleTo(5, posX[taker], posY[taker], posX[actorState[6 + taker / 12]], posY[actorState[6 + taker / 12]]);
            }
            simulateTrajectory(angle, 80 + rnd(10), 5 + rnd(3));
            setEnvelope(taker, 15, actorState[0 + taker / 12], 10);
            lastKicker = taker;
            // kickFrame is the sample count at the kick, so the replay trail starts from it.
            kickFrame = sampleIndex;
            kickCooldown = 0;
        } else if (gameMode == 17) {
            // Mode 17: the taker is pinned to the spot until the kick, at speed 60 and lift 4.
            posX[taker] = setPieceX;
            posY[taker] = setPieceY;
            setEnvelope(taker, 11, actorState[0 + taker / 12], 5);
            if (!isKickTriggered(key)) {
                return;
            }
            gameMode = 14;
            int angle = actorState[0 + taker / 12];
            if (0 <= actorState[6 + taker / 12]) {
                angle = angleTo(5, posX[taker], posY[taker], posX[actorState[6 + taker / 12]], posY[actorState[6 + taker / 12]]);
            }
            simulateTrajectory(angle, 60, 4);
            setEnvelope(taker, 12, angle, 5);
            lastKicker = taker;
            kickFrame = sampleIndex;
            kickCooldown = 0;
        } else if (gameMode == 18) {
            // Mode 18 kicks at speed 76..92 with lift 6..10.
            if (!isKickTriggered(key)) {
                return;
            }
            gameMode = 14;
            setEnvelope(taker, 4, actorState[0 + taker / 12], 10);
            int angle = actorState[0 + taker / 12];
            if (0 <= actorState[6 + taker / 12]) {
                angle = angleTo(5, posX[taker], posY[taker], posX[actorState[6 + taker / 12]], posY[actorState[6 + taker / 12]]);
            }
            simulateTrajectory(angle, 76 + rnd(5) * 4, 6 + rnd(5));
            lastKicker = taker;
            kickFrame = sampleIndex;
            kickCooldown = 0;
        } else if (gameMode == 19) {
            if (!isKickTriggered(key)) {
                return;
            }
            setEnvelope(taker, 4, actorState[0 + taker / 12], 10);
            gameMode = 14;
            int angle = actorState[0 + taker / 12];
            if (0 <= actorState[6 + taker / 12]) {
                angle = angleTo(5, posX[taker], posY[taker], posX[actorState[6 + taker / 12]], posY[actorState[6 + taker / 12]]);
            }
            simulateTrajectory(angle, 80, 12);
            lastKicker = taker;
            kickFrame = sampleIndex;
            kickCooldown = 0;
        } else if (gameMode == 3) {
            if (0 <= messageIndex) {
                return;
            }
            aiTicks = 0;
            aiDelay = 10;
            actorState[0] = 192;
            actorState[1] = 192;
            actorState[6] = -1;
            actorState[7] = -1;
            gameMode = 16;
        } else if (gameMode == 16) {
            if (!isKickTriggered(key)) {
                return;
            }
            gameMode = 14;
            setEnvelope(taker, 4, actorState[0 + taker / 12], 2);
            int angle = actorState[0 + taker / 12];
            if (0 <= actorState[6 + taker / 12]) {
                angle = angleTo(5, posX[taker], posY[taker], posX[actorState[6 + taker / 12]], posY[actorState[6 + taker / 12]]);
            }
            if (angle == 192) {
                simulateTrajectory(angle, 12, 0);
            } else {
                simulateTrajectory(angle, 60, 2);
            }
            lastKicker = taker;
            kickFrame = sampleIndex;
            kickCooldown = 0;
        } else if (gameMode == 10) {
            setMessage(1);
            playSound(3, 19);
            gameMode = 11;
            playerWait[0] = rnd(4) * 2 + 2;
            playerWait[12] = rnd(4) * 2 + 2;
        } else if (gameMode == 11) {
            if (slideTimer < 10) {
                return;
            }
            gameMode = 12;
        } else if (gameMode == 12) {
            if (messageIndex < 0) {
                setFlag(67108864);
            }
            selectCommands(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(250)) {
                gameMode = 7;
                int firstFrame = 0;
                // replayFrames forms a ring of 100 frames. With sampleIndex 250, firstFrame is 50,
                // replayLast is 99 and the list runs 50..99, 0..49. With sampleIndex 30 the list is
                // 0..29.
                if (100 <= sampleIndex) {
                    replayLast = 99;
                    firstFrame = sampleIndex % 100;
                } else {
                    replayLast = sampleIndex - 1;
                    if (replayLast < 0) {
                        replayLast = 0;
                    }
                }
                for (int i = 0; i <= replayLast; i++) {
                    replayFrames[i] = (firstFrame + i) % 100;
                    if (kickFrame % 100 == replayFrames[i]) {
                        replayStart = i;
                    }
                }
                if (100 <= sampleIndex - kickFrame) {
                    replayStart = 0;
                }
                replayPos = 0;
                playSound(0, 9);
                hitPhase = 2;
                return;
            }
        } else if (gameMode == 8) {
            selectCommands(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(100)) {
                delayCounter = 0;
                gameMode = 9;
            }
        } else if (gameMode == 9) {}
    }

    // a human taker waits for a fire key, an AI taker waits for its delay
    public boolean isKickTriggered(int key) {
        if (taker < 12) {
            selectCommands(6, 16);
            if (key == 1048576 || key == 32 || key == 4194304) {
                return true;
            }
        } else {
            selectCommands(6, 1);
            aiTicks++;
            if (aiDelay < aiTicks) {
                return true;
            }
        }
        return false;
    }

    static void resetFormation() {
        for (int i = 0; i < 11; i++) {
            updateTarget(i, 0, 0);
            updateTarget(i + 12, 0, 0);
        }
        for (int i = 0; i < 11; i++) {
            posX[i] = targetX[i];
            posY[i] = targetY[i];
            posX[i + 12] = targetX[i + 12];
            posY[i + 12] = targetY[i + 12];
            buildSpeedEnvelope(i);
            buildSpeedEnvelope(i + 12);
        }
    }

    private static void updateTarget(int player, int ballX, int ballY) {
        int team = player / 12;
        if (1 < playerState[player] && frameIndex[player] < animFrameMax[player]) {
            playerWait[player] = animFrameMax[player] - frameIndex[player];
            return;
        }
        switch (gameMode) {
            case 1:
                if (player < 12) {
                    targetY[player] = 10240;
                } else {
                    targetY[player] = -10240;
                }
                if (period % 2 == 0) {
                    targetX[player] = -halfWidth + 20 + (10 - player % 12) * 60 << 10;
                } else {
                    targetX[player] = halfWidth - 20 - (10 - player % 12) * 60 << 10;
                }
                playerWait[player] = 20;
                break;
            case 2:
            case 3:
            case 16:
                {
                    if (player == taker) {
                        targetX[player] = 5120;
                        targetY[player] = 0;
                        break;
                    }
                    if (player == supporter) {
                        targetX[player] = -20480;
                        targetY[player] = 0;
                        break;
                    }
                    playerWait[player] = 20;
                    int sign = 1024;
                    if (12 <= player) {
                        sign = -1024;
                    }
                    int formation = state[24 + state[23] * 2 + team];
                    targetX[player] = formationData[formation * 100 + player % 12 * 8 + 1 + 2 + 4] * sign;
                    targetY[player] = (formationData[formation * 100 + player % 12 * 8 + 2 + 2 + 4] - 50) * sign;
                    break;
                }
            case 4:
            case 5:
            case 6:
            case 17:
            case 18:
            case 19:
            case 20:
                {
                    if (player == taker) {
                        playerWait[player] = 0;
                        if (gameMode != 17 && gameMode != 20) {
                            targetX[player] = setPieceX + cosAt(wrapAngle(actorState[0 + team] + 128)) * 20;
                            targetY[player] = setPieceY + sinAt(wrapAngle(actorState[0 + team] + 128)) * 20;
                            break;
                        }
                        targetX[player] = setPieceX;
                        targetY[player] = setPieceY;
                        break;
                    }
                    playerWait[player] = 10;
                    int focusX = setPieceX;
                    int focusY = setPieceY;
                    if (gameMode == 20) {
                        focusX = setPieceX * 3 / 5;
                        focusY = setPieceY / 3;
                    } else if (pendingState == 17) {
                        focusX = setPieceX * 2 / 5;
                        focusY = setPieceY;
                        playerWait[player] = rnd(4) * 2 + 2;
                    } else if (pendingState == 19) {
                        focusX = setPieceX / 3;
                        focusY = 0;
                    } else if (pendingState == 18) {
                        focusX = 0;
                        focusY = setPieceY * 4 / 5;
                        playerWait[player] = rnd(4) * 2 + 2;
                    }
                    defenseLine[0] = (focusY + 614400) / 2;
                    defenseLine[1] = (focusY - 614400) / 2;
                    positionByRole(player, focusX, focusY);
                    break;
                }
            case 8:
                if (period % 2 == 0) {
                    targetX[player] = halfWidth + 80 << 10;
                } else {
                    targetX[player] = -(halfWidth + 80 << 10);
                }
                targetY[player] = 0;
                break;
            case 11:
                if (rnd(5) == 0) {
                    targetX[player] = posX[player];
                    targetY[player] = posY[player];
                    if (player % 12 == 0 && playerState[player] <= 1) {
                        playerWait[player] = 40;
                        setEnvelope(player, 21, playerDir[player], 40);
                    }
                }
                break;
            case 12:
                if (player / 12 == lastSide && (7 < player % 12 || lastKicker == player)) {
                    if (GameScreen.ballX < 0) {
                        targetX[player] = -(350 + (10 - player % 12) * 10 << 10);
                    } else {
                        targetX[player] = 350 + (10 - player % 12) * 10 << 10;
                    }
                    if (GameScreen.ballY < 0) {
                        targetY[player] = -409600;
                        break;
                    }
                    targetY[player] = 409600;
                }
                break;
            case 15:
                if (player != actorState[4] && player != actorState[5]) {
                    playerWait[player] = 20;
                    positionByRole(player, ballX, ballY);
                    break;
                }
                if (10 >= ballZ && candDistance[player] < 20) {
                    int next = pathIndex + 1;
                    if (next > pathEnd) {
                        next = pathEnd;
                    }
                    ballX = frameData[0 + next];
                    ballY = frameData[256 + next];
                }
                if (600 < abs(ballY) >> 10 && 0 <= ballEvent && 0 <= eventFrames[ballEvent] - 1) {
                    ballX = frameData[0 + eventFrames[ballEvent] - 1];
                    ballY = frameData[256 + eventFrames[ballEvent] - 1];
                }
                targetX[player] = ballX + cosAt(wrapAngle(actorState[0 + team] + 128)) * 20;
                targetY[player] = ballY + sinAt(wrapAngle(actorState[0 + team] + 128)) * 20;
                break;
            default:
                break;
        }
    }

    private static void positionByRole(int player, int ballX, int ballY) {
        if (playerRole[player] >= 0) {
            if (0 < homeY[player]) {
                targetY[player] = ballY + (600 - (ballY >> 10)) * homeY[player] / 600;
            } else {
                targetY[player] = ballY + ((ballY >> 10) + 600) * homeY[player] / 600;
            }
            if (16 <= playerRole[player]) {
                if ((playerRole[player] == 17 || playerRole[player] == 18 || playerRole[player] == 16) && (gameMode == 15 || pendingState == 18)) {
                    // 204800 is 200 units. These players drop back to 20 units in front of the
                    // defence line when the ball is deep and the path angle in frameData[1280]
                    // heads their way.
                    if (player < 12 && ballY < -204800 && wrapAngle(frameData[1280] + 64) <= 128) {
                        targetY[player] = defenseLine[1] + 20480;
                    } else if (12 <= player && ballY > 204800 && 128 <= wrapAngle(frameData[1280] + 64)) {
                        targetY[player] = defenseLine[0] - 20480;
                    }
                }
                if (player < 12) {
                    if (targetY[player] < defenseLine[1] + 20480) {
                        targetY[player] = defenseLine[1] + 20480;
                    }
                } else if (targetY[player] > defenseLine[0] - 20480) {
                    targetY[player] = defenseLine[0] - 20480;
                }
            } else if (8 <= playerRole[player]) {
                if ((playerRole[player] == 9 || playerRole[player] == 10) && (gameMode == 15 || pendingState == 18) && sign(homeX[player]) == sign(ballX)) {
                    if (player < 12 && ballY < 0) {
                        targetY[player] = defenseLine[1] + 20480;
                        if (targetY[player] < -491520) {
                            targetY[player] = -491520;
                        }
                    } else if (12 <= player && ballY > 0) {
                        targetY[player] = defenseLine[0] - 20480;
                        if (targetY[player] > 491520) {
                            targetY[player] = 491520;
                        }
                    }
                }
                if (player < 12) {
                    if (ballY > 460800) {
                        targetY[player] = ballY;
                    } else if (ballY > 307200) {
                        targetY[player] = ballY + (614400 - ballY) / 4;
                    }
                } else if (ballY < -460800) {
                    targetY[player] = ballY;
                } else if (ballY < -307200) {
                    targetY[player] = ballY + (-614400 - ballY) / 4;
                }
                if (player < 12) {
                    if (targetY[player] < defenseLine[1] + 20480) {
                        targetY[player] = defenseLine[1] + 20480;
                    }
                } else if (targetY[player] > defenseLine[0] - 20480) {
                    targetY[player] = defenseLine[0] - 20480;
                }
            } else {
                interceptIndex = -1;
                if (player < 12) {
                    if (ballEvent == 6) {
                        interceptIndex = eventFrames[ballEvent] - 3;
                        if (interceptIndex < 0) {
                            interceptIndex = 0;
                        }
                    } else if (ballEvent == 4) {
                        if (abs(frameData[0 + eventFrames[ballEvent]]) < 102400) {
                            interceptIndex = eventFrames[ballEvent] - 5;
                            if (interceptIndex < 0) {
                                interceptIndex = 0;
                            }
                        }
                    } else if (classifyPosition(frameData[0 + pathEnd], frameData[256 + pathEnd]) == 129 && abs(frameData[0 + pathEnd]) < 102400 && 532480 < frameData[256 + pathEnd]) {
                        interceptIndex = pathEnd;
                    }
                } else if (ballEvent == 5) {
                    interceptIndex = eventFrames[ballEvent] - 3;
                    if (interceptIndex < 0) {
                        interceptIndex = 0;
                    }
                } else if (ballEvent == 3) {
                    if (abs(frameData[0 + eventFrames[ballEvent]]) < 102400) {
                        interceptIndex = eventFrames[ballEvent] - 5;
                        if (interceptIndex < 0) {
                            interceptIndex = 0;
                        }
                    }
                } else if (classifyPosition(frameData[0 + pathEnd], frameData[256 + pathEnd]) == 9 && abs(frameData[0 + pathEnd]) < 102400 && -532480 > frameData[256 + pathEnd]) {
                    interceptIndex = pathEnd;
                }
                if (0 <= interceptIndex && gameMode == 15) {
                    targetX[player] = frameData[0 + interceptIndex];
                    targetY[player] = frameData[256 + interceptIndex];
                } else {
                    int angle = angleTo(5, homeX[player], homeY[player], GameScreen.ballX, GameScreen.ballY);
                    targetX[player] = homeX[player] + cosAt(angle) * 80;
                    targetY[player] = homeY[player] + sinAt(angle) * 80;
                }
            }
        }
        int ballUnitsX = ballX >> 10;
        int homeUnitsX = homeX[player] >> 10;
        if (24 <= playerRole[player]) {
            if (player < 12) {
                if (307200 < targetY[player]) {
                    targetX[player] = homeX[player] * (-(targetY[player] >> 10) + 700) / 400;
                } else {
                    targetX[player] = homeX[player];
                }
            } else if (-307200 > targetY[player]) {
                targetX[player] = homeX[player] * ((targetY[player] >> 10) + 750) / 450;
            } else {
                targetX[player] = homeX[player];
            }
        } else if (16 <= playerRole[player]) {
            if (ballX <= 0) {
                if (-centerZone < ballUnitsX) {
                    targetX[player] = homeX[player];
                } else if (-220 < ballUnitsX) {
                    if (homeUnitsX <= 0) {
                        int x = (halfWidth + ballUnitsX) * homeUnitsX / halfWidth + ballUnitsX;
                        targetX[player] = x << 10;
                    } else {
                        int x = (halfWidth + ballUnitsX) * homeUnitsX / 220 + ballUnitsX;
                        targetX[player] = x << 10;
                    }
                }
            } else if (ballUnitsX < centerZone) {
                targetX[player] = homeX[player];
            } else if (ballUnitsX < 220) {
                if (homeUnitsX <= 0) {
                    int x = (halfWidth - ballUnitsX) * homeUnitsX / 220 + ballUnitsX;
                    targetX[player] = x << 10;
                } else {
                    int x = (halfWidth - ballUnitsX) * homeUnitsX / halfWidth + ballUnitsX;
                    targetX[player] = x << 10;
                }
            }
        } else if (8 <= playerRole[player]) {
            if (player < 12) {
                if (307200 < targetY[player]) {
                    targetX[player] = homeX[player] * (-(targetY[player] >> 10) + 650 + 20) / 350;
                } else {
                    targetX[player] = homeX[player];
                }
            } else if (-307200 > targetY[player]) {
                targetX[player] = homeX[player] * ((targetY[player] >> 10) + 650 + 20) / 350;
            } else {
                targetX[player] = homeX[player];
            }
        }
        if (targetY[player] > halfLength << 10) {
            targetY[player] = halfLength << 10;
        }
        if (targetY[player] < -(halfLength << 10)) {
            targetY[player] = -(halfLength << 10);
        }
        if (targetX[player] > halfWidth << 10) {
            targetX[player] = halfWidth << 10;
        }
        if (targetX[player] < -(halfWidth << 10)) {
            targetX[player] = -(halfWidth << 10);
        }
    }
    static int armedKey;
    static int idleCount;
    static int[] rangeMin = new int[2];
    static int boundZ = 800;
    static int offsetX;
    static int offsetY;
    static int introStep;

    // Finds the vertical extent of both teams: entries 0..10 and 12..22 of posY.
    static void updateBounds() {
        try {
            rangeMin[0] = defenseLine[0] = posY[10];
            rangeMin[1] = defenseLine[1] = posY[22];
            for (int i = 1; i < 11; i++) {
                if (posY[i] > defenseLine[0]) {
                    defenseLine[0] = posY[i];
                }
                if (posY[i] < rangeMin[0]) {
                    rangeMin[0] = posY[i];
                }
                // For the second team the comparisons are mirrored: defenseLine[1] keeps the
                // smallest y and rangeMin[1] the largest.
                if (posY[i + 12] < defenseLine[1]) {
                    defenseLine[1] = posY[i + 12];
                }
                if (posY[i + 12] > rangeMin[1]) {
                    rangeMin[1] = posY[i + 12];
                }
            }
        } catch (Exception e) {
        }
    }

    // Turns the angle (0..255) toward the pressed direction; unless turning is free,
    // the result stays within amplitude of the mode's base angle.
    private int computeMoveAngle(int angle, int keyState, int keyCode) {
        int delta = 8;
        int turn = 0;
        int baseAngle = 0;
        int amplitude = 0;
        int freeTurn = 0;
        switch (gameMode) {
            case 14:
            case 15:
            case 16:
                freeTurn = 1;
                delta = 16;
                break;
            case 17:
                if (12 <= taker) {
                    freeTurn = 1;
                } else {
                    amplitude = 56;
                    if (0 < setPieceX) {
                        baseAngle = 192;
                    } else {
                        baseAngle = 64;
                    }
                }
                break;
            case 18:
                if (12 <= taker) {
                    freeTurn = 1;
                } else {
                    amplitude = 24;
                    if (0 < setPieceX) {
                        if (0 < setPieceY) {
                            baseAngle = 224;
                        } else {
                            baseAngle = 160;
                        }
                    } else if (0 < setPieceY) {
                        baseAngle = 32;
                    } else {
                        baseAngle = 96;
                    }
                }
                break;
            case 19:
            case 20:
                if (12 <= taker) {
                    freeTurn = 1;
                } else {
                    amplitude = 56;
                    baseAngle = angleTo(2, setPieceX, setPieceY, 0, 0);
                }
                break;
            default:
                break;
        }

        if (gameMode != 14 && gameMode != 15 && gameMode != 16) {
            keyCode = 0;
        }

        if (keyCode == 131072 || keyCode == 4) {
            angle = 0;
        } else if (keyCode == 524288 || keyCode == 256) {
            angle = 128;
        } else if (keyCode == 65536 || keyCode == 16) {
            angle = 192;
        } else if (keyCode == 262144 || keyCode == 64) {
            angle = 64;
        } else if ((keyState & 0x20000) != 0 && (keyState & 0x40000) != 0
                || (keyState & 4) != 0 && (keyState & 0x40) != 0) {
            if (angle != 32 && (128 >= angle || angle >= 192)) {
                if (32 < angle && angle < 160) {
                    turn = -delta;
                } else if (angle < 32 || 160 < angle) {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x80000) != 0 && (keyState & 0x40000) != 0
                || (keyState & 0x100) != 0 && (keyState & 0x40) != 0) {
            if (angle != 96 && 192 >= angle && angle != 0) {
                if (96 < angle && angle < 224) {
                    turn = -delta;
                } else if (angle < 96 || 224 < angle) {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x10000) != 0 && (keyState & 0x80000) != 0
                || (keyState & 0x10) != 0 && (keyState & 0x100) != 0) {
            if (angle != 160 && (0 >= angle || angle >= 64)) {
                if (32 < angle && angle < 160) {
                    turn = delta;
                } else if (angle < 32 || 160 < angle) {
                    turn = -delta;
                }
            }
        } else if ((keyState & 0x20000) != 0 && (keyState & 0x10000) != 0
                || (keyState & 4) != 0 && (keyState & 0x10) != 0) {
            if (angle != 224 && (64 >= angle || angle >= 128)) {
                if (96 < angle && angle < 224) {
                    turn = delta;
                } else if (angle < 96 || 224 < angle) {
                    turn = -delta;
                }
            }
        } else if ((keyState & 0x20004) != 0) {
            if (angle != 0 && (96 >= angle || angle >= 160)) {
                if (angle < 128) {
                    turn = -delta;
                } else if (angle > 128) {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x80100) != 0) {
            if (angle != 128 && 224 >= angle && angle >= 32) {
                if (angle < 128) {
                    turn = delta;
                } else if (angle > 128) {
                    turn = -delta;
                }
            }
        } else if ((keyState & 0x40040) != 0) {
            if (angle != 64 && (160 >= angle || angle >= 224)) {
                if (64 < angle && angle < 192) {
                    turn = -delta;
                } else {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x10010) != 0 && angle != 192 && (32 >= angle || angle >= 96)) {
            if (64 < angle && angle < 192) {
                turn = delta;
            } else {
                turn = -delta;
            }
        }

        int result;
        if (freeTurn != 0) {
            result = wrapAngle(angle + turn);
        } else {
            int offset = wrapAngle(angle + amplitude - baseAngle) + turn;
            if (turn < 0) {
                if (offset < 0) {
                    offset = 0;
                }
            } else if (amplitude * 2 < offset) {
                offset = amplitude * 2;
            }
            result = wrapAngle(offset - amplitude + baseAngle);
        }
        return result;
    }

    private int updateRepeatKey(int key, int limit) {
        int result = 0;

        // A key returns nonzero only when the same key arrives again after fewer than limit
        // key-free calls. Clearing armedKey on a match means a third press starts a new pair.
        if (key != 0) {
            if (armedKey == key) {
                if (idleCount < limit) {
                    int temp = armedKey;
                    armedKey = 0;
                    result = temp;
                } else {
                    idleCount = 0;
                }
            } else {
                armedKey = key;
                idleCount = 0;
            }
        } else {
            idleCount++;
        }

        return result;
    }

    private static int classifyPosition(int absX, int absY) {
        int horizontal;
        if (absX < -(halfWidth + 3 << 10)) {
            horizontal = 768;
        } else if (halfWidth + 3 << 10 < absX) {
            horizontal = 1280;
        } else if (absX < -(wingLine << 10)) {
            horizontal = 2;
        } else if (wingLine << 10 < absX) {
            horizontal = 4;
        } else {
            horizontal = 1;
        }

        int vertical;
        if (halfLength + 4 << 10 < absY) {
            vertical = 4352;
        } else if (absY < -(halfLength + 4 << 10)) {
            vertical = 2304;
        } else if (halfLength - clipMedium + 5 << 10 < absY) {
            vertical = 128;
        } else if (clipSmall << 10 < absY) {
            vertical = 64;
        } else if (absY < -(halfLength - clipMedium + 5 << 10)) {
            vertical = 8;
        } else if (absY < -(clipSmall << 10)) {
            vertical = 16;
        } else {
            vertical = 32;
        }
        return horizontal + vertical;
    }

    static void clampView(int focusX, int focusY) {
        cameraPos[0] = focusX - 120;
        cameraPos[4] = focusY - 140;

        final int maxCameraAlign = 2;

        for (int i = 0; i < maxCameraAlign; i++) {
            int slotOffset = i - 1;
            cameraPos[2 + slotOffset] += cameraPos[0 + i];
            cameraPos[2 + slotOffset] >>= 1;
            cameraPos[6 + slotOffset] += cameraPos[4 + i];
            cameraPos[6 + slotOffset] >>= 1;
        }

        // With halfLength 600 this margin is 460, so cameraPos[2] stays in -460..220.
        int horizontalMargin = halfLength - 140;

        if (cameraPos[2] < -horizontalMargin) {
            cameraPos[2] = -horizontalMargin;
        }
        if (cameraPos[2] > horizontalMargin - 240) {
            cameraPos[2] = horizontalMargin - 240;
        }
        if (cameraPos[6] < -(boundZ - 100 - 22 - 6)) {
            cameraPos[6] = -(boundZ - 100 - 22 - 6);
        }
        if (cameraPos[6] > boundZ - 100 - 22 - 280) {
            cameraPos[6] = boundZ - 100 - 22 - 280;
        }
    }

    static void recordSample() {
        int sampleSlot = sampleIndex % 100;

        for (int player = 0; player < 11; player++) {
            int base = 600 * player + sampleSlot;
            fieldBuffer[base + 0] = posX[player] >> 10;
            fieldBuffer[base + 100] = posY[player] >> 10;
            fieldBuffer[base + 200] = unitStep[player];
            fieldBuffer[base + 300] = cellTable[player][frameIndex[player] + 0];
            fieldBuffer[base + 400] = frameIndex[player];
            base += 7200;
            fieldBuffer[base + 0] = posX[player + 12] >> 10;
            fieldBuffer[base + 100] = posY[player + 12] >> 10;
            fieldBuffer[base + 200] = unitStep[player + 12];
            fieldBuffer[base + 300] = cellTable[player + 12][frameIndex[player + 12] + 0];
            fieldBuffer[base + 400] = frameIndex[player + 12];
        }

        fieldBuffer[6600 + sampleSlot] = ballX >> 10;
        fieldBuffer[6700 + sampleSlot] = ballY >> 10;
        fieldBuffer[6800 + sampleSlot] = ballZ;
        fieldBuffer[6900 + sampleSlot] = pathIndex;
        fieldBuffer[7000 + sampleSlot] = cameraPos[2];
        fieldBuffer[7100 + sampleSlot] = cameraPos[6];
        fieldBuffer[500 + sampleSlot] = animOffset;
        ++sampleIndex;
    }

    private void saveProgress() {
        frameCounter = -1;
        saveState(0, 20);
        showError(null, 10);
    }

    private void loadImage(int index, int textIndex) {
        try {
            sprites[index] = Image.createImage(imagePaths[textIndex]);
        } catch (Exception errorException) {
            graphics.setColor(colorRed);
            drawText(graphics, "" + errorException, 0, 20);
        }
        System.gc();
    }

    // Loads a PNG and overwrites its PLTE chunk with the given palette.
    private void loadPaletteImage(int index, int textIndex, int paletteIndex) {
        try {
            InputStream asset = getClass().getResourceAsStream(imagePaths[textIndex]);
            // The asset is read into a 5152-byte buffer until the stream ends or the buffer is full.
            byte[] buffer = new byte[5152];
            int read = 0, n;
            while ((n = asset.read(buffer, read, buffer.length - read)) > 0) {
                read += n;
            }
            byte[] pngBytes = new byte[read];
            asset.close();
            System.arraycopy(buffer, 0, pngBytes, 0, pngBytes.length);
            for (int i = 0; i < pngBytes.length; i++) {
                if (pngBytes[i] == 'P' && pngBytes[i + 1] == 'L'
                    && pngBytes[i + 2] == 'T' && pngBytes[i + 3] == 'E') {
                    for (int j = 0; j < paletteData[paletteIndex].length; j++)
                        pngBytes[i + 4 + j] = paletteData[paletteIndex][j];
                    break;
                }
            }
            paletteImages[index] = Image.createImage(pngBytes, 0, pngBytes.length);
        } catch (Exception errorException) {
            graphics.setColor(colorRed);
            drawText(graphics, "" + errorException, 0, 20);
        }
        System.gc();
    }

    static void saveState(int i, int j) {
        if (!writeRecord(1, state, 0)) {
            initRecordStore(1, state.length);
            writeRecord(1, state, 0);
        }
        System.gc();
    }

    public static boolean initRecordStore(int recordCount, int recordSize) {
        boolean created = false;
        RecordStore recordstore = null;
        byte[][] records = new byte[recordCount][recordSize];
        try {
            try {
                recordstore = RecordStore.openRecordStore("RSEE", false);
            } catch (RecordStoreException ne) {
                try {
                    recordstore = RecordStore.openRecordStore("RSEE", true);
                    for (int i = 0; i < recordCount; i++)
                        recordstore.addRecord(records[i], 0, records[i].length);
                    recordstore.closeRecordStore();
                    recordstore = null;
                    created = true;
                } catch (Exception e) {
                }
            }
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        System.gc();
        return created;
    }

    public static boolean writeRecord(int recordId, int[] values, int offset) {
        boolean written = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("RSEE", false);
            if (recordstore != null) {
                byte[] bytes = new byte[values.length];
                for (int i = 0; i < values.length; i++)
                    bytes[i] = (byte) values[i];

                recordstore.setRecord(recordId, bytes, offset, bytes.length);
                recordstore.closeRecordStore();
                recordstore = null;
                written = true;
            }
        } catch (RecordStoreException ne) {
        } catch (Exception e) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                    recordstore = null;
                }
            } catch (Exception e) {
            }
        }
        return written;
    }

    public static boolean readRecord(int recordId, int[] values, int offset) {
        boolean loaded = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("RSEE", false);
            if (recordstore != null) {
                byte[] bytes = new byte[values.length];
                recordstore.getRecord(recordId, bytes, offset);
                recordstore.closeRecordStore();
                for (int i = 0; i < values.length; i++) values[i] = bytes[i];
                loaded = true;
            }
        } catch (RecordStoreException ne) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    public void paint(Graphics g) {
        if (fullscreen) {
            offsetX = (screenWidth - 240) / 2;
            offsetY = (screenHeight - 280 - 40) / 2;
            g.setColor(colorBackground);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        if (showOverlay) {
            paintCommandBar(g);
        }
    }

    public void drawSplash(Graphics g) {
        if (introStep == 0) {
            try {
                Image image = Image.createImage("/splash.png");
                g.drawImage(image, screenWidth - 120 >> 1, screenHeight - 80 >> 1, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }
        }
        introStep++;
    }

    public void drawLogo(Graphics g) {
        if (introStep == 0) {
            try {
                g.setColor(colorWhite);
                g.fillRect(0, 0, 240, 280);
                Image image = Image.createImage("/logo1.png");
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                image = Image.createImage("/logo2.png");
                g.drawImage(image, screenWidth - 93 >> 1, screenHeight - 95 >> 1, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }
            introStep++;
        }
    }

    static int frameCounter;
    static int[] state = new int[64];
    static Graphics graphics; // off-screen Graphics
    static int fontHeight;
    static int lineHeight;
    static int scrollOffset;
    static boolean pendingRedraw;
    static String[] menuItems;
    static int menuItemCount;
    static int dirtyFlags;
    static int lastDirtyFlags;
    static final int blackColor;
    static final int colorWhite;
    static final int colorRed;
    static final int colorGray;
    static final int colorOrange;
    static final int colorBackground;
    static final int colorLightGreen;
    static final int colorLightYellow;
    static int[] palette = new int[24];
    static int progressMax;
    static int progressValue;
    static Image[] sprites;
    static boolean showHint;
    static int phase;
    static int loadPhase;
    static final String[] eventTexts = {"开球", "得分！", "门球", "角球", "半场结束", "界外球", "比赛结束"};
    static int[] trailColors;
    static short[] lineOffsets;
    static int[] cameraPos;
    static int[] frameData;
    static int[] actorState;
    static boolean[] hitFlags;
    static int lastSide;
    static int[] posX;
    static int[] posY;
    static int[] frameIndex;
    static int[] screenX;
    static int[] screenY;
    static int[] drawOrder;
    static int ballRadius;
    static int clipSmall;
    static int clipMedium;
    static int halfWidth;
    static int halfLength;
    static int animPhase;
    static int animOffset;
    static int stateTicks;
    public static int period;
    static int screenHeight;
    static int gameMode;
    static int frameCount;
    static int ballX;
    static int ballY;
    static int ballZ;
    static int[] reachCandidates;
    static int bounceDir;
    static int[][] cellTable;
    static int[] cooldown;
    static int[] fieldBuffer;
    static int[] replayFrames;
    static int replayStart;
    private int trailHead = 0;
    static int messageY;
    static int messageIndex;
    static String[] dialogLines;
    static Font dialogFont;
    static boolean finished;
    GameController helpScreen;

    // Redraws every screen part whose bit is set in dirtyFlags, then repaints.
    public void render() {
        if (dirtyFlags == 0) {
            return;
        }
        try {
            if ((dirtyFlags & 1) != 0) {
                drawSplash(graphics);
            }
            if ((dirtyFlags & 6) != 0) {
                rgb(253, 151, 1);
                rgb(255, 202, 125);
                rgb(209, 124, 0);
                if (loadPhase < 0) {
                    rgb(232, 81, 56);
                    rgb(251, 179, 167);
                    rgb(184, 4, 4);
                }

                drawLogo(graphics);
                int percent = Math.min(100, progressValue * 100 / progressMax);
                int barWidth = 220;
                int barX = (240 - barWidth) / 2;
                int barY = (screenHeight - 95 >> 1) + 63;
                String loadingText = "";
                if (loadPhase <= 0) {
                    loadingText = GameConstants.promptStrings[6];
                    graphics.setColor(255, 125, 125);
                    graphics.fillRect(barX - 1, barY - 0, barWidth + 2, 6);
                    graphics.fillRect(barX - 0, barY - 1, barWidth + 0, 8);
                    graphics.setColor(rgb(81, 48, 0));
                    graphics.fillRect(barX, barY, barWidth, 6);
                    int filled = barWidth * percent / 100;
                    graphics.setColor(255, 175, 175);
                    graphics.drawLine(barX, barY, barX + filled - 1, barY);
                    graphics.setColor(255, 25, 25);
                    graphics.fillRect(barX, barY + 1, filled, 1);
                    graphics.setColor(colorRed);
                    graphics.fillRect(barX, barY + 2, filled, 4);
                    busyWait(100);
                }

                int textY = barY - (fontHeight + 1) * 2;
                if (loadPhase < 0) {
                    drawCenteredText(GameConstants.promptStrings[11], colorWhite, colorGray, textY + fontHeight, 1);
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(loadingText);
                    buffer.append(",");
                    buffer.toString();
                }
            }

            if ((dirtyFlags & 8) != 0) {
                graphics.setColor(blackColor);
                graphics.fillRect(0, 0, 240, 280);
                int left = (240 - maxStringWidth(menuItems, menuItemCount)) / 2;
                int top = (280 - lineHeight * menuItemCount) / 2;

                for (int i = 0; i < menuItemCount; ++i) {
                    drawOutlinedText(menuItems[i], left, top + lineHeight * i, colorWhite, colorGray, 1);
                }
            }

            if ((dirtyFlags & 0x1000) != 0) {
                try {
                    int tileX = (cameraPos[2] + 600) % 60;
                    int tileY = (cameraPos[6] + 800) % 60;
                    drawImageRegion(graphics, sprites[10], 0, 0, 0 + tileX, 0 + tileY, 180 - tileX + 60, 180 - tileY + 60);
                    drawImageRegion(graphics, sprites[10], 180 - tileX, 0, 0, 0 + tileY, tileX + 60, 180 - tileY + 60);
                    drawImageRegion(graphics, sprites[10], 0, 180 - tileY, 0 + tileX, 0, 180 - tileX + 60, tileY + 60 + 40);
                    drawImageRegion(graphics, sprites[10], 180 - tileX, 180 - tileY, 0, 0, tileX + 60, tileY + 60 + 40);

                    for (int i = 0; i < 17; ++i) {
                        drawGridLines(lineOffsets[64 + i * 4], lineOffsets[64 + i * 4 + 1], lineOffsets[64 + i * 4 + 2], lineOffsets[64 + i * 4 + 3]);
                    }

                    drawImageClipped(sprites[11], -399, -599, 132, 0, 24, 18);
                    drawImageClipped(sprites[11], 375, -599, 132, 19, 24, 18);
                    drawImageClipped(sprites[11], -399, 581, 132, 38, 24, 18);
                    drawImageClipped(sprites[11], 375, 581, 132, 57, 24, 18);
                    if (cameraPos[6] < -650) {
                        for (int i = 0; i < 10; ++i) {
                            int standX = -420 + i * 84;
                            drawImageClipped(sprites[12], standX, -672, 0, 98, 84, 21);
                            drawImageClipped(sprites[12], standX, -671, 0, animOffset, 84, 14);
                        }
                    } else if (cameraPos[6] > 390) {
                        for (int i = 0; i < 10; ++i) {
                            int standX = -420 + i * 84;
                            drawImageClipped(sprites[12], standX, 660, 0, 98, 84, 21);
                            drawImageClipped(sprites[12], standX, 661, 0, animOffset, 84, 14);
                        }
                    }

                    if (cameraPos[2] + 240 > -120 && cameraPos[2] < 120) {
                        if (cameraPos[6] + 280 > -140 && cameraPos[6] < 140) {
                            int baseX = -121;
                            int baseY = -81;

                            for (int i = 0; i < 8; ++i) {
                                drawImageClipped(sprites[11], baseX + lineOffsets[0 + (i << 3) + 0], baseY + lineOffsets[0 + (i << 3) + 1], lineOffsets[0 + (i << 3) + 2], lineOffsets[0 + (i << 3) + 3], lineOffsets[0 + (i << 3) + 4], lineOffsets[0 + (i << 3) + 5]);
                            }
                        }

                        if (-(halfLength - clipSmall) - 5 < cameraPos[6] + 280 && cameraPos[6] < -(halfLength - clipMedium) + 42) {
                            int baseX = -121;
                            int baseY = -(halfLength - clipSmall) - 101 + 42;

                            for (int i = 5; i < 8; ++i) {
                                drawImageClipped(sprites[11], baseX + lineOffsets[0 + (i << 3) + 0], baseY + lineOffsets[0 + (i << 3) + 1], lineOffsets[0 + (i << 3) + 2], lineOffsets[0 + (i << 3) + 3], lineOffsets[0 + (i << 3) + 4], lineOffsets[0 + (i << 3) + 5]);
                            }
                        }

                        if (halfLength - clipMedium - 40 < cameraPos[6] + 280 && cameraPos[6] < halfLength - clipSmall + 5) {
                            int baseX = -121;
                            int baseY = halfLength - clipSmall - 101;

                            for (int i = 2; i < 5; ++i) {
                                drawImageClipped(sprites[11], baseX + lineOffsets[0 + (i << 3) + 0], baseY + lineOffsets[0 + (i << 3) + 1], lineOffsets[0 + (i << 3) + 2], lineOffsets[0 + (i << 3) + 3], lineOffsets[0 + (i << 3) + 4], lineOffsets[0 + (i << 3) + 5]);
                            }
                        }
                    }

                    // ballX and ballY are fixed-point values; shifting right by 10 turns them
                    // into pixels, 1024 units per pixel.
                    drawImageClipped(sprites[15], (ballX >> 10) - 1 - 3, (ballY >> 10) - 1, 12, 3, 7, 3);
                    drawImageClipped(sprites[14], -62, -halfLength - 62 + 36, 9, 111, 124, 11);

                    for (int i = 0; i < 31; ++i) {
                        int actor = drawOrder[i];
                        if (actor < 24) {
                            if (14 <= gameMode && actor == actorState[4]) {
                                int srcY = 0;
                                int srcX = 56 + animPhase % 2 * 32;
                                if (0 <= actorState[6]) {
                                    srcY = 16;
                                }

                                drawImageClipped(sprites[13], screenX[actor] - 16, screenY[actor] - 6, 0 + srcX, 0 + srcY, 32, 16);
                            }

                            drawImageClipped(sprites[15], screenX[actor] - 8, screenY[actor], 0 + 32 * (cellTable[actor][frameIndex[actor]] % 3), 0, 32, 10);
                        }
                    }

                    if (14 <= gameMode && 0 <= actorState[4]) {
                        drawTrail(actorState[0], (posX[actorState[4]] >> 10) - cameraPos[2] - 1, (posY[actorState[4]] >> 10) - cameraPos[6] - 1);
                    }

                    for (int i = 0; i < 31; ++i) {
                        int actor = drawOrder[i];
                        if (actor < 24) {
                            if (actor == actorState[4] && 2 < actorState[2]) {
                                graphics.setColor(rgb(161, 196, 146));
                                graphics.fillRect(screenX[actor] - cameraPos[2] - 10, screenY[actor] - cameraPos[6] - 35, 20, 3);
                                int barColor = colorOrange;
                                if (hitFlags[0]) {
                                    barColor = colorRed;
                                }

                                graphics.setColor(barColor);
                                int barLength = actorState[2];
                                if (barLength > 20) {
                                    barLength = 20;
                                }

                                graphics.fillRect(screenX[actor] - cameraPos[2] - 10, screenY[actor] - cameraPos[6] - 35, barLength, 3);
                            }

                            if (actor % 12 == 0) {
                                drawSpriteEntry(actor, screenX[actor], screenY[actor], 2);
                            } else if (actor < 12) {
                                drawSpriteEntry(actor, screenX[actor], screenY[actor], 0);
                            } else {
                                drawSpriteEntry(actor, screenX[actor], screenY[actor], 1);
                            }
                        } else if (actor == 24) {
                            if (gameMode != 7) {
                                if (gameMode != 17) {
                                    drawIndicator(frameData[1536] % 4, screenX[24], screenY[24], ballZ);
                                }
                            } else {
                                if (lastSide == 0) {
                                    drawIndicator(frameData[1536] % 4, screenX[24], screenY[24], ballZ);
                                }

                                // The trail runs backward from trailHead down to replayStart + 1
                                // and joins each point to the one before it. replayFrames maps each
                                // segment to a slot, and fieldBuffer keeps x at 6600+, y at 6700+
                                // and height at 6800+ for that slot. The replay step sets
                                // trailHead from replayPos.
                                for (int segment = this.trailHead; segment >= replayStart + 1; --segment) {
                                    int fromX = fieldBuffer[6600 + replayFrames[segment]] - cameraPos[2];
                                    int fromY = fieldBuffer[6700 + replayFrames[segment]] - cameraPos[6] - fieldBuffer[6800 + replayFrames[segment]] - ballRadius / 4;
                                    int toX = fieldBuffer[6600 + replayFrames[segment - 1]] - cameraPos[2];
                                    int toY = fieldBuffer[6700 + replayFrames[segment - 1]] - cameraPos[6] - fieldBuffer[6800 + replayFrames[segment - 1]] - ballRadius / 4;

                                    // Each segment is drawn as parallel lines one pixel apart, one
                                    // line per trail colour, with the colour order rotated by
                                    // trailHead.
                                    for (int stripe = 0; stripe < trailColors.length; ++stripe) {
                                        graphics.setColor(trailColors[(stripe + this.trailHead) % trailColors.length]);
                                        graphics.drawLine(fromX + stripe - 3, fromY, toX + stripe - 3, toY);
                                    }
                                }

                                if (0 < lastSide) {
                                    drawIndicator(frameData[1536] % 4, screenX[24], screenY[24], ballZ);
                                }
                            }
                        } else if (actor == 26) {
                            drawImageClipped(sprites[14], -71, -halfLength - 62, 0, 0, 18, 62);
                            drawImageClipped(sprites[14], 53, -halfLength - 62, 124, 0, 18, 62);
                        } else if (actor == 27) {
                            drawImageClipped(sprites[14], -71, halfLength - 26, 0, 63, 18, 59);
                            drawImageClipped(sprites[14], 53, halfLength - 26, 124, 63, 18, 59);
                        } else if (actor == 25) {
                            drawImageClipped(sprites[14], -61, -halfLength - 62, 10, 0, 122, 62);
                        } else if (actor == 28) {
                            drawImageClipped(sprites[14], -61, halfLength - 26, 10, 63, 122, 59);
                        } else if (actor == 29) {
                            drawImageClipped(sprites[11], -halfWidth - 2 - 3, -halfLength - 24 + 1 - 3, 132, 76, 10, 28);
                            drawImageClipped(sprites[11], halfWidth - 2 - 1, -halfLength - 24 + 1 - 3, 132, 76, 10, 28);
                        } else if (actor == 30) {
                            drawImageClipped(sprites[11], -halfWidth - 2 - 3, halfLength - 24 + 4, 132, 76, 10, 28);
                            drawImageClipped(sprites[11], halfWidth - 2 - 1, halfLength - 24 + 4, 132, 76, 10, 28);
                        }
                    }

                    if (gameMode == 17) {
                        if (0 < screenX[24]) {
                            drawIndicator(0, screenX[24] + 1, screenY[24] - 11, ballZ);
                        } else {
                            drawIndicator(0, screenX[24] - 1, screenY[24] - 11, ballZ);
                        }
                    }

                    if (gameMode == 7) {
                        drawImageRegion(graphics, sprites[13], 188, 3, 0, 64, 52, 13);
                        if (animPhase % 2 == 0) {
                            drawImageRegion(graphics, sprites[13], 200, 4, 88, 52, 32, 12);
                        }
                    }

                    if (gameMode == 15) {
                        drawImageRegion(graphics, sprites[13], 0, 3, 80, 64, 40, 13);
                        // computeClock's result is shown as minutes and seconds here. Example: 135
                        // gives 2 and 15.
                        int value = computeClock();
                        int minutes = value / 60;
                        int seconds = value % 60;
                        drawDigits(minutes, 5, 5, 96, 0);
                        drawDigits(seconds, 22, 5, 96, 0);
                        // The colon blinks: it is shown for 3 of every 5 stateTicks values.
                        if (stateTicks % 5 < 3) {
                            drawImageRegion(graphics, sprites[4], 16, 5, 174, 0, 6, 12);
                        }
                    }

                    if (14 <= gameMode) {
                        drawImageRegion(graphics, sprites[13], 174, 3, 0, 64, 66, 13);
                        graphics.setColor(colorLightYellow);
                        graphics.fillRect(206, 9, 3, 2);
                        drawBadge(state[24 + state[23] * 2], 178, 5, 0);
                        drawBadge(state[25 + state[23] * 2], 226, 5, 0);
                        drawDigits(state[38], 194, 5, 96, -1);
                        drawDigits(state[39], 212, 5, 96, -1);
                        if (state[21] == 0) {
                            int mapX = 217;
                            int mapY = 189;
                            drawImageRegion(graphics, sprites[13], mapX - 20 - 1, mapY - 30 - 1, 0, 0, 44, 64);

                            for (int i = 0; i < 11; ++i) {
                                int player = i + 12;
                                if (abs(screenX[player]) < 430) {
                                    drawImageRegion(graphics, sprites[13], mapX + screenX[player] / 20 - 2, mapY + screenY[player] / 20 - 1, 44, 0, 6, 6);
                                }
                            }

                            for (int i = 0; i < 11; ++i) {
                                int player = i;
                                if (abs(screenX[player]) < 430) {
                                    drawImageRegion(graphics, sprites[13], mapX + screenX[player] / 20 - 2, mapY + screenY[player] / 20 - 1, 50, 0, 6, 6);
                                }
                            }

                            drawImageRegion(graphics, sprites[13], mapX + screenX[24] / 20 - 2, mapY + screenY[24] / 20 - 2, 44, 18, 6, 6);
                            if (0 > actorState[6]) {
                                drawImageRegion(graphics, sprites[13], mapX + screenX[actorState[4]] / 20 - 2, mapY + screenY[actorState[4]] / 20 - 1, 50, 12, 6, 6);
                            } else {
                                drawImageRegion(graphics, sprites[13], mapX + screenX[actorState[4]] / 20 - 2, mapY + screenY[actorState[4]] / 20 - 1, 50, 6, 6, 6);
                                drawImageRegion(graphics, sprites[13], mapX + screenX[actorState[6]] / 20 - 2, mapY + screenY[actorState[6]] / 20 - 1, 50, 6, 6, 6);
                            }

                            graphics.setColor(colorWhite);
                            graphics.drawRect(mapX + cameraPos[2] / 20 - 1, mapY + cameraPos[6] / 20 - 1, 12, 12);
                        }
                    }

                    if (messageIndex >= 0) {
                        int textX = 120;
                        int textY = messageY;
                        fillPanel(6, 0, textY - 2, 240, fontHeight + 4);
                        drawOutlinedText(eventTexts[messageIndex], textX, textY, blackColor, colorWhite, Graphics.HCENTER | Graphics.TOP, graphics);
                    }
                } catch (Exception ignored) {
                }
            }

            if ((dirtyFlags & 0x10) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 6, 240, 94);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 100, 0 + offset, 0, 180 - offset + 60, 180);
                drawImageRegion(graphics, sprites[6], 180 - offset, 100, 0, 0, offset + 60, 180);
                drawImageRegion(graphics, sprites[8], 0, 0, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 274, 0, 48, 240, 6);
                drawImage(graphics, sprites[7], 44, 20);
                drawOutlinedText("\u63095\u5f00\u59cb", 120, 160, blackColor, colorWhite, Graphics.HCENTER | Graphics.TOP, graphics);
            }

            if ((dirtyFlags & 832) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 24, 240, 82);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 106, 0 + offset, 0, 180 - offset + 60, 149);
                drawImageRegion(graphics, sprites[6], 180 - offset, 106, 0, 0, offset + 60, 149);
                drawImageRegion(graphics, sprites[8], 0, 19, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 255, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 96, 2, 86 * state[23] + 10, 0, 48, 16);
                graphics.setColor(colorLightGreen);
                graphics.fillRect(72, 161, 96, 12);
                drawImageRegion(graphics, sprites[4], 114, 163, 152, 48, 15, 10);
                drawSpriteFrame(animPhase % 6, 90, 170, 128, 0);
                drawFormation(state[24 + state[23] * 2], 8, 120);
                drawBadge(state[24 + state[23] * 2], 84, 122, 1);
                if (0 >= state[23] && phase != 4) {
                    drawImageRegion(graphics, sprites[8], 168, 120, 176, 56, 64, 88);
                } else {
                    drawSpriteFrame((animPhase + 3) % 6, 152, 170, 128, 1);
                    drawFormation(state[25 + state[23] * 2], 168, 120);
                    drawBadge(state[25 + state[23] * 2], 112, 198, 1);
                }

                fillPanel(0, 0, 31, 240, 81);
                if (phase < 4) {
                    for (int team = 0; team < 8; ++team) {
                        int itemX = team / 2 * 4 + team % 2 * 96 + 24;
                        int itemY = team / 2 * 16 + 42;
                        drawBadge(team, itemX, itemY, 1);
                        if (team == state[24 + state[23] * 2]) {
                            if (phase % 2 == 0) {
                                graphics.setColor(palette[animPhase % 4]);
                                graphics.fillRect(itemX - 3, itemY + 11, 52, 2);
                                drawImageRegion(graphics, sprites[8], itemX - 16 + 1, itemY + 5, 0 + animPhase % 4 * 16 + 1, 144, 15, 8);
                            }

                            drawImageRegion(graphics, sprites[4], itemX - 17 + 2, itemY - 1, 148, 36, 12, 12);
                        }

                        if (team == state[25 + state[23] * 2] && 0 < state[23]) {
                            if (phase % 2 == 1) {
                                graphics.setColor(palette[animPhase % 4]);
                                graphics.fillRect(itemX - 3, itemY + 11, 52, 2);
                                drawImageRegion(graphics, sprites[8], itemX - 17 + 38 - 5 + 30, itemY + 5, 0 + animPhase % 4 * 16, 136, 15, 8);
                            }

                            drawImageRegion(graphics, sprites[4], itemX - 17 - 2 + 38 + 30, itemY - 1, 136, 36, 12, 12);
                        }
                    }

                    drawImageRegion(graphics, sprites[8], 99, 267, 6, 83 + phase % 2 * 12, 42, 12);
                } else {
                    int startColor = colorWhite;
                    int kitColor = colorWhite;
                    int textY = 42;
                    if (state[23] == 0) {
                        drawImageRegion(graphics, sprites[8], 0, 26, 64, 142, 44, 18);
                        drawImageRegion(graphics, sprites[8], 1, 30, state[29] * 14, 75, 14, 8);
                        drawImageRegion(graphics, sprites[8], 14, 30, 110, 75, 9, 8);
                    }

                    if (state[28] == 0) {
                        startColor = colorOrange;
                    } else {
                        kitColor = colorOrange;
                    }

                    drawOutlinedText("\u5f00\u59cb\u6bd4\u8d5b", 120, textY, blackColor, startColor, Graphics.HCENTER | Graphics.TOP, graphics);
                    drawOutlinedText("\u66f4\u6362\u961f\u670d", 120, textY + fontHeight + 6, blackColor, kitColor, Graphics.HCENTER | Graphics.TOP, graphics);
                }
            }

            if ((dirtyFlags & 2048) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                drawCenteredText(GameConstants.promptStrings[6], colorWhite, colorGray, 114, 1);
            }

            if ((dirtyFlags & 268435456) != 0) {
                graphics.setColor(rgb(192, 192, 192));
                graphics.fillRoundRect((240 - dialogWidth) / 2 - 2, 280 - 6 * (fontHeight + 2) + 4 * (fontHeight + 2) - 5, dialogWidth - 1 + 4, fontHeight + 10, 16, 16);
                if (dialogLines != null) {
                    // Each line is drawn one row (fontHeight + 2) below the one before.
                    for (int i = 0; i < dialogLines.length; ++i) {
                        drawCenteredText(dialogLines[i], rgb(16, 49, 16), rgb(16, 49, 16), 280 - 6 * (fontHeight + 2) + 4 * (fontHeight + 2) - scrollOffset + fontHeight + i * (fontHeight + 2), 0);
                    }
                }

                if (dialogState == 0) {
                    drawText(graphics, dialogTitle, (240 - dialogFont.stringWidth(dialogTitle)) / 2, dialogHeight + dialogLineGap + 4);
                }
            }

            if ((dirtyFlags & 32768) != 0) {
                // On an image page the image chosen by helpScreen.scrollIndex is centred.
                // sprites[1 + scrollIndex] must be loaded; otherwise the exception is caught by the
                // outer handler.
                if (GameController.imagePage) {
                    graphics.setColor(rgb(50, 50, 50));
                    graphics.fillRect(0, 0, 240, dialogHeight);
                    drawImage(graphics, sprites[1 + helpScreen.scrollIndex], 240 - sprites[1 + helpScreen.scrollIndex].getWidth() >> 1, 280 - sprites[1 + helpScreen.scrollIndex].getHeight() >> 1);
                } else {
                    graphics.setColor(colorBackground);
                    graphics.fillRect(0, 0, 240, 280);
                    graphics.setColor(colorWhite);
                    graphics.fillRect(0, 6, 240, 94);
                    int offset = (animPhase + 600) % 60;
                    drawImageRegion(graphics, sprites[6], 0, 100, 0 + offset, 0, 180 - offset + 60, 180);
                    drawImageRegion(graphics, sprites[6], 180 - offset, 100, 0, 0, offset + 60, 180);
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(0, 0, 240, 6);
                    graphics.fillRect(0, 274, 240, 6);
                    drawOutlinedText(helpScreen.title, 120, 38, blackColor, colorWhite, Graphics.HCENTER | Graphics.TOP, graphics);
                    helpScreen.paint(graphics);
                }
            }

            if ((dirtyFlags & 1024) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 6, 240, 94);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 94, 0 + offset, 0, 180 - offset + 60, 180);
                drawImageRegion(graphics, sprites[6], 180 - offset, 94, 0, 0, offset + 60, 180);
                drawImage(graphics, sprites[7], 44, 20);
                drawImageRegion(graphics, sprites[8], 0, 0, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 274, 0, 48, 240, 6);
                if (finished) {
                    drawOptions(graphics);
                } else {
                    drawMenu(graphics);
                }
            }

            if ((dirtyFlags & 7340032) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 24, 240, 86);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 75, 0 + offset, 0, 180 - offset + 60, 180);
                drawImageRegion(graphics, sprites[6], 180 - offset, 75, 0, 0, offset + 60, 180);
                drawImageRegion(graphics, sprites[8], 0, 19, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 255, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 96, 2, 86 * state[23] + 10, 0, 48, 16);
                if ((dirtyFlags & 4194304) == 0) {
                    fillPanel(0, 0, 71, 240, 100);
                    drawBadge(state[24 + state[23] * 2], 44, 92, 3);
                    drawBadge(state[25 + state[23] * 2], 172, 92, 3);
                    drawNumber(state[38], 89, 87);
                    drawNumber(state[39], 141, 87);
                    drawImageRegion(graphics, sprites[4], 114, 87, 120, 36, 12, 24);

                    // Each option row reads a pair of values at state[40 + 2*i] and state[41 +
                    // 2*i], so period must keep 41 + 2 * (period - 1) inside the
                    // 64-entry state array, which means period is at most 12.
                    for (int i = 0; i < period; ++i) {
                        drawImageRegion(graphics, sprites[8], 113, 121 + i * 10, i * 14, 75, 14, 8);
                        drawDigits(state[40 + i * 2], 101, 120 + i * 10, 0, -1);
                        drawDigits(state[41 + i * 2], 130, 120 + i * 10, 0, -1);
                    }

                    if ((dirtyFlags & 2097152) != 0) {
                        drawImageRegion(graphics, sprites[8], 84, 43, 0, 54, 72, 21);
                        if (showHint && state[23] == 0) {
                            drawImageRegion(graphics, sprites[8], 64, 144, 0, 120, 176, 16);
                            drawImageRegion(graphics, sprites[8], 0, 144, 112, 120, 64, 16);
                        }
                    } else {
                        drawImageRegion(graphics, sprites[8], 76, 43, 72, 54, 88, 21);
                    }
                } else {
                    drawImageRegion(graphics, sprites[8], 84, 43, 0, 54, 72, 21);
                    if (sprites[9] != null) {
                        drawImage(graphics, sprites[9], 0, 76);
                    }
                }
            }

            if ((dirtyFlags & 33554432) != 0) {
                fillPanel(6, 0, 206, 240, 34);
                drawBadge(state[24 + state[23] * 2], 64, 210, 2);
                drawBadge(state[25 + state[23] * 2], 152, 210, 2);
                drawImageRegion(graphics, sprites[4], 113, 218, 152, 48, 15, 9);
            }

            if ((dirtyFlags & 67108864) != 0) {
                fillPanel(6, 0, 168, 240, 46);
                drawBadge(state[24 + state[23] * 2], 44, 180, 3);
                drawBadge(state[25 + state[23] * 2], 172, 180, 3);
                drawNumber(state[38], 89, 175);
                drawNumber(state[39], 141, 175);
                drawImageRegion(graphics, sprites[4], 114, 175, 120, 36, 12, 24);
            }
        } catch (Exception ignored) {
        }

        if (pendingRedraw) {
            pendingRedraw = false;
        }

        if (dirtyFlags != 0) {
            lastDirtyFlags = dirtyFlags;
        }

        dirtyFlags = 0;
        this.repaint();
        this.serviceRepaints();
    }


    static {
        blackColor = rgb(0, 0, 0);
        colorWhite = rgb(255, 255, 255);
        colorRed = rgb(255, 0, 0);
        colorGray = rgb(128, 128, 128);
        colorOrange = rgb(255, 155, 55);
        colorBackground = rgb(9, 3, 5);
        colorLightGreen = rgb(220, 255, 220);
        colorLightYellow = rgb(217, 255, 184);
        progressMax = 0;
        progressValue = 0;
        sprites = new Image[40];
        showHint = false;
        phase = 0;
        loadPhase = -1;
        trailColors = new int[]{rgb(139, 112, 37), rgb(249, 135, 109), rgb(254, 255, 96), rgb(58, 249, 58), rgb(58, 189, 223), rgb(151, 73, 222)};
        cameraPos = new int[8];
        frameData = new int[2048];
        actorState = new int[14];
        hitFlags = new boolean[2];
        lastSide = 0;
        posX = new int[24];
        posY = new int[24];
        frameIndex = new int[24];
        // screenX and screenY hold 32 slots: 0..23 players, 24 the ball and 25..30 goal
        // pieces, all matching the values in drawOrder.
        screenX = new int[32];
        screenY = new int[32];
        drawOrder = new int[32];
        ballRadius = 8;
        clipSmall = 120;
        clipMedium = 180;
        halfWidth = 400;
        halfLength = 600;
        animPhase = 0;
        animOffset = 0;
        ballX = 0;
        ballY = 0;
        ballZ = 0;
        reachCandidates = new int[22];
        cellTable = new int[24][256];
        cooldown = new int[2];
        // fieldBuffer must cover index 6800 plus the largest value in replayFrames, for the trail's
        // height lookups.
        fieldBuffer = new int[14400];
        replayFrames = new int[100];
        messageY = 120;
    }
    static int minStateTicks;
    static int power;
    static int[] trailX = new int[6];
    static int[] trailY = new int[6];
    static int messageWidth;
    static int messageSlideX = 120;
    static int slideTimer = 0;
    static MenuScreen soundPlayer = new MenuScreen();

    static int dialogState, panelWidth, dialogLineGap, dialogWidth, dialogHeight;
    static String primaryLabel, secondaryLabel, dialogTitle;//对话框
    static String messageTitle;

    static int menuTarget = -1;
    static int activeScreen = -1;
    static int savedLeftCmdIndex = -1;
    static int savedRightCmdIndex = -1;

    static void fillPanel(int n, int x, int y, int width, int height) {

        graphics.setColor(rgb(0xce, 0xce, 0xce));
        graphics.fillRect(x, y, width, height);

        if (0 < n) return;

        drawImageRegion(graphics, sprites[5], x, y, 0, 0, width, 8);
        drawImageRegion(graphics, sprites[5], x, y + height - 8, 0, 0, width, 8);
    }

    static int wrapAngle(int angle)
    {
        if(angle < 0)
        {
            for(; angle < 0; angle += 256) {}
        }
        return angle % 256;
    }

    private static int sinAt(int angle)
    {
        return sinTable[wrapAngle(angle)];
    }

    private static int cosAt(int angle)
    {
        return sinAt(angle + 64);
    }

    // Direction from (fromX, fromY) to (toX, toY) as an angle in 0..255,
    // found by a binary search of the slope table over the given number of steps.
    static int angleTo(int steps, int fromX, int fromY, int toX, int toY)
    {
        int step = 0;
        if(toX - fromX != 0)
        {
            int slope = (toY - fromY) * 100 / (toX - fromX);
            int base = 0;
            if(toX - fromX < 0)
                base = 128;
            int angle = 64 + base;
            int span = 128;
            for(; step <= steps; step++)
            {
                int low = angle - (span >> 2);
                int high = angle + (span >> 2);
                if(low <= 0 + base)
                {
                    if(slope >= angleTable[high])
                        angle += span >> 1;
                }
                else if(128 + base <= high)
                {
                    if(slope < angleTable[low])
                        angle -= span >> 1;
                }
                else if(slope < angleTable[low])
                {
                    angle -= span >> 1;
                }
                else if(slope >= angleTable[high])
                {
                    angle += span >> 1;
                }
                span >>= 1;
            }
            return angle % 256;
        }
        int result;
        if(toY >= fromY)
            result = 128;
        else
            result = 0;
        return result;
    }

    static int abs(int value)
    {
        if(value < 0)
            return -value;
        return value;
    }

    static int sign(int value)
    {
        if(value < 0)
            return -1;
        if(value > 0)
            return 1;
        return 0;
    }

    // Approximate distance between two points, in units of 1024.
    static int distance(int x1, int y1, int x2, int y2)
    {
        int dx;
        if(x1 > x2)
            dx = x1 - x2 >> 10;
        else
            dx = x2 - x1 >> 10;
        int dy;
        if(y1 > y2)
            dy = y1 - y2 >> 10;
        else
            dy = y2 - y1 >> 10;
        if(dy > dx)
        {
            int tmp = dx;
            dx = dy;
            dy = tmp;
        }
        if(dx == 0)
            return 0;
        return dx + dy * dy / dx * 28114 / 65536;
    }

    static void drawFormation(int formation, int x, int y)
    {
        x += 32;
        drawImageRegion(graphics, sprites[8], x - 32, y, 176, 56, 64, 88);
        for(int i = 0; i < 11; i++)
        {
            drawImageRegion(graphics, sprites[8], x + formationData[formation * 100 + i * 8 + 1 + 4] * 2 / 25 - 4,
                    y + formationData[formation * 100 + i * 8 + 2 + 4] * 11 / 150 + 44 - 4,
                    formationData[formation * 100 + i * 8 + 4] / 8 * 8 + 144, 136, 8, 8);
        }
    }

    private int computeClock() {
        // The clock rises with stateTicks but is capped at minStateTicks * 3.
        return stateTicks >= minStateTicks ? minStateTicks * 3 : stateTicks * 3;
    }

    /**
     * Draws 5 dots along direction angle. Dot i sits at a distance of (1+i)/32 times the table
     * value. The colours come from palette[12..16] and rotate with animPhase.
     */
    static void drawTrail(int angle, int x, int y)
    {
        for(int i = 1; i < 6; i++) {
            graphics.setColor(palette[12 + (animPhase + 5 - i) % 5]);
            trailX[i] = x + ((cosAt(angle) * (1 + i)) / 32);
            trailY[i] = y + ((sinAt(angle) * (1 + i)) / 32);
            graphics.fillRect(trailX[i] - 1, trailY[i] - 1, 3, 3);
        }
    }

    static void drawImageClipped(Image image, int destX, int destY, int sourceX, int sourceY, int width, int height)
    {
        destX -= cameraPos[2];
        destY -= cameraPos[6];
        if((240 <= destX)
            || (sourceX + width <= 0)
            || (280 <= destY)
            || (sourceY + height <= 0))
            return;

        int tempDestX = destX;
        int tempDestY = destY;
        int tempSourceX = sourceX;
        int tempSourceY = sourceY;
        int tempWidth = width;
        int tempHeight = height;

        if(destX < 0)
        {
            tempDestX = 0;
            tempSourceX += 0 - destX;
            tempWidth -= 0 - destX;
        }
        if(destY < 0)
        {
            tempDestY = 0;
            tempSourceY += 0 - destY;
            tempHeight -= 0 - destY;
        }
        if(240 < destX + width)
            tempWidth -= (destX + width) - 240;

        if(280 < destY + height)
            tempHeight -= (destY + height) - 280;

        if((tempWidth < 0) || (tempHeight < 0))
            return;

        drawImageRegion(graphics, image, tempDestX, tempDestY, tempSourceX, tempSourceY, tempWidth, tempHeight);
    }

    private void drawIndicator(int frame, int centerX, int centerY, int height)
    {
        // The marker is 7x7 and is lifted above the centre by height plus a quarter of ballRadius.
        // Its frame row is frame * 7.
        int offset = (7 + 1 + height / 4) / 2;
        drawImageRegion(graphics, sprites[3], (centerX - cameraPos[2]) - offset, ((centerY - cameraPos[6]) - height) - offset - (ballRadius / 4), 0, frame * 7, 7, 7);
    }

    private void drawSpriteEntry(int actor, int x, int y, int style)
    {
        // Each chrTable entry holds signed bytes: image index (times 4 plus style), x and y
        // offsets biased by 15, source u and v biased by -128, then width and height.
        int entry = cellTable[actor][frameIndex[actor]];
        int imageIndex = (chrTable[entry] * 4 + style);
        int destX = x + chrTable[entry + 1] - 15;
        int destY = y + chrTable[entry + 2] - 15 - ballRadius;
        int u = chrTable[entry + 3] + 128;
        int v = chrTable[entry + 4] + 128;
        int width = chrTable[entry + 5];
        int height = chrTable[entry + 6];
        drawImageClipped(paletteImages[imageIndex], destX, destY, u, v, width, height);
    }

    private void drawSpriteFrame(int frame, int centerX, int centerY, int angle, int tableIndex)
    {
        int entry = wrapAngle(16 + angle);
        entry /= 32;
        entry *= 6;
        entry += frame;
        entry *= 8;
        int destX = centerX + chrTable[entry + 1] - 15;
        int destY = centerY + chrTable[entry + 2] - 15 - ballRadius;
        int sourceX = chrTable[entry + 3] + 128;
        int sourceY = chrTable[entry + 4] + 128;
        int width = chrTable[entry + 5];
        int height = chrTable[entry + 6];
        drawImageRegion(graphics, paletteImages[tableIndex], destX, destY, sourceX, sourceY, width, height);
    } 

    static void drawBadge(int team, int x, int y, int size)
    {
        if(size <= 1)
        {
            drawImageRegion(graphics, sprites[4], x, y, 13 * team, 60, 13, 9);
            if(size == 1)
                drawIcon(team, x + 16, y);
        }
        else
        {
            drawImageRegion(graphics, sprites[4], x, y, 24 * team, 69, 24, 16);
            drawIcon(team, x + 2, y + 18);
        }
    }

    static void drawNumber(int value, int x, int y)
    {
        if(value < 10)
        {
            drawImageRegion(graphics, sprites[4], x, y, 12 * value, 36, 12, 24);
        }
        else
        {
            int clamped = 99 < value ? 99 : value;
            drawImageRegion(graphics, sprites[4], (x - 6), y, 12 * (clamped / 10), 36, 12, 24);
            drawImageRegion(graphics, sprites[4], ((x - 6) + 12), y, 12 * (clamped % 10), 36, 12, 24);
        }
    }

    static void setMessage(int index)
    {
        messageWidth = 0;
        messageIndex = index;
        // A negative index clears the message and leaves messageWidth at 0.
        if(messageIndex < 0)
        {
            return;
        }
        else
        {
            messageWidth = font.stringWidth(eventTexts[messageIndex]);
            slideTimer = 0;
            // messageSlideX starts at minus the text width, and slideTimer restarts.
            messageSlideX = 0 - messageWidth;
            messageY = (4 * 33);
        }
    }

    public void playSound(int slot, int soundIndex)
    {
        // Slot 3 is the only one played once; the others loop.
        int loops = 0;
        // The music of the current screen is remembered, so switching sound on can restart it.
        if (slot == 0) currentSound = soundIndex;
        // a non-zero state[22] keeps all sounds silent
        if(state[22] == 0)
        {
            if(slot == 3)
            {
                loops = 1;
            }
            try
            {
                MenuScreen.stopCurrent(2);
                soundPlayer.load(slot, soundPaths[soundIndex]);
                soundPlayer.play(slot, loops);
            }
            catch(Exception exception)
            {
                System.out.println("sound error e is " + exception);
                exception.printStackTrace();
            }
        }
    }

    public void stopMusic()
    {
        MenuScreen.stopAll();
    }

    void silence() {
    }

    void stopTrack(int track) {
        MenuScreen.stopCurrent(track);
    }

    public int maxStringWidth(String strings[], int count)
    {
        int width = 0;
        for(int i = 0; i < count; i++)
        {
            if(strings[i] != null)
                width = Math.max(width, font.stringWidth(strings[i]));
        }

        return width;
    }

    static void drawDigits(int value, int centerX, int centerY, int offset, int position)
    {
        int digitWidth = 6;
        int sourceX = 0;

        if(99 < value)
            value = 99;

        if(value < 10)
        {
            if(position < 0) {
                centerX += 3;
            } else if(position == 0) {
                sourceX = offset + 18;
                drawImageRegion(graphics, sprites[4], centerX, centerY, sourceX, 0, digitWidth, 12);
                centerX += 5;
            }
            sourceX = offset + 18 + value * digitWidth;
            drawImageRegion(graphics, sprites[4], centerX, centerY, sourceX, 0, digitWidth, 12);
            return;
        }

        sourceX = offset + 18 + value / 10 * digitWidth;
        drawImageRegion(graphics, sprites[4], centerX, centerY, sourceX, 0, digitWidth, 12);
        sourceX = offset + 18 + value % 10 * digitWidth;
        drawImageRegion(graphics, sprites[4], centerX + 5, centerY, sourceX, 0, digitWidth, 12);
    }

    static void drawIcon(int team, int x, int y)
    {
        switch(team)
        {
        case 0:
            drawImageRegion(graphics, sprites[4], x, y, 0, 12, 19, 9);
            return;

        case 1:
            drawImageRegion(graphics, sprites[4], x, y, 19, 12, 30, 9);
            return;

        case 2:
            drawImageRegion(graphics, sprites[4], x, y, 49, 12, 20, 9);
            return;

        case 3:
            drawImageRegion(graphics, sprites[4], x, y, 69, 12, 20, 9);
            return;

        case 4:
            drawImageRegion(graphics, sprites[4], x, y, 89, 12, 20, 9);
            return;

        case 5:
            drawImageRegion(graphics, sprites[4], x, y, 109, 12, 30, 9);
            return;

        case 6:
            drawImageRegion(graphics, sprites[4], x, y, 139, 12, 20, 9);
            return;

        case 7:
            drawImageRegion(graphics, sprites[4], x, y, 159, 12, 20, 9);
            break;

        default:
            break;
        }
    }

    /**
     * A shadow is drawn one pixel to the right only when shadow > 0 and the shadow colour is not
     * negative, so -1 turns it off.
     */
    static void drawOutlinedText(String text, int centerX, int centerY, int color, int shadowColor, int shadow)
    {
        centerY += scrollOffset;
        if(shadow > 0 &&  shadowColor >= 0)
        {
            graphics.setColor(shadowColor);
            drawText(graphics, text, centerX + 1, centerY);
        }
        graphics.setColor(color);
        drawText(graphics, text, centerX, centerY);
    }


    public void drawCenteredText(String text, int color, int shadowColor, int centerY, int shadow)
    {
        int centerX = (240 - font.stringWidth(text)) / 2;
        centerY += scrollOffset;
        if(shadow > 0 && shadowColor >= 0)
        {
            graphics.setColor(shadowColor);
            drawText(graphics, text, centerX + 1, centerY);
        }
        graphics.setColor(color);
        drawText(graphics, text, centerX, centerY);
    }

    /**
     * orientation 0 draws a vertical line in colorBack. Any other value draws a horizontal line: 2
     * pixels of colorFront with a 1-pixel colorBack top. The line is cut to the visible 240x280 window
     * around the camera.
     */
    static void drawGridLines(int orientation, int posX, int posY, int size)
    {
        int cameraX = cameraPos[2];
        int cameraY = cameraPos[6];

        if(orientation == 0)
        {
            if((posX - 240 >= cameraX) || (cameraX > posX + 240))
                return;

            graphics.setColor(colorBack);
            if(cameraY + 280 < posY) {
                return;
            }

            if(cameraY + 280 > posY)
            {
                if(cameraY + 280 < posY + size)
                    graphics.fillRect((posX - 1) - cameraX, (posY - 1) - cameraY, 2, ((280 - posY) + 1 + 2) + cameraY);
                else
                    graphics.fillRect((posX - 1) - cameraX, (posY - 1) - cameraY, 2, size + 2);
            } else
            if(posY < cameraY)
            {
                if((cameraY + 280) < (posY + size))
                    graphics.fillRect((posX - 1) - cameraX, 0, 1, 283);
                else
                    graphics.fillRect((posX - 1) - cameraX, 0, 2, (posY + size + 1 + 2) - cameraY);
            }

            return;
        }

        if((posY - 280 >= cameraY) || (cameraY >= posY + 280))
            return;

        graphics.setColor(colorFront);
        if(cameraX + 240 < posX)
            return;

        if(cameraX + 240 > posX)
        {
            if(cameraX + 240 < (posX + size))
            {
                graphics.fillRect((posX - 1) - cameraX, (posY - 1) - cameraY, (240 - posX + 1 + 2) + cameraX, 2);
                graphics.setColor(colorBack);
                graphics.fillRect((posX - 1) - cameraX, (posY - 1) - cameraY, (240 - posX + 1 + 2) + cameraX, 1);
            } else {
                graphics.fillRect((posX - 1) - cameraX, (posY - 1) - cameraY, size + 2, 2);
                graphics.setColor(colorBack);
                graphics.fillRect((posX - 1) - cameraX, (posY - 1) - cameraY, size + 2, 1);
            }
        }
        else
        if(posX < cameraX)
        {
            if((cameraX + 240) < (posX + size))
            {
                graphics.fillRect(0, (posY - 1) - cameraY, 240 + 2, 2);
                graphics.setColor(colorBack);
                graphics.fillRect(0, (posY - 1) - cameraY, 240 + 2, 1);
            } else {
                graphics.fillRect(0, (posY - 1) - cameraY, (posX + size + 1 + 2) - cameraX, 2);
                graphics.setColor(colorBack);
                graphics.fillRect(0, (posY - 1) - cameraY, (posX + size + 1 + 2) - cameraX, 1);
            }
        }
    }

    public void scheduleWait(long delayMillis)
    {
        deadlineMillis = baseTime + delayMillis;
        push(1024);
    }

    /**
     * This spins the calling thread for millis milliseconds, so while it runs, painting and input
     * in that thread stop.
     */
    public void busyWait(int millis)
    {
        long startTime = System.currentTimeMillis();

        while(System.currentTimeMillis() - startTime < millis)
        {
        }

    }

    public void restart()
    {
        clearKeys();
        push(768);
    }

    protected void keyPressed(int keyCode)
    {
        keyState = mapKeyCode(keyCode);
        if(keyState != 0)
            pushKey(keyState);
    }

    protected void keyReleased(int keyCode)
    {
        keyState = 0;
    }

    protected void keyRepeated(int keyCode)
    {
        keyState = mapKeyCode(keyCode);
        if(keyState != 0)
            pushKey(keyState);
    }

    private int mapKeyCode(int keyCode)
    {
        if(keyCode == Canvas.KEY_NUM0)
            return 1;
        if(keyCode == Canvas.KEY_NUM1)
            return 2;
        if(keyCode == Canvas.KEY_NUM2)
            return 4;
        if(keyCode == Canvas.KEY_NUM3)
            return 8;
        if(keyCode == Canvas.KEY_NUM4)
            return 16;
        if(keyCode == Canvas.KEY_NUM5)
            return 32;
        if(keyCode == Canvas.KEY_NUM6)
            return 64;
        if(keyCode == Canvas.KEY_NUM7)
            return 128;
        if(keyCode == Canvas.KEY_NUM8)
            return 256;
        if(keyCode == Canvas.KEY_NUM9)
            return 512;
        if(keyCode == Canvas.KEY_STAR)
            return 1024;
        if(keyCode == Canvas.KEY_POUND)
            return 2048;
        if(keyCode == -6)
            return 0x200000;
        if(keyCode == -7)
            return 0x400000;

        int gameAction = getGameAction(keyCode);
        if(gameAction == Canvas.FIRE)
            return 0x100000;
        if(gameAction == Canvas.LEFT)
            return 65536;
        if(gameAction == Canvas.RIGHT)
            return 262144;
        if(gameAction == Canvas.UP)
            return 131072;
        if(gameAction == Canvas.DOWN)
            return 0x80000;

        return 0;
    }

    public int getKeyMask()
    {
        int mask = 0;
        if(keyState == 1)
            mask++;
        if(keyState == 2)
            mask += 2;
        if(keyState == 4)
            mask += 4;
        if(keyState == 8)
            mask += 8;
        if(keyState == 16)
            mask += 16;
        if(keyState == 32)
            mask += 32;
        if(keyState == 64)
            mask += 64;
        if(keyState == 128)
            mask += 128;
        if(keyState == 256)
            mask += 256;
        if(keyState == 512)
            mask += 512;
        if(keyState == 1024)
            mask += 1024;
        if(keyState == 2048)
            mask += 2048;
        if(keyState == 0x100000)
            mask += 0x100000;
        if(keyState == 65536)
            mask += 65536;
        if(keyState == 262144)
            mask += 262144;
        if(keyState == 131072)
            mask += 131072;
        if(keyState == 0x80000)
            mask += 0x80000;
        if(keyState == 0x200000)
            mask += 0x200000;
        if(keyState == 0x400000)
            mask += 0x400000;
        return mask;
    }

    public int pollKey()
    {
        int key = 0;
        if(keyHead == keyTail)
        {
            key = 0;
        }
        else
        {
            key =keyQueue[keyHead++];
            keyHead &= 31;
        }
        return key;
    }

    public void clearKeys()
    {
        keyHead = keyTail;
        for(int i = 0; i < 32; i++)
            keyQueue[i] = 0;

    }

    void pushKey(int key)
    {
        int head = keyHead & 31;
        if((keyTail - head & 31) < 30)
        {
            keyQueue[keyTail++] = key;
            keyTail &= 31;
        }
    }

    public void selectCommands(int leftIndex, int rightIndex)
    {
        leftCmdIndex = leftIndex;
        rightCmdIndex = rightIndex;
        leftEnabled = leftIndex != 1;
        rightEnabled = rightIndex != 1;
        if(cmdOk == null || cmdBack == null)
        {
            cmdOk =commands[leftIndex];
            cmdBack =commands[rightIndex];
        }
        else
        {
            if(cmdOk == commands[leftIndex] && cmdBack == commands[rightIndex])
                return;
            if(cmdOk == commands[leftIndex])
            {
                cmdBack =commands[rightIndex];
            }
            else
            {
                cmdOk =commands[leftIndex];
                cmdBack =commands[rightIndex];
            }
        }
    }

    public void setCommandLabels(String cmds[])
    {
        commands = new Command[cmds.length];
        for(int i = 0; i < cmds.length; i++)
            commands[i] = new Command(cmds[i], Command.SCREEN, 1);

        cmdOk =commands[0];
        cmdBack =commands[1];
        rightEnabled = leftEnabled = false;
    }


    public void paintCommandBar(Graphics g)
    {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        int sbH = 40;
        int sbY = screenHeight - sbH;
        g.setColor(0xffffa3);
        g.fillRect(0, sbY, screenWidth, sbH);

        if(null!=cmdOk)
            if("" != cmdOk.getLabel())
            {
                String leftLabel = cmdOk.getLabel();
                int k1 = 1;
                g.setColor(blackColor);
                g.drawString(leftLabel, k1+2, sbY + 8, Graphics.LEFT | Graphics.TOP);
            }

        if(null!=cmdBack)
            if("" !=cmdBack.getLabel())
            {
                String rightLabel =cmdBack.getLabel();
                int labelWidth = font.stringWidth(rightLabel) + 3;
                int labelX = screenWidth - (labelWidth + 2);
                g.setColor(blackColor);
                g.drawString(rightLabel, labelX+2, sbY + 8, Graphics.LEFT | Graphics.TOP);
            }

        g.setFont(defaultFont);
    }

    private void showMessage(String title, String text,
            int dialogFlags, Font labelFont, int target, int screen)
    {
        
        // The current command pair is saved in savedLeftCmdIndex and savedRightCmdIndex before the
        // dialog replaces it with commands 12 and 13.
        savedLeftCmdIndex = leftCmdIndex;
        savedRightCmdIndex = rightCmdIndex;

        selectCommands(12, 13);
        menuTarget =target;
        activeScreen =screen;

        dialogState =dialogFlags;
        messageTitle =title;
        primaryLabel =promptStrings[3];
        secondaryLabel =promptStrings[4];
        dialogTitle =promptStrings[5];
        dialogFont =labelFont;
        panelWidth = 236;
        dialogWidth = 160;
        dialogHeight = labelFont.getHeight() + 4;
        if(dialogState == 1)
        {
            dialogLineGap = 280 - (6 + 3 * dialogHeight);
            state[56] = 1;
        } else {
            dialogLineGap = 280 - (6 + 2 * dialogHeight);
        }

        try
        {
            Vector v = new Vector(0);
            int i = 0;
            int k = 0;
            while (k < text.length()) {
                k = text.length();
                v.addElement(text.substring(i, k));
                i = k;
            }

            dialogLines = new String[v.size()];
            for(k = 0; k < v.size(); k++)
                dialogLines[k] = (String)v.elementAt(k);

        }
        catch(Exception exception) { }

        push(2333);
    }

    void showError(Exception exception, int messageID)
    {
        showMessage(promptStrings[0], promptStrings[messageID], 0, font, 2334, 2334);
    }

    static int rgb(int r, int g, int b) {
        return r << 0x10 | g << 8 | b;
    }


    static void drawImage(Graphics g, Image image, int destX, int destY)
    {
        if (image == null) return;
        drawImageRegion(g, image, destX, destY, 0, 0, image.getWidth(), image.getHeight());
    }

    static void drawImageRegion(Graphics g, Image image, int destX, int destY, int sourceX, int sourceY, int width, int height)
    {
        if (image == null) {
            g.setColor(colorRed);
            drawText(g, "the graphics file is cannot be read", 0, 20);
            return;
        }

        if(destX < 0)
        {
            width += destX;
            sourceX -= destX;
            destX = 0;
        }
        if(destX + width > 240)
            width = 240 - destX;

        if(destY < 0)
        {
            height += destY;
            sourceY -= destY;
            destY = 0;
        }
        if(destY + height > 280)
            height = 280 - destY;

        if(width <= 0 || height <= 0)
            return;
        
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - sourceX, destY - sourceY, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, 240, 280);
    }

    static public void drawText(Graphics g, String text, int x, int y)
    {
        g.setFont(font);
        // The text is anchored at the bottom, one pixel below y. The font is switched back to
        // defaultFont so callers keep their own font.
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.BOTTOM);
        g.setFont(defaultFont);
    }
	static int[] layerScroll = new int[32];
	static int menuScrollOffset;
	static int itemCount;

	/**
	 * Draws text with a one-pixel outline at the given pixel coordinates,
	 * using the given outline color, text color and anchor point.
	 */
	static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int anchor, Graphics graphics)
	{
		graphics.setFont(font);

		// Draw the text four times, offset by one pixel, in the outline color
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);

		// Reset font to default
		graphics.setFont(defaultFont);
	}

	// Sets up which main menu items are shown.
	public void setMenuItems(boolean titleMenu)
	{
		if (titleMenu) {
			enabledItems[0] = true;   // championship
			enabledItems[1] = true;   // friendly match
			enabledItems[2] = false;  // continue
			enabledItems[3] = true;   // settings
			enabledItems[4] = true;   // help
			enabledItems[5] = false;  // home
			enabledItems[6] = true;   // exit
		} else {
			enabledItems[0] = false;  // championship
			enabledItems[1] = false;  // friendly match
			enabledItems[2] = true;   // continue
			enabledItems[3] = true;   // settings
			enabledItems[4] = true;   // help
			enabledItems[5] = true;   // home
			enabledItems[6] = true;   // exit
		}
		// recalculates the visible menu items
		visibleCount = 0;
		for (int i = 0; i < 7; i++) {
			if (enabledItems[i]) {
				visibleItems[visibleCount] = i;
				visibleCount++;
			}
		}
		visibleItems[visibleCount] = -1;
		menuScrollOffset = 0;
		selectedIndex = 0;
	}
	
	// Draws the main menu items
	public void drawMenu(Graphics g)
	{
		int rowOffset = -6;
		// With rowOffset -6 the menu starts six rows of fontHeight + 2 above y 280, e.g.
		// fontHeight 16 gives 280 - 108 = 172.
		int menuTop = 280 + rowOffset * (fontHeight + 2);
		int yLoc = menuTop;
		int selectHalfHeight = fontHeight / 2;

		for (int i = 0; i < 6; i++) {
			// Reads up to six slots from menuScrollOffset; the -1 terminator ends the loop early when
			// fewer items are visible.
			int itemIdx = visibleItems[i + menuScrollOffset];

			if (itemIdx < 0)
				break;

			// Compares menu ids rather than list positions, so the highlight follows the selected
			// item whatever menuScrollOffset is.
			if (itemIdx == visibleItems[selectedIndex]) {
			
				// draw selection highlight
				g.setColor(palette[animPhase % 8 + 4]);
				g.fillRect(46, yLoc - 1 + 2, 148, fontHeight);
				g.fillRect(0, yLoc + selectHalfHeight + 2, 240, 1);
				g.setColor(colorRed);
			} else {
				g.setColor(blackColor);
			}

			g.drawString(menuLabels[itemIdx], 120, yLoc, Graphics.HCENTER | Graphics.TOP);
			yLoc += fontHeight + 1;
		}
	}
	
	// Handles keyboard input for the items for the main menu.
	public boolean handleInput(int key, int screen)
	{
			boolean consumed;
			consumed = false;

			if ((key & 0x20004) != 0) { // up
				if (selectedIndex == 0) {
					selectedIndex = visibleCount - 1;
				} else {
					selectedIndex--;
				}
			} else if ((key & 0x80100) != 0) { // down
				if (selectedIndex == visibleCount - 1) {
					selectedIndex = 0;
				} else {
					selectedIndex++;
				}
			} else if ((key & 0x300020) != 0) { // select
				consumed = true;
				int menuId = visibleItems[selectedIndex];
				switch (menuId) {
				case 0: // championship
					state[23] = 0;
					loadPaletteImage(0, 16, state[24 + state[23] * 2] * 2);
					loadFormation(0, state[24 + state[23] * 2]);
					if (state[23] == 0 && 0 < state[29]) { // championship data present
						push(2308);
					} else {
						push(2306);
					}
					break;
				case 1: // friendly match
					state[23] = 1;
					push(2306);
					break;
				case 2: // continue
					push(2316);
					push(2312);
					break;
				case 3: // settings
					setupItems();
					consumed = false;
					selectedIndex = 0;
					break;
				case 4: // help
					selectCommands(0, 1);
					dirtyFlags = 2048;
					returnScreen = screen;
					push(2331);
					break;
				case 5: // home
					push(2304);
					hasSavedData = false;
					break;
				case 6: // exit
					showMessage("", promptStrings[2], 1, font, 2334, 2319);
					break;
				}
			} else if ((key & 0x400000) != 0) { // back
				if (hasSavedData) {
					push(2316);
					push(2312);
				} else {
					push(2304);
				}
				consumed = true;
			}
			return consumed;
	}
	
	// Opens the options screen; the initialize item is left out while hasSavedData is set.
	public void setupItems()
	{
		finished = true;
		confirmDialogOpen = false;
		if (hasSavedData) {
			itemCount = 2;
		} else {
			itemCount = 3;
		}
	}
	
	// Draws the option item menu
	public void drawOptions(Graphics g)
	{
		int menuTop = 280 - itemCount * (fontHeight + 2) >> 1;
		int yLoc = menuTop + 38;

		for (int i = 0; i < itemCount; i++) {
			int itemIdx = i;
			if (itemIdx < 0)
				break;

			if (itemIdx == selectedIndex) {
				g.setColor(palette[animPhase % 8 + 4]);
				g.fillRect(46, yLoc - 1, 148, fontHeight + 1);
				g.fillRect(0, yLoc + fontHeight / 2 - 1, 240, 1);
				g.setColor(colorRed);
			} else {
				g.setColor(blackColor);
			}

			if (itemIdx == 2) {
				g.drawString(optionLabels[itemIdx], 120, yLoc, Graphics.HCENTER | Graphics.TOP);

			} else {
				// option name on the left, on/off value on the right
				g.drawString(optionLabels[itemIdx], 120 - fontHeight, yLoc, Graphics.HCENTER | Graphics.TOP);
				g.drawString(optionLabels[3 + state[21 + i]], 120 + fontHeight, yLoc, Graphics.HCENTER | Graphics.TOP);
			}

			yLoc += (fontHeight + 2);
		}

		// confirmation box for initializing the championship data
		if (confirmDialogOpen) {
			g.setColor(rgb(192, 192, 192));
			graphics.fillRect(30, yLoc - (fontHeight + 2) - 5, 180, 2 * fontHeight + 6);
			g.setColor(16, 49, 16);
			g.drawString("\u662f\u5426\u521d\u59cb\u5316", 120, yLoc - (fontHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
			g.drawString("\u9526\u6807\u8d5b\u6570\u636e\uff1f", 120, yLoc - 3, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// Handles keyboard input for the items for the options menu.
	public void handleOptionKey(int key)
	{
		if (confirmDialogOpen)
		{
			if ((key & 0x300020) != 0) {
				selectCommands(2, 3);
				state[29] = 0;
				confirmDialogOpen = false;
			} else {
				if ((key & 0x400000) != 0) {
					selectCommands(2, 3);
					confirmDialogOpen = false;
				}
			}
		}
		else if ((key & 0x20004) != 0) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
			}
		} else if ((key & 0x80100) != 0) {
			selectedIndex++;
			if (selectedIndex > itemCount - 1) {
				selectedIndex = 0;
			}
		} else if ((key & 0x300020) != 0) {
			if (selectedIndex == 2) {
				selectCommands(12, 13);
				confirmDialogOpen = true;
			} else {
				state[21 + selectedIndex] = (state[21 + selectedIndex] + 1) % 2;
				if (selectedIndex == 1 && state[22] == 1) { // sound switched off
					stopTrack(0);
					stopTrack(1);
					stopTrack(2);
					stopTrack(3);
				}
			}
		} else if ((key & 0x400000) != 0) {
			finished = false;
			confirmDialogOpen = false;
			selectedIndex = 0;
		}
	}
	
	// Counts calls; returns true and restarts the count once it exceeds cycleTime.
	public boolean isTimerElapsed(int cycleTime)
	{
		delayCounter++;

		if (delayCounter > cycleTime) {
			delayCounter = 0;

			return true;
		}

		return false;
	}

}
