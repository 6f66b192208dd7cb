package com.altarix.CustomFields;

/**
 * One custom field definition (custom_fields) or stored value (custom_data). ControlFactory picks the
 * control by shortName; items holds the choices of a list control.
 */
public class CustomField {
    private String dbID;
    private String controlType;
    private String label;
    private String tag;
    private String defaultVal;
    private String items;
    private String shortName;
    private String jobTypeID;

    public String getDbID() {
        return dbID;
    }

    public void setDbID(String dbID) {
        this.dbID = dbID;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(String defaultVal) {
        this.defaultVal = defaultVal;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getJobTypeID() {
        return jobTypeID;
    }

    public void setJobTypeID(String jobTypeID) {
        this.jobTypeID = jobTypeID;
    }
}
