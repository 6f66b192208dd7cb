package com.altarix.Assets;

import java.io.Serializable;

/**
 * An asset type (category). The blank first entry of AssetTypes.getAssetTypes() keeps the empty
 * id and name.
 */
public class AssetType implements Serializable {
	private String id = "";
	private String name = "";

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
}
