// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): the type tags of the values
// an SFSObject/SFSArray holds.
package com.smartfoxserver.v2.entities.data;

public enum SFSDataType {
	NULL, BOOL, BYTE, SHORT, INT, LONG, DOUBLE, UTF_STRING, BYTE_ARRAY, INT_ARRAY, UTF_STRING_ARRAY, SFS_ARRAY, SFS_OBJECT;

	/** Tag of a stored value. */
	static SFSDataType of(Object value) {
		if (value == null) return NULL;
		if (value instanceof Boolean) return BOOL;
		if (value instanceof Byte) return BYTE;
		if (value instanceof Short) return SHORT;
		if (value instanceof Integer) return INT;
		if (value instanceof Long) return LONG;
		if (value instanceof Double) return DOUBLE;
		if (value instanceof String) return UTF_STRING;
		if (value instanceof byte[]) return BYTE_ARRAY;
		if (value instanceof ISFSArray) return SFS_ARRAY;
		if (value instanceof ISFSObject) return SFS_OBJECT;
		return NULL;
	}
}
