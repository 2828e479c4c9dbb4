/*
 * Static room helpers: a case-insensitive variable lookup that returns null when absent, and a
 * test for an id inside the integer array stored under variable b.
 */
package app.game2;

import welvedor.client.entities.Room;

public  abstract class RoomVariables {
	public static Object getRoomVariable(Room room, String var){
		for (int i=0; i<room.getVariables().size(); i++){
			if(room.getVariables().get(i).getName().equalsIgnoreCase(var))
				return room.getVariables().get(i).getValue();
		}
		return null;
	}

	public static boolean containsUser(int myId, Room room) {
		return room.containsVariable ("b")&&(room.getVariable("b").getSFSObjectValue().getIntArray("b").contains(myId));
	}
}
