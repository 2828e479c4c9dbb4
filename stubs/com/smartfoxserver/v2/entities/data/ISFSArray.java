// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): an ordered list of typed
// values.
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
	int size();
	Object getElementAt(int index);
	ISFSObject getSFSObject(int index);
	Integer getInt(int index);
	String getUtfString(int index);

	void addNull();
	void addBool(boolean value);
	void addInt(int value);
	void addUtfString(String value);
	void addSFSObject(ISFSObject value);
	void addSFSArray(ISFSArray value);
}
