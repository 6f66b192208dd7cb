/*
 * Receives the init outcome, scan failures and each found device with its signal strength.
 */
package com.altarix.BluetoothSignature;

import android.bluetooth.BluetoothDevice;

public interface BLEDiscoverCallback {

    void onInitSuccess();

    void onInitFailure(String error);

    void onScanFailed(String error);

    void onScanResult(BluetoothDevice device, int rssi);
}
