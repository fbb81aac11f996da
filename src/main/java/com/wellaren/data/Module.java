/*
 * Immutable holder of one module's Guid string from the data file.
 */
package com.wellaren.data;

public class Module {

	private final String guid;

	public Module(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}
}
