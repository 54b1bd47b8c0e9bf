/**
 * Holds glyph size, glyph tiles and the character-to-tile map that TextRenderer reads.
 */
public class FontBase {
	public byte charWidth;
	public byte charHeight;
	ImageTileSet images;
	short charMap[];
	FontBase() {
	}
}
