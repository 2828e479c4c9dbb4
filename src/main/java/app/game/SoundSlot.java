package app.game;

import android.media.MediaPlayer;

/**
 * resource holds either an integer ID or a path string, depending on the constructor.
 */
public class SoundSlot {
    public Object resource;
    public MediaPlayer mp;
    public int id;

    public SoundSlot(int id, MediaPlayer player) {
        resource = id;
        mp = player;
    }

    public SoundSlot(int id, String path, MediaPlayer player) {
        this.resource = path;
        this.id = id;
        mp = player;
    }
}
