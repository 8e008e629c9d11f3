import org.junit.After;
import org.junit.Before;

/** Starts the game in MicroEmulator for each test and walks its screens with the phone's keys. */
public abstract class GameTest {
    // What each screen last drew (GameScreen.lastDirtyFlags)
    static final int TITLE = 16, MENU = 1024, TEAMS = 64, PREMATCH = 256, LOADING = 2048, MATCH = 4096,
            HALF_TIME = 1048576, RESULT = 2097152, CHAMPION = 4194304, HELP = 32768, DIALOG = 268435456;
    /**
     * These are key codes as press sends them: '5' is 53, and the soft keys are the device's -6
     * and -7.
     */
    static final int FIVE = '5', STAR = '*', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    Phone phone;

    @Before
    public void startGame() {
        phone = new Phone().start();
        waitForScreen(TITLE, 20000);
        steps(2);
    }

    @After
    public void stopGame() {
        phone.stop();
    }

    int[] state() { return phone.getInts("GameScreen", "state"); }
    int flags() { return phone.getInt("GameScreen", "lastDirtyFlags"); }
    int game(String field) { return phone.getInt("GameScreen", field); }

    void waitForScreen(int flags, long ms) {
        // Each screen flag is a single bit, so the wait also passes when another screen drew in
        // the same step.
        phone.waitFor(() -> (flags() & flags) != 0, ms);
    }

    /** Presses a key and waits until the screen with these flags is drawn. */
    void press(int key, int flags) {
        phone.press(key);
        waitForScreen(flags, 5000);
    }

    /** Waits a few of the game's 80 ms steps, so that a step has taken up the last key. */
    void steps(int n) {
        // At 90 ms per step there are 10 ms to spare over the game's 80 ms step. The timeout
        // allows a second on top of that.
        long until = System.currentTimeMillis() + 90L * n;
        phone.waitFor(() -> System.currentTimeMillis() > until, 90L * n + 1000);
    }

    /** From the title: the main menu, then the item with this label, confirmed. */
    void menuItem(String label) {
        // This compares with ==, so the menu is opened only when the title alone was drawn last.
        if (flags() == TITLE) {
            press(FIVE, MENU);
        }
        String[] labels = (String[]) phone.get("GameScreen", "menuLabels");
        // The loop moves down at most eight times. Fire is pressed on the selected item whether or
        // not the label was found.
        for (int i = 0; i < 8 && !labels[selectedItem()].equals(label); i++) {
            phone.pressDown();
            steps(2);
        }
        phone.pressFire();
    }

    int selectedItem() {
        // selectedIndex counts only visible items; visibleItems maps it to an index into
        // menuLabels.
        return phone.getInts("GameScreen", "visibleItems")[game("selectedIndex")];
    }

    /** Friendly match from the title, home team and away team as chosen, up to kick-off. */
    void startFriendly() {
        menuItem("\u53cb\u8c0a\u8d5b");
        waitForScreen(TEAMS, 5000);
        press(FIVE, TEAMS);
        steps(3);
        phone.pressFire();
        waitForScreen(PREMATCH, 5000);
        phone.pressFire();
        waitForScreen(MATCH, 20000);
    }

    /** A friendly match kicked off by the player, up to open play. */
    void toOpenPlay() {
        startFriendly();
        // gameMode 15 is open play. Nothing limits this loop but the test's own timeout.
        while (game("gameMode") != 15) {
            phone.pressFire();
            steps(3);
        }
    }
}
