/*
 * Checks level-1 play rules on one game started once and kept for the whole class: hits and kills
 * on a swarm enemy, health lost to enemy bullets and the life it costs, the falling health drop,
 * and weapon pickups with the shots they fire. Each test sets canvas fields, advances frames and
 * reads results back, so the reset before each test keeps leftovers from spreading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, in one game of level 1 kept running: each test clears the field and places
 * the sprites it needs, and the game's loop does the rest.
 */
public class PlayRulesTest {

	static BrainkersCanvas canvas;
	static AnimatedSprite player;

	@BeforeClass
	public static void play() throws Exception {
		canvas = Phone.newGame();
		player = (AnimatedSprite) Phone.get(canvas, "player");
	}

	@Before
	public void quiet() {
		// Fire off, pattern 0 and full health before each test, so shots appear only where a test
		// turns firing on.
		Phone.quietField();
		Phone.set(canvas, "autoFire", Boolean.FALSE);
		Phone.set(canvas, "shotPattern", new Byte((byte) 0));
		BrainkersCanvas.health = 100;
	}

	static ImageSprite[] shots() {
		return (ImageSprite[]) Phone.get(canvas, "playerShots");
	}

	@Test
	public void eachHitScoresFiveAndTheLastKills() throws Exception {
		// Two hit points mean two shots: the first scores 5 and leaves 1, the second brings the
		// total to +10 and kills.
		PlayerSprite enemy = ((PlayerSprite[]) Phone.get(canvas, "swarm"))[0];
		enemy.setMode((byte) 0);
		enemy.setHitPoints((byte) 2);
		enemy.setPosition(100, 100);
		enemy.setDead(false);
		enemy.looping = true;
		int score = Phone.number("score");
		Phone.shoot(enemy);
		Phone.frames(2);
		assertEquals(score + 5, Phone.number("score"));
		assertEquals(1, enemy.getHitPoints());
		assertTrue(enemy.looping);
		assertFalse(shots()[0].looping);

		// Another member still alive keeps a new wave from taking the slot.
		Phone.set(canvas, "swarmAliveCount", new Integer(2));
		Phone.shoot(enemy);
		Phone.frames(2);
		assertEquals(score + 10, Phone.number("score"));
		assertFalse(enemy.looping);
		assertTrue(enemy.isDead());
	}

	@Test
	public void enemyBulletsCostFiveHealthAndAtZeroALife() throws Exception {
		BrainkersCanvas.health = 50;
		Phone.bulletOnPlayer();
		Phone.frames(2);
		assertEquals(45, BrainkersCanvas.health);

		int lives = Phone.number("lives");
		// At 5 one bullet reaches 0: a life goes, health refills to 100 and the icon at index
		// lives - 1 stops looping.
		BrainkersCanvas.health = 5;
		Phone.bulletOnPlayer();
		Phone.frames(2);
		assertEquals(lives - 1, Phone.number("lives"));
		assertEquals(100, BrainkersCanvas.health);
		AnimatedSprite[] icons = (AnimatedSprite[]) Phone.get(canvas, "playerIcons");
		assertFalse(icons[lives - 1].looping);
	}

	@Test
	public void healthDropFallsAtTwentyAndHealsFifty() throws Exception {
		AnimatedSprite drop = (AnimatedSprite) Phone.get(canvas, "healthDrop");
		drop.looping = false;
		Phone.set(canvas, "healthDropSpawned", Boolean.FALSE);
		// 21 sits one above the threshold, so no drop falls until health is 20.
		BrainkersCanvas.health = 21;
		Phone.frames(2);
		assertFalse(drop.looping);

		BrainkersCanvas.health = 20;
		Phone.frames(2);
		assertTrue(drop.looping);
		int y = drop.posY;
		Phone.frames(2);
		assertTrue(drop.posY > y);

		// On the player the drop is collected: 20 plus 50 gives 70.
		drop.setPosition(player.posX, player.posY);
		Phone.frames(2);
		assertFalse(drop.looping);
		assertEquals(70, BrainkersCanvas.health);
	}

	@Test
	public void weaponPickupChangesTheShotPattern() throws Exception {
		ImageSprite pickup = ((ImageSprite[]) Phone.get(canvas, "weaponPickups"))[0];
		pickup.flags = 3;
		pickup.setPosition(player.posX + 8, player.posY + 8);
		pickup.looping = true;
		Phone.frames(2);
		assertEquals(3, Phone.number("shotPattern"));

		// Pattern 3 fires a fan of five shots at once.
		ImageSprite[] shots = shots();
		// With all ten slots cleared, each looping slot afterwards was fired by this one volley.
		for (int i = 0; i < 10; i++) {
			shots[i].looping = false;
		}
		// lastShotTime 0 with autoFire on for two frames fires; turning it off stops further
		// volleys.
		Phone.set(canvas, "lastShotTime", new Long(0));
		Phone.set(canvas, "autoFire", Boolean.TRUE);
		Phone.frames(2);
		Phone.set(canvas, "autoFire", Boolean.FALSE);
		int fired = 0;
		for (int i = 0; i < 10; i++) {
			if (shots[i].looping) fired++;
		}
		assertEquals(5, fired);

		// Pattern 5 fires one shot at a time, and each flies up from its slot.
		Phone.set(canvas, "shotPattern", new Byte((byte) 4));
		// Slot 0 is where the single shot lands, so its posY can be compared after two more
		// frames.
		Phone.set(canvas, "playerShotNextSlot", new Integer(0));
		Phone.set(canvas, "lastShotTime", new Long(0));
		Phone.set(canvas, "autoFire", Boolean.TRUE);
		Phone.frames(1);
		Phone.set(canvas, "autoFire", Boolean.FALSE);
		int y = shots[0].posY;
		Phone.frames(2);
		assertTrue(shots[0].posY < y);
	}
}
