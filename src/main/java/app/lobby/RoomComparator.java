/*
 * Orders rooms for a lobby list through a chain of tie-breakers. The order is: more buddies
 * present, rooms whose rules can be read, the rules' own ordering, then, for game rooms, the "s"
 * flag, a rating limit, the rating and finally the name. Any exception in the chain falls back to
 * plain name order. The one-argument constructor leaves buddies out, so the buddy step always
 * ties.
 */
package app.lobby;

import com.smartfoxserver.v2.entities.data.ISFSArray;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;
import welvedor.client.entities.Buddy;
import welvedor.client.entities.Room;

public class RoomComparator implements Comparator {
    /**
     * Ids of buddies that are not blocked, parsed from each buddy's name. When this is null or
     * empty, the buddy step is skipped.
     */
    private final Set buddyIds;
    private final double ratingLimit;

    RoomComparator(double limit, List buddies) {
        this.ratingLimit = limit;

        this.buddyIds = new HashSet();
        if (buddies != null) {
            for (Buddy buddy : (List<Buddy>) buddies) {
                if (!buddy.isBlocked()) {
                    // Buddy names must be numeric; parseInt throws on anything else, and the
                    // constructor fails.
                    this.buddyIds.add(Integer.parseInt(buddy.getName()));
                }
            }
        }
    }

    RoomComparator(double limit) {
        this.ratingLimit = limit;
        this.buddyIds = null;
    }

    private int countBuddyPlayers(Room room) {
        if (this.buddyIds == null || this.buddyIds.isEmpty()) {
            return 0;
        }
        ISFSArray players = room.getVariable("p").getSFSArrayValue();
        int count = 0;
        for (int i = 0; i < players.size(); i++) {
            if (this.buddyIds.contains(players.getSFSObject(i).getInt("id"))) {
                count++;
            }
        }
        return count;
    }

    public int compareRooms(Room first, Room second) {
        try {
            // Rooms with more buddies come first
            int difference = countBuddyPlayers(first) - countBuddyPlayers(second);
            if (difference != 0) {
                // Negated so that, for example, 2 buddies in first against 0 in second gives a
                // difference of 2, returned as -2, placing first earlier.
                return -difference;
            }

            // Rules are only read from rooms whose "f" value is at most 2
            Rules rules1 = null;
            if (!first.containsVariable("f") || 2 >= first.getVariable("f").getIntValue()) {
                rules1 = new Rules(GameSettingsStore.settings);
                rules1.load(first.getVariable("u").getSFSObjectValue().getByteArray("u"));
            }
            Rules rules2 = null;
            if (!second.containsVariable("f") || 2 >= second.getVariable("f").getIntValue()) {
                rules2 = new Rules(GameSettingsStore.settings);
                rules2.load(second.getVariable("u").getSFSObjectValue().getByteArray("u"));
            }

            if ((rules1 == null) != (rules2 == null)) {
                // A room with readable rules goes before one without.
                return rules1 != null ? -1 : 1;
            }

            if (rules1 != null && rules2 != null) {
                int rulesComparison = rules1.compareTo(rules2);
                if (rulesComparison != 0) {
                    return rulesComparison;
                }
            }

            // Only the first room is checked here. When it is not a game, the two rooms compare by
            // name alone.
            if (!first.isGame()) {
                return first.getName().compareTo(second.getName());
            }

            if (!first.getVariable("s").getBoolValue().equals(second.getVariable("s").getBoolValue())) {
                // Rooms whose "s" flag is false come first.
                return !((Boolean) first.getVariable("s").getBoolValue()).booleanValue() ? -1 : 1;
            }

            int rating1 = first.containsVariable("r") ? first.getVariable("r").getIntValue() : 0;
            int rating2 = second.containsVariable("r") ? second.getVariable("r").getIntValue() : 0;

            // With a limit of 1500, a room rated 1400 comes before one rated 1600. Rooms on the
            // same side of the limit fall through to the next step.
            if ((rating1 > this.ratingLimit) != (rating2 > this.ratingLimit)) {
                return !(rating1 > this.ratingLimit) ? -1 : 1;
            }

            if (rating1 != rating2) {
                // Higher rating first: 1200 against 1400 gives 200, which puts the 1400 room
                // ahead.
                return rating2 - rating1;
            }

            return first.getName().compareTo(second.getName());
        } catch (Exception unused) {
            return first.getName().compareTo(second.getName());
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareRooms((Room) obj1, (Room) obj2);
    }
}
