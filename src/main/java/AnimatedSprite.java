/*
 * Draws and moves a sprite whose frames come from a FrameSet. Its position is kept in thousandths
 * of a pixel, so slow speeds still add up between whole-pixel steps. moveBySpeed and moveTo
 * advance that position by a time slice each tick, and setState picks a still frame or an
 * animation mode. draw then advances and paints the current frame at posX, posY with the stored
 * anchor. Frame timing, frame index and play direction are shared by all animation states, so a
 * state switch keeps the old index until a case clamps it, and collidesWith treats each sprite as
 * a circle of diameter size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {


	int posX = 0;
	int posY = 0;

	/**
	 * Position scaled by 1000, since setPosition multiplies by 100 * 10; posX and posY are these
	 * values divided back down, with truncation toward zero.
	 */
	private int preciseX = 0;
	private int preciseY = 0;

	private int dirX = 1;
	private int dirY = 1;

	/**
	 * Set by moveTo when a move starts: the absolute distance on each axis and the rounded-down
	 * straight-line length, reused on every call until moving is cleared.
	 */
	private int distX = 0;
	private int distY = 0;
	private int stepLength = 0;

	/**
	 * Gates frame advance in animation state 2 only.
	 */
	boolean looping = true;

	/**
	 * Frame height, used by collidesWith as the sprite's diameter.
	 */
	int size;

	private byte state;
	FrameSet frames;

	private Image sourceImage;

	int frameWidth;
	int frameHeight;
	int frameIndex = 0;
	/**
	 * Milliseconds added up by draw since the last frame advance.
	 */
	long frameTime = 0;

	long time = 0;

	private boolean started = false;

	/**
	 * While true, moveTo keeps the direction and step it computed at the start; setting it false
	 * makes the next call recompute them from the current target.
	 */
	boolean moving = false;

	private int anchor;

	/**
	 * Ping-pong direction for states 10, 11, 14 and 3.
	 */
	private boolean forward = true;

	/**
	 * Rows of frame indices; states 10, 11 and 14 play rows 0, 1 and 4.
	 */
	private int sequences[][];
	private boolean hasSequences = false;


	private boolean animated = false;


	/**
	 * Takes size and frame dimensions from frame 0, so the frameset must hold at least one frame.
	 */
	public AnimatedSprite( FrameSet frameset, int x, int y, int anchor ) {
		this.frames = frameset;
		this.state = 0;
		this.anchor = anchor;
		this.size = this.frames.getFrame( 0 ).getHeight();
		this.setPosition( x, y );

		this.frameHeight = frames.getFrame( 0 ).getHeight();
		this.frameWidth = frames.getFrame( 0 ).getWidth();
	}


	/**
	 * Cuts the image into square tiles as tall as the image, laid left to right; frameWidth is the
	 * whole image width, not one tile.
	 */
	public AnimatedSprite( Image sourceImage, int x,
		int y, int anchor ) {

		this.sourceImage = sourceImage;
		this.frames = new FrameSet( this.sourceImage, this.sourceImage.getHeight(),
			this.sourceImage.getHeight() );
		this.anchor = anchor;
		this.size = sourceImage.getHeight();
		this.setPosition( x, y );
		this.state = 0;

		this.frameHeight = this.sourceImage.getHeight();
		this.frameWidth = this.sourceImage.getWidth();
		this.sourceImage = null;
	}

	public AnimatedSprite( String file, int x,
	int y, int anchor ) {
		this.sourceImage = BrainkersCanvas.loadImage( file );
		this.frames = new FrameSet( this.sourceImage, this.sourceImage.getHeight(),
		this.sourceImage.getHeight() );
		this.anchor = anchor;
		this.size = sourceImage.getHeight();
		this.setPosition( x, y );
		this.state = 0;

		this.frameHeight = this.sourceImage.getHeight();
		this.frameWidth = this.sourceImage.getWidth();
		sourceImage = null;
	}

	/**
	 * Builds a single frame the size of the whole image and places it at 0, 0 with anchor 0.
	 */
	public AnimatedSprite( String file, int viewsCount ) {
		this.sourceImage = BrainkersCanvas.loadImage( file );
		int height = this.sourceImage.getHeight();
		int width = this.sourceImage.getWidth();
		this.frames = new FrameSet( file, width, height );
		this.anchor = 0;
		this.size = sourceImage.getHeight();
		this.setPosition( posX, posY );
		this.state = 0;

		this.frameHeight = this.sourceImage.getHeight();
		this.frameWidth = this.sourceImage.getWidth();

		sourceImage = null;
	}


	/**
	 * Adds speed * 100 * gameTime / 23 thousandths of a pixel on each axis, so speed is in tenths
	 * of a pixel per 23 ms; e.g. speed 15 over 23 ms adds 1500, which is 1.5 pixels.
	 */
	final void moveBySpeed( int speed_x, int speed_y, long gameTime ) {

		time = gameTime;

		speed_x *= 100;
		speed_y *= 100;

		int realX = (int) ( speed_x * gameTime / 23 );
		int realY = (int) ( speed_y * gameTime / 23 );
		preciseX += realX;
		preciseY += realY;
		posX = preciseX / ( 100 * 10 );
		posY = preciseY / ( 100 * 10 );
	}


	final void setPosition( int x, int y ) {
		preciseX = x * ( 100 * 10 );
		preciseY = y * ( 100 * 10 );
		posX = x;
		posY = y;
	}






	/**
	 * The first call after moving is false fixes direction and length toward the target, and every
	 * call then moves speed * 100 thousandths per 23 ms, split across the axes in proportion to
	 * distance. E.g. for a target 30 right and 40 down at speed 15 with gameTime 23, the length is
	 * 50, so X gains 1500 * 30 / 50 = 900 and Y gains 1200. Motion continues past the target,
	 * since nothing here checks arrival.
	 */
	final void moveTo( int targetX, int targetY, int speed, long gameTime ) {

		time = gameTime;

		if ( !moving ) {
			distX = Math.abs( posX - targetX );
			distY = Math.abs( posY - targetY );
			moving = true;
			if ( targetX < posX ) {
				dirX = -1;
			} else {
				dirX = 1;
			}
			if ( targetY < posY ) {
				dirY = -1;
			} else {
				dirY = 1;
			}
			// Squared length kept in a long; the bit-by-bit root below leaves res as its floor,
			// e.g. 2500 gives 50.
			long number = (long) ( distX * distX ) + distY * distY;
			int res = 0;

			// integer square root, only for distances below 1 << 18 squared units
			int bit = 1 << 18;
			if ( number > 0 && number < bit ) {
				do {
					int trial = res + bit;
					if ( trial <= number ) {
						number -= trial;
						res = trial + bit;
					}
					res >>>= 1;
				} while ( ( bit >>>= 2 ) != 0 );
			}

			stepLength = res;
			// A zero length, or a square too large for the root, falls back to 100000 so the
			// division below never divides by zero; e.g. distX 600 at speed 15 gives 1500 * 600 /
			// 100000 = 9 thousandths per 23 ms.
			if ( stepLength == 0 ) stepLength = 100000;
		}
		// Divides by stepLength before multiplying by gameTime, so the per-23-ms share truncates
		// first.
		preciseX = (int) ( preciseX + dirX * ( speed * 100 ) * distX
			/ stepLength * gameTime / 23 );
		preciseY = (int) ( preciseY + dirY * ( speed * 100 ) * distY
			/ stepLength * gameTime / 23 );

		posX = preciseX / ( 10 * 100 );
		posY = preciseY / ( 10 * 100 );
	}




	/**
	 * Replaces the default rows that draw installs when none were set; the array reference is
	 * stored as given.
	 */
	final void setSequences( int[][] sequences ) {
		this.sequences = sequences;
		hasSequences = true;
	}


	/**
	 * A frame advances once frameTime exceeds 1000 / frameRate ms, e.g. 100 ms for 10;
	 * frameRate must be nonzero.
	 */
	final void draw( int frameRate, Graphics g, long gameTime ) {

		time = gameTime;

		// frameTime grows by each call's gameTime, so gameTime is the slice since the previous
		// call.
		frameTime += gameTime;

		// Default rows are five runs of three consecutive frames, e.g. row 1 is frames 3 to 5.
		if ( !hasSequences ) {
			this.sequences =
			new int[][]{ { 0, 1, 2 },
			{ 3, 4, 5 },
			{ 6, 7, 8 },
			{ 9, 10, 11 },
			{ 12, 13, 14 } };
			hasSequences = true;
		}

		// A single-frame set is drawn here as well as whatever the state switch below draws.
		if ( frames.frames.length == 1 ) {
			g.drawImage( frames.getFrame( 0 ), posX, posY, anchor );
		}
		if ( !animated ) {
			// Still states map 10, 11, 12 and 13 to frames 2, 1, 0 and 0; other states draw
			// nothing here.
			switch ( state ) {
				case 10:
				g.drawImage( frames.getFrame( 2 ), posX, posY, anchor );
				break;
				case 11:
				g.drawImage( frames.getFrame( 1 ), posX, posY, anchor );
				break;
				case 12: {
					g.drawImage( frames.getFrame( 0 ), posX, posY, anchor );
					break;
				}
				case 13: {
					g.drawImage( frames.getFrame( 0 ), posX, posY, anchor );
				}
			}
		} else {
			if ( !started ) {
				started = true;
			}
			// States 12 and 13 draw nothing while animated.
			switch ( state ) {

				case 12:
				break;
				case 13:
				break;

				// Ping-pong over row 0. With row {0, 1, 2} the frames shown are 0, 1, 2, 2, 1, 0,
				// 1, 2, 2, since index 3 clamps back to 2 and is drawn again.
				case 10: {
					int length = this.sequences[ 0 ].length;
					if ( frameIndex >= length ) {
						forward = false;
						frameIndex = length - 1;
					}

					if ( frameIndex <= 0 ) {
						forward = true;
						frameIndex = 0;
					}

					// The current frame is drawn either way; only the timed branch moves the
					// index, one step per elapsed interval.
					if ( frameTime > ( 1000 / frameRate ) ) {
						g.drawImage( frames.getFrame( this.sequences[ 0 ][
							frameIndex ] ), posX, posY, anchor );
						frameTime = 0;
						if ( forward ) ++frameIndex;
						else --frameIndex;
					} else
						g.drawImage( frames.getFrame(
							this.sequences[ 0 ][ frameIndex ] ), posX, posY,
							anchor );
					break;
				}
				// Same ping-pong over row 1.
				case 11: {
					int length = this.sequences[ 1 ].length;
					if ( frameIndex >= length ) {
						forward = false;
						frameIndex = length - 1;
					}

					if ( frameIndex <= 0 ) {
						forward = true;
						frameIndex = 0;
					}

					if ( frameTime > ( 1000 / frameRate ) ) {
						g.drawImage( frames.getFrame( this.sequences[ 1 ][
							frameIndex ] ), posX, posY, anchor );
						frameTime = 0;
						if ( forward ) ++frameIndex;
						else --frameIndex;
					} else
						g.drawImage( frames.getFrame(
							this.sequences[ 1 ][ frameIndex ] ), posX, posY,
							anchor );
					break;
				}



				// Same ping-pong over row 4.
				case 14: {
					int length = this.sequences[ 4 ].length;
					if ( frameIndex >= length ) {
						forward = false;
						frameIndex = length - 1;
					}

					if ( frameIndex <= 0 ) {
						forward = true;
						frameIndex = 0;
					}

					if ( frameTime > ( 1000 / frameRate ) ) {
						g.drawImage( frames.getFrame( this.sequences[ 4 ][
							frameIndex ] ), posX, posY, anchor );
						frameTime = 0;
						if ( forward ) ++frameIndex;
						else --frameIndex;
					} else
						g.drawImage( frames.getFrame(
							this.sequences[ 4 ][ frameIndex ] ), posX, posY,
							anchor );
					break;
				}

				// Same ping-pong, but over every frame in the set in order.
				case 3: {
					int length = frames.frames.length;
					if ( frameIndex >= length ) {
						forward = false;
						frameIndex = length - 1;
					}

					if ( frameIndex <= 0 ) {
						forward = true;
						frameIndex = 0;
					}

					if ( frameTime > ( 1000 / frameRate ) ) {
						g.drawImage( frames.getFrame( frameIndex ), posX,
						posY, anchor );
						frameTime = 0;
						if ( forward ) ++frameIndex;
						else --frameIndex;
					} else
						g.drawImage( frames.getFrame( frameIndex ), posX,
							posY, anchor );
					break;
				}

				// Plays once: frameIndex is left at the last frame and looping false stops further
				// advance; both must be reset to replay.
				case 2: {
					int length = frames.frames.length;
					if ( frameTime > ( 1000 / frameRate ) && looping ) {
						g.drawImage( frames.getFrame( frameIndex ), posX,
							posY, anchor );
						frameTime = 0;
						++frameIndex;
					} else
						g.drawImage( frames.getFrame( frameIndex ), posX,
							posY, anchor );
					// Clamping after the draw makes later calls repaint the last frame, e.g. index
					// 3 of 4 frames.
					if ( frameIndex >= length ) {
						frameIndex = length - 1;
						looping = false;
					}

					break;
				}

				// Loops forward and wraps to 0 before drawing, so 4 frames show 0, 1, 2, 3, 0.
				case 1: {
					int length = frames.frames.length;
					if ( frameIndex >= length ) {
						frameIndex = 0;
					}

					if ( frameTime > ( 1000 / frameRate ) ) {
						g.drawImage( frames.getFrame( frameIndex ), posX,
							posY, anchor );
						frameTime = 0;
						++frameIndex;
					} else
						g.drawImage( frames.getFrame( frameIndex ), posX,
							posY, anchor );
					break;
				}

			}
		}
	}



	/**
	 * Leaves frameIndex, frameTime, forward and looping as they are.
	 */
	final void setState( byte state, boolean animated ) {
		this.state = state;
		this.animated = animated;
	}

	/**
	 * Each circle is centred at pos + size / 2 with radius size / 2, and two circles touch when
	 * the squared centre distance is at most the squared sum of radii. Two size-20 sprites 20
	 * pixels apart give 400 <= 400, so true.
	 */
	final boolean collidesWith( AnimatedSprite sprite ) {

		long dist = ( this.posX + this.size / 2 - ( sprite.posX + sprite.size / 2 ) )
		* ( this.posX + this.size / 2 - ( sprite.posX + sprite.size / 2 ) );
		dist += ( this.posY + this.size / 2 - ( sprite.posY + sprite.size / 2 ) )
		* ( this.posY + this.size / 2 - ( sprite.posY + sprite.size / 2 ) );

		if ( dist <= ( ( this.size / 2 + sprite.size /2 ) *
			( this.size / 2 + sprite.size /2 ) ) ) {
			return true;
		} else
			return false;


	}
}
