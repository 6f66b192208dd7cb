package com.altarix.Assets;

import java.io.Serializable;

/**
 * Filters for Assets.getAssets: "" text and type "-1" mean no filter, a null location too.
 */
public class AssetSearchParams implements Serializable {
	private String searchText = "";
	private String assetType = "-1";
	private AssetLocation assetLocation;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public AssetLocation getAssetLocation() {
		return assetLocation;
	}

	public void setAssetLocation(AssetLocation assetLocation) {
		this.assetLocation = assetLocation;
	}
}
