/*
 * Walks the title, main menu, settings, help and exit screens with key presses and checks labels,
 * selections and state slots after each one. Later tests stop the game's thread and call the
 * canvas and GameController directly. They cover key mapping, the key queue, the state stack, the
 * command pair, and the parsing and wrapping of the help text. Each test starts on the title
 * screen from GameTest and waits on fields rather than fixed delays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import org.junit.Test;

/** Title, main menu, settings, help and exit, through the game's own screens; then the rules below them. */
public class MenuTest extends GameTest {
    /**
     * Labels as menuItem and the selection checks compare them with menuLabels.
     */
    static final String CHAMPIONSHIP = "\u9526\u6807\u8d5b", SETTINGS = "\u8bbe\u7f6e", HELP_ITEM = "\u5e2e\u52a9",
            EXIT = "\u9000\u51fa";

    /**
     * The label of a Command held in a field of the current canvas, such as the soft keys' cmdOk
     * and cmdBack.
     */
    String label(String command) { return ((Command) phone.get(phone.canvas(), command)).getLabel(); }

    @Test
    public void titleOpensMenuAndBackReturns() {
        press(LEFT_SOFT, MENU);
        assertEquals("\u9009\u62e9", label("cmdOk"));
        assertEquals("\u8fd4\u56de", label("cmdBack"));
        press(RIGHT_SOFT, TITLE);
    }

    @Test
    public void menuMovesAndWraps() {
        press(FIVE, MENU);
        String[] labels = (String[]) phone.get("GameScreen", "menuLabels");
        // Five items are visible. Up from the first wraps to the last (EXIT), '8' moves down and
        // wraps back to the first, and Down then gives the second.
        assertEquals(5, game("visibleCount"));
        assertEquals(CHAMPIONSHIP, labels[selectedItem()]);
        phone.pressUp();
        phone.waitFor(() -> labels[selectedItem()].equals(EXIT), 2000);
        phone.press('8');
        phone.waitFor(() -> labels[selectedItem()].equals(CHAMPIONSHIP), 2000);
        phone.pressDown();
        phone.waitFor(() -> labels[selectedItem()].equals("\u53cb\u8c0a\u8d5b"), 2000);
    }

    @Test
    public void settingsToggleAndInitialise() {
        // A nonzero progress value, so that the initialise item can be seen clearing it to 0.
        state()[29] = 3;
        menuItem(SETTINGS);
        phone.waitFor(() -> (Boolean) phone.get("GameScreen", "finished"), 2000);
        assertEquals(3, game("itemCount"));
        phone.pressFire();
        // The first two items each toggle a slot (21, then 22) from 0 to 1.
        phone.waitFor(() -> state()[21] == 1, 2000);
        phone.pressDown();
        steps(2);
        phone.pressFire();
        phone.waitFor(() -> state()[22] == 1, 2000);
        phone.pressDown();
        steps(2);
        phone.pressFire();
        phone.waitFor(() -> (Boolean) phone.get("GameScreen", "confirmDialogOpen"), 2000);
        // Right soft cancels the confirm dialog and leaves slot 29 at 3. Later, left soft accepts
        // it and clears the slot.
        phone.pressRightSoft();
        phone.waitFor(() -> !(Boolean) phone.get("GameScreen", "confirmDialogOpen"), 2000);
        assertEquals(3, state()[29]);
        assertTrue((Boolean) phone.get("GameScreen", "finished"));
        phone.pressFire();
        phone.waitFor(() -> (Boolean) phone.get("GameScreen", "confirmDialogOpen"), 2000);
        phone.pressLeftSoft();
        phone.waitFor(() -> state()[29] == 0, 2000);
        phone.pressRightSoft();
        // Right soft leaves the settings, and the menu selection is back at its first item.
        phone.waitFor(() -> !(Boolean) phone.get("GameScreen", "finished"), 2000);
        assertEquals(0, game("selectedIndex"));
    }

    @Test
    public void helpShowsAndScrollsAPageThenReturns() {
        menuItem(HELP_ITEM);
        waitForScreen(HELP, 5000);
        // GameController state 1 is the list of help pages and state 3 a shown page. Up from the
        // first of the four pages wraps to index 3.
        phone.waitFor(() -> phone.getInt("GameController", "state") == 1, 2000);
        Object help = phone.get(phone.canvas(), "helpScreen");
        phone.pressUp();
        phone.waitFor(() -> phone.getInt(help, "selectedIndex") == 3, 2000);
        phone.pressDown();
        phone.waitFor(() -> phone.getInt(help, "selectedIndex") == 0, 2000);
        phone.pressDown();
        phone.waitFor(() -> phone.getInt(help, "selectedIndex") == 1, 2000);
        phone.pressFire();
        phone.waitFor(() -> phone.getInt("GameController", "state") == 3, 2000);
        // The page must have more than seven lines, or Down would have nothing to scroll.
        assertTrue(phone.getInt(help, "lineCount") > 7);
        phone.pressDown();
        phone.waitFor(() -> phone.getInt(help, "scrollIndex") == 1, 2000);
        phone.pressRightSoft();
        phone.waitFor(() -> phone.getInt("GameController", "state") == 1, 2000);
        phone.pressRightSoft();
        waitForScreen(MENU, 5000);
    }

    @Test
    public void exitAnsweredNoThenYes() {
        // From the title, right soft opens the exit dialog. Right soft answers no, and fire
        // answers yes and destroys the MIDlet.
        press(RIGHT_SOFT, DIALOG);
        assertEquals("\u9000\u51fa\u6e38\u620f\uff1f", ((String[]) phone.get("GameScreen", "dialogLines"))[0]);
        press(RIGHT_SOFT, TITLE);
        assertEquals("\u5f00\u59cb", label("cmdOk"));
        assertEquals("\u9000\u51fa", label("cmdBack"));
        press(RIGHT_SOFT, DIALOG);
        phone.pressFire();
        phone.waitFor(() -> !phone.running(), 5000);
    }

    @Test
    public void keysMapToBitsAndQueueUpToThirty() {
        Canvas canvas = phone.canvas();
        Class<?> base = phone.type("BaseCanvas");
        // Stopped first, so the game's loop does not take the keys pushed below.
        phone.stop();   // the game's thread no longer polls the queue
        // Digit keys map to one bit each, 1 << digit: '0' gives 1 and '5' gives 1 << 5 = 32. A
        // code with no mapping gives 0.
        assertEquals(1, phone.call(canvas, "mapKeyCode", (int) '0'));
        assertEquals(32, phone.call(canvas, "mapKeyCode", (int) '5'));
        assertEquals(1024, phone.call(canvas, "mapKeyCode", (int) '*'));
        assertEquals(2048, phone.call(canvas, "mapKeyCode", (int) '#'));
        assertEquals(0x200000, phone.call(canvas, "mapKeyCode", -6));
        assertEquals(0x400000, phone.call(canvas, "mapKeyCode", -7));
        assertEquals(131072, phone.call(canvas, "mapKeyCode", canvas.getKeyCode(Canvas.UP)));
        assertEquals(0x100000, phone.call(canvas, "mapKeyCode", canvas.getKeyCode(Canvas.FIRE)));
        assertEquals(0, phone.call(canvas, "mapKeyCode", 1000));

        phone.call(canvas, "clearKeys");
        assertEquals(0, phone.call(canvas, "pollKey"));
        // Forty keys pushed, but only the first thirty come back, in order. After that, pollKey
        // gives 0 for an empty queue.
        for (int i = 1; i <= 40; i++) {
            phone.call(canvas, "pushKey", i);
        }
        for (int i = 1; i <= 30; i++) {
            assertEquals(i, phone.call(canvas, "pollKey"));
        }
        assertEquals(0, phone.call(canvas, "pollKey"));
        // After thirty pushes and polls, the indices sit near the end of the ring, so these twenty
        // pairs run across its end.
        for (int i = 1; i <= 20; i++) {   // the ring wraps past its 32 slots
            phone.call(canvas, "pushKey", i);
            assertEquals(i, phone.call(canvas, "pollKey"));
        }

        // The catch lets pop on the empty stack throw ArrayIndexOutOfBoundsException without
        // failing the test, and the test does not require it to. A push and a pop then return the
        // value and leave stackTop at 0.
        phone.set(base, "stackTop", 0);   // the game's state stack, empty
        try {
            phone.call(canvas, "pop");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        phone.call(canvas, "push", 2316);
        assertEquals(2316, phone.call(canvas, "pop"));
        assertEquals(0, phone.getInt(base, "stackTop"));
    }

    @Test
    public void commandPairEnablesEachSideButTheBlankCommand() {
        Canvas canvas = phone.canvas();
        Object labels = phone.get("GameConstants", "buttonStrings");
        phone.stop();
        phone.call(canvas, "setCommandLabels", labels);
        // Pair 0 and 1 gives an enabled left command and a disabled right one.
        phone.call(canvas, "selectCommands", 0, 1);   // the pair the labels were set to
        assertTrue((Boolean) phone.get(canvas, "leftEnabled"));
        assertFalse((Boolean) phone.get(canvas, "rightEnabled"));
    }

    @Test
    public void helpTextIsParsedAndWrapped() throws Exception {
        // A new GameController fills the static titles and pageBodies that are read next.
        phone.type("GameController").getConstructors()[0].newInstance(phone.canvas());   // parses /help.txt
        String[] titles = (String[]) phone.get("GameController", "titles");
        assertEquals(4, titles.length);
        String[] bodies = (String[]) phone.get("GameController", "pageBodies");
        assertTrue(bodies[3].startsWith("<IMG>"));
        assertFalse(bodies[0].contains("<FORM>") || bodies[0].contains("<TITLE>"));
        // Only image tags at the very start are counted. "<IMG>a</IMG>" is 12 characters, two tags
        // in a row make 12 + 13 = 25, and text before the tag gives 0.
        assertEquals(12, phone.call("GameController", "countImageTagLength", "<IMG>a</IMG>hi"));
        assertEquals(25, phone.call("GameController", "countImageTagLength", "<IMG>a</IMG><IMG>bb</IMG>"));
        assertEquals(0, phone.call("GameController", "countImageTagLength", "hi<IMG>a</IMG>"));

        Font font = Font.getDefaultFont();
        // A newline always breaks the line. Text wider than the width is cut at the width, here
        // into 4, 4 and 2 characters. With a break character, the cut comes after it, so "aaa "
        // keeps its space.
        assertArrayEquals(new Object[]{"ab", "cd"}, wrap("ab\ncd", font, 1000, ""));
        assertArrayEquals(new Object[]{"aaaa", "aaaa", "aa"}, wrap("aaaaaaaaaa", font, font.stringWidth("aaaa"), ""));
        assertEquals("aaa ", wrap("aaa bbbbbb", font, font.stringWidth("aaa bb"), " ")[0]);
        assertEquals(1, wrap("<IMG>x</IMG>\nmore", font, 1000, "").length);
        // The leading image tag gives one line and sets the static imagePage. It is set back so
        // that no later GameController use sees it.
        assertTrue((Boolean) phone.get("GameController", "imagePage"));
        phone.set("GameController", "imagePage", false);
    }

    /**
     * wrapText fills the static lines Vector, read back here as an array.
     */
    Object[] wrap(String text, Font font, int width, String breakChars) {
        phone.call("GameController", "wrapText", text, font, width, breakChars);
        return ((Vector) phone.get("GameController", "lines")).toArray();
    }
}
