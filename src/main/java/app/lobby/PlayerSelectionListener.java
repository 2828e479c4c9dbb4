/*
 * Callback that receives the id of a selected player; BanDialog implements it.
 */
package app.lobby;

public interface PlayerSelectionListener {
    void onPlayerSelected(int playerId);
}
