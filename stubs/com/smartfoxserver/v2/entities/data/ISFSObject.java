// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): a map of typed values
// addressed by string keys.
package com.smartfoxserver.v2.entities.data;

import java.util.Collection;
import java.util.Set;

public interface ISFSObject {
	boolean containsKey(String key);
	SFSDataWrapper get(String key);
	/** The stored value as it is (e.g. a byte[]), or null. */
	Object getClass(String key);
	Set<String> getKeys();
	int size();
	boolean isNull(String key);

	boolean getBool(String key);
	byte getByte(String key);
	short getShort(String key);
	int getInt(String key);
	long getLong(String key);
	String getUtfString(String key);
	byte[] getByteArray(String key);
	Collection<Integer> getIntArray(String key);
	Collection<String> getUtfStringArray(String key);
	ISFSArray getSFSArray(String key);
	ISFSObject getSFSObject(String key);

	void putNull(String key);
	void putBool(String key, boolean value);
	void putByte(String key, byte value);
	void putShort(String key, short value);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putUtfString(String key, String value);
	void putByteArray(String key, byte[] value);
	void putIntArray(String key, Collection<Integer> value);
	void putUtfStringArray(String key, Collection<String> value);
	void putSFSArray(String key, ISFSArray value);
	void putSFSObject(String key, ISFSObject value);
}
