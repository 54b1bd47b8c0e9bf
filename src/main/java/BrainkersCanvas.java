/*
 * Runs a vertical scrolling shooter on a fixed 240 by 320 game canvas, from menus and story
 * screens through levels and boss fights to a high-score table kept in the record store
 * "brainkers". run() loads the scores and menu art, then loops one frame at a time, each lasting
 * at least 40 ms, and dispatches on screenState; handlers request a new state by setting nextState
 * and stateChanged, which take effect at the top of the next frame. keyPressed and keyReleased
 * only set held and latched flags; each frame snapshots the latches, the handler reads them, and
 * clearInputLatches clears just those that were seen. In play, decodeInput turns keys into
 * moveDirection, updatePlayer moves, spawns and collides every sprite pool, and drawGame paints
 * the frame. Shots, bullets, swarm members, explosions, hit effects and pickups live in fixed
 * pools reused as rings, each with a next-slot index and a count that saturates at the pool's
 * filled size.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BrainkersCanvas extends GameCanvas implements Runnable {
	/**
	 * Obtained once in run() and passed to every draw method; nothing reaches the display until
	 * flushGraphics() is called.
	 */
	private Graphics screenGraphics;
	/**
	 * Set to 240 and 320 in the constructor rather than read from the device; swarm spawning and
	 * culling use the same values as literals, so both must change together.
	 */
	private int screenWidth;
	private int screenHeight;
	private int frameCount;
	private long fpsTimerStart;
	private boolean autoFire;
	/**
	 * now and lastTime are readings of timer.elapsed() from consecutive frames; their difference
	 * is the frame step in ms.
	 */
	private long now;
	private long lastTime;
	/**
	 * delta is the step handed to movement, timers and drawing. The pause menu (state 9) and the
	 * quit dialog (state 51) zero it so gameplay freezes, while frameDelta keeps the real step for
	 * their animations.
	 */
	private long delta;
	private long frameDelta;
	/**
	 * Set together with nextState to request a state change; run() copies nextState into
	 * screenState at the start of the next frame and clears this flag.
	 */
	private boolean stateChanged;
	/**
	 * Held flags follow a direction key from keyPressed to keyReleased and drive continuous
	 * movement.
	 */
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	/**
	 * Latched flags record that a key was pressed since it was last consumed; they drive single
	 * actions such as menu steps and the fire toggle, and are cleared only through
	 * clearInputLatches.
	 */
	private boolean upLatched;
	private boolean downLatched;
	private boolean fireLatched;
	private boolean leftLatched;
	private boolean rightLatched;
	private boolean softLeftLatched;
	private boolean softRightLatched;
	private boolean starLatched;
	private boolean poundLatched;
	/**
	 * Snapshot of each latch taken near the start of a frame; clearInputLatches clears only
	 * latches that were already set in this snapshot.
	 */
	private boolean prevUpLatched;
	private boolean prevDownLatched;
	private boolean prevFireLatched;
	private boolean prevLeftLatched;
	private boolean prevRightLatched;
	private boolean prevSoftLeftLatched;
	private boolean prevSoftRightLatched;
	private boolean prevStarLatched;
	private boolean prevPoundLatched;
	/**
	 * Started in run(); its elapsed() reading feeds now and the player's shot intervals.
	 */
	private ElapsedTimer timer;
	/**
	 * Ring over the ten filled player shot slots: the next slot to reuse, and how many slots the
	 * update and draw loops walk, at most 10.
	 */
	private int playerShotNextSlot;
	private int playerShotCount;
	/**
	 * Same ring scheme for the fifteen filled enemy bullet slots.
	 */
	private int bulletNextSlot;
	private int bulletCount;
	/**
	 * Holds the current wave layout: kind picks one of eight templates and data is the 24-cell
	 * grid read by the spawner in updatePlayer.
	 */
	private ByteData pattern;
	private long lastShotTime;
	/**
	 * One timer per swarm slot, in ms since that slot last fired; a live member fires when its
	 * timer reaches 2000.
	 */
	private long[] shotTimers;
	/**
	 * Time spent in the play state 8 since the level loaded; once it reaches 120000 ms, two
	 * minutes, the boss fight can begin.
	 */
	private long playTime;
	/**
	 * swarmCount is how many swarm slots the loops walk, capped at 7; swarmAliveCount counts
	 * members neither killed nor culled off-screen, and a new wave spawns once it drops to zero.
	 */
	private int swarmNextSlot;
	private int swarmCount;
	private int swarmAliveCount;
	private boolean needSwarm;
	/**
	 * Number of waves spawned this level; spawnCounter / 3 is the upper bound of the random enemy
	 * type, so later waves can draw more types.
	 */
	private int spawnCounter;
	private int spreadIndex;
	/**
	 * Built when the boss state 12 starts; clearBoss and the reset paths set it back to null.
	 */
	private PlayScene boss;
	MidiPlayer music;
	private TiledSprite background;
	private MainEx midlet;
	private AnimatedSprite menuHighlight;
	private AnimatedSprite[] menuItems;
	/**
	 * A signed byte so it can step to -1 before the caller wraps it to the last item.
	 */
	private byte menuIndex;
	private StoryCanvas overlay;
	private String[] alphabet;
	/**
	 * Per-item selection flags indexed by menuIndex; six entries cover both the six-entry main
	 * menu and the four-entry pause menu.
	 */
	private boolean[] menuSelected;
	/**
	 * Direction of the selected pause item's swing: true while it moves right, false while it
	 * moves back left.
	 */
	private boolean menuMoveFlag;
	/**
	 * Row of highScoreNames being edited in name entry (state 52) and the letter within it, 0 to
	 * 2; nameCol reaching 3 marks the name as finished.
	 */
	private int nameRow;
	private int nameCol;
	private int menuWidth;
	/**
	 * Ms since the boss state started, advanced in levels 1 to 4.
	 */
	private long bossTimer;
	/**
	 * Starts at 3, matching the three life icons; onHealthDepleted takes one each time health
	 * reaches zero.
	 */
	private byte lives;
	private boolean gameOver;
	private String[] midiFiles;
	/**
	 * 0 for no move, 1 to 4 for left, right, up and down, 5 to 8 for left-up, left-down, right-up
	 * and right-down; written by decodeInput and read by updatePlayer.
	 */
	private byte moveDirection;
	/**
	 * First-frame flag shared by the play, briefing and boss-intro code; cleared whenever a scene
	 * should start over.
	 */
	private boolean sceneInit;
	/**
	 * bossFight is true once state 12 has built the boss; bossDone is set when its death bursts
	 * end, which stops boss updates and requests the level-complete state 14.
	 */
	private boolean bossFight;
	private boolean bossDone;
	private long overlayTimer;
	private long stateTimer;
	/**
	 * Level number starting at 1; midiFiles[level - 1] picks the level tune, and a value above 4
	 * ends the game through checkEnding.
	 */
	private byte level;
	/**
	 * screenState selects the handler in run(); previousState records where a shared screen such
	 * as a dialog, the score table or the transition state 20 was entered from, so that screen
	 * knows where to return.
	 */
	private byte screenState;
	private byte nextState;
	private byte previousState;
	/**
	 * Story chapter handed to overlay.setChapter; it rises after each finished chapter and is
	 * saved as record 4.
	 */
	private byte stage;
	private boolean overlayStarted;
	private boolean overlayVisible;
	/**
	 * Set when the boss-intro story finishes; until then the boss is neither drawn nor updated and
	 * its fish cannot hurt the player.
	 */
	private boolean bossChapterDone;
	private boolean deathBurstsDone;
	private boolean briefingDone;
	/**
	 * First-frame flag for the load states 13, 14 and 20, cleared again when each finishes so the
	 * next entry starts over.
	 */
	private boolean stateInit;
	private static Image ludwigIcon;
	private static Image ubobIcon;
	private static Image ericaIcon;
	private Image briefBackground;
	private static Image briefImage;
	/**
	 * True while the pause menu runs; it keeps decodeInput from sending play to the pause menu and
	 * is cleared when the menu closes.
	 */
	private boolean menuActive;
	/**
	 * musicFadedOut holds the latest result of music.update during a fade; tuneStarted false asks
	 * the next load step to start a new tune.
	 */
	private boolean musicFadedOut;
	private boolean tuneStarted;
	private static FrameSet bigSprite;
	private AnimatedSprite[] playerIcons;
	private static FrameSet smallSprite;
	private static Image smallImage;
	/**
	 * Burst sequence state shared by the boss death and the player death: ms since the last burst,
	 * the step within a cycle, and the cycles completed.
	 */
	private boolean burstsDone;
	private long burstTimer;
	private int burstStep;
	private int burstCycles;
	private PlayerSprite[] swarm;
	/**
	 * Static so addExplosion and addHitEffect can be static; the arrays are rebuilt each time a
	 * level loads in state 13.
	 */
	private static AnimatedSprite[] explosions;
	/**
	 * Per-slot age in ms; updatePlayer hides an explosion once its age reaches 200. Only indices 0
	 * to 9 are used.
	 */
	private static long[] explosionTimers = new long[11];
	private static int explosionNextSlot = 0;
	private static int explosionCount = 0;
	private static AnimatedSprite[] hitEffects;
	private static int hitEffectNextSlot = 0;
	private static int hitEffectCount = 0;
	/**
	 * Player health, 0 to 100; each hit takes 5, and reaching 0 costs a life and refills it to
	 * 100.
	 */
	static short health = 100;
	private FrameSet[] weaponSprites;
	private Image readyImage;
	private Image welldoneImage;
	private Image healthImage;
	private FrameSet scoreFont;
	private Image scoresBackground;
	private AnimatedSprite healthDrop;
	private AnimatedSprite healthBar;
	private AnimatedSprite healthFrame;
	private ImageSprite[] playerShots;
	private ImageSprite[] enemyBullets;
	private ImageSprite[] weaponPickups;
	private int pickupNextSlot;
	private int pickupCount;
	/**
	 * weaponType is the type of the last dropped pickup; shotPattern is the type of the last one
	 * caught and selects the fire pattern.
	 */
	private byte weaponType;
	private byte shotPattern;
	private AnimatedSprite player;
	private Image nextImage;
	private Image bulletImage;
	private Image playerBulletImage;
	/**
	 * Allows one health drop at a time while health is 20 or less; cleared when the drop is caught
	 * or 10 s after it appeared.
	 */
	private boolean healthDropSpawned;
	private long healthDropTimer;
	/**
	 * Kept in ascending order, so highScores[0] is the lowest entry; each name is three indices
	 * into alphabet.
	 */
	private short[] highScores;
	private byte[][] highScoreNames;
	private AnimatedSprite soundHint;
	private AnimatedSprite yesNoDialog;
	private Image yesImage;
	private Image noImage;
	private FrameSet[] enemySprites;
	private Image[] enemySheets;
	/**
	 * Animation state passed to setState for swarm members of each enemy type.
	 */
	private byte[] enemyAnimations;
	/**
	 * Lives value as of the last check; a difference hides the icon for the life just lost.
	 */
	private byte previousLives;
	private Image tempPlayerImage;
	private int menuCount;
	/**
	 * Main loop condition in run(); the loop ends once it is false.
	 */
	boolean running;
	private Image menuBackground;
	private int score;
	/**
	 * Frame counter for the collector call in run().
	 */
	private byte gcCounter;

	public BrainkersCanvas(MainEx midlet) {
		
		// Passing false leaves key events enabled, so the platform calls keyPressed and
		// keyReleased.
		super(false);
		
		new RandomUtil();
		frameCount = 0;
		fpsTimerStart = 0;
		autoFire = false;
		now = 0;
		lastTime = 0;
		delta = 0;
		frameDelta = 0;
		stateChanged = false;
		playerShotNextSlot = 0;
		playerShotCount = 0;
		bulletNextSlot = 0;
		bulletCount = 0;
		pattern = new ByteData();
		lastShotTime = 0;
		shotTimers = new long[30];
		playTime = 0;
		swarmNextSlot = 0;
		swarmCount = 0;
		swarmAliveCount = 0;
		spawnCounter = 0;
		needSwarm = false;
		gcCounter = 0;
		timer = new ElapsedTimer();
		overlayVisible = false;
		overlayStarted = false;
		bossChapterDone = false;
		overlayTimer = 0;
		stage = 0;
		briefingDone = false;
		stateTimer = 0;
		stateInit = false;
		menuActive = false;
		pickupNextSlot = 0;
		pickupCount = 0;
		weaponType = 0;
		shotPattern = 0;
		healthDropSpawned = false;
		healthDropTimer = 0;
		score = 0;
		nameRow = 0;
		nameCol = 0;
		bossTimer = 0;
		lives = 3;
		previousLives = lives;
		gameOver = false;
		deathBurstsDone = false;
		burstTimer = 0;
		burstStep = 0;
		burstCycles = 0;
		burstsDone = false;
		background = new TiledSprite();							
		level = 1;									
		menuCount = 0;
		spreadIndex = 0;
		// Tune per level, indexed by level - 1: level 2 has its own tune and the other four levels
		// share one.
		midiFiles=new String[]{"/l1.mid", "/l2.mid","/l1.mid","/l1.mid","/l1.mid"};	
		musicFadedOut = false;
		tuneStarted = true;
		menuIndex = 0;
		menuMoveFlag = true;
		sceneInit = false;
		bossFight = false;
		bossDone = false;
		
		running = true;
	    
		this.midlet = midlet;
		screenWidth = 240;
		screenHeight = 320;
		music = new MidiPlayer();
		// This local array shadows the field and only feeds the title tune; the field keeps the
		// level list.
		String midiFiles[] = {"/mt.mid"};
		music.loadResources(midiFiles);							
		music.createMidiPlayer(0);							
		// Silent until the sound dialog (state 50) sets a volume.
		music.setVolume(0);	
	}

	/**
	 * Returns null when the resource cannot be read, after printing the name; callers pass the
	 * result straight to drawing or sprite code.
	 */
	static Image loadImage(String filename) {							
		try {
			return Image.createImage(filename);
		} catch (IOException e) {
			System.out.println("can't load file: "+filename);
		}
		return null;
	}

	/**
	 * Paints one gameplay frame and flushes it. The draw order sets the layering: background,
	 * boss, player, boss minions, pickups, health drop, player shots, swarm, enemy bullets,
	 * explosions, hit effects, then the HUD on top.
	 */
	private void drawGame(Graphics g, long delta) {
		
		int i;
		g.setColor(0,0,0);
		
		// The boss is drawn, and the background scrolled with a step of 0 instead of 1, only once
		// the boss intro has finished.
		if(bossFight && bossChapterDone)
		{
			background.scroll(0,0,g,delta);
			boss.draw(10,g,delta);
		}
		else
			background.scroll(0,1,g,delta);
		
		player.draw(10,g,delta);
		
		if(bossFight)
		{
			// Only looping entries are drawn; looping is the flag that marks a pool slot as active
			// throughout this class.
			for(i=0;i<boss.fishCount;i++)
			{
				if(boss.fishPool[i].looping)
					boss.fishPool[i].draw(5,g,delta);
			}
			// Boss fights also print the health value as text at the top-left.
			g.drawString("Health"+health, 0, 0, 0);
			for(i=0;i<boss.crabCount;i++)
			{
				if(boss.crabs[i].looping)
					boss.crabs[i].draw(5,g,delta);
			}
			if(boss.openingDrop!=null && boss.openingDrop.looping)
				boss.openingDrop.draw(8,g,delta);
			if(boss.hurtingDrop!=null && boss.hurtingDrop.looping)
				boss.hurtingDrop.draw(10,g,delta);
		}
		
		// <= is used because pickupCount is at most 1 and the pool holds two slots.
		for(i=0;i<=pickupCount;i++)
		{
			if (weaponPickups[i].looping) {
				weaponPickups[i].draw(10,g,delta);
			}
		}

		if (healthDrop.looping) {
			healthDrop.draw(10,g,delta);
		}

		for (i = 0; i < playerShotCount; i++) {
			if (playerShots[i].looping) {
				playerShots[i].draw(10,g,delta);
			}
		}
		
		// swarm is null after freeSwarm, which every boss start calls.
		if(swarm!=null)
		{
			for (i = 0; i < swarmCount; i++) {
				if (swarm[i].looping && !swarm[i].isDead())
				{
					swarm[i].draw(9,g,delta);
				}
			}
		}
		// Enemy bullets are not drawn in boss fights; their update is skipped too, because swarm
		// is null then.
		if(!bossFight)
		{
			for (i = 0; i < bulletCount; i++) {
				if (enemyBullets[i].looping) {
					enemyBullets[i].draw(10,g,delta);
				}
			}
		}

		// Any exception from the explosion loop is caught and printed so the rest of the frame
		// still draws.
		try {
			for (i = 0; i < explosionCount; i++) {
				if (explosions[i].looping) {
					explosions[i].draw(10,g,delta);
				}
			}
		} catch (Exception e1) {
			System.out.println("Draw");
		}
		
		for (i = 0; i < hitEffectCount; i++) {
			if (hitEffects[i].looping) {
				hitEffects[i].draw(10,g,delta);
			}
		}
		
		// Drawn through screenGraphics, the same object the caller passes as g, placed flush with
		// the bottom-right corner.
		screenGraphics.drawImage(nextImage,screenWidth-nextImage.getWidth(),screenHeight-nextImage.getHeight(),0);
		
		// The story overlay covers the playfield during the boss intro.
		if(overlayVisible)
			overlay.paint(g);
		
		healthFrame.draw(5,g,delta);
		healthBar.draw(5,g,delta);
		
		for (i = 0; i < playerIcons.length; i++) {
			if (playerIcons[i].looping) {
				playerIcons[i].draw(5,g,delta);
			}
		}
		
		// The score is drawn as five digits, lowest first: 1234 gives 4, 3, 2, 1, 0 into slots 4
		// down to 0, showing 01234. Digits beyond the fifth are not shown, and any exception here
		// is swallowed so the frame still flushes.
		int shownScore=score;
		try
		{
			screenGraphics.drawImage(scoresBackground,0,healthFrame.frameHeight,0);
			for(i=4;i>=0;i--)
			{
				int digit=shownScore%10;
				screenGraphics.drawImage(scoreFont.getFrame(digit), GameConfig.scoreDigitPositions[i][0], GameConfig.scoreDigitPositions[i][1], 0);
				shownScore=(shownScore-digit)/10;
			}
		}catch(Exception e)
		{
			
		}
        
        flushGraphics();
	}

	
	/**
	 * Turns the held and latched keys into moveDirection and the auto-fire toggle. Single
	 * directions are checked first and diagonals after, so a diagonal pair overrides the single
	 * direction written before it.
	 */
	private void decodeInput() {							
		boolean allPressed = true;
		// Resets moveDirection to 0 unless all four directions are held; in that case the checks
		// below end on 7, so a value from the last frame never carries over.
		if ((leftHeld && rightHeld && upHeld && downHeld) != allPressed) {
			moveDirection = 0;
		}
		if (leftHeld) {
			moveDirection = 1;
		}
		if (rightHeld) {
			moveDirection = 2;
		}
		if (upHeld) {
			moveDirection = 3;
		}
		if (downHeld) {
			moveDirection = 4;
		}
		// Fire is a toggle, not a hold: each press flips autoFire. Turning it on stamps
		// lastShotTime, so the first shot comes one full interval later.
		if (fireLatched) {
			if (!autoFire) {
				autoFire = true;
				lastShotTime = timer.elapsed();
			} else {
				autoFire = false;
			}
		}
		if (leftHeld && upHeld) {
			moveDirection = 5;
		}
		if (leftHeld && downHeld) {
			moveDirection = 6;
		}
		if (rightHeld && downHeld) {
			moveDirection = 8;
		}
		if (rightHeld && upHeld) {
			moveDirection = 7;
		}
		
		// Pound or the right soft key opens the pause menu by writing screenState directly, so it
		// takes effect without stateChanged.
		if ((poundLatched||softRightLatched) && !menuActive) screenState = 9;
	}

	/**
	 * Moves the player, fires shots, spawns and updates the swarm or runs the boss, resolves every
	 * collision, and ages effects, all scaled by delta in ms. Called once per frame from the play
	 * state 8 and the boss state 12, after decodeInput.
	 */
	private void updatePlayer(long delta) {
		// Straight moves use speed 20 and diagonals 14 on each axis, which keeps the diagonal
		// speed near 20 (14 × √2 ≈ 19.8). Leftward moves use animation state 10, rightward moves
		// 11, and the rest 12.
		if (moveDirection == 0) {
			player.moveBySpeed(0, 0, delta);
			player.setState((byte) 12, false);
		}
		if (moveDirection == 1) {
			player.moveBySpeed(-20, 0, delta);
			player.setState((byte) 10, false);
		}
		if (moveDirection == 2) {
			player.moveBySpeed(20, 0, delta);
			player.setState((byte) 11, false);
		}
		if (moveDirection == 3) {
			player.moveBySpeed(0, -20, delta);
			player.setState((byte) 12, false);
		}
		if (moveDirection == 4) {
			player.moveBySpeed(0, 20, delta);
			player.setState((byte) 12, false);
		}
		if (moveDirection == 5) {
			player.moveBySpeed(-14, -14, delta);
			player.setState((byte) 10, false);
		}
		if (moveDirection == 6) {
			player.moveBySpeed(-14, 14, delta);
			player.setState((byte) 10, false);
		}
		if (moveDirection == 7) {
			player.moveBySpeed(14, -14, delta);
			player.setState((byte) 11, false);
		}
		if (moveDirection == 8) {
			player.moveBySpeed(14, 14, delta);
			player.setState((byte) 11, false);
		}
		// While autoFire is on, shots are fired. shotPattern picks their pattern, set from the
		// last pickup collected (0 to 4), and each pattern has its own interval in ms.
		if (autoFire) {
			switch (shotPattern) {
			case 0:
				if (timer.elapsed() - lastShotTime >= 300) {
						// Pattern 0 fires one shot every 300 ms, centred on the player by
						// subtracting half the shot's size from the player's centre.
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1)
								- (playerShots[playerShotNextSlot].size >> 1),
								player.posY);

						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moveTo(player.posX+(player.size >> 1), player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						// Shots use a ring of ten slots. Once the ring is full the oldest shot is
						// reused, and playerShotCount stays at 10 so every slot is updated and drawn.
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}
					lastShotTime = timer.elapsed();
				}
				break;
			case 1:
				if (timer.elapsed() - lastShotTime >= 600)
					{
						// Pattern 1 fires a pair every 600 ms, one a sixth of the player's width
						// in from the left and one 2/7 of it in from the right edge; each shot
						// advances the ring on its own.
						playerShots[playerShotNextSlot].setPosition(player.posX+player.size/6,
								player.posY);

						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moveTo(player.posX+(player.size >> 1), player.posY-100,30, delta);
						
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}
						playerShots[playerShotNextSlot].setPosition(player.posX+player.size-2*player.size/7,
								player.posY);

						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moveTo(player.posX+(player.size >> 1), player.posY-100,30, delta);
						
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}

					lastShotTime = timer.elapsed();
				}
				break;
			case 2:
				if (timer.elapsed() - lastShotTime >= 200) {

					// spreadIndex cycles 0, 1, 2, aiming the shots at x offsets of -58, 0 and +58
					// from the player's centre.
					if(spreadIndex>2)
						spreadIndex=0;
					
					// Pattern 2 fires one shot every 200 ms, each aimed at the next of the three
					// spread targets.
					playerShots[playerShotNextSlot].setPosition(player.posX
							+ (player.size >> 1),
							player.posY);
					playerShots[playerShotNextSlot].moving = false;
					switch(spreadIndex)
					{
					case 0:
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1))-58, player.posY-100,30, delta);
						break;
					case 1:
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1)), player.posY-100,30, delta);
						break;
					case 2:
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1))+58, player.posY-100,30, delta);
						break;
					}
					spreadIndex++;
					playerShots[playerShotNextSlot].flags=0;
					playerShots[playerShotNextSlot].looping = true;
					playerShotNextSlot++;
					if (playerShotNextSlot == 10) {
						playerShotNextSlot = 0;
					}
					if (playerShotCount < 10) {
						playerShotCount++;
					} else {
						playerShotCount = 10;
					}

					lastShotTime = timer.elapsed();
				}
				break;
			case 3:
				// Pattern 3 fires five shots every 1500 ms from the player's centre, aimed at x
				// offsets of -70, -35, 0, +35 and +70 with a rise of 100; each volley fills half
				// of the ten-slot ring.
				if (timer.elapsed() - lastShotTime >= 1500) {
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1),
								player.posY);
						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moving = false;
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1))-70, player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1),
								player.posY);
						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moving = false;
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1))-35, player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1),
								player.posY);
						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moving = false;
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1)), player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1),
								player.posY);
						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moving = false;
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1))+35, player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1),
								player.posY);
						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moving = false;
						playerShots[playerShotNextSlot].moveTo((player.posX
								+ (player.size >> 1))+70, player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}

					lastShotTime = timer.elapsed();
				}
				break;
			case 4:
				// Pattern 4 fires the same way as pattern 0.
				if (timer.elapsed() - lastShotTime >= 300) {
						playerShots[playerShotNextSlot].setPosition(player.posX
								+ (player.size >> 1)
								- ( playerShots[playerShotNextSlot].size >> 1),
								player.posY);
						playerShots[playerShotNextSlot].flags=0;
						playerShots[playerShotNextSlot].moveTo(player.posX+(player.size >> 1), player.posY-100,30, delta);
						playerShots[playerShotNextSlot].looping = true;
						playerShotNextSlot++;
						if (playerShotNextSlot == 10) {
							playerShotNextSlot = 0;
						}
						if (playerShotCount < 10) {
							playerShotCount++;
						} else {
							playerShotCount = 10;
						}

					lastShotTime = timer.elapsed();
				}
				break;
			}
		}
		
		// Waves spawn and the swarm moves only outside boss fights and while no story overlay is
		// showing.
		if(!bossFight && !overlayVisible)
		{
			if(swarmAliveCount<=0)
				needSwarm=true;
			else
				needSwarm=false;
			
			if(swarmAliveCount<=0)
				needSwarm=true;
			
			if(needSwarm)
			{
				// Chooses one of the eight templates below at random.
				pattern.kind=(byte)RandomUtil.randomInRange(0, 7);
				
				// three rows of eight columns; a non-zero cell spawns an enemy with that mode
				switch(pattern.kind)
				{
					case 0:
						{
							pattern.data=new byte[]{0,0,0,1,1,0,0,0,
								0,0,0,0,0,0,0,0,
								0,1,1,0,0,1,1,0};
							break;
						}
						case 1:
						{
							pattern.data=new byte[]{0,0,0,1,1,0,0,0,
								0,0,1,0,0,1,0,0,
								0,0,0,1,1,0,0,0};
							break;
						}
						case 2:
						{
							pattern.data=new byte[]{0,0,0,2,2,0,0,0,
								0,0,0,0,0,0,0,0,
								0,4,3,0,0,3,4,0};
							break;
						}
						case 3:
						{
							pattern.data=new byte[]{0,0,0,3,3,0,0,0,
								0,0,0,4,4,0,0,0,
								0,2,0,0,0,0,2,0};
							break;
						}
						case 4:
						{
							pattern.data=new byte[]{0,0,0,2,2,0,0,0,
								0,0,0,4,4,0,0,0,
								0,1,0,0,0,0,1,0};
							break;
						}
						case 5:
						{
							pattern.data=new byte[]{0,0,0,1,1,0,0,0,
								0,0,0,0,0,0,0,0,
								0,1,0,0,0,0,1,0};
							break;
						}
						case 6:
						{
							pattern.data=new byte[]{0,0,0,2,1,0,0,0,
								0,0,0,3,2,0,0,0,
								0,4,0,0,0,0,3,0};
							break;
						}
						case 7:
						{
							pattern.data=new byte[]{0,0,0,1,1,0,0,0,
								0,0,1,0,0,1,0,0,
								0,1,0,0,0,0,1,0};
							break;
						}
				}	
				
				// currentColumn is the cell's position in its row, reset at the start of the
				// second and third rows (i = 8 and 16).
				int currentColumn=0;
				for(byte i=0;i<pattern.data.length;i++)
				{
					if((i&7)==0)
						if((i>>3)!=0)
							currentColumn=0;
					
					if(pattern.data[i]!=0)
					{
							byte enemyType;
	
							// Enemy type is random between 0 and spawnCounter / 3, reduced modulo
							// the number of sheets; for the first three waves spawnCounter / 3 is
							// 0.
							enemyType=(byte) (RandomUtil.randomInRange(0, spawnCounter/3)%enemySheets.length);
							// Column c sits at x = c × 240 / 8 = 30c, and row r starts r
							// sheet-heights above y = -100. Cell 11, for example, is row 1, column
							// 3, so x = 90 and y = -100 minus one height of the chosen type's
							// sheet.
							swarm[swarmNextSlot].setPosition((currentColumn*240)>>3, -100-(i>>3)*enemySheets[enemyType].getHeight());
							swarm[swarmNextSlot].time=0;
							swarm[swarmNextSlot].totalTime=0;
							swarm[swarmNextSlot].phaseTime=0;
							swarm[swarmNextSlot].setDead(false);
							// The non-zero cell value becomes the member's movement mode.
							swarm[swarmNextSlot].setMode(pattern.data[i]);
							swarm[swarmNextSlot].frames=enemySprites[enemyType];
							// Each shot that hits takes one hit point, and the sprite dies at 0. A value
							// from 2 to 6 means between two and six hits.
							swarm[swarmNextSlot].setHitPoints((byte)RandomUtil.randomInRange(2, 6));
							
							swarm[swarmNextSlot].moving = false;
							swarm[swarmNextSlot].looping = true;
							// Each member is given the player as its target.
							swarm[swarmNextSlot].setTarget(player);
							swarm[swarmNextSlot].setState(enemyAnimations[enemyType], true);
							swarmNextSlot++;
							swarmCount++;
							swarmAliveCount++;
					}
					currentColumn++;
					// Every template has at most six non-zero cells, so one wave fits in the
					// seven-slot ring without reaching a slot it has just filled.
					if (swarmNextSlot >= 7) {
						swarmNextSlot = 0;
					}
					if (swarmCount >= 7) {
						swarmCount = 7;
					}
				}
				// Counted once per wave, widening the enemy type range every three waves.
				spawnCounter++;
			}
		
			for (int i = 0; i < swarmCount; i++) {
				if (swarm[i].looping && !swarm[i].isDead()) {
					swarm[i].update(delta);
				}
			}
			
				for(int i=0;i<swarmCount;i++)
				{
					// A member that leaves past the right or bottom edge, or fully past the left
					// edge, is retired; the isDead check keeps a killed member from being
					// subtracted twice. The top edge is not checked because waves start above the
					// screen.
					if(swarm[i].posX>240||swarm[i].posY>320||swarm[i].posX+swarm[i].size<0)
					{
						if (swarm[i].looping) {
							if(!swarm[i].isDead())
							{
								swarm[i].looping = false;
								swarmAliveCount--;
							}
						}
					}
				}
		}
		else
		{
				// In the boss fight, the boss moves and its fish can hurt the player only after
				// the intro story has ended, which is what sets bossChapterDone.
				if(bossChapterDone)
				{
					// bossDone stops boss movement once its death bursts have ended.
					if (!bossDone) 
					{
						boss.update(delta);
					}
					
					// Each fish that touches the player is removed, costs 5 health while lives
					// remain, and leaves an explosion.
					for(int j=0;j<boss.fishCount;j++)
					{
						if(boss.fishPool[j].looping)
							if(player.looping)
								if(player.collidesWith(boss.fishPool[j]))
								{
									boss.fishPool[j].looping=false;
									if(lives>0)
									{
										health-=5;	
										onHealthDepleted();
									}	
									addExplosion(boss.fishPool[j].posX, boss.fishPool[j].posY);
								}
					}
				}
		}

		if (swarm != null) {												//enemy bullet update
			// Each filled swarm slot ages its shot timer every frame, alive or not; a live member
			// fires from its bottom centre when the timer reaches 2000 ms, and the timer restarts.
			for (int i = 0; i < swarmCount; i++) {
				shotTimers[i]+=delta;
				if (swarm[i].looping && !swarm[i].isDead())
				{
					if(shotTimers[i]>=2000)
					{
							enemyBullets[bulletNextSlot].setPosition(
							swarm[i].posX + (swarm[i].size >> 1),
							swarm[i].posY+swarm[i].size);
							// The bullet copies the shooter's phase into flags, which picks its
							// motion below.
							enemyBullets[bulletNextSlot].flags=swarm[i].phase;
							enemyBullets[bulletNextSlot].moving = false;
							enemyBullets[bulletNextSlot].looping = true;
							bulletNextSlot++;
						if (bulletCount < 15) {
							bulletCount++;
						} else {
							bulletCount = 15;
						}
							shotTimers[i]=0;
					}
				}
				// The wrap check runs once per swarm slot, so the next slot returns to 0 right
				// after slot 14 is filled.
				if (bulletNextSlot == 15) {
					bulletNextSlot = 0;
				}
			}
			for (int i = 0; i < bulletCount; i++) {
				if (enemyBullets[i].looping) {
					// Flag 0 bullets fall straight at speed 40; flag 1 bullets head for the
					// player's current position at speed 40, re-aimed each frame.
					if(enemyBullets[i].flags==0)
						enemyBullets[i].moveBySpeed(0, 40, delta);
					if(enemyBullets[i].flags==1)
						enemyBullets[i].moveTo(player.posX, player.posY,40,delta);
					// A bullet that leaves the screen on any side frees its slot.
					if (enemyBullets[i].posX < 0
							|| enemyBullets[i].posX > screenWidth
							|| enemyBullets[i].posY < 0
							|| enemyBullets[i].posY > screenHeight) {
						enemyBullets[i].looping = false;
					}
				}
			}
		}
		// Each bullet that reaches the player is removed, leaves an explosion and costs 5 health
		// while lives remain; from 100 health that allows 20 hits per life.
		if(swarm!=null)
			for(int i=0;i<bulletCount;i++)
			{
				if(enemyBullets[i].looping)
					if(player.looping)
						if(player.collidesWith(enemyBullets[i]))
						{
							enemyBullets[i].looping=false;
							addExplosion(enemyBullets[i].posX, enemyBullets[i].posY);
							if(lives>0)
							{
								health-=5;	
								onHealthDepleted();
							}
						}
			}
			
		// Shots move by the rule of the current shotPattern, so shots fired before a pickup switch
		// to the new pattern's motion; a shot at or above the top edge is retired.
		switch (shotPattern) {																//player shot update
		case 0:
			for (int i = 0; i < playerShotCount; i++) {

				if (playerShots[i].looping) {
					playerShots[i].moveBySpeed(0,-30,delta);
				}
				if (playerShots[i].looping & playerShots[i].posY <= 0) {
					playerShots[i].looping = false;
				}

			}
			break;
		case 1:
			for (int i = 0; i < playerShotCount; i++) {

				if (playerShots[i].looping) {
					playerShots[i].moveBySpeed(0,-40,delta);
				}
				if (playerShots[i].looping & playerShots[i].posY <= 0) {
					playerShots[i].looping = false;
				}

			}
			break;
		case 2:
		case 3:
			for (int i = 0; i < playerShotCount; i++) {

				if (playerShots[i].looping) {
					playerShots[i].moveTo(0, 0,30,delta);
				}
				if (playerShots[i].looping & playerShots[i].posY <= 0) {
					playerShots[i].looping = false;
				}
			}
			break;
		case 4:
			for (int i = 0; i < playerShotCount; i++) {

				if (playerShots[i].looping) {
					playerShots[i].moveBySpeed(0,-30,delta);
				}
				if (playerShots[i].looping & playerShots[i].posY <= 0) {
					playerShots[i].looping = false;
				}
			}
			break;
			
		}		
		
		if(!gameOver)
		{
			if(!bossFight)
			{
				// Each live swarm member tests every active player shot.
				for(int i=0;i<swarmCount;i++)
				{
					if(swarm[i].looping)
					{
						if(!swarm[i].isDead())
						{
							// Player shots hit swarm members here. Each hit is worth 5 points and
							// takes one of the member's hit points.
							for(int j=0;j<playerShotCount;j++)
							{
								if(playerShots[j].looping)
								{
									if(swarm[i].collidesWith(playerShots[j]))
									{
											playerShots[j].looping=false;
											swarm[i].setHitPoints((byte) (swarm[i].getHitPoints()-1));
											addExplosion(playerShots[j].posX, playerShots[j].posY);
											score+=5;
									}
								}
							}
							// A member whose hit points reach zero dies: it stops looping, spawns
							// a hit effect and leaves the alive count.
							if(swarm[i].getHitPoints()<=0)
							{
								
								swarm[i].setDead(true);
								swarm[i].looping = false;
								addHitEffect(swarm[i].posX, swarm[i].posY);
								swarmAliveCount--;
								
								// Roughly one kill in ten drops a weapon pickup. The pickup pool
								// has two slots, and pickupCount is capped at 1 so the <=
								// loops cover both slots.
								if(RandomUtil.randomInRange(0, 9)==1)
								{
										// weaponType, random from 0 to 4, picks both the pickup's
										// frames and the flags value that later becomes
										// shotPattern.
										weaponType=(byte)RandomUtil.randomInRange(0, 4);
										weaponPickups[pickupNextSlot].setPosition(swarm[i].posX, swarm[i].posY);
										weaponPickups[pickupNextSlot].looping=true;
										weaponPickups[pickupNextSlot].flags = weaponType;
										weaponPickups[pickupNextSlot].frames=weaponSprites[weaponType];
										pickupNextSlot++;
										pickupCount++;
										if (pickupNextSlot > 1) {
											pickupNextSlot = 0;
										}
										if (pickupCount > 1) {
											pickupCount = 1;
										}
								}
							}
						}
					}
				}
			}
			else
			{
				// In boss fights, player shots test the boss instead of the swarm.
				for(int i=0;i<playerShotCount;i++)
				{
					if(playerShots[i].looping)
					{
						if(boss.collidesWith(playerShots[i]))
						{
							playerShots[i].looping=false;
							// The boss loses life only while boss.shielded is false. Shots that hit
							// it are used up either way.
							if(!boss.shielded)
								boss.setLife((byte)(boss.getLife()-1));
							addExplosion(playerShots[i].posX, playerShots[i].posY);
						}
					}
				}
				// When the boss reports it is finished, a hit effect appears every 300 ms at a
				// point on the boss until burstsDone is set.
				if(boss.isFinished())
				{
					if(!burstsDone && boss.looping)
					{
						burstTimer+=delta;
						
						if(burstTimer>=300)
						{
							switch(burstStep)
							{
								case 0:
									addHitEffect(boss.posX+boss.size/3, boss.posY+boss.size/3);
									burstTimer=0;
									burstStep++;
								break;
								case 1:
									addHitEffect(boss.posX, boss.posY);
									burstTimer=0;
									burstStep++;
								break;
								case 2:
									addHitEffect(boss.posX+(boss.size>>1), boss.posY+(boss.size>>1));
									burstTimer=0;
									burstStep++;
								break;
								case 3:
									addHitEffect(boss.posX+(boss.size>>1), boss.posY);
									burstTimer=0;
									burstStep++;
								break;
								case 4:
									addHitEffect(boss.posX, boss.posY+(boss.size>>1));
									burstTimer=0;
									burstStep++;
								break;
							}
							
							// Steps 0 to 3 make one cycle and reaching 4 starts the next, so two
							// cycles, eight bursts over about 2.4 s, end the sequence.
							if(burstStep>=4)
							{
								burstStep=0;
								burstCycles++;
							}
							if(burstCycles==2)
							{
								burstsDone=true;
							}
						}
					}
					else
					{
						// Runs on the first frame after the bursts end, or at once if the boss has
						// stopped looping; it asks for the level-complete state 14.
						bossDone=true;
						nextState = 14;
						stateChanged = true;
					}
				}
			}
		}
		
		// This is the player's death sequence: ten cycles of four bursts each, 200 ms apart, about
		// 8 s in all. After that, deathBurstsDone is set and the game ends.
		if(gameOver)
		{
			burstTimer+=delta;
			if(burstTimer>=200)
			{
				switch(burstStep)
				{
					case 0:
						addHitEffect(player.posX+player.size/3, player.posY+player.size/3);
						burstTimer=0;
						burstStep++;
					break;
					case 1:
						addHitEffect(player.posX, player.posY);
						burstTimer=0;
						burstStep++;
					break;
					case 2:
						addHitEffect(player.posX+(player.size>>1), player.posY+(player.size>>1));
						burstTimer=0;
						burstStep++;
					break;
					case 3:
						addHitEffect(player.posX+(player.size>>1), player.posY);
						burstTimer=0;
						burstStep++;
					break;
					case 4:
						addHitEffect(player.posX, player.posY+(player.size>>1));
						burstTimer=0;
						burstStep++;
					break;
				}
				
				if(burstStep>=4)
				{
					burstStep=0;
					burstCycles++;
				}
				if(burstCycles==10)
				{
					burstStep=0;
					burstCycles=0;
					deathBurstsDone=true;
				}
			}			
		}
		
		// deathBurstsDone is set at the end of the death sequence above; endGame then moves to the
		// score-check state 7.
		if(deathBurstsDone)
		{
			endGame();
		}
		
		// Keeps the whole player sprite inside the 240 by 320 screen; each edge is checked on its
		// own, so a corner clamps on both axes.
		if (player.posX <= 0) {									//player update
			player.setPosition(0, player.posY);
		}
		if (player.posY <= 0) {
			player.setPosition(player.posX, 0);
		}
		if (player.posX + player.size >= screenWidth) {
			player.setPosition(screenWidth - player.size, player.posY);
		}
		if (player.posY + player.size >= screenHeight) {
			player.setPosition(player.posX, screenHeight - player.size);
		}
		
		try 
		{
			for (int i = 0; i < explosionCount; i++) {				//explosion update
				// Each explosion slot lives for 200 ms after addExplosion resets its timer.
				explosionTimers[i]+=delta;
				if (explosions[i].looping)
				{
					 if(explosionTimers[i]>=200)
					 {
						explosions[i].looping = false;
					 }	
				}
			}
		} 
		catch (Exception e)
		{
			System.out.println("VisiCheck");
		}
		
		// When health drops to 20 or less, one health drop appears at a random x with y = -53,
		// above the screen, and falls at speed 17.
		if(health<=20&&!healthDropSpawned)
		{
			healthDropSpawned=true;
			healthDrop.setPosition(RandomUtil.randomInRange(0, screenWidth-healthDrop.size), -53);
			healthDrop.looping=true;
			healthDropTimer=0;
		}
		// healthDropTimer counts from the last spawn; 10 s later another drop may appear even if
		// this one was missed.
		healthDropTimer+=delta;
		
		if (healthDrop.looping) {
			healthDrop.moveBySpeed(0, 17, delta);
			if(healthDrop.collidesWith(player))
			{
				healthDrop.looping=false;
				// Catching the drop adds 50 health, capped at 100: from 15 health the player goes
				// to 65.
				health+=50;	
				healthDropSpawned=false;
				
				if(health>100)
					health=100;
			}
			if (healthDrop.posY > screenHeight) {
				healthDrop.looping = false;
			}
		}
		
		if(healthDropTimer>10000)
		{
			healthDropSpawned=false;
		}
		
		// Pickups fall slowly. Catching one sets shotPattern, which selects the player's shot
		// pattern in updatePlayer.
		for (int i = 0; i <= pickupCount; i++) {
			if (weaponPickups[i].looping) {
				weaponPickups[i].moveBySpeed(0,10, delta);
				if(weaponPickups[i].collidesWith(player))
				{
					weaponPickups[i].looping=false;
					shotPattern=weaponPickups[i].flags;
				}
			}
			// A pickup that drifts off the screen frees its slot.
			if (weaponPickups[i].posX > screenWidth || weaponPickups[i].posX < 0
					|| weaponPickups[i].posY > screenHeight) {
				weaponPickups[i].looping = false;
			}
		}
		
		try
		{
		// When lives changes, the icon at index lives is hidden: with three icons, dropping to 2
		// lives hides icon 2.
		if(playerIcons.length>=lives)
			{
				if(previousLives!=lives)
				{
					playerIcons[lives].looping=false;
				}
				
				previousLives=lives;
			}
		// The bar's x follows health: at 60 health it sits at x = 165 and at 100 at x = 205, so
		// each lost point slides it one pixel left.
		healthBar.setPosition(health+105, 17);
		
		}catch(Exception e)
		{
			System.out.println("Bla-bla");
		}
	}

	/**
	 * Drops the swarm pool and the enemy art, so code that reads swarm must check it for null;
	 * every boss start and releaseGameResources call it.
	 */
	private void freeSwarm()
	{
		System.gc();
		swarm=null;
		enemySheets=null;
		enemySprites=null;
		enemyAnimations=null;
		System.gc();
	}
	
	/**
	 * Called after each hit. At zero health one life is spent and health refills to 100; at zero
	 * lives gameOver starts the player's death sequence.
	 */
	void onHealthDepleted()
	{
		if(health<=0)
		{
			lives--;
			health=100;
		}
		if(lives<=0)
		{
			gameOver=true;
		}
	}
	
	/**
	 * Requests the score-check state 7, where lives and health are refilled and a high score goes
	 * to name entry.
	 */
	private void endGame()
	{
			nextState = 7;
			stateChanged = true;
	}

	/**
	 * Shows a short explosion centred on (x, y) in the next slot of a ten-slot ring;
	 * explosionCount saturates at 10 so every filled slot keeps updating. Failures are printed,
	 * not thrown.
	 */
	static void addExplosion(int x,int y)
	{
		try 
		{
			explosionTimers[explosionNextSlot]=0;
			explosions[explosionNextSlot].setPosition(
					x - (explosions[explosionNextSlot].size >> 1),
					y - (explosions[explosionNextSlot].size >> 1));
			explosions[explosionNextSlot].looping = true;
			explosionNextSlot++;
			explosionCount++;
			if (explosionNextSlot >= 10) {
				explosionNextSlot = 0;
			}
			if (explosionCount >= 10) {
				explosionCount = 10;
			}
		}catch(Exception e)
		{
			System.out.println("Yeah");
		}
	}
	
	/**
	 * Starts a larger burst in the next slot of a five-slot ring, placed half a frame height down
	 * and right of (x, y), and restarts its animation state 2 from frame 0.
	 */
	static void addHitEffect(int x,int y)
	{
				hitEffects[hitEffectNextSlot].setPosition(
						x + (hitEffects[hitEffectNextSlot].frameHeight >> 1),
						y + (hitEffects[hitEffectNextSlot].frameHeight >> 1));
				
				hitEffects[hitEffectNextSlot].looping = true;
				hitEffects[hitEffectNextSlot].setState((byte) 2,true);
				hitEffects[hitEffectNextSlot].frameIndex=0;
				hitEffectNextSlot++;
				hitEffectCount++;
				if (hitEffectNextSlot >= 5) {
					hitEffectNextSlot = 0;
				}
				if (hitEffectCount >= 5) {
					hitEffectCount = 5;
				}
	}
	
	/**
	 * The story runs before the boss fight and advances one line every 3 s. When it finishes,
	 * stage moves on and bossChapterDone is set, which lets the boss be drawn and updated.
	 */
	private void updateOverlay(long delta) {
		overlayTimer += delta;

		// The first call shows the overlay at the current chapter and restarts its timer.
		if (!overlayStarted) {
			overlayStarted = true;
			overlayTimer = 0;
			overlayVisible = true;
			overlay.setChapter(stage);
		}
		// On finishing, the overlay is reset with its line index at 0 and the overlay flags
		// cleared, so the next chapter starts from its first line.
		if (overlay.finished && !bossChapterDone) {
			stage++;
			bossChapterDone = true;
			overlay.reset();
			overlay.lineIndex = 0;
			overlayStarted = false;
			overlayVisible = false;
			sceneInit = false;
		}

		if (overlayTimer >= 3000 && !bossChapterDone) 
		{
			overlay.advance();
			overlayTimer = 0;
		}
	}
	static void drawBriefing(Graphics g)
    {
        g.drawImage(briefImage,0,0,0);
    }
	
	/**
	 * Loads the briefing background and the three portraits used by the story screen, state 11.
	 */
	private void loadStaticImages()
	{
		System.gc();
		briefBackground = loadImage("/briefbg.png");
		ludwigIcon = loadImage("/ludwig_icon.png");
		ericaIcon = loadImage("/erica_icon.png");
		ubobIcon = loadImage("/ubob_icon.png");
		System.gc();
	}
	
	/**
	 * Drops the briefing art again; the level load in state 13 calls it first.
	 */
	final void releaseImages()
	{
		System.gc();
		briefBackground = null;
		System.gc();
		ludwigIcon = null;
		ericaIcon = null;
		ubobIcon = null;
		System.gc();
	}
	
	/**
	 * Drops the boss so the next boss start builds a new one.
	 */
	private void clearBoss()
	{
		boss = null;
		System.gc();
	}

	/**
	 * Paints the background, then the centred ready banner for state 13 or the well-done banner
	 * for state 14; other states get only the background.
	 */
	private void drawReadyScreen(Graphics g, long delta) {
		background.paint(g);
		g.setColor(178, 124, 61);
		// Shift has lower precedence than minus, so this centres the image: (240 - width) >> 1.
		if (screenState == 13)
			g.drawImage(readyImage, screenWidth - readyImage.getWidth() >> 1, screenHeight - readyImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		if (screenState == 14)
			g.drawImage(welldoneImage, screenWidth - welldoneImage.getWidth() >> 1, screenHeight - welldoneImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		flushGraphics();
	}

	/**
	 * Drops the main-menu art; initMenu builds it again.
	 */
	final void releaseMenu()
	{
		menuBackground = null;
		System.gc();
		menuHighlight=null;
		System.gc();
		menuSelected=null;
	}

	/**
	 * Draws the background with the sound prompt for state 50 or the yes/no prompt for state 51;
	 * callers flush the screen.
	 */
	private void drawDialog(Graphics g, long delta) {
		background.paint(g);
		if (screenState == 50)
			soundHint.draw(5,g,delta);
		if (screenState == 51)
			yesNoDialog.draw(5,g,delta);
	}

	/**
	 * menuIndex may go out of range here; the caller wraps it against menuCount. In the main menu
	 * (state 1), fire starts a new game, continues, opens sound settings or shows scores. In the
	 * pause menu (state 9), it resumes, opens sound settings, shows scores or asks to quit.
	 */
	private void handleMenuInput() {
		// The old item is deselected before menuIndex moves, so only the item the caller marks
		// next stays selected.
		if (downLatched) {
			menuSelected[menuIndex] = false;
			menuIndex++;
		}
		if (upLatched) {
			menuSelected[menuIndex] = false;
			menuIndex--;
		}
		if (fireLatched) {
			switch (menuIndex) {
			case 0:
			{
				switch (screenState) {
				// A new game resets level, stage, score and health, and the transition state 20
				// then loads the first briefing.
				case 1:
					level = 1;
					stage = 0;
					score = 0;
					health = 100;
					sceneInit = false;
					previousState = 1;
					nextState = 20;
					stateChanged = true;
					break;
				// Resuming clears menuActive so the pause keys work again during play.
				case 9:
					previousState = 9;
					nextState = 8;
					menuActive = false;
					stateChanged = true;
					break;
				}
				break;
				}
			case 1:
			{
				switch (screenState) {
				// Continue goes through state 15, which reads the saved level and stage.
				case 1:
					nextState = 15;
					stateChanged = true;
					break;
				case 9:
					previousState = screenState;
					nextState = 50;
					background.showTitle();
					stateChanged = true;
					break;
				}
				break;
				}
			case 2:
			{
				if (screenState == 1) {
					previousState = screenState;
					nextState = 50;
					stateChanged = true;
				}
				if (screenState == 9) {
					previousState = screenState;
					nextState = 53;
					background.showTitle();
					stateChanged = true;
				}
				break;
				}
			case 3:
			{
				if (screenState == 1) {
					previousState = screenState;
					nextState = 53;
					stateChanged = true;
				}
				if (screenState == 9) {
					previousState = 9;
					// Writes screenState directly, so the quit prompt runs next frame without
					// using stateChanged.
					screenState = 51;
					nextState = 20;
					background.showTitle();
					menuActive = false;
				}
				break;
				}
			}
		}
		// Pound or the right soft key closes the pause menu back to play; in the main menu it
		// opens the quit prompt.
		if (screenState == 9 && (poundLatched||softRightLatched)) {
			menuActive = false;
			screenState = 8;
		}
		if (screenState == 1 && (poundLatched||softRightLatched)) {
			previousState = screenState;
			nextState = 51;
			stateChanged = true;
		}
	}

	/**
	 * Draws the yes label at bottom-left and the no label at bottom-right over the current dialog.
	 */
	private void drawYesNoButtons(Graphics g) {

		g.drawImage(yesImage, 0, screenHeight - yesImage.getHeight(), 0);
		g.drawImage(noImage, screenWidth - noImage.getWidth(),
				screenHeight - noImage.getHeight(), 0);
	}

	/**
	 * Clears each latch that was set in the frame's snapshot. A press that arrives after the
	 * snapshot left its prev flag false, so it survives to be read next frame; a second call in
	 * the same frame changes nothing more.
	 */
	private void clearInputLatches() {
		if (prevLeftLatched)
			leftLatched = false;
		if (prevRightLatched)
			rightLatched = false;
		if (prevUpLatched)
			upLatched = false;
		if (prevDownLatched)
			downLatched = false;
		if (prevFireLatched)
			fireLatched = false;
		if (prevPoundLatched)
			poundLatched = false;
		if (prevStarLatched)
			starLatched = false;
		if (prevSoftLeftLatched)
			softLeftLatched = false;
		if (prevSoftRightLatched)
			softRightLatched = false;
	}

	/**
	 * Only the four directions have held flags, so only they need clearing on release.
	 */
	protected final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {

		case UP: {
			upHeld = false;
			break;
		}
		case DOWN: {
			downHeld = false;
			break;
		}
		case LEFT: {
			leftHeld = false;
			break;
		}
		case RIGHT: {
			rightHeld = false;
			break;
		}
		}
	}

	/**
	 * Sets both the held and the latched flag for a direction, and only the latch for fire, the
	 * soft keys, pound and star.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == -6) {							// left soft key
			softLeftLatched = true;
		}

		if (keyCode == -7) {							// right soft key
			softRightLatched = true;
		}

		// getGameAction maps device key codes to the portable directions and fire.
		switch (getGameAction(keyCode)) {
		case UP: {
			upHeld = true;
			upLatched = true;
			break;
		}
		case DOWN: {
			downHeld = true;
			downLatched = true;
			break;
		}
		case LEFT: {
			leftHeld = true;
			leftLatched = true;
			break;
		}
		case RIGHT: {
			rightHeld = true;
			rightLatched = true;
			break;
		}
		case FIRE: {
			fireLatched = true;
			break;
		}
		}

		if (keyCode == KEY_POUND) {
			poundLatched = true;
		}
		if (keyCode == KEY_STAR) {
			starLatched = true;
		}
	}

	/**
	 * Handles the two yes/no dialogs. In the sound dialog (state 50) the right soft key or pound
	 * turns sound off and the left soft key or star turns it on, then play returns to the pause
	 * menu or the main menu, the startup state 5 leading to the main menu. In the quit dialog,
	 * right or pound goes back, and left or star ends the game from pause or closes the
	 * application from the main menu.
	 */
	private void handleNavigation() {
		if (softRightLatched||poundLatched) {
			if (screenState == 50) {
				if (previousState == 9) {
					if (tuneStarted) {
						// previousState becomes 50 inside this branch, so the checks for 1 and 5
						// below cannot also run.
						previousState = screenState;
						music.setVolume(0);
						tuneStarted = false;
						musicFadedOut = true;
					}
					nextState = 9;
					background.setLevel(level);
					stateChanged = true;
				}

				if (previousState == 1) {
					if (tuneStarted) {
						previousState = screenState;
						music.setVolume(0);
						tuneStarted = false;
						musicFadedOut = true;
					}
					nextState = 1;
					stateChanged = true;
				}
				if (previousState == 5) {

					previousState = screenState;
					music.setVolume(0);
					tuneStarted = false;
					musicFadedOut = true;
					nextState = 1;
					stateChanged = true;
				}
			}

			// Quit dialog answered no.
			if (screenState != 50) {
				if (previousState == 9) {
					previousState = screenState;
					nextState = 9;
					background.setLevel(level);
					stateChanged = true;
				}
				if (previousState == 1) {
					nextState = 1;
					stateChanged = true;
				}
			}

		}

		if (softLeftLatched||starLatched) {
			if (screenState == 50) {
				if (previousState == 9) {
					music.setVolume(5);
					music.start();
					musicFadedOut = false;
					tuneStarted = true;
					background.setLevel(level);
					nextState = 9;
				}

				if (previousState == 1) {
					if (!tuneStarted) {
						music.setVolume(5);
						music.start();
						musicFadedOut = false;
						tuneStarted = true;
					}
					nextState = 1;
				}
				if (previousState == 5) {
					music.setVolume(5);
					music.start();
					tuneStarted = true;
					musicFadedOut = false;
					nextState = 1;
				}
			}
			// Quit dialog answered yes. From pause, every level, score, pool and boss field is
			// reset and the transition state 20 returns to the main menu.
			if (screenState != 50) {
				if (previousState == 9) {
					level = 1;
					stage = 0;
					sceneInit = false;
					level = 1;
					health = 100;
					stage = 0;
					score = 0;
					music.elapsedTime = 0;
					sceneInit = false;
					overlayStarted = false;
					bossChapterDone = false;
					bossFight = false;
					bossDone = false;
					autoFire = false;
					shotPattern = 0;
					burstsDone = false;
					burstStep = 0;
					burstCycles = 0;
					burstTimer = 0;
					playerShotNextSlot = 0;
					playerShotCount = 0;
					bulletNextSlot = 0;
					bulletCount = 0;
					swarmAliveCount = 0;
					swarmCount = 0;
					swarmNextSlot = 0;
					needSwarm = false;
					spawnCounter = 0;
					boss = null;
					briefingDone = false;
					spawnCounter = 0;
					enemySheets = null;

					swarmAliveCount = 0;
					swarmCount = 0;
					swarmNextSlot = 0;
					needSwarm = false;
					enemySprites = null;
					nextState = 20;
				}
				// From the main menu, yes closes the application.
				if (previousState == 1) {
					try {
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
					} catch (MIDletStateChangeException ex) {
						// ignored
					}
				}
			}
			// Any left soft or star press requests a state change, even when nextState was not
			// rewritten above.
			stateChanged = true;
		}
	}

	/**
	 * Prints the ten names and scores with the highest entry at the top: entry i is drawn at y =
	 * (10 - i) × 20 + 30, so entry 9 lands at 50 and entry 0 at 230.
	 */
	private void drawScoreTable(Graphics g)
	{
		for (int i = 0; i < highScores.length; i++) {
			String name = "";
			for (int j = 0; j < highScoreNames[i].length; j++) {
				name = name + alphabet[highScoreNames[i][j]];
			}
			overlay.screen.drawWrapped(g, name, 30, (highScores.length - i) * 20 + 30, 240);
			overlay.screen.drawWrapped(g, Integer.toString(highScores[i]), 100, (highScores.length - i) * 20 + 30, 240);
		}
	}

	/**
	 * Records 1 and 2 of the store "brainkers": the ten scores and the ten names.
	 */
	private byte[][] encodeScores()
	{
		int i;
		byte[] data = new byte[20];
		byte[] names = new byte[30];
		// Names pack three bytes each in row order, 30 bytes in all.
		for (i = 0; i < names.length; i += 3) {
			names[i] = highScoreNames[i / 3][0];
			names[i + 1] = highScoreNames[i / 3][1];
			names[i + 2] = highScoreNames[i / 3][2];
		}

		// Scores pack as two bytes each, low byte first. The high byte is taken after subtracting
		// the signed low byte, which matches the decoder in run(): 1000 gives a low byte of -24
		// and a high byte of (1000 + 24) >> 8 = 4, and 4 × 256 - 24 = 1000.
		for (i = 0; i < data.length; i += 2) {
			data[i] = (byte) (highScores[i >> 1] & 0xFF);
			data[i + 1] = (byte) ((highScores[i >> 1] - data[i]) >> 8);
		}
		return new byte[][]{ data, names };
	}

	/**
	 * Drops every gameplay sprite, pool and image, including the swarm and the boss, and resets
	 * the background, with collector calls between steps. The level load in state 13 builds all of
	 * them again.
	 */
	final void releaseGameResources() {

		nextImage = null;
		System.gc();
		clearBoss();
		System.gc();
		scoreFont = null;
		System.gc();


		weaponPickups = null;
		System.gc();
		enemyBullets = null;
		System.gc();
		playerShots = null;
		weaponSprites = null;
		System.gc();
		healthImage = null;
		smallImage = null;
		System.gc();
		smallSprite = null;
		bigSprite = null;
		playerBulletImage = null;
		System.gc();
		tempPlayerImage = null;
		bulletImage = null;
		player = null;
		System.gc();
		System.gc();
		System.gc();
		menuItems = null;
		System.gc();
		menuSelected = null;
		System.gc();
		System.gc();

		weaponPickups = null;
		weaponSprites = null;
		System.gc();
		healthDrop = null;
		healthFrame = null;
		healthBar = null;
		healthImage = null;
		playerIcons = null;
		scoresBackground = null;
		System.gc();
		freeSwarm();
		System.gc();
		enemyBullets = null;
		System.gc();
		background.reset();	 

	}
	  
	/**
	 * Builds the six-entry main menu, its background and the highlight sprite at its first
	 * position.
	 */
	private void initMenu()
	{
		menuSelected = new boolean[6];
		menuSelected[0] = false;
		menuSelected[1] = false;
		menuSelected[2] = false;
		menuSelected[3] = false;
		menuSelected[4] = false;
		menuSelected[5] = false;
		menuIndex = 0;
		menuBackground = loadImage("/mm1.png");
		menuHighlight = new AnimatedSprite("/vykl1.png",0);
		menuHighlight.setPosition(0, 64);
		menuHighlight.setState((byte) 0, false);
		menuCount = 6;
	}
	
	/**
	 * Past level 4 the game ends: endGame overrides the nextState its caller set just before.
	 */
	private void checkEnding()
	{
		if (level > 4) 
			endGame();
	}
	/**
	 * Loads the high scores, builds menu and dialog art, then runs the frame loop until running is
	 * false.
	 */
	public final void run() {

		screenGraphics = getGraphics();

		int i = 0;
		// The score starts at 2000; only a new game from the main menu and a quit from pause set
		// it to 0.
		score = 2000;

		// Fallback scores and names, kept if the record store cannot be opened.
		highScores = new short[]{5000, 7000, 8500, 10000, 12500, 15000, 17500, 20000, 25000, 27777};
		highScoreNames = new byte[][]{{0, 0, 0}, {1, 1, 1}, {2, 2, 2}, {3, 3, 3}, {4, 4, 4}, {5, 5, 5}, {6, 6, 6}, {7, 7, 7}, {8, 8, 8}, {9, 9, 9}};
		alphabet = new String[]{ "А", "Б", "В", "Г", "Д", "Е", "Ж", "З", "И", "К", "Л", "М", "Н",  "О","П","Р","С","Т","У","Ф","Х","Ц","Ч","Ш","Щ","Ы","Э","Ю","Я"," "};
		
		try {
			RecordStore rs = RecordStore.openRecordStore("brainkers", true);

			// A store with five records holds saved data: record 1 the scores and record 2 the
			// names.
			if (rs.getNumRecords() == 5) {
				byte[] data = rs.getRecord(1);

				for (i = 0; i < data.length; i += 2) {
					System.out.print("+" + data[i]);
					System.out.print(data[i + 1]);
					// Rebuilds each score from the high byte shifted by 8 plus the signed low
					// byte, the inverse of encodeScores.
					highScores[i >> 1] = (short) ((data[i + 1] << 8) + data[i]);
				}
				data = rs.getRecord(2);
				for (i = 0; i < data.length; i += 3) {
					highScoreNames[i / 3][0] = data[i];
					highScoreNames[i / 3][1] = data[i + 1];
					highScoreNames[i / 3][2] = data[i + 2];
				}

			} else {
				// A store without five records gets the default table.
				highScores = new short[]{100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
				highScoreNames = new byte[][]{{0, 0, 0},{1, 1, 1},{2, 2, 2},{3, 3, 3},{4, 4, 4},{5, 5, 5},{6, 6, 6},{7, 7, 7},{8, 8, 8},{9, 9, 9}};
				// A new phone gets the five records now, so that every save finds its own id.
				byte[][] records = encodeScores();
				rs.addRecord(records[0], 0, records[0].length);
				rs.addRecord(records[1], 0, records[1].length);
				// Record 3 is the saved level, starting at 1; record 4 the story stage, starting
				// at 0; record 5 is left empty.
				rs.addRecord(new byte[]{ 1 }, 0, 1);
				rs.addRecord(new byte[]{ 0 }, 0, 1);
				rs.addRecord(null, 0, 0);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.print(e);
		}

		System.gc();

		// Same setup as initMenu.
		menuSelected = new boolean[6];
		menuSelected[0] = false;
		menuSelected[1] = false;
		menuSelected[2] = false;
		menuSelected[3] = false;
		menuSelected[4] = false;
		menuSelected[5] = false;
		menuIndex = 0;
		menuBackground = loadImage("/mm1.png");
		menuHighlight = new AnimatedSprite("/vykl1.png",
				0);
		menuHighlight.setPosition(0, 64);
		menuHighlight.setState((byte) 0, false);
		menuCount = 6;

		System.gc();
		System.gc();

		background.createBuffer();
		background.loadReadyScreen();
		background.showTitle();

		System.gc();

		soundHint = new AnimatedSprite("/soundyn.png",
				0);
		soundHint.setPosition((screenWidth - soundHint.frameWidth) >> 1, (screenHeight - soundHint.frameHeight) >> 1);
		soundHint.setState((byte) 0, false);

		yesNoDialog = new AnimatedSprite("/yesno.png",
				0);
		yesNoDialog.setPosition((screenWidth - yesNoDialog.frameWidth) >> 1, (screenHeight - yesNoDialog.frameHeight) >> 1);
		yesNoDialog.setState((byte) 0, false);

		yesImage = loadImage("/yes.png");
		noImage = loadImage("/no.png");

		System.gc();
		System.gc();
		
		overlay = new StoryCanvas();

		System.gc();
		readyImage = loadImage("/ready.png");
		welldoneImage = loadImage("/welldone.png");
		briefImage = loadImage("/brif_podl.png");
		System.gc();
		System.gc();

		timer.startTime = System.currentTimeMillis();
		timer.stopTime = 0;

		// The startup state 5 leads straight to the sound dialog.
		screenState = 5;
		while (running) {
			// A requested state change takes effect here, before anything else in the frame.
			if (stateChanged) {
				stateChanged = false;
				screenState = nextState;
			}
			
			long s = System.currentTimeMillis();

			gcCounter++;
			// The counter reaches 1 on every frame, so the collector is requested each frame.
			if (gcCounter >= 1) {
				gcCounter = 0;
				System.gc();
			}

			// These values snapshot the latched keys for clearInputLatches. They must be taken
			// before any state handler runs, or presses made during the frame would be cleared
			// before anything reads them, and after the collector, just before the handler, or
			// a press that came during collection would be read by this frame and the next.
			prevLeftLatched = leftLatched;
			prevRightLatched = rightLatched;
			prevUpLatched = upLatched;
			prevDownLatched = downLatched;
			prevFireLatched = fireLatched;
			prevPoundLatched = poundLatched;
			prevStarLatched = starLatched;
			prevSoftLeftLatched = softLeftLatched;
			prevSoftRightLatched = softRightLatched;

			// delta is the time since the previous frame in ms, as measured by timer.
			lastTime = now;
			now = timer.elapsed();
			delta = now - lastTime;
			frameDelta = now - lastTime;
			
			switch (screenState) 
			{
			// Main menu.
			case 1:
			{
				handleMenuInput();
				// menuIndex wraps both ways: stepping up from 0 gives -1, which becomes menuCount
				// - 1.
				if (menuIndex >= menuCount) {
					menuIndex = 0;
				}
				if (menuIndex < 0) {
					menuIndex = (byte) (menuCount - 1);
				}
				menuSelected[menuIndex] = true;
				menuHighlight.setPosition(
						GameConfig.menuPositions[menuIndex][0],
						GameConfig.menuPositions[menuIndex][1]);
				clearInputLatches();
				Graphics g = screenGraphics;
				if ((screenState == 1 || screenState == 9)) {
					g.drawImage(menuBackground, 0, 0,0);
					menuHighlight.draw(5,g,delta);
					g.drawImage(noImage, screenWidth - noImage.getWidth(),
							screenHeight - noImage.getHeight(),
							0);
				}
				flushGraphics();
				break;
			}

			// Startup: ask about sound first, then go on to the main menu.
			case 5: {
				previousState = 5;
				nextState = 50;
				stateChanged = true;
				break;
			}
			// Game over: health and lives are refilled for the next game, then a score above the
			// lowest entry goes to name entry (52) and any other to the score table (53).
			case 7: {
				health = 100;
				lives = 3;
				previousLives = lives;
				gameOver = false;
				deathBurstsDone = false;
				bossFight = false;
				swarmAliveCount = 0;
				background.showTitle();
				previousState = screenState;
				i = 0;
				if (score > highScores[0]) {
					// shift lower entries down until the slot for the new score is reached
					while (i < highScores.length && highScores[i] <= score) {
						if (i + 1 < highScores.length) {
							highScores[i] = highScores[i + 1];
							highScoreNames[i] = highScoreNames[i + 1];
						}
						i++;
					}
					// Trace with scores 100 to 1000 and a new score of 650: entries 200 to 700
					// each move down one slot, overwriting 100, and the loop stops at the next
					// entry, 700, with i = 6, so 650 takes slot 5 and 100 drops out. A score above
					// every entry leaves i at 10 and takes slot 9.
					highScores[i - 1] = (short) score;
					// The shift copied row references, so slot i - 1 still shares its array with a
					// neighbour; a fresh array keeps the name edit from changing both.
					highScoreNames[i - 1] = new byte[3];
					// The new name starts as three copies of the last alphabet entry.
					highScoreNames[i - 1][0] = (byte) (alphabet.length - 1);
					highScoreNames[i - 1][1] = (byte) (alphabet.length - 1);
					highScoreNames[i - 1][2] = (byte) (alphabet.length - 1);
					nameRow = i - 1;
					nameCol = 0;
					nextState = 52;
					stateChanged = true;
				} else {
					previousState = 7;
					nextState = 53;
					stateChanged = true;
				}
				Graphics g = screenGraphics;
				g.setColor(0, 0, 0);
				g.drawRect(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				g.drawString("GAME OVER", screenWidth >> 1, screenHeight >> 1, 0);
				flushGraphics();
				break;
			}
			// Play: input, update, draw.
			case 8: {

				if (!sceneInit) {
					sceneInit = true;
				}
				playTime += delta;
				decodeInput();
				updatePlayer(delta);

				clearInputLatches();

				drawGame(screenGraphics, delta);

				// After two minutes of play the boss state starts as soon as no swarm member is
				// alive; the switch is direct, not through stateChanged.
				if (playTime >= 120000 && swarmAliveCount <= 0) {
					bossTimer=0;
					screenState = 12;
					}
				break;
			}
			// Pause menu; delta is zeroed so nothing that moves by delta advances, while
			// frameDelta animates the menu.
			case 9: {

				previousState=screenState;
				menuActive=true;
				
				delta = 0;
				handleMenuInput();
				if (menuIndex >= menuCount) {
					menuIndex = 0;
				}
				if (menuIndex < 0) {
					menuIndex = (byte) (menuCount - 1);
				}
				menuSelected[menuIndex] = true;
				
				// the selected item swings right and back, the others return to their resting column
				if (screenState == 9) {
					for (i = 0; i < menuItems.length; i++) {
						if (menuSelected[i]) {
							// menuMoveFlag flips when the selected item reaches x 34 on the way
							// right, and again when it is back to a quarter of the free width.
							if (menuMoveFlag && menuItems[i].posX < 34) {
								menuItems[i].moveBySpeed(18, 0, frameDelta);
								menuMoveFlag = true;
							} else
								menuMoveFlag = false;

							if (!menuMoveFlag && menuItems[i].posX > (screenWidth - menuItems[i].frameWidth) >> 2) {
								menuItems[i].moveBySpeed(-18, 0, frameDelta);
								menuMoveFlag = false;
							} else
								menuMoveFlag = true;
						}
						if (!menuSelected[i] && menuItems[i].posX > (screenWidth - menuItems[i].frameWidth) >> 1)
							menuItems[i].moveBySpeed(-18, 0, frameDelta);
					}
				}
				clearInputLatches();
				Graphics g = screenGraphics;
				background.scroll(0, 0, g, frameDelta);
				if ((screenState == 9)) {
					for (i = 0; i < menuItems.length; i++)
						menuItems[i].draw(5,g,frameDelta);
				}

				flushGraphics();
				break;
			}
			// Story briefing before a level: fire, pound or the right soft key advances one line,
			// and when the chapter finishes the stage advances and the ready screen (13) follows.
			case 11: {
				previousState = screenState;
				nextState = 13;

				if (!sceneInit) {
					sceneInit = true;
					briefingDone = false;
					overlayStarted = false;
					clearBoss();
				}

				if (poundLatched || softRightLatched || fireLatched) {
					overlay.advance();
				}

				if (!overlayStarted) {
					overlayStarted = true;
					overlayTimer = 0;
					overlayVisible = true;
					overlay.setChapter(stage);
				}
				if (overlay.finished) {
					stage++;
					overlay.reset();
					overlay.lineIndex = 0;
					overlayStarted = false;
					overlayVisible = false;
					sceneInit = false;
					briefingDone = true;
					screenState = 13;
				}

				clearInputLatches();
				screenGraphics.drawImage(briefBackground, 0, 0, 0);
				Graphics g = screenGraphics;
				if (overlayVisible)
					overlay.paint(g);
				if (!briefingDone) {
					
					// The speaker value of the current line picks the portrait: 1, 2 or 3 draw
					// ubobIcon, ludwigIcon or ericaIcon; other values draw none.
					switch (overlay.branchData[overlay.chapter][overlay.lineIndex]) 
					{
					case 1:
						g.drawImage(ubobIcon, 16, 160, Graphics.LEFT | Graphics.TOP);
						break;
					case 2:
						g.drawImage(ludwigIcon, 16, 160, Graphics.LEFT | Graphics.TOP);
						break;
					case 3:
						g.drawImage(ericaIcon, 16, 160, Graphics.LEFT | Graphics.TOP);
						break;
					}

				}

				flushGraphics();
				break;
			}
			// Boss fight. On the first frame the swarm is freed and the boss built from that
			// level's image; in levels 1 to 4 the intro story then runs through updateOverlay
			// until bossChapterDone.
			case 12:
			{
				previousState=screenState;
				 
				switch (level) {
				case 1: {
					if (!bossFight) {
						freeSwarm();
						System.gc();
						Image bosspp = loadImage("/enemies/bosspp.png");
						boss = new PlayScene(bosspp, screenWidth / 2, -53, (byte) 1, this, 0);
						boss.setState(level);
						bossFight = true;
						boss.setState((byte) 1, true);
					}
					bossTimer += delta;
					if (!bossChapterDone) {
						updateOverlay(delta);
					}
					// Three seconds into the fight, once the intro is done, the overlay is hidden.
					if (bossTimer >= 3000 && bossChapterDone) {
						overlayVisible = false;
					}
							
					break;
				}

				case 2: {
					if (!bossFight) {
						freeSwarm();
						System.gc();
						Image vobland = loadImage("/vobland.png");
						boss = new PlayScene(vobland, screenWidth / 2, -53, (byte) 1, this, 0);
						boss.setState(level);
						bossFight = true;
						boss.setState((byte) 1, true);
					}
					bossTimer += delta;
					if (!bossChapterDone) {
						updateOverlay(delta);
					}
					if (bossTimer >= 3000 && bossChapterDone) {
						overlayVisible = false;
					}
					break;
				}

				case 3: {
					if (!bossFight) {
						freeSwarm();
						Image bosspp = loadImage("/enemies/bosspp.png");
						boss = new PlayScene(bosspp, screenWidth / 2, -53, (byte) 1, this, 0);
						boss.setState(level);
						bossFight = true;
						boss.setState((byte) 1, true);
					}
					bossTimer += delta;
					if (!bossChapterDone) {
						updateOverlay(delta);
					}
					if (bossTimer >= 3000 && bossChapterDone) {
						overlayVisible = false;
					}
					break;
				}

				case 4: {
					if (!bossFight) {
						freeSwarm();
						Image tv = loadImage("/enemies/tv.png");
						boss = new PlayScene(tv, screenWidth / 2, -53, (byte) 1, this, 0);
						boss.setState(level);
						bossFight = true;
						boss.setState((byte) 1, true);
					}
					bossTimer += delta;
					if (!bossChapterDone) 
					{
						updateOverlay(delta);
					}
					if ((bossTimer >= 3000) && bossChapterDone) {
						overlayVisible = false;
					}
					break;
				}
				
				case 5: {
					if (!bossFight) {
						freeSwarm();
						Image bosspp = loadImage("/enemies/bosspp.png");						
						boss = new PlayScene(bosspp, screenWidth / 2, -53, (byte) 1, this, 0);
						boss.setState(level);
						bossFight = true;
						boss.setState((byte) 1, true);
					}
					break;
				}

				}
				
				// The boss gets the player's shot pool, its current count and the player every
				// frame, since the count changes as shots fire.
				this.boss.playerShots = playerShots;
				this.boss.playerShotCount = playerShotCount;
				this.boss.player = this.player;
				decodeInput();
				updatePlayer(delta);

				clearInputLatches();

				drawGame(screenGraphics, delta);

				break;
			}
			// Level load and ready screen. The first frame releases the previous level's data and
			// images; the music fades and the level tune starts; after 3 s all pools, HUD parts,
			// the player and the enemy art for the current level are built and play (8) follows.
			case 13: {
				if (!stateInit) {
					releaseImages();
					System.gc();
					releaseGameResources();
					stateTimer = 0;
					stateInit = true;
					overlayStarted = false;
					sceneInit = false;
					bossChapterDone = false;
					menuActive = false;
				}
				
				if (!musicFadedOut) {
					// music.update's result is kept; once it is true, tuneStarted is cleared so
					// the block below starts the level tune once.
					musicFadedOut = music.update(1000, delta);
					if (musicFadedOut) {
						tuneStarted = false;
					}
				}

				if (!tuneStarted) {
					music.createPlayer(midiFiles[level - 1],
							"audio/midi");
					music.start();
					tuneStarted = true;
				}

				clearInputLatches();
				stateTimer += delta;

				drawReadyScreen(screenGraphics, delta);

				if (stateTimer >= 3000) {
					// The pools are sized larger than the number of sprites created: 10 player shots,
					// 15 enemy bullets, 7 swarm sprites, 10 explosions and 5 hit effects are
					// filled. Every ring index and count elsewhere wraps or saturates at those
					// filled sizes.
					playerShots = new ImageSprite[11];
					swarm = new PlayerSprite[10];
					explosions = new AnimatedSprite[10];
					hitEffects = new AnimatedSprite[5];
					weaponPickups = new ImageSprite[2];
					enemyBullets = new ImageSprite[20];
					playerShots = new ImageSprite[11];
					scoreFont = new FrameSet("/score.png");
					bulletImage = loadImage("/bullet.png");
					playerBulletImage = loadImage("/pbullet.png");

					new FrameSet(bulletImage,
							bulletImage.getHeight(), bulletImage.getHeight());
					smallImage = loadImage("/small.png");
					smallSprite = new FrameSet(smallImage,
							smallImage.getHeight(), smallImage.getHeight());
					smallImage = null;
					Image bigImage = loadImage("/big.png");
					bigSprite = new FrameSet(bigImage, bigImage.getHeight(),
							bigImage.getHeight());
					weaponSprites = new FrameSet[5];
					weaponSprites[0] = new FrameSet("/weapon1.png");
					weaponSprites[1] = new FrameSet("/weapon2.png");
					weaponSprites[2] = new FrameSet("/weapon3.png");
					weaponSprites[3] = new FrameSet("/weapon5.png");
					weaponSprites[4] = new FrameSet("/weapon4.png");

					healthImage = loadImage("/health.png");

					System.gc();
					menuWidth = screenWidth;
					menuItems = new AnimatedSprite[4];
				
					menuItems[0] = new AnimatedSprite("/cont.png",0);
					menuItems[0].setState((byte) 0, false);
					// Pause items stack at y = k × 240 / 4, that is 60, 120, 180 and 240, with the
					// first item starting at x 34.
					menuItems[0].setPosition(34, 1 * menuWidth >> 2);
					menuItems[1] = new AnimatedSprite("/opt.png",0);
					menuItems[1].setState((byte) 0, false);
					menuItems[1].setPosition((screenWidth - menuItems[1].frameWidth) >> 1, 2 * menuWidth >> 2);
					menuItems[2] = new AnimatedSprite("/best_scores.png",0);
					menuItems[2].setState((byte) 0, false);
					menuItems[2].setPosition((screenWidth - menuItems[2].frameWidth) >> 1, 3 * menuWidth >> 2);
					menuItems[3] = new AnimatedSprite("/quit.png",0);
					menuItems[3].setState((byte) 0, false);
					menuItems[3].setPosition((screenWidth - menuItems[3].frameWidth) >> 1, 4 * menuWidth >> 2);

					menuSelected = new boolean[6];
					menuSelected[0] = false;
					menuSelected[1] = false;
					menuSelected[2] = false;
					menuSelected[3] = false;
					menuSelected[4] = false;
					menuSelected[5] = false;
					menuIndex = 0;
					menuCount = menuItems.length;

					System.gc();
					// Two pickup slots, matching pickupCount's cap of 1 and the <= loops.
					for (i = 0; i < 2; i++) {
						weaponPickups[i] = new ImageSprite(weaponSprites[0],0, 0, (byte) 0, 0);
						weaponPickups[i].looping = false;
						weaponPickups[i].setState((byte) 3, true);
					}
					
					System.gc();
					healthDrop = new AnimatedSprite(healthImage,0, 0, 0);
					healthImage = null;
					healthDrop.looping = false;
					healthDrop.setState((byte) 3, true);
					healthFrame = new AnimatedSprite("/health_podlozhka.png",0);
					healthFrame.looping = true;
					healthFrame.setPosition(0, 0);
					healthFrame.setState((byte) 0, false);
					healthBar = new AnimatedSprite("/ph.png",0);
					healthBar.setState((byte) 0, false);
					healthBar.looping = true;
					
					playerIcons=new AnimatedSprite[3];
					scoresBackground=loadImage("/scores_podlozhka.png");
					for(i=0;i<playerIcons.length;i++)
					{
						playerIcons[i]=new AnimatedSprite("/pl.png",0);
						playerIcons[i].setPosition(GameConfig.playerIconPositions[i][0], GameConfig.playerIconPositions[i][1]);
						playerIcons[i].setState((byte) 0, false);
						playerIcons[i].looping = true;
					}

					System.gc();
					for (i = 0; i < 10; i++) 
					{
						explosions[i]=new AnimatedSprite(smallSprite,0,0,0);
						explosions[i].looping=false;
					}
					System.gc();
					for (i = 0; i < 5; i++) 
					{
						hitEffects[i]=new AnimatedSprite(bigSprite,0,0,0);
						hitEffects[i].looping=false;
					}
					System.gc();
					System.gc();
					
					for (i = 0; i < 15; i++) {
						enemyBullets[i] = new ImageSprite(bulletImage,0, 0,(byte) 0,0);
						enemyBullets[i].looping = false;
						enemyBullets[i].setState((byte) 1,true);
					}
					System.gc();
					for (i = 0; i < 10; i++) {
						playerShots[i] = new ImageSprite(playerBulletImage,0, 0,(byte) 0,0);
						playerShots[i].looping = false;
						playerShots[i].setState((byte) 1,true);
					}
					System.gc();
					// Each level picks the player image and three enemy sheets, each FrameSet
					// built with the sheet's height for both of its sizes.
					switch (level) {

					case 1: {
						tempPlayerImage = loadImage("/erica.png");
						player = new AnimatedSprite(tempPlayerImage, (screenWidth >> 1),screenHeight-2*tempPlayerImage.getHeight(), 0);

						player.setState((byte) 12, false);
						tempPlayerImage = null;
						System.gc();
						enemySheets = new Image[3];
						enemySheets[0] = loadImage("/enemies/en_sh_3_all.png");
						enemySheets[1] = loadImage("/enemies/en_sh_2_all2.png");
						enemySheets[2] = loadImage("/enemies/en_sh_3_all.png");
						enemySprites = new FrameSet[3];
						enemySprites[0] = new FrameSet( enemySheets[0], enemySheets[0].getHeight(),enemySheets[0].getHeight());
						enemySprites[1] = new FrameSet( enemySheets[1], enemySheets[1].getHeight(),enemySheets[1].getHeight());
						enemySprites[2] = new FrameSet( enemySheets[2], enemySheets[2].getHeight(),enemySheets[2].getHeight());
						enemyAnimations = new byte[3];
						enemyAnimations[0] = 3;
						enemyAnimations[1] = 3;
						enemyAnimations[2] = 3;
						break;
					}
					case 2: {
						tempPlayerImage = loadImage("/ubob.png");
						player = new AnimatedSprite(tempPlayerImage, (screenWidth >> 1),screenHeight-2*tempPlayerImage.getHeight(), 0);
						player.setState((byte) 12, false);
						tempPlayerImage = null;
						System.gc();
						enemySheets = new Image[3];
						enemySheets[0] = loadImage("/enemies/probka.png");
						enemySheets[1] = loadImage("/enemies/en_sh_2_all2.png");
						enemySheets[2] = loadImage("/enemies/sharik.png");
						enemySprites = new FrameSet[3];
						enemySprites[0] = new FrameSet( enemySheets[0], enemySheets[0].getHeight(),enemySheets[0].getHeight());
						enemySprites[1] = new FrameSet( enemySheets[1], enemySheets[1].getHeight(),enemySheets[1].getHeight());
						enemySprites[2] = new FrameSet( enemySheets[2], enemySheets[2].getHeight(),enemySheets[2].getHeight());
						enemyAnimations = new byte[3];
						enemyAnimations[0] = 3;
						enemyAnimations[1] = 3;
						enemyAnimations[2] = 3;
						break;
					}
					case 3: {
						tempPlayerImage = loadImage("/ludwig.png");
						player = new AnimatedSprite(tempPlayerImage, (screenWidth >> 1),screenHeight-2*tempPlayerImage.getHeight(), 0);
						player.setState((byte) 12, false);
						tempPlayerImage = null;
						System.gc();
						enemySheets = new Image[3];
						enemySheets[0] = loadImage("/enemies/rak2.png");
						enemySheets[1] = loadImage("/enemies/ball.png");
						enemySheets[2] = loadImage("/enemies/lifchik2.png");
						enemySprites = new FrameSet[3];
						enemySprites[0] = new FrameSet( enemySheets[0], enemySheets[0].getHeight(),enemySheets[0].getHeight());
						enemySprites[1] = new FrameSet( enemySheets[1], enemySheets[1].getHeight(),enemySheets[1].getHeight());
						enemySprites[2] = new FrameSet( enemySheets[2], enemySheets[2].getHeight(),enemySheets[2].getHeight());
						enemyAnimations = new byte[3];
						enemyAnimations[0] = 3;
						enemyAnimations[1] = 3;
						enemyAnimations[2] = 3;
						break;
					}
					case 4: {
						tempPlayerImage = loadImage("/ludwig.png");
						player = new AnimatedSprite(tempPlayerImage, (screenWidth >> 1),screenHeight-2*tempPlayerImage.getHeight(), 0);
						player.setState((byte) 12, false);
						tempPlayerImage = null;
						System.gc();

						enemySheets = new Image[3];
						enemySheets[0] = loadImage("/enemies/fly.png");
						enemySheets[1] = loadImage("/enemies/tooth.png");
						enemySheets[2] = loadImage("/enemies/probka.png");
						enemySprites = new FrameSet[3];
						enemySprites[0] = new FrameSet( enemySheets[0], enemySheets[0].getHeight(),enemySheets[0].getHeight());
						enemySprites[1] = new FrameSet( enemySheets[1], enemySheets[1].getHeight(),enemySheets[1].getHeight());
						enemySprites[2] = new FrameSet( enemySheets[2], enemySheets[2].getHeight(),enemySheets[2].getHeight());
						enemyAnimations = new byte[3];
						enemyAnimations[0] = 1;
						enemyAnimations[1] = 3;
						enemyAnimations[2] = 3;
						
						break;
					}
					case 5: {
						tempPlayerImage = loadImage("/ludwig.png");
						player = new AnimatedSprite(tempPlayerImage, (screenWidth >> 1),screenHeight-2*tempPlayerImage.getHeight(), 0);
						player.setState((byte) 12, false);
						tempPlayerImage = null;
						System.gc();
						enemySheets = new Image[3];
						enemySheets[1] = loadImage("/enemies/sharik.png");
						enemySheets[0] = loadImage("/enemies/sharik.png");
						enemySheets[2] = loadImage("/enemies/sharik.png");
						enemySprites = new FrameSet[3];
						enemySprites[0] = new FrameSet(enemySheets[0],enemySheets[0].getHeight(),enemySheets[0].getHeight());
						enemySprites[1] = new FrameSet(enemySheets[1],enemySheets[1].getHeight(),enemySheets[1].getHeight());
						enemySprites[2] = new FrameSet(enemySheets[2],enemySheets[2].getHeight(),enemySheets[2].getHeight());
						enemyAnimations = new byte[3];
						enemyAnimations[0] = 3;
						enemyAnimations[1] = 3;
						enemyAnimations[2] = 3;
						break;
					}
					}													
					
					System.gc();
					// Seven swarm slots start dead and hidden with the first enemy art; the
					// spawner swaps in each member's frames.
					for (i = 0; i < 7; i++) {
						swarm[i] = new PlayerSprite(enemySprites[0], 0,
								0, (byte) 0, 0);
						shotTimers[i]=0;
						swarm[i].looping = false;
						swarm[i].setDead(true);
					}
					System.gc();

					background.setLevel(level);
					System.gc();
					nextImage = loadImage("/next.png");
					stateInit = false;
					// Play starts next frame with its timers and music flags reset.
					nextState = 8;
					stateChanged = true;
					stateTimer = 0;
					playTime = 0;

					musicFadedOut = false;
					tuneStarted = true;

					// When level is above 4, this replaces play with the game-over state 7.
					checkEnding();
				}

				break;
			}
			// Level complete: the first frame raises level, resets all per-level state, releases
			// the level's resources, loads the briefing art and saves level and stage as records 3
			// and 4; after 3 s the briefing (11) follows.
			case 14: {
				if (!stateInit) {
					stateTimer = 0;
					stateInit = true;
					health = 100;
					level++;
					music.elapsedTime = 0;
					sceneInit = false;
					overlayStarted = false;
					bossChapterDone = false;
					bossFight = false;
					bossDone = false;
					autoFire = false;
					shotPattern = 0;
					burstsDone = false;
					burstStep = 0;
					burstCycles = 0;
					burstTimer = 0;
					playerShotNextSlot = 0;
					playerShotCount = 0;
					bulletNextSlot = 0;
					bulletCount = 0;
					swarmAliveCount = 0;
					swarmCount = 0;
					swarmNextSlot = 0;
					needSwarm = false;
					spawnCounter = 0;
					boss = null;
					briefingDone = false;
					freeSwarm();
					clearBoss();
					releaseGameResources();
					background.showTitle();
					loadStaticImages();
					byte[] data = { level };
					byte[] data2 = { stage };
					try {
						RecordStore rs = RecordStore.openRecordStore("brainkers",true);
						if (rs.getNumRecords() != 5)
							rs.addRecord(data, 0, data.length);
						else {
							rs.setRecord(3, data, 0, data.length);
							rs.setRecord(4, data2, 0, data2.length);
						}
						rs.closeRecordStore();
						
					} catch (RecordStoreException e) {
						System.out.println(e);
					}
				}

				if (!musicFadedOut) {
					musicFadedOut = music.update(1000, delta);
					if (musicFadedOut) {
						tuneStarted = false;
					}
				}

				if (!tuneStarted) {
					// The title tune restarts once the level tune has faded.
					music.createMidiPlayer(0);
					music.start();
					tuneStarted = true;
				}
				clearInputLatches();
				stateTimer += delta;

				drawReadyScreen(screenGraphics, delta);

				if (stateTimer >= 3000) {
					stateInit = false;
					nextState = 11;
					stateTimer = 0;
					musicFadedOut = false;
					tuneStarted = true;
					stateChanged = true;
					// After level 4 this turns the briefing into the game-over state 7.
					checkEnding();
				}

				break;
			}
			// Continue: resets per-level state and loads level and stage from records 3 and 4,
			// capping the level at 5; without five records it starts from level 1.
			case 15: {
				sceneInit = false;
				overlayStarted = false;
				bossChapterDone = false;
				bossFight = false;
				bossDone = false;
				autoFire = false;
				shotPattern = 0;
				burstsDone = false;
				burstStep = 0;
				burstCycles = 0;
				burstTimer = 0;
				playerShotNextSlot = 0;
				playerShotCount = 0;
				bulletNextSlot = 0;
				bulletCount = 0;
				swarmAliveCount = 0;
				swarmCount = 0;
				swarmNextSlot = 0;
				needSwarm = false;
				spawnCounter = 0;
				boss = null;
				briefingDone = false;
				try {
					RecordStore rs = RecordStore.openRecordStore("brainkers",true);

					if (rs.getNumRecords() == 5) {
						byte[] data = rs.getRecord(3);
						byte[] data2 = rs.getRecord(4);
						if (data[0] > 5)
							data[0] = 5;
						level = data[0];
						stage = data2[0];
					} else {
						level = 1;
						stage = 0;
					}
					rs.closeRecordStore();
				} catch (Exception ex) {
				  ex.printStackTrace();
				}
				previousState = screenState;
				nextState = 20;
				stateChanged = true;
				break;
			}
			// Transition screen shown for 3 s. The first frame releases game resources and, by
			// previousState, either loads the briefing art and heads to the briefing (11) or
			// builds the main menu and heads to state 1.
			case 20: {
				if (!stateInit) {
					releaseGameResources();
					background.showTitle();
					if (previousState == 1 || previousState == 14)
					{
						releaseMenu();
						loadStaticImages();
						nextState = 11;
					}
					if (previousState == 9) {
						initMenu();
						// Setting previousState to 51 makes the music block below restart the
						// title tune on the way to the menu.
						previousState = 51;
						nextState = 1;

					}
					if (previousState == 15) {
						releaseMenu();
						loadStaticImages();
						nextState = 11;
					}
					if (previousState == 52 || previousState == 53) {
						releaseGameResources();
						releaseImages();
						initMenu();
						nextState = 1;
					}
					stateTimer = 0;
					stateInit = true;
				}
				// Coming from the quit prompt or the score screens, the level tune fades and the
				// title tune restarts.
				if (previousState == 51 || previousState == 53
						|| previousState == 52) {
					if (!musicFadedOut) {
						musicFadedOut = music.update(1000, delta);
						if (musicFadedOut) {
							tuneStarted = false;
						}
					}

					if (!tuneStarted) {
						music.createMidiPlayer(0);
						music.start();
						tuneStarted = true;
					}

					nextState = 1;
				}
				clearInputLatches();
				stateTimer += delta;
				drawReadyScreen(screenGraphics, delta);

				if (stateTimer >= 3000) {
					stateInit = false;
					stateTimer = 0;
					musicFadedOut = false;
					tuneStarted = true;
					stateChanged = true;
				}

				break;
			}
			// Jumps to the briefing as if from the main menu.
			case 44: {
				 previousState = 1; nextState = 11; stateChanged = true;


				break;
			}

			// Sound dialog.
			case 50: {
				handleNavigation();
				clearInputLatches();
				drawDialog(screenGraphics, delta);
				drawYesNoButtons(screenGraphics);
				flushGraphics();
				break;
			}
			// Quit dialog; delta is zeroed as in the pause menu, and frameDelta animates the
			// prompt.
			case 51: {
				delta = 0;
				handleNavigation();
				clearInputLatches();
				drawDialog(screenGraphics, frameDelta);
				drawYesNoButtons(screenGraphics);
				flushGraphics();
				break;
			}
			// Name entry for a new high score: up and down cycle the letter through alphabet with
			// wrap-around, left and right move between the three letters, and fire, pound or the
			// left soft key moves to the next letter.
			case 52: {
				previousState = screenState;
				if (upLatched) {
					highScoreNames[nameRow][nameCol]++;
					if (highScoreNames[nameRow][nameCol] > alphabet.length - 1) {
						highScoreNames[nameRow][nameCol] = 0;
					}
				}
				if (downLatched) {
					highScoreNames[nameRow][nameCol]--;
					if (highScoreNames[nameRow][nameCol] < 0) {
						highScoreNames[nameRow][nameCol] = (byte) (alphabet.length - 1);
					}
				}
				if (rightLatched) {
					nameCol++;
					if (nameCol > 2)
						nameCol = 0;
				}
				// Fire on the third letter moves nameCol to 3; the next fire press saves both
				// records and leaves through state 20.
				if (fireLatched||poundLatched||softLeftLatched) {
					if (nameCol > 2) {
						byte[][] records = encodeScores();
						byte[] data = records[0];
						byte[] names = records[1];

						try {
							RecordStore rs = RecordStore.openRecordStore("brainkers", true);
							if (rs.getNumRecords() != 5)
								rs.addRecord(data, 0, data.length);
							else {
								rs.setRecord(1, data, 0, data.length);
								rs.setRecord(2, names, 0, names.length);
							}
							rs.closeRecordStore();
						} catch (Exception ex) {

						}

						nextState = 20;
						stateChanged = true;
					} else
						nameCol++;
				}
				if (leftLatched) {
					nameCol--; 
					if (nameCol < 0)
						nameCol = 2;
				}
				clearInputLatches();
				drawDialog(screenGraphics, delta);
				drawScoreTable(screenGraphics);
				drawYesNoButtons(screenGraphics);
				flushGraphics();
				break;
			}

			// Score table: any action key returns to the pause menu, to the main menu, or after a
			// game over to the transition state 20.
			case 53: {
				
				if (starLatched || poundLatched||fireLatched||softLeftLatched||softRightLatched) {
					if (previousState == 9) {
						nextState = 9;
						background.setLevel(level);
					}
					if (previousState == 1) {
						previousState = screenState;
						nextState = 1;
					}
					if (previousState == 7) {
						previousState = 53;
						nextState = 20;
					}
					stateChanged = true;
				}
				drawDialog(screenGraphics, delta);
				drawScoreTable(screenGraphics);

				clearInputLatches();
				flushGraphics();
				break;
			}
			}
			// Clears latches again for states that did not, so no press read this frame carries
			// into the next.
			clearInputLatches();
			long elapsed = System.currentTimeMillis() - s;
			// Frames take at least 40 ms, capping the loop at 25 frames a second: a 15 ms frame
			// sleeps 25 ms, while a frame of 40 ms or more does not sleep.
			if (elapsed < 40) {
				try {
					Thread.sleep(40 - elapsed);
				} catch (InterruptedException ex) {

				}
			}
			// frameCount counts frames within the current one-second window and restarts each
			// second.
			if (System.currentTimeMillis() - fpsTimerStart > 1000) {
				frameCount = 0;
				fpsTimerStart = System.currentTimeMillis();
			} else
				frameCount++;
		}
	}
}
