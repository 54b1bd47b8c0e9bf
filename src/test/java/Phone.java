import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator headless on its 240x320 device, with the record store in
 * memory, started once; the game is started, and restarted, the way the host starts a MIDlet.
 */
final class Phone {

	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static BrainkersCanvas canvas;

	/**
	 * The thread of the game's loop, BrainkersCanvas.run, and those of the games before: a game
	 * that ended itself leaves its loop waiting for a repaint that no longer comes.
	 */
	static Thread loop;
	static final Vector oldLoops = new Vector();

	/**
	 * Starts MainEx anew (the first time with the host), and returns its canvas once it is shown.
	 */
	static synchronized BrainkersCanvas restart() throws Exception {
		if (loop != null) {
			oldLoops.addElement(loop);
		}
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/large/device.xml", "MainEx" });
		} else {
			// The game's loop is let go first, so that it is not in the middle of a frame when
			// the host destroys the MIDlet; one that the game itself ended is not destroyed again.
			MIDletAccess previous = null;
			if (canvas.running) {
				canvas.running = false;
				loop.join(10000);
				previous = MIDletBridge.getMIDletAccess();
			}
			Field instance = Common.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Method start = Common.class.getDeclaredMethod("startMidlet", new Class[] { Class.class,
				MIDletAccess.class });
			start.setAccessible(true);
			start.invoke(instance.get(null), new Object[] { MainEx.class, previous });
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + 10000;
		while (!(Display.getDisplay(midlet).getCurrent() instanceof BrainkersCanvas)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
			Thread.sleep(20);
		}
		canvas = (BrainkersCanvas) Display.getDisplay(midlet).getCurrent();
		while ((loop = newLoop()) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
			Thread.sleep(20);
		}
		waitFor(50, 10000);
		return canvas;
	}

	/** A thread that runs the game's loop and is none of the old ones, or null. */
	static Thread newLoop() {
		Iterator threads = Thread.getAllStackTraces().entrySet().iterator();
		while (threads.hasNext()) {
			Map.Entry thread = (Map.Entry) threads.next();
			StackTraceElement[] stack = (StackTraceElement[]) thread.getValue();
			if (oldLoops.contains(thread.getKey())) {
				continue;
			}
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals("BrainkersCanvas")
					&& stack[i].getMethodName().equals("run")) {
					return (Thread) thread.getKey();
				}
			}
		}
		return null;
	}

	static int action(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** Presses and releases a key, long enough for the game's 40 ms frames to see it. */
	static void press(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(100);
		canvas.keyReleased(keyCode);
		Thread.sleep(60);
	}

	static void pressAction(int gameAction) throws InterruptedException {
		press(action(gameAction));
	}

	static int state() {
		return number("screenState");
	}

	/** The value of one of the game's number fields. */
	static int number(String field) {
		return ((Number) get(canvas, field)).intValue();
	}

	/** Waits up to the given time for the game to show the screen state, and for its frame. */
	static void waitFor(int state, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state + " not reached, still " + state());
			}
			Thread.sleep(10);
		}
		frames(1);
	}

	/** Waits up to two seconds for the game to draw the colour at a pixel of the screen. */
	static void waitForPixel(int x, int y, int colour) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (screenPixel(x, y) != colour) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("at " + x + "," + y + " " + Integer.toHexString(colour)
					+ " not drawn, but " + Integer.toHexString(screenPixel(x, y)));
			}
			Thread.sleep(10);
		}
	}

	/** The colour of a pixel the game last drew on the screen. */
	static int screenPixel(int x, int y) {
		Image screen = (Image) get(canvas, GameCanvas.class, "offscreenBuffer");
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object target, String name) {
		return get(target, target.getClass(), name);
	}

	static Object get(Object target, Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		set(target, target.getClass(), name, value);
	}

	static void set(Object target, Class type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** From a new start to the main menu, answering the sound question with no. */
	static BrainkersCanvas toMenu() throws Exception {
		restart();
		press(Canvas.KEY_POUND);
		waitFor(1, 2000);
		return canvas;
	}

	/** From a new start through the loading screen, the briefing and the ready screen to play. */
	static BrainkersCanvas newGame() throws Exception {
		toMenu();
		startGame();
		return canvas;
	}

	/** From the main menu, new game: through the loading screen and the briefing to play. */
	static void startGame() throws InterruptedException {
		pressAction(Canvas.FIRE);
		waitFor(11, 6000);
		throughBriefing();
	}

	/** Fire through the rest of the briefing, then the ready screen, to play. */
	static void throughBriefing() throws InterruptedException {
		while (state() == 11) {
			pressAction(Canvas.FIRE);
		}
		waitFor(8, 6000);
	}

	/** Has the game's loop go to the screen state on its next frame, as its handlers do. */
	static void jumpTo(int state) {
		set(canvas, "nextState", new Byte((byte) state));
		set(canvas, "stateChanged", Boolean.TRUE);
	}

	/**
	 * Clears the play field of the wave and its bullets, and keeps a new wave from coming, so
	 * that a test can place sprites itself.
	 */
	static void quietField() {
		PlayerSprite[] swarm = (PlayerSprite[]) get(canvas, "swarm");
		for (int i = 0; i < 7; i++) {
			swarm[i].looping = false;
		}
		set(canvas, "swarmAliveCount", new Integer(1));
		ImageSprite[] bullets = (ImageSprite[]) get(canvas, "enemyBullets");
		for (int i = 0; i < 15; i++) {
			bullets[i].looping = false;
		}
	}

	/**
	 * A player shot just below the sprite, where it flies through the whole of the sprite's hit
	 * circle, however long the next frame is.
	 */
	static void shoot(AnimatedSprite target) {
		ImageSprite shot = ((ImageSprite[]) get(canvas, "playerShots"))[0];
		shot.setPosition(target.posX + target.size / 2 - 3, target.posY + target.size - 1);
		shot.looping = true;
		set(canvas, "playerShotCount", new Integer(Math.max(1, number("playerShotCount"))));
	}

	/**
	 * An enemy bullet homing on the player from the player's own corner: with no way to go, it
	 * stays there until the game sees it touch the player.
	 */
	static void bulletOnPlayer() {
		AnimatedSprite player = (AnimatedSprite) get(canvas, "player");
		ImageSprite bullet = ((ImageSprite[]) get(canvas, "enemyBullets"))[0];
		bullet.flags = 1;
		bullet.moving = false;
		bullet.setPosition(player.posX, player.posY);
		bullet.looping = true;
		set(canvas, "bulletCount", new Integer(Math.max(1, number("bulletCount"))));
	}

	/**
	 * Waits for the game's loop to begin the given number of frames, and for the last of them to
	 * end (or the next to begin), so that what a test sets next is not undone by a frame.
	 */
	static void frames(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000 + count * 100;
		for (int i = 0; i < count; i++) {
			Object last = get(canvas, "now");
			while (get(canvas, "now").equals(last) && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
		}
		Object last = get(canvas, "now");
		while (loop.getState() != Thread.State.TIMED_WAITING && get(canvas, "now").equals(last)
			&& System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
	}

	static byte[] record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("brainkers", true);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A new phone: the game's record store is gone. */
	static void deleteStore() throws Exception {
		if (canvas == null) {
			restart();
		}
		try {
			RecordStore.deleteRecordStore("brainkers");
		} catch (RecordStoreNotFoundException e) {
			// already new
		}
	}
}
