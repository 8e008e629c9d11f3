/*
 * Plays MIDI resources held in a static array of seventeen players. load creates and realizes a
 * player for a slot and points the shared volumeControl at it. play stops and closes the current
 * player when switching slots, then prefetches, sets the loop count and starts the requested one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MenuScreen {
    /**
     * stopAll calls stopCurrent this many times, and stopCurrent acts only on currentPlayer.
     */
    private static int playerCount = 34;

    private static Player[] players = new Player[17];
    private static int currentPlayer;
    static int volume = 99;
    private static int maxVolume = 100;
    static VolumeControl volumeControl;

    public void load(int pos, String fileName) {
        // Only a player not yet closed is closed before its slot is replaced.
        if (players[pos] != null && players[pos].getState() != Player.CLOSED) {
            players[pos].close();
        }

        int done = 0;
        // done is set before the attempt, so the body runs once whatever happens.
        while (done == 0) {
            done = 1;

            try {
                players[pos] = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), "audio/midi");
            } catch (Exception e) {
                System.out.println("e>" + e);
            }
        }

        try {
            players[pos].realize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // volumeControl follows the last loaded slot, so setVolume changes that player whatever
        // index it is given.
        volumeControl = (VolumeControl) players[pos].getControl("VolumeControl");
        setVolume(pos, volume);
    }

    public final void play(int player, int loopCount) {
            // Retries until the player reports STARTED; an exception is printed and the attempt
            // repeats.
            while (players[player].getState() != Player.STARTED) {
                try {
                    if (player != currentPlayer) {
                        stopCurrent(currentPlayer);

                        try {
                            players[player].prefetch();
                        } catch (Exception e) {
                        }
                    }

                    players[player].prefetch();
                    // A loop count of 0 becomes -1, which MMAPI treats as playing indefinitely.
                    if (loopCount == 0) {
                        loopCount = -1;
                    }

                    players[player].setLoopCount(loopCount);
                    players[player].start();
                    currentPlayer = player;

                } catch (Exception e) {
                    System.out.println("tester " + e);
                    e.printStackTrace();
                }
            }
    }

    // 停止并关闭当前播放器（参数未使用）
    public static final void stopCurrent(int index) {
        int current = currentPlayer;
        if (players[current] != null) {
            // Repeats until the player reports CLOSED; a closed player cannot be started again, so
            // its slot needs load before the next play.
            while (players[current].getState() != Player.CLOSED) {
                try {
                    players[current].stop();
                    players[current].deallocate();
                    players[current].close();
                } catch (Exception e) {
                }
            }

        }
    }

    public static final void stopAll() {
        for (int i = 0; i < playerCount; ++i) {
            stopCurrent(i);
        }

    }

    public static final void setVolume(int index, int level) {
        // Levels above 99 are clamped, and volume is stored only when a control exists.
        if (level > 99) {
            level = 99;
        }

        if (volumeControl != null) {
            volume = level;
            volumeControl.setLevel(level);
        }

    }
}
