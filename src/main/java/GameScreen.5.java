class GameScreen extends BaseCanvas implements GameConstants, Runnable {
    static int selection;
    static int[] matchData = new int[64];
    static int mode;
    static final int LIGHT_COLOR = rgb(183, 186, 140);
    static final int DARK_COLOR = rgb(163, 162, 77);
    static byte[] resourceData;
    static int[] ballPath = new int[2048];
    static int pathIndex = 0;
    static int pathEnd = 0;
    static int screenState = 3;
    static int[] eventIndex = new int[9];
    static int ballEvent = 0;
    static int[] control = new int[14];
    static int lastKicker = -1;
    static int attackingTeam = 0;
    // player positions are fixed-point values shifted left by 10
    static int[] playerX = new int[24];
    static int[] playerY = new int[24];
    static int[] playerDir = new int[24];
    static int[] playerSkill = new int[24];
    static int[] playerWaitBase = new int[24];
    static int[] targetX = new int[24];
    static int[] targetY = new int[24];
    static int[] playerWait = new int[24];
    static int[] playerState = new int[24];
    static int[] playerRole = new int[24];
    static int[] homeX = new int[24];
    static int[] homeY = new int[24];
    static int[] defenseLine = new int[2];
    static int[] backLine = new int[2];
    static int[] midLine = new int[2];
    static int[] frontLine = new int[2];
    static int[] buffer = new int[32];
    static int taker = -1;
    static int supporter = -1;
    static int setPieceX = 0;
    static int setPieceY = 0;
    static int pendingState = -1;
    static int centerZone = 60;
    static int halfWidth = 400;
    static int halfLength = 600;
    static int stateTicks;
    static int minStateTicks;
    public static int period;
    static int kickCooldown = 10;
    static int state;
    static int aiTicks;
    static int aiDelay;
    static int ballX = 0;
    static int ballY = 0;
    static int ballZ = 0;
    static int[] counters = new int[22];
    static int[] teamTotals = new int[2];
    static int[] playerCounter = new int[24];
    static short[] formationData = new short[800];
    static int interceptIndex;
    static int[] replayFrames = new int[100];
    static int replayPos = 0;
    static int replayLast = 0;
    static int frameCount;
    static int kickFrame;
    static int replayStart;
    static int stepCounter = 0;
    static int waitTicks = 0;
    static int messageTimer;
    static final String[] MENU_ITEMS = {"\u9526\u6807\u8d5b", "\u53cb\u8c0a\u8d5b", "\u7ee7\u7eed", "\u8bbe\u7f6e",
            "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"};
    public static int timer;

    // advances the kick-off / set-piece state machine
    private void updateSetPiece(int key) {
        int marker = -1;
        if (state == 0) {
            for (int i = 0; i < 11; i++) {
                playerWait[i] = randomInt(10);
                playerWait[i + 12] = randomInt(10);
                playerWaitBase[i] = 5;
                playerWaitBase[i + 12] = 5;
                int mirrored = 10 - i;
                if (period % 2 == 0) {
                    // The shift applies to the whole sum because + binds tighter than <<. With
                    // halfWidth 400 and mirrored 10 that is (400 + 20 + 600) << 10 = 1044480,
                    // which is 1020 units past the touchline. The side flips with each period.
                    playerX[i] = halfWidth + 20 + mirrored * 60 << 10;
                    playerX[i + 12] = halfWidth + 20 + mirrored * 60 << 10;
                } else {
                    playerX[i] = -(halfWidth + 20 + mirrored * 60 << 10);
                    playerX[i + 12] = -(halfWidth + 20 + mirrored * 60 << 10);
                }
                // 10240 is 10 units (10 << 10). The two teams line up on either side of the
                // halfway line.
                playerY[i] = 10240;
                playerY[i + 12] = -10240;
                playerSkill[mirrored] = mirrored % 6;
                playerSkill[mirrored + 12] = mirrored % 6;
                playerWait[mirrored] = -1;
                playerWait[mirrored + 12] = -1;
            }
            // Slots 11 and 23 fall outside both 0..10 loops, so they are set separately and parked
            // at -999 units (-1022976 >> 10).
            playerX[11] = 0;
            playerX[23] = 0;
            playerY[11] = -1022976;
            playerY[23] = -1022976;
            // The kick-off side alternates with the period and is offset by matchData[51], so the
            // same period can start with either team.
            attackingTeam = (matchData[51] + period + 1) % 2;
            // Team 0 players are indices 0..10 and team 1 players are 12..22. The kick-off taker
            // and supporter are picked from the team that is not attacking.
            if (attackingTeam == 0) {
                taker = 22;
                supporter = 21;
            } else {
                taker = 10;
                supporter = 9;
            }
            state = 1;
            return;
        }
        if (state == 1) {
            if (period == 0) {
                showPrompt(33554432);
            }
            showHint(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(250)) {
                timer = 0;
                resetFormation();
                // 0 plus the boundary, halved, puts each team's defence line midway between the
                // centre and its touchline.
                defenseLine[0] = (0 + (halfWidth << 10)) / 2;
                defenseLine[1] = (0 + (-halfWidth << 10)) / 2;
                // Scans home positions by role band to find the back, mid and front lines of each
                // team. 614400 is 600 units, the default halfLength, and acts as the starting
                // extreme.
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
                state = 2;
                return;
            }
        } else if (state == 2) {
            showHint(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(150)) {
                timer = 0;
                state = 3;
                resetFormation();
                playCue(0);
                playSound(3, 15);
            }
        } else if (state == 14) {
            state = 15;
            pendingState = -1;
            // Integer division truncates toward zero, so the aim snaps to a multiple of 16. For
            // example 197 becomes 192 and -20 becomes -16.
            control[0] = control[0] / 16 * 16;
            control[1] = control[1] / 16 * 16;
            frameCount = 0;
            resetPlay();
        } else if (state == 15) {
            stateTicks++;
            // Play settles only after minStateTicks have passed, the ball has no pending event,
            // ballPath[512] is not positive, and the ball's x lies within the touchlines. The last
            // clause also rejects a path that has not been filled yet, where both x and y at index
            // 0 are zero.
            if (stateTicks >= minStateTicks && 0 > ballEvent && 0 >= ballPath[512] && halfWidth << 10 >= ballPath[256] && ballPath[256] >= -(halfWidth << 10)
                    && (ballPath[0] != 0 || ballPath[256] != 0)) {
                state = 8;
                playSound(3, 18);
                if (period == 1) {
                    playCue(6);
                } else {
                    playCue(4);
                }
            }
        } else if (state == 4) {
            playSound(3, 16);
            state = 5;
            control[6] = -1;
            control[7] = -1;
        } else if (state == 5) {
            showHint(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(40)) {
                timer = 0;
                for (int i = 0; i < 11; i++) {
                    playerWait[i] = 0;
                    playerWait[i + 12] = 0;
                }
                state = 6;
                return;
            }
        } else if (state == 6) {
            state = pendingState;
            placeBall(setPieceX, setPieceY, 0);
            resetFormation();
            playSound(3, 15);
            aiTicks = 0;
            // The AI taker waits 10, 15, 20, 25 or 30 ticks before kicking.
            aiDelay = 10 + 5 * randomInt(5);
            switch (state) {
                case 17:
                    {
                        placeBall(setPieceX, setPieceY, 10);
                        int[] offsets = {-400, -200, 0, 200, 400};
                        if (12 <= taker) {
                            // The AI taker aims at one of five spread offsets, so its kicks are
                            // not always aimed at the same point.
                            control[1] = computeAngle(2, setPieceX / 2, setPieceY, 0, offsets[randomInt(5)]);
                        } else {
                            // taker / 12 selects the team slot, so control[0] and control[1] hold
                            // the aim angle for team 0 and team 1.
                            control[0 + taker / 12] = computeAngle(2, setPieceX / 2, setPieceY, 0, setPieceY);
                        }
                        playCue(5);
                        break;
                    }
                case 18:
                    control[0 + taker / 12] = computeAngle(2, setPieceX, setPieceY, 0, setPieceY * 3 / 4);
                    playCue(3);
                    break;
                case 19:
                    control[0 + taker / 12] = computeAngle(2, setPieceX, setPieceY, 0, 0);
                    playCue(2);
                    break;
                default:
                    break;
            }
            System.gc();
        } else if (state == 20) {
            // Keeps the ball 8 steps in front of the taker along the current aim, so it follows
            // the aim while waiting for the kick.
            placeBall(setPieceX + cosAtAlt(control[0 + taker / 12]) * 8, setPieceY + sinAtAlt(control[0 + taker / 12]) * 8, 6);
            if (!isKickTriggered(key)) {
                return;
            }
            state = 14;
            int angle = control[0 + taker / 12];
            // A non-negative control[6 + team] names a target player. The kick then aims straight
            // at that player instead of using the free aim angle.
            if (0 <= control[6 + taker / 12]) {
                angle = computeAngle(5, playerX[taker], playerY[taker], playerX[control[6 + taker / 12]], playerY[control[6 + taker / 12]]);
            }
            kickBall(angle, 80 + randomInt(10), 5 + randomInt(3));
            setEnvelope(taker, 15, control[0 + taker / 12], 10);
            lastKicker = taker;
            // kickFrame is recorded so that the replay can begin at this kick.
            kickFrame = frameCount;
            kickCooldown = 0;
        } else if (state == 17) {
            playerX[taker] = setPieceX;
            playerY[taker] = setPieceY;
            setEnvelope(taker, 11, control[0 + taker / 12], 5);
            if (!isKickTriggered(key)) {
                return;
            }
            state = 14;
            int angle = control[0 + taker / 12];
            if (0 <= control[6 + taker / 12]) {
                angle = computeAngle(5, playerX[taker], playerY[taker], playerX[control[6 + taker / 12]], playerY[control[6 + taker / 12]]);
            }
            kickBall(angle, 60, 4);
            setEnvelope(taker, 12, angle, 5);
            lastKicker = taker;
            kickFrame = frameCount;
            kickCooldown = 0;
        } else if (state == 18) {
            if (!isKickTriggered(key)) {
                return;
            }
            state = 14;
            setEnvelope(taker, 4, control[0 + taker / 12], 10);
            int angle = control[0 + taker / 12];
            if (0 <= control[6 + taker / 12]) {
                angle = computeAngle(5, playerX[taker], playerY[taker], playerX[control[6 + taker / 12]], playerY[control[6 + taker / 12]]);
            }
            kickBall(angle, 76 + randomInt(5) * 4, 6 + randomInt(5));
            lastKicker = taker;
            kickFrame = frameCount;
            kickCooldown = 0;
        } else if (state == 19) {
            if (!isKickTriggered(key)) {
                return;
            }
            setEnvelope(taker, 4, control[0 + taker / 12], 10);
            state = 14;
            int angle = control[0 + taker / 12];
            if (0 <= control[6 + taker / 12]) {
                angle = computeAngle(5, playerX[taker], playerY[taker], playerX[control[6 + taker / 12]], playerY[control[6 + taker / 12]]);
            }
            kickBall(angle, 80, 12);
            lastKicker = taker;
            kickFrame = frameCount;
            kickCooldown = 0;
        } else if (state == 3) {
            if (0 <= messageTimer) {
                return;
            }
            aiTicks = 0;
            aiDelay = 10;
            control[0] = 192;
            control[1] = 192;
            control[6] = -1;
            control[7] = -1;
            state = 16;
        } else if (state == 16) {
            if (!isKickTriggered(key)) {
                return;
            }
            state = 14;
            setEnvelope(taker, 4, control[0 + taker / 12], 2);
            int angle = control[0 + taker / 12];
            if (0 <= control[6 + taker / 12]) {
                angle = computeAngle(5, playerX[taker], playerY[taker], playerX[control[6 + taker / 12]], playerY[control[6 + taker / 12]]);
            }
            // An angle of exactly 192 is the untouched default set in state 3, and it gives a
            // short tap forward. Any other aim gives a longer pass.
            if (angle == 192) {
                kickBall(angle, 12, 0);
            } else {
                kickBall(angle, 60, 2);
            }
            lastKicker = taker;
            kickFrame = frameCount;
            kickCooldown = 0;
        } else if (state == 10) {
            playCue(1);
            playSound(3, 19);
            state = 11;
            // Each goalkeeper waits an even number of ticks from 2 to 8.
            playerWait[0] = randomInt(4) * 2 + 2;
            playerWait[12] = randomInt(4) * 2 + 2;
        } else if (state == 11) {
            if (waitTicks < 10) {
                return;
            }
            state = 12;
        } else if (state == 12) {
            if (messageTimer < 0) {
                showPrompt(67108864);
            }
            showHint(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(250)) {
                state = 7;
                int firstFrame = 0;
                // replayFrames forms a ring of 100 frames. With frameCount 250, firstFrame is 50,
                // replayLast is 99 and the list runs 50..99, 0..49. With frameCount 30 the list is
                // 0..29.
                if (100 <= frameCount) {
                    replayLast = 99;
                    firstFrame = frameCount % 100;
                } else {
                    replayLast = frameCount - 1;
                    // With no frames recorded yet, the replay still covers the single frame at
                    // index 0.
                    if (replayLast < 0) {
                        replayLast = 0;
                    }
                }
                for (int i = 0; i <= replayLast; i++) {
                    replayFrames[i] = (firstFrame + i) % 100;
                    // replayStart becomes the position of the kick frame within the replay list.
                    if (kickFrame % 100 == replayFrames[i]) {
                        replayStart = i;
                    }
                }
                // If the kick happened 100 or more frames ago, its slot has already been
                // overwritten, so the replay starts from the beginning.
                if (100 <= frameCount - kickFrame) {
                    replayStart = 0;
                }
                replayPos = 0;
                playSound(0, 9);
                screenState = 2;
                return;
            }
        } else if (state == 8) {
            showHint(6, 15);
            if (key == 1048576 || key == 32 || key == 4194304 || isTimerElapsed(100)) {
                timer = 0;
                state = 9;
            }
        } else if (state == 9) {}
    }

    // a human taker waits for a fire key, an AI taker waits for its delay
    public boolean isKickTriggered(int key) {
        if (taker < 12) {
            showHint(6, 16);
            if (key == 1048576 || key == 32 || key == 4194304) {
                return true;
            }
        } else {
            showHint(6, 1);
            aiTicks++;
            if (aiDelay < aiTicks) {
                return true;
            }
        }
        return false;
    }

    /**
     * Targets are computed first and players are then moved straight onto them, so a restart shows
     * the formation at once with no walking.
     */
    static void resetFormation() {
        for (int i = 0; i < 11; i++) {
            updateTarget(i, 0, 0);
            updateTarget(i + 12, 0, 0);
        }
        for (int i = 0; i < 11; i++) {
            playerX[i] = targetX[i];
            playerY[i] = targetY[i];
            playerX[i + 12] = targetX[i + 12];
            playerY[i + 12] = targetY[i + 12];
            refreshPlayer(i);
            refreshPlayer(i + 12);
        }
    }

    private static void updateTarget(int player, int ballX, int ballY) {
        int team = player / 12;
        // A player in an active state whose skill is below its wait base keeps its current target
        // and only gets a wait of the difference.
        if (1 < playerState[player] && playerSkill[player] < playerWaitBase[player]) {
            playerWait[player] = playerWaitBase[player] - playerSkill[player];
            return;
        }
        switch (state) {
            case 1:
                if (player < 12) {
                    targetY[player] = 10240;
                } else {
                    targetY[player] = -10240;
                }
                if (period % 2 == 0) {
                    // The parenthesised offset is shifted as a whole, so this is a units value
                    // converted to fixed point.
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
                    // Selects the formation number for this team from match data. Each formation
                    // then uses 100 entries in formationData, 8 per player slot.
                    int formation = matchData[24 + matchData[23] * 2 + team];
                    // The table is stored for team 0. Multiplying by -1024 instead of 1024 mirrors
                    // it for team 1 while converting to fixed point. Y is stored offset by 50.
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
                        if (state != 17 && state != 20) {
                            // The taker stands 20 steps behind the ball, opposite the aim
                            // direction. For throw-style states 17 and 20 the taker stands on the
                            // spot itself.
                            targetX[player] = setPieceX + cosAtAlt(wrapAngle(control[0 + team] + 128)) * 20;
                            targetY[player] = setPieceY + sinAtAlt(wrapAngle(control[0 + team] + 128)) * 20;
                            break;
                        }
                        targetX[player] = setPieceX;
                        targetY[player] = setPieceY;
                        break;
                    }
                    playerWait[player] = 10;
                    int focusX = setPieceX;
                    int focusY = setPieceY;
                    // The focus point the others position around depends on which set piece is
                    // coming. For example, a corner-type state 18 pulls the focus to the centre
                    // line x = 0 at four fifths of the spot's y.
                    if (state == 20) {
                        focusX = setPieceX * 3 / 5;
                        focusY = setPieceY / 3;
                    } else if (pendingState == 17) {
                        focusX = setPieceX * 2 / 5;
                        focusY = setPieceY;
                        playerWait[player] = randomInt(4) * 2 + 2;
                    } else if (pendingState == 19) {
                        focusX = setPieceX / 3;
                        focusY = 0;
                    } else if (pendingState == 18) {
                        focusX = 0;
                        focusY = setPieceY * 4 / 5;
                        playerWait[player] = randomInt(4) * 2 + 2;
                    }
                    // Defence lines are reset halfway between the focus and each goal line at 600
                    // units.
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
                if (randomInt(5) == 0) {
                    targetX[player] = playerX[player];
                    targetY[player] = playerY[player];
                    if (player % 12 == 0 && playerState[player] <= 1) {
                        playerWait[player] = 40;
                        setEnvelope(player, 21, playerDir[player], 40);
                    }
                }
                break;
            case 12:
                // Only the attacking team's forward slots 8..10, or the last kicker, run toward
                // the corner flag area at 400 units of y.
                if (player / 12 == attackingTeam && (7 < player % 12 || lastKicker == player)) {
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
                if (player != control[4] && player != control[5]) {
                    playerWait[player] = 20;
                    positionByRole(player, ballX, ballY);
                    break;
                }
                // The two ball-chasing players aim one path step ahead while the ball is low. The
                // step is capped at pathEnd so the read stays within the computed path.
                if (10 >= ballZ && playerCounter[player] < 20) {
                    int next = pathIndex + 1;
                    if (next > pathEnd) {
                        next = pathEnd;
                    }
                    ballX = ballPath[0 + next];
                    ballY = ballPath[256 + next];
                }
                // If the path leaves the field lengthwise (beyond 600 units), they aim at the
                // point just before the recorded event.
                if (600 < absValue(ballY) >> 10 && 0 <= ballEvent && 0 <= eventIndex[ballEvent] - 1) {
                    ballX = ballPath[0 + eventIndex[ballEvent] - 1];
                    ballY = ballPath[256 + eventIndex[ballEvent] - 1];
                }
                targetX[player] = ballX + cosAtAlt(wrapAngle(control[0 + team] + 128)) * 20;
                targetY[player] = ballY + sinAtAlt(wrapAngle(control[0 + team] + 128)) * 20;
                break;
            default:
                break;
        }
    }

    /**
     * Positions a player relative to the ball by role band: 24 and up, 16..23, 8..15, and below 8.
     * All values are fixed point, and the result is finally clamped to the field.
     */
    private static void positionByRole(int player, int ballX, int ballY) {
        if (playerRole[player] >= 0) {
            if (0 < homeY[player]) {
                // Scales the home y offset by the ball's distance from the goal line. With the
                // ball at 0 the player sits at homeY. With the ball at 300 units toward that goal
                // the offset is halved.
                targetY[player] = ballY + (600 - (ballY >> 10)) * homeY[player] / 600;
            } else {
                targetY[player] = ballY + ((ballY >> 10) + 600) * homeY[player] / 600;
            }
            if (16 <= playerRole[player]) {
                if ((playerRole[player] == 17 || playerRole[player] == 18 || playerRole[player] == 16) && (state == 15 || pendingState == 18)) {
                    // 204800 is 200 units. These players drop back to 20 units in front of the
                    // defence line when the ball is deep and the path angle in ballPath[1280]
                    // heads their way.
                    if (player < 12 && ballY < -204800 && wrapAngle(ballPath[1280] + 64) <= 128) {
                        targetY[player] = defenseLine[1] + 20480;
                    } else if (12 <= player && ballY > 204800 && 128 <= wrapAngle(ballPath[1280] + 64)) {
                        targetY[player] = defenseLine[0] - 20480;
                    }
                }
                // Keeps this band at least 20 units on its own side of the opposing defence line.
                if (player < 12) {
                    if (targetY[player] < defenseLine[1] + 20480) {
                        targetY[player] = defenseLine[1] + 20480;
                    }
                } else if (targetY[player] > defenseLine[0] - 20480) {
                    targetY[player] = defenseLine[0] - 20480;
                }
            } else if (8 <= playerRole[player]) {
                if ((playerRole[player] == 9 || playerRole[player] == 10) && (state == 15 || pendingState == 18) && signum(homeX[player]) == signum(ballX)) {
                    if (player < 12 && ballY < 0) {
                        targetY[player] = defenseLine[1] + 20480;
                        // 491520 is 480 units, so this pull-back never goes deeper than that.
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
                    // Past 450 units the player tracks the ball's y directly. Between 300 and 450
                    // units it moves a quarter of the way from the ball toward the goal line.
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
                        // Aims three path steps before the event, clamped to 0, so that the player
                        // gets there ahead of the ball.
                        interceptIndex = eventIndex[ballEvent] - 3;
                        if (interceptIndex < 0) {
                            interceptIndex = 0;
                        }
                    } else if (ballEvent == 4) {
                        // Only when the event point is within 100 units of the centre in x, which
                        // is the goal mouth.
                        if (absValue(ballPath[0 + eventIndex[ballEvent]]) < 102400) {
                            interceptIndex = eventIndex[ballEvent] - 5;
                            if (interceptIndex < 0) {
                                interceptIndex = 0;
                            }
                        }
                    } else if (classifyPosition(ballPath[0 + pathEnd], ballPath[256 + pathEnd]) == 129 && absValue(ballPath[0 + pathEnd]) < 102400 && 532480 < ballPath[256 + pathEnd]) {
                        interceptIndex = pathEnd;
                    }
                } else if (ballEvent == 5) {
                    interceptIndex = eventIndex[ballEvent] - 3;
                    if (interceptIndex < 0) {
                        interceptIndex = 0;
                    }
                } else if (ballEvent == 3) {
                    if (absValue(ballPath[0 + eventIndex[ballEvent]]) < 102400) {
                        interceptIndex = eventIndex[ballEvent] - 5;
                        if (interceptIndex < 0) {
                            interceptIndex = 0;
                        }
                    }
                } else if (classifyPosition(ballPath[0 + pathEnd], ballPath[256 + pathEnd]) == 9 && absValue(ballPath[0 + pathEnd]) < 102400 && -532480 > ballPath[256 + pathEnd]) {
                    interceptIndex = pathEnd;
                }
                // Interception points are used only in open play. Otherwise the player steps 80
                // along the line from home toward the ball.
                if (0 <= interceptIndex && state == 15) {
                    targetX[player] = ballPath[0 + interceptIndex];
                    targetY[player] = ballPath[256 + interceptIndex];
                } else {
                    int angle = computeAngle(5, homeX[player], homeY[player], GameScreen.ballX, GameScreen.ballY);
                    targetX[player] = homeX[player] + cosAtAlt(angle) * 80;
                    targetY[player] = homeY[player] + sinAtAlt(angle) * 80;
                }
            }
        }
        int ballUnitsX = ballX >> 10;
        int homeUnitsX = homeX[player] >> 10;
        int previousTargetX = targetX[player];
        if (24 <= playerRole[player]) {
            if (player < 12) {
                if (307200 < targetY[player]) {
                    // Narrows x toward the centre as the player advances. At y 500 units, for
                    // example, home x is scaled by (700 - 500) / 400 = 0.5.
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
                // Inside the central zone the x stays at home. Up to 220 units out, the line
                // shifts toward the ball's side in proportion.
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
        // Final clamp to the pitch: ±halfLength in y and ±halfWidth in x, in fixed point.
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
}
