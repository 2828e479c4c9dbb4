/*
 * Reads an asset file into memory from the screen-size folder whose size best matches the
 * display's clamped width. Candidate folders come from GameConstants.screenSizes. Each failed open
 * marks that folder, and the next closest one is tried. The result carries both the bytes and the
 * size that was chosen.
 */
package app.game;

import app.soldanor.GameConstants;

import com.cyvanor.soldanor.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetLoader {
    private final MainActivity activity;

    public AssetLoader(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Distance of the ratio from 1, e.g. r=720, i=480 gives 0.5 and i=720 gives 0; a smaller value
     * means a closer size match.
     */
    static double relativeDifference(int r, int i) {
        return Math.abs(((double) r / i) - 1.0d);
    }

    public synchronized AssetData loadAsset(String assetName) {
        try {
            // Asset paths are opened relative to a size folder, so a leading slash is dropped.
            if (assetName.startsWith("/")) {
                assetName = assetName.substring(1);
            }
            int[] displaySize = this.activity.gameLoop.getScreenSize();
            // Caps the short side at two thirds of the long side, e.g. 1200x1600 gives min(1200,
            // 1066) = 1066, so wide displays match a narrower folder.
            displaySize[0] = Math.min(displaySize[0], (displaySize[1] * 2) / 3);
            boolean[] failed = new boolean[GameConstants.screenSizes.length];
            boolean shouldRetry = true;
            while (shouldRetry) {
                // Pick the untried size folder closest to the display width
                int best = -1;
                for (int i = 0; i < GameConstants.screenSizes.length; i++) {
                    if (!failed[i] && (best < 0 || relativeDifference(displaySize[0], GameConstants.screenSizes[best]) > relativeDifference(displaySize[0], GameConstants.screenSizes[i]))) {
                        best = i;
                    }
                }
                if (best < 0) {
                    shouldRetry = false;
                }
                try (InputStream inputStream = this.activity.getAssets().open(GameConstants.screenSizes[best] + "/" + assetName)) {
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Starts at 1 so the loop runs at least once; read returns -1 at the end of
                    // the stream, which ends it.
                    int read = 1;
                    while (read > 0) {
                        read = inputStream.read(buffer);
                        if (read > 0) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    }
                    return new AssetData(byteArrayOutputStream.toByteArray(), GameConstants.screenSizes[best]);
                } catch (Exception e) {
                    failed[best] = true;
                }
            }
        } catch (Exception e) {
        }
        // Reached when every folder has failed or setup throws; callers then get null data with
        // size 480.
        return new AssetData(null, 480);
    }
}
