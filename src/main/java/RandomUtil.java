/*
 * Static inclusive random integer helper; its Random is created only when a RandomUtil instance is
 * constructed.
 */
import java.util.Random;

public final class RandomUtil {
	private static Random random;

	RandomUtil() {
		random = new Random();
	}
	public static int randomInRange( int min, int max ) {
		int absVal;
		if ( min < max ) {
			absVal = Math.abs( random.nextInt() );
			return absVal % ( ( max - min ) + 1 ) + min;
		}

		if ( min == max ) return max;

		return 0;
	}

}
