/*
 * Static helpers for inclusive random integers and for loading images from resources.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtils {
	private static Random random;
	static {
		random = new Random();
	}

	GameUtils() {
	}

	/**
	 * Both ends are included: (0, 50) yields absVal % 51. A min above max returns 0.
	 */
	public static int randomInRange( int min, int max ) {
		int absVal;
		if ( min < max ) {
			absVal = Math.abs( random.nextInt() );
			return absVal % ( ( max - min ) + 1 ) + min;
		}

		if ( min == max ) return max;

		return 0;
	}


	/**
	 * Prints the name and returns null when the resource can't be read.
	 */
	public static Image loadImage( String fileName ) {
		try {
			return Image.createImage( fileName );
		} catch (IOException exception) {
			System.out.println( "can't load file: " + fileName );
			return null;
		}
	}


}
