import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A host player for the tests: its VolumeControl keeps the level it is given (MicroEmulator's
 * keeps none), and it notes each level and whether it was started and closed.
 */
final class FakePlayer implements Player, VolumeControl {

	int state;
	int level;
	Vector levels = new Vector();

	FakePlayer(int state, int level) {
		this.state = state;
		this.level = level;
	}

	/** Puts this player in place of the music's own, as its player and its VolumeControl. */
	FakePlayer playIn(MidiPlayer music) {
		Phone.set(music, "player", this);
		Phone.set(music, "volumeControl", this);
		return this;
	}

	public int setLevel(int level) {
		this.level = level;
		levels.addElement(new Integer(level));
		return level;
	}

	public int getLevel() {
		return level;
	}

	public int getState() {
		return state;
	}

	public void start() {
		state = STARTED;
	}

	public void stop() {
		state = PREFETCHED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void close() {
		state = CLOSED;
	}

	public void deallocate() {
	}

	public void realize() {
	}

	public void setLoopCount(int count) {
	}

	public void setMute(boolean mute) {
	}

	public boolean isMuted() {
		return false;
	}

	public long setMediaTime(long time) {
		return time;
	}

	public long getMediaTime() {
		return 0;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "audio/midi";
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return this;
	}
}
