// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): holds typed values under
// string keys. Reading a missing key as a number or boolean throws; as an object it gives null.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SFSObject implements ISFSObject {
	private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	public static SFSObject newInstance() {
		return new SFSObject();
	}

	private void put(String key, Object value) {
		if (key == null)
			throw new IllegalArgumentException("SFSObject key is null");
		values.put(key, value);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public SFSDataWrapper get(String key) {
		if (!values.containsKey(key))
			return null;
		Object value = values.get(key);
		return new SFSDataWrapper(SFSDataType.of(value), value);
	}

	public Object getClass(String key) {
		return values.get(key);
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	public int size() {
		return values.size();
	}

	public boolean isNull(String key) {
		return values.get(key) == null;
	}

	/**
	 * SmartFoxServer's own getters such as getBool and getInt return boxed types, so a missing key
	 * gives null there instead of an exception.
	 */
	public boolean getBool(String key) {
		return (Boolean) values.get(key);
	}

	public byte getByte(String key) {
		return ((Number) values.get(key)).byteValue();
	}

	public short getShort(String key) {
		return ((Number) values.get(key)).shortValue();
	}

	public int getInt(String key) {
		// bytes and shorts widen to int like any Java number; a missing key throws
		return ((Number) values.get(key)).intValue();
	}

	public long getLong(String key) {
		return ((Number) values.get(key)).longValue();
	}

	public String getUtfString(String key) {
		return (String) values.get(key);
	}

	public byte[] getByteArray(String key) {
		return (byte[]) values.get(key);
	}

	@SuppressWarnings("unchecked")
	public Collection<Integer> getIntArray(String key) {
		return (Collection<Integer>) values.get(key);
	}

	@SuppressWarnings("unchecked")
	public Collection<String> getUtfStringArray(String key) {
		return (Collection<String>) values.get(key);
	}

	public ISFSArray getSFSArray(String key) {
		return (ISFSArray) values.get(key);
	}

	public ISFSObject getSFSObject(String key) {
		return (ISFSObject) values.get(key);
	}

	public void putNull(String key) {
		put(key, null);
	}

	public void putBool(String key, boolean value) {
		put(key, value);
	}

	public void putByte(String key, byte value) {
		put(key, value);
	}

	public void putShort(String key, short value) {
		put(key, value);
	}

	public void putInt(String key, int value) {
		put(key, value);
	}

	public void putLong(String key, long value) {
		put(key, value);
	}

	public void putUtfString(String key, String value) {
		put(key, value);
	}

	public void putByteArray(String key, byte[] value) {
		put(key, value);
	}

	public void putIntArray(String key, Collection<Integer> value) {
		put(key, new ArrayList<Integer>(value));
	}

	public void putUtfStringArray(String key, Collection<String> value) {
		put(key, new ArrayList<String>(value));
	}

	public void putSFSArray(String key, ISFSArray value) {
		put(key, value);
	}

	public void putSFSObject(String key, ISFSObject value) {
		put(key, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
