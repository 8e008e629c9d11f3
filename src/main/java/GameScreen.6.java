import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen extends BaseCanvas implements GameConstants, Runnable {
    static int frameCounter;
    static int[] state = new int[64];
    static int lastKey;
    static int repeatCount;
    static Graphics graphics;
    static Image backBuffer;
    static final int colorWhite = rgb(255, 255, 255);
    static final int colorBackground = rgb(9, 3, 5);
    static Image[] sprites = new Image[40];
    static Image[] paletteImages = new Image[50];
    static byte[][] paletteData = new byte[17][196];
    static int[] cameraPos = new int[8];
    static int bonus = 0;
    static int[] actorState = new int[14];
    static int[] posX = new int[24];
    static int[] posY = new int[24];
    static int[] speeds = new int[24];
    static int[] frameIndex = new int[24];
    static int[] rangeMin = new int[2];
    static int[] maxYBound = new int[2];
    static int[] screenX = new int[32];
    static int leadChannel = -1;
    static int cursorX = 0;
    static int cursorY = 0;
    static int clipSmall = 120;
    static int clipMedium = 180;
    static int clipLarge = 220;
    static int halfWidth = 400;
    static int halfHeight = 600;
    static int boundZ = 800;
    static int offsetX;
    static int offsetY;
    static int animOffset = 0;
    static int screenWidth;
    static int screenHeight;
    static int gameMode;
    static int frameCount;
    static int cameraX = 0;
    static int cameraY = 0;
    static int aimBiasLevel = 0;
    static int[][] cellTable = new int[24][256];
    static int[] cooldown = new int[2];
    static int[] fieldBuffer = new int[14400];
    static int sampleIndex;
    static int scrollPos;
    private int innerPhase = 0;
    static int introStep;
    static boolean showOverlay;
    static boolean fullscreen;

    // Finds the vertical extent of both teams: entries 0..10 and 12..22 of posY.
    static void updateBounds() {
        try {
            // Both teams are seeded from their last entry (10 and 22), and the loop covers 1..10
            // and 13..22, so entries 0 and 12 are never read.
            rangeMin[0] = maxYBound[0] = posY[10];
            rangeMin[1] = maxYBound[1] = posY[22];
            for (int i = 1; i < 11; i++) {
                if (posY[i] > maxYBound[0]) {
                    maxYBound[0] = posY[i];
                }
                if (posY[i] < rangeMin[0]) {
                    rangeMin[0] = posY[i];
                }
                // For the second team the comparisons are mirrored: maxYBound[1] keeps the
                // smallest y and rangeMin[1] the largest.
                if (posY[i + 12] < maxYBound[1]) {
                    maxYBound[1] = posY[i + 12];
                }
                if (posY[i + 12] > rangeMin[1]) {
                    rangeMin[1] = posY[i + 12];
                }
            }
        } catch (Exception e) {
        }
    }

    // Turns the angle (0..255) toward the pressed direction; unless turning is free,
    // the result stays within amplitude of the mode's base angle.
    private int computeMoveAngle(int angle, int keyState, int keyCode) {
        int delta = 8;
        int turn = 0;
        int baseAngle = 0;
        int amplitude = 0;
        int freeTurn = 0;
        switch (gameMode) {
            case 14:
            case 15:
            case 16:
                freeTurn = 1;
                delta = 16;
                break;
            case 17:
                if (12 <= leadChannel) {
                    freeTurn = 1;
                } else {
                    amplitude = 56;
                    if (0 < cursorX) {
                        baseAngle = 192;
                    } else {
                        baseAngle = 64;
                    }
                }
                break;
            case 18:
                if (12 <= leadChannel) {
                    freeTurn = 1;
                } else {
                    amplitude = 24;
                    if (0 < cursorX) {
                        if (0 < cursorY) {
                            baseAngle = 224;
                        } else {
                            baseAngle = 160;
                        }
                    } else if (0 < cursorY) {
                        baseAngle = 32;
                    } else {
                        baseAngle = 96;
                    }
                }
                break;
            case 19:
            case 20:
                if (12 <= leadChannel) {
                    freeTurn = 1;
                } else {
                    amplitude = 56;
                    baseAngle = computeAngle(2, cursorX, cursorY, 0, 0);
                }
                break;
            default:
                break;
        }

        // Only the free-turn modes 14 to 16 accept a single direct key that snaps the angle; other
        // modes steer only through keyState.
        if (gameMode != 14 && gameMode != 15 && gameMode != 16) {
            keyCode = 0;
        }

        if (keyCode == 131072 || keyCode == 4) {
            angle = 0;
        } else if (keyCode == 524288 || keyCode == 256) {
            angle = 128;
        } else if (keyCode == 65536 || keyCode == 16) {
            angle = 192;
        } else if (keyCode == 262144 || keyCode == 64) {
            angle = 64;
        } else if ((keyState & 0x20000) != 0 && (keyState & 0x40000) != 0
                || (keyState & 4) != 0 && (keyState & 0x40) != 0) {
            if (angle != 32 && (128 >= angle || angle >= 192)) {
                if (32 < angle && angle < 160) {
                    turn = -delta;
                } else if (angle < 32 || 160 < angle) {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x80000) != 0 && (keyState & 0x40000) != 0
                || (keyState & 0x100) != 0 && (keyState & 0x40) != 0) {
            if (angle != 96 && 192 >= angle && angle != 0) {
                if (96 < angle && angle < 224) {
                    turn = -delta;
                } else if (angle < 96 || 224 < angle) {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x10000) != 0 && (keyState & 0x80000) != 0
                || (keyState & 0x10) != 0 && (keyState & 0x100) != 0) {
            if (angle != 160 && (0 >= angle || angle >= 64)) {
                if (32 < angle && angle < 160) {
                    turn = delta;
                } else if (angle < 32 || 160 < angle) {
                    turn = -delta;
                }
            }
        } else if ((keyState & 0x20000) != 0 && (keyState & 0x10000) != 0
                || (keyState & 4) != 0 && (keyState & 0x10) != 0) {
            if (angle != 224 && (64 >= angle || angle >= 128)) {
                if (96 < angle && angle < 224) {
                    turn = delta;
                } else if (angle < 96 || 224 < angle) {
                    turn = -delta;
                }
            }
        } else if ((keyState & 0x20004) != 0) {
            if (angle != 0 && (96 >= angle || angle >= 160)) {
                if (angle < 128) {
                    turn = -delta;
                } else if (angle > 128) {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x80100) != 0) {
            if (angle != 128 && 224 >= angle && angle >= 32) {
                if (angle < 128) {
                    turn = delta;
                } else if (angle > 128) {
                    turn = -delta;
                }
            }
        } else if ((keyState & 0x40040) != 0) {
            if (angle != 64 && (160 >= angle || angle >= 224)) {
                if (64 < angle && angle < 192) {
                    turn = -delta;
                } else {
                    turn = delta;
                }
            }
        } else if ((keyState & 0x10010) != 0 && angle != 192 && (32 >= angle || angle >= 96)) {
            if (64 < angle && angle < 192) {
                turn = delta;
            } else {
                turn = -delta;
            }
        }

        int result;
        if (freeTurn != 0) {
            result = wrapAngle(angle + turn);
        } else {
            // Offset is the angle measured from the low edge of the allowed arc, so the arc
            // becomes 0..2*amplitude. For example, with base 64, amplitude 56, angle 100 and turn
            // +8: offset = 92+8 = 100, under the cap of 112, so the result is 100-56+64 = 108.
            int offset = wrapAngle(angle + amplitude - baseAngle) + turn;
            // Only the side the turn moves toward is clamped; an angle already outside the arc is
            // pulled back to an edge.
            if (turn < 0) {
                if (offset < 0) {
                    offset = 0;
                }
            } else if (amplitude * 2 < offset) {
                offset = amplitude * 2;
            }
            result = wrapAngle(offset - amplitude + baseAngle);
        }
        return result;
    }

    private int updateRepeatKey(int key, int limit) {
        int result = 0;

        // A key returns nonzero only when the same key arrives again after fewer than limit
        // key-free calls. Clearing lastKey on a match means a third press starts a new pair.
        if (key != 0) {
            if (lastKey == key) {
                if (repeatCount < limit) {
                    int temp = lastKey;
                    lastKey = 0;
                    result = temp;
                } else {
                    // The pause was too long, so the idle count restarts but the key stays armed
                    // as the first press.
                    repeatCount = 0;
                }
            } else {
                lastKey = key;
                repeatCount = 0;
            }
        } else {
            repeatCount++;
        }

        return result;
    }

    private static int classifyPosition(int absX, int absY) {
        int horizontal;
        // Coordinates are fixed point shifted by 10, so every bound is shifted the same way. The
        // result adds one horizontal code to one vertical code.
        if (absX < -(halfWidth + 3 << 10)) {
            horizontal = 768;
        } else if (halfWidth + 3 << 10 < absX) {
            horizontal = 1280;
        } else if (absX < -(clipLarge << 10)) {
            horizontal = 2;
        } else if (clipLarge << 10 < absX) {
            horizontal = 4;
        } else {
            horizontal = 1;
        }

        int vertical;
        if (halfHeight + 4 << 10 < absY) {
            vertical = 4352;
        } else if (absY < -(halfHeight + 4 << 10)) {
            vertical = 2304;
        } else if (halfHeight - clipMedium + 5 << 10 < absY) {
            vertical = 128;
        } else if (clipSmall << 10 < absY) {
            vertical = 64;
        } else if (absY < -(halfHeight - clipMedium + 5 << 10)) {
            vertical = 8;
        } else if (absY < -(clipSmall << 10)) {
            vertical = 16;
        } else {
            vertical = 32;
        }
        return horizontal + vertical;
    }

    static void clampView(int dirX, int dirY) {
        cameraPos[0] = dirX - 120;
        cameraPos[4] = dirY - 140;

        final int maxCameraAlign = 2;

        for (int i = 0; i < maxCameraAlign; i++) {
            int v4 = i - 1;
            // Two-stage smoothing. Pass i=0 averages slot 1 with the target in slot 0; pass i=1
            // averages slot 2 with the new slot 1. Slots 5 and 6 do the same from slot 4. The
            // camera therefore eases toward the target instead of jumping.
            cameraPos[2 + v4] += cameraPos[0 + i];
            cameraPos[2 + v4] >>= 1;
            cameraPos[6 + v4] += cameraPos[4 + i];
            cameraPos[6 + v4] >>= 1;
        }

        // With halfHeight 600 this margin is 460, so cameraPos[2] stays in -460..220.
        int horizontalMargin = halfHeight - 140;

        if (cameraPos[2] < -horizontalMargin) {
            cameraPos[2] = -horizontalMargin;
        }
        if (cameraPos[2] > horizontalMargin - 240) {
            cameraPos[2] = horizontalMargin - 240;
        }
        // With boundZ 800, cameraPos[6] stays in -672..398.
        if (cameraPos[6] < -(boundZ - 100 - 22 - 6)) {
            cameraPos[6] = -(boundZ - 100 - 22 - 6);
        }
        if (cameraPos[6] > boundZ - 100 - 22 - 280) {
            cameraPos[6] = boundZ - 100 - 22 - 280;
        }
    }

    static void recordSample() {
        // fieldBuffer is a ring of the last 100 samples. Each player owns 600 ints: five fields of
        // 100 slots at offsets 0, 100, 200, 300 and 400.
        int sampleSlot = sampleIndex % 100;

        for (int player = 0; player < 11; player++) {
            int base = 600 * player + sampleSlot;
            // Positions are stored in fixed point with 10 fraction bits; the shift keeps only the
            // whole units.
            fieldBuffer[base + 0] = posX[player] >> 10;
            fieldBuffer[base + 100] = posY[player] >> 10;
            fieldBuffer[base + 200] = speeds[player];
            fieldBuffer[base + 300] = cellTable[player][frameIndex[player] + 0];
            fieldBuffer[base + 400] = frameIndex[player];
            // The second team's block starts 7200 ints later. The 6600..7199 band between the two
            // blocks holds the scene-wide fields written below, so 14400 covers both halves
            // exactly.
            base += 7200;
            fieldBuffer[base + 0] = posX[player + 12] >> 10;
            fieldBuffer[base + 100] = posY[player + 12] >> 10;
            fieldBuffer[base + 200] = speeds[player + 12];
            fieldBuffer[base + 300] = cellTable[player + 12][frameIndex[player + 12] + 0];
            fieldBuffer[base + 400] = frameIndex[player + 12];
        }

        fieldBuffer[6600 + sampleSlot] = cameraX >> 10;
        fieldBuffer[6700 + sampleSlot] = cameraY >> 10;
        fieldBuffer[6800 + sampleSlot] = aimBiasLevel;
        fieldBuffer[6900 + sampleSlot] = bonus;
        fieldBuffer[7000 + sampleSlot] = cameraPos[2];
        fieldBuffer[7100 + sampleSlot] = cameraPos[6];
        // Offset 500 falls inside the first player's 600-int block, past its five player fields.
        fieldBuffer[500 + sampleSlot] = animOffset;
        ++sampleIndex;
    }

    private void saveProgress() {
        // -1 marks the frame counter before the state is written out.
        frameCounter = -1;
        loadSaveData(0, 20);
        reportStatus((Exception) null, 10);
    }

    private void loadImage(int index, int textIndex) {
        try {
            sprites[index] = Image.createImage(imagePaths[textIndex]);
        } catch (Exception errorException) {
            graphics.setColor(0xff0000);
            drawText(graphics, "" + errorException, 0, 20);
        }
        // Collecting right after each load frees the decode buffers before the next image is
        // loaded.
        System.gc();
    }

    // Loads a PNG and overwrites its PLTE chunk with the given palette.
    private void loadPaletteImage(int index, int textIndex, int paletteIndex) {
        try {
            InputStream asset = getClass().getResourceAsStream(imagePaths[textIndex]);
            // The asset is read with a single call into a 5152-byte buffer, so pngBytes holds only
            // what that one read returned.
            byte[] buffer = new byte[5152];
            int read = asset.read(buffer);
            byte[] pngBytes = new byte[read];
            asset.close();
            System.arraycopy(buffer, 0, pngBytes, 0, pngBytes.length);
            for (int i = 0; i < pngBytes.length; i++) {
                if (pngBytes[i] == 'P' && pngBytes[i + 1] == 'L'
                    && pngBytes[i + 2] == 'T' && pngBytes[i + 3] == 'E') {
                    // The 196 palette bytes are written right after the chunk type, replacing the
                    // colours in place. The chunk length is left unchanged.
                    for (int j = 0; j < paletteData[paletteIndex].length; j++)
                        pngBytes[i + 4 + j] = paletteData[paletteIndex][j];
                    break;
                }
            }
            paletteImages[index] = Image.createImage(pngBytes, 0, pngBytes.length);
        } catch (Exception errorException) {
            graphics.setColor(0xff0000);
            drawText(graphics, "" + errorException, 0, 20);
        }
        System.gc();
    }

    static void loadSaveData(int i, int j) {
        // Writing fails when the store does not exist yet, so the store is created with one
        // zero-filled record and the write is repeated.
        if (!writeRecord(1, state, 0)) {
            initRecordStore(1, state.length);
            writeRecord(1, state, 0);
        }
        System.gc();
    }

    public static boolean initRecordStore(int recordCount, int recordSize) {
        boolean flag = false;
        RecordStore recordstore = null;
        byte[][] records = new byte[recordCount][recordSize];
        try {
            try {
                // Opening without create succeeds only for an existing store; the store is built
                // only when this open throws.
                recordstore = RecordStore.openRecordStore("RSEE", false);
            } catch (RecordStoreException ne) {
                try {
                    recordstore = RecordStore.openRecordStore("RSEE", true);
                    for (int i = 0; i < recordCount; i++)
                        recordstore.addRecord(records[i], 0, records[i].length);
                    recordstore.closeRecordStore();
                    recordstore = null;
                    // True only when the store was newly created; an existing store returns false.
                    flag = true;
                } catch (Exception e) {
                }
            }
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        System.gc();
        return flag;
    }

    public static boolean writeRecord(int recordId, int[] values, int offset) {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("RSEE", false);
            if (recordstore != null) {
                // Each int is cast to a byte, so only values in -128..127 survive a save.
                byte[] bytes = new byte[values.length];
                for (int i = 0; i < values.length; i++)
                    bytes[i] = (byte) values[i];

                recordstore.setRecord(recordId, bytes, offset, bytes.length);
                recordstore.closeRecordStore();
                recordstore = null;
                flag = true;
            }
        } catch (RecordStoreException ne) {
        } catch (Exception e) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                    recordstore = null;
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    public static boolean readRecord(int recordId, int[] values, int offset) {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("RSEE", false);
            if (recordstore != null) {
                byte[] bytes = new byte[values.length];
                recordstore.getRecord(recordId, bytes, offset);
                recordstore.closeRecordStore();
                // Bytes are sign-extended back to int, matching the range kept by writeRecord.
                for (int i = 0; i < values.length; i++) values[i] = bytes[i];
                flag = true;
            }
        } catch (RecordStoreException ne) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return flag;
    }

    public void paint(Graphics gg) {
        if (fullscreen) {
            // The 240x280 back buffer is centred, with 40 pixels set aside below for the command
            // bar.
            offsetX = (screenWidth - 240) / 2;
            offsetY = (screenHeight - 280 - 40) / 2;
            gg.setColor(colorBackground);
            gg.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        gg.drawImage(backBuffer, offsetX, offsetY, 20);
        if (showOverlay) {
            paintCommandBar(gg);
        }
    }

    public void drawSplash(Graphics gg) {
        if (introStep == 0) {
            try {
                Image image = Image.createImage("/splash.png");
                // Centres a 120x80 image; the image is decoded only on the first step.
                gg.drawImage(image, screenWidth - 120 >> 1, screenHeight - 80 >> 1, 20);
            } catch (Exception e) {
            }
        }
        introStep++;
    }

    public void drawLogo(Graphics gg) {
        if (introStep == 0) {
            try {
                gg.setColor(colorWhite);
                gg.fillRect(0, 0, 240, 280);
                Image image = Image.createImage("/logo1.png");
                gg.drawImage(image, 0, 0, 20);
                image = Image.createImage("/logo2.png");
                gg.drawImage(image, screenWidth - 93 >> 1, screenHeight - 95 >> 1, 20);
            } catch (Exception e) {
            }
            // introStep advances only on the first call here, unlike drawSplash, which counts
            // every call.
            introStep++;
        }
    }

}
