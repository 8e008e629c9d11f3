/*
 * Help viewer built from a UTF-16 resource. The constructor reads "/help.txt" through readText,
 * and parseHelp splits it into a title list and one <FORM> body per title. Both are kept in static
 * fields shared by every instance. handleInput advances a state machine that paint follows: state
 * 1 lists the titles, state 2 wraps the chosen body into lines with wrapText, and state 3 scrolls
 * those lines until back returns to the list.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameController implements GameConstants {
    /**
     * Indexed like titles; an entry stays null when its title has no <FORM> body before the next
     * title.
     */
    private static String[] pageBodies = null;
    /**
     * Wrapped rows of the open page, rebuilt by each wrapText call and read by drawLines from
     * scrollIndex on.
     */
    private static Vector lines = null;
    private static String[] titles = null;
    private static Vector pageStarts = null;
    public static boolean imagePage = false;
    static int state = 0;
    String title;
    int selectedIndex;
    int pageIndex;
    int titleCount;
    /**
     * Rows visible at once; scrolling stops when the last row reaches the bottom, and
     * drawScrollbar draws nothing unless lineCount exceeds this.
     */
    static int linesPerPage = 7;
    static int textColor = 0;
    /**
     * Colours are 0xRRGGBB values as Graphics.setColor takes them, here 0xFFFFFF and, below,
     * 0xFF0000.
     */
    static int whiteColor = 16777215;
    static int highlightColor = 16711680;
    Font font;
    int lineHeight;
    int width;
    int height;
    int scrollIndex;
    int lineCount;
    int lastIndex;

    public GameController(GameScreen screen) {
        this.font = GameScreen.defaultFont;
        this.lineHeight = this.font.getHeight();
        // Fixed layout size rather than the canvas size; width sets the wrap width and the
        // scrollbar's x position.
        this.width = 240;
        this.height = 280;
        // Must run before handleInput, whose state 0 reads titles.length.
        this.parseHelp("/help.txt");
        state = 0;
    }

    /**
     * Drops all shared parse results; since handleInput state 0 needs titles, a new GameController
     * must be built before the help is shown again.
     */
    public void reset() {
        imagePage = false;
        state = 0;
        pageBodies = null;
        lines = null;
        titles = null;
        pageStarts = null;
        System.gc();
    }

    // 读取 UTF-16 文本资源（FF FE 开头按小端，否则按大端），去掉 '\r'
    public static String readText(String path) {
        String result = null;
        StringBuffer sb = new StringBuffer();
        DataInputStream dis = null;

        try {
            dis = new DataInputStream("".getClass().getResourceAsStream(path));
            // The first two bytes are always taken as the byte order mark; only FF FE selects
            // little-endian, and anything else is read big-endian from the third byte on.
            int b1 = dis.read();
            int b2 = dis.read();
            boolean bigEndian;

            if (b1 == 255 && b2 == 254) {
                bigEndian = false;
            } else {
                bigEndian = true;
            }

            // Each pass reads one two-byte unit; end of stream returns the collected string, while
            // any exception, such as a missing resource, leaves result null.
            while (true) {
                b1 = dis.read();
                if (b1 < 0) {
                    dis.close();
                    dis = null;
                    result = sb.toString();
                    sb = null;
                    break;
                }

                b2 = dis.read();
                if (bigEndian) {
                    // Big-endian puts the first byte high, so bytes 00 41 give 0x0041, 'A'; the
                    // little-endian branch swaps them, so 41 00 gives the same character.
                    char ch = (char) ((b1 & 255) << 8 | (b2 & 255));
                    if (ch != '\r') {
                        sb.append((char) ((b1 & 255) << 8 | (b2 & 255)));
                    }
                } else {
                    char ch = (char) ((b2 & 255) << 8 | (b1 & 255));
                    if (ch != '\r') {
                        sb.append((char) ((b2 & 255) << 8 | (b1 & 255)));
                    }
                }
            }
        } catch (Exception e) {
            sb = null;
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignored) {
                }
            }

            dis = null;
        }

        System.gc();
        return result;
    }

    // 按换行符和显示宽度把文本拆分成行，存入 lines
    public static void wrapText(String text, Font font, int maxWidth, String breakChars) {
        lines = null;
        lines = new Vector();
        int step = 0;
        // charCount carries over from one row to the next as the starting guess, so the width
        // search walks only from the previous row's length.
        int charCount = 1;
        int pos = 0;

        try {
            while (!text.equals("")) {
                // A text starting with an image tag becomes one line, sets imagePage and returns
                // without wrapping the rest; handleInput then treats the page as two positions.
                if ((pos = countImageTagLength(text)) != 0) {
                    lines.addElement(text.substring(0, pos));
                    if (pos == text.length()) {
                        text = "";
                    } else {
                        text = text.substring(pos);
                        if (text.substring(0, 1).equals("\n")) {
                            text = text.substring(1);
                        }
                    }
                    imagePage = true;
                    return;
                }

                // A newline ends the row only when the text before it fits; a longer segment falls
                // through to width fitting. A newline at position 0 leaves pos at 0 and so yields
                // an empty row.
                if ((pos = text.indexOf("\n")) > 0 && font.stringWidth(text.substring(0, pos)) > maxWidth) {
                    pos = -1;
                }

                if (pos == -1) {
                    if (charCount > text.length()) {
                        charCount = text.length();
                    }
                    // step picks the search direction: downward when the guess is already too
                    // wide, upward when it fits.
                    if (font.stringWidth(text.substring(0, charCount)) > maxWidth) {
                        step = -1;
                    } else {
                        step = 1;
                    }

                    // A whole remainder that is too wide is searched downward as well.
                    if (charCount < text.length() || step < 0) {
                        // Stops at the largest count whose prefix fits while one more character
                        // does not; if 12 characters fit and 13 overflow, charCount ends at 12
                        // from either direction. Reaching the end of the text also stops it.
                        do {
                            if (font.stringWidth(text.substring(0, charCount)) <= maxWidth && font.stringWidth(text.substring(0, charCount + 1)) > maxWidth) {
                                break;
                            }

                            charCount += step;
                        } while (charCount != text.length());
                    }

                    // With break characters, the row is cut back to end at the last one inside the
                    // fitted prefix; if none occurs there, the fitted length in fitCount is kept.
                    if (!breakChars.equals("") && charCount < text.length()) {
                        int fitCount = charCount;
                        do {
                            if (breakChars.indexOf(text.substring(charCount - 1, charCount)) != -1) {
                                break;
                            }
                        } while (--charCount != 0);

                        if (charCount == 0) {
                            charCount = fitCount;
                        }
                    }
                } else {
                    charCount = pos;
                }

                lines.addElement(text.substring(0, charCount));
                if (charCount == text.length()) {
                    text = "";
                } else {
                    // Only one leading newline is dropped, so a blank line in the source still
                    // becomes an empty row.
                    text = text.substring(charCount);
                    if (text.substring(0, 1).equals("\n")) {
                        text = text.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a null text, ends wrapping and keeps the rows collected so
            // far.
            System.out.println("getSubsection:" + e);
        }

    }

    // 文本以 <IMG> 开头时返回图片标签部分的长度，否则返回 0
    public static int countImageTagLength(String text) {
        int total = 0;
        int searchFrom = 0;
        int tagStart = 0;
        String rest = new String(text);

        // Sums back-to-back tags at the very start: for "<IMG>a.png</IMG>rest" the first pass adds
        // 16, the end of "</IMG>", then "rest" has no tag at 0 and 16 is returned.
        while (tagStart >= 0) {
            tagStart = rest.indexOf("<IMG>", searchFrom);
            if (tagStart != 0) {
                return total;
            }

            if (searchFrom < tagStart) {
                searchFrom = tagStart;
            } else if (searchFrom == tagStart) {
                int tagEnd = rest.indexOf("</IMG>", tagStart) + "</IMG>".length();
                total += tagEnd;
                rest = rest.substring(tagEnd);
                searchFrom = 0;
            }
        }

        return total;
    }

    /**
     * Requires readText to succeed and the text to hold at least one <TITLE>, because the body
     * pass sizes pageBodies from titles.
     */
    private void parseHelp(String filename) {
        int pos = 0, i;
        String text;

        text = readText(filename);


        String titleText;
        int titleEnd = 0, imgStart = 0;
        final String TITLESTART = "<TITLE>";
        final String TITLEEND = "</TITLE>";
        final String IMGSTART = "<IMG>";
        final String IMGEND = "</IMG>";
        // First pass: each <TITLE>…</TITLE> appends one title in order, and when an <IMG>…</IMG>
        // sits inside the title only the text after the image is kept. The loop ends when no
        // further <TITLE> is found, leaving pos at -1.
        while (pos >= 0) {
            titleText = null;
            pos = text.indexOf(TITLESTART, pos);
            titleEnd = text.indexOf(TITLEEND, pos);
            if (pos >= 0) {
                if ((imgStart = text.indexOf(IMGSTART, pos)) >= 0 && imgStart < titleEnd) {
                    // 标题图片路径（未使用）
                    text.substring(imgStart + IMGSTART.length(), text.indexOf(IMGEND, pos + IMGEND.length()));
                    titleText = text.substring(text.indexOf(IMGEND, imgStart) + IMGEND.length(), titleEnd);
                } else {
                    titleText = text.substring(pos + TITLESTART.length(), text.indexOf(TITLEEND, titleEnd));
                }
                if (titleText != null) {
                    addTitle(titleText);
                }
                pos = titleEnd;
            }
        }

        pageBodies = new String[titles.length];
        i = 0;
        int formStart = 0;
        int formEnd = 0;
        int nextTitleStart = 0;
        final String FORMSTART = "<FORM>";
        final String FORMEND = "</FORM>";
        // 每个标题之后、下一个标题之前的 <FORM> 内容作为该页正文
        for (i = 0; i < titles.length; i++) {
            // pos arrives as -1 from the first pass, which indexOf treats as 0, so the first title
            // is found again from the start.
            titleEnd = text.indexOf(TITLEEND, pos);
            nextTitleStart = text.indexOf(TITLESTART, titleEnd);

            formStart = text.indexOf(FORMSTART, titleEnd);
            formEnd = text.indexOf(FORMEND, titleEnd);

            // The body is kept only when <FORM> follows this title's end and </FORM> comes before
            // the next title, or when there is no next title.
            if (formStart < formEnd && formStart > titleEnd) {
                if ((formEnd < nextTitleStart && nextTitleStart >= 0) || nextTitleStart < 0) {
                    pageBodies[i] = text.substring(formStart + FORMSTART.length(), formEnd);
                }
            }

            pos = nextTitleStart;
        }
    }

    /**
     * Appends one title by rebuilding the array one element longer, so discovery order becomes
     * list order.
     */
    private void addTitle(String title) {
        if (titles != null) {
            String[] oldTitles = new String[titles.length];
            for (int i = 0; i < titles.length; i++) {
                oldTitles[i] = new String(titles[i]);
            }
            titles = null;
            titles = new String[oldTitles.length + 1]; // 多一个元素
            for (int i = 0; i < oldTitles.length; i++) {
                titles[i] = new String(oldTitles[i]);
            }
            titles[oldTitles.length] = new String(title);
            oldTitles = null;
            System.gc();
        } else {
            titles = new String[1];
            titles[0] = new String(title);
        }
    }

    private void drawScrollbar(int x, int y, Graphics g) {
        // hiddenLines counts the scroll positions beyond the first page; with none, no bar is
        // drawn.
        int hiddenLines = lineCount - linesPerPage;
        int barWidth = 6;
        int barHeight = 150;
        if (hiddenLines < 1) {
            return;
        } else {
            // The x passed in is replaced, so the bar always sits at the right edge, x 234 for
            // width 240.
            x = this.width - barWidth;
            // Trims the track so its inner height divides evenly into hiddenLines + 1 thumb
            // positions: with lineCount 10, hiddenLines is 3, 148 % 4 is 0, the track stays 150
            // high and each thumb is 37, ending at offset 149 when scrollIndex is 3.
            barHeight = barHeight - (barHeight - 2) % (hiddenLines + 1);
            g.setColor(9, 97, 93);
            g.fillRect(x, y, barWidth, barHeight);
            barWidth -= 2;
            int thumbHeight = (barHeight - 2) / (hiddenLines + 1);
            x++;
            y = y + 1 + scrollIndex * thumbHeight;
            g.setColor(highlightColor);
            g.fillRect(x, y, barWidth, thumbHeight);
        }
    }


    private void drawLines(int x, int y, Graphics g) {
        // Draws at most linesPerPage rows starting from scrollIndex, then the scrollbar beside
        // them.
        int fixedLines = lineCount > linesPerPage ? linesPerPage : lineCount;
        g.setColor(textColor);
        for (int i = 0; i < fixedLines; i++) {
            // Lines sit lineHeight + 1 pixels apart, starting from scrollIndex.
            g.drawString((String) lines.elementAt(i + scrollIndex), x, y + i * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
        drawScrollbar(x, y, g);
    }

    private void drawTitles(int x, int y, Graphics g) {
        // Only the first four titles are drawn, each centred and 4 + lineHeight pixels below the
        // previous one, with the selected one in highlightColor.
        int fixedTitles = titleCount > 4 ? 4 : titleCount;

        for (int i = 0; i < fixedTitles; ++i) {
            if (this.selectedIndex == i) {
                g.setColor(highlightColor);
            } else {
                g.setColor(textColor);
            }

            g.drawString(titles[i], width >> 1, y + i * (4 + lineHeight), Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void paint(Graphics g) {
        // Draws only in state 1, the title list, and state 3, the open page; other states draw
        // nothing here.
        switch (state) {
            case 0:
            case 2:
            default:
                break;
            case 1:
                drawTitles(0, 114, g);
                return;
            case 3:
                drawLines(2, 104, g);
        }
    }


    /**
     * keys is a bit set tested against fixed masks; the same masks move up and down in states 1
     * and 3, and the last mask leads back.
     */
    public void handleInput(int keys) {
        switch (state) {
            // The first call only sets up the list and ignores keys.
            case 0:
                title = "\u5e2e\u52a9";
                selectedIndex = 0;
                pageIndex = 0;
                titleCount = titles.length;
                state = 1;
                break;
            case 1:
                if ((keys & 131076) != 0) {
                    // Selection wraps around at both ends of the title list.
                    --selectedIndex;
                    if (selectedIndex < 0) { // 标题数-1
                        selectedIndex = titleCount - 1;
                    }
                } else if ((keys & 524544) != 0) {
                    ++selectedIndex;
                    if (selectedIndex > titleCount - 1) {
                        selectedIndex = 0;
                    }
                } else if ((keys & 3145760) != 0) {
                    state = 2;
                } else if ((keys & 4194304) != 0) {
                    state = 4;
                }
                break;
            // State 2 runs on the next call whatever the keys, so opening a page takes two calls
            // to handleInput.
            case 2:
                title = titles[selectedIndex];
                // The wrap width leaves lineHeight pixels for the scrollbar; a page without a body
                // hands wrapText null, which it catches, leaving no rows.
                wrapText(pageBodies[selectedIndex], font, width - lineHeight, "");
                scrollIndex = 0;
                lastIndex = 0;
                // An image page counts as two scroll positions, while a text page scrolls by rows.
                if(imagePage)
                    lineCount = 2;
                else
                    lineCount = lines.size();
                state = 3;
                break;
            case 3:
                if ((keys & 131076) != 0) {
                    if (scrollIndex > 0) {
                        --scrollIndex;
                    }
                } else if ((keys & 524544) != 0) {
                    if(imagePage && scrollIndex < lineCount - 1) {
                        scrollIndex++;
                        break;
                    }
                    // Text pages stop when the last row reaches the bottom of the window; 10 rows
                    // allow scrollIndex 0 to 3.
                    if (scrollIndex < lineCount - linesPerPage) {
                        ++scrollIndex;
                    }
                } else if ((keys & 4194304) != 0) {
                    // Back returns to the list with selectedIndex kept and drops the wrapped rows.
                    state = 1;
                    lines = null;
                    title = "\u5e2e\u52a9";
                    imagePage = false;
                    System.gc();
                }
                break;
            // No key leaves state 4 here; reset sets state back to 0.
            case 4:
                imagePage = false;
                break;
            default:
        }

    }
}
