/*
 * Drives the whole game through Phone: each test restarts or reuses the running MIDlet, presses
 * keys with pauses long enough for the 40 ms frames, then waits for a screen state number, a pixel
 * colour or a private field read by reflection. States are compared as plain numbers, such as 50
 * for the sound question that restart waits on, 1 for the main menu, 11 for the briefing and 8 for
 * play. Phone.frames follows each change so that assertions read fields only after a frame has
 * run. Tests that depend on saved progress or scores first delete the record store, which the
 * emulator keeps in memory across restarts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each of the game's jobs, through MainEx as MicroEmulator starts it, pressing the
 * phone's keys and reading what the game shows, keeps and plays.
 */
public class JobsTest {

	// Colours of the placeholder pictures.
	static final int NOTICE = 0xE6B428; // sound question, ready, well done
	static final int FONT = 0xF0F0F0;
	static final int PORTRAIT = 0x78C8FF;
	static final int BRIEFING = 0x1E3C3C;
	/**
	 * The HUD's colours, each sampled inside the frame, the bar, a life icon or a score digit.
	 */
	static final int HEALTH_FRAME = 0x505050;
	static final int HEALTH_BAR = 0x141414;
	static final int LIFE_ICON = 0x3C78DC;
	static final int DIGIT = 0xFAFAFA;

	/**
	 * Reads MidiPlayer's private player field, so a FakePlayer put in by playIn is returned as
	 * well.
	 */
	static Player music(BrainkersCanvas canvas) {
		return (Player) Phone.get(canvas.music, "player");
	}

	@Test
	public void startAsksForSoundAndEitherAnswerOpensTheMenu() throws Exception {
		BrainkersCanvas canvas = Phone.restart();
		Phone.frames(2);
		Phone.waitForPixel(120, 160, NOTICE);
		// The left soft key answers yes, so the title tune is started; # on the next start answers
		// no and leaves it only realized.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(1, 2000);
		assertEquals(Player.STARTED, music(canvas).getState());

		canvas = Phone.restart();
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(1, 2000);
		assertEquals(Player.REALIZED, music(canvas).getState());

		// A resume calls startApp again: the game's loop stays the only one.
		MIDletBridge.getMIDletAccess().startApp();
		// The loop that restart found is marked old, so newLoop returns null only if the second
		// startApp did not start another thread in BrainkersCanvas.run.
		Phone.frames(2);
		Phone.oldLoops.addElement(Phone.loop);
		assertEquals(null, Phone.newLoop());
	}

	@Test
	public void mainMenuWrapsAndQuitEndsTheMidlet() throws Exception {
		BrainkersCanvas canvas = Phone.toMenu();
		AnimatedSprite highlight = (AnimatedSprite) Phone.get(canvas, "menuHighlight");
		// From entry 0, UP wraps to entry 5, the last of the six; two DOWNs then go 5, 0, 1, which
		// checks the wrap in both directions.
		Phone.pressAction(Canvas.UP);
		Phone.frames(2);
		assertEquals(5, Phone.number("menuIndex"));
		// The highlight's y follows the entry: 224 for entry 5, and 96 for entry 1 below.
		assertEquals(GameConfig.menuPositions[5][1], highlight.posY);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.DOWN);
		Phone.frames(2);
		assertEquals(1, Phone.number("menuIndex"));
		assertEquals(GameConfig.menuPositions[1][1], highlight.posY);

		// The right soft key and # each open the quit question (51) from the menu; there, #
		// answers no and returns to 1, and * answers yes.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(51, 2000);
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(1, 2000);
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(51, 2000);
		Phone.press(Canvas.KEY_STAR);
		// destroyApp lets go of the loop first, then of the images, the menu and the music.
		long end = System.currentTimeMillis() + 5000;
		// Polls for destroyApp to release the music, for up to 5 s, rather than sleeping for a
		// fixed time.
		while (canvas.music != null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertFalse(canvas.running);
		assertEquals(null, canvas.music);
	}

	@Test
	public void newGameShowsTheBriefingLineByLineThenLevelOne() throws Exception {
		BrainkersCanvas canvas = Phone.toMenu();
		// FIRE on entry 0 passes the loading screen (20) before the briefing (11), which can take
		// up to 6 s.
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(20, 2000);
		Phone.waitFor(11, 6000);
		Phone.frames(2);
		StoryCanvas story = (StoryCanvas) Phone.get(canvas, "overlay");
		assertEquals(0, story.chapter);
		assertEquals(0, story.lineIndex);
		// The first letter on the text plate, and no portrait for the narrator.
		Phone.waitForPixel(6, 246, FONT);
		Phone.waitForPixel(20, 164, BRIEFING);
		// FIRE, # and the right soft key each advance one line, so the line index goes from 0 to
		// 3.
		Phone.pressAction(Canvas.FIRE);
		Phone.press(Canvas.KEY_POUND);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(2);
		assertEquals(3, story.lineIndex);
		for (int i = 3; i < 8; i++) {
			Phone.pressAction(Canvas.FIRE);
		}
		Phone.waitFor(13, 1000);
		Phone.waitFor(8, 5000);
		assertEquals(1, Phone.number("level"));
		assertEquals(1, Phone.number("stage"));
	}

	@Test
	public void playMovesFiresAndShowsTheHud() throws Exception {
		BrainkersCanvas canvas = Phone.newGame();
		AnimatedSprite player = (AnimatedSprite) Phone.get(canvas, "player");
		Phone.frames(2);
		// A wave is on the field from the first frames of play.
		assertTrue(Phone.number("swarmAliveCount") > 0);

		int y = player.posY;
		// keyPressed with no keyReleased holds LEFT and UP: after 10 frames the player has risen,
		// and after 70 it is pinned at the left edge, x 0.
		canvas.keyPressed(Phone.action(Canvas.LEFT));
		canvas.keyPressed(Phone.action(Canvas.UP));
		Phone.frames(10);
		assertTrue(player.posY < y);
		Phone.frames(60);
		canvas.keyReleased(Phone.action(Canvas.LEFT));
		canvas.keyReleased(Phone.action(Canvas.UP));
		assertEquals(0, player.posX);

		// One FIRE press turns auto fire on and shots appear; a second press turns it off.
		Phone.pressAction(Canvas.FIRE);
		Phone.frames(10);
		assertTrue(((Boolean) Phone.get(canvas, "autoFire")).booleanValue());
		assertTrue(Phone.number("playerShotCount") > 0);
		Phone.pressAction(Canvas.FIRE);
		Phone.frames(2);
		assertFalse(((Boolean) Phone.get(canvas, "autoFire")).booleanValue());

		// In play the background scrolls every frame, so offsetY changes within three frames.
		TiledSprite background = (TiledSprite) Phone.get(canvas, "background");
		int offset = ((Integer) Phone.get(background, "offsetY")).intValue();
		Phone.frames(3);
		assertTrue(offset != ((Integer) Phone.get(background, "offsetY")).intValue());

		// The frame at the top centre and the bar at its right, then a pixel 2 inside each of the
		// three life icons and five score digits, at GameConfig's positions.
		Phone.waitForPixel(120, 2, HEALTH_FRAME);
		Phone.waitForPixel(220, 20, HEALTH_BAR);
		for (int i = 0; i < 3; i++) {
			Phone.waitForPixel(GameConfig.playerIconPositions[i][0] + 2,
				GameConfig.playerIconPositions[i][1] + 2, LIFE_ICON);
		}
		for (int i = 0; i < 5; i++) {
			Phone.waitForPixel(GameConfig.scoreDigitPositions[i][0] + 2,
				GameConfig.scoreDigitPositions[i][1] + 2, DIGIT);
		}
	}

	@Test
	public void bossComesAfterItsChapterAndFallsToShots() throws Exception {
		BrainkersCanvas canvas = Phone.newGame();
		// The wave's last member leaves the screen after 120 s of play.
		Phone.quietField();
		// quietField left swarmAliveCount at 1, so reviving swarm[0] below the 320-pixel screen
		// makes it the only member left; with playTime at 120 s, state 12 follows.
		PlayerSprite last = ((PlayerSprite[]) Phone.get(canvas, "swarm"))[0];
		last.setPosition(0, 400);
		last.setDead(false);
		last.looping = true;
		Phone.set(canvas, "playTime", new Long(120000));
		Phone.waitFor(12, 2000);
		Phone.frames(2);
		StoryCanvas story = (StoryCanvas) Phone.get(canvas, "overlay");
		// Chapter 1 is the boss's, and it is shown as an overlay over play.
		assertEquals(1, story.chapter);
		assertTrue(((Boolean) Phone.get(canvas, "overlayVisible")).booleanValue());
		// The chapter has 12 s to end, checked every five frames; after that the boss has 5 s more
		// to come down until its posY is no longer negative.
		long end = System.currentTimeMillis() + 12000;
		while (!((Boolean) Phone.get(canvas, "bossChapterDone")).booleanValue()) {
			assertTrue("the chapter did not end", System.currentTimeMillis() < end);
			Phone.frames(5);
		}
		PlayScene boss = (PlayScene) Phone.get(canvas, "boss");
		while (boss.posY < 0) {
			assertTrue("the boss did not come in", System.currentTimeMillis() < end + 5000);
			Phone.frames(1);
		}
		assertTrue(boss.fishCount > 0);

		// Player shots on the boss cost it life.
		byte life = boss.getLife();
		Phone.shoot(boss);
		Phone.frames(2);
		assertTrue(boss.getLife() < life);

		// At zero life the level-complete state (14) follows, and the level and the stage both
		// become 2.
		boss.setLife((byte) 0);
		Phone.waitFor(14, 5000);
		assertEquals(2, Phone.number("level"));
		assertEquals(2, Phone.number("stage"));
	}

	@Test
	public void levelCompleteSavesAndGoesOnAndTheLastEndsTheGame() throws Exception {
		// With a new store, finishing level 1 writes five records, and records 3 and 4 hold 2
		// each, the values that continue reads back.
		Phone.deleteStore();
		BrainkersCanvas canvas = Phone.newGame();
		// As after level 1's boss: its chapter has moved the stage on.
		Phone.set(canvas, "stage", new Byte((byte) 2));
		Phone.jumpTo(14);
		Phone.waitFor(14, 1000);
		Phone.frames(2);
		// The well-done notice is drawn in the middle of the level-complete screen.
		Phone.waitForPixel(120, 160, NOTICE);
		assertEquals(2, Phone.number("level"));
		RecordStore rs = RecordStore.openRecordStore("brainkers", false);
		assertEquals(5, rs.getNumRecords());
		rs.closeRecordStore();
		assertArrayEquals(new byte[] { 2 }, Phone.record(3));
		assertArrayEquals(new byte[] { 2 }, Phone.record(4));
		// The next briefing is chapter 2.
		Phone.waitFor(11, 5000);
		Phone.frames(2);
		assertEquals(2, ((StoryCanvas) Phone.get(canvas, "overlay")).chapter);

		// After level 4 the ending goes to the score check.
		Phone.set(canvas, "level", new Byte((byte) 4));
		Phone.set(canvas, "stage", new Byte((byte) 8));
		Phone.jumpTo(14);
		Phone.waitFor(14, 1000);
		// After level 4 the best scores (53) come in place of a next level, and record 3 holds 5.
		Phone.waitFor(53, 6000);
		assertArrayEquals(new byte[] { 5 }, Phone.record(3));
	}

	@Test
	public void gameOverEntersTheNameAndKeepsTheScore() throws Exception {
		Phone.deleteStore();
		BrainkersCanvas canvas = Phone.newGame();
		Phone.quietField();
		// 1000 has a negative low byte as the table stores it.
		Phone.set(canvas, "score", new Integer(1000));
		// With one life and 5 health, a single bullet touching the player ends the game.
		Phone.set(canvas, "lives", new Byte((byte) 1));
		BrainkersCanvas.health = 5;
		Phone.bulletOnPlayer();
		Phone.frames(3);
		assertTrue(((Boolean) Phone.get(canvas, "gameOver")).booleanValue());
		// The name entry (52) opens on row 9, the top place, since the store is new.
		Phone.waitFor(52, 12000);
		assertEquals(9, Phone.number("nameRow"));

		// Four direction keys, then three FIREs that keep the entry open; the fourth FIRE closes
		// it and returns through 20.
		Phone.pressAction(Canvas.UP);
		Phone.pressAction(Canvas.LEFT);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.RIGHT);
		for (int i = 0; i < 3; i++) {
			Phone.pressAction(Canvas.FIRE);
		}
		assertEquals(52, Phone.state());
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(20, 2000);
		// Record 1 holds two bytes per row, so row 9 sits at bytes 18 and 19, which are -24 and 4:
		// 4 × 256 − 24 = 1000. Record 2 holds three name bytes per row, so row 9 is at bytes 27 to
		// 29.
		byte[] scores = Phone.record(1);
		assertEquals(-24, scores[18]);
		assertEquals(4, scores[19]);
		assertArrayEquals(new byte[] { 0, 29, 28 }, new byte[] { Phone.record(2)[27],
			Phone.record(2)[28], Phone.record(2)[29] });

		// A second best score in the same run: its name starts again at the first letter.
		Phone.waitFor(1, 6000);
		Phone.set(canvas, "score", new Integer(2000));
		// State 7 leads to the name entry again, now for 2000.
		Phone.jumpTo(7);
		Phone.waitFor(52, 2000);
		Phone.pressAction(Canvas.UP);
		Phone.frames(2);
		assertEquals(0, ((byte[][]) Phone.get(canvas, "highScoreNames"))[9][0]);
		// Four FIREs finish the second name, which is stored as 0, 29, 29.
		for (int i = 0; i < 4; i++) {
			Phone.pressAction(Canvas.FIRE);
		}
		// The game over left a wave on the field; the next game still brings its own.
		Phone.waitFor(1, 6000);
		Phone.startGame();
		Phone.frames(2);
		PlayerSprite[] swarm = (PlayerSprite[]) Phone.get(canvas, "swarm");
		boolean wave = false;
		// looping marks a live sprite, so at least one of the seven swarm sprites must be live.
		for (int i = 0; i < 7; i++) {
			wave |= swarm[i].looping;
		}
		assertTrue(wave);

		// After a restart the table is read back from the store: 2000 takes row 9, 1000 moves down
		// to row 8, and row 0 holds 300.
		canvas = Phone.restart();
		Phone.frames(2);
		short[] table = (short[]) Phone.get(canvas, "highScores");
		byte[][] names = (byte[][]) Phone.get(canvas, "highScoreNames");
		assertEquals(2000, table[9]);
		assertEquals(1000, table[8]);
		assertEquals(300, table[0]);
		assertArrayEquals(new byte[] { 0, 29, 29 }, names[9]);
		assertArrayEquals(new byte[] { 0, 29, 28 }, names[8]);
	}

	@Test
	public void continueRestoresTheSavedLevelAndStage() throws Exception {
		Phone.restart();
		// Saved level 2 and stage 2 are written before the menu is opened; DOWN and FIRE choose
		// continue.
		RecordStore rs = RecordStore.openRecordStore("brainkers", true);
		rs.setRecord(3, new byte[] { 2 }, 0, 1);
		rs.setRecord(4, new byte[] { 2 }, 0, 1);
		rs.closeRecordStore();
		BrainkersCanvas canvas = Phone.toMenu();
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(20, 2000);
		assertEquals(2, Phone.number("level"));
		Phone.waitFor(11, 6000);
		StoryCanvas story = (StoryCanvas) Phone.get(canvas, "overlay");
		assertEquals(2, story.chapter);
		// Line 4 is spoken by the character whose portrait is number 1.
		for (int i = 0; i < 4; i++) {
			Phone.pressAction(Canvas.FIRE);
		}
		Phone.frames(2);
		assertEquals(4, story.lineIndex);
		Phone.waitForPixel(20, 164, PORTRAIT);
		// Finishing the briefing moves the stage from 2 to 3.
		Phone.throughBriefing();
		assertEquals(2, Phone.number("level"));
		assertEquals(3, Phone.number("stage"));
	}

	@Test
	public void soundSettingsPlayOrMuteTheTitleTune() throws Exception {
		BrainkersCanvas canvas = Phone.toMenu();
		// The FakePlayer replaces the tune so that its state and volume can be read.
		FakePlayer tune = new FakePlayer(Player.REALIZED, 0).playIn(canvas.music);
		// The third entry asks the sound question (50): * answers yes, starting the tune at volume
		// 100, and the right soft key answers no, which sets the volume to 0.
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(50, 2000);
		Phone.press(Canvas.KEY_STAR);
		Phone.waitFor(1, 2000);
		assertEquals(Player.STARTED, tune.state);
		assertEquals(100, tune.level);

		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(50, 2000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(1, 2000);
		assertEquals(0, tune.level);
	}

	@Test
	public void bestScoresShowTheTableUntilAKey() throws Exception {
		Phone.toMenu();
		// The fourth entry opens the best scores (53), which stay until a key is pressed.
		for (int i = 0; i < 3; i++) {
			Phone.pressAction(Canvas.DOWN);
		}
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(53, 2000);
		Phone.frames(2);
		// The best score's name at the top, the lowest score's at the bottom.
		Phone.waitForPixel(31, 51, FONT);
		Phone.waitForPixel(101, 231, FONT);
		// Five frames with no key pressed leave the screen at 53; * then returns to the menu.
		Phone.frames(5);
		assertEquals(53, Phone.state());
		Phone.press(Canvas.KEY_STAR);
		Phone.waitFor(1, 2000);
	}

	@Test
	public void pauseMenuContinuesShowsScoresAsksSoundAndQuits() throws Exception {
		BrainkersCanvas canvas = Phone.newGame();
		// # pauses play (9), and the background then keeps its offset.
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(9, 2000);
		TiledSprite background = (TiledSprite) Phone.get(canvas, "background");
		int offset = ((Integer) Phone.get(background, "offsetY")).intValue();
		Phone.frames(3);
		assertEquals(offset, ((Integer) Phone.get(background, "offsetY")).intValue());

		// From the pause menu, entry 2 shows the best scores, UP to entry 1 asks about sound, and
		// UP to entry 0 goes back to play, where the right soft key pauses again.
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(53, 2000);
		Phone.press(Canvas.KEY_STAR);
		Phone.waitFor(9, 2000);

		Phone.pressAction(Canvas.UP);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(50, 2000);
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(9, 2000);

		Phone.pressAction(Canvas.UP);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(8, 2000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(9, 2000);

		// Three DOWNs reach quit; # answers no and returns to 9, while * passes 20 on the way back
		// to the main menu, leaving level 1 and stage 0.
		for (int i = 0; i < 3; i++) {
			Phone.pressAction(Canvas.DOWN);
		}
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(51, 2000);
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(9, 2000);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(51, 2000);
		Phone.press(Canvas.KEY_STAR);
		Phone.waitFor(20, 2000);
		Phone.waitFor(1, 6000);
		assertEquals(1, Phone.number("level"));
		assertEquals(0, Phone.number("stage"));
	}

	@Test
	public void titleTuneFadesIntoTheLevelTune() throws Exception {
		BrainkersCanvas canvas = Phone.restart();
		// * answers yes, then a FakePlayer standing for the playing title tune at volume 100
		// replaces the real player.
		Phone.press(Canvas.KEY_STAR);
		Phone.waitFor(1, 2000);
		FakePlayer title = new FakePlayer(Player.STARTED, 100).playIn(canvas.music);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(11, 6000);
		Phone.throughBriefing();
		// The title tune faded to 0 and was closed, and a new player now plays the level tune;
		// iLoopCount −1 is the loop count that makes the tune repeat without end.
		assertEquals(Player.CLOSED, title.state);
		assertEquals(0, title.level);
		Player tune = music(canvas);
		assertNotSame(title, tune);
		assertEquals(Player.STARTED, tune.getState());
		assertEquals(-1, ((Integer) Phone.get(tune, "iLoopCount")).intValue());
	}
}
