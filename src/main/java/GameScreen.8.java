import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends BaseCanvas implements GameConstants, Runnable
{
    static int gameMode;
    static int[] state = new int[64];
    static long baseTime;
    static long deadlineMillis;
    static int keyHead;
    static int keyTail;
    static int[] keyQueue = new int[32];
    static Graphics graphics;
    static Font font;
    static Font defaultFont;
    static int scrollOffset;
    static int leftCmdIndex;
    static int rightCmdIndex;
    static int dirtyFlags;
    static final int blackColor = rgb(0, 0, 0);
    static final int colorBack = rgb(183, 186, 140);
    static final int colorFront = rgb(163, 162, 77);
    static int[] palette = new int[24];
    static Image[] sprites = new Image[40];
    static Image[] paletteImages = new Image[50];

    static final String[] eventTexts = {"开球",
                                      "得分！",
                                      "门球",
                                      "角球",
                                      "半场结束",
                                      "界外球",
                                      "比赛结束"};
    static byte[] imageData;
    static int[] cameraPos = new int[8];
    static int[] sinTable = new int[256];
    static int[] angleTable = new int[256];
    static int[] frameIndex = new int[24];
    static int[] channelPriority = new int[32];
    static int ballRadius = 8;
    static byte[] chrTable;
    static int animPhase = 0;
    static int blinkTick;
    static int capValue;
    static int screenWidth;
    static int screenHeight;
    static int bounceDir;
    static int[] ballState = new int[22];
    static int power;
    static int[][] cellTable = new int[24][256];
    static int[] cooldown = new int[2];
    static short[] formationData = new short[800];
    static int[] fieldBuffer = new int[8 * 6 * 15 * 20];
    static int scrollPos;
    static int frameCount = 0;
    static int[] ballX = new int[6];
    static int[] ballY = new int[6];
    static int clipWidth;
    static int lightLevel = 120;
    static int messageY = 120;
    static int slideTimer = 0;
    static int messageIndex;
    static MenuScreen menuModel = new MenuScreen();

    protected static int keyState; // 用于记录最近按下了或者release了的按键代码

    Command cmdOk;
    Command cmdBack;
    Command[] commands;
    public boolean leftEnabled = false;
    public boolean rightEnabled = false;

    static int dialogState, panelWidth, dialogLineGap, dialogWidth, dialogHeight;
    static String primaryLabel, secondaryLabel, dialogTitle;//对话框
    static String[] dialogLines;
    static String messageTitle;
    static Font font2;

    static int menuTarget = -1;
    static int activeScreen = -1;
    static int menuAltArg1 = -1;
    static int menuAltArg2 = -1;
    static final String[] menuLabels = {"锦标赛", "友谊赛", "继续", "设置", "帮助", "首页", "退出"};

    /**
     * Fills the panel with light grey. Any n above 0 skips the two 8-pixel strips from sprites[5]
     * that edge the top and bottom.
     */
    static void fillPanel(int n, int x, int y, int width, int height) {

        int v = rgb(0xce, 0xce, 0xce);

        graphics.setColor(v);
        graphics.fillRect(x, y, width, height);

        if (0 < n) return;

        drawImageRegion(graphics, sprites[5], x, y, 0, 0, width, 8);
        drawImageRegion(graphics, sprites[5], x, y + height - 8, 0, 0, width, 8);
    }

    /**
     * Brings any angle into 0..255, where 256 is a full turn. Negative input is raised by whole
     * turns first, so -300 becomes 212.
     */
    static int wrapAngle(int i)
    {
        if(i < 0)
        {
            for(; i < 0; i += 256) {}
        }
        return i % 256;
    }

    private static int sinAt(int param1)
    {
        int i = wrapAngle(param1);
        return sinTable[i];
    }

    private static int cosAt(int param1)
    {
        // A quarter turn is 64 units, so cosine is the sine 64 steps further on.
        return sinAt(param1 + 64);
    }

    // Direction from (fromX, fromY) to (toX, toY) as an angle in 0..255,
    // found by a binary search of the slope table over the given number of steps.
    static int angleTo(int steps, int fromX, int fromY, int toX, int toY)
    {
        // The slope is dy/dx scaled by 100, and angleTable is searched at that scale. Each step
        // halves span, so more steps give a finer angle. The result starts at 64 for dx > 0 and
        // 192 for dx < 0.
        int step = 0;
        if(toX - fromX != 0)
        {
            // This cannot divide by zero, because the vertical case returns below.
            int slope = (toY - fromY) * 100 / (toX - fromX);
            int base = 0;
            if(toX - fromX < 0)
                base = 128;
            int angle = 64 + base;
            int span = 128;
            for(; step <= steps; step++)
            {
                int low = angle - (span >> 2);
                int high = angle + (span >> 2);
                if(low <= 0 + base)
                {
                    if(slope >= angleTable[high])
                        angle += span >> 1;
                }
                else if(128 + base <= high)
                {
                    if(slope < angleTable[low])
                        angle -= span >> 1;
                }
                else if(slope < angleTable[low])
                {
                    angle -= span >> 1;
                }
                else if(slope >= angleTable[high])
                {
                    angle += span >> 1;
                }
                span >>= 1;
            }
            return angle % 256;
        }
        // dx is zero here, so only straight down (128) or straight up (0) is possible. Two equal
        // points also give 128.
        int result;
        if(toY >= fromY)
            result = 128;
        else
            result = 0;
        return result;
    }

    static int abs(int value)
    {
        if(value < 0)
            return -value;
        return value;
    }

    static int sign(int value)
    {
        if(value < 0)
            return -1;
        if(value > 0)
            return 1;
        return 0;
    }

    // Approximate distance between two points, in units of 1024.
    static int distance(int x1, int y1, int x2, int y2)
    {
        int dx;
        if(x1 > x2)
            dx = x1 - x2 >> 10;
        else
            dx = x2 - x1 >> 10;
        int dy;
        if(y1 > y2)
            dy = y1 - y2 >> 10;
        else
            dy = y2 - y1 >> 10;
        if(dy > dx)
        {
            int tmp = dx;
            dx = dy;
            dy = tmp;
        }
        // Both deltas below 1024 give 0, and this check also keeps the division safe.
        if(dx == 0)
            return 0;
        return dx + dy * dy / dx * 28114 / 65536;
    }

    /**
     * Each formation takes 100 shorts, and each player takes 8 shorts starting at offset 4: kind,
     * x, y. x is scaled by 2/25 and y by 11/150 to fit the 64x88 pitch image, and the 8x8 marker
     * is centred by the -4 offsets.
     */
    static void drawFormation(int formation, int x, int y)
    {
        x += 32;
        drawImageRegion(graphics, sprites[8], x - 32, y, 176, 56, 64, 88);
        for(int i = 0; i < 11; i++)
        {
            drawImageRegion(graphics, sprites[8], x + formationData[formation * 100 + i * 8 + 1 + 4] * 2 / 25 - 4,
                    y + formationData[formation * 100 + i * 8 + 2 + 4] * 11 / 150 + 44 - 4,
                    formationData[formation * 100 + i * 8 + 4] / 8 * 8 + 144, 136, 8, 8);
        }
    }

    private int computePower() {
        // Power rises with blinkTick but is capped at capValue * 3.
        int result = blinkTick >= capValue ? capValue * 3 : blinkTick * 3;
        return result;
    }

    /**
     * Draws 5 dots along direction param1. Dot i sits at a distance of (1+i)/32 times the table
     * value. The colours come from palette[12..16] and rotate with animPhase.
     */
    static void drawTrail(int param1, int param2, int param3)
    {
        for(int i = 1; i < 6; i++) {
            graphics.setColor(palette[12 + (animPhase + 5 - i) % 5]);
            ballX[i] = param2 + ((cosAt(param1) * (1 + i)) / 32);
            ballY[i] = param3 + ((sinAt(param1) * (1 + i)) / 32);
            graphics.fillRect(ballX[i] - 1, ballY[i] - 1, 3, 3);
        }
    }

    static void drawImageClipped(Image image, int destX, int destY, int sourceX, int sourceY, int width, int height)
    {
        // World coordinates are made screen-relative by the camera offsets in cameraPos[2] and
        // cameraPos[6].
        destX -= cameraPos[2];
        destY -= cameraPos[6];
        if((240 <= destX)
            || (sourceX + width <= 0)
            || (280 <= destY)
            || (sourceY + height <= 0))
            return;

        int tempDestX = destX;
        int tempDestY = destY;
        int tempSourceX = sourceX;
        int tempSourceY = sourceY;
        int tempWidth = width;
        int tempHeight = height;

        // The part that sticks out past the top-left edge is trimmed, and the source window is
        // moved by the same amount so the visible pixels stay aligned.
        if(destX < 0)
        {
            tempDestX = 0;
            tempSourceX += 0 - destX;
            tempWidth -= 0 - destX;
        }
        if(destY < 0)
        {
            tempDestY = 0;
            tempSourceY += 0 - destY;
            tempHeight -= 0 - destY;
        }
        if(240 < destX + width)
            tempWidth -= (destX + width) - 240;

        if(280 < destY + height)
            tempHeight -= (destY + height) - 280;

        // Nothing is drawn when the trimmed region has a negative size.
        if((tempWidth < 0) || (tempHeight < 0))
            return;

        drawImageRegion(graphics, image, tempDestX, tempDestY, tempSourceX, tempSourceY, tempWidth, tempHeight);
    }

    private void drawIndicator(int earth, int centerX, int centerY, int radius)
    {
        // The marker is 7x7 and is lifted above the centre by radius plus a quarter of ballRadius.
        // Its frame row is earth * 7.
        int var5 = (7 + 1 + radius / 4) / 2;
        drawImageRegion(graphics, sprites[3], (centerX - cameraPos[2]) - var5, ((centerY - cameraPos[6]) - radius) - var5 - (ballRadius / 4), 0, earth * 7, 7, 7);
    }

    private void drawSpriteEntry(int param1, int param2, int param3, int param4)
    {
        // Each chrTable entry holds signed bytes: image index (times 4 plus param4), x and y
        // offsets biased by 15, source u and v biased by -128, then width and height.
        int i = cellTable[param1][frameIndex[param1]];
        int x = (chrTable[i] * 4 + param4);
        int y = param2 + chrTable[i + 1] - 15;
        int w = param3 + chrTable[i + 2] - 15 - ballRadius;
        int u = chrTable[i + 3] + 128;
        int v = chrTable[i + 4] + 128;
        int width = chrTable[i + 5];
        int height = chrTable[i + 6];
        drawImageClipped(paletteImages[x], y, w, u, v, width, height);
    }

    private void drawSpriteFrame(int frame, int centerX, int centerY, int angle, int tableIndex)
    {
        // Adding 16 (half of 32) before dividing by 32 rounds the angle to the nearest of 8
        // directions. Each direction has 6 frames of 8 bytes. For example, angle 48 gives
        // (64/32=2), so the entry is at (2*6+frame)*8. Angle 250 wraps to 10 and gives direction
        // 0.
        int i = 16 + angle;
        int j = wrapAngle(i); // Angle
        j /= 32;
        j *= 6;
        j += frame;
        j *= 8;
        int k = centerX + chrTable[j + 1] - 15;
        int m = centerY + chrTable[j + 2] - 15 - ballRadius;
        // chrTable holds bytes, which are signed in Java, so adding 128 turns -128..127 into
        // source offsets 0..255.
        int n = chrTable[j + 3] + 128;
        int i1 = chrTable[j + 4] + 128;
        int i2 = chrTable[j + 5];
        int i3 = chrTable[j + 6];
        Image throwName = paletteImages[tableIndex];
        drawImageRegion(graphics, throwName, k, m, n, i1, i2, i3);
    } 

    /**
     * A size of 1 or less draws the small 13x9 badge, and exactly 1 adds the icon to its right.
     * Larger sizes draw the 24x16 badge with the icon below it.
     */
    static void drawBadge(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        if(paramInt4 <= 1)
        {
            drawImageRegion(graphics, sprites[4], paramInt2, paramInt3, 13 * paramInt1, 60, 13, 9);
            if(paramInt4 == 1)
                drawIcon(paramInt1, paramInt2 + 16, paramInt3);
        }
        else
        {
            drawImageRegion(graphics, sprites[4], paramInt2, paramInt3, 24 * paramInt1, 69, 24, 16);
            drawIcon(paramInt1, paramInt2 + 2, paramInt3 + 18);
        }
    }

    /**
     * Glyphs are 12x24 at row 36 of sprites[4]. Values are clamped to 99, and two digits are
     * shifted 6 pixels left so the pair stays centred.
     */
    static void drawNumber(int param1, int param2, int param3)
    {
        if(param1 < 10)
        {
            drawImageRegion(graphics, sprites[4], param2, param3, 12 * param1, 36, 12, 24);
        }
        else
        {
            int i = 99 < param1 ? 99 : param1;
            drawImageRegion(graphics, sprites[4], (param2 - 6), param3, 12 * (i / 10), 36, 12, 24);
            drawImageRegion(graphics, sprites[4], ((param2 - 6) + 12), param3, 12 * (i % 10), 36, 12, 24);
        }
    }

    static void setMessage(int param1)
    {
        clipWidth = 0;
        messageIndex = param1;
        // A negative index clears the message and leaves clipWidth at 0.
        if(messageIndex < 0)
        {
            return;
        }
        else
        {
            clipWidth = font.stringWidth(eventTexts[messageIndex]);
            slideTimer = 0;
            // lightLevel starts at minus the text width, and slideTimer restarts.
            lightLevel = 0 - clipWidth;
            messageY = (4 * 33);
            return;
        }
    }

    public void playSound(int file, int position)
    {
        // File 3 is the only one played with the second argument set to 1.
        int playOrStop = 0;
        // a non-zero state[22] keeps all sounds silent
        if(state[22] == 0)
        {
            if(file == 3)
            {
                playOrStop = 1;
            }
            // Sound errors are logged and swallowed so a playback failure never interrupts the
            // game.
            try
            {
                MenuScreen.prepare(2);
                menuModel.load(file, soundFiles[position]);
                menuModel.play(file, playOrStop);
            }
            catch(Exception exception)
            {
                System.out.println("sound error e is " + exception);
                exception.printStackTrace();
            }
        }
    }

    public void stopMusic()
    {
        MenuScreen.stopAll();
    }

    void silence() {
    }

    void playTrack(int track) {
        MenuScreen.prepare(track);
    }

    public int maxStringWidth(String strings[], int count)
    {
        int width = 0;
        for(int i = 0; i < count; i++)
        {
            if(strings[i] != null)
                width = Math.max(width, font.stringWidth(strings[i]));
        }

        return width;
    }

    /**
     * Digits are 6 pixels wide but placed 5 apart, so neighbours overlap by one column. For a
     * single digit, a negative position shifts it 3 right to centre it. Position 0 first draws the
     * zero glyph (offset+18) as a leading zero.
     */
    static void drawDigits(int value, int centerX, int centerY, int offset, int position)
    {
        int digitWidth = 6;
        int var7 = 0;

        // The display holds two digits at most, so values above 99 show as 99.
        if(99 < value)
            value = 99;

        if(value < 10)
        {
            if(position < 0) {
                centerX += 3;
            } else if(position == 0) {
                var7 = offset + 18;
                drawImageRegion(graphics, sprites[4], centerX, centerY, var7, 0, digitWidth, 12);
                centerX += 5;
            }
            var7 = offset + 18 + value * digitWidth;
            drawImageRegion(graphics, sprites[4], centerX, centerY, var7, 0, digitWidth, 12);
            return;
        }

        var7 = offset + 18 + value / 10 * digitWidth;
        drawImageRegion(graphics, sprites[4], centerX, centerY, var7, 0, digitWidth, 12);
        var7 = offset + 18 + value % 10 * digitWidth;
        drawImageRegion(graphics, sprites[4], centerX + 5, centerY, var7, 0, digitWidth, 12);
    }

    static void drawIcon(int param1, int param2, int param3)
    {
        switch(param1)
        {
        case 0:
            drawImageRegion(graphics, sprites[4], param2, param3, 0, 12, 19, 9);
            return;

        case 1:
            drawImageRegion(graphics, sprites[4], param2, param3, 19, 12, 30, 9);
            return;

        case 2:
            drawImageRegion(graphics, sprites[4], param2, param3, 49, 12, 20, 9);
            return;

        case 3:
            drawImageRegion(graphics, sprites[4], param2, param3, 69, 12, 20, 9);
            return;

        case 4:
            drawImageRegion(graphics, sprites[4], param2, param3, 89, 12, 20, 9);
            return;

        case 5:
            drawImageRegion(graphics, sprites[4], param2, param3, 109, 12, 30, 9);
            return;

        case 6:
            drawImageRegion(graphics, sprites[4], param2, param3, 139, 12, 20, 9);
            return;

        case 7:
            drawImageRegion(graphics, sprites[4], param2, param3, 159, 12, 20, 9);
            break;

        default:
            break;
        }
        return;
    }

    /**
     * A shadow is drawn one pixel to the right only when hor > 0 and the shadow colour is not
     * negative, so -1 turns it off.
     */
    static void drawOutlinedText(String text, int centerX, int centerY, int color, int fontSpace, int hor)
    {
        centerY += scrollOffset;
        if(hor > 0 &&  fontSpace >= 0)
        {
            graphics.setColor(fontSpace);
            drawText(graphics, text, centerX + 1, centerY);
        }
        graphics.setColor(color);
        drawText(graphics, text, centerX, centerY);
    }


    public void drawCenteredText(String text, int initial, int fontSpace, int centerY, int hor)
    {
        // Centring assumes the 240-pixel screen width.
        int centerX = (240 - font.stringWidth(text)) / 2;
        centerY += scrollOffset;
        if(hor > 0 && fontSpace >= 0)
        {
            graphics.setColor(fontSpace);
            drawText(graphics, text, centerX + 1, centerY);
        }
        graphics.setColor(initial);
        drawText(graphics, text, centerX, centerY);
    }

    /**
     * cam 0 draws a vertical line in colorBack. Any other value draws a horizontal line: 2 pixels
     * of colorFront with a 1-pixel colorBack top. The line is cut to the visible 240x280 window
     * around the camera.
     */
    static void drawGridLines(int cam, int posX, int posY, int size)
    {
        int cam2X = cameraPos[2];
        int cam2Y = cameraPos[6];

        if(cam == 0)
        {
            if((posX - 240 >= cam2X) || (cam2X > posX + 240))
                return;

            graphics.setColor(colorBack);
            if(cam2Y + 280 < posY) {
                return;
            }

            if(cam2Y + 280 > posY)
            {
                if(cam2Y + 280 < posY + size)
                    graphics.fillRect((posX - 1) - cam2X, (posY - 1) - cam2Y, 2, ((280 - posY) + 1 + 2) + cam2Y);
                else
                    graphics.fillRect((posX - 1) - cam2X, (posY - 1) - cam2Y, 2, size + 2);
            } else
            if(posY < cam2Y)
            {
                if((cam2Y + 280) < (posY + size))
                    graphics.fillRect((posX - 1) - cam2X, 0, 1, 283);
                else
                    graphics.fillRect((posX - 1) - cam2X, 0, 2, (posY + size + 1 + 2) - cam2Y);
            }

            return;
        }

        if((posY - 280 >= cam2Y) || (cam2Y >= posY + 280))
            return;

        graphics.setColor(colorFront);
        if(cam2X + 240 < posX)
            return;

        if(cam2X + 240 > posX)
        {
            if(cam2X + 240 < (posX + size))
            {
                graphics.fillRect((posX - 1) - cam2X, (posY - 1) - cam2Y, (240 - posX + 1 + 2) + cam2X, 2);
                graphics.setColor(colorBack);
                graphics.fillRect((posX - 1) - cam2X, (posY - 1) - cam2Y, (240 - posX + 1 + 2) + cam2X, 1);
            } else {
                graphics.fillRect((posX - 1) - cam2X, (posY - 1) - cam2Y, size + 2, 2);
                graphics.setColor(colorBack);
                graphics.fillRect((posX - 1) - cam2X, (posY - 1) - cam2Y, size + 2, 1);
            }
        }
        else
        if(posX < cam2X)
        {
            if((cam2X + 240) < (posX + size))
            {
                graphics.fillRect(0, (posY - 1) - cam2Y, 240 + 2, 2);
                graphics.setColor(colorBack);
                graphics.fillRect(0, (posY - 1) - cam2Y, 240 + 2, 1);
            } else {
                graphics.fillRect(0, (posY - 1) - cam2Y, (posX + size + 1 + 2) - cam2X, 2);
                graphics.setColor(colorBack);
                graphics.fillRect(0, (posY - 1) - cam2Y, (posX + size + 1 + 2) - cam2X, 1);
            }
        }
    }

    public void scheduleWait(long param1)
    {
        // The deadline counts from baseTime, not from the current time.
        deadlineMillis = baseTime + param1;
        setState(1024);
    }

    /**
     * This spins the calling thread for param1 milliseconds, so while it runs, painting and input
     * in that thread stop.
     */
    public void busyWait(int param1)
    {
        long currentTime = System.currentTimeMillis();
        long j = 0L;

        while(System.currentTimeMillis() - currentTime < (long)param1)
        {
        }

    }

    public void restart()
    {
        clearKeys();
        setState(768);
    }

    protected void keyPressed(int paramInt)
    {
        keyState = mapKeyCode(paramInt);
        if(keyState != 0)
            pushKey(keyState);
    }

    protected void keyReleased(int paramInt)
    {
        // Releasing a key clears only keyState. Presses already queued stay queued.
        keyState = 0;
    }

    protected void keyRepeated(int paramInt)
    {
        keyState = mapKeyCode(paramInt);
        if(keyState != 0)
            pushKey(keyState);
    }

    /**
     * Each key maps to one bit. The number keys '0'..'9' (48..57) map to bits 1..512, '*' to 1024
     * and '#' to 2048, and codes -6 and -7 map to 0x200000 and 0x400000. Game actions are tested
     * last, so these direct codes win over any game action the device gives them. Unknown keys
     * give 0 and are never queued.
     */
    private int mapKeyCode(int paramInt)
    {
        if(paramInt == 48)
            return 1;
        if(paramInt == 49)
            return 2;
        if(paramInt == 50)
            return 4;
        if(paramInt == 51)
            return 8;
        if(paramInt == 52)
            return 16;
        if(paramInt == 53)
            return 32;
        if(paramInt == 54)
            return 64;
        if(paramInt == 55)
            return 128;
        if(paramInt == 56)
            return 256;
        if(paramInt == 57)
            return 512;
        if(paramInt == 42)
            return 1024;
        if(paramInt == 35)
            return 2048;
        if(paramInt == -6)
            return 0x200000;
        if(paramInt == -7)
            return 0x400000;

        int gameAction = getGameAction(paramInt);
        if(gameAction == Canvas.FIRE)
            return 0x100000;
        if(gameAction == Canvas.LEFT)
            return 65536;
        if(gameAction == Canvas.RIGHT)
            return 262144;
        if(gameAction == Canvas.UP)
            return 131072;
        if(gameAction == Canvas.DOWN)
            return 0x80000;

        return 0;
    }

    public int getKeyMask()
    {
        // Only one of the mapped single bits is passed through. Any other keyState gives 0.
        int i = 0;
        if(keyState == 1)
            i++;
        if(keyState == 2)
            i += 2;
        if(keyState == 4)
            i += 4;
        if(keyState == 8)
            i += 8;
        if(keyState == 16)
            i += 16;
        if(keyState == 32)
            i += 32;
        if(keyState == 64)
            i += 64;
        if(keyState == 128)
            i += 128;
        if(keyState == 256)
            i += 256;
        if(keyState == 512)
            i += 512;
        if(keyState == 1024)
            i += 1024;
        if(keyState == 2048)
            i += 2048;
        if(keyState == 0x100000)
            i += 0x100000;
        if(keyState == 65536)
            i += 65536;
        if(keyState == 262144)
            i += 262144;
        if(keyState == 131072)
            i += 131072;
        if(keyState == 0x80000)
            i += 0x80000;
        if(keyState == 0x200000)
            i += 0x200000;
        if(keyState == 0x400000)
            i += 0x400000;
        return i;
    }

    /**
     * Returns 0 when the queue is empty, so 0 is never a real key.
     */
    public int pollKey()
    {
        int i = 0;
        if(keyHead == keyTail)
        {
            i = 0;
        }
        else
        {
            i =keyQueue[keyHead++];
            // The indices wrap with & 31, which needs the queue length to stay 32.
            keyHead &= 31;
        }
        return i;
    }

    public void clearKeys()
    {
        // Moving head to tail empties the queue, and the slots are also zeroed.
        keyHead = keyTail;
        for(int i = 0; i < 32; i++)
            keyQueue[i] = 0;

    }

    void pushKey(int param1)
    {
        int i = keyHead & 31;
        // A press is dropped when 30 or more are pending, so the ring never fills completely and
        // head == tail always means empty.
        if((keyTail - i & 31) < 30)
        {
            keyQueue[keyTail++] = param1;
            keyTail &= 31;
        }
    }

    public void selectCommands(int leftIndex, int rightIndex)
    {
        leftCmdIndex = leftIndex;
        rightCmdIndex = rightIndex;
        if(cmdOk == null || cmdBack == null)
        {
            cmdOk =commands[leftIndex];
            cmdBack =commands[rightIndex];
        }
        else
        {
            if(cmdOk == commands[leftIndex] && cmdBack == commands[rightIndex])
                return;
            if(cmdOk == commands[leftIndex])
            {
                cmdBack =commands[rightIndex];
            }
            else
            {
                cmdOk =commands[leftIndex];
                cmdBack =commands[rightIndex];
            }
        }

        // Command index 1 counts as disabled on either side.
        leftEnabled = leftIndex != 1;
        rightEnabled = rightIndex != 1;
    }

    public void setCommandLabels(String cmds[])
    {
        commands = new Command[cmds.length];
        for(int i = 0; i < cmds.length; i++)
            commands[i] = new Command(cmds[i], 1, 1);

        cmdOk =commands[0];
        cmdBack =commands[1];
        boolean flag = leftEnabled = false;
        rightEnabled = flag;
    }


    public void paintCommandBar(Graphics paramGraphics)
    {
        paramGraphics.setFont(font);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        // The bar is the bottom 40 pixels, with the left label left-aligned and the right label
        // right-aligned.
        int sbH = 40;
        int sbY = screenHeight - sbH;
        paramGraphics.setColor(0xffffa3);
        paramGraphics.fillRect(0, sbY, screenWidth, sbH);

        if(null!=cmdOk)
            if("" != cmdOk.getLabel())
            {
                String s = cmdOk.getLabel();
                int k1 = 1;
                paramGraphics.setColor(blackColor);
                paramGraphics.drawString(s, k1+2, sbY + 8, Graphics.LEFT | Graphics.TOP);
            }

        if(null!=cmdBack)
            if("" !=cmdBack.getLabel())
            {
                String s1 =cmdBack.getLabel();
                int l1 = font.stringWidth(s1) + 3;
                int i2 = screenWidth - (l1 + 2);
                paramGraphics.setColor(blackColor);
                paramGraphics.drawString(s1, i2+2, sbY + 8, Graphics.LEFT | Graphics.TOP);
            }

        paramGraphics.setFont(defaultFont);
    }

    private void showMessage(String title, String text,
            int dialogFlags, Font labelFont, int target, int screen)
    {
        
        // The current command pair is saved in menuAltArg1/2 before the dialog replaces it with
        // commands 12 and 13.
        menuAltArg1 = leftCmdIndex;
        menuAltArg2 = rightCmdIndex;

        selectCommands(12, 13);
        menuTarget =target;
        activeScreen =screen;

        dialogState =dialogFlags;
        messageTitle =title;
        primaryLabel =TEXTS[3];
        secondaryLabel =TEXTS[4];
        dialogTitle =TEXTS[5];
        font2 =labelFont;
        panelWidth = 236;
        dialogWidth = 160;
        dialogHeight = labelFont.getHeight() + 4;
        // Dialog flag 1 reserves three rows and sets state[56]. Other flags reserve two rows.
        if(dialogState == 1)
        {
            dialogLineGap = 280 - (6 + 3 * dialogHeight);
            state[56] = 1;
        } else {
            dialogLineGap = 280 - (6 + 2 * dialogHeight);
        }

        try
        {
            Vector v = new Vector(0);
            int i = 0;
            int k = 0;
            // The loop runs once and stores the whole text as a single line.
            while (k < text.length()) {
                k = text.length();
                Object o = text.substring(i, k);
                v.addElement(o);
                i = k;
            }

            dialogLines = new String[v.size()];
            for(k = 0; k < v.size(); k++)
                dialogLines[k] = (String)v.elementAt(k);

        }
        catch(Exception exception) { }

        setState(2333);
    }

    void showError(Exception exception, int messageID)
    {
        // Every error uses the same title and target 2334, with only the message changing.
        showMessage(TEXTS[0], TEXTS[messageID], 0, font, 2334, 2334);
    }

    static int rgb(int r, int g, int b) {
        // The components are not masked, so each must already be 0..255.
        return r << 0x10 | g << 8 | b;
    }


    static void drawImage(Graphics g, Image image, int sourceX, int sourceY)
    {
        if (image == null) return;
        int x1 = image.getWidth();
        int y1 = image.getHeight();
        drawImageRegion(g, image, sourceX, sourceY, 0, 0, x1, y1);
    }

    static void drawImageRegion(Graphics g, Image image, int destX, int destY, int sourceX, int sourceY, int width, int height)
    {
        // A missing image shows an error line in red instead of throwing.
        if (image == null) {
            g.setColor(0xff0000);
            drawText(g, "the graphics file is cannot be read", 0, 20);
            return;
        }

        if(destX < 0)
        {
            width += destX;
            sourceX -= destX;
            destX = 0;
        }
        if(destX + width > 240)
            width = 240 - destX;

        if(destY < 0)
        {
            height += destY;
            sourceY -= destY;
            destY = 0;
        }
        if(destY + height > 280)
            height = 280 - destY;

        if(width <= 0 || height <= 0)
            return;
        
        // The clip limits drawing to the requested region, and the image is offset so the source
        // rectangle lands at destX, destY. The clip is reset to the full 240x280 afterwards, and
        // later drawing depends on that reset.
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - sourceX, destY - sourceY, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, 240, 280);
    }

    static public void drawText(Graphics param1, String param2, int param3, int param4)
    {
        param1.setFont(font);
        // The text is anchored at the bottom, one pixel below param4. The font is switched back to
        // defaultFont so callers keep their own font.
        param1.drawString(param2, param3, param4 + 1, Graphics.LEFT | Graphics.BOTTOM);
        param1.setFont(defaultFont);
    }
}
