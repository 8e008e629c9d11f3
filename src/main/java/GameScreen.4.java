// 游戏画面
class GameScreen extends BaseCanvas implements GameConstants, Runnable {
	static int frameCounter;

    static int[] state = new int[64];
    static final int colorBack = rgb(183, 186, 140);
	static int frameCounter2 = 0;
	static byte[] imageData;

    // [0,1]方向 [2,3]计时 [4,5]当前单位 [6,7]目标单位 [12,13]动作（按队伍）
    static int[] orientationState = new int[14];
    static boolean[] hasTarget = {false, false};

	// 单位X坐标
	static int posX[] = new int[24];
	// 单位Y坐标
	static int posY[] = new int[24];

    // 单位的移动方向
    static int channelTarget[] = new int[24];
    // 单位当前的步长
    static int candLevel[] = new int[24];
    // 单位的最大步长
    static int channelMaxStep[] = new int[24];
    // 动画幀计数器
    static int frameIndex[] = new int[24];
    // 动画幀最大值
    static int animFrameMax[] = new int[24];
    // 移动目标X坐标
    static int channelStartX[] = new int[24];
    // 移动目标Y坐标
    static int channelStartY[] = new int[24];
	
    // 剩余移动距离
    static int[] channelRemaining = new int[24];
    // 每幀步长表
    static int[][] channelEnvelope = new int[24][256];
    // 步长表读取位置
    static int channelEnvIndex[] = new int[24];
    // 步长表长度
    static int channelEnvLength[] = new int[24];
    static int channelLoopPoint[] = new int[24];
	
    // 单位当前动作
    static int actionCount[] = new int[24];
    static int[] channelBlocked = new int[24];
    static int[] channelDeltaX = new int[24];
    static int[] channelDeltaY = new int[24];
    static int[] channelPriority = new int[32];
    static int controlledUnit = -1;
    static int clipLarge = 220;
    static int gameState;
    static int sceneTimer;
    static int focusX = 0;
    static int focusY = 0;
    static int focusHeight = 0;
    static int frameCount;
    // 动画幀对应的图块
    static int[][] cellTable = new int[24][256];
    // 清空步长表用
    static final int[] baseEnvelope = new int[256];
    static int cooldown[] = new int[2];
    static int candDistance[] = new int[24];
    // 单位到指定点的距离
    static int channelDistance[] = new int[24];
    // 按距离排列的单位顺序
    static int channelOrder[] = new int[25];
    /**
     * Copied into channelOrder before each sort, so it is expected to hold 0, 1, 2 and so on.
     */
    static int identityOrder[] = new int[32];
    // 每队最近的三个单位
    static int[][] homeSlots = new int[2][3];
    static int[] homeIdx = new int[2];

	static short[] formationData = new short[800];
	
	static int frameIndex2 = 0;

    // 单位每幀的移动
    private void moveUnit(int unit) {
        boolean restart = false;
        int action = 0;
        int frames = 0;
        // Units 11 and 23 never move here. sortUnitsByDistance also keeps them out of the
        // nearest-unit slots.
        if (unit != 11 && unit != 23) {
            // Action 21 holds the unit in place and does not advance the envelope.
            if (actionCount[unit] == 21) {
                candLevel[unit] = 0;
            } else {
                candLevel[unit] = channelEnvelope[unit][channelEnvIndex[unit]];
                channelEnvIndex[unit]++;
            }
            posX[unit] += directionX(channelTarget[unit]) * candLevel[unit];
            posY[unit] += directionY(channelTarget[unit]) * candLevel[unit];
            channelRemaining[unit] = channelRemaining[unit] - candLevel[unit];
            // Stops at the target instead of overshooting. A zero step also makes the stop branch
            // below apply.
            if (channelRemaining[unit] < 0) {
                channelRemaining[unit] = 0;
                candLevel[unit] = 0;
            }
            frameIndex[unit]++;
            if (frameIndex[unit] > animFrameMax[unit]) {
                frameIndex[unit] = 0;
                restart = true;
            } else if (actionCount[unit] <= 1) {
                restart = true;
            }
            if (restart) {
                // A unit that has stopped faces the focus point, or faces its team direction while
                // it is the controlled unit in states 17 to 19. A unit that is still moving faces
                // its start point and walks.
                if (candLevel[unit] == 0) {
                    if (gameState == 15 && channelBlocked[unit] == 0 && candDistance[unit] < 120) {
                        action = 13;
                    } else if (gameState != 17 && gameState != 18 && gameState != 19 || unit != controlledUnit) {
                        channelTarget[unit] = directionTo(5, posX[unit], posY[unit], focusX, focusY);
                    } else {
                        channelTarget[unit] = orientationState[0 + unit / 12];
                    }
                } else {
                    action = 1;
                    channelTarget[unit] = directionTo(5, posX[unit], posY[unit], channelStartX[unit], channelStartY[unit]);
                }
                // frames is 0 here, so animFrameMax is clamped to the minimum and the start point
                // is not reset.
                setEnvelope(unit, action, channelTarget[unit], channelTarget[unit] == channelTarget[unit] ? frames : frames);
            }
            return;
        }
    }

	// 角度换算成8方向
	static int phaseBucket(int a) {
	    // Shifts by 16 so that each of the 8 sectors is centred on a multiple of 32. The result is
	    // 0..7 for non-negative a. For example, a=250 gives (266%256)/32 = 0, and a=16 gives 32/32
	    // = 1.
	    return ((a + 240/15)% 256)/(256/8);  // 结果范围: 0~7
	}

	// 设置单位的动作和动画幀
    static void setEnvelope(int idx, int actionType, int angle, int frames) {
        switch (actionType) {

            case 0: {
				// 停止
				int a = 0;
				// With frames 0 this is -1, so it is clamped to 0: a single standing cell per
				// direction.
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;
				for (int f=0; f<=animFrameMax[idx]; f++) {
					int nothing = 62;
					cellTable[idx][f] = (nothing + phaseBucket(angle))*8;
				};
            } break;

            case 1: {
				// 步行
				animFrameMax[idx] = 6-1;
				if (animFrameMax[idx] < frameIndex[idx])
					frameIndex[idx] = 0;
				for (int f=0; f<=animFrameMax[idx]; f++) {
					int em_mf = 0;
					cellTable[idx][f] = (em_mf + f + phaseBucket(angle)*(animFrameMax[idx]+1))*8;
				}
            } break;

            case 4: {
				int a = 2;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 70;
					// Frames before a step through the animation. All later frames repeat cell a,
					// holding the final pose for the rest of the duration.
					if (f < a)
						cellTable[idx][f] = (mf + f + phaseBucket(angle)*(a+1))*8;
					else
						cellTable[idx][f] = (mf + a + phaseBucket(angle)*(a+1))*8;
				}
            } break;

            case 6: {
				int a = 3;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;

				int which;
				// Picks one of two facings: angles from -63 to 191 give 0, anything else gives 1.
				if (absValue(angle - 64) < 128)
					which = 0;
				else
					which = 1;

				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 120;
					if (f < a)
						cellTable[idx][f] = (mf + f + which*(a+1))*8;
					else
						cellTable[idx][f] = (mf + a + which*(a+1))*8;
				}
            } break;

            case 7: {
				int a = 3;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;

				int which;
				if (absValue(angle - 64) < 128)
					which = 1;
				else
					which = 0;

				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 128;
					if (f < a)
						cellTable[idx][f] = (mf + f + which*(a+1))*8;
					else
						cellTable[idx][f] = (mf + a + which*(a+1))*8;
				}
            } break;

			case 11:
			case 12: {
				int which;

                // Maps the angle onto even offsets from 0 to 10, giving six facings with two cells
                // each, for example 100 gives 4 and 240 gives 10.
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

				// Action 11 holds a single cell, while action 12 shows one extra frame before
				// holding.
				int a = (actionType == 11) ? 0 : 1;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;

				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 148;
					if (f < a)
						cellTable[idx][f] = (mf + f + which)*8;
					else
						cellTable[idx][f] = (mf + a + which)*8;
				}
            } break;

			case 13: {
				int a = 0;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;
				int which;
				// The facing depends on which side of y=0 the unit stands, not on the angle.
				if (0 > posY[idx])
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++) {
					int em_mf = 102;
					cellTable[idx][f] = (em_mf + which)*8;
				}
			} break;

			case 15: {
				int a = 1;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;
				int which;
				if (0 > posY[idx])
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 94;
					if (f < a)
						cellTable[idx][f] = (mf + f + which*(a+1))*8;
					else
						cellTable[idx][f] = (mf + a + which*(a+1))*8;
				}
			} break;

			case 16: {
				int a = 1;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;
				int which;
				if (0 > posY[idx])
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 98;
					if (f < a)
						cellTable[idx][f] = (mf + f + which*(a+1))*8;
					else
						cellTable[idx][f] = (mf + a + which*(a+1))*8;
				}
			} break;

			case 21: {
				int a = 2;
				animFrameMax[idx] = frames - 1;
				if (animFrameMax[idx] < a)
					animFrameMax[idx] = a;
				frameIndex[idx] = 0;
				int which;
				if (absValue(angle - 64) < 128)
					which = 1;
				else
					which = 0;
				for (int f=0; f<=animFrameMax[idx]; f++)
				{
					int mf = 56;
					if (f < a)
						cellTable[idx][f] = (mf + f + which*(a+1))*8;
					else
						cellTable[idx][f] = (mf + a + which*(a+1))*8;
				}
			} break;

        }
        actionCount[idx] = actionType;
        if (0 < frames) {
            channelLoopPoint[idx] = 0;
            channelStartX[idx] = posX[idx];
            channelStartY[idx] = posY[idx];
        }
    }

    // 生成到目标点为止的每幀步长表（逐步加速，不超过最大步长）
    private static void buildSpeedEnvelope(int unit) {
        // The distance is scaled by 4 so it is in the same units as the envelope steps that are
        // subtracted from channelRemaining.
        channelRemaining[unit] = distance(posX[unit], posY[unit], channelStartX[unit], channelStartY[unit]) * 4;
        int left = channelRemaining[unit];
        // Clears the old table first, so reads past channelEnvLength return 0 and the unit stops.
        System.arraycopy(baseEnvelope, 0, channelEnvelope[unit], 0, 256);
        channelEnvLength[unit] = 0;
        int step = candLevel[unit];
        int maxStep = channelMaxStep[unit];
        // Outside state 15, units move at half their top speed.
        if (gameState != 15) {
            maxStep = channelMaxStep[unit] / 2;
        }
        // The speed rises by 6 per frame until it reaches maxStep, and the last step is trimmed so
        // the steps add up to exactly the distance. For example, with a start of 0, maxStep 20 and
        // a distance of 40, the steps are 6, 12, 18, 4. The table holds at most 256 entries.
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
            // On reaching the loop point, the frames still needed at full speed are counted into
            // the length without being written. setEnvelope sets the loop point to 0, and the
            // length is always at least 1 here, so that reset never triggers this skip.
            if (channelEnvLength[unit] == channelLoopPoint[unit]) {
                channelEnvLength[unit] += left / maxStep;
                break;
            }
        }
        // Playback restarts from the first step, so build the envelope only after the move target
        // is set.
        channelEnvIndex[unit] = 0;
    }

    // 找出本队在当前方向上、距离小于上限且最近的单位，没有则返回-1
    static int findTeammate(int unit, int maxDistance) {
        int best = -1;
        // Each team owns 12 consecutive indices. Only members 1 to 10 are searched, so the first
        // and last of each team are never returned.
        int team = unit / 12;
        int base = team * 12;
        for (int other = 1 + base; other < 11 + base; other++) {
            // A candidate must lie in the team's current direction as seen from the focus point,
            // be closer than maxDistance, and be nearer than the best one found so far.
            if (unit != other && channelDistance[other] < maxDistance && orientationState[0 + team] == directionTo(2, focusX, focusY, posX[other], posY[other])
                    && (0 <= best && channelDistance[other] < channelDistance[best] || best < 0)) {
                best = other;
            }
        }
        return best;
    }

    // 按所在区域和随机数决定队伍的方向和动作
    static void decideTeamAction(int team, int x, int y) {
        // Clears the target flag once the timer, the action and the chosen teammate are all idle.
        if (orientationState[2 + team] == 0 && orientationState[12 + team] == 0 && orientationState[6 + team] < 0) {
            hasTarget[team] = false;
        }
        // A new decision is made only when the cooldown goes negative. It is then reset to
        // random(4)*4, so decisions are spaced in steps of 4 calls.
        cooldown[team]--;
        if (cooldown[team] < 0) {
            orientationState[12 + team] = 0;
            orientationState[2 + team] = 0;
            int roll = random(20);
            int zone = zoneFlags(x, y);
            cooldown[team] = random(4) * 4;
            if ((zone & 2) != 0) {
                // Near the far left or right edge, the direction range is limited so it does not
                // point further outward.
                if (x < -348160) {
                    orientationState[0 + team] = 128 - random(3) * 16;
                } else {
                    orientationState[0 + team] = 128 - (random(4) - 1) * 16;
                }
            } else if ((zone & 4) != 0) {
                if (x > 348160) {
                    orientationState[0 + team] = 128 + random(3) * 16;
                } else {
                    orientationState[0 + team] = 128 + (random(4) - 1) * 16;
                }
            } else {
                orientationState[0 + team] = 128 + (-random(4) + 1) * 16;
            }
            // Saved so each pass search below can fall back to it when no teammate lies in the
            // tried direction.
            int prevDirection = orientationState[0 + team];
            if ((zone & 0x80) != 0) {
                if ((zone & 2) != 0) {
                    if (roll < 16) {
                        orientationState[12 + team] = 2;
                        hasTarget[team] = true;
                    }
                } else if ((zone & 4) != 0) {
                    if (roll < 16) {
                        orientationState[12 + team] = 2;
                        hasTarget[team] = true;
                    }
                } else if (roll < 10) {
                    if (10 < focusHeight) {
                        cooldown[team] = 0;
                    } else {
                        hasTarget[team] = true;
                        orientationState[12 + team] = 1;
                    }
                } else if (roll < 16) {
                    hasTarget[team] = true;
                    orientationState[12 + team] = 1;
                } else if (roll < 18) {
                    if (random(2) == 0) {
                        orientationState[0 + team] = 64;
                    } else {
                        orientationState[0 + team] = 128;
                    }
                    // The search starts from the team's current unit and looks for another unit in
                    // the chosen direction.
                    orientationState[6 + team] = findTeammate(orientationState[4 + team], 200);
                    if (0 <= orientationState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        orientationState[0 + team] = prevDirection;
                    }
                }
            } else if ((zone & 0x40) != 0) {
                if ((zone & 2) != 0) {
                    if (roll < 10) {
                        orientationState[0 + team] = 96;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 400);
                        if (0 <= orientationState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            orientationState[0 + team] = prevDirection;
                        }
                    }
                } else if ((zone & 4) != 0) {
                    if (roll < 10) {
                        orientationState[0 + team] = 160;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 400);
                        if (0 <= orientationState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            orientationState[0 + team] = prevDirection;
                        }
                    }
                } else if (roll < 8) {
                    hasTarget[1] = true;
                    orientationState[13] = 1;
                } else if (roll < 13) {
                    // Tries three directions 16 apart and keeps the first one that has a reachable
                    // teammate.
                    for (int n = 0; n < 3; n++) {
                        orientationState[0 + team] = 80 - n * 16;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                        if (0 <= orientationState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= orientationState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        orientationState[0 + team] = prevDirection;
                    }
                } else if (roll < 18) {
                    for (int n = 0; n < 3; n++) {
                        orientationState[0 + team] = 176 + n * 16;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                        if (0 <= orientationState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= orientationState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        orientationState[0 + team] = prevDirection;
                    }
                }
            } else if ((zone & 8) == 0) {
                if ((zone & 0x10) != 0) {
                    if ((zone & 2) != 0) {
                        for (int n = 0; n < 3; n++) {
                            orientationState[0 + team] = 144 + n * 16;
                            orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                            if (0 <= orientationState[6 + team]) {
                                break;
                            }
                        }
                        if (0 <= orientationState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            orientationState[0 + team] = prevDirection;
                        }
                    } else if ((zone & 4) != 0) {
                        for (int n = 0; n < 3; n++) {
                            orientationState[0 + team] = 112 - n * 16;
                            orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                            if (0 <= orientationState[6 + team]) {
                                break;
                            }
                        }
                        if (0 <= orientationState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            orientationState[0 + team] = prevDirection;
                        }
                    } else {
                        for (int n = 0; n < 3; n++) {
                            orientationState[0 + team] = 112 - n * 16;
                            orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                            if (0 <= orientationState[6 + team]) {
                                break;
                            }
                        }
                        if (0 <= orientationState[6 + team]) {
                            hasTarget[team] = true;
                        } else {
                            orientationState[0 + team] = prevDirection;
                        }
                    }
                } else if (x < -(clipLarge << 10)) {
                    for (int n = 0; n < 3; n++) {
                        orientationState[0 + team] = 144 + n * 16;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                        if (0 <= orientationState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= orientationState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        orientationState[0 + team] = prevDirection;
                        hasTarget[team] = false;
                    }
                } else if (clipLarge << 10 < x) {
                    for (int n = 0; n < 3; n++) {
                        orientationState[0 + team] = 112 - n * 16;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 300);
                        if (0 <= orientationState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= orientationState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        orientationState[0 + team] = prevDirection;
                        hasTarget[team] = false;
                    }
                } else {
                    int side = random(3) - 1;
                    for (int n = 0; n < 3; n++) {
                        // side shifts the fan by 64 in either direction; the three tries are
                        // spaced 32 apart.
                        orientationState[0 + team] = 128 - n * 32 + 64 * side;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 200);
                        if (0 <= orientationState[6 + team]) {
                            break;
                        }
                    }
                    if (0 <= orientationState[6 + team]) {
                        hasTarget[team] = true;
                    } else {
                        orientationState[0 + team] = prevDirection;
                    }
                }
            } else if ((zone & 2) != 0) {
                for (int n = 0; n < 3; n++) {
                    orientationState[0 + team] = 128 - n * 16;
                    orientationState[6 + team] = findTeammate(orientationState[4 + team], 400);
                    if (0 <= orientationState[6 + team]) {
                        break;
                    }
                }
                if (0 <= orientationState[6 + team]) {
                    hasTarget[team] = true;
                } else {
                    orientationState[0 + team] = prevDirection;
                }
            } else if ((zone & 4) != 0) {
                for (int n = 0; n < 3; n++) {
                    orientationState[0 + team] = 128 + n * 16;
                    orientationState[6 + team] = findTeammate(orientationState[4 + team], 400);
                    if (0 <= orientationState[6 + team]) {
                        break;
                    }
                }
                if (0 <= orientationState[6 + team]) {
                    hasTarget[team] = true;
                } else {
                    orientationState[0 + team] = prevDirection;
                }
            } else {
                int n = 0;
                if (roll < 5) {
                    for (; n < 3; n++) {
                        orientationState[0 + team] = 112 + n * 16;
                        orientationState[6 + team] = findTeammate(orientationState[4 + team], 400);
                        if (0 <= orientationState[6 + team]) {
                            break;
                        }
                    }
                }
                if (0 <= orientationState[6 + team]) {
                    hasTarget[team] = true;
                } else if (channelBlocked[orientationState[4 + team]] != 0 || candDistance[orientationState[4]] >= 50 || roll >= 16) {
                    if (channelBlocked[orientationState[4 + team]] != 0 && candDistance[orientationState[4]] > 100 && roll < 10) {
                        orientationState[0 + team] = prevDirection;
                        orientationState[2 + team] = 5 + random(5) * 3;
                        hasTarget[team] = true;
                    } else {
                        orientationState[12 + team] = 3;
                        hasTarget[team] = true;
                    }
                }
            }
            // Whenever a teammate was chosen, a short random timer is started.
            if (0 <= orientationState[6 + team]) {
                orientationState[2 + team] = random(10);
            }
        }
    }

    // 计算各单位到指定点的距离，排序后选出每队最近的三个单位
    static void sortUnitsByDistance(int x, int y) {
        // Units that are not blocked are only counted in zones 9 or 129, depending on the sign of
        // their Y delta, and are otherwise pushed to 65535. Units 11 and 23 get 65536, so they
        // sort after every other unit.
        for (int unit = 0; unit < 24; unit++) {
            if (unit != 11 && unit != 23) {
                if (channelBlocked[unit] == 0) {
                    if (channelDeltaY[unit] < 0) {
                        if (zoneFlags(posX[unit], posY[unit]) != 9) {
                            channelDistance[unit] = 65535;
                        } else {
                            channelDistance[unit] = distance(posX[unit], posY[unit], x, y);
                        }
                    } else if (zoneFlags(posX[unit], posY[unit]) != 129) {
                        channelDistance[unit] = 65535;
                    } else {
                        channelDistance[unit] = distance(posX[unit], posY[unit], x, y);
                    }
                } else if (gameState == 15 && controlledUnit == unit) {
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
        homeSlots[0][0] = -1;
        homeSlots[0][1] = -1;
        homeSlots[0][2] = -1;
        homeSlots[1][0] = -1;
        homeSlots[1][1] = -1;
        homeSlots[1][2] = -1;
        int n = 0;
        int count0 = 0;
        int count1 = 0;
        // Each team has 11 countable indices, so all six slots fill before the list runs out.
        while (homeSlots[0][0] < 0 || homeSlots[0][1] < 0 || homeSlots[0][2] < 0 || homeSlots[1][0] < 0 || homeSlots[1][1] < 0 || homeSlots[1][2] < 0) {
            if (count0 < 3 && channelOrder[n] < 12 && homeSlots[0][count0] < 0) {
                homeSlots[0][count0] = channelOrder[n];
                count0++;
            }
            if (count1 < 3 && 12 <= channelOrder[n] && homeSlots[1][count1] < 0) {
                homeSlots[1][count1] = channelOrder[n];
                count1++;
            }
            n++;
        }
        for (int team = 0; team < 2; team++) {
            // If the two nearest units are on the same side of y and the third is on the other
            // side, the order is rotated so the slots mix both sides.
            if (sign(posY[homeSlots[team][0]] - y) == sign(posY[homeSlots[team][1]] - y) && sign(posY[homeSlots[team][0]] - y) != sign(posY[homeSlots[team][2]] - y)) {
                if (0 < posY[homeSlots[0][0]] - y) {
                    int tmp = homeSlots[team][1];
                    homeSlots[team][1] = homeSlots[team][2];
                    homeSlots[team][2] = tmp;
                } else {
                    int tmp = homeSlots[0][2];
                    homeSlots[0][2] = homeSlots[0][1];
                    homeSlots[0][1] = homeSlots[0][0];
                    homeSlots[0][0] = tmp;
                }
            }
        }
        // In states 6 and 16 and above, the controlled unit takes all three slots of its team.
        if (16 <= gameState || gameState == 6) {
            homeSlots[controlledUnit / 12][0] = controlledUnit;
            homeSlots[controlledUnit / 12][1] = controlledUnit;
            homeSlots[controlledUnit / 12][2] = controlledUnit;
        }
        homeIdx[0] = -1;
        homeIdx[1] = -1;
        // Keeps the team's current unit if it is still among its three slots; otherwise slot 0 is
        // used.
        for (int slot = 0; slot < 3; slot++) {
            if (orientationState[4] == homeSlots[0][slot]) {
                homeIdx[0] = slot;
            }
            if (orientationState[5] == homeSlots[1][slot]) {
                homeIdx[1] = slot;
            }
        }
        for (int team = 0; team < 2; team++) {
            if (homeIdx[team] < 0) {
                homeIdx[team] = 0;
            }
            orientationState[4 + team] = homeSlots[team][homeIdx[team]];
        }
    }

    // 从阵型数据读取一队12个单位的设定（第二队坐标反向）
    private void loadFormation(int team, int formation) {
        // Team 1 is mirrored by negating the scale. Offsets are stored in 1/1024 units.
        int scale = 1024;
        if (0 < team) {
            scale = -1024;
        }
        for (int n = 0; n < 12; n++) {
            // Each formation is 100 shorts: a header, then 8 shorts per unit starting at offset 4.
            // The 800-short array holds formations 0 to 7.
            channelBlocked[n + team * 12] = formationData[formation * 100 + n * 8 + 0 + 4];
            channelDeltaX[n + team * 12] = formationData[formation * 100 + n * 8 + 1 + 4] * scale;
            channelDeltaY[n + team * 12] = formationData[formation * 100 + n * 8 + 2 + 4] * scale;
        }
        // The formation header minus 20 is kept per team in state.
        state[57 + team] = formationData[formation * 100 + 0] - 20;
    }
}
