package com.altarix.Assets;

/**
 * A condition code an asset is checked in or out with, e.g. "2" Good.
 */
public class Condition {
	private String id;
	private String name;

	public Condition(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
