package com.altarix.BluetoothSignature;

/**
 * What BLECentralHelper reports to the screen that connected to a signature peripheral, on top of
 * the message and error events of BLEChatEvents.
 */
public interface BLECentralChatEvents extends BLEChatEvents {

    //connection events
    public void onConnect();
    public void onDisconnect();
    public void onRfcommConnect();

    //status is BluetoothGatt.GATT_SUCCESS or 1
    public void onMtuChanged(int status, int mtu);

    //progress of a message sent in packets
    public void onProgressStart(int totalPackets);
    public void onProgressUpdate(int step);
    public void onProgressComplete();
}
