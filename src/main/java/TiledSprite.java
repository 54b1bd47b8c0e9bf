import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The background. It shows either the title picture, under the loading, ready, dialog and score
 * screens, or the level's picture, repeated to cover the screen; in play the level's picture
 * scrolls.
 */
public final class TiledSprite {

	private Image buffer;
	private Image title;
	private Image levelImage;
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * The screen-sized image that paint draws.
	 */
	final void createBuffer() {
		buffer = Image.createImage(240, 320);
	}

	final void loadReadyScreen() {
		title = BrainkersCanvas.loadImage("/titlebg.png");
	}

	final void showTitle() {
		buffer.getGraphics().drawImage(title, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loads the background of levels 1 to 5, /levelbg1.png to /levelbg5.png, and shows it.
	 */
	final void setLevel(int level) {
		levelImage = BrainkersCanvas.loadImage("/levelbg" + level + ".png");
		drawTiled(buffer.getGraphics());
	}

	final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the level's picture by dx, dy pixels and draws it.
	 */
	final void scroll(int dx, int dy, Graphics g, long delta) {
		offsetX = (offsetX + dx) % levelImage.getWidth();
		offsetY = (offsetY + dy) % levelImage.getHeight();
		drawTiled(g);
	}

	final void reset() {
		levelImage = null;
	}

	/**
	 * Repeats the level's picture from one tile before the offset, so the whole screen is covered.
	 */
	private void drawTiled(Graphics g) {
		int width = levelImage.getWidth();
		int height = levelImage.getHeight();
		for (int y = offsetY - height; y < 320; y += height) {
			for (int x = offsetX - width; x < 240; x += width) {
				g.drawImage(levelImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
