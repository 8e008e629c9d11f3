import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas: draws the menus and the soccer match.
class GameScreen extends BaseCanvas implements GameConstants, Runnable {
    static int frameCounter;
    static int[] state = new int[64];
    static Graphics graphics; // off-screen Graphics
    static int fontHeight;
    static int lineHeight;
    static int scrollOffset;
    static boolean pendingRedraw;
    static String[] menuItems;
    static int menuItemCount;
    static int dirtyFlags;
    static int lastDirtyFlags;
    static final int blackColor;
    static final int colorWhite;
    static final int colorRed;
    static final int colorGray;
    static final int colorOrange;
    static final int colorBackground;
    static final int colorLightGreen;
    static final int colorLightYellow;
    static int[] palette = new int[24];
    static int progressMax;
    static int progressValue;
    static Image[] sprites;
    static boolean showHint;
    static int phase;
    static int stage;
    static final String[] eventTexts = {"开球", "得分！", "门球", "角球", "半场结束", "界外球", "比赛结束"};
    static int[] trailColors;
    static short[] lineOffsets;
    static int[] cameraPos;
    static int[] frameData;
    static int[] actorState;
    static boolean[] hitFlags;
    static int lastSide;
    static int[] posX;
    static int[] posY;
    static int[] frameIndex;
    static int[] screenX;
    static int[] channelPriority;
    static int[] drawOrder;
    static int ballRadius;
    static int clipSmall;
    static int clipMedium;
    static int halfWidth;
    static int halfHeight;
    static int animPhase;
    static int animOffset;
    static int blinkTick;
    public static int optionCount;
    static int screenHeight;
    static int gameMode;
    static int frameCount;
    static int cameraX;
    static int cameraY;
    static int aimBiasLevel;
    static int[] ballState;
    static int bounceDir;
    static int[][] cellTable;
    static int[] cooldown;
    static int[] fieldBuffer;
    static int[] mapOffsets;
    static int scrollPos;
    private int innerPhase = 0;
    static int messageY;
    static int messageIndex;
    static int dialogState;
    static int dialogLineGap;
    static int dialogWidth;
    static int dialogHeight;
    static String dialogTitle;
    static String[] dialogLines;
    static Font font2;
    static boolean finished;
    GameController gameController;

    // Redraws every screen part whose bit is set in dirtyFlags, then repaints.
    public void renderFrame() {
        // Nothing is drawn or repainted when no part is marked dirty, so callers must set a bit in
        // dirtyFlags before this has any visible effect.
        if (dirtyFlags == 0) {
            return;
        }
        // One catch covers every section, so an exception in any section skips all later sections
        // for this frame; the flags are still cleared below and the repaint still happens.
        try {
            if ((dirtyFlags & 1) != 0) {
                drawSplash(graphics);
            }
            if ((dirtyFlags & 6) != 0) {
                rgb(253, 151, 1);
                rgb(255, 202, 125);
                rgb(209, 124, 0);
                if (stage < 0) {
                    rgb(232, 81, 56);
                    rgb(251, 179, 167);
                    rgb(184, 4, 4);
                }

                int centerX = 120;
                int centerY = 140;
                drawLogo(graphics);
                // progressMax starts at 0 in the static initializer, so this divides by zero
                // unless it is set first; the resulting exception is swallowed by the outer catch
                // and the rest of the frame is skipped. Example: progressValue 30 and progressMax
                // 40 give 75 percent.
                int percent = Math.min(100, progressValue * 100 / progressMax);
                int barWidth = 220;
                int barX = (240 - barWidth) / 2;
                int barY = (screenHeight - 95 >> 1) + 63;
                String loadingText = "";
                if (stage <= 0) {
                    loadingText = GameConstants.texts[6];
                    graphics.setColor(255, 125, 125);
                    graphics.fillRect(barX - 1, barY - 0, barWidth + 2, 6);
                    graphics.fillRect(barX - 0, barY - 1, barWidth + 0, 8);
                    graphics.setColor(rgb(81, 48, 0));
                    graphics.fillRect(barX, barY, barWidth, 6);
                    int filled = barWidth * percent / 100;
                    graphics.setColor(255, 175, 175);
                    graphics.drawLine(barX, barY, barX + filled - 1, barY);
                    graphics.setColor(255, 25, 25);
                    graphics.fillRect(barX, barY + 1, filled, 1);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(barX, barY + 2, filled, 4);
                    busyWait(100);
                }

                int textY = barY - (fontHeight + 1) * 2;
                if (stage < 0) {
                    drawCenteredText(GameConstants.texts[11], colorWhite, colorGray, textY + fontHeight, 1);
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(loadingText);
                    buffer.append(",");
                    buffer.toString();
                }
            }

            if ((dirtyFlags & 8) != 0) {
                graphics.setColor(blackColor);
                graphics.fillRect(0, 0, 240, 280);
                int left = (240 - maxStringWidth(menuItems, menuItemCount)) / 2;
                int top = (280 - lineHeight * menuItemCount) / 2;

                for (int i = 0; i < menuItemCount; ++i) {
                    drawOutlinedString(menuItems[i], left, top + lineHeight * i, colorWhite, colorGray, 1);
                }
            }

            // The match view has its own catch, so a failure while drawing the pitch aborts only
            // this section and the sections after it still run.
            if ((dirtyFlags & 0x1000) != 0) {
                try {
                    // Adding 600 and 800 keeps the operand non-negative for the camera ranges used
                    // here, so % yields 0..59; Java's % would return a negative remainder for a
                    // negative operand. Example: cameraPos[2] = -130 gives 470 % 60 = 50.
                    int tileX = (cameraPos[2] + 600) % 60;
                    int tileY = (cameraPos[6] + 800) % 60;
                    // The four calls tile sprites[10] across the screen as quadrants split at 180
                    // - tileX and 180 - tileY, so the grass scrolls with the camera in 60-pixel
                    // steps.
                    drawImageRegion(graphics, sprites[10], 0, 0, 0 + tileX, 0 + tileY, 180 - tileX + 60, 180 - tileY + 60);
                    drawImageRegion(graphics, sprites[10], 180 - tileX, 0, 0, 0 + tileY, tileX + 60, 180 - tileY + 60);
                    drawImageRegion(graphics, sprites[10], 0, 180 - tileY, 0 + tileX, 0, 180 - tileX + 60, tileY + 60 + 40);
                    drawImageRegion(graphics, sprites[10], 180 - tileX, 180 - tileY, 0, 0, tileX + 60, tileY + 60 + 40);

                    // Each of the 17 lines reads four consecutive shorts starting at
                    // lineOffsets[64], so lineOffsets needs at least 64 + 17 * 4 = 132 entries.
                    for (int i = 0; i < 17; ++i) {
                        drawGridLines(lineOffsets[64 + i * 4], lineOffsets[64 + i * 4 + 1], lineOffsets[64 + i * 4 + 2], lineOffsets[64 + i * 4 + 3]);
                    }

                    drawImageClipped(sprites[11], -399, -599, 132, 0, 24, 18);
                    drawImageClipped(sprites[11], 375, -599, 132, 19, 24, 18);
                    drawImageClipped(sprites[11], -399, 581, 132, 38, 24, 18);
                    drawImageClipped(sprites[11], 375, 581, 132, 57, 24, 18);
                    // Stand graphics are drawn only when the camera is near the top (below -650)
                    // or the bottom (above 390) of the pitch; both rows use the same 84-pixel-wide
                    // pieces across x = -420..336.
                    if (cameraPos[6] < -650) {
                        for (int i = 0; i < 10; ++i) {
                            int standX = -420 + i * 84;
                            drawImageClipped(sprites[12], standX, -672, 0, 98, 84, 21);
                            drawImageClipped(sprites[12], standX, -671, 0, animOffset, 84, 14);
                        }
                    } else if (cameraPos[6] > 390) {
                        for (int i = 0; i < 10; ++i) {
                            int standX = -420 + i * 84;
                            drawImageClipped(sprites[12], standX, 660, 0, 98, 84, 21);
                            drawImageClipped(sprites[12], standX, 661, 0, animOffset, 84, 14);
                        }
                    }

                    // The penalty-area markings are drawn only when the 240x280 view overlaps the
                    // region around the origin, which avoids clipped drawing calls far from the
                    // centre.
                    if (cameraPos[2] + 240 > -120 && cameraPos[2] < 120) {
                        if (cameraPos[6] + 280 > -140 && cameraPos[6] < 140) {
                            int baseX = -121;
                            int baseY = -81;

                            // Each record in lineOffsets is 8 shorts wide (i << 3) and only the
                            // first six are used: x offset, y offset, source x, source y, width
                            // and height.
                            for (int i = 0; i < 8; ++i) {
                                drawImageClipped(sprites[11], baseX + lineOffsets[0 + (i << 3) + 0], baseY + lineOffsets[0 + (i << 3) + 1], lineOffsets[0 + (i << 3) + 2], lineOffsets[0 + (i << 3) + 3], lineOffsets[0 + (i << 3) + 4], lineOffsets[0 + (i << 3) + 5]);
                            }
                        }

                        if (-(halfHeight - clipSmall) - 5 < cameraPos[6] + 280 && cameraPos[6] < -(halfHeight - clipMedium) + 42) {
                            int baseX = -121;
                            int baseY = -(halfHeight - clipSmall) - 101 + 42;

                            // Records 5..7 and 2..4 are redrawn, shifted to the near and far ends,
                            // when the camera is close to those ends, so the same shapes serve
                            // both goal areas.
                            for (int i = 5; i < 8; ++i) {
                                drawImageClipped(sprites[11], baseX + lineOffsets[0 + (i << 3) + 0], baseY + lineOffsets[0 + (i << 3) + 1], lineOffsets[0 + (i << 3) + 2], lineOffsets[0 + (i << 3) + 3], lineOffsets[0 + (i << 3) + 4], lineOffsets[0 + (i << 3) + 5]);
                            }
                        }

                        if (halfHeight - clipMedium - 40 < cameraPos[6] + 280 && cameraPos[6] < halfHeight - clipSmall + 5) {
                            int baseX = -121;
                            int baseY = halfHeight - clipSmall - 101;

                            for (int i = 2; i < 5; ++i) {
                                drawImageClipped(sprites[11], baseX + lineOffsets[0 + (i << 3) + 0], baseY + lineOffsets[0 + (i << 3) + 1], lineOffsets[0 + (i << 3) + 2], lineOffsets[0 + (i << 3) + 3], lineOffsets[0 + (i << 3) + 4], lineOffsets[0 + (i << 3) + 5]);
                            }
                        }
                    }

                    // cameraX and cameraY are fixed-point values; shifting right by 10 turns them
                    // into pixels, 1024 units per pixel.
                    drawImageClipped(sprites[15], (cameraX >> 10) - 1 - 3, (cameraY >> 10) - 1, 12, 3, 7, 3);
                    drawImageClipped(sprites[14], -62, -halfHeight - 62 + 36, 9, 111, 124, 11);

                    // This first pass over all 31 draw-order slots draws only the under-actor
                    // layers, a highlight and a shadow frame, so every player's sprite in the
                    // second pass lands on top of them.
                    for (int i = 0; i < 31; ++i) {
                        int actor = drawOrder[i];
                        if (actor < 24) {
                            // The highlight is drawn only for the actor held in actorState[4], and
                            // only once gameMode is 14 or higher. The source row switches to 16
                            // when actorState[6] is non-negative.
                            if (14 <= gameMode && actor == actorState[4]) {
                                int srcY = 0;
                                int srcX = 56 + animPhase % 2 * 32;
                                if (0 <= actorState[6]) {
                                    srcY = 16;
                                }

                                drawImageClipped(sprites[13], screenX[actor] - 16, channelPriority[actor] - 6, 0 + srcX, 0 + srcY, 32, 16);
                            }

                            // The frame column is cellTable[actor][frameIndex[actor]] % 3, so only
                            // three 32-pixel-wide columns of sprites[15] are ever used here.
                            drawImageClipped(sprites[15], screenX[actor] - 8, channelPriority[actor], 0 + 32 * (cellTable[actor][frameIndex[actor]] % 3), 0, 32, 10);
                        }
                    }

                    if (14 <= gameMode && 0 <= actorState[4]) {
                        // Positions in posX and posY are also 10-bit fixed point, so the shift
                        // converts them to pixels before the camera offset is subtracted.
                        drawTrail(actorState[0], (posX[actorState[4]] >> 10) - cameraPos[2] - 1, (posY[actorState[4]] >> 10) - cameraPos[6] - 1);
                    }

                    for (int i = 0; i < 31; ++i) {
                        int actor = drawOrder[i];
                        if (actor < 24) {
                            // The power bar above the actor in actorState[4] grows with
                            // actorState[2] and is capped at 20 pixels to match the 20-pixel
                            // background; it turns red while hitFlags[0] is set.
                            if (actor == actorState[4] && 2 < actorState[2]) {
                                graphics.setColor(rgb(161, 196, 146));
                                graphics.fillRect(screenX[actor] - cameraPos[2] - 10, channelPriority[actor] - cameraPos[6] - 35, 20, 3);
                                int barColor = colorOrange;
                                if (hitFlags[0]) {
                                    barColor = colorRed;
                                }

                                graphics.setColor(barColor);
                                int barLength = actorState[2];
                                if (barLength > 20) {
                                    barLength = 20;
                                }

                                graphics.fillRect(screenX[actor] - cameraPos[2] - 10, channelPriority[actor] - cameraPos[6] - 35, barLength, 3);
                            }

                            // Actors 0 and 12 (actor % 12 == 0) get style 2, the rest of 0..11 get
                            // style 0 and 12..23 get style 1, which splits the two sides and marks
                            // one special player on each.
                            if (actor % 12 == 0) {
                                drawSpriteEntry(actor, screenX[actor], channelPriority[actor], 2);
                            } else if (actor < 12) {
                                drawSpriteEntry(actor, screenX[actor], channelPriority[actor], 0);
                            } else {
                                drawSpriteEntry(actor, screenX[actor], channelPriority[actor], 1);
                            }
                        } else if (actor == 24) {
                            if (gameMode != 7) {
                                if (gameMode != 17) {
                                    // Actor 24 is the ball slot. In every mode except 7 and 17 its
                                    // indicator is drawn here in draw order; mode 17 draws it
                                    // after the loop instead.
                                    drawIndicator(frameData[1536] % 4, screenX[24], channelPriority[24], aimBiasLevel);
                                }
                            } else {
                                // In mode 7, lastSide decides whether the indicator goes under the
                                // trail (0) or over it (greater than 0); a negative lastSide draws
                                // it in neither place.
                                if (lastSide == 0) {
                                    drawIndicator(frameData[1536] % 4, screenX[24], channelPriority[24], aimBiasLevel);
                                }

                                // The trail runs backward from innerPhase down to scrollPos + 1
                                // and joins each point to the one before it. mapOffsets maps each
                                // segment to a slot, and fieldBuffer keeps x at 6600+, y at 6700+
                                // and height at 6800+ for that slot. innerPhase is never changed
                                // in this method, so the loop draws nothing unless something else
                                // sets it.
                                for (int segment = this.innerPhase; segment >= scrollPos + 1; --segment) {
                                    int fromX = fieldBuffer[6600 + mapOffsets[segment]] - cameraPos[2];
                                    int fromY = fieldBuffer[6700 + mapOffsets[segment]] - cameraPos[6] - fieldBuffer[6800 + mapOffsets[segment]] - ballRadius / 4;
                                    int toX = fieldBuffer[6600 + mapOffsets[segment - 1]] - cameraPos[2];
                                    int toY = fieldBuffer[6700 + mapOffsets[segment - 1]] - cameraPos[6] - fieldBuffer[6800 + mapOffsets[segment - 1]] - ballRadius / 4;

                                    // Each segment is drawn as parallel lines one pixel apart, one
                                    // line per trail colour, with the colour order rotated by
                                    // innerPhase.
                                    for (int stripe = 0; stripe < trailColors.length; ++stripe) {
                                        graphics.setColor(trailColors[(stripe + this.innerPhase) % trailColors.length]);
                                        graphics.drawLine(fromX + stripe - 3, fromY, toX + stripe - 3, toY);
                                    }
                                }

                                if (0 < lastSide) {
                                    drawIndicator(frameData[1536] % 4, screenX[24], channelPriority[24], aimBiasLevel);
                                }
                            }
                        } else if (actor == 26) {
                            // Actors 25..30 stand for goal and post pieces. They sit in the draw
                            // order so that players can pass in front of or behind them.
                            drawImageClipped(sprites[14], -71, -halfHeight - 62, 0, 0, 18, 62);
                            drawImageClipped(sprites[14], 53, -halfHeight - 62, 124, 0, 18, 62);
                        } else if (actor == 27) {
                            drawImageClipped(sprites[14], -71, halfHeight - 26, 0, 63, 18, 59);
                            drawImageClipped(sprites[14], 53, halfHeight - 26, 124, 63, 18, 59);
                        } else if (actor == 25) {
                            drawImageClipped(sprites[14], -61, -halfHeight - 62, 10, 0, 122, 62);
                        } else if (actor == 28) {
                            drawImageClipped(sprites[14], -61, halfHeight - 26, 10, 63, 122, 59);
                        } else if (actor == 29) {
                            drawImageClipped(sprites[11], -halfWidth - 2 - 3, -halfHeight - 24 + 1 - 3, 132, 76, 10, 28);
                            drawImageClipped(sprites[11], halfWidth - 2 - 1, -halfHeight - 24 + 1 - 3, 132, 76, 10, 28);
                        } else if (actor == 30) {
                            drawImageClipped(sprites[11], -halfWidth - 2 - 3, halfHeight - 24 + 4, 132, 76, 10, 28);
                            drawImageClipped(sprites[11], halfWidth - 2 - 1, halfHeight - 24 + 4, 132, 76, 10, 28);
                        }
                    }

                    // In mode 17 the ball marker is drawn last, 11 pixels higher and nudged one
                    // pixel toward its side of centre, so it stays on top of everything.
                    if (gameMode == 17) {
                        if (0 < screenX[24]) {
                            drawIndicator(0, screenX[24] + 1, channelPriority[24] - 11, aimBiasLevel);
                        } else {
                            drawIndicator(0, screenX[24] - 1, channelPriority[24] - 11, aimBiasLevel);
                        }
                    }

                    if (gameMode == 7) {
                        drawImageRegion(graphics, sprites[13], 188, 3, 0, 64, 52, 13);
                        if (animPhase % 2 == 0) {
                            drawImageRegion(graphics, sprites[13], 200, 4, 88, 52, 32, 12);
                        }
                    }

                    if (gameMode == 15) {
                        drawImageRegion(graphics, sprites[13], 0, 3, 80, 64, 40, 13);
                        // computePower's result is shown as minutes and seconds here. Example: 135
                        // gives 2 and 15.
                        int value = computePower();
                        int minutes = value / 60;
                        int seconds = value % 60;
                        drawDigits(minutes, 5, 5, 96, 0);
                        drawDigits(seconds, 22, 5, 96, 0);
                        // The colon blinks: it is shown for 3 of every 5 blinkTick values.
                        if (blinkTick % 5 < 3) {
                            drawImageRegion(graphics, sprites[4], 16, 5, 174, 0, 6, 12);
                        }
                    }

                    if (14 <= gameMode) {
                        drawImageRegion(graphics, sprites[13], 174, 3, 0, 64, 66, 13);
                        graphics.setColor(colorLightYellow);
                        graphics.fillRect(206, 9, 3, 2);
                        // state[23] selects a pair of team slots. state[24 + 2*n] is the home team
                        // and state[25 + 2*n] is the away team, while state[38] and state[39] hold
                        // the two scores.
                        drawBadge(state[24 + state[23] * 2], 178, 5, 0);
                        drawBadge(state[25 + state[23] * 2], 226, 5, 0);
                        drawDigits(state[38], 194, 5, 96, -1);
                        drawDigits(state[39], 212, 5, 96, -1);
                        // The minimap is drawn only while state[21] is 0. Pitch coordinates are
                        // scaled down 20 times around (217, 189), so x = 400 maps to 20 pixels
                        // right of that point.
                        if (state[21] == 0) {
                            int mapX = 217;
                            int mapY = 189;
                            drawImageRegion(graphics, sprites[13], mapX - 20 - 1, mapY - 30 - 1, 0, 0, 44, 64);

                            for (int i = 0; i < 11; ++i) {
                                int player = i + 12;
                                // Players with |x| of 430 or more, meaning off the pitch, are left
                                // off the minimap.
                                if (absValue(screenX[player]) < 430) {
                                    drawImageRegion(graphics, sprites[13], mapX + screenX[player] / 20 - 2, mapY + channelPriority[player] / 20 - 1, 44, 0, 6, 6);
                                }
                            }

                            for (int i = 0; i < 11; ++i) {
                                int player = i;
                                if (absValue(screenX[player]) < 430) {
                                    drawImageRegion(graphics, sprites[13], mapX + screenX[player] / 20 - 2, mapY + channelPriority[player] / 20 - 1, 50, 0, 6, 6);
                                }
                            }

                            drawImageRegion(graphics, sprites[13], mapX + screenX[24] / 20 - 2, mapY + channelPriority[24] / 20 - 2, 44, 18, 6, 6);
                            // A negative actorState[6] marks the single actor in actorState[4]
                            // with one icon. Otherwise both actorState[4] and actorState[6] get
                            // the other icon, so actorState[6] must then be a valid actor index.
                            if (0 > actorState[6]) {
                                drawImageRegion(graphics, sprites[13], mapX + screenX[actorState[4]] / 20 - 2, mapY + channelPriority[actorState[4]] / 20 - 1, 50, 12, 6, 6);
                            } else {
                                drawImageRegion(graphics, sprites[13], mapX + screenX[actorState[4]] / 20 - 2, mapY + channelPriority[actorState[4]] / 20 - 1, 50, 6, 6, 6);
                                drawImageRegion(graphics, sprites[13], mapX + screenX[actorState[6]] / 20 - 2, mapY + channelPriority[actorState[6]] / 20 - 1, 50, 6, 6, 6);
                            }

                            graphics.setColor(colorWhite);
                            graphics.drawRect(mapX + cameraPos[2] / 20 - 1, mapY + cameraPos[6] / 20 - 1, 12, 12);
                        }
                    }

                    // A negative messageIndex hides the banner; any other value must be a valid
                    // index into eventTexts (0..6).
                    if (messageIndex >= 0) {
                        int textX = 120;
                        int textY = messageY;
                        fillPanel(6, 0, textY - 2, 240, fontHeight + 4);
                        drawOutlinedText(eventTexts[messageIndex], textX, textY, blackColor, colorWhite, 17, graphics);
                    }
                } catch (Exception ignored) {
                }
            }

            if ((dirtyFlags & 0x10) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 6, 240, 94);
                // Same scroll trick as the pitch: adding 600 keeps the modulo non-negative while
                // animPhase stays at -600 or above, giving an offset in 0..59 for the two-part
                // tiled background.
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 100, 0 + offset, 0, 180 - offset + 60, 180);
                drawImageRegion(graphics, sprites[6], 180 - offset, 100, 0, 0, offset + 60, 180);
                drawImageRegion(graphics, sprites[8], 0, 0, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 274, 0, 48, 240, 6);
                drawImage(graphics, sprites[7], 44, 20);
                drawOutlinedText("\u63095\u5f00\u59cb", 120, 160, blackColor, colorWhite, 17, graphics);
            }

            // 832 combines bits 0x40, 0x100 and 0x200, so any of those three screens draws this
            // team-selection view.
            if ((dirtyFlags & 832) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 24, 240, 82);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 106, 0 + offset, 0, 180 - offset + 60, 149);
                drawImageRegion(graphics, sprites[6], 180 - offset, 106, 0, 0, offset + 60, 149);
                drawImageRegion(graphics, sprites[8], 0, 19, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 255, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 96, 2, 86 * state[23] + 10, 0, 48, 16);
                graphics.setColor(colorLightGreen);
                graphics.fillRect(72, 161, 96, 12);
                drawImageRegion(graphics, sprites[4], 114, 163, 152, 48, 15, 10);
                drawSpriteFrame(animPhase % 6, 90, 170, 128, 0);
                drawFieldPlayers(state[24 + state[23] * 2], 8, 120);
                drawBadge(state[24 + state[23] * 2], 84, 122, 1);
                // The away side shows a placeholder image only when state[23] is 0 or less and
                // phase is not 4; otherwise the away team's players and badge are drawn.
                if (0 >= state[23] && phase != 4) {
                    drawImageRegion(graphics, sprites[8], 168, 120, 176, 56, 64, 88);
                } else {
                    drawSpriteFrame((animPhase + 3) % 6, 152, 170, 128, 1);
                    drawFieldPlayers(state[25 + state[23] * 2], 168, 120);
                    drawBadge(state[25 + state[23] * 2], 112, 198, 1);
                }

                fillPanel(0, 0, 31, 240, 81);
                if (phase < 4) {
                    for (int team = 0; team < 8; ++team) {
                        // Eight badges are laid out as four rows of two columns, 96 pixels apart,
                        // each row shifted 4 pixels right and 16 pixels down. Example: team 5 is
                        // at (128, 74).
                        int itemX = team / 2 * 4 + team % 2 * 96 + 24;
                        int itemY = team / 2 * 16 + 42;
                        drawBadge(team, itemX, itemY, 1);
                        if (team == state[24 + state[23] * 2]) {
                            // An even phase animates the home cursor and an odd phase the away
                            // cursor, so phase parity tells which side is choosing.
                            if (phase % 2 == 0) {
                                graphics.setColor(palette[animPhase % 4]);
                                graphics.fillRect(itemX - 3, itemY + 11, 52, 2);
                                drawImageRegion(graphics, sprites[8], itemX - 16 + 1, itemY + 5, 0 + animPhase % 4 * 16 + 1, 144, 15, 8);
                            }

                            drawImageRegion(graphics, sprites[4], itemX - 17 + 2, itemY - 1, 148, 36, 12, 12);
                        }

                        // The away cursor appears only when state[23] is greater than 0.
                        if (team == state[25 + state[23] * 2] && 0 < state[23]) {
                            if (phase % 2 == 1) {
                                graphics.setColor(palette[animPhase % 4]);
                                graphics.fillRect(itemX - 3, itemY + 11, 52, 2);
                                drawImageRegion(graphics, sprites[8], itemX - 17 + 38 - 5 + 30, itemY + 5, 0 + animPhase % 4 * 16, 136, 15, 8);
                            }

                            drawImageRegion(graphics, sprites[4], itemX - 17 - 2 + 38 + 30, itemY - 1, 136, 36, 12, 12);
                        }
                    }

                    drawImageRegion(graphics, sprites[8], 99, 267, 6, 83 + phase % 2 * 12, 42, 12);
                } else {
                    int startColor = colorWhite;
                    int kitColor = colorWhite;
                    int textY = 42;
                    if (state[23] == 0) {
                        drawImageRegion(graphics, sprites[8], 0, 26, 64, 142, 44, 18);
                        drawImageRegion(graphics, sprites[8], 1, 30, state[29] * 14, 75, 14, 8);
                        drawImageRegion(graphics, sprites[8], 14, 30, 110, 75, 9, 8);
                    }

                    // state[28] chooses which of the two entries is highlighted in orange: 0 is
                    // the first entry, anything else the second.
                    if (state[28] == 0) {
                        startColor = colorOrange;
                    } else {
                        kitColor = colorOrange;
                    }

                    drawOutlinedText("\u5f00\u59cb\u6bd4\u8d5b", 120, textY, blackColor, startColor, 17, graphics);
                    drawOutlinedText("\u66f4\u6362\u961f\u670d", 120, textY + fontHeight + 6, blackColor, kitColor, 17, graphics);
                }
            }

            if ((dirtyFlags & 2048) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                drawCenteredText(GameConstants.texts[6], colorWhite, colorGray, 114, 1);
            }

            if ((dirtyFlags & 268435456) != 0) {
                graphics.setColor(rgb(192, 192, 192));
                // The y expression simplifies to 280 - 2 * (fontHeight + 2) - 5, which places the
                // box two text lines above the bottom edge.
                graphics.fillRoundRect((240 - dialogWidth) / 2 - 2, 280 - 6 * (fontHeight + 2) + 4 * (fontHeight + 2) - 5, dialogWidth - 1 + 4, fontHeight + 10, 16, 16);
                if (dialogLines != null) {
                    // Each line is drawn at the same y, so with more than one line they overlap,
                    // since i is not used in the position.
                    for (int i = 0; i < dialogLines.length; ++i) {
                        drawCenteredText(dialogLines[i], rgb(16, 49, 16), rgb(16, 49, 16), 280 - 6 * (fontHeight + 2) + 4 * (fontHeight + 2) - scrollOffset + fontHeight, 0);
                    }
                }

                if (dialogState == 0) {
                    drawText(graphics, dialogTitle, (240 - font2.stringWidth(dialogTitle)) / 2, dialogHeight + dialogLineGap + 4);
                }
            }

            if ((dirtyFlags & 32768) != 0) {
                // In splash mode the image chosen by gameController.imageIndex is centred.
                // sprites[1 + imageIndex] must be loaded; otherwise the exception is caught by the
                // outer handler.
                if (GameController.splashMode) {
                    graphics.setColor(rgb(50, 50, 50));
                    graphics.fillRect(0, 0, 240, dialogHeight);
                    drawImage(graphics, sprites[1 + gameController.imageIndex], 240 - sprites[1 + gameController.imageIndex].getWidth() >> 1, 280 - sprites[1 + gameController.imageIndex].getHeight() >> 1);
                } else {
                    graphics.setColor(colorBackground);
                    graphics.fillRect(0, 0, 240, 280);
                    graphics.setColor(colorWhite);
                    graphics.fillRect(0, 6, 240, 94);
                    int offset = (animPhase + 600) % 60;
                    drawImageRegion(graphics, sprites[6], 0, 100, 0 + offset, 0, 180 - offset + 60, 180);
                    drawImageRegion(graphics, sprites[6], 180 - offset, 100, 0, 0, offset + 60, 180);
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(0, 0, 240, 6);
                    graphics.fillRect(0, 274, 240, 6);
                    drawOutlinedText(gameController.title, 120, 38, blackColor, colorWhite, 17, graphics);
                    gameController.draw(graphics);
                }
            }

            if ((dirtyFlags & 1024) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 6, 240, 94);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 94, 0 + offset, 0, 180 - offset + 60, 180);
                drawImageRegion(graphics, sprites[6], 180 - offset, 94, 0, 0, offset + 60, 180);
                drawImage(graphics, sprites[7], 44, 20);
                drawImageRegion(graphics, sprites[8], 0, 0, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 274, 0, 48, 240, 6);
                if (finished) {
                    drawOptions(graphics);
                } else {
                    drawMenu(graphics);
                }
            }

            // 7340032 combines bits 0x100000, 0x200000 and 0x400000, the result screens. Bit
            // 0x400000 takes the branch that shows sprites[9] instead of the score table.
            if ((dirtyFlags & 7340032) != 0) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 240, 280);
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 24, 240, 86);
                int offset = (animPhase + 600) % 60;
                drawImageRegion(graphics, sprites[6], 0, 75, 0 + offset, 0, 180 - offset + 60, 180);
                drawImageRegion(graphics, sprites[6], 180 - offset, 75, 0, 0, offset + 60, 180);
                drawImageRegion(graphics, sprites[8], 0, 19, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 0, 255, 0, 48, 240, 6);
                drawImageRegion(graphics, sprites[8], 96, 2, 86 * state[23] + 10, 0, 48, 16);
                if ((dirtyFlags & 4194304) == 0) {
                    fillPanel(0, 0, 71, 240, 100);
                    drawBadge(state[24 + state[23] * 2], 44, 92, 3);
                    drawBadge(state[25 + state[23] * 2], 172, 92, 3);
                    drawNumber(state[38], 89, 87);
                    drawNumber(state[39], 141, 87);
                    drawImageRegion(graphics, sprites[4], 114, 87, 120, 36, 12, 24);

                    // Each option row reads a pair of values at state[40 + 2*i] and state[41 +
                    // 2*i], so optionCount must keep 41 + 2 * (optionCount - 1) inside the
                    // 64-entry state array, which means optionCount is at most 12.
                    for (int i = 0; i < optionCount; ++i) {
                        drawImageRegion(graphics, sprites[8], 113, 121 + i * 10, i * 14, 75, 14, 8);
                        drawDigits(state[40 + i * 2], 101, 120 + i * 10, 0, -1);
                        drawDigits(state[41 + i * 2], 130, 120 + i * 10, 0, -1);
                    }

                    if ((dirtyFlags & 2097152) != 0) {
                        drawImageRegion(graphics, sprites[8], 84, 43, 0, 54, 72, 21);
                        if (showHint && state[23] == 0) {
                            drawImageRegion(graphics, sprites[8], 64, 144, 0, 120, 176, 16);
                            drawImageRegion(graphics, sprites[8], 0, 144, 112, 120, 64, 16);
                        }
                    } else {
                        drawImageRegion(graphics, sprites[8], 76, 43, 72, 54, 88, 21);
                    }
                } else {
                    drawImageRegion(graphics, sprites[8], 84, 43, 0, 54, 72, 21);
                    if (sprites[9] != null) {
                        drawImage(graphics, sprites[9], 0, 76);
                    }
                }
            }

            if ((dirtyFlags & 33554432) != 0) {
                fillPanel(6, 0, 206, 240, 34);
                drawBadge(state[24 + state[23] * 2], 64, 210, 2);
                drawBadge(state[25 + state[23] * 2], 152, 210, 2);
                drawImageRegion(graphics, sprites[4], 113, 218, 152, 48, 15, 9);
            }

            if ((dirtyFlags & 67108864) != 0) {
                fillPanel(6, 0, 168, 240, 46);
                drawBadge(state[24 + state[23] * 2], 44, 180, 3);
                drawBadge(state[25 + state[23] * 2], 172, 180, 3);
                drawNumber(state[38], 89, 175);
                drawNumber(state[39], 141, 175);
                drawImageRegion(graphics, sprites[4], 114, 175, 120, 36, 12, 24);
            }
        } catch (Exception ignored) {
        }

        if (pendingRedraw) {
            pendingRedraw = false;
        }

        // The last non-empty set of flags is kept in lastDirtyFlags, so the screen that was just
        // drawn can be found after dirtyFlags is cleared.
        if (dirtyFlags != 0) {
            lastDirtyFlags = dirtyFlags;
        }

        dirtyFlags = 0;
        // serviceRepaints blocks until the paint has run, so the off-screen buffer is shown before
        // the next frame starts changing it.
        this.repaint();
        this.serviceRepaints();
    }


    static {
        blackColor = rgb(0, 0, 0);
        colorWhite = rgb(255, 255, 255);
        colorRed = rgb(255, 0, 0);
        colorGray = rgb(128, 128, 128);
        colorOrange = rgb(255, 155, 55);
        colorBackground = rgb(9, 3, 5);
        colorLightGreen = rgb(220, 255, 220);
        colorLightYellow = rgb(217, 255, 184);
        progressMax = 0;
        progressValue = 0;
        sprites = new Image[40];
        showHint = false;
        phase = 0;
        stage = -1;
        trailColors = new int[]{rgb(139, 112, 37), rgb(249, 135, 109), rgb(254, 255, 96), rgb(58, 249, 58), rgb(58, 189, 223), rgb(151, 73, 222)};
        cameraPos = new int[8];
        // frameData needs at least 1537 entries because frameData[1536] drives the ball indicator
        // frame.
        frameData = new int[2048];
        actorState = new int[14];
        hitFlags = new boolean[2];
        lastSide = 0;
        posX = new int[24];
        posY = new int[24];
        frameIndex = new int[24];
        // screenX and channelPriority hold 32 slots: 0..23 players, 24 the ball and 25..30 goal
        // pieces, all matching the values in drawOrder.
        screenX = new int[32];
        channelPriority = new int[32];
        drawOrder = new int[32];
        ballRadius = 8;
        clipSmall = 120;
        clipMedium = 180;
        halfWidth = 400;
        halfHeight = 600;
        animPhase = 0;
        animOffset = 0;
        cameraX = 0;
        cameraY = 0;
        aimBiasLevel = 0;
        ballState = new int[22];
        cellTable = new int[24][256];
        cooldown = new int[2];
        // fieldBuffer must cover index 6800 plus the largest value in mapOffsets, for the trail's
        // height lookups.
        fieldBuffer = new int[14400];
        mapOffsets = new int[100];
        messageY = 120;
    }
}
