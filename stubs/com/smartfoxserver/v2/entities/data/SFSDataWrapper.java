// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): one stored value with its
// type tag, as returned by SFSObject.get(key).
package com.smartfoxserver.v2.entities.data;

public class SFSDataWrapper {
	private final SFSDataType typeId;
	private final Object object;

	public SFSDataWrapper(SFSDataType typeId, Object object) {
		this.typeId = typeId;
		this.object = object;
	}

	public SFSDataType getTypeId() {
		return typeId;
	}

	public Object getObject() {
		return object;
	}
}
