/*
 * Listener contract for chat traffic: incoming messages and raw data, stream results as
 * SENT_SUCCEED or SENT_FAILED, errors and info text.
 */
package com.altarix.BluetoothSignature;

public interface BLEChatEvents {

    public static final int SENT_SUCCEED = 0;
    public static final int SENT_FAILED = 1;

    public void onMessage(String message);
    public void onData(byte[] bytes);

    //LE buffer status events
    public void onDataStream(byte[] bytes);
    public void onStreamSent(int result);

    public void onConnectionError(String message);

    public void onInfo(String info);
}
