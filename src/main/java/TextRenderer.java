/*
 * Renders text with a tile font into a 240 x 80 off-screen image. draw paints the briefing
 * background, then drawWrapped lays out the message inside a 5-pixel margin, 230 pixels wide. Each
 * glyph is looked up through the font's charMap and drawn from its tile set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class TextRenderer {
	private short left;
	private short top;
	private short right;
	private short bottom;
	public short startX;
	public short startY;
	Image image;

	private FontBase font;

	/**
	 * The image size and margins are fixed at 240 x 80 and 5 pixels.
	 */
	TextRenderer( FontBase font, int image_left, int image_top,
		int image_right, int image_bottom, 
		int screen_left, int screen_top, int screen_right, int screen_bottom,
		int scroll_factor ) {

		this.font = font;
		this.startX = 0;
		this.startY = 240;

		this.image = Image.createImage( 240, 80 );
		this.left = 5;
		this.top = 5;
		this.right = 235;
		this.bottom = 75;
	}

	public final void draw( String message ) {

		Graphics g = this.image.getGraphics();

		BrainkersCanvas.drawBriefing( g );

	       	this.drawWrapped( g, message, left, top, right - left );
	}


	/**
	 * Breaks at spaces or '~'; text that fits on one line breaks only at '~'.
	 */
	public final void  drawWrapped( Graphics g,
		String srcString, int left, int top, int width ) {
		if ( font == null ) return;

		short curX = (short) left,
		curY = (short) top,
		prevIndex = 0,
		index;

		// Characters per line, e.g. width 230 with 8-pixel glyphs gives 28.
		byte charsInLine = (byte) (width / font.charWidth);

		short charIdx;

		char src[] = srcString.toCharArray();
		short srcLen = (short) src.length;

		boolean continueLoop = true;

		while ( continueLoop ) {
			// When the text is longer than a line, the scan covers up to charsInLine + 1
			// characters. It keeps the last space or stops at the first '~', and the line breaks
			// there.
			if ( srcLen - prevIndex > charsInLine ) {
				index = prevIndex;
				for ( charIdx = prevIndex; charIdx <= prevIndex + charsInLine;
					charIdx++ ) {
					if ( src[ charIdx ] == '~' ) {
						index = charIdx;
						break;
					}
					if ( src[ charIdx ] != ' ' ) continue;
					index = charIdx;
				}
			} else {
				// The rest fits, but still breaks at a '~'.
				index = (short) srcString.indexOf( '~', prevIndex );
				if ( index < 0 ) {
					index = srcLen;
					continueLoop = false;
				}
			}

			// Characters from prevIndex up to index are drawn; the separator at index is skipped
			// by prevIndex = index + 1 below.
			for ( charIdx = prevIndex; charIdx < index; charIdx++ ) {
				short code = (short) src[ charIdx ];
				// '~' breaks the line and is not drawn
				if ( code != '~' ) {
					// characters above ASCII are shifted into the font's table
					if ( code > 127 ) code -= 848;
					ImageTileSet tileSet = this.font.images;
					// charMap turns the code into a tile index, e.g. code 1040 after the shift
					// above is 192. A tile index past count prints a message and passes null to
					// drawImage.
					short tileIdx = this.font.charMap[ code ];
					Image charImage;
					if ( tileIdx < tileSet.count ) {
						charImage = tileSet.tiles[ tileIdx ];
					} else {
						System.out.println( "GImgSet:getImg: no image with such number" );
						charImage = null;
					}
					g.drawImage( charImage, curX, curY, Graphics.TOP | Graphics.LEFT );
				}
				curX += font.charWidth;
			}

			curX = (short) left;
			// Each pass draws one line and moves down by charHeight.
			curY += font.charHeight;
			prevIndex = (short) ( index + 1 );
		}
	}


}
