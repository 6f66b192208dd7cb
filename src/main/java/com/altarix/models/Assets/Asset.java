/*
 * Carries one asset's values as plain fields with getters and setters, none of which check or
 * convert what they store. Most values stay as text, including dates, prices and the checked-out
 * flag. Only categoryID and assetQuantity are ints, and they read 0 until set. The location,
 * status and type objects and the custom field map are held by reference. Because the whole object
 * is serialized, AssetLocation and AssetType must be serializable, as AssetStatus is, or writing
 * an Asset fails with NotSerializableException.
 */
package com.altarix.models.Assets;

import com.altarix.Assets.AssetLocation;
import com.altarix.Assets.AssetType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An asset as read from the assets table (Assets.getAssets/getAsset/getByBarcode). Dates and most
 * numbers are kept as the text the table holds. Serializable for the "asset" intent extra.
 */
public class Asset implements Serializable {
	/**
	 * Kept apart from externalID, assetCode and tmpID; nothing here keeps them in step.
	 */
	private String assetID;
	private String externalID;
	private String assetCode;
	private String assetName;
	private String assetDescription;
	private String serialNo;
	private String make;
	private String model;
	private String barcode;
	/**
	 * Plain-text location, separate from the assetLocation object below. Setting one leaves the
	 * other as it was.
	 */
	private String location;
	private String tags;
	private String datePurchased;
	private String createdBy;
	private String createdOn;
	private String lastModifiedOn;
	private String lastModifiedBy;
	private int categoryID;
	private String installDate;
	private String decommissionDate;
	private String warrantyStartDate;
	private String warrantyEndDate;
	private String labourWarrantyStartDate;
	private String labourWarrantyEndDate;
	private int assetQuantity;
	/**
	 * Text, not a number: no parsing or rounding happens here. A caller doing arithmetic must
	 * parse it and handle text that is not a number.
	 */
	private String price;
	/**
	 * A flag kept as the text it arrived as, so callers compare strings rather than test a
	 * boolean.
	 */
	private String isCheckedOut;
	private String dueDate;
	private String conditionID;
	private String lastServiceDate;
	/**
	 * servicePeriodType and servicePeriod are stored separately; nothing here combines them or
	 * checks that both are set.
	 */
	private String servicePeriodType;
	private String servicePeriod;
	/**
	 * Like price, this is kept as unchecked text.
	 */
	private String decommissionPrice;
	private String tmpID;
	private AssetLocation assetLocation;
	private AssetStatus assetStatus;
	private AssetType assetType;
	/**
	 * Null until setCustomFieldData is called.
	 */
	private HashMap<String, String> customFieldData;

	public String getAssetID() {
		return assetID;
	}

	public void setAssetID(String assetID) {
		this.assetID = assetID;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public void setAssetCode(String assetCode) {
		this.assetCode = assetCode;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetDescription() {
		return assetDescription;
	}

	public void setAssetDescription(String assetDescription) {
		this.assetDescription = assetDescription;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDatePurchased() {
		return datePurchased;
	}

	public void setDatePurchased(String datePurchased) {
		this.datePurchased = datePurchased;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public void setLastModifiedOn(String lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public String getInstallDate() {
		return installDate;
	}

	public void setInstallDate(String installDate) {
		this.installDate = installDate;
	}

	public String getDecommissionDate() {
		return decommissionDate;
	}

	public void setDecommissionDate(String decommissionDate) {
		this.decommissionDate = decommissionDate;
	}

	public String getWarrantyStartDate() {
		return warrantyStartDate;
	}

	public void setWarrantyStartDate(String warrantyStartDate) {
		this.warrantyStartDate = warrantyStartDate;
	}

	public String getWarrantyEndDate() {
		return warrantyEndDate;
	}

	public void setWarrantyEndDate(String warrantyEndDate) {
		this.warrantyEndDate = warrantyEndDate;
	}

	public String getLabourWarrantyStartDate() {
		return labourWarrantyStartDate;
	}

	public void setLabourWarrantyStartDate(String labourWarrantyStartDate) {
		this.labourWarrantyStartDate = labourWarrantyStartDate;
	}

	public String getLabourWarrantyEndDate() {
		return labourWarrantyEndDate;
	}

	public void setLabourWarrantyEndDate(String labourWarrantyEndDate) {
		this.labourWarrantyEndDate = labourWarrantyEndDate;
	}

	public int getAssetQuantity() {
		return assetQuantity;
	}

	/**
	 * No range check: zero or a negative count is stored as given.
	 */
	public void setAssetQuantity(int assetQuantity) {
		this.assetQuantity = assetQuantity;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getIsCheckedOut() {
		return isCheckedOut;
	}

	public void setIsCheckedOut(String isCheckedOut) {
		this.isCheckedOut = isCheckedOut;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getConditionID() {
		return conditionID;
	}

	public void setConditionID(String conditionID) {
		this.conditionID = conditionID;
	}

	public String getLastServiceDate() {
		return lastServiceDate;
	}

	public void setLastServiceDate(String lastServiceDate) {
		this.lastServiceDate = lastServiceDate;
	}

	public String getServicePeriodType() {
		return servicePeriodType;
	}

	public void setServicePeriodType(String servicePeriodType) {
		this.servicePeriodType = servicePeriodType;
	}

	public String getServicePeriod() {
		return servicePeriod;
	}

	public void setServicePeriod(String servicePeriod) {
		this.servicePeriod = servicePeriod;
	}

	public String getDecommissionPrice() {
		return decommissionPrice;
	}

	public void setDecommissionPrice(String decommissionPrice) {
		this.decommissionPrice = decommissionPrice;
	}

	public String getTmpID() {
		return tmpID;
	}

	/**
	 * Any text is accepted; nothing here generates or checks the value.
	 */
	public void setTmpID(String tmpID) {
		this.tmpID = tmpID;
	}

	public AssetLocation getAssetLocation() {
		return assetLocation;
	}

	/**
	 * Stores the object reference itself, so changes made to it through another holder show up
	 * here.
	 */
	public void setAssetLocation(AssetLocation assetLocation) {
		this.assetLocation = assetLocation;
	}

	public AssetStatus getAssetStatus() {
		return assetStatus;
	}

	public void setAssetStatus(AssetStatus assetStatus) {
		this.assetStatus = assetStatus;
	}

	public AssetType getAssetType() {
		return assetType;
	}

	public void setAssetType(AssetType assetType) {
		this.assetType = assetType;
	}

	/**
	 * Stores the caller's map itself, so later changes to that map show up in this Asset and in
	 * anything serialized from it afterwards.
	 */
	public void setCustomFieldData(HashMap<String, String> customFieldData) {
		this.customFieldData = customFieldData;
	}
}
