package com.altarix.Assets;

import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;

import java.io.Serializable;

/**
 * A place assets are kept at, optionally on a customer's site. The id is the location's tmpID.
 */
public class AssetLocation implements Serializable {
	private String id;
	private String name;
	private String barcode = "";
	private Customer customer;
	private Site site;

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

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}
}
