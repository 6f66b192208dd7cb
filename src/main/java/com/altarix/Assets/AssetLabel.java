package com.altarix.Assets;

/**
 * The caption and default value the server gives one of the standard asset fields.
 */
public class AssetLabel {
	private String fieldID;
	private String label;
	private String defaultVal;

	public String getFieldID() {
		return fieldID;
	}

	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(String defaultVal) {
		this.defaultVal = defaultVal;
	}
}
