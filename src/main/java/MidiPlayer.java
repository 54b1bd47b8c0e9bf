import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player;
    private VolumeControl volumeControl;
    public long elapsedTime = 0;
    private boolean volumeInitialized = false;
    private int volumeStep;
    byte[][] midiData;
    private boolean ended = false;

    /**
     * Loops are only configured from REALIZED, because setLoopCount may not be called once
     * the player is STARTED; -1 repeats indefinitely.
     */
    public final void start() {
        if (this.player != null) {
            try {
                if (this.player.getState() == Player.REALIZED) {
                    this.player.prefetch();
                    this.player.setLoopCount(-1);
                    this.player.start();
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
    }

    /**
     * Acts only on a STARTED player; stop, then deallocate, then close.
     */
    public final void stopPlayer() {
        if (this.player != null) {
            try {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                    this.player.deallocate();
                    this.player.close();
                    System.gc();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns true when the fade is finished, or when the player is missing or not STARTED;
     * state 0 stands for no player.
     */
    final boolean update(int index, long deltaTime) {
        this.ended = false;
        
        // Verify player state first
        int playerState = getPlayerState();
        if (playerState != Player.STARTED) {
            this.ended = true; // Consider player ended if not in playing state
            return this.ended;
        }
        
        if (!ended) {
            // Initialize volume on first update
            if (!volumeInitialized) {
                int currentVolume = getVolume();
                // Captured on the first update of each fade; a volume of 100 gives step 5, which
                // fixes the fade interval.
                this.volumeStep = currentVolume / 20;
                volumeInitialized = true;
            }
            
            int level = getVolume() / 20;
            
            this.elapsedTime += deltaTime;
            
            // Handle fade out if player exists
            if (this.player != null) {
                try {
                    // With volume 100 (step 5), one level is removed every 1000/5 = 200 ms of
                    // accumulated deltaTime.
                    if (this.player.getState() == Player.STARTED) {
                        // Fade out logic; a muted player (step 0) has nothing to fade
                        if (this.volumeStep != 0 && this.elapsedTime >= (long) (1000 / this.volumeStep)) {
                            setVolume(level - 1);
                            this.elapsedTime = 0L;
                        }
                        
                        // Stop and cleanup if volume reached zero
                        if (level <= 0) {
                            this.player.stop();
                            this.player.deallocate();
                            this.player.close();
                            System.gc();
                            this.ended = true;
                            this.volumeInitialized = false;
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                    this.ended = true;
                }
            }
        }
        return this.ended;
    }

    private int getPlayerState() {
        int state = 0;
        if (this.player != null) {
            try {
                state = this.player.getState();
            } catch (Exception ex) {
                // If we can't get the state, assume the player is not in a valid state
                state = 0;
            }
        }
        return state;
    }

    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Levels run 0..5 and map to volume 0..100 in steps of 20, so level 3 sets 60.
     */
    public final void setVolume(int level) {
        if (this.player != null && this.volumeControl != null) {
            if (level > 5) {
                level = 5;
            }
        }

        if (level < 0) {
            level = 0;
        }
        int scaledLevel = level * 20;
        this.volumeControl.setLevel(scaledLevel);
    }
    /**
     * Returns 0 when there is no player or control.
     */
    private int getVolume() {
        int level = 0;
        if (this.player != null && this.volumeControl != null) {
            level = this.volumeControl.getLevel();
        }
        return level;
    }

    /**
     * Reads each resource byte by byte; a path that fails to load leaves its slot null without any
     * report.
     */
    final void loadResources(String[] paths) {
        this.midiData = new byte[paths.length][];
        int i = 0;

        for (; i < paths.length; ++i) {
            try {
                InputStream input = this.getClass().getResourceAsStream(paths[i]);
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                int read;
                while ((read = input.read()) != -1) {
                    output.write(read);
                }

                output.flush();
                output.close();
                input.close();
                this.midiData[i] = output.toByteArray();
            } catch (Exception ex) {
            }
        }
    }

    final void createMidiPlayer(int index) {
        try {
            System.gc();
            // Decodes from the cached bytes, so loadResources must have run first.
            InputStream input = new ByteArrayInputStream(this.midiData[index]);
            this.player = Manager.createPlayer(input, "audio/midi");
            this.player.realize();
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        } catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }

            if (this.volumeControl != null) {
                this.volumeControl = null;
            }

            ex.printStackTrace();
        }

    }

    final void createPlayer(String path, String contentType) {
        try {
            System.gc();
            InputStream input = this.getClass().getResourceAsStream(path);
            this.player = Manager.createPlayer(input, contentType);
            this.player.realize();
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // Uses the step the last fade captured, the volume the music had: 0 while it is off.
            this.setVolume(this.volumeStep);
            input.close();
        } catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }

            if (this.volumeControl != null) {
                this.volumeControl = null;
            }
        }

    }

}
