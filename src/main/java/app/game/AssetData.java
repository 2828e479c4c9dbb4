/*
 * Pairs loaded asset bytes with the screen size they were loaded for.
 */
package app.game;

public class AssetData {
    public byte[] data;
    public int screenSize;

    public AssetData(byte[] data, int screenSize) {
        this.data = data;
        this.screenSize = screenSize;
    }
}
