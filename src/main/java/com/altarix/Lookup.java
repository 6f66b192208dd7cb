/*
 * Holds four string settings of a lookup: its id, delimiter, enclosure and live-search value.
 * toString joins them with colons in that order.
 */
package com.altarix;

public class Lookup {

    private String delim;
    private String enclosure;
    private String liveSrch;
    private String lookupID;

    public String getLookupID() {
        return lookupID;
    }
    public void setLookupID(String lookupid) {
        this.lookupID = lookupid;
    }


    public String getDelim() {
        return delim;
    }
    public void setDelim(String delim) {
        this.delim = delim;
    }

    public String getEnclosure() {
        return enclosure;
    }
    public void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null", e.g. id "7" and delimiter "," with nothing
        // else set give "7:,:null:null".
        StringBuffer b = new StringBuffer();

        b.append(lookupID);
        b.append(":");
        b.append(delim);
        b.append(":");
        b.append(enclosure);
        b.append(":");
        b.append(liveSrch);

        return b.toString();
    }

    public String getLiveSrch() {
        return liveSrch;
    }

    public void setLiveSrch(String liveSrch) {
        this.liveSrch = liveSrch;
    }
}
