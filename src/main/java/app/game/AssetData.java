package app.game;

/**
 * Asset bytes with the screen-size folder they came from; data is null when loading failed.
 */
public class AssetData {
    public byte[] data;
    public int status;

    public AssetData(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }
}
