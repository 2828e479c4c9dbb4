/*
 * Mutable per-player state: a timestamp, muted and enabled flags, and an item list.
 */
package app.game2;

import java.util.ArrayList;

public class PlayerState {
    public long timestamp = 0;
    public boolean muted = false;
    public boolean enabled = true;
    public ArrayList items;

    public PlayerState() {
        items = new ArrayList();
    }
}
