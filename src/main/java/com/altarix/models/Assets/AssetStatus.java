package com.altarix.models.Assets;

import java.io.Serializable;

/**
 * A status an asset of a given type can have, with its display colour.
 */
public class AssetStatus implements Serializable {
	private String id;
	private String name;
	private String colour;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColour() {
		return colour;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}
}
