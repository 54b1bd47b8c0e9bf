/*
 * Slices a sprite-sheet image into equal tile images stored in frames, which AnimatedSprite
 * indexes and draws. Each constructor takes the sheet, either passed in or loaded by name, and
 * counts whole tiles per axis by integer division. It then copies each tile out with
 * Image.createImage. getFrame returns null past the end.
 */
import javax.microedition.lcdui.Image;

public final class FrameSet {

	Image frames [];

	/** Creates a new instance of FrameSet */
	public FrameSet( Image livingTilesImage, int tileWidth, int tileHeight ) {
		int tilesInRows = livingTilesImage.getHeight() / tileHeight;
		int tilesInCols = livingTilesImage.getWidth() / tileWidth;

		// E.g. a 96 x 64 sheet with 32-pixel tiles gives 2 rows and 3 columns, so 6 frames;
		// leftover edge pixels are dropped.
		int tilesCount = tilesInRows * tilesInCols;
		frames = new Image[ tilesCount ];

		int tileIndex = 0;
		// Column-major order: the inner loop walks down a column, so in that example frame 1 sits
		// at x 0, y 32 and frame 2 at x 32, y 0.
		for ( int col = 0; col < tilesInCols; ++col ) {
			for ( int row = 0; row < tilesInRows; ++row ) {
				frames[ tileIndex ] = Image.createImage( livingTilesImage,
				tileWidth * col, tileHeight * row, tileWidth, tileHeight, 0 );
				tileIndex++;
			}
		}


		// принудительно очищаем
		System.gc();

	}

	/** Creates a new instance of FrameSet */
	public FrameSet( String name, int tileWidth, int tileHeight ) {
		Image livingTilesImage = BrainkersCanvas.loadImage( name );
		int tilesInRows = livingTilesImage.getHeight() / tileHeight;
		int tilesInCols = livingTilesImage.getWidth() / tileWidth;

		int tilesCount = tilesInRows * tilesInCols;
		frames = new Image[ tilesCount ];

		int tileIndex = 0;
		for ( int col = 0; col < tilesInCols; ++col ) {
			for ( int row = 0; row < tilesInRows; ++row ) {
				frames[ tileIndex ] = Image.createImage( livingTilesImage,
				tileWidth * col, tileHeight * row, tileWidth, tileHeight, 0 );
				tileIndex++;
			}
		}


		// принудительно очищаем
		System.gc();

	}


	/** Creates a new instance of FrameSet */
	public FrameSet( String name ) {
		Image livingTilesImage = BrainkersCanvas.loadImage( name );
		int tileHeight = livingTilesImage.getHeight();
		// Tiles are squares as tall as the sheet, so the sheet gives one row of frames laid left
		// to right.
		int tileWidth = livingTilesImage.getHeight();

		int tilesInRows = livingTilesImage.getHeight() / tileHeight;
		int tilesInCols = livingTilesImage.getWidth() / tileWidth;

		int tilesCount = tilesInRows * tilesInCols;
		frames = new Image[ tilesCount ];

		int tileIndex = 0;
		for ( int col = 0; col < tilesInCols; ++col ) {
			for ( int row = 0; row < tilesInRows; ++row ) {
				frames[ tileIndex ] = Image.createImage( livingTilesImage,
				tileWidth * col, tileHeight * row, tileWidth, tileHeight, 0 );
				tileIndex++;
			}
		}


		// принудительно очищаем
		System.gc();

	}


	public final Image getFrame( int frameNum ) {
		// A negative frameNum still reaches the array and throws.
		if ( frameNum < frames.length )
			return frames[ frameNum ];
		else

			return null;

	}

}
