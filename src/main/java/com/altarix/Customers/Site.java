package com.altarix.Customers;

import java.io.Serializable;

/**
 * A customer site as held in the sites table; the id is the site's hrn. Serializable for the
 * "site" intent extra.
 */
public class Site implements Serializable {
    private String id;
    private String accountNo;
    private String name;
    private String addr1;
    private String addr2;
    private String addr3;
    private String addr4;
    private String postcode;
    private String contactName;
    private String contactPhone;
    private String contactEmail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr1() {
        return addr1;
    }

    public void setAddr1(String addr1) {
        this.addr1 = addr1;
    }

    public void setAddr2(String addr2) {
        this.addr2 = addr2;
    }

    public void setAddr3(String addr3) {
        this.addr3 = addr3;
    }

    public void setAddr4(String addr4) {
        this.addr4 = addr4;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }
}
