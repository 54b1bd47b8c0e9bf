/**
 * Reports milliseconds since startTime, read from the system clock.
 */
public final class ElapsedTimer {
	long startTime;
	long stopTime;
	public final long elapsed() {
		return( System.currentTimeMillis() - startTime );
	}
}
