package com.altarix.Assets;

/**
 * Filters for AssetLocations.search: "" text and null ids mean no filter.
 */
public class AssetLocationSearchParams {
	private String customerID;
	private String siteID;
	private String searchText = "";

	public String getCustomerID() {
		return customerID;
	}

	public String getSiteID() {
		return siteID;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
}
