// Stand-in for Firebase Remote Config: there is no server, so every value is the default given to
// setDefaultsAsync, read as the type asked for; fetch and activate change nothing.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.putAll(values);
        return Task.forResult(null);
    }

    public Task<Void> fetch() {
        return Task.forResult(null);
    }

    public Task<Boolean> activate() {
        return Task.forResult(false);
    }

    public boolean getBoolean(String key) {
        Object value = defaults.get(key);
        // Only the string "true", in any letter case, reads as true here, while Firebase Remote
        // Config also takes values such as "1", "yes" and "on" as true.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : value.toString();
    }
}
