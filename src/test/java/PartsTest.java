/*
 * Tests the game's parts one at a time, outside its loop, feeding each step the 40 ms that the
 * loop gives a frame. StoryCanvas and TextRenderer draw into images whose pixels are read back,
 * AnimatedSprite moves and collides, FrameSet cuts sheets, PlayScene runs each level's boss, and
 * MidiPlayer fades. host starts the emulator once for the whole class, so that images,
 * Phone.canvas and the game's lives exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parts the jobs rest on, driven directly with the time steps the game's loop gives them: the
 * story, the text, the sprites, the bosses and the music's fade.
 */
public class PartsTest {

	static final int FONT = 0xF0F0F0;
	static final int PLATE = 0x5A4628;

	@BeforeClass
	public static void host() throws Exception {
		Phone.restart();
		// The hit effects that a boss's bursts use, as the ready screen builds them.
		AnimatedSprite[] effects = new AnimatedSprite[5];
		for (int i = 0; i < 5; i++) {
			effects[i] = new AnimatedSprite(new FrameSet("/big.png"), 0, 0, 0);
		}
		// hitEffects is static, so it is set with a null target.
		Phone.set(null, BrainkersCanvas.class, "hitEffects", effects);
	}

	/**
	 * Drops the alpha so that the result can be compared with the 0xRRGGBB colours above.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void storyShowsAChapterLineByLineToItsBlankEnd() {
		StoryCanvas story = new StoryCanvas();
		story.setChapter(1);
		assertEquals(FONT, pixel(story.screen.image, 6, 6));
		story.advance();
		assertEquals(1, story.lineIndex);
		assertFalse(story.finished);
		story.advance();
		assertEquals(2, story.lineIndex);
		assertTrue(story.finished);
		assertEquals(PLATE, pixel(story.screen.image, 6, 6));
		story.advance();
		assertEquals(2, story.lineIndex);
		story.reset();
		assertEquals(0, story.lineIndex);
		assertFalse(story.finished);
	}

	@Test
	public void textBreaksAtTheLastSpaceOrAtTilde() {
		TextRenderer text = new StoryCanvas().screen;
		Image image = Image.createImage(64, 48);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 64, 48);
		// Four characters a line: "AB CD" breaks at the space, "CD~EF" at the tilde.
		text.drawWrapped(g, "AB CD~EF", 0, 0, 32);
		// Rows are 12 pixels apart: x 1 and x 9 are the first two letters and x 17 stays black,
		// and y 37, a fourth row, stays empty.
		for (int row = 0; row < 3; row++) {
			assertEquals(FONT, pixel(image, 1, row * 12 + 1));
			assertEquals(FONT, pixel(image, 9, row * 12 + 1));
			assertEquals(0, pixel(image, 17, row * 12 + 1));
		}
		assertEquals(0, pixel(image, 1, 37));

		// A tilde breaks text that would fit on one line.
		g.fillRect(0, 0, 64, 48);
		text.drawWrapped(g, "AB~C", 0, 0, 32);
		// (25, 1) would be the fourth character on the first row; instead C starts the second row.
		assertEquals(0, pixel(image, 25, 1));
		assertEquals(FONT, pixel(image, 1, 13));
	}

	@Test
	public void spritesMoveInThousandthsAndCollideAsCircles() {
		AnimatedSprite a = new AnimatedSprite(Image.createImage(16, 16), 0, 0, 0);
		for (int i = 0; i < 9; i++) {
			// Nine 23 ms steps at speed 1 move nothing, and the tenth makes the first whole pixel,
			// so fractions carry over between calls; 15 for 46 ms then adds 3 to x and takes 3
			// from y.
			a.moveBySpeed(1, 0, 23);
		}
		assertEquals(0, a.posX);
		a.moveBySpeed(1, 0, 23);
		assertEquals(1, a.posX);
		a.moveBySpeed(15, -15, 46);
		assertEquals(4, a.posX);
		assertEquals(-3, a.posY);

		// Towards (3, 4): 3/5 and 4/5 of the speed; the direction holds until moving is cleared.
		AnimatedSprite b = new AnimatedSprite(Image.createImage(16, 16), 0, 0, 0);
		b.moveTo(3, 4, 15, 46);
		assertEquals(1, b.posX);
		assertEquals(2, b.posY);
		// The second call still heads for (3, 4), ending there; once moving is cleared, the third
		// call goes straight along x.
		b.moveTo(100, 0, 15, 46);
		assertEquals(3, b.posX);
		assertEquals(4, b.posY);
		b.moving = false;
		b.moveTo(100, 4, 15, 46);
		assertEquals(6, b.posX);
		assertEquals(4, b.posY);

		AnimatedSprite c = new AnimatedSprite(Image.createImage(16, 16), 16, 0, 0);
		AnimatedSprite d = new AnimatedSprite(Image.createImage(16, 16), 0, 0, 0);
		// Centres 16 apart on x touch; at (12, 12) the centres are √288, about 17, apart, so the
		// circles miss although the squares overlap.
		assertTrue(c.collidesWith(d));
		c.setPosition(12, 12);
		assertFalse(c.collidesWith(d));

		// A hit effect plays once and may be drawn again after its last frame.
		AnimatedSprite effect = new AnimatedSprite(new FrameSet("/big.png"), 0, 0, 0);
		effect.setState((byte) 2, true);
		Graphics g = Image.createImage(64, 64).getGraphics();
		// frames.length + 2 draws of 200 ms each run past the last frame.
		for (int i = 0; i <= effect.frames.frames.length + 1; i++) {
			effect.draw(10, g, 200);
		}
		assertFalse(effect.looping);
	}

	@Test
	public void framesAreCutColumnByColumn() {
		// Colour i fills (i / 2 × 8, i % 2 × 8), so frames 0 and 1 come from the left column, top
		// then bottom, and 2 and 3 from the right column.
		Image sheet = Image.createImage(16, 16);
		Graphics g = sheet.getGraphics();
		int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };
		for (int i = 0; i < 4; i++) {
			g.setColor(colours[i]);
			g.fillRect(i / 2 * 8, i % 2 * 8, 8, 8);
		}
		FrameSet frames = new FrameSet(sheet, 8, 8);
		for (int i = 0; i < 4; i++) {
			assertEquals(colours[i], pixel(frames.getFrame(i), 4, 4));
		}
		// Past the last frame getFrame gives null.
		assertNull(frames.getFrame(4));
		assertEquals(6, new FrameSet("/rybka.png").frames.length);
	}

	static AnimatedSprite player() {
		return new AnimatedSprite(BrainkersCanvas.loadImage("/erica.png"), 104, 256, 0);
	}

	/** A level's boss, built as the boss fight builds it. */
	static PlayScene boss(String image, int level, AnimatedSprite player) {
		// Built above the screen at y −53, given its level as its state and then state 1.
		PlayScene boss = new PlayScene(BrainkersCanvas.loadImage(image), 120, -53, (byte) 1,
			Phone.canvas, 0);
		boss.setState((byte) level);
		boss.setState((byte) 1, true);
		boss.player = player;
		return boss;
	}

	static void play(PlayScene boss, int millis) {
		// Runs update in 40 ms steps, the same as the loop's frames.
		for (int time = 0; time < millis; time += 40) {
			boss.update(40);
		}
	}

	/** The time the music takes to fade out, in the loop's 40 ms steps. */
	static int fade(MidiPlayer music) {
		int time = 0;
		// Fails if the fade takes 3 s or longer.
		while (!music.update(1000, 40)) {
			time += 40;
			assertTrue(time < 3000);
		}
		return time;
	}

	/**
	 * The sum of the x and y distances, enough to tell whether one sprite is closing on another.
	 */
	static int distance(AnimatedSprite a, AnimatedSprite b) {
		return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
	}

	@Test
	public void bossesOfLevelsOneToThreeEndAtZeroLifeOrAtOnce() {
		AnimatedSprite player = player();
		PlayScene fisher = boss("/enemies/bosspp.png", 1, player);
		// After 3 s the level 1 boss is on screen with 20 life and no shield.
		play(fisher, 3000);
		assertEquals(20, fisher.getLife());
		assertFalse(fisher.shielded);
		assertTrue(fisher.posY > 0);
		// The newest fish, the farthest from the player, heads for the player.
		ImageSprite fish = null;
		for (int i = 0; i < fisher.fishCount; i++) {
			if (fisher.fishPool[i].looping
				&& (fish == null || distance(fisher.fishPool[i], player) > distance(fish, player))) {
				fish = fisher.fishPool[i];
			}
		}
		int far = distance(fish, player);
		play(fisher, 200);
		assertTrue(distance(fish, player) < far);
		// At zero life the boss is finished on its next update.
		fisher.setLife((byte) 0);
		fisher.update(40);
		assertTrue(fisher.isFinished());

		// The level 2 boss starts with 20 life and five crabs.
		PlayScene crabs = boss("/vobland.png", 2, player);
		crabs.update(40);
		assertEquals(20, crabs.getLife());
		assertEquals(5, crabs.crabCount);
		crabs.setLife((byte) 0);
		crabs.update(40);
		assertTrue(crabs.isFinished());

		// Level 3 has a boss that ends on its first update and stops looping.
		PlayScene absent = boss("/enemies/bosspp.png", 3, player);
		absent.update(40);
		assertTrue(absent.isFinished());
		assertFalse(absent.looping);
	}

	@Test
	public void crabLatchesOnUntilShakenFiftyTimes() {
		AnimatedSprite player = player();
		PlayScene boss = boss("/vobland.png", 2, player);
		// After 5040 ms the first crab is out.
		play(boss, 5040);
		PlayerSprite crab = boss.crabs[0];
		assertTrue(crab.looping);
		boolean[] latched = (boolean[]) Phone.get(boss, "crabLatched");
		boolean[] active = (boolean[]) Phone.get(boss, "crabActive");

		player.setPosition(crab.posX, crab.posY);
		boss.update(40);
		assertTrue(latched[0]);
		// Each second on the player costs 5 health, and at 0 a life.
		int lives = Phone.number("lives");
		BrainkersCanvas.health = 5;
		play(boss, 1000);
		assertEquals(lives - 1, Phone.number("lives"));
		assertTrue(latched[0]);
		// Moves of one pixel per frame: the crab follows within 8 through the 49th move, and the
		// 50th shakes it off and makes it inactive.
		for (int move = 1; move < 50; move++) {
			player.setPosition(player.posX + 1, player.posY);
			boss.update(40);
			assertTrue(latched[0]);
			assertTrue(distance(crab, player) < 8);
		}
		player.setPosition(player.posX + 1, player.posY);
		boss.update(40);
		assertFalse(latched[0]);
		assertFalse(active[0]);
	}

	@Test
	public void levelFourBossIsOpenedByOneFallingSpriteAndHurtByTheOther() {
		AnimatedSprite player = player();
		PlayScene boss = boss("/enemies/tv.png", 4, player);
		boss.update(40);
		// The level 4 boss starts with 10 life, shielded.
		assertEquals(10, boss.getLife());
		assertTrue(boss.shielded);

		boss.openingDrop.looping = true;
		// Four pixels right of the player, the opening drop touches it, which drops the shield and
		// removes the drop; within 5 s the shield is back.
		boss.openingDrop.setPosition(player.posX + 4, player.posY);
		boss.update(40);
		assertFalse(boss.shielded);
		assertFalse(boss.openingDrop.looping);
		play(boss, 5000);
		assertTrue(boss.shielded);

		boss.hurtingDrop.looping = true;
		boss.hurtingDrop.setPosition(player.posX + 4, player.posY);
		boss.update(40);
		// The hurting drop takes 20 life, from 10 down to −10, and the boss is finished on the
		// next update.
		assertEquals(-10, boss.getLife());
		boss.update(40);
		assertTrue(boss.isFinished());
	}

	@Test
	public void musicFadesOutALevelEachFifthOfASecondThenCloses() {
		MidiPlayer music = new MidiPlayer();
		FakePlayer title = new FakePlayer(Player.STARTED, 100).playIn(music);
		// Volume 100 falls by 20 every 200 ms, through 80, 60, 40, 20 and 0, which takes 1000 ms,
		// and the player is then closed.
		assertEquals(1000, fade(music));
		assertEquals("[80, 60, 40, 20, 0]", title.levels.toString());
		assertEquals(Player.CLOSED, title.state);

		MidiPlayer silent = new MidiPlayer();
		new FakePlayer(Player.REALIZED, 100).playIn(silent);
		// A player that was never started is done at once.
		assertTrue(silent.update(1000, 40));

		// A muted tune ends at once, and the next tune still fades from its own volume.
		FakePlayer muted = new FakePlayer(Player.STARTED, 0).playIn(silent);
		assertTrue(silent.update(1000, 40));
		assertEquals(Player.CLOSED, muted.state);
		new FakePlayer(Player.STARTED, 100).playIn(silent);
		fade(silent);
	}
}
