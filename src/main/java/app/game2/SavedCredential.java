/*
 * Holds one remembered account: its identifiers, display fields, counters, flags and two sorted
 * sets of integer tags. readFields reads a layout that depends on GameSettingsStore.saveVersion,
 * so older saves lack some fields and those keep their defaults. writeFields always writes the
 * full current layout. CredentialManager uses matches to detect an unchanged entry.
 */
package app.game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

import app.soldanor.GameSettingsStore;

public class SavedCredential {
    /**
     * Starting value of maxEntries, kept for entries read from saves older than version 55.
     */
    static public int defaultPriority = 4;

    public String accountId;
    public String name;
    public String title = "";
    public String alias = "";
    public String token = "";
    public int index;
    public int count = 0;
    public int maxEntries = defaultPriority;
    String origin;
    /**
     * ConcurrentSkipListSet of Integer, so iteration and writing are in ascending order.
     */
    public SortedSet tags;
    public SortedSet blockedTags;
    public int tokenVersion;
    public boolean enabled = true;
    public boolean autoSignIn = true;
    public boolean passwordLogin = true;

    private SortedSet newSortedSet() {
        return new ConcurrentSkipListSet();
    }

    SavedCredential(String acct, String n, String o) {
        accountId = acct;
        name = n;
        origin = o;
        tags = newSortedSet();
        blockedTags = newSortedSet();
    }

    /**
     * Duplicate values in the stored array collapse into one set element.
     */
    private SortedSet readIntSet(final DataInputStream input) throws Exception {
        final int[] values = GameSettingsStore.readIntArray(input);
        final SortedSet set = this.newSortedSet();
        for (int i = 0; i < values.length; ++i) {
            set.add(values[i]);
        }
        return set;
    }

    /**
     * Writes the count and then each value; elements must be Integer or the cast throws.
     */
    private void writeIntSet(final Set set, final DataOutputStream output) throws IOException {
        final Object[] array = set.toArray();
        output.writeInt(array.length);
        for (int i = 0; i < array.length; ++i) {
            output.writeInt((int)array[i]);
        }
    }

    public SavedCredential(final DataInputStream input) throws Exception {
        tags = newSortedSet();
        blockedTags = newSortedSet();

        this.readFields(input);
    }

    /**
     * Compares every field except token and tokenVersion.
     */
    public boolean matches(final SavedCredential entry) {
        return this.name.equals(entry.name) && this.accountId.equals(entry.accountId) && this.origin.equals(entry.origin) && this.title.equals(entry.title) && this.alias.equals(entry.alias) && this.index == entry.index && this.tags.equals(entry.tags) && this.blockedTags.equals(entry.blockedTags) && this.enabled == entry.enabled && this.count == entry.count && this.autoSignIn == entry.autoSignIn && this.passwordLogin == entry.passwordLogin && this.maxEntries == entry.maxEntries;
    }

    /**
     * Example: at save version 30 it reads id, name, origin and title, skips one string, then
     * reads enabled, alias, index, token and tokenVersion, then the two sets. maxEntries, count
     * and the two login flags keep their defaults.
     */
    void readFields(final DataInputStream input) throws Exception {
        accountId = input.readUTF().toLowerCase();
        name = input.readUTF();
        origin = input.readUTF();
        title = input.readUTF();
        if (GameSettingsStore.saveVersion >= 11 && GameSettingsStore.saveVersion < 36) {
            input.readUTF(); // field only stored by these save versions; skipped
        }
        if (GameSettingsStore.saveVersion >= 24) {
            enabled = input.readBoolean();
        }
        // Before version 14 an int sits where alias now is, and it is discarded.
        if (GameSettingsStore.saveVersion < 14) {
            input.readInt();
        } else {
            alias = input.readUTF();
        }
        index = input.readInt();
        if (GameSettingsStore.saveVersion >= 26) {
            token = input.readUTF();
            tokenVersion = input.readInt();
        }
        if (GameSettingsStore.saveVersion >= 55) {
            maxEntries = input.readInt();
            count = input.readInt();
            autoSignIn = input.readBoolean();
            passwordLogin = input.readBoolean();
        }
        tags = readIntSet(input);
        blockedTags = readIntSet(input);
    }

    /**
     * Writes the newest layout, which readFields matches only when saveVersion is at least 55.
     */
    void writeFields(final DataOutputStream output) throws IOException {
        output.writeUTF(accountId);
        output.writeUTF(name);
        output.writeUTF(origin);
        output.writeUTF(title);
        output.writeBoolean(enabled);
        output.writeUTF(alias);
        output.writeInt(index);
        output.writeUTF(token);
        output.writeInt(tokenVersion);
        output.writeInt(maxEntries);
        output.writeInt(count);
        output.writeBoolean(autoSignIn);
        output.writeBoolean(passwordLogin);
        this.writeIntSet(tags, output);
        this.writeIntSet(blockedTags, output);
    }
}
