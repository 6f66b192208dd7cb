/*
 * Callback pair for HTTP work: result text tagged with its action, or an error given as a result
 * code string.
 */
package com.altarix;

public interface HttpCallback {

    public void processHttp(String action,String result);
    public void httpError(String resultCode);

}
