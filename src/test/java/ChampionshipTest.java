/*
 * Drives a championship from the title through the team choice, pre-match and result screens, and
 * follows the progress counter in state slot 29 as wins, draws and losses come. playMatch skips
 * the play itself: it writes the final score into slots 38 and 39 and forces the end of the second
 * half, so each match reaches the result screen in seconds. The confirm soft key's label then
 * shows whether the run goes on or returns to the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** A championship run through its screens, its progress across restarts, and the champion screen. */
public class ChampionshipTest extends GameTest {
    /** From the title: championship, team 1 chosen, up to the first pre-match screen. */
    void chooseTeamOne() {
        menuItem("\u9526\u6807\u8d5b");
        waitForScreen(TEAMS, 5000);
        // Slot 23 is 0 for a championship, while a friendly sets it to 1.
        assertEquals(0, state()[23]);
        phone.pressRight();
        phone.waitFor(() -> state()[24] == 1, 2000);
        phone.pressFire();
        waitForScreen(PREMATCH, 5000);
    }

    /** Starts the match on the pre-match screen and ends it as a finished second half leaves it. */
    void playMatch(int home, int away) {
        phone.pressFire();
        waitForScreen(MATCH, 20000);
        phone.waitFor(() -> game("gameMode") >= 1, 5000);
        int[] s = state();
        s[38] = home;
        s[39] = away;
        phone.set("GameScreen", "period", 1);
        phone.set("GameScreen", "gameMode", 9);
        waitForScreen(RESULT, 10000);
        // Two steps let the result screen set its commands before confirmLabel reads them.
        steps(2);
    }

    String confirmLabel() { return ((Command) phone.get(phone.canvas(), "cmdOk")).getLabel(); }

    @Test
    public void winMovesOnDrawReplaysLossEndsTheRun() {
        chooseTeamOne();
        int[] s = state();
        assertArrayEquals(new int[]{0, 2, 3, 4, 5, 6, 7, -1}, Arrays.copyOfRange(s, 30, 38));
        assertEquals(0, s[29]);
        assertEquals(0, s[25]);
        playMatch(2, 1);
        assertEquals("\u7ee7\u7eed", confirmLabel());
        press(FIVE, PREMATCH);
        // The counters can change after the pre-match screen draws, hence the wait: a win takes
        // slot 29 from 0 to 1 and slot 25 from 0 to 2.
        phone.waitFor(() -> s[29] == 1 && s[25] == 2, 2000);
        playMatch(1, 1);
        assertEquals("\u7ee7\u7eed", confirmLabel());
        press(FIVE, PREMATCH);
        // A draw replays the round, so neither counter moves.
        assertEquals(1, s[29]);
        assertEquals(2, s[25]);
        playMatch(0, 1);
        assertEquals("\u9996\u9875", confirmLabel());
        press(FIVE, TITLE);
        assertEquals(0, s[29]);
    }

    @Test
    public void progressSurvivesARestart() {
        chooseTeamOne();
        playMatch(3, 0);
        press(FIVE, PREMATCH);
        phone.restart();
        waitForScreen(TITLE, 20000);
        steps(2);
        assertEquals(1, state()[29]);
        menuItem("\u9526\u6807\u8d5b");
        waitForScreen(PREMATCH, 5000);
        assertEquals(2, state()[25]);
        press(RIGHT_SOFT, MENU);
    }

    @Test
    public void winningTheLastRoundShowsTheChampion() {
        chooseTeamOne();
        // Six rounds already won, so this win is the seventh and brings the champion screen.
        state()[29] = 6;
        playMatch(1, 0);
        press(FIVE, CHAMPION);
        phone.pressFire();   // ignored for the first 80 ticks
        steps(5);
        assertEquals(CHAMPION, flags());
        phone.waitFor(() -> game("idleTicks") > 80, 15000);
        press(FIVE, TITLE);
        assertEquals(0, state()[29]);
    }
}
