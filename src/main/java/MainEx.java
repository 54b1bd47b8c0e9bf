import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * running is set before the thread starts, so the thread already sees it true; the canvas is shown
 * after the thread starts. A resume calls startApp again, and the loop already runs.
 */
public class MainEx extends MIDlet {

	private BrainkersCanvas canvas;
	private Thread runner;

	public MainEx() {

		this.canvas = new BrainkersCanvas( this );

	}


	protected void startApp() throws MIDletStateChangeException {
		canvas.setFullScreenMode(true);
		canvas.running = true;
		if (runner == null) {
			runner = new Thread(canvas);
			runner.start();
		}

		Display.getDisplay( this ).setCurrent( canvas );
	}


	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws
		MIDletStateChangeException {
		// The flag is cleared before images and menus are released; music is stopped before it is
		// closed.
		canvas.running = false;

		canvas.releaseImages();
		canvas.releaseGameResources();
		canvas.releaseMenu();

		canvas.music.stopPlayer();
		canvas.music.close();

		if (canvas.music != null) canvas.music = null;



	}
}
