/**
 * Fixed tables for the 240x320 screen: the font's character map and the places of the main
 * menu's highlight, the HUD's score digits and life icons.
 */
public final class GameConfig {

	/**
	 * Tile index in font2.png for each character code 0..255. The font sheet is laid out in code
	 * order, with the Cyrillic letters at 192..255 where TextRenderer shifts them, so each code is
	 * its own tile; the space's tile is blank.
	 */
	static short charMap[];
	static {
		charMap = new short[256];
		for (int i = 0; i < charMap.length; i++) {
			charMap[i] = (short) i;
		}
	}

	/**
	 * Top-left corner of the highlight for each of the main menu's six entries, 32 pixels apart.
	 */
	static final int menuPositions[][] = { { 0, 64 }, { 0, 96 }, { 0, 128 }, { 0, 160 },
		{ 0, 192 }, { 0, 224 } };

	/**
	 * The five score digits, left to right, on the score plate under the 24-pixel health frame.
	 */
	static final int scoreDigitPositions[][] = { { 3, 26 }, { 13, 26 }, { 23, 26 }, { 33, 26 },
		{ 43, 26 } };

	/**
	 * The three life icons, on the left of the health frame.
	 */
	static final int playerIconPositions[][] = { { 4, 6 }, { 20, 6 }, { 36, 6 } };

	/**
	 * The bottom of the health frame: a boss above it is out of its area.
	 */
	static final int playBottom = 24;
}
