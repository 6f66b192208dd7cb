package com.altarix.CustomFields;

/**
 * Filters for CustomFields.getFields; both start empty, which getFields treats as no filter.
 */
public class CustomFieldSearchParams {
    private String customFieldType = "";

    private String typeID = "";

    public String getCustomFieldType() {
        return customFieldType;
    }

    public void setCustomFieldType(String customFieldType) {
        this.customFieldType = customFieldType;
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }
}
