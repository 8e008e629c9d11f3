import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameScreen extends BaseCanvas implements GameConstants, Runnable {

    static int waitMs;
    /**
     * Persistent save record with 64 entries, stored in record store 1.
     */
    static int record[] = new int[0x40];
    static MIDlet midlet;
    static long baseTime;
    static long sleepUntilMs;
    static long nextTimeMs;
    static int keyQuere_head;
    static int keyQuere_tail;
    /**
     * Circular key queue with 32 entries, indexed by keyQuere_head and keyQuere_tail.
     */
    static int keyQuere[] = new int[0x20];
    static int curKey;
    static int keyKeep_cnt;
    static Graphics g;
    static Image offscr;
    static Font fonLarge;
    static Font fon;
    static int Font_h;
    static int soft_Div1;
    static int lineMargin;
    static boolean softKeysVisible;
    static int leftCommandId;
    static int rightCommandId;
    static String[] textLines;
    static int textLineCount;
    static int loadStepCount;
    static int loadStep;
    static int drawFlags;
    static int savedDrawFlags;

    static final int BLACK = rgb(0, 0, 0);
    static final int WHITE = rgb(255, 255, 255);
    static final int RED = rgb(255, 0, 0);
    static final int CYAN = rgb(0, 255, 255);
    static final int NAVY = rgb(0, 0, 128);
    static final int GRAY = rgb(128, 128, 128);
    static final int ORANGE = rgb(255, 155, 55);
    static final int KHAKI = rgb(183, 186, 140);
    static final int OLIVE = rgb(163, 162, 77);
    static final int DARK = rgb(9, 3, 5);
    static final int PALE_GREEN = rgb(220, 255, 220);
    static final int LIGHT_GREEN = rgb(217, 255, 184);

    static int[] cursorColors = new int[24];
    static int progressTotal = 0;
    static int progress = 0;
    static Image[] images = new Image[40];
    static Image[] partImages = new Image[50];
    static boolean paused = false;
    static boolean resumePending = false;
    static int menuCursor = 0;
    static int loadPhase = -1;
    static final String[] eventMessages = {"\u5f00\u7403", "\u5f97\u5206\uff01", "\u95e8\u7403", "\u89d2\u7403",
            "\u534a\u573a\u7ed3\u675f", "\u754c\u5916\u7403", "\u6bd4\u8d5b\u7ed3\u675f"};
    static int[] levelColors = {rgb(139, 112, 37), rgb(249, 135, 109), rgb(254, 255, 96), rgb(58, 249, 58),
            rgb(58, 189, 223), rgb(151, 73, 222)};
    static int levelColorIndex = 0;
    static byte[] tourTeams;
    static byte[] uniformColors;
    static short[] lineOffsets;
    static String[] imagePaths = {"/gmodelogo240.png", "/help1.png", "/help2.png", "/ball.png", "/common.png",
            "/common2.png", "/menu_bg.png", "/title0.png", "/menu.png", "/champion.png", "/bgtex.png",
            "/centercircle.png", "/adv01.png", "/radar.png", "/goal.png", "/obj.png", "/p_common1.png",
            "/p_common2.png", "/p_common3.png", "/p_keeper1.png", "/p_keeper2.png", "/p_normal1.png",
            "/p_normal2.png", "/p_normal3.png"};
    static byte[][] palettes = new byte[17][196];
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
    static int[] sinTable = new int[256];
    static int[] tanTable = new int[256];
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
    static int[] playerX = new int[24];
    static int[] playerY = new int[24];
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
    static byte[] chrTable;
    static int fieldScrollX;
    static int fieldScrollY;
    static int cameraX = 0;
    static int cameraY = 0;
    static int[] fieldTiles = new int[352];
    static String statusText = "";
    static byte messageTimer = 0;
    static byte messageDuration = 20;
    static int messageX;
    static int messageY;
    public static int selectedTeam;
    static int[] playerOrder = new int[24];
    static int kickPower = 10;
    static int kickTableRows = 16;
    static short[][] kickTable = new short[kickTableRows][33];
    static int kickIndex;
    static int speedShift = 4;
    static int speedStep = 2;
    static int cameraSpeed;
    private static int scrW;
    static int scrH;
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
    static short[] formations = new short[800];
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
    static int frameCounter = 0;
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
    static int play_state = -1;
    static int currentSound = -1;
    static final String[] soundPaths = {"/sound/BGM_Title01.mid", "/sound/BGM_Title01.mid",
            "/sound/BGM_Title01.mid", "/sound/BGM_PLAY01-2.mid", "/sound/BGM_PLAY01-2.mid",
            "/sound/BGM_PLAY01-2.mid", "/sound/BGM_Result.mid", "/sound/BGM_Result.mid", "/sound/BGM_Result.mid",
            "/sound/BGM_Replay.mid", "/sound/BGM_Replay.mid", "/sound/BGM_Replay.mid", "/sound/END01E.mid",
            "/sound/END01E.mid", "/sound/END01E.mid", "/sound/SE_Whislte01-2_MIDI.mid",
            "/sound/SE_Whislte02-2_MIDI.mid", "/sound/SE_Whislte03-2_MIDI.mid", "/sound/SE_Whislte04-2_MIDI.mid",
            "/sound/SE_Goal.mid"};
    static SoundManager sound = new SoundManager();
    protected static int commandCount;
    Command okCommand;
    Command backCommand;
    Command[] commands;
    public boolean commandsAdded = false;
    public boolean commandsVisible = false;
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
    static boolean[] menuEnabled = new boolean[7];
    static int[] menuIds = new int[7];
    static int menuCount;
    static int menuTop;
    static int menuOffset;
    static final String[] menuLabels = {"\u9526\u6807\u8d5b", "\u53cb\u8c0a\u8d5b", "\u7ee7\u7eed",
            "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"};
    static boolean radarOn;
    static final String[] optionLabels = {"\u96f7\u8fbe", "\u58f0\u97f3", "\u521d\u59cb\u5316", "\u5f00",
            "\u5173"};
    static boolean confirmReset;
    static boolean menuChanged;
    static int menuBlink;
    static boolean inMenu;
    public static int gameLevel;

    MenuScreen menuMain;

    public void update() {
        // A sound request is recorded by setting play_state to 0 or more. It is then played once
        // here, and the count that state 1798 waits on is incremented.
        if (0 <= play_state) {
            play_state = -1;
            audio(0, pendingSoundNo);
            soundPlayCount++;
        }
        clearKeys();
        // Restores the draw flags saved elsewhere, which undoes any flags set during this frame.
        drawFlags = savedDrawFlags;
    }

    public void hideNotify() {
        // If the screen is hidden while in state 2316, the menu items are turned off and state
        // 2318 is pushed so it can be returned to. The screen then switches to state 2313.
        if (BaseCanvas.currentState == 2316) {
            setMenuItems(false);
            pushState(2318);
            setState(2313);
        }
    }

    public void showNotify() {
        tickCount = 0;
    }

    public GameScreen(MIDlet midlet) {
        GameScreen.midlet = midlet;
        scrW = ((Canvas) this).getWidth();
        scrH = getHeight();
        // Everything is drawn into a fixed 240x280 off-screen image, whatever the actual screen
        // size is.
        offscr = Image.createImage(240, 280);

        g = offscr.getGraphics();
    }

    // Certain reported heights are mapped to fixed values.
    public int getHeight() {
        int i = super.getHeight();
        if (i == 129)
        {
            return 160;
        } else if (i == 144)
        {
            return 208;
        } else if ((i == 187) || (i == 182))
        {
            return 204;
        } else
        {
            return i;
        }
    }

    public void run() {
        // The first frame is drawn before the fonts are set up below, so that drawing step must
        // not depend on fon or Font_h.
        repaint();
        serviceRepaints();
        fonLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // These arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        fon = Font.getFont(0, 0, 8);
        g.setFont(fon);
        Font_h = fon.getHeight();
        // The line pitch is the font height plus one pixel of spacing.
        soft_Div1 = Font_h + 1;
        lineMargin = 10;
        silence();
        wrapAngle(GameConstants.BASE_ANGLE);
        setState(1536);
        startLoop();
        return;
    }

    public void tickTimer() {
        baseTime = System.currentTimeMillis();
        // Whenever the deadline has been reached or passed, nextTimeMs is moved to 3 seconds after
        // the current time.
        if (nextTimeMs <= baseTime) {
            nextTimeMs = baseTime + 3000L;
        }
        Thread.yield();
    }

    public void handleEvent(int event) {
        // The upper byte of the event selects the handler, and the full event value is passed on
        // unchanged. For example, event 1797 (0x705) masks to 1792 (0x700), which sends it to
        // loadResources.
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
                // tickTimer in baseTime, reaches sleepUntilMs.
                if (baseTime < sleepUntilMs) {
                    setState(1024);
                }
                break;
            case 768:
                // Keeps waiting in this state for as long as pollKey returns 0.
                if (pollKey() == 0) {
                    setState(768);
                }
                break;
        }
    }

    public void handleLoadState(int state) {
        switch (state) {
            case 1536:
                // Always allocates a fresh record of 64 entries. initRecordStore returning true is
                // taken to mean the store was just created, so the zero-filled record is written
                // out instead of being read.
                record = new int[0x40];

                if (!initRecordStore(1, record.length)) {
                    readRecord(1, record, 0);
                } else
                {
                    writeRecord(1, record, 0);
                }
                setState(1537);
                break;

            case 1537:
                drawFlags = 1;
                render();
                // Shows the splash screen for more than 20 ticks, sleeping 100 ms between passes.
                // tickCount is counted outside this method and is reset to 0 by showNotify.
                if (tickCount > 20) {
                    setState(1792);
                    tickCount = 0;
                } else
                {
                    setState(1537);
                    sleep(100);
                }
                break;

            default:
                break;
        }

        return;
    }

    public void loadResources(int state) {
        switch (state) {
            case 1792:
                setState(1797);
                break;
            case 1794:
                loadStep++;
                progress = loadStep;
                drawFlags = 4;
                advanceProgress();
                if (loadStep < loadStepCount) {
                    setState(1793);
                    break;
                }
                setState(1797);
                delay(1000L);
                break;
            case 1797: {
                DataInputStream stream = null;
                try {
                    // Setting loadPhase to 0 or more turns on advanceProgress, which does nothing
                    // while loadPhase stays at its initial -1. progressTotal is the number of
                    // steps the progress bar treats as complete.
                    loadPhase = 0;
                    progressTotal = 33;
                    progress = 0;
                    drawFlags = 2;
                    render();
                    try {
                        loadImageRange(0, 0);
                        drawFlags = 2;
                        render();
                        stream = new DataInputStream(getClass().getResourceAsStream("/palData.bin"));
                        // Each palette is read in a single call to stream.read. That call may
                        // return fewer than 196 bytes without reporting an error, and any bytes it
                        // leaves unfilled keep their previous contents.
                        for (int i = 0; i < 17; i++) {
                            stream.read(palettes[i], 0, 196);
                        }
                        stream.close();
                        System.gc();
                        stream = new DataInputStream(getClass().getResourceAsStream("/curSorColor.bin"));
                        for (int i = 0; i < 24; i++) {
                            // Each stored byte is signed, so adding 128 maps the range -128..127
                            // onto 0..255 for use as a colour channel. For example, a stored -128
                            // becomes 0 and a stored 127 becomes 255. The same shift is applied to
                            // the kick table values below.
                            int red = stream.readByte() + 128;
                            int green = stream.readByte() + 128;
                            int blue = stream.readByte() + 128;
                            cursorColors[i] = rgb(red, green, blue);
                        }
                        stream.close();
                        stream = new DataInputStream(getClass().getResourceAsStream("/formation.bin"));
                        for (int i = 0; i < 800; i++) {
                            formations[i] = stream.readShort();
                        }
                        stream.close();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/kickTable.bin"));
                        for (int i = 0; i < kickTableRows; i++) {
                            kickCol = 0;
                            while (kickCol < 33) {
                                kickTable[i][kickCol] = (short) (stream.readByte() + 128);
                                kickCol++;
                            }
                        }
                        stream.close();
                        stream = new DataInputStream(getClass().getResourceAsStream("/lineOff.bin"));
                        int lineCount = 132;
                        lineOffsets = new short[lineCount];
                        for (int i = 0; i < lineCount; i++) {
                            lineOffsets[i] = stream.readShort();
                        }
                        stream.close();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/sin.bin"));
                        for (int i = 0; i < 256; i++) {
                            sinTable[i] = stream.readShort();
                        }
                        stream.close();
                        System.gc();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/chrTable.bin"));
                        int chrSize = 1312;
                        chrTable = new byte[chrSize];
                        stream.read(chrTable, 0, chrSize);
                        stream.close();
                        advanceProgress();
                        advanceProgress();
                        stream = new DataInputStream(getClass().getResourceAsStream("/tourTeam.bin"));
                        int teamCount = 9;
                        tourTeams = new byte[teamCount];
                        stream.read(tourTeams, 0, teamCount);
                        stream.close();
                        stream = new DataInputStream(getClass().getResourceAsStream("/uniformCol.bin"));
                        int colorSize = 16;
                        uniformColors = new byte[colorSize];
                        stream.read(uniformColors, 0, colorSize);
                        stream.close();
                        // Both halves of the table get the same ratio values.
                        for (int i = 1; i < 128; i++) {
                            // The ratio is scaled by 100 so that whole numbers still carry two
                            // decimal places of precision.
                            tanTable[i] = sin(i) * 100 / cos(i);
                            tanTable[128 + i] = sin(i) * 100 / cos(i);
                        }
                        System.gc();
                        advanceProgress();
                        // No audio is loaded in this loop. It only advances the progress bar once
                        // per entry in soundPaths, so that the bar's total keeps matching
                        // progressTotal.
                        for (int i = 0; i < soundPaths.length; i++) {
                            progress++;
                            drawFlags = 2;
                            render();
                        }
                        for (int i = 0; i < 7; i++) {
                            loadImageRange(3 + i, 3 + i);
                            advanceProgress();
                        }
                        // Sets up the slot pattern 0,0,0,-1,-1,1,1,1,1. Indices 0-2 get 0, indices
                        // 3-4 get -1, and the rest get 1.
                        for (int i = 0; i < 9; i++) {
                            teamSlots[i] = 1;
                            if (i < 3) {
                                teamSlots[i] = 0;
                            } else if (i < 5) {
                                teamSlots[i] = -1;
                            }
                        }
                        // These four saved entries are reset to -1 on every load. This happens
                        // after the record was read from the store in state 1536, so it overwrites
                        // whatever values were saved there.
                        record[52] = -1;
                        record[53] = -1;
                        record[54] = -1;
                        record[55] = -1;
                        setState(2304);
                        clearKeys();
                        break;
                    } catch (Exception e1) {
                        try {
                            if (stream != null) {
                                stream.close();
                                stream = null;
                            }
                        } catch (Exception e2) {}
                        onLoadFailed();
                        break;
                    }
                } catch (Exception e1) {
                    break;
                }
            }
            case 1798:
                drawFlags = 2;
                render();
                // Stays in state 1798, redrawing each pass, until at least one sound has been
                // played through update().
                if (0 == soundPlayCount) {
                    setState(1798);
                }
                break;
            default:
                break;
        }
    }

    public void advanceProgress() {
        if (0 <= loadPhase) {
            progress++;
            drawFlags = 2;
            render();
        }
    }

    static void setFlag(int i) {
        // The flag is added only when its bit is clear, so calling this more than once acts like a
        // bitwise OR and never carries into another bit. This assumes i is a single bit.
        if ((drawFlags & i) == 0) {
            drawFlags += i;
        }
    }

    public void handleExitState(int state) {
        switch (state) {
            default:
                break;
            case 1280:
                selectCommands(0, 1);
                setState(1281);
                // The screen is held for 2 seconds before state 1281 calls restart, and state 1282
                // then ends the MIDlet.
                delay(2000L);
                break;
            case 1281:
                setState(1282);
                restart();
                selectCommands(0, 1);
                break;
            case 1282:
                midlet.notifyDestroyed();
                break;
        }

        return;
    }

    public static int rnd(int n) {
        // Scales a 20-bit random value into [0, n) without division or modulo. The mask keeps the
        // sample non-negative and under 2^20, so the product shifted right by 20 is always below n
        // for positive n. For example, a sample of 0x80000 with n = 10 gives (524288 * 10) >> 20 =
        // 5. With n = 0 the result is always 0. A negative n gives values in (n, 0]. The product
        // fits in an int only while n stays below 2^11, so larger n overflows.
        return ((rnd.nextInt() & 0xfffff) * n) >> 20;
    }

}
