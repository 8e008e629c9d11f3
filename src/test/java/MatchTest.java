import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** A friendly match through its screens with the phone's keys, then the rules the match rests on. */
public class MatchTest extends GameTest {
    /**
     * With U at 1024, 500 * U is 512000.
     */
    static final int U = 1024;   // one world unit in fixed point

    void toTeams() {
        menuItem("\u53cb\u8c0a\u8d5b");
        waitForScreen(TEAMS, 5000);
        assertEquals(1, state()[23]);
    }

    @Test
    public void teamSelectionMovesOverEightTeamsWithWrap() {
        toTeams();
        int[] s = state();
        phone.pressRight();
        // Right steps +1, down +2, '4' -1 and up -2. Left from 0 wraps to 7, so there are eight
        // teams.
        phone.waitFor(() -> s[26] == 1, 2000);
        phone.pressDown();
        phone.waitFor(() -> s[26] == 3, 2000);
        phone.press('4');
        phone.waitFor(() -> s[26] == 2, 2000);
        phone.pressUp();
        phone.waitFor(() -> s[26] == 0, 2000);
        phone.pressLeft();
        phone.waitFor(() -> s[26] == 7, 2000);
        short[] formations = (short[]) phone.get("GameScreen", "formationData");
        // formationData holds 100 entries per team. Team 7 reads index 700 and team 1 reads index
        // 100, each stored minus 20.
        phone.waitFor(() -> s[52] == 14 && s[57] == formations[700] - 20, 2000);
        phone.pressFire();
        // Fire takes the home team (phase 3); right soft goes back to choosing it (phase 2).
        phone.waitFor(() -> game("phase") == 3, 2000);
        phone.pressRight();
        phone.waitFor(() -> s[27] == 1 && s[53] == 2 && s[58] == formations[100] - 20, 2000);
        phone.pressRightSoft();
        phone.waitFor(() -> game("phase") == 2, 2000);
        phone.pressFire();
        phone.waitFor(() -> game("phase") == 3, 2000);
        phone.pressFire();
        waitForScreen(PREMATCH, 5000);
    }

    @Test
    public void preMatchChangesKitThenStartsTheMatch() {
        toTeams();
        phone.pressFire();
        phone.waitFor(() -> game("phase") == 3, 2000);
        phone.pressRight();
        phone.waitFor(() -> state()[27] == 1, 2000);
        phone.pressFire();
        waitForScreen(PREMATCH, 5000);
        int[] s = state();
        phone.pressDown();
        // Row 1 of the pre-match screen is the kit row, and row 0 starts the match.
        phone.waitFor(() -> s[28] == 1, 2000);
        phone.pressFire();
        phone.waitFor(() -> s[51] == 1 && s[52] == 1 && s[53] == 2, 2000);   // home wears its second kit
        phone.pressUp();
        phone.waitFor(() -> s[28] == 0, 2000);
        phone.pressFire();
        waitForScreen(MATCH, 20000);
        phone.waitFor(() -> game("gameMode") >= 1, 5000);
    }

    /** Fire until the kick-off waits for the player's kick; returns the kick-off banner seen. */
    int toKickOff() {
        int banner = -1;
        // Fire is pressed only while gameMode is below 3, so the test itself takes the kick-off.
        // The loop runs at most 200 steps.
        for (int i = 0; i < 200 && game("gameMode") != 16; i++) {
            if (game("gameMode") < 3) {
                phone.pressFire();
            }
            // The banner index is sampled every step, and the highest value seen is kept.
            banner = Math.max(banner, game("messageIndex"));
            steps(1);
        }
        assertEquals(16, game("gameMode"));
        return banner;
    }

    @Test
    public void kickOffThenOpenPlayUnderThePlayersControl() {
        startFriendly();
        assertEquals(0, toKickOff());   // 开球
        assertEquals(10, game("taker"));
        phone.pressFire();
        phone.waitFor(() -> game("gameMode") == 15, 3000);
        int ticks = game("stateTicks");
        phone.waitFor(() -> game("stateTicks") > ticks + 5, 3000);
        // The state is cleared first, so the 64 waited for can come only from the held RIGHT key.
        phone.getInts("GameScreen", "actorState")[0] = 0;
        Canvas canvas = phone.canvas();
        // The key is held down across several steps rather than pressed and released.
        phone.keyDown(canvas.getKeyCode(Canvas.RIGHT));
        phone.waitFor(() -> phone.getInts("GameScreen", "actorState")[0] == 64, 3000);
        phone.keyUp(canvas.getKeyCode(Canvas.RIGHT));
    }

    @Test
    public void menuDuringTheMatchAndContinue() {
        toOpenPlay();
        int[] s = state();
        // A score set before the pause must still be there after continue.
        s[38] = 2;
        press(LEFT_SOFT, MENU);
        int ticks = game("stateTicks");
        assertTrue(((boolean[]) phone.get("GameScreen", "enabledItems"))[2]);
        assertEquals("\u7ee7\u7eed", ((String[]) phone.get("GameScreen", "menuLabels"))[selectedItem()]);
        // Ten steps with the menu up must not advance stateTicks.
        steps(10);
        assertEquals(ticks, game("stateTicks"));
        phone.pressFire();
        waitForScreen(MATCH, 10000);
        phone.waitFor(() -> game("stateTicks") > ticks, 3000);
        assertEquals(2, s[38]);
    }

    @Test(timeout = 480000)
    public void wholeFriendlyMatchToTheResult() {
        startFriendly();
        while ((flags() & RESULT) == 0) {
            phone.pressFire();   // kicks off, skips banners and replays, plays the ball
            steps(5);
        }
        int[] s = state();
        assertEquals(2, game("period"));
        // Each side's total is the sum of its two halves: state 40 and 42 for home, 41 and 43 for
        // away.
        assertEquals(s[38], s[40] + s[42]);
        assertEquals(s[39], s[41] + s[43]);
        steps(2);
        assertEquals("\u9996\u9875", ((Command) phone.get(phone.canvas(), "cmdOk")).getLabel());
        press(FIVE, TITLE);
    }

    // ---- the rules under the match (statics, called while the game waits on its title screen)

    int call(String method, Object... args) { return (Integer) phone.call("GameScreen", method, args); }
    void run(String method, Object... args) { phone.call("GameScreen", method, args); }

    @Test
    public void anglesAndDistancesFromTheShippedTables() {
        // A full circle is 256 angle steps, and sine and cosine are scaled to 256. Angle 0 points
        // to -y, 64 to +x, 128 to +y and 192 to -x.
        assertEquals(-256, call("sinAt", 0));
        assertEquals(0, call("cosAt", 0));
        assertEquals(256, call("cosAt", 64));
        assertEquals(0, call("angleTo", 5, 0, 0, 0, -1000 * U));
        assertEquals(64, call("angleTo", 5, 0, 0, 1000 * U, 0));
        assertEquals(128, call("angleTo", 5, 0, 0, 0, 1000 * U));
        assertEquals(192, call("angleTo", 5, 0, 0, -1000 * U, 0));
        assertEquals(32, call("angleTo", 5, 0, 0, 500 * U, -500 * U), 1);
        // distance takes fixed-point input and returns world units, here within 15 of the true
        // 500. Less than one unit on each axis gives 0.
        assertEquals(500, call("distance", 0, 0, 300 * U, 400 * U), 15);
        assertEquals(0, call("distance", 0, 0, 500, 500));
        // The angle is brought into 0..255: -300 + 512 = 212.
        assertEquals(212, call("wrapAngle", -300));
    }

    /** A kick from (x, y) at angle, speed and lift; returns the event the path ends in. */
    int kick(int x, int y, int angle, int speed, int lift) {
        // The ball is placed in fixed point, with world units scaled by U.
        run("resetState", x * U, y * U, 0);
        run("simulateTrajectory", angle, speed, lift);
        return game("ballEvent");
    }

    @Test
    public void ballPathEndsInGoalGoalLineOrTouchline() {
        assertEquals(5, kick(0, -500, 0, 60, 1));      // under the bar into the -y goal
        assertEquals(6, kick(0, 500, 128, 60, 1));     // into the +y goal
        assertEquals(3, kick(300, -500, 0, 60, 1));    // wide of the post
        assertEquals(3, kick(0, -450, 0, 70, 14));     // over the bar
        assertEquals(2, kick(350, 0, 64, 60, 1));      // over the right touchline
        assertEquals(1, kick(-350, 0, 192, 60, 1));    // over the left touchline
        assertEquals(-1, kick(0, 0, 64, 20, 0));       // stays in play
    }

    /** Plays the path of the last kick as a match tick would, until the mode leaves open play. */
    void playOut() {
        phone.set("GameScreen", "gameMode", 15);
        // At most 255 frames are run, so a path that never leaves open play still ends the loop.
        for (int i = 0; i < 255 && game("gameMode") == 15; i++) {
            run("advanceFrame");
        }
    }

    @Test
    public void goalCountsForTheSideAndTheHalf() {
        int[] s = state();
        // In period 1 a goal counts in the second-half column (state[42] for home); in period 0 it
        // counts in the first-half column (state[41] for away).
        phone.set("GameScreen", "period", 1);
        kick(0, -560, 0, 60, 1);
        playOut();
        assertEquals(10, game("gameMode"));
        assertEquals(0, game("lastSide"));
        assertEquals(1, s[38]);
        assertEquals(1, s[42]);
        phone.set("GameScreen", "period", 0);
        kick(0, 560, 128, 60, 1);
        playOut();
        assertEquals(1, s[39]);
        assertEquals(1, s[41]);
        assertEquals(1, game("lastSide"));
    }

    @Test
    public void setPiecesGoToTheRightTaker() {
        int[] control = phone.getInts("GameScreen", "actorState");
        // actorState 4 and 5 hold the unit each side controls, here 7 and 19.
        control[4] = 7;
        control[5] = 19;
        int[][] nearest = (int[][]) phone.get("GameScreen", "nearestUnits");
        nearest[1] = new int[]{19, 19, 19};   // refreshHome may switch team 1's player among these
        phone.set("GameScreen", "lastKicker", 5);      // team 0 (attacking -y) touched last
        kick(300, -500, 0, 60, 1);
        playOut();
        assertEquals(4, game("gameMode"));
        assertEquals(19, game("pendingState"));        // goal kick
        assertEquals(12, game("taker"));               // by team 1's keeper
        phone.set("GameScreen", "lastKicker", 15);     // team 1 touched last at its own line
        kick(300, -500, 0, 60, 1);
        playOut();
        assertEquals(18, game("pendingState"));        // corner
        assertEquals(7, game("taker"));
        // -608256 is -594 * U.
        assertEquals(-608256, game("setPieceY"));
        phone.set("GameScreen", "lastKicker", 5);
        kick(350, 0, 64, 60, 1);
        playOut();
        assertEquals(17, game("pendingState"));        // throw-in
        assertEquals(19, game("taker"));
    }

    @Test
    public void positionsFallIntoZones() {
        // Each result adds two parts: one from x (1, 2, 4 or 768) and one from y (8, 16, 32, 64,
        // 128 or 4352).
        assertEquals(1 + 32, call("classifyPosition", 0, 0));
        assertEquals(2 + 32, call("classifyPosition", -300 * U, 0));
        assertEquals(4 + 16, call("classifyPosition", 300 * U, -200 * U));
        assertEquals(1 + 128, call("classifyPosition", 0, 500 * U));
        assertEquals(1 + 8, call("classifyPosition", 0, -500 * U));
        assertEquals(1 + 64, call("classifyPosition", 0, 200 * U));
        assertEquals(768 + 32, call("classifyPosition", -500 * U, 0));
        assertEquals(1 + 4352, call("classifyPosition", 0, 700 * U));
    }

    @Test
    public void computerFarFromTheBallWithNoPassSometimesCarriesOn() {
        int[] control = phone.getInts("GameScreen", "actorState");
        int[] toBall = phone.getInts("GameScreen", "candDistance");
        Arrays.fill(phone.getInts("GameScreen", "channelDistance"), 65535);   // no teammate in reach
        phone.getInts("GameScreen", "playerRole")[19] = 3;
        control[4] = 7;
        control[5] = 19;
        toBall[7] = 0;        // the player's man is at the ball
        toBall[19] = 200;     // the computer's own is far from it
        boolean carried = false;
        // The choice is random, so the test tries up to 60 times and stops at the first carry.
        for (int i = 0; i < 60 && !carried; i++) {
            // The cooldown and control[7] are cleared on every try so that the team decides again.
            phone.getInts("GameScreen", "cooldown")[1] = 0;
            control[7] = -1;
            run("decideTeamAction", 1, 0, -500 * U);   // zone 9, where no pass leaves the last choice
            carried = control[3] > 0;                  // a kick charged for the run (roll < 10)
        }
        assertTrue(carried);
    }

    @Test
    public void eachTeamsNearestThreeMixBothSidesOfTheBall() {
        int[] x = phone.getInts("GameScreen", "posX"), y = phone.getInts("GameScreen", "posY");
        Arrays.fill(phone.getInts("GameScreen", "playerRole"), 1);
        Arrays.fill(x, 0);
        Arrays.fill(y, 300 * U);
        // Units 0..2 are team 0 and 12..14 are team 1. Every other unit stays at y = 300 * U, far
        // from the ball at (0, 0).
        int[] near = {0, -30, 1, 50, 2, 70, 12, 20, 13, 40, 14, -60};   // unit, y
        for (int i = 0; i < near.length; i += 2) {
            y[near[i]] = near[i + 1] * U;
        }
        phone.set("GameScreen", "gameMode", 0);
        run("sortUnitsByDistance", 0, 0);
        int[][] slots = (int[][]) phone.get("GameScreen", "nearestUnits");
        assertArrayEquals(new int[]{0, 1, 2}, slots[0]);     // already on both sides
        assertArrayEquals(new int[]{12, 14, 13}, slots[1]);  // the third, alone below, moves up
    }
}
