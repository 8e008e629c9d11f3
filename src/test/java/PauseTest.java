/*
 * Checks how the game answers when the phone takes the screen away or pauses the MIDlet. Hiding
 * the canvas during a match or the first-half intro opens the pause menu, with the match frozen,
 * and continue returns to the same mode. A paused and resumed MIDlet redraws its screen and drops
 * keys that arrived while it was paused. startApp must return before the Canvas it shows becomes
 * current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** The phone takes the screen (hideNotify) or pauses the MIDlet, and gives it back. */
public class PauseTest extends GameTest {
    @Test
    public void hideDuringAMatchOpensThePauseMenuAndContinueReturns() {
        toOpenPlay();
        // A score set here must still be there after continue, so the match state survives the
        // pause.
        state()[38] = 1;
        phone.hide();
        waitForScreen(MENU, 5000);
        assertTrue(((boolean[]) phone.get("GameScreen", "enabledItems"))[2]);
        int ticks = game("stateTicks");
        steps(5);
        // stateTicks stays the same over five steps, so the match is frozen while the menu shows.
        assertEquals(ticks, game("stateTicks"));
        phone.show();
        steps(2);
        phone.pressFire();
        waitForScreen(MATCH, 10000);
        phone.waitFor(() -> game("stateTicks") > ticks, 5000);
        assertEquals(1, state()[38]);
        // The pause and continue leave the state stack no deeper than two entries.
        assertTrue(phone.getInt("BaseCanvas", "stackTop") <= 2);
    }

    @Test
    public void hideDuringTheFirstHalfIntroOpensThePauseMenuAndContinueReturnsToIt() {
        startFriendly();
        waitForScreen(33554432, 5000);   // the pitch with the teams' banner
        assertEquals(1, game("gameMode"));
        phone.hide();
        waitForScreen(MENU, 5000);
        phone.show();
        steps(2);
        phone.pressFire();
        waitForScreen(MATCH, 10000);
        assertEquals(1, game("gameMode"));
    }

    @Test
    public void pausedMidletRedrawsItsScreenAndDropsStaleKeysOnStart() {
        // hold the game loop in its timed wait, so that only resumeGame draws
        phone.waitFor(() -> {
            // Set again until it holds after three steps, so that the game loop has not
            // overwritten it.
            phone.set("GameScreen", "deadlineMillis", Long.MAX_VALUE);
            steps(3);
            return (Long) phone.get("GameScreen", "deadlineMillis") == Long.MAX_VALUE;
        }, 5000);
        phone.pause();
        Graphics graphics = (Graphics) phone.get("GameScreen", "graphics");
        graphics.setColor(0);
        // The back buffer is blackened and a key is queued, so that a redraw on resume and the
        // dropping of stale keys can both be seen.
        graphics.fillRect(0, 0, 240, 280);
        phone.call(phone.canvas(), "pushKey", 32);
        phone.resume();
        BufferedImage back = (BufferedImage) ((J2SEMutableImage) phone.get("GameScreen", "backBuffer")).getImage();
        phone.waitFor(() -> (back.getRGB(10, 50) & 0xffffff) == 0xffffff, 3000);   // the title again
        assertEquals(0, phone.call(phone.canvas(), "pollKey"));
        // Releases the loop again, after which it draws the title as usual.
        phone.set("GameScreen", "deadlineMillis", 0L);
        steps(3);
        assertEquals(TITLE, flags());
    }

    @Test
    public void startAppReturnsWhenTheScreenIsShownOnlyAfterIt() {
        phone.hide();
        phone.pause();
        CountDownLatch returned = new CountDownLatch(1);
        // on the event thread, MicroEmulator applies setCurrent only once startApp has returned
        phone.display().callSerially(() -> {
            try {
                // Called on the event thread, so the test also fails if startApp waits for its own
                // setCurrent.
                phone.access().startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            returned.countDown();
        });
        phone.waitFor(() -> returned.getCount() == 0, 10000);
        phone.waitFor(() -> phone.current() instanceof Canvas, 2000);
    }
}
