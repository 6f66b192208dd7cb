package com.altarix.Assets;

/**
 * A service period unit such as "MONTH"; "" means none chosen.
 */
public class ServicePeriodType {
	private String type;

	public ServicePeriodType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
