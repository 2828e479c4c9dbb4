package app.game;

import android.media.MediaPlayer;

/**
 * value holds either an integer ID or a path string, depending on the constructor.
 */
public class SoundSlot {
    public Object value;
    public MediaPlayer player;
    public int id;

    public SoundSlot(int id, MediaPlayer player) {
        value = id;
        this.player = player;
    }

    public SoundSlot(int id, String path, MediaPlayer player) {
        this.value = path;
        this.id = id;
        this.player = player;
    }
}
