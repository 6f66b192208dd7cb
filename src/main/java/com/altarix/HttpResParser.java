/*
 * Splits a response string on "\n" and hands out its lines one at a time through a cursor that
 * callers can move back. Example: "a\nb" returns "a", then "b", then null.
 */
package com.altarix;

public class HttpResParser {
    private int currentIndex;
    private String [] httpRes;
    
    public HttpResParser () {
        currentIndex = 0;
        httpRes = new String[0];
    }
    public HttpResParser (String s) {
        currentIndex = 0;
        httpRes = new String[0];
        init(s);
    }
    public void init (String s) {
        // String.split drops trailing empty strings, and any "\r" stays at the end of its line. An
        // empty string gives one empty line.
        httpRes = s.split("\n");
        currentIndex = 0;
    }
    //Fetch the next line of the HTTP response. Return null if the end has been reached.
    public String getNextLine () {
        String ret = null;
        if (httpRes.length > 0) {
            if (currentIndex <= httpRes.length) {
                try {
                    // At the end, currentIndex++ runs before the bounds check fails. The index
                    // therefore ends at length+1, and later calls return null without moving it.
                    ret = httpRes[currentIndex++].toString();
                } catch (ArrayIndexOutOfBoundsException e) {
                    ret = null;
                }
            }
        } 
        return ret;
    }
    public int getSize () {
        return httpRes.length;
    }
    public void rewind (int n) {
        // No bounds check is done; callers must not rewind past the start.
        currentIndex -= n;
    }
    public int getCurrentIdx(){
        return currentIndex;
    }
    public void setSize (int n) {
        // Replaces the lines with n null entries and does not reset currentIndex.
        httpRes = new String[n];
    }
}
