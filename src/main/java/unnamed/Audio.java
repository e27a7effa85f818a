/*
 * Static holder for media Players: one looping MIDI music player and an array of WAV effect
 * players indexed by slot. The musicOn flag gates both kinds. playSfx does nothing while it is
 * false, and setMusicOn starts or stops the music only when the flag changes. Callers must size
 * the array with resetSfxPlayers before loadSfx fills a slot. playMusic replaces the current
 * track. Every method drops its exceptions; pauseMusic and resumeMusic only print them.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Audio {

    public static int currentSfx = -1;
    private static boolean musicOn = false;
    private static Player midiPlayer = null;
    public static Player[] sfxPlayers;

    public static boolean isMusicLoaded() {
        if (midiPlayer != null) {
            return true;
        }
        return false;
    }

    /**
     * Stops and closes every existing player, then allocates i empty slots. A negative i throws
     * after the old array is dropped, so sfxPlayers is left null.
     */
    public static void resetSfxPlayers(int i) {
        try {
            if (sfxPlayers != null) {
                for (int n = 0; n < sfxPlayers.length; n++) {
                    if (sfxPlayers[n] != null) {
                        sfxPlayers[n].stop();
                        sfxPlayers[n].close();
                    }
                    sfxPlayers[n] = null;
                }
                sfxPlayers = null;
                System.gc();
            }
            sfxPlayers = new Player[i];
        } catch (Exception ex) {
        }
    }

    public static Object loadSfx(InputStream input, int i) {
        try {
            if (input != null) {
                // Slot i must already exist from resetSfxPlayers. A null array or out-of-range
                // slot raises an exception that is dropped, and the method returns null in every
                // case.
                sfxPlayers[i] = Manager.createPlayer(input, "audio/x-wav");
                sfxPlayers[i].realize();
                sfxPlayers[i].setLoopCount(1);
                // Prefetching leaves the clip in PREFETCHED, the state playSfx starts from
                // directly.
                sfxPlayers[i].prefetch();
                input.close();
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static void playSfx(int i) {
        try {
            if (sfxPlayers != null && sfxPlayers[i] != null) {
                if (musicOn) {
                    // An idle clip just starts.
                    if (sfxPlayers[i].getState() == Player.PREFETCHED) {
                        sfxPlayers[i].start();

                    } else if (sfxPlayers[i].getState() == Player.STARTED) {
                        // A clip still playing is stopped and deallocated, which drops it below
                        // PREFETCHED, so it must be prefetched again before it can start.
                        sfxPlayers[i].stop();
                        sfxPlayers[i].deallocate();
                        sfxPlayers[i].prefetch();

                        sfxPlayers[i].start();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void playMusic(InputStream input) {
        try {
            // The old track is fully released before a new one is built, so a null input just
            // silences the music.
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
                System.gc();
            }

            if (input != null) {
                midiPlayer = Manager.createPlayer(input, "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                // A loop count of -1 repeats forever. The track is loaded even when music is off
                // and only started if musicOn holds.
                midiPlayer.setLoopCount(-1);
                input.close();
            }

            if (midiPlayer != null && musicOn) {
                midiPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public static boolean isMusicOn() {
        return musicOn;
    }

    public static void setMusicOn(boolean on) {
        try {
            // Only a real change of the flag touches the player; setting the same value again just
            // stores it.
            if (musicOn && !on) {
                if (midiPlayer != null) {
                    midiPlayer.stop();
                }
            }

            if (!musicOn && on) {
                if (midiPlayer != null) {
                    midiPlayer.start();
                }
            }
            musicOn = on;
        } catch (Exception e) {
        }
    }

    public static void pauseMusic() {
        try {
            if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resumeMusic() {
        try {
            // stop returns a started player to PREFETCHED, so this resumes only a track that was
            // paused, and only while music is on.
            if (isMusicOn() && midiPlayer != null && midiPlayer.getState() == Player.PREFETCHED) {
                midiPlayer.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
