class GameScreen extends BaseCanvas
        implements GameConstants, Runnable {

    // -- Ball/camera state --
    static int[] ballState = new int[22]; // candidates within reach of the ball
    static int[] shotX = new int[10]; // shot angles
    static int[] shotPower = new int[10]; // shot powers
    static int[] shotTicks = new int[10]; // shot lift values
    static int[] aimOffsets = new int[5]; // AI aim offset table
    static int[] state = new int[64]; // statistics counters
    static boolean reachedEdge = false; // set when the ball crosses a goal line low enough
    static int clearIndex;
    static int poseBias;
    static int nextPoseBias;

    static final int colorBack = rgb(183, 186, 140);

    static byte[] imageData;

    // trajectory frames in rows of 256: x, y, height, speed, lift, angle, current frame, event code
    static int[] frameData = new int[2048];

    static int bounceDir = 0; // sideways drift direction (-1/1) on bounces
    static int frameCount2 = 0; // number of simulated frames
    static int[] hitX = new int[64]; // ground contact x positions
    static int[] hitY = new int[64]; // ground contact y positions
    static int[] hitFrame = new int[64]; // ground contact frame numbers
    static int hitIndex = 0; // current ground contact index
    static int hitTotal = 0; // total ground contact count
    static int hitPhase = 3;
    static int impactCol = 0;
    static int impactRow = 0;

    static int[] eventFrames = new int[9]; // frame numbers for each event
    static int currentWaypoint = 0; // current event index into eventFrames

    static int[] actorState = new int[14];

    static boolean[] hasTarget = { false, false };
    static int sampleBudget = 0;
    static int aimIndex = -1; // aimed actor index
    static int attackCooldown = 10; // frame counter
    static int[] cooldown = new int[2];
    static int lastSide = 0; // side of the last goal

    static int[] posX = new int[24]; // candidate x's
    static int[] posY = new int[24]; // candidate y's
    static int[] candDistance = new int[24]; // distances to the ball
    static int[] candLevel = new int[24];
    static int[] channelLoopPoint = new int[24];
    static int[] candBlocked = new int[24]; // blocked flags
    static int[] channelPriority = new int[32];

    static int leadChannel = -1;
    static int levelSeed; // classification of the ball position
    static int sampleIndex;
    static int homeIdx[] = new int[2];
    static int[][] homeSlots = new int[2][3];
    static int opponentUnit = -1;

    static int cursorX = 0;
    static int cursorY = 0;

    static int nextState = -1; // next game state

    /**
     * Field extents. Positions elsewhere are these units shifted left by 10.
     */
    static int halfWidth = 400; // half-width in world units
    static int halfHeight = 600; // half-height in world units
    public static int optionCount;

    static int maxDepth = 16; // depth table row count
    static short[][] depthTable = new short[maxDepth][33];

    // State
    static int gameMode;
    static int frameCount;
    static int timerCount = 0;
    static int frameIndex = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static int aimBiasLevel = 0;

    /** Resets the trajectory simulation frame buffer with a new initial state. */
    private static void resetState(int x, int y, int h) {
        frameIndex = 0;
        frameCount2 = 0;
        frameData[frameIndex + 0] = x;
        frameData[frameIndex + 256] = y;
        frameData[frameIndex + 512] = h;
        frameData[frameIndex + 768] = 0;
        frameData[frameIndex + 1024] = 0;
        frameData[frameIndex + 1280] = 0;
        frameData[frameIndex + 1536] = 0;
        frameData[frameIndex + 1792] = 0;
        cameraX = x;
        cameraY = y;
        aimBiasLevel = h;
    }

    /**
     * Steps replay one frame forward and reacts to it. Replay holds on the last simulated frame,
     * so calling this past the end repeats that frame.
     */
    private static void advanceFrame() {
        frameIndex++;
        if (frameIndex > frameCount2) {
            frameIndex = frameCount2;
        }
        cameraX = frameData[0 + frameIndex];
        cameraY = frameData[256 + frameIndex];
        aimBiasLevel = frameData[512 + frameIndex];
        // Slot 1536 of frame 0 holds the replay position.
        frameData[1536] = frameIndex;
        // The contact index advances every frame, independent of whether a match occurred. A
        // contact is therefore caught only when the frames line up with hitIndex.
        if (hitFrame[hitIndex] == frameIndex) {
            hitPhase = 0;
            // Shifts back from fixed point to world units.
            impactCol = hitX[hitIndex] >> 10;
            impactRow = hitY[hitIndex] >> 10;
        }
        if (hitIndex < hitTotal) {
            hitIndex++;
        }
        int oldLevelSeed = levelSeed;
        levelSeed = classifyPosition(cameraX, cameraY);
        // Events fire only while in mode 15, once replay reaches the frame of the chosen waypoint.
        // Every case leaves mode 15 except the default case.
        if (0 <= currentWaypoint && gameMode == 15 && eventFrames[currentWaypoint] <= frameIndex) {
            switch (currentWaypoint) {
                case 1:
                case 2:
                    cursorX = frameData[0 + eventFrames[currentWaypoint]];
                    // Clamps the restart spot to 404 units across and 594 units along, i.e. 413696
                    // and 608256 in fixed point.
                    if (cursorX < -409600) {
                        cursorX = -413696;
                    }
                    if (409600 < cursorX) {
                        cursorX = 413696;
                    }
                    cursorY = frameData[256 + eventFrames[currentWaypoint]];
                    if (cursorY < -608256) {
                        cursorY = -608256;
                    }
                    if (608256 < cursorY) {
                        cursorY = 608256;
                    }
                    // Indices 0 to 11 are side 0 and 12 to 23 are side 1. The restart goes to the
                    // side that did not touch the ball last.
                    if (aimIndex < 12) {
                        leadChannel = actorState[5];
                    } else {
                        leadChannel = actorState[4];
                    }
                    // Indices 0 and 12 are reserved for the end-line restarts below, so they are
                    // skipped here.
                    if (leadChannel % 12 == 0) {
                        leadChannel++;
                    }
                    opponentUnit = -1;
                    nextState = 17;
                    gameMode = 4;
                    break;
                case 3:
                    {
                        gameMode = 4;
                        int side = -1;
                        // The sign of the crossing x picks the left or right restart spot.
                        if (0 <= frameData[0 + eventFrames[currentWaypoint]]) {
                            side = 1;
                        }
                        // Whether the near end line gives state 19 (at 550 units out, by index 12)
                        // or state 18 (corner, at 594 units) depends on which side touched last.
                        if (aimIndex < 12) {
                            leadChannel = 12;
                            cursorX = side * 102400;
                            cursorY = -563200;
                            nextState = 19;
                        } else {
                            leadChannel = actorState[4];
                            if (leadChannel % 12 == 0) {
                                leadChannel++;
                            }
                            cursorX = side * 403456;
                            cursorY = -608256;
                            nextState = 18;
                        }
                        opponentUnit = -1;
                        break;
                    }
                case 4:
                    {
                        gameMode = 4;
                        int side = -1;
                        if (0 <= frameData[0 + eventFrames[currentWaypoint]]) {
                            side = 1;
                        }
                        if (aimIndex >= 12) {
                            leadChannel = 0;
                            cursorX = side * 102400;
                            cursorY = 563200;
                            nextState = 19;
                        } else {
                            leadChannel = actorState[5];
                            if (leadChannel % 12 == 0) {
                                leadChannel++;
                            }
                            cursorX = side * 403456;
                            cursorY = 608256;
                            nextState = 18;
                        }
                        opponentUnit = -1;
                        break;
                    }
                // Goal events bump a per-option counter pair at 40 + 2 * optionCount, plus a
                // running total in 38 or 39.
                case 5:
                    state[40 + optionCount * 2]++;
                    state[38]++;
                    gameMode = 10;
                    lastSide = 0;
                    break;
                case 6:
                    state[41 + optionCount * 2]++;
                    state[39]++;
                    gameMode = 10;
                    lastSide = 1;
                    break;
                default:
                    break;
            }
        }
        if (gameMode != 15) {
            return;
        }
        int refresh = -1;
        attackCooldown++;
        // Codes 5 and 6 reflect the shot angle about 128 with half speed. Codes 3 and 4 send it
        // off at a random angle in a 96-step band.
        if (frameData[1792 + frameIndex] == 5 || frameData[1792 + frameIndex] == 6) {
            simulateTrajectory(wrapAngle(128 - frameData[1280 + frameIndex]), frameData[768 + frameIndex] / 2,
                    frameData[1024 + frameIndex]);
            refresh = 1;
        } else if (frameData[1792 + frameIndex] == 3) {
            simulateTrajectory(wrapAngle(80 + randomInt(6) * 16 + randomInt(16)), frameData[768 + frameIndex] / 2,
                    frameData[1024 + frameIndex]);
            refresh = 1;
        } else if (frameData[1792 + frameIndex] == 4) {
            simulateTrajectory(wrapAngle(208 + randomInt(6) * 16 + randomInt(16)), frameData[768 + frameIndex] / 2,
                    frameData[1024 + frameIndex]);
            refresh = 1;
        } else if (2 < attackCooldown) {
            int candidateCount = 0;
            for (int candidate = 0; candidate < 24; candidate++) {
                int slack = 0;
                // Candidates 11 and 23 get distance 65536, so they are never within reach.
                if (candidate == 11 || candidate == 23) {
                    candDistance[candidate] = 65536;
                } else {
                    candDistance[candidate] = distanceApprox(posX[candidate], posY[candidate], cameraX, cameraY);
                }
                if (candDistance[candidate] < 10 + slack) {
                    ballState[candidateCount] = candidate;
                    candidateCount++;
                }
            }
            // At most 9 candidates are kept in reach. ballState has 22 slots, but all 24 could
            // qualify before this cap.
            if (9 < candidateCount) {
                candidateCount = 9;
            }
            int shot = 0;
            int scan = 0;
            int intercept = 0;
            int target = ballState[scan];

            // the first free candidate of the other side may intercept the ball
            while (scan < candidateCount) {
                target = ballState[scan];
                if (candBlocked[target] != 0 || aimBiasLevel >= 28) {
                    scan++;
                    continue;
                }
                int side = target / 12;
                // The first in reach always intercepts. Later ones do so with a random 8-in-10
                // chance, and only from the other side, in one of the two ball-position classes,
                // and when they are not that side's current target actor.
                if ((scan == 0 || (0 < scan && randomInt(10) < 8)) && side != aimIndex / 12 &&
                        (levelSeed == 129 || levelSeed == 9) &&
                        (!hasTarget[side] || actorState[4 + side] != target)) {
                    intercept = 1;
                }
                break;
            }
            if (intercept == 0) {
                for (int next = 0; next < candidateCount; next++) {
                    target = ballState[next];
                    int side = target / 12;
                    // Below height 18, only the side's current target actor gets a controlled
                    // strike. Others just redirect the ball with a short random touch.
                    if (aimBiasLevel < 18) {
                        if (hasTarget[side] && actorState[4 + side] == target) {
                            int envelopeType = 4;
                            int envelopeRate = 4;
                            if (0 < actorState[12 + side]) {
                                if (actorState[12 + side] == 1) {
                                    // Builds five aim offsets and shifts one of them toward the
                                    // open side. The final x is randomised by a further −20 to +48
                                    // units before the shift to fixed point.
                                    int unitX = posX[(12 * side + 1) % 2] >> 10;
                                    aimOffsets[0] = 0;
                                    aimOffsets[1] = 0;
                                    aimOffsets[2] = -40;
                                    aimOffsets[3] = -40;
                                    aimOffsets[4] = 40;
                                    if (absValue(unitX) < 20) {
                                        aimOffsets[1] = 40;
                                    } else if (unitX < 0) {
                                        aimOffsets[3] = 40;
                                    }
                                    int aimX = aimOffsets[randomInt(5)] - 20 + randomInt(5) * 10 + randomInt(5) * 2
                                            << 10;
                                    shotTicks[shot] = randomInt(5) + 2;
                                    if (side == 0) {
                                        // Targets lie 620 units out, past the end line at 600.
                                        shotX[shot] = computeAngle(5, cameraX, cameraY, aimX, -634880);
                                        shotPower[shot] = scaledLookup(
                                                distanceApprox(cameraX, cameraY, aimX, -634880) * 2,
                                                shotTicks[shot]);
                                        // A strong, high ball from this position class may switch
                                        // to envelope 6 or 7. Type 7 also lowers lift by up to 7.
                                        if (classifyPosition(posX[target], posY[target]) == 9 &&
                                                wrapAngle((frameData[1280 + frameIndex] - 32) % 128) < 64) {
                                            if (8 < aimBiasLevel) {
                                                if (randomInt(2) == 0) {
                                                    envelopeType = 6;
                                                } else {
                                                    envelopeType = 7;
                                                    shotTicks[shot] -= randomInt(8);
                                                }
                                            }
                                            envelopeRate = 8;
                                        }
                                    } else {
                                        shotX[shot] = computeAngle(5, cameraX, cameraY, aimX, 634880);
                                        shotPower[shot] = scaledLookup(
                                                distanceApprox(cameraX, cameraY, aimX, 634880) * 2,
                                                shotTicks[shot]);
                                        if (classifyPosition(posX[target], posY[target]) == 129 &&
                                                wrapAngle((frameData[1280 + frameIndex] - 32) % 128) < 64
                                                && 8 < aimBiasLevel) {
                                            if (randomInt(2) == 0) {
                                                envelopeType = 6;
                                            } else {
                                                envelopeType = 7;
                                                shotTicks[shot] -= randomInt(8);
                                            }
                                        }
                                        envelopeRate = 8;
                                    }
                                } else if (actorState[12 + side] == 2) {
                                    // Mode 2 aims 160 units across, to the side away from the
                                    // ball, and 480 to 500 units along.
                                    int aimX = 163840;
                                    if (0 < cameraX) {
                                        aimX = -163840;
                                    }
                                    shotTicks[shot] = randomInt(3) + 6;
                                    if (side == 0) {
                                        shotX[shot] = computeAngle(5, cameraX, cameraY, aimX,
                                                -(500 - randomInt(5) * 4 << 10));
                                        shotPower[shot] = scaledLookup(
                                                distanceApprox(cameraX, cameraY, aimX, -512000),
                                                shotTicks[shot]);
                                    } else {
                                        shotX[shot] = computeAngle(5, cameraX, cameraY, aimX,
                                                500 - randomInt(5) * 4 << 10);
                                        shotPower[shot] =
                                                scaledLookup(distanceApprox(cameraX, cameraY, aimX, -512000),
                                                        shotTicks[shot]);
                                    }
                                } else {
                                    // Any other mode gives a fixed power of 78 straight down the
                                    // middle.
                                    shotTicks[shot] = randomInt(8) + 4;
                                    if (side == 0) {
                                        shotX[shot] = computeAngle(5, cameraX, cameraY, 0, -634880);
                                        shotPower[shot] = 78;
                                    } else {
                                        shotX[shot] = computeAngle(5, cameraX, cameraY, 0, 634880);
                                        shotPower[shot] = 78;
                                    }
                                    if (1 < candidateCount) {
                                        shotX[shot] = wrapAngle(shotX[shot] - 32 + randomInt(5) * 16);
                                        shotTicks[shot] = shotTicks[shot] + randomInt(5);
                                    }
                                }
                                actorState[12 + side] = 0;
                                actorState[2 + side] = 0;
                            } else if (0 <= actorState[6 + side]) {
                                shotX[shot] = computeAngle(5, cameraX, cameraY, posX[actorState[6 + side]],
                                        posY[actorState[6 + side]]);
                                if (candDistance[actorState[6 + side]] < 80) {
                                    shotTicks[shot] = randomInt(3);
                                    shotPower[shot] = 30 + candDistance[actorState[6 + side]] / 8;
                                } else {
                                    if (actorState[2] < 8) {
                                        shotTicks[shot] = actorState[2 + side] / 4;
                                    } else {
                                        shotTicks[shot] = actorState[2 + side] * 3 / 8 + randomInt(2);
                                    }
                                    shotPower[shot] =
                                            scaledLookup(candDistance[actorState[6 + side]], shotTicks[shot]);
                                }
                                actorState[2 + side] = 0;
                            } else {
                                shotPower[shot] = (6 + actorState[2 + side]) * 3;
                                if (actorState[2] < 8) {
                                    shotTicks[shot] = actorState[2 + side] / 4;
                                } else {
                                    shotTicks[shot] = actorState[2 + side] * 3 / 8 + randomInt(2);
                                }
                                actorState[2 + side] = 0;
                                shotX[shot] = actorState[0 + side];
                            }
                            refresh = 1;
                            // When more than one candidate is in reach, the strike is deflected by
                            // up to ±32 angle steps. A changed angle hands the touch to a random
                            // candidate in reach.
                            if (1 < candidateCount) {
                                int previousAngle = shotX[shot];
                                shotX[shot] = wrapAngle(shotX[shot] - 32 + randomInt(5) * 16);
                                shotTicks[shot] = shotTicks[shot] + randomInt(8);
                                if (previousAngle != shotX[shot]) {
                                    target = ballState[randomInt(candidateCount)];
                                }
                            }
                            // scaledLookup has already written frame 0's lift slot.
                            // simulateTrajectory overwrites it with the lift passed here.
                            simulateTrajectory(shotX[shot], shotPower[shot], shotTicks[shot]);
                            setEnvelope(target, envelopeType, shotX[shot], envelopeRate);
                            break;
                        }
                        if (aimBiasLevel < 10) {
                            simulateTrajectory(actorState[0 + side], candLevel[target] + randomInt(5) + 1,
                                    randomInt(2));
                        } else {
                            simulateTrajectory(actorState[0 + side], candLevel[target] + randomInt(5) + 3,
                                    -randomInt(3));
                        }
                        refresh = 0;
                        break;
                    }
                }
            } else {
                // The interceptor takes the ball. It is placed 8 units toward the angle facing the
                // origin, with height 7, and held for 10 to 30 timer ticks in mode 20.
                cursorX = cameraX;
                cursorY = cameraY;
                leadChannel = target;
                opponentUnit = -1;
                actorState[2] = 0;
                actorState[0 + leadChannel / 12] = computeAngle(2, cursorX, cursorY, 0, 0);
                resetState(cursorX + cosAt(actorState[0 + leadChannel / 12]) * 8,
                        cursorY + sinAt(actorState[0 + leadChannel / 12]) * 8, 7);
                setEnvelope(target, 16, 0, 0);
                frameCount = 0;
                timerCount = 10 + 5 * randomInt(5);
                nextState = 20;
                gameMode = 20;
                refresh = 1;
            }
            // refresh 0 or 1 means a touch happened. The toucher becomes aimIndex, and if it is
            // one of its side's three home slots, it becomes that side's current actor.
            if (0 <= refresh) {
                int slot = 0;
                attackCooldown = 0;
                if (leadChannel != target) {
                    leadChannel = -1;
                }
                aimIndex = target;
                poseBias = nextPoseBias;
                while (slot < 3) {
                    if (homeSlots[aimIndex / 12][slot] == aimIndex) {
                        homeIdx[aimIndex / 12] = slot;
                        actorState[4 + aimIndex / 12] = aimIndex;
                        break;
                    }
                    slot++;
                }
            }
        }
        // A change in position class alone also triggers refreshHome.
        if (oldLevelSeed != levelSeed) {
            refresh = 1;
        }
        if (0 < refresh) {
            refreshHome();
        }
    }

    /**
     * Re-rolls per-candidate loop points (0, 2, 4, 6 or 8). This can toggle side 1's actor between
     * home slots 0 and 1 while side 1 does not hold the touch, more often as state[58] grows.
     */
    static void refreshHome() {
        for (int i = 0; i < 11; i++) {
            channelLoopPoint[i] = randomInt(5) * 2;
            channelLoopPoint[i + 12] = randomInt(5) * 2;
            // The check sits inside the loop, so the toggle may flip several times in one call.
            if (actorState[5] != aimIndex && randomInt(4) <= state[58] / 2) {
                if (0 < homeIdx[1]) {
                    homeIdx[1] = 0;
                } else {
                    homeIdx[1] = 1;
                }
                actorState[5] = homeSlots[1][homeIdx[1]];
            }
        }
        cooldown[0] = 0;
        cooldown[1] = 0;
    }

    /**
     * Builds a fresh path from the current ball position (cameraX, cameraY, aimBiasLevel) into
     * frameData, one column per frame, up to 256 frames. It also rebuilds the ground-contact lists
     * and the event frames that advanceFrame later replays.
     */
    static void simulateTrajectory(int angle, int speed, int lift) {
        reachedEdge = false;
        bounceDir = -1;
        if (randomInt(2) == 0) {
            bounceDir = 1;
        }
        frameData[0] = cameraX;
        frameData[256] = cameraY;
        frameData[512] = aimBiasLevel;
        frameData[768] = speed;
        frameData[1024] = lift;
        frameData[1280] = angle;
        frameData[1792] = 0;
        frameIndex = 0;
        frameCount2 = 0;
        clearIndex = 0;
        // Marks every contact slot used by the previous path, up to and including the old
        // hitTotal, as -1. This stops advanceFrame from matching a stale contact frame against the
        // new path.
        while (clearIndex <= hitTotal) {
            hitFrame[clearIndex] = -1;
            clearIndex++;
        }
        hitIndex = 0;
        hitTotal = 0;
        // An entry of -1 means the event never happens. Entry 0 is filled in after the loop with
        // the frame of the chosen event.
        eventFrames[0] = -1;
        eventFrames[1] = -1;
        eventFrames[2] = -1;
        eventFrames[3] = -1;
        eventFrames[4] = -1;
        eventFrames[5] = -1;
        eventFrames[6] = -1;
        currentWaypoint = -1;
        // An ArrayIndexOutOfBounds or divide error inside the loop ends the simulation early and
        // keeps the frames built so far.
        try {
            do {
                frameCount2++;
                // Each frame advances position by the previous frame's angle times its speed, adds
                // lift to height, and lowers speed by 1. The new frame's lift is set further down,
                // depending on whether the ball hit the ground.
                frameData[0 + frameCount2] =
                        frameData[0 + frameCount2 - 1] + cosAt(frameData[1280 + frameCount2 - 1]) *
                                frameData[768 + frameCount2 - 1];
                frameData[256 + frameCount2] =
                        frameData[256 + frameCount2 - 1] + sinAt(frameData[1280 + frameCount2 - 1]) *
                                frameData[768 + frameCount2 - 1];
                frameData[512 + frameCount2] = frameData[512 + frameCount2 - 1] + frameData[1024 + frameCount2 - 1];
                frameData[1792 + frameCount2] = 0;
                frameData[768 + frameCount2] = frameData[768 + frameCount2 - 1] - 1;
                frameData[1280 + frameCount2] = frameData[1280 + frameCount2 - 1];
                // Goal-line checks run only until the ball has crossed either end line once.
                if (eventFrames[3] < 0 && eventFrames[4] < 0) {
                    // Coordinates are world units shifted left by 10. This threshold is 596 << 10
                    // = 610304, four units inside the end line at halfHeight 600.
                    if (frameData[256 + frameCount2] < -(halfHeight - 4 << 10)) {

                        // Below height 22, the ball is tested against points at x = ±64 units on
                        // the line. Closer than 8 pins it to the line with event code 3, which
                        // ends the path on the next frame.
                        if (frameData[512 + frameCount2] < 22) {
                            if (frameData[0 + frameCount2] < 0) {
                                if (distanceApprox(frameData[0 + frameCount2], frameData[256 + frameCount2], -65536,
                                        -(halfHeight - 4 << 10)) < 8) {
                                    frameData[256 + frameCount2] = -(halfHeight - 4 << 10);
                                    frameData[1792 + frameCount2] = 3;
                                }
                            } else if (distanceApprox(frameData[0 + frameCount2], frameData[256 + frameCount2], 65536,
                                    -(halfHeight - 4 << 10)) < 8) {
                                frameData[256 + frameCount2] = -(halfHeight - 4 << 10);
                                frameData[1792 + frameCount2] = 3;
                            }
                        } else if (frameData[512 + frameCount2] < 29 &&
                                -(halfHeight << 10) < frameData[256 + frameCount2] &&
                                absValue(frameData[0 + frameCount2]) < 65536) {

                            frameData[256 + frameCount2] = -(halfHeight - 4 << 10);
                            frameData[1792 + frameCount2] = 5;

                        }
                    }
                    // The ball is past the line by more than 4 units, so this is recorded as
                    // crossing the near end line (event 3).
                    if (frameData[256 + frameCount2] < -(halfHeight + 4 << 10)) {
                        eventFrames[3] = frameCount2;
                        currentWaypoint = 3;
                        int out2 = frameData[512 + frameCount2];
                        int inc2 = frameData[0 + frameCount2];

                        // Interpolates height and x where the segment meets y = -614400, the end
                        // line itself. For example, heights 30 then 20 across a step whose line
                        // point lies halfway give 25. Equal y values would divide by zero, so the
                        // raw frame values are kept instead.
                        if (frameData[256 + frameCount2] != frameData[256 + frameCount2 - 1]) {
                            out2 = (frameData[512 + frameCount2] - frameData[512 + frameCount2 - 1]) *
                                    (-614400 - frameData[256 + frameCount2 - 1]) /
                                    (frameData[256 + frameCount2] - frameData[256 + frameCount2 - 1]) +
                                    frameData[512 + frameCount2 - 1];
                            inc2 = (frameData[0 + frameCount2] - frameData[0 + frameCount2 - 1]) *
                                    (-614400 - frameData[256 + frameCount2 - 1]) /
                                    (frameData[256 + frameCount2] - frameData[256 + frameCount2 - 1]) +
                                    frameData[0 + frameCount2 - 1];
                        }
                        // Crossing below height 26 within 60 units of centre counts as a goal
                        // (event 5) and overrides waypoint 3.
                        if (out2 < 26 && absValue(inc2) < 61440) {
                            reachedEdge = true;
                            eventFrames[5] = frameCount2;
                            currentWaypoint = 5;
                        }
                    }
                    if (frameData[256 + frameCount2] > halfHeight - 4 << 10) {

                        if (frameData[512 + frameCount2] < 22) {
                            if (frameData[0 + frameCount2] < 0) {
                                if (distanceApprox(frameData[0 + frameCount2], frameData[256 + frameCount2], -65536,
                                        halfHeight - 4 << 10) < 8) {
                                    frameData[256 + frameCount2] = halfHeight - 4 << 10;
                                    frameData[1792 + frameCount2] = 4;
                                }
                            } else if (distanceApprox(frameData[0 + frameCount2], frameData[256 + frameCount2], 65536,
                                    halfHeight - 4 << 10) < 8) {
                                frameData[256 + frameCount2] = halfHeight - 4 << 10;
                                frameData[1792 + frameCount2] = 4;
                            }
                        } else if (frameData[512 + frameCount2] < 29 &&
                                halfHeight << 10 > frameData[256 + frameCount2] &&
                                absValue(frameData[0 + frameCount2]) < 65536) {

                            frameData[256 + frameCount2] = halfHeight - 4 << 10;
                            frameData[1792 + frameCount2] = 6;

                        }

                        // This far-line crossing is tested only inside the branch above, which
                        // requires y beyond 596 units. Any larger y also satisfies that.
                        if (frameData[256 + frameCount2] > halfHeight + 4 << 10) {
                            eventFrames[4] = frameCount2;
                            currentWaypoint = 4;
                            int out2 = frameData[512 + frameCount2];
                            int inc2 = frameData[0 + frameCount2];

                            if (frameData[256 + frameCount2] != frameData[256 + frameCount2 - 1]) {
                                out2 = (frameData[512 + frameCount2] - frameData[512 + frameCount2 - 1]) *
                                        (614400 - frameData[256 + frameCount2 - 1]) /
                                        (frameData[256 + frameCount2] - frameData[256 + frameCount2 - 1]) +
                                        frameData[512 + frameCount2 - 1];
                                inc2 = (frameData[0 + frameCount2] - frameData[0 + frameCount2 - 1]) *
                                        (614400 - frameData[256 + frameCount2 - 1]) /
                                        (frameData[256 + frameCount2] - frameData[256 + frameCount2 - 1]) +
                                        frameData[0 + frameCount2 - 1];
                            }
                            if (out2 < 26 && absValue(inc2) < 61440) {
                                reachedEdge = true;
                                eventFrames[6] = frameCount2;
                                currentWaypoint = 6;
                            }
                        }
                    }
                }
                // Once a goal is recorded, the ball is kept in the goal box on every later frame.
                // Height is capped at 23, the previous frame's speed is cut to 3/4, y is clamped
                // to 626 or 622 units, and x to ±56 units.
                if (reachedEdge) {
                    if (frameData[512 + frameCount2] > 24) {
                        frameData[512 + frameCount2] = 23;
                        // Rising lift is zeroed so the capped ball cannot climb back over the cap.
                        if (frameData[1024 + frameCount2 - 1] > 0) {
                            frameData[1024 + frameCount2 - 1] = 0;
                        }
                    }
                    if (frameData[256 + frameCount2] < 0) {
                        if (frameData[256 + frameCount2] < -(halfHeight + 26 << 10)) {
                            frameData[256 + frameCount2] = -(halfHeight + 26 << 10);
                        }
                        frameData[768 + frameCount2 - 1] = frameData[768 + frameCount2 - 1] * 3 / 4;
                    } else {
                        if (frameData[256 + frameCount2] > halfHeight + 22 << 10) {
                            frameData[256 + frameCount2] = halfHeight + 22 << 10;
                        }
                        frameData[768 + frameCount2 - 1] = frameData[768 + frameCount2 - 1] * 3 / 4;
                    }
                    if (frameData[0 + frameCount2] < -57344) {
                        frameData[0 + frameCount2] = -57344;
                    }
                    if (57344 < frameData[0 + frameCount2]) {
                        frameData[0 + frameCount2] = 57344;
                    }
                }
                // Side-line events are recorded once. The waypoint is set only if no end-line
                // event came first. The threshold is 3 units beyond halfWidth, i.e. 403 << 10.
                if (eventFrames[1] < 0 && eventFrames[2] < 0) {
                    if (frameData[0 + frameCount2] < -(halfWidth + 3 << 10)) {
                        eventFrames[1] = frameCount2;
                        if (currentWaypoint < 0) {
                            currentWaypoint = 1;
                        }
                    }
                    if (frameData[0 + frameCount2] > halfWidth + 3 << 10) {
                        eventFrames[2] = frameCount2;
                        if (currentWaypoint < 0) {
                            currentWaypoint = 2;
                        }
                    }
                }
                // Height went below zero this frame: a ground contact (event 1). The contact point
                // is interpolated along the step by the fraction of height lost. For example,
                // heights 6 then -2 put the contact 6/8 of the way along.
                if (frameData[512 + frameCount2] < 0) {
                    frameData[1792 + frameCount2] = 1;
                    hitX[hitTotal] = frameData[0 + frameCount2 - 1] +
                            cosAt(frameData[1280 + frameCount2 - 1]) * frameData[768 + frameCount2 - 1] *
                                    frameData[512 + frameCount2 - 1] /
                                    (frameData[512 + frameCount2 - 1] - frameData[512 + frameCount2]);
                    hitY[hitTotal] = frameData[256 + frameCount2 - 1] +
                            sinAt(frameData[1280 + frameCount2 - 1]) * frameData[768 + frameCount2 - 1] *
                                    frameData[512 + frameCount2 - 1] /
                                    (frameData[512 + frameCount2 - 1] - frameData[512 + frameCount2]);
                    hitFrame[hitTotal] = frameCount2;
                    // Only a falling ball bounces. Lift is reversed at 3/5, so -10 becomes 6, and
                    // speed drops by 5 less a random amount. A ball that was not falling keeps
                    // lift and speed from the step above.
                    if (frameData[1024 + frameCount2 - 1] < 0) {
                        frameData[768 + frameCount2] = frameData[768 + frameCount2 - 1] - 5 + randomInt(3);
                        frameData[1024 + frameCount2] = -(frameData[1024 + frameCount2 - 1] * 3 / 5);
                        if (frameData[1024 + frameCount2] < 0) {
                            frameData[1024 + frameCount2] = 0;
                        }
                    }
                    // Carries the part of the fall below ground into the rebound, scaled by new
                    // lift over old lift. This can leave height at zero when the rebound lift is
                    // zero.
                    frameData[512 + frameCount2] =
                            -frameData[1024 + frameCount2] *
                                    (-frameData[1024 + frameCount2 - 1] - frameData[512 + frameCount2 - 1]) /
                                    frameData[1024 + frameCount2 - 1];
                    hitTotal++;
                    // Each contact nudges the angle by up to 4 steps in the direction chosen for
                    // this whole path.
                    frameData[1280 + frameCount2] = frameData[1280 + frameCount2] + bounceDir * randomInt(5);
                } else if (frameData[512 + frameCount2] == 0) {
                    if (frameData[1024 + frameCount2 - 1] < 0) {
                        frameData[1024 + frameCount2] = -(frameData[1024 + frameCount2 - 1] * 3 / 5);
                        frameData[768 + frameCount2] = frameData[768 + frameCount2 - 1] - 5;
                        if (frameData[1024 + frameCount2] < 0) {
                            frameData[1024 + frameCount2] = 0;
                        }
                        frameData[1792 + frameCount2] = 1;
                        hitX[hitTotal] = frameData[0 + frameCount2];
                        hitY[hitTotal] = frameData[256 + frameCount2];
                        hitFrame[hitTotal] = frameCount2;
                        hitTotal++;
                        frameData[1280 + frameCount2] = frameData[1280 + frameCount2] + bounceDir * randomInt(5);
                    } else {
                        frameData[1024 + frameCount2] = 0;
                    }
                } else {
                    frameData[1024 + frameCount2] = frameData[1024 + frameCount2 - 1] - 1;
                }
                // Codes 3 to 6 on the previous frame stop the path, so the last frame is the one
                // after the ball was pinned to the line.
                if (2 < frameData[1792 + frameCount2 - 1]) break;
                if (frameData[768 + frameCount2] < 0) {
                    frameData[768 + frameCount2] = 0;
                }
            } while (frameCount2 != 255 && (frameData[768 + frameCount2] != 0 ||
                    frameData[512 + frameCount2] != 0 || frameData[1024 + frameCount2] != 0));
        } catch (Exception ex) {
        }
        // When the ball leaves over a side line before any end line, the side-line event wins.
        // Missing events count as -1 in the sums, which keeps the comparison meaningful when only
        // one of each pair exists.
        if (0 < currentWaypoint) {
            if ((0 <= eventFrames[1] || 0 <= eventFrames[2]) && (0 <= eventFrames[3] || 0 < eventFrames[4]) &&
                    eventFrames[1] + eventFrames[2] < eventFrames[3] + eventFrames[4]) {
                if (0 < eventFrames[1]) {
                    currentWaypoint = 1;
                } else {
                    currentWaypoint = 2;
                }
            }
            eventFrames[0] = eventFrames[currentWaypoint];
        }
    }

    /**
     * Looks up the depth table column for a distance, starting a few rows before the
     * given value, and stores the row it settled on in the frame buffer.
     */
    static int scaledLookup(int value, int start) {
        try {
            int depth = start - 4;
            if (depth < 0) depth = 0;
            if (value < 80) value = 80;
            else if (600 < value) value = 600;
            int minVal = 80;
            int column = (value - 80) / 16;
            short result;
            while (true) {
                if (maxDepth <= depth) {
                    result = (short) minVal;
                    depth = maxDepth;
                    break;
                }
                result = depthTable[depth][column];
                if (minVal >= result) {
                    break;
                }
                depth++;
            }
            // Stores the settled row plus 4 as frame 0's lift. The sample budget is twice that
            // plus one; for example, row 3 gives lift 7 and budget 15.
            frameData[1024] = depth + 4;
            sampleBudget = frameData[1024] * 2 + 1;
            return result;
        } catch (Exception ex) {
            return 10;
        }
    }

}
