/*
 * Resolves a user's name, avatar and rating by numeric id. It tries buddy variables with a $
 * prefix first, then online users including the local user, then a local cache. Cache entries
 * carry a bitmask of flags: addFlags and the update methods OR bits in, the clear methods remove
 * them, and an entry is deleted once no bit is left. The refresh methods only update entries
 * already present. A single ban record feeds getBanMessage.
 */
package app.game2;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import welvedor.client.entities.Buddy;
import welvedor.client.entities.User;

public class UserCache {
    private final MainActivity activity;
    /**
     * Holds at most one ban; setBanInfo replaces it.
     */
    public BanInfo banned;
    /**
     * A ConcurrentSkipListMap, whose iterators tolerate the removals clearFlags makes while
     * looping.
     */
    public SortedMap cache;

/**
 * Returns null when no source has the key or when any lookup throws, such as on a user name that
 * is not a number. The local user is used only when its name parses to the id. The cached fallback
 * answers only n, a and r.
 */
private Object lookupVariable(int id, String key) {
        try {
            Buddy buddy = activity.gameController.smartFox.getBuddyManager().getBuddyByName(id + "");
            if (buddy != null && buddy.containsVariable("$" + key)) {
                return buddy.getVariable("$" + key).getValue();
            }
            User user = activity.gameController.smartFox.getUserManager().getUserByName(id + "");
            if (user == null) {
                user = activity.gameController.smartFox.getMySelf();
                if (Integer.parseInt(user.getName()) != id) {
                    user = null;
                }
            }
            if (user != null && user.containsVariable(key)) {
                return user.getVariable(key).getValue();
            }
            CachedUser cached =(CachedUser) cache.get(id);
            if (cached != null) {
                if (key.equals("n")) {
                    return cached.name;
                } else if (key.equals("a")) {
                    return cached.avatar;
                } else if (key.equals("r")) {
                    return cached.rating;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getBanMessage(int id) {
            // With an end time and a reason, the text reads "Banned until <time> <reason>"; null
            // for any other id.
            if (this.banned != null  && this.banned.userId == id) {
                String result = "Banned";
                if (this.banned.until != 0) {
                    result = result + " until " + LobbyClient.formatTime(this.banned.until);
                }
                if (this.banned.reason != null) {
                    result = result + " " + this.banned.reason;
                }
                if (this.banned.deviceUnsupported) {
                    result = result + ". Device not supported";
                }
                return result;
            }
        return null;
    }

    public void clearCache() {
        cache.clear();
    }

    public void clearFlags(int flags) {
        for (Object k : cache.keySet()) {
            int id = (Integer) k;
            CachedUser u = (CachedUser) cache.get(id);
            // &= stores the reduced flags before the test, so 0b011 cleared of 0b001 keeps the
            // entry with 0b010, while 0b001 would remove it.
            if (u != null&&(u.flags &= ~flags) == 0) {
                cache.remove(id);
            }
        }
    }

    public void clearFlagsFor(int id, int flags) {
        CachedUser u = (CachedUser) cache.get(id);
        if (u != null&&(u.flags = u.flags &~flags) == 0) {
            cache.remove(id);
        }
    }

    public double getRating(int id) {
        if (id == -1) {
            return 0;
        }
        Integer r = (Integer) lookupVariable(id, "r");
        // Ratings are stored in hundredths, so 1525 becomes 15.25; a missing value or the robot id
        // -1 gives 0.
        return (r != null) ? ((double) r.intValue()) / 100.0d : 0.0d;
    }

    public boolean hasPhoto(int id) {
        int avatar = 0;
        Integer someInt = (Integer) lookupVariable(id, "a");
        if (someInt != null) {
            avatar = someInt.intValue();
        }
        // A negative avatar code marks a photo; a missing value counts as 0.
        return avatar < 0;
    }

    public String getAvatarName(int id) {
        if (id == -1) {
            return "avatar_robot";
        }
        Integer someInt = (Integer) lookupVariable(id, "a");
        if (someInt == null) {
            someInt = 0;
        }
        // Codes outside -1..35 fall back to 0, and -1 becomes 0 for a blocked user. Otherwise 7
        // gives avatar7, and -1 for user 42 gives photo_42.
        if (someInt < -1 || someInt >= 36) {
            someInt = 0;
        }
        if (someInt < 0) {
            if (activity.gameController.isBlocked(id)) {
                someInt = 0;
            }
        }
        return (someInt >= 0) ? "avatar" + someInt : "photo_" + id;
    }

    public String getName(int id) {
        if (id == -1) {
            return activity.getString(R.string.BotName);
        }
        String res = (String) lookupVariable(id, "n");
        return (res != null) ? res : "";
    }

    public void updateCachedUser(int id, String name, int avatar, int rating, int flags) {
        CachedUser u = (CachedUser) cache.get(id);
        boolean newPlayer = false;
        if (u == null) {
            newPlayer = true;
            u = new CachedUser();
        }
        u.name = name;
        u.avatar = avatar;
        u.rating = rating;
        // Flags are ORed into any already held, while name, avatar and rating are overwritten.
        u.flags = flags | u.flags;
        // A new entry is put into the map only after its fields are filled.
        if (newPlayer) {
            cache.put(id, u);
        }
    }

    public void cacheUser(User user, int flags) {
        updateCachedUser(Integer.parseInt(user.getName()), user.getVariable("n").getStringValue(), user.getVariable("a").getIntValue(), user.getVariable("r").getIntValue(), flags);
    }

    public void setBanInfo(int userId, long until, boolean deviceUnsupported, String reason) {
        BanInfo b = new BanInfo();
        this.banned = b;
        b.userId = userId;
        b.until = until;
        b.deviceUnsupported = deviceUnsupported;
        b.reason = reason;
    }

    public void addFlags(int id, int flags) {
        CachedUser u = (CachedUser) cache.get(id);
        // An uncached user gets an entry built from the live lookups, with an empty name, avatar 0
        // and rating 0 where a value is missing.
        if (u == null) {
            String name = (String) lookupVariable(id, "n");
            Integer avatar = (Integer) lookupVariable(id, "a");
            Integer rating = (Integer) lookupVariable(id, "r");
            if (name == null) {
                name = "";
            }
            if (avatar == null) {
                avatar = 0;
            }
            if (rating == null) {
                rating = 0;
            }
            updateCachedUser(id, name, avatar, rating, flags);
            return;
        }
        u.flags = u.flags |flags;
    }

    public void refreshBuddy(Buddy buddy) {
        // Updates only users already cached, from the $-prefixed buddy variables, and leaves flags
        // alone.
        CachedUser u = (CachedUser) cache.get(Integer.parseInt(buddy.getName()));
        if (u != null) {
            u.name = buddy.getVariable("$n").getStringValue();
            u.avatar = buddy.getVariable("$a").getIntValue();
            u.rating = buddy.getVariable("$r").getIntValue();
        }
    }

    public void refreshUser(User user) {
        CachedUser u = (CachedUser) cache.get(Integer.parseInt(user.getName()));
        if (u != null) {
            u.name = user.getVariable("n").getStringValue();
            u.avatar = user.getVariable("a").getIntValue();
            u.rating = user.getVariable("r").getIntValue();
        }
    }

    /** Marks the users of the current room with the flags. */
    public void setPresence(int flags) {
        for (User user : activity.gameController.currentRoom.getUserList()) {
            // Existing entries keep their flags and gain the new bits.
            cacheUser(user, flags);
        }
    }

    public UserCache(MainActivity act) {
        activity = act;
        cache = new ConcurrentSkipListMap();
    }

    static class BanInfo {
        public boolean deviceUnsupported;
        public String reason;
        public long until;
        public int userId;

        private BanInfo() {
        }
    }

    /**
     * flags holds the bits that keep the entry cached.
     */
    private static class CachedUser {
        public int avatar;
        public int flags;
        public String name;
        public int rating;

        public CachedUser() {
        }
    }
}
