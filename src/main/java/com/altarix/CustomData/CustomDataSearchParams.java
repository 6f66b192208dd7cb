/*
 * Holds the two optional filters for CustomData.getData; an empty string means no filter.
 */
package com.altarix.CustomData;

public class CustomDataSearchParams {
    private String customFieldType="";

    private String entryID ="";

    public String getCustomFieldType() {
        return customFieldType;
    }

    public void setCustomFieldType(String customFieldType) {
        this.customFieldType = customFieldType;
    }

    public String getEntryID() {
        // A null entryID is read back as "", so getData then skips that filter.
        return (entryID==null)?"":entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }
}
