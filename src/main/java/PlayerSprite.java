/**
 * Moves a sprite each tick according to the mode set by setMode; mode 0, the initial value, moves
 * nothing. Mode 1 falls at speed 15 and mode 2 heads toward 120, 160. Mode 3 falls and, once posY
 * reaches 106, also slides away from x 120. Mode 4 needs setTarget first: every 2000 ms it picks a
 * point up to 50 pixels right of and below the target, aims 50 pixels above it, and clears moving
 * so moveTo recomputes its heading. After 20000 ms it aims at x 0 on its own row, since targetY -
 * 50 equals posY. hitPoints and dead are only stored.
 */
public final class PlayerSprite extends AnimatedSprite {
	private byte hitPoints;
	private byte mode;
	private boolean dead = false;

	byte phase;

	private AnimatedSprite target;
	long phaseTime = 0;
	long totalTime = 0;
	private boolean chasing = true;


	private int targetX = 0;
	private int targetY = 0;

	public PlayerSprite( FrameSet frameset, int targetX, int targetY,
	byte hitPoints, int anchor ) {
		super( frameset, 0, 0, anchor );
		this.hitPoints = hitPoints;
		this.targetX = targetX;
		this.targetY = targetY;
		mode = 0;
	}

	final void update( long gameTime ) {

		switch( mode ) {

			case 1:
			moveBySpeed( 0, 15, gameTime );
			phase = 0;
			break;

			case 2:
			moveTo( 120, 160, 15, gameTime );
			phase = 1;
			break;

			case 3:
			moveBySpeed( 0, 15, gameTime );
			if ( posY >= 106 ) {
				if ( posX < 120 ) {
					moveBySpeed( -15, 0, gameTime );
				} else {
					moveBySpeed( 15, 0, gameTime );
				}
				phase = 0;
			}
			break;

			case 4:
			this.phaseTime += gameTime;
			this.totalTime += gameTime;
			if ( chasing & phaseTime >= 2000 ) {
				targetX =  target.posX + RandomUtil.randomInRange( 0, 50 );
				targetY = target. posY + RandomUtil.randomInRange( 0, 50 );

				phaseTime = 0;
				moving = false;
			}

			moveTo( targetX, targetY - 50, 15, gameTime );

			if ( chasing & totalTime >= 20000 ) {
				targetX = 0;
				targetY = posY + 50;
				moving = false;

				chasing = false;
			}
			phase = 1;
			break;

		}
	}




	final void setHitPoints( byte hitPoints ) {
		this.hitPoints = hitPoints;
	}

	final byte getHitPoints() {
		return hitPoints;
	}

	final void setMode( byte mode ) {
		this.mode = mode;
	}

	final void setDead( boolean dead ) {
		this.dead = dead;
	}

	final boolean isDead() {
		return dead;
	}

	final void setTarget( AnimatedSprite target ) {
		this.target = target;
		targetX = this.target.posX;
		targetY = this.target.posY;
	}
}
