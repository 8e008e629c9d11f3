/*
 * Drives the emulated game through its title, settings and a friendly match, and checks sound by
 * reading the state of each player held in MenuScreen's players array through phone. playerState
 * and anyStarted turn that array into simple conditions, which each test polls with phone.waitFor
 * under a timeout. The tests check that STAR or the settings entry switches sound off and on, that
 * kick-off starts the player in slot 3, and that a sound-off setting survives a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;
import org.junit.Test;

/** Music and effects through the emulator's media API, and switching sound off and on. */
public class SoundTest extends GameTest {
    int playerState(int slot) {
        Object player = ((Object[]) phone.get("MenuScreen", "players"))[slot];
        // An empty slot counts as CLOSED, so a player that was never created reads as not playing.
        return player == null ? Player.CLOSED : (Integer) phone.call(player, "getState");
    }

    boolean anyStarted() {
        // Only slots 0 to 3 are scanned.
        for (int slot = 0; slot < 4; slot++) {
            if (playerState(slot) == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void titleMusicStopsAndStartsAgainWithStar() {
        phone.waitFor(() -> playerState(0) == Player.STARTED, 5000);
        assertEquals(0, game("currentSound"));
        press(STAR, TITLE);
        // Sound-off is seen as index 22 of state() becoming 1 with no slot still started; the
        // second STAR expects 0 and slot 0 playing again.
        phone.waitFor(() -> state()[22] == 1 && !anyStarted(), 3000);
        press(STAR, TITLE);
        phone.waitFor(() -> state()[22] == 0 && playerState(0) == Player.STARTED, 3000);
    }

    @Test
    public void kickOffPlaysTheWhistle() {
        startFriendly();
        // Waiting here keeps the set-up sound in slot 3 from passing the later whistle check.
        phone.waitFor(() -> playerState(3) != Player.STARTED, 5000);   // the set-up sound has ended
        // Fire is pressed every two steps until gameMode reaches 3.
        while (game("gameMode") < 3) {
            phone.pressFire();
            steps(2);
        }
        phone.waitFor(() -> playerState(3) == Player.STARTED, 2000);
        assertEquals(3, phone.getInt("MenuScreen", "currentPlayer"));
    }

    @Test
    public void soundOffInSettingsStartsNothingAndIsKept() {
        menuItem("\u8bbe\u7f6e");
        phone.waitFor(() -> (Boolean) phone.get("GameScreen", "finished"), 2000);
        phone.pressDown();
        steps(2);
        phone.pressFire();
        phone.waitFor(() -> state()[22] == 1 && !anyStarted(), 3000);
        phone.pressRightSoft();
        phone.waitFor(() -> !(Boolean) phone.get("GameScreen", "finished"), 2000);
        press(RIGHT_SOFT, TITLE);   // the title saves state
        steps(10);
        assertNotEquals(Player.STARTED, playerState(0));
        // After the restart, index 22 must still be 1 and title music must stay off.
        phone.restart();
        waitForScreen(TITLE, 20000);
        steps(10);
        assertEquals(1, state()[22]);
        assertNotEquals(Player.STARTED, playerState(0));
    }
}
