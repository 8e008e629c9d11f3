import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameScreen extends BaseCanvas implements GameConstants, Runnable {
   static int counter;
   static int[] state = new int[64];
   static MIDlet midlet;
   static Font font;
   static int dirtyFlags;
   static final int PALE_COLOR = rgb(183, 186, 140);
   static final int OLIVE_COLOR = rgb(163, 162, 77);
   static int originX = 0;
   static Image[] sprites = new Image[40];
   static Image[] paletteImages = new Image[50];
   static boolean showHint = false;
   static boolean pendingReset = false;
   static int phase = 0;
   static int blinkPhase = 0;
   static byte[] imageData;
   static byte[] keyTable;
   static int[] slotLive = new int[9];
   static int[] cameraPos = new int[8];
   static int[] frameData = new int[2048];
   static int bonus = 0;
   static int frameCount2 = 0;
   static int[] hitX = new int[64];
   static int[] hitY = new int[64];
   static int hitIndex = 0;
   static int hitTotal = 0;
   static int[] actorState = new int[14];
   static boolean moveLocked;
   static boolean jumping;
   static boolean climbing;
   static boolean[] hitFlags = new boolean[2];
   static boolean[] hasTarget = {false, false};
   static int aimIndex = -1;
   static int lastSide = 0;
   static int[] posX = new int[24];
   static int[] posY = new int[24];
   static int[] channelMaxStep = new int[24];
   static int[] frameIndex = new int[24];
   static int[] channelLoopPoint = new int[24];
   static int[] screenX = new int[32];
   static int[] channelPriority = new int[32];
   static int[] drawOrder = new int[32];
   static int leadChannel = -1;
   static int opponentUnit = -1;
   static int halfHeight = 600;
   static int animPhase = 0;
   static int animOffset = 0;
   static int blinkTick;
   static int tickLimit;
   public static int optionCount;
   static int returnScreen;
   static int slotCount = 2;
   static int idleTicks;
   static int gameMode;
   static int level;
   static int cameraX = 0;
   static int cameraY = 0;
   static int status;
   static int[][] cellTable = new int[24][256];
   static final int[] baseEnvelope = new int[256];
   static int[] sideValues = new int[2];
   static int[][] homeSlots = new int[2][3];
   static int[] homeIdx = new int[2];
   static short[] formationData = new short[800];
   static int levelSeed;
   static int[] fieldBuffer = new int[14400];
   static int[] mapOffsets = new int[100];
   static int mapIndex = 0;
   static int mapLimit = 0;
   static int loopCount = 0;
   static int auxIndex;
   private int lastMapIndex = 0;
   static int waitCount = 0;
   static int clipWidth;
   static int lightLevel = 120;
   static int slideTimer = 0;
   static int messageIndex;
   static int lastKey2 = -1;
   static boolean showOverlay;
   static int menuTarget = -1;
   static int activeScreen = -1;
   static int menuAltArg1 = -1;
   static int menuAltArg2 = -1;
   static final String[] MENU_ITEMS = {"\u9526\u6807\u8d5b", "\u53cb\u8c0a\u8d5b", "\u7ee7\u7eed", "\u8bbe\u7f6e",
         "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"};
   static boolean hasSavedData;
   static boolean finished;
   static boolean fullscreen;
   GameController gameModel;

   /**
    * Screen state machine run once per tick: each case handles one screen, and most end by calling
    * setScreen with the next (or the same) screen so the loop re-enters here on the following
    * tick.
    */
   public void step(int screen) {
      switch (screen) {
         case 2304:
            sprites[0] = null;

            for (int slot = 1; slot < 9; slot++) {
               paletteImages[slot * 4 + 0] = null;
               paletteImages[slot * 4 + 1] = null;
               paletteImages[slot * 4 + 2] = null;
            }

            System.gc();
            loadSaveData(20, 44);
            dirtyFlags = 16;
            playSound(0, 0);
            this.setScreen(2305);
            this.clearKeys();
            fullscreen = true;
            showOverlay = true;
            break;
         case 2305: {
            this.selectCommands(7, 4);
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               // Toggles state[22] between 0 and 1; when it becomes 1 the four tracks are
               // restarted. The same toggle block recurs in most interactive screens so the key
               // works everywhere.
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }

               this.loadSaveData(20, 3);
            }

            // The mask 3145760 is tested as the confirm group throughout this method and 4194304
            // as the back key; keep these masks identical across cases.
            if ((keys & 3145760) != 0) {
               this.setMenuItems(true);
               this.setScreen(2318);
            } else if ((keys & 4194304) != 0) {
               showMessage("", messages[2], 1, font, 2334, 2304);
            } else {
               dirtyFlags = 16;
               this.setScreen(2305);
            }
            break;
         }
         case 2306:
         case 2307: {
            // phase picks which of state[24..27] the arrow keys edit: state[23]*2 selects the pair
            // and screen-2306 the member, so with state[23]=1 on screen 2307 phase is 3 and
            // state[27] is edited.
            phase = screen - 2306 + state[23] * 2;
            this.selectCommands(2, 3);
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            if ((keys & 3145760) != 0) {
               if (state[23] == 0) {
                  int count = 0;

                  // Builds the opponent list in state[30..] from the nine entries of imageData,
                  // skipping the one equal to state[24]; entries land packed from state[30] in the
                  // order found.
                  for (int team = 0; team < 9; team++) {
                     if (state[24] != imageData[team]) {
                        state[30 + count] = imageData[team];
                        count++;
                     }
                  }

                  this.setScreen(2308);
               } else if (screen == 2306) {
                  this.setScreen(2307);
                  this.loadInstrument(1, state[27]);
               } else {
                  state[28] = 0;
                  state[51] = 0;
                  this.setScreen(2309);
               }
            } else if ((keys & 4194304) != 0) {
               if (screen == 2306) {
                  this.setScreen(2318);
               } else {
                  this.setScreen(2306);
               }
            } else {
               if ((keys & 131076) != 0) {
                  state[24 + phase] -= 2;
               } else if ((keys & 524544) != 0) {
                  state[24 + phase] += 2;
               } else if ((keys & 65552) != 0) {
                  state[24 + phase]--;
               } else if ((keys & 262208) != 0) {
                  state[24 + phase]++;
               }

               // Adds 8 until the value is non-negative before taking % 8, because Java's % keeps
               // the sign of the dividend: -2 % 8 is -2, while after the loop -2 becomes 6.
               while (state[24 + phase] < 0) {
                  state[24 + phase] = state[24 + phase] + 8;
               }

               state[24 + phase] = state[24 + phase] % 8;
               // Image index is the selection times two, so each choice owns a pair of images
               // (0/1, 2/3 ...); state[52] caches the one loaded in slot 0 so it is reloaded only
               // when it changes.
               int homeImage = state[24 + state[23] * 2] * 2;
               if (homeImage != state[52]) {
                  this.loadPaletteImage(0, 16, homeImage);
                  state[52] = homeImage;
               }

               if (0 < state[23]) {
                  int awayImage = state[27] * 2;
                  if (awayImage != state[53]) {
                     this.loadPaletteImage(1, 16, awayImage);
                     state[53] = awayImage;
                  }
               }

               this.loadInstrument(phase % 2, state[24 + phase]);
               dirtyFlags = 64;
               this.setScreen(screen);
            }
            break;
         }
         case 2308:
            // A negative entry in the opponent list ends the run: the next screen is 2327 and
            // sprite 9 is loaded for it.
            if (state[30 + state[29]] < 0) {
               this.setScreen(2327);
               idleTicks = 0;
               this.loadImage(9, 9);
               System.gc();
               this.playSound(0, 12);
               this.clearKeys();
               break;
            }

            state[28] = 0;
            state[51] = 0;
            state[25] = state[30 + state[29]];
            this.loadInstrument(1, state[25]);
            // Rewrites screen and falls through into the 2309 handler on purpose, so the rest of
            // this tick runs as screen 2309.
            screen = 2309;
         case 2309:
         case 2310: {
            phase = 4;
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            if (screen == 2309) {
               // On 2309, confirming while state[28] is 1 flips state[51] between 0 and 1: the
               // pre-decrement drops 0 to -1, which is reset to 1, and 1 drops to 0.
               if (state[28] == 1 && (keys & 3145760) != 0 && --state[51] < 0) {
                  state[51] = 1;
               }

               blinkPhase = 0;
            } else {
               blinkPhase = 8;
            }

            if (screen == 2309 && state[23] == 0 && 0 < state[29]) {
               this.selectCommands(2, 3);
               if (keys == 4194304) {
                  hasSavedData = false;
                  this.setMenuItems(true);
                  this.setScreen(2318);
                  break;
               }
            } else {
               this.selectCommands(2, 3);
               if (keys == 4194304) {
                  if (screen == 2310) {
                     // Two setScreen calls in a row are used here and below; the order of the pair
                     // is kept as in the rest of the method (target screen first, then the loading
                     // screen 2312 or 2313).
                     this.setScreen(2316);
                     this.setScreen(2312);
                     pendingReset = true;
                  } else {
                     this.setScreen(2306);
                     this.loadSaveData(20, 3);
                  }
                  break;
               }
            }

            if ((keys & 131076) != 0) {
               state[28]--;
               if (state[28] < 0) {
                  state[28] = 1;
               }
            } else if ((keys & 524544) != 0) {
               state[28]++;
               if (state[28] > 1) {
                  state[28] = 0;
               }
            }

            // state[51] picks which image of each pair the home side uses and the away side gets
            // the other one; if keyTable says the two resolve to the same value, the away side
            // switches to the same parity as home instead.
            int homeImage = state[24 + state[23] * 2] * 2 + state[51];
            int awayImage = state[25 + state[23] * 2] * 2 + 1 - state[51];
            if (keyTable[homeImage] == keyTable[awayImage]) {
               awayImage = state[25 + state[23] * 2] * 2 + state[51];
            }

            if (homeImage != state[52]) {
               this.loadPaletteImage(0, 16, homeImage);
               state[52] = homeImage;
            }

            if (awayImage != state[53]) {
               this.loadPaletteImage(1, 16, awayImage);
               state[53] = awayImage;
            }

            if ((keys & 3145760) != 0 && state[28] == 0) {
               pendingReset = true;
               if (screen == 2310) {
                  this.setScreen(2316);
                  this.setScreen(2312);
               } else {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
                  this.setScreen(2314);
                  this.setScreen(2312);
               }
            } else {
               dirtyFlags = 256;
               this.setScreen(screen);
            }
            break;
         }
         case 2312:
            this.selectCommands(0, 1);
            dirtyFlags = 2048;
            this.renderFrame();

            // Sprites 6..9 are released before sprites 10..16 are loaded, calling gc between
            // releases, so both sets are never held in memory together; 2313 does the same in
            // reverse.
            for (int slot = 0; slot < 4; slot++) {
               sprites[6 + slot] = null;
               System.gc();
            }

            if (pendingReset) {
               this.loadSaveData(20, 3);
               pendingReset = false;
            }

            for (int slot = 0; slot < 7; slot++) {
               this.loadImage(10 + slot, 10 + slot);
            }

            this.clearKeys();
            hasSavedData = true;
            break;
         case 2313:
            dirtyFlags = 2048;
            this.selectCommands(0, 1);
            this.renderFrame();

            for (int slot = 0; slot < 7; slot++) {
               sprites[10 + slot] = null;
               System.gc();
            }

            for (int slot = 0; slot < 4; slot++) {
               this.loadImage(6 + slot, 6 + slot);
            }

            this.clearKeys();
            break;
         case 2314:
            dirtyFlags = 2048;

            for (int slot = 0; slot < 12; slot++) {
               state[38 + slot] = 0;
            }

            // Fixed entries beyond the 24 unit slots (25..30) hold offsets around ±halfHeight;
            // with halfHeight 600 they are ±680, -605/675 and ±605.
            channelPriority[26] = -(halfHeight + 80);
            channelPriority[27] = halfHeight + 80;
            channelPriority[25] = -(halfHeight + 10 - 5);
            channelPriority[28] = halfHeight + 80 - 5;
            channelPriority[29] = -(halfHeight + 5);
            channelPriority[30] = halfHeight + 5;
            optionCount = 0;

            // Slots 0..10 are the home side and 12..22 the away side; slot 11 and 23 are skipped
            // by the unit loops below (unit % 12 != 11). Each value is the first formationData
            // entry of that side's block (100 shorts per selection) plus a random 0..4 term from
            // randomInt(5).
            for (int player = 0; player < 11; player++) {
               channelMaxStep[player] = formationData[state[24 + state[23] * 2] * 100 + 0] + randomInt(5);
               channelMaxStep[player + 12] = formationData[state[25 + state[23] * 2] * 100 + 0] + randomInt(5);
            }

            for (int slot = 0; slot < 8; slot++) {
               // slotLive[slot] of zero loads all three palette images; positive loads only the
               // first two, negative only the third.
               if (0 <= slotLive[slot]) {
                  this.loadPaletteImage(slot * 4 + 0, 16 + slot, state[52]);
                  this.loadPaletteImage(slot * 4 + 1, 16 + slot, state[53]);
               }

               if (0 >= slotLive[slot]) {
                  this.loadPaletteImage(slot * 4 + 2, 16 + slot, 16);
               }
            }
         // 2314 falls through into 2315, so a full setup also runs this per-period reset; 2315
         // alone is used to start the next period without reloading images.
         case 2315:
            this.resetState(0, 0, 0);
            setMessage(-1);
            // Each period spans 900 ticks: with optionCount 1 the window is 900..1800.
            tickLimit = 900 * (optionCount + 1);
            blinkTick = 900 * optionCount;
            aimIndex = -1;
            this.assignChannels(0, 0);

            for (int slot = 0; slot < 4; slot++) {
               cameraPos[0 + slot] = -120;
               cameraPos[4 + slot] = -140;
            }

            actorState[0] = 192;
            gameMode = 0;
            this.playSound(3, 19);
            this.setScreen(2316);
            break;
         default:
            break;
         case 2316: {
            dirtyFlags = 4096;
            boolean wasLocked = moveLocked;
            int changed = 0;
            int heldKeys = this.getKeyMask();
            int keys = this.pollKey();
            int repeatKeys = this.updateRepeatKey(keys, 3);
            this.clearKeys();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            // Free camera mode, never enabled
            if (0 != 0) {
               this.updateFrame(keys);
               blinkTick = 0;
               if (0 <= messageIndex) {
                  slideTimer++;
                  lightLevel = (120 - clipWidth / 2 + lightLevel) / 2;
                  if (10 < slideTimer) {
                     setMessage(-1);
                  }
               }

               int moveX = cameraX;
               int moveY = cameraY;
               if ((keys & 2097152) != 0) {
                  this.setScreen(2310);
                  this.setScreen(2313);
                  this.clearKeys();
                  break;
               }

               if ((keys & 1048576) != 0) {
                  for (int unit = 0; unit < 24; unit++) {
                     if (unit % 12 != 11) {
                        channelLoopPoint[unit] = 0;
                     }
                  }
               }

               if ((keys & 131072) != 0) {
                  moveY -= 10240;
               }

               if ((keys & 524288) != 0) {
                  moveY += 10240;
               }

               if ((keys & 65536) != 0) {
                  moveX -= 10240;
               }

               if ((keys & 262144) != 0) {
                  moveX += 10240;
               }

               this.resetState(moveX, moveY, 0);
               actorState[4] = -1;
               actorState[5] = -1;

               for (int unit = 0; unit < 24; unit++) {
                  if (unit % 12 != 11) {
                     if (0 >= channelLoopPoint[unit]) {
                        this.setUnitTarget(unit, moveX, moveY);
                        buildVolumeEnvelope(unit);
                     }

                     this.updateChannel(unit);
                  }
               }
            } else if (gameMode == 7) {
               this.selectCommands(0, 5);
               lastMapIndex = mapIndex;

               for (int player = 0; player < 11; player++) {
                  // Playback reads a recorded frame: each unit owns a 600-int block in fieldBuffer
                  // (x at +0, y at +100, cell at +300, frame at +400, anim at +500) offset by
                  // mapOffsets[mapIndex]; block data for the view starts at 6600.
                  int offset = 600 * player + mapOffsets[mapIndex];
                  frameIndex[player] = fieldBuffer[400 + offset];
                  // Positions are stored in whole units and shifted left 10 into the fixed-point
                  // form used for posX/posY (1024 per unit); they are shifted back by >> 10 when
                  // drawn.
                  posX[player] = fieldBuffer[0 + offset] << 10;
                  posY[player] = fieldBuffer[100 + offset] << 10;
                  cellTable[player][frameIndex[player] + 0] = fieldBuffer[300 + offset];
                  frameIndex[player + 12] = 0;
                  int awayOffset = 600 * (player + 12) + mapOffsets[mapIndex];
                  frameIndex[player + 12] = fieldBuffer[400 + awayOffset];
                  posX[player + 12] = fieldBuffer[0 + awayOffset] << 10;
                  posY[player + 12] = fieldBuffer[100 + awayOffset] << 10;
                  cellTable[player + 12][frameIndex[player + 12] + 0] = fieldBuffer[300 + awayOffset];
               }

               animOffset = fieldBuffer[500 + mapOffsets[mapIndex]];
               this.resetState(
                  fieldBuffer[6600 + mapOffsets[mapIndex]] << 10, fieldBuffer[6700 + mapOffsets[mapIndex]] << 10, fieldBuffer[6800 + mapOffsets[mapIndex]]
               );
               frameData[1536] = fieldBuffer[6900 + mapOffsets[mapIndex]];
               // Any confirm or back key skips the replay: mode 2 resumes and the lead and
               // opponent channels are set to the side given by lastSide.
               if ((keys & 5242912) != 0) {
                  gameMode = 2;
                  this.playSound(0, 3);
                  this.resetState(0, 0, 0);
                  if (lastSide == 0) {
                     leadChannel = 22;
                     opponentUnit = 21;
                  } else {
                     leadChannel = 10;
                     opponentUnit = 9;
                  }

                  animOffset = 0;
                  animPhase = 0;
               }
            } else {
               moveLocked = false;
               if (gameMode == 15) {
                  int defaultShot = 1;
                  int shotType;
                  if (levelSeed != 10 && levelSeed != 12) {
                     if (cameraY <= 0) {
                        this.selectCommands(6, 9);
                        shotType = 1;
                     } else {
                        this.selectCommands(6, 11);
                        shotType = 3;
                     }
                  } else {
                     this.selectCommands(6, 10);
                     shotType = 2;
                  }

                  if ((heldKeys & 1048608) != 0) {
                     moveLocked = true;
                  }

                  if ((keys & 4194824) != 0) {
                     actorState[12] = shotType;
                     actorState[10] = 20;
                  }
               }

               this.updateFrame(keys);
               if (0 <= messageIndex) {
                  slideTimer++;
                  lightLevel = (120 - clipWidth / 2 + lightLevel) / 2;
                  if (10 < slideTimer) {
                     setMessage(-1);
                  }
               }

               int viewX = cameraX;
               int viewY = cameraY;
               int targetX;
               int targetY;
               if (hitIndex < hitTotal) {
                  targetX = hitX[hitIndex];
                  targetY = hitY[hitIndex];
               } else {
                  // Without queued hit points the target is the frame four ahead of bonus, capped
                  // at frameCount2; frameData holds x at 0.. and y at 256...
                  int frame = this.bonus + 4;
                  if (frame > this.frameCount2) {
                     frame = this.frameCount2;
                  }

                  targetX = this.frameData[0 + frame];
                  targetY = this.frameData[256 + frame];
               }

               int previousSelection = actorState[4];
               this.assignChannels(targetX, targetY);
               // Toggles the controlled unit between the first two homeSlots entries.
               if ((keys & 130) != 0 && (gameMode == 15 || 16 <= gameMode && 12 <= leadChannel)) {
                  if (0 < homeIdx[0]) {
                     homeIdx[0] = 0;
                  } else {
                     homeIdx[0] = 1;
                  }

                  actorState[4] = homeSlots[0][homeIdx[0]];
               }

               // A new controlled unit clears any hold, lock and charge so the previous unit's
               // action does not carry over.
               if (previousSelection != actorState[4]) {
                  changed = 1;
                  moveLocked = false;
                  wasLocked = false;
                  hitFlags[0] = false;
                  hasTarget[0] = false;
                  actorState[2] = 0;
                  if (actorState[4] == 0) {
                     actorState[0] = 0;
                  }
               }

               this.computeRanges();
               // Below mode 14 all player action state is reset every tick, so input can only act
               // from mode 14 upward.
               if (14 > gameMode) {
                  wasLocked = false;
                  moveLocked = wasLocked;
                  jumping = wasLocked;
                  climbing = wasLocked;

                  for (int side = 0; side < 2; side++) {
                     actorState[8 + side] = 0;
                     hitFlags[side] = false;
                     hasTarget[side] = false;
                     actorState[2 + side] = 0;
                  }
               } else {
                  actorState[0] = this.computeOffset(actorState[0], heldKeys, repeatKeys);
                  actorState[6] = this.findNearestChannel(actorState[4], 300);
               }

               if ((keys & 2097152) != 0) {
                  this.stopMusic();
                  this.setMenuItems(false);
                  this.setScreen(2318);
                  this.setScreen(2313);
                  this.clearKeys();
                  break;
               }

               if (gameMode == 15) {
                  this.updateTrack(1, targetX, targetY);
                  boolean holding = false;
                  climbing = false;
                  if (moveLocked) {
                     climbing = true;
                     if (!wasLocked) {
                        changed = 1;
                     }
                  } else if (0 < actorState[2]) {
                     holding = true;
                  }

                  if (changed != 0) {
                     actorState[12] = 0;
                     if (!moveLocked) {
                        actorState[8] = 0;
                     }

                     actorState[10] = 0;
                     actorState[2] = 0;
                  }

                  if (0 < actorState[12]) {
                     climbing = false;
                     holding = true;
                  }

                  // Holding the lock charges actorState[2] by 4 per tick up to 20, giving
                  // actorState[10] between 22 and 30; once the action counter actorState[8] passes
                  // actorState[10] the action ends and state resets.
                  if (climbing) {
                     actorState[2] += 4;
                     if (20 < actorState[2]) {
                        actorState[2] = 20;
                     }

                     actorState[10] = actorState[2] / 2 + 20;
                  }

                  if (actorState[10] < actorState[8]) {
                     actorState[12] = 0;
                     if (!moveLocked) {
                        actorState[8] = 0;
                     }

                     actorState[10] = 0;
                     actorState[2] = 0;
                  }

                  hasTarget[0] = false;
                  if (holding) {
                     hasTarget[0] = true;
                     hitFlags[0] = true;
                  } else {
                     hitFlags[0] = false;
                  }

                  actorState[8]++;
               }

               for (int unit = 0; unit < 24; unit++) {
                  if (unit % 12 != 11) {
                     // Units tied to an actorState selection are refreshed every tick; others
                     // count channelLoopPoint down and are retargeted only when it reaches zero or
                     // below.
                     if (unit != actorState[4] && unit != actorState[5] && unit != actorState[6] && unit != actorState[7]) {
                        channelLoopPoint[unit]--;
                     } else {
                        channelLoopPoint[unit] = 0;
                     }

                     if (0 >= channelLoopPoint[unit]) {
                        this.setUnitTarget(unit, targetX, targetY);
                        buildVolumeEnvelope(unit);
                     }

                     this.updateChannel(unit);
                  }
               }

               this.advanceFrame();
            }

            for (int player = 0; player < 12; player++) {
               screenX[player + 0] = posX[player] >> 10;
               channelPriority[player + 0] = posY[player] >> 10;
               screenX[player + 12] = posX[player + 12] >> 10;
               channelPriority[player + 12] = posY[player + 12] >> 10;
            }

            screenX[24] = cameraX >> 10;
            channelPriority[24] = cameraY >> 10;
            // Insertion sort of the draw order by screen y
            System.arraycopy(baseEnvelope, 0, drawOrder, 0, drawOrder.length - 1);
            int position = 0;

            for (int item = 0; item < drawOrder.length - 1; item++) {
               position = 0;

               while (position < item) {
                  // Inserts item before the first already placed entry with a larger
                  // channelPriority; equal values keep earlier items first, so ties keep index
                  // order.
                  if (channelPriority[drawOrder[position]] > channelPriority[item]) {
                     System.arraycopy(drawOrder, position, drawOrder, position + 1, item - position);
                     drawOrder[position] = item;
                     break;
                  }

                  position++;
               }

               if (position == item) {
                  drawOrder[position] = item;
               }
            }

            if (gameMode <= 1) {
               if (optionCount % 2 == 0) {
                  this.clampView(400, 0);
               } else {
                  this.clampView(-400, 0);
               }
            } else if (12 == gameMode) {
               // Divides aimIndex by 12 to get its side; aimIndex is set to -1 elsewhere, and -1 /
               // 12 is 0 in Java, so side 0 matches while no aim is set.
               if (lastSide == aimIndex / 12) {
                  this.clampView(posX[aimIndex] >> 10, posY[aimIndex] >> 10);
               }
            } else if (gameMode == 7) {
               cameraPos[2] = fieldBuffer[7000 + mapOffsets[mapIndex]];
               cameraPos[6] = fieldBuffer[7100 + mapOffsets[mapIndex]];
               // Replay advances one recorded frame per tick and wraps to 0 after mapLimit,
               // counting completed loops.
               mapIndex++;
               if (mapIndex > mapLimit) {
                  mapIndex = 0;
                  loopCount++;
               }
            } else {
               this.clampView(cameraX >> 10, cameraY >> 10);
            }

            if (gameMode == 15 || gameMode == 10 || gameMode == 11) {
               this.recordSample();
            }

            if (gameMode == 9) {
               // Mode 9 ends a period: after the second one the result screen opens, otherwise the
               // break screen 2324 follows and then 2315 starts the next period.
               optionCount++;
               if (1 < optionCount) {
                  this.setScreen(2326);
                  this.playSound(0, 6);
                  // With state[23] 0 the hint shows only when state[38] is less than state[39].
                  if (0 >= state[23] && state[38] >= state[39]) {
                     showHint = false;
                  } else {
                     showHint = true;
                  }

                  for (int slot = 1; slot < 9; slot++) {
                     paletteImages[slot * 4 + 0] = null;
                     paletteImages[slot * 4 + 1] = null;
                     paletteImages[slot * 4 + 2] = null;
                  }

                  System.gc();
               } else {
                  this.playSound(0, 0);
                  this.setScreen(2324);
               }

               this.setScreen(2313);
               break;
            }

            this.setScreen(2316);
            break;
         }
         case 2318:
            this.selectCommands(2, 3);
            this.setScreen(2319);
            break;
         case 2319: {
            int keys = this.pollKey();
            if (finished) {
               this.handleOptionKey(keys);
            } else {
               this.selectCommands(2, 3);
               if (this.handleInput(keys, screen)) {
                  break;
               }
            }

            dirtyFlags = 1024;
            this.setScreen(2319);
            break;
         }
         case 2324: {
            int keys = this.pollKey();
            this.selectCommands(5, 1);
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            if ((keys & 3145760) != 0) {
               this.setScreen(2315);
               this.setScreen(2312);
               this.clearKeys();
            } else {
               dirtyFlags = 1048576;
               this.setScreen(2324);
            }
            break;
         }
         case 2326: {
            if (showHint) {
               this.selectCommands(17, 1);
            } else {
               this.selectCommands(5, 1);
            }

            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            if ((keys & 3145760) != 0) {
               if (showHint) {
                  hasSavedData = false;
                  this.setScreen(2304);
                  if (state[23] == 0) {
                     state[29] = 0;
                  }
               } else {
                  // Equal state[38] and state[39] leave state[29] unchanged, so the same opponent
                  // is played again.
                  if (state[38] != state[39]) {
                     state[29]++;
                  }

                  this.setScreen(2308);
               }

               System.gc();
               this.loadSaveData(20, 44);
            } else {
               dirtyFlags = 2097152;
               this.setScreen(2326);
            }
            break;
         }
         case 2327: {
            if (80 < idleTicks) {
               this.selectCommands(0, 1);
            } else {
               this.selectCommands(17, 1);
            }

            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            // Input is ignored for the first 81 ticks on this screen so the result can't be
            // skipped by a held key.
            if (80 < idleTicks && (keys & 3145760) != 0) {
               this.setScreen(2304);
               sprites[9] = null;
               state[29] = 0;
               hasSavedData = false;
               System.gc();
            } else {
               idleTicks++;
               dirtyFlags = 4194304;
               this.setScreen(2327);
            }
            break;
         }
         case 2331:
            for (int slot = 1; slot < 4; slot++) {
               sprites[6 + slot] = null;
               System.gc();
            }

            if (sprites[1] == null) {
               for (int slot = 0; slot < slotCount; slot++) {
                  this.loadImage(1 + slot, 1 + slot);
               }

               System.gc();
            }

            gameModel = new GameController(this);
            this.clearKeys();
         // 2331 falls through so the controller gets its first update in the same tick it is
         // created.
         case 2332: {
            int keys = this.pollKey();
            if ((keys & 1024) != 0) {
               state[22] = (state[22] + 1) % 2;
               this.playSound(0, lastKey2);
               if (state[22] == 1) {
                  this.playTrack(0);
                  this.playTrack(1);
                  this.playTrack(2);
                  this.playTrack(3);
               }
            }

            if (GameController.stage == 1) {
               this.selectCommands(2, 3);
            } else {
               this.selectCommands(0, 3);
            }

            gameModel.update(keys);
            // Stage 4 ends the controller: its sprites are released and the model is disposed
            // before the reference is cleared.
            if (GameController.stage == 4) {
               this.selectCommands(2, 3);
               this.setScreen(returnScreen);
               this.setScreen(2313);

               for (int slot = 0; slot < slotCount; slot++) {
                  sprites[1 + slot] = null;
               }

               gameModel.dispose();
               gameModel = null;
               System.gc();
               break;
            }

            dirtyFlags = 32768;
            this.setScreen(2332);
            break;
         }
         case 2333: {
            dirtyFlags = 268435456;
            int keys = this.pollKey();
            if ((keys & 3145760) != 0) {
               this.setScreen(menuTarget);
            } else if ((keys & 4194304) != 0) {
               this.setScreen(activeScreen);
               this.selectCommands(menuAltArg1, menuAltArg2);
            } else {
               this.setScreen(2333);
            }
            break;
         }
         case 2334:
            this.setScreen(2335);
         // 2334 falls through so both exit screens end the MIDlet.
         case 2335:
            midlet.notifyDestroyed();
      }

      this.scheduleWait(80L);
      // animPhase cycles 0..59; during its first seven ticks animOffset advances 2 per tick,
      // wrapping at 84, except during replay, which sets animOffset from the recording.
      animPhase = animPhase % 60;
      if (animPhase < 7 && gameMode != 7) {
         animOffset += 2;
         if (84 <= animOffset) {
            animOffset = 0;
         }
      }

      animPhase++;
   }
}
