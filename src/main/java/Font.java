/**
 * Font of 8 by 12 glyph tiles from /font2.png, mapped through GameConfig.charMap.
 */
public final class Font extends FontBase {

	Font() {
		images = new ImageTileSet(GameUtils.loadImage("/font2.png"), 8, 12);
		charWidth = 8;
		charHeight = 12;
		charMap = GameConfig.charMap;
	}

}
