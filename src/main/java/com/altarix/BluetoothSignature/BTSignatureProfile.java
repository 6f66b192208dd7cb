package com.altarix.BluetoothSignature;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * The GATT profile of the Bluetooth signature peripheral, and readable names for the status and
 * state codes BLECentralHelper logs.
 */
public class BTSignatureProfile {

    /** The service the peripheral advertises; scans filter on it. */
    public static final UUID SERVICE_UUID = UUID.fromString("9fe4aead-e9fa-4a1b-b9db-9ac43cbeb349");
    /** Text messages both ways (write, notify). */
    public static final UUID CHARACTERISTIC_MESSAGE_UUID = UUID.fromString("be900504-0ec5-4994-b30d-97369afa3707");
    /** Notifies the Bluetooth address to open an RFCOMM socket to. */
    public static final UUID CHARACTERISTIC_RFCOMM_TRANSFER_UUID = UUID.fromString("c1c780e7-0dcd-4742-b13c-491a2fe36610");
    /** Data sent in packets over BLE. */
    public static final UUID CHARACTERISTIC_BLE_TRANSFER_UUID = UUID.fromString("afc099e8-9152-41e8-823e-e34619291520");
    /** The standard Client Characteristic Configuration descriptor (0x2902) of the message characteristic. */
    public static final UUID DESCRIPTOR_MESSAGE_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static String getStatusDescription(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "Success";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "Read not permitted";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "Write not permitted";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "Insufficient authentication";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "Request not supported";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "Invalid offset";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "Invalid attribute length";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "Insufficient encryption";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "Connection congested";
            case BluetoothGatt.GATT_FAILURE:
                return "Failure";
            default:
                return "Unknown status " + status;
        }
    }

    public static String getStateDescription(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown state " + state;
        }
    }
}
