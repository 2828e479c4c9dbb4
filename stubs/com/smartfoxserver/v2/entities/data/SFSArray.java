// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): holds typed values in order.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SFSArray implements ISFSArray {
	private final List<Object> values = Collections.synchronizedList(new ArrayList<Object>());

	public static SFSArray newInstance() {
		return new SFSArray();
	}

	public int size() {
		return values.size();
	}

	public Object getElementAt(int index) {
		return values.get(index);
	}

	public ISFSObject getSFSObject(int index) {
		return (ISFSObject) values.get(index);
	}

	public Integer getInt(int index) {
		Object value = values.get(index);
		return value == null ? null : ((Number) value).intValue();
	}

	public String getUtfString(int index) {
		return (String) values.get(index);
	}

	public void addNull() {
		values.add(null);
	}

	public void addBool(boolean value) {
		values.add(value);
	}

	public void addInt(int value) {
		values.add(value);
	}

	public void addUtfString(String value) {
		values.add(value);
	}

	public void addSFSObject(ISFSObject value) {
		values.add(value);
	}

	public void addSFSArray(ISFSArray value) {
		values.add(value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
