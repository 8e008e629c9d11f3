import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen extends BaseCanvas implements GameConstants, Runnable {

	static int[] state = new int[64];

	GameController gameModel;
	static Graphics graphics;
	static Font font;
	static Font defaultFont;
	static int fontHeight;
	static int dirtyFlags;
	static final int blackColor = rgb(0, 0, 0);
	static final int redColor = rgb(255, 0, 0);
	static int[] palette = new int[24];
	static int[] actorState = new int[14];
	static int[] layerScroll = new int[32];
	static int animPhase = 0;
	static int exitTarget;
	static int frameCount;
	static int bounceDir;
	static int sampleBudget = 0;
	static int[] cooldown = new int[2];
	static int[] fieldBuffer = new int[14400];
	static boolean[] enabledItems = new boolean[7];
	static int[] visibleItems = new int[7];
	static int visibleCount;
	static int scrollOffset2;
	static int selectedIndex;
	static final String[] menuLabels = {"\u9526\u6807\u8d5b", "\u53cb\u8c0a\u8d5b", "\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"};
	static boolean hasSavedData;
	static final String[] optionLabels = {"\u96f7\u8fbe", "\u58f0\u97f3", "\u521d\u59cb\u5316", "\u5f00", "\u5173"};
	static boolean finished;
	static boolean confirmDialogOpen;
	static int itemCount;
	public static int delayCounter;

	/**
	 * Draws text with a one-pixel outline at the given pixel coordinates,
	 * using the given outline color, text color and anchor point.
	 */
	static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int anchor, Graphics graphics)
	{
		graphics.setFont(font);

		// Draw the text four times, offset by one pixel, in the outline color
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);

		// Reset font to default
		graphics.setFont(defaultFont);
	}

	// Sets up which main menu items are shown.
	public void setMenuItems(boolean state)
	{
		if (state) {
			enabledItems[0] = true;   // championship
			enabledItems[1] = true;   // friendly match
			enabledItems[2] = false;  // continue
			enabledItems[3] = true;   // settings
			enabledItems[4] = true;   // help
			enabledItems[5] = false;  // home
			enabledItems[6] = true;   // exit
		} else {
			enabledItems[0] = false;  // championship
			enabledItems[1] = false;  // friendly match
			enabledItems[2] = true;   // continue
			enabledItems[3] = true;   // settings
			enabledItems[4] = true;   // help
			enabledItems[5] = true;   // home
			enabledItems[6] = true;   // exit
		}
		// recalculates the visible menu items
		visibleCount = 0;
		for (int i = 0; i < 7; i++) {
			if (enabledItems[i]) {
				visibleItems[visibleCount] = i;
				visibleCount++;
			}
		}
		// The slot after the last visible item is set to -1 so drawMenu stops there; with all
		// seven items enabled visibleCount is 7 and this writes index 7 of a seven-element array,
		// so at most six items may be enabled.
		visibleItems[visibleCount] = -1;
		scrollOffset2 = 0;
		selectedIndex = 0;
		return;
	}
	
	// Draws the main menu items
	public void drawMenu(Graphics g)
	{
		int paletteOffset = -6;
		// With paletteOffset -6 the menu starts six rows of fontHeight + 2 above y 280, e.g.
		// fontHeight 16 gives 280 - 108 = 172.
		int menuTop = 280 + paletteOffset * (fontHeight + 2);
		int yLoc = menuTop;
		int selectHalfHeight = fontHeight / 2;

		for (int i = 0; i < 6; i++) {
			// Reads up to six slots from scrollOffset2; the -1 terminator ends the loop early when
			// fewer items are visible.
			int itemIdx = visibleItems[i + scrollOffset2];

			if (itemIdx < 0)
				break;

			// Compares menu ids rather than list positions, so the highlight follows the selected
			// item whatever scrollOffset2 is.
			if (itemIdx == visibleItems[selectedIndex]) {
			
				// draw selection highlight
				g.setColor(palette[animPhase % 8 + 4]);
				g.fillRect(46, yLoc - 1 + 2, 148, fontHeight);
				g.fillRect(0, yLoc + selectHalfHeight + 2, 240, 1);
				g.setColor(redColor);
			} else {
				g.setColor(blackColor);
			}

			g.drawString(menuLabels[itemIdx], 120, yLoc, 17);
			yLoc += fontHeight + 1;
		}
	}
	
	// Handles keyboard input for the items for the main menu.
	public boolean handleInput(int key, int idx)
	{
			boolean input_flag;
			input_flag = false;

			if ((key & 0x20004) != 0) { // up
				if (selectedIndex == 0) {
					// Wraps from the first visible item to the last; relies on visibleCount being
					// at least 1.
					selectedIndex = visibleCount - 1;
				} else {
					selectedIndex--;
				}
			} else if ((key & 0x80100) != 0) { // down
				if (selectedIndex == visibleCount - 1) {
					selectedIndex = 0;
				} else {
					selectedIndex++;
				}
			} else if ((key & 0x300020) != 0) { // select
				input_flag = true;
				int menuId = visibleItems[selectedIndex];
				switch (menuId) {
				case 0: // championship
					state[23] = 0;
					loadPaletteImage(0, 16, state[24 + state[23] * 2] * 2);
					loadInstrument(0, state[24 + state[23] * 2]);
					// state[23] was just set to 0, so this branch depends only on state[29] being
					// positive.
					if (state[23] == 0 && 0 < state[29]) { // championship data present
						postCommand(2308);
					} else {
						postCommand(2306);
					}
					break;
				case 1: // friendly match
					state[23] = 1;
					postCommand(2306);
					break;
				case 2: // continue
					postCommand(2316);
					postCommand(2312);
					break;
				case 3: // settings
					setupItems();
					// Settings switches screens in place, so the key is reported as not consumed
					// and the selection restarts at the first option.
					input_flag = false;
					selectedIndex = 0;
					break;
				case 4: // help
					selectCommands(0, 1);
					dirtyFlags = 2048;
					exitTarget = idx;
					postCommand(2331);
					break;
				case 5: // home
					postCommand(2304);
					hasSavedData = false;
					break;
				case 6: // exit
					showMessage("", m_str[2], 1, font, 2334, 2319);
					break;
				}
			} else if ((key & 0x400000) != 0) { // back
				// Back mirrors the continue item when saved data exists, otherwise the home
				// command.
				if (hasSavedData) {
					postCommand(2316);
					postCommand(2312);
				} else {
					postCommand(2304);
				}
				input_flag = true;
			}
			return input_flag;
	}
	
	// Opens the options screen; the initialize item is left out while hasSavedData is set.
	public void setupItems()
	{
		finished = true;
		confirmDialogOpen = false;
		if (hasSavedData) {
			itemCount = 2;
		} else {
			itemCount = 3;
		}
		return;
	}
	
	// Draws the option item menu
	public void drawOptions(Graphics g)
	{
		// The shift applies to the whole difference, so this centres the list: itemCount 3 and
		// fontHeight 16 give (280 - 54) >> 1 = 113, then 38 is added below.
		int menuTop = 280 - itemCount * (fontHeight + 2) >> 1;
		int yLoc = menuTop + 38;

		for (int i = 0; i < itemCount; i++) {
			int itemIdx = i;
			if (itemIdx < 0)
				break;

			if (itemIdx == selectedIndex) {
				g.setColor(palette[animPhase % 8 + 4]);
				g.fillRect(46, yLoc - 1, 148, fontHeight + 1);
				g.fillRect(0, yLoc + fontHeight / 2 - 1, 240, 1);
				g.setColor(redColor);
			} else {
				g.setColor(blackColor);
			}

			if (itemIdx == 2) {
				g.drawString(optionLabels[itemIdx], 120, yLoc, 17);

			} else {
				// option name on the left, on/off value on the right
				g.drawString(optionLabels[itemIdx], 120 - fontHeight, yLoc, 17);
				// state[21 + i] is 0 or 1 for each switch, picking optionLabels[3] or
				// optionLabels[4]; it must stay in that range or the index runs past the array.
				g.drawString(optionLabels[3 + state[21 + i]], 120 + fontHeight, yLoc, 17);
			}

			yLoc += (fontHeight + 2);
		}

		// confirmation box for initializing the championship data
		if (confirmDialogOpen) {
			g.setColor(rgb(192, 192, 192));
			// The box is placed from the last row's y, so it covers the final option row and the
			// row below it.
			graphics.fillRect(30, yLoc - (fontHeight + 2) - 5, 180, 2 * fontHeight + 6);
			g.setColor(16, 49, 16);
			g.drawString("\u662f\u5426\u521d\u59cb\u5316", 120, yLoc - (fontHeight + 2) - 3, 17);
			g.drawString("\u9526\u6807\u8d5b\u6570\u636e\uff1f", 120, yLoc - 3, 17);
		}
	}

	// Handles keyboard input for the items for the options menu.
	public void handleOptionKey(int key)
	{
		// While the dialog is open, navigation keys are ignored; select clears state[29] and back
		// only closes the dialog.
		if (confirmDialogOpen)
		{
			if ((key & 0x300020) != 0) {
				selectCommands(2, 3);
				state[29] = 0;
				confirmDialogOpen = false;
			} else {
				if ((key & 0x400000) != 0) {
					selectCommands(2, 3);
					confirmDialogOpen = false;
				}
			}
		}
		else if ((key & 0x20004) != 0) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
			}
		} else if ((key & 0x80100) != 0) {
			selectedIndex++;
			if (selectedIndex > itemCount - 1) {
				selectedIndex = 0;
			}
		} else if ((key & 0x300020) != 0) {
			if (selectedIndex == 2) {
				selectCommands(12, 13);
				confirmDialogOpen = true;
			} else {
				// Toggles between 0 and 1; selectedIndex is 0 or 1 here because 2 is handled
				// above.
				state[21 + selectedIndex] = (state[21 + selectedIndex] + 1) % 2;
				if (selectedIndex == 1 && state[22] == 1) { // sound switched on
					playTrack(0);
					playTrack(1);
					playTrack(2);
					playTrack(3);
				}
			}
		} else if ((key & 0x400000) != 0) {
			finished = false;
			confirmDialogOpen = false;
			selectedIndex = 0;
		}
	}
	
	// Counts calls; returns true and restarts the count once it exceeds cycleTime.
	public boolean isTimerElapsed(int cycleTime)
	{
		delayCounter++;

		// Returns true on call cycleTime + 1, e.g. cycleTime 3 fires every fourth call.
		if (delayCounter > cycleTime) {
			delayCounter = 0;

			return true;
		}

		return false;
	}

}
