/*
 * Keeps the app's settings as static fields and stores them, together with the Rules, the player
 * states, the game controller and the round, as one binary record in app-private files. The
 * constructor registers itself on the activity, resets to defaults and loads only when the round
 * object exists. load reads the fields in a fixed order, with some fields gated by the stored
 * version, and any failure resets everything. save writes the same order in full. Any field added
 * to one method must be added at the same position in the other.
 */
package app.soldanor;

import android.os.Build;

import com.google.android.gms.instantapps.InstantApps;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.ColorSampleAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GameSettingsStore {
    private final MainActivity activity;

    public static int saveVersion, sessionCount, cardStyle, tableColor,
            soundVolume, talkVolume, animationSpeed, handSize,
            dealerSeat, startingLevel, maxPoints, roundLimit;
    public static boolean showStatusBar, vibration, showNavigationBar, dimInvalidCards,
            tapToPlay, mirrorCards;
    public static int[] seatAvatars;
    public static String[] playerNames;
    public static Rules settings;
    /**
     * The last record read or successfully written; save compares new bytes against it to skip
     * unchanged writes.
     */
    private static byte[] saveBytes;
    /**
     * save does nothing until load has run once. load sets this flag even when reading failed, so
     * that record can then be replaced.
     */
    private static boolean stateLoaded;

    public GameSettingsStore(MainActivity activity) {
        this.activity = activity;
        this.activity.settingsStore = this;
        this.reset();
        // Without a round object nothing is loaded and stateLoaded stays false, so save stays
        // inert.
        if (this.activity.gameListenerAlias != null) {
            this.activity.gameListenerAlias.tableInfo = settings;
            this.load();
        }
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String formatScore(int score) {
        return settings.formatScore(score);
    }

    /**
     * Reads the length-prefixed form written by writeIntArray, where -1 stands for null. Any
     * negative count returns null. Counts above 2,000,000 throw, which lands in load's catch and
     * resets the settings rather than allocating a huge array.
     */
    public static int[] readIntArray(DataInputStream inputStream) throws Exception {
        int count = inputStream.readInt();
        if (count < 0)
            return null;
        if (count > 2000000)
            throw new Exception("Wrong save");
        int[] result = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = inputStream.readInt();
        return result;
    }

    /**
     * Same framing as readIntArray, but the count and each element are one signed byte. Lengths up
     * to 127 and values from -128 to 127 round-trip; a value of 200 is written as its low 8 bits
     * and reads back as -56.
     */
    public static int[] readByteArray(DataInputStream inputStream) throws IOException {
        int count = inputStream.readByte();
        if (count < 0)
            return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = inputStream.readByte();
        return result;
    }

    public static void writeIntArray(DataOutputStream outputStream, int[] values) throws IOException {
        if (values == null) {
            outputStream.writeInt(-1);
        } else {
            outputStream.writeInt(values.length);
            for (int value : values) outputStream.writeInt(value);
        }
    }

    public static void writeByteArray(DataOutputStream outputStream, int[] values) throws IOException {
        if (values == null) {
            outputStream.writeByte(-1);
        } else {
            outputStream.writeByte(values.length);
            for (int value : values) outputStream.writeByte(value);
        }
    }

    /**
     * A null or empty stored name falls back to the entry at the same index of the PlayerNames
     * string array.
     */
    public String getPlayerName(int position) {
        if (playerNames[position] == null || playerNames[position].length() == 0) {
            String[] defaults = activity.getResources().getStringArray(R.array.PlayerNames);
            return defaults[position];
        }
        return playerNames[position];
    }

    public void load() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Stays true until some read returns at least one byte, and it decides whether
            // temp.dat is tried.
            boolean empty = true;
            synchronized (this) {
                // Reads s.dat first and falls back to temp.dat while nothing has been read
                String fileName = null;
                // Tries s.dat, then temp.dat only if s.dat gave no bytes. save() renames a whole
                // temp.dat over s.dat, so a temp.dat still there is a save cut off while writing
                // it, and s.dat holds the complete record.
                while (true) {
                    // At most two passes run: one for s.dat and, only if that produced nothing,
                    // one for temp.dat. An exception in a pass leaves empty unchanged, so a
                    // missing s.dat simply moves on to the next file.
                    if (!empty || (fileName != null && !fileName.equals("s.dat")))
                        break;
                    try {
                        if (fileName == null)
                            fileName = "s.dat";
                        else
                            fileName = "temp.dat";
                        FileInputStream inputStream = activity.openFileInput(fileName);
                        byte[] record = new byte[4096];
                        boolean more = true;
                        while (more) {
                            int bytesRead = inputStream.read(record);
                            if (bytesRead > 0) {
                                empty = false;
                                buffer.write(record, 0, bytesRead);
                            } else {
                                more = false;
                            }
                        }
                        inputStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            saveBytes = buffer.toByteArray();

            // From Lollipop on, when neither file held any bytes, the instant app cookie is used
            // as the record instead.
            if (this.isLollipopOrLater() && saveBytes.length == 0)
                saveBytes = InstantApps.getPackageManagerCompat(activity).getInstantAppCookie();

            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(saveBytes));
            // An empty or short record makes a read throw EOFException, which goes to the catch
            // below. On a first run, that resets to defaults.
            saveVersion = inputStream.readInt();
            sessionCount = inputStream.readInt();
            tableColor = inputStream.readInt();
            // Records before version 10 interleave Rules data (scores, flags, combos) among the
            // settings fields; from version 10 on, Rules are read in one readFrom call further
            // down.
            if (saveVersion < 10) {
                settings.readScores(inputStream);
            }
            cardStyle = inputStream.readInt();
            animationSpeed = inputStream.readInt();
            handSize = inputStream.readInt();
            maxPoints = inputStream.readInt();
            roundLimit = inputStream.readInt();
            dealerSeat = inputStream.readInt();
            startingLevel = inputStream.readInt();
            // Fields added in later versions are read only when saveVersion reaches them. Older
            // records leave those fields at their current values, which are the reset defaults
            // when load runs from the constructor.
            if (saveVersion >= 6) {
                GameSettingsStore.soundVolume = inputStream.readInt();
            }
            if (saveVersion >= 10) {
                talkVolume = inputStream.readInt();
            } else {
                // Pre-10 saves cap soundVolume at 20; e.g. a stored 25 becomes 20.
                soundVolume = Math.min(20, soundVolume);
            }
            if (saveVersion >= 11) {
                vibration = inputStream.readBoolean();
            }
            showStatusBar = inputStream.readBoolean();
            if (saveVersion >= 60) {
                showNavigationBar = inputStream.readBoolean();
            }
            if (saveVersion < 10) {
                settings.readFlags(inputStream);
            }
            dimInvalidCards = inputStream.readBoolean();
            tapToPlay = inputStream.readBoolean();
            mirrorCards = inputStream.readBoolean();
            seatAvatars = readIntArray(inputStream);
            if (saveVersion < 10) {
                // Pre-10 saves shift the first four seatAvatars entries up by 3, so such a record
                // must hold at least four of them.
                for (int i = 0; i < 4; i++) seatAvatars[i] += 3;
            }
            // One UTF string is read per slot of playerNames, which reset sizes to 4.
            for (int i = 0; i < playerNames.length; i++)
                playerNames[i] = inputStream.readUTF();
            if (saveVersion < 10) {
                settings.readCombos(inputStream);
            } else {
                settings.readFrom(inputStream);
            }
            // The rest of the record belongs to other objects, read in the same order save writes
            // them.
            PlayerState.loadAll(this.activity, inputStream);
            this.activity.gameController.loadState(inputStream);
            this.activity.gameListenerAlias.load(inputStream);
            inputStream.close();
        } catch (Exception ignore) {
            // Any failure, including a corrupt or truncated record, restores the defaults, sets
            // the round's state to 0 and resets every player state.
            this.reset();
            activity.gameListenerAlias.state = 0;
            PlayerState.resetAll(this.activity);
        }
        stateLoaded = true;
    }

    public void save() {
        if (!stateLoaded) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(buffer);
            // The current version code is written, not saveVersion, and every gated field follows
            // unconditionally. A saved record therefore always uses the newest layout.
            outputStream.writeInt(getVersionCode());
            outputStream.writeInt(sessionCount);
            outputStream.writeInt(tableColor);
            outputStream.writeInt(cardStyle);
            outputStream.writeInt(animationSpeed);
            outputStream.writeInt(handSize);
            outputStream.writeInt(maxPoints);
            outputStream.writeInt(roundLimit);
            outputStream.writeInt(dealerSeat);
            outputStream.writeInt(startingLevel);
            outputStream.writeInt(soundVolume);
            outputStream.writeInt(talkVolume);
            outputStream.writeBoolean(vibration);
            outputStream.writeBoolean(showStatusBar);
            outputStream.writeBoolean(showNavigationBar);
            outputStream.writeBoolean(dimInvalidCards);
            outputStream.writeBoolean(tapToPlay);
            outputStream.writeBoolean(mirrorCards);
            writeIntArray(outputStream, seatAvatars);
            for (int i = 0; i < playerNames.length; i++) {
                String name = playerNames[i];
                // Null names are stored as empty strings, which getPlayerName maps back to the
                // default names.
                if (name == null) {
                    name = "";
                }
                outputStream.writeUTF(name);
            }
            settings.writeTo(outputStream);
            PlayerState.saveAll(this.activity, outputStream);
            this.activity.gameController.saveState(outputStream);
            this.activity.gameListenerAlias.writeState(outputStream);
            outputStream.close();
            byte[] stateBytes = buffer.toByteArray();
            synchronized (this) {
                // A record identical byte for byte to saveBytes returns without touching the files
                // or the cookie.
                if (saveBytes == null || !Arrays.equals(saveBytes, stateBytes)) {
                    // temp.dat is written completely and then renamed over s.dat in one step, so
                    // s.dat is an intact copy at every moment.
                    try (FileOutputStream tempFile = activity.openFileOutput("temp.dat", 0)) {
                        tempFile.write(stateBytes);
                    }
                    if (!activity.getFileStreamPath("temp.dat").renameTo(activity.getFileStreamPath("s.dat")))
                        throw new IOException("s.dat not replaced");
                    // Only bytes that reached s.dat let a later save with the same bytes skip it.
                    saveBytes = stateBytes;
                } else {
                    return;
                }
            }
            // Reached only after s.dat was replaced. The instant app cookie is then set to null.
            if (this.isLollipopOrLater())
                InstantApps.getPackageManagerCompat(this.activity).
                        setInstantAppCookie(null);
        } catch (Exception ignore) {
        }
    }

    /**
     * Restores the static settings to their defaults and creates a fresh Rules object. It rebinds
     * the round's tableInfo to that object, so the store and the round share it. saveVersion -1
     * marks that no record has been read.
     */
    public void reset() {
        saveVersion = -1;
        sessionCount = 0;
        tableColor = ColorSampleAdapter.colors[0];
        cardStyle = 0;
        animationSpeed = 70;
        GameSettingsStore.handSize = 50;
        maxPoints = 100;
        roundLimit = 80;
        dealerSeat = 0;
        startingLevel = 50;
        soundVolume = 20;
        talkVolume = 100;
        showStatusBar = true;
        dimInvalidCards = true;
        tapToPlay = true;
        mirrorCards = true;
        vibration = true;
        seatAvatars = new int[]{0, 7, 8, 5};
        playerNames = new String[4];
        settings = new Rules();
        if (this.activity.gameListenerAlias != null)
            this.activity.gameListenerAlias.tableInfo = settings;
    }

    public int getVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Only the last four decimal digits are kept; for example, 1234567 becomes 4567.
                // The long is cast to int before the remainder is taken.
                return (int) this.activity.getPackageManager().
                        getPackageInfo(this.activity.getPackageName(), 0).getLongVersionCode() % 10000;
            } else {
                return this.activity.getPackageManager().
                        getPackageInfo(this.activity.getPackageName(), 0).versionCode % 10000;
            }
        } catch (Exception ignore) {
            // If the package info lookup throws, the next-to-last constant is used, or 1 if the
            // array were shorter than two.
            int[] codes = GameConstants.fallbackVersionCodes;
            return codes.length >= 2 ? codes[codes.length - 2] : 1;
        }
    }
}
