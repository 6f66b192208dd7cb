package com.altarix.Assets;

/**
 * A form linked to an asset type: form id and form name.
 */
public class Form {
	private String id;
	private String name;

	public Form(String id, String name) {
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
