/*
 * Callback telling a room list that its rooms changed, passing an int count.
 */
package app.lobby;

public interface RoomsListener {
    void onRoomsChanged(int i);
}
