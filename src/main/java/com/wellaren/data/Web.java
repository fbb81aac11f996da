package com.wellaren.data;

/** A module's page: Type "Link" has a URL as Data, any other type HTML. */
public class Web {

	private final String type;
	private final String data;

	public Web(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
