/*
 * Exercises the BLECentralHelper singleton on Robolectric's Bluetooth shadows. findThePad enables
 * the adapter and LE support, initialises the helper and feeds the scanner two advertisements.
 * connect builds a peripheral with the signature service and lets the helper open a GATT to it. It
 * then wraps the helper's own GATT callback so that every descriptor and characteristic write is
 * recorded before being forwarded. The helper's send queue runs on the main looper, so runQueue
 * advances time in 500 ms steps. Assertions read the chat events and the written bytes in order.
 */
package com.altarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.altarix.BluetoothSignature.BLECentralChatEvents;
import com.altarix.BluetoothSignature.BLECentralHelper;
import com.altarix.BluetoothSignature.BLEDiscoverCallback;
import com.altarix.BluetoothSignature.BTSignatureProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J34: scanning for, connecting to and talking with a signature peripheral on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BLECentralHelperTest {

    /** What the helper reports, one line per event. */
    private final List<String> events = new ArrayList<String>();
    /** Values written to the peripheral, in order. */
    private final List<byte[]> written = new ArrayList<byte[]>();

    /**
     * Only the events that tests assert on are recorded. Progress steps, data, streams and info
     * are dropped so that the event list stays short and exact.
     */
    private final BLECentralChatEvents chatEvents = new BLECentralChatEvents() {
        public void onConnect() { events.add("connect"); }
        public void onDisconnect() { events.add("disconnect"); }
        public void onRfcommConnect() { events.add("rfcomm"); }
        public void onMtuChanged(int status, int mtu) { events.add("mtu " + status + " " + mtu); }
        public void onProgressStart(int totalPackets) { events.add("start " + totalPackets); }
        public void onProgressUpdate(int step) { }
        public void onProgressComplete() { events.add("complete"); }
        public void onMessage(String message) { events.add("message " + message); }
        public void onData(byte[] bytes) { }
        public void onDataStream(byte[] bytes) { }
        public void onStreamSent(int result) { }
        public void onConnectionError(String message) { events.add("error " + message); }
        public void onInfo(String info) { }
    };

    /**
     * Builds a scan record made of a single advertising structure. It holds a length byte of 17
     * (one type byte plus 16 UUID bytes), the type byte 0x07 for a complete list of 128-bit
     * service UUIDs, and the UUID itself.
     */
    private static ScanResult advertising(BluetoothDevice device, UUID service) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Writing the low 64 bits and then the high 64 bits, both little-endian, reverses the
        // UUID's 16 bytes. That is the byte order ScanRecord parses service UUIDs from.
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ByteBuffer ad = ByteBuffer.allocate(18).put((byte) 17).put((byte) 0x07).put(uuid.array());
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -60, 0);
    }

    private static void runQueue(int ticks) {
        // Each tick runs whatever the helper has posted within the next 500 ms of clock time. The
        // tests count ticks; on a fresh link, one tick sends one packet.
        for (int i = 0; i < ticks; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
    /**
     * connect() fills gatt, peripheral, helperCallback and message, and replaces them on a
     * reconnect. helperCallback is kept so tests can deliver notifications straight to the helper.
     */
    private final BLECentralHelper helper = BLECentralHelper.getInstance();
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt peripheral;
    private BluetoothGattCallback helperCallback;
    private BluetoothGattCharacteristic message;

    /** Scans with the signature service filter among a pad and another device; returns the pad. */
    private BluetoothDevice findThePad() {
        // Before init, the adapter is enabled and LE support is reported to the helper.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        helper.init(app, new BLEDiscoverCallback() {
            public void onInitSuccess() { events.add("init"); }
            public void onInitFailure(String error) { events.add("init failed " + error); }
            public void onScanFailed(String error) { }
            public void onScanResult(BluetoothDevice device, int rssi) { found.add(device); }
        });

        BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        // This device advertises a random service UUID, so only the pad should pass the
        // signature-service filter; the test checks that exactly one device was found.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertising(ShadowBluetoothDevice.newInstance("00:11:22:33:AA:CC"), UUID.randomUUID()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertising(pad, BTSignatureProfile.SERVICE_UUID));
        helper.startScan();
        return pad;
    }

    /** Connects the helper to device, a peripheral with the signature service, and lets the queue set the link up. */
    private void connect(BluetoothDevice device) {
        // the peripheral: the signature service with its message characteristic (write, notify; 0x2902)
        BluetoothGattService service = new BluetoothGattService(BTSignatureProfile.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        message = new BluetoothGattCharacteristic(BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        message.addDescriptor(new BluetoothGattDescriptor(BTSignatureProfile.DESCRIPTOR_MESSAGE_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(message);

        helper.connect(app, device, chatEvents);
        // The shadow records each GATT opened on the device, and this one was just opened by the
        // helper.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        peripheral = shadowOf(gatt);
        // Notification on the message characteristic is allowed so the helper can enable it on the
        // discovered service.
        peripheral.addDiscoverableService(service);
        peripheral.allowCharacteristicNotification(message);
        helperCallback = peripheral.getGattCallback();
        // The wrapper copies each written value into written before the helper's callback runs, so
        // written keeps the order of the writes.
        peripheral.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { helperCallback.onConnectionStateChange(g, status, newState); }
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) { helperCallback.onMtuChanged(g, mtu, status); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { helperCallback.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                written.add(d.getValue());
                helperCallback.onDescriptorWrite(g, d, status);
            }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue());
                helperCallback.onCharacteristicWrite(g, c, status);
            }
        });
        // Reports the link as connected. The four ticks then carry out the helper's setup, which
        // in the first test yields the connect and MTU events and one write to the notification
        // descriptor.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        runQueue(4);
    }

    @Test
    public void findsConnectsSendsInPacketsAndReceivesAMessage() throws Exception {
        BluetoothDevice pad = findThePad();
        assertEquals(1, found.size());
        assertEquals(pad.getAddress(), found.get(0).getAddress());

        connect(found.get(0));
        // onMtuChanged is logged as status then MTU, so this is status 0 (GATT_SUCCESS) with an
        // MTU of 150.
        assertEquals("[init, connect, mtu 0 150]", events.toString());
        assertEquals(1, written.size());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written.get(0));

        // 300 bytes in packets of MTU-3 = 147: START, three packets, END
        StringBuilder text = new StringBuilder();
        // The 16-character piece is repeated 19 times, giving 304 characters, and the text is then
        // cut to exactly 300.
        while (text.length() < 300)
            text.append("signature-point;");
        String sent = text.substring(0, 300);
        written.clear();
        events.clear();
        // At 147 bytes per packet, the 300 bytes split into 147, 147 and 6. The START header
        // carries the packet count and the MTU.
        helper.send(sent);
        // Five writes are needed (START, three packets, END); eight ticks leave room for them.
        runQueue(8);
        assertEquals("[start 3, complete]", events.toString());
        assertEquals("START 3 150", new String(written.get(0)));
        assertEquals("END", new String(written.get(written.size() - 1)));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Joining the middle packets must give back the text exactly, with nothing lost, repeated
        // or reordered.
        for (byte[] packet : written.subList(1, written.size() - 1))
            data.write(packet);
        assertEquals(3, written.size() - 2);
        assertEquals(sent, data.toString());

        // raw bytes go out as they are
        written.clear();
        // A byte array is written as it is, without START or END framing, and is the last write.
        helper.send("OK".getBytes());
        runQueue(1);
        assertEquals("OK", new String(written.get(written.size() - 1)));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("error")));

        // the peripheral notifies a message
        message.setValue("signed");
        // The helper's callback is called the way the stack would call it on a notification. The
        // helper passes the message to the main thread, so the looper is idled before the check.
        helperCallback.onCharacteristicChanged(gatt, message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("message signed", events.get(events.size() - 1));

        // two notifications before the main thread hands them on: each message once, in order
        message.setValue("one");
        // Both notifications reuse one characteristic object. If the helper read the value only
        // when the main thread ran, both events would say "two".
        helperCallback.onCharacteristicChanged(gatt, message);
        message.setValue("two");
        helperCallback.onCharacteristicChanged(gatt, message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[message one, message two]", events.subList(events.size() - 2, events.size()).toString());

        // the peripheral hands over its address for RFCOMM: discovery ends before the socket connects
        BluetoothGattCharacteristic rfcomm = new BluetoothGattCharacteristic(BTSignatureProfile.CHARACTERISTIC_RFCOMM_TRANSFER_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rfcomm.setValue(pad.getAddress());
        // The RFCOMM characteristic is not part of the peripheral's service and reaches the helper
        // only through this callback. Its value, the pad's address, makes the helper start classic
        // discovery.
        helperCallback.onCharacteristicChanged(gatt, rfcomm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        // The ACTION_FOUND broadcast for the pad must end discovery before the helper reports the
        // RFCOMM connection.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());
        assertEquals("rfcomm", events.get(events.size() - 1));
    }

    /**
     * Decodes each written value with the default charset so that write sequences compare as
     * readable lists.
     */
    private static String text(List<byte[]> values) {
        List<String> out = new ArrayList<String>();
        for (byte[] v : values)
            out.add(new String(v));
        return out.toString();
    }

    @Test
    public void refusedWritesDisconnectsAndReconnectsLeaveOneCleanQueue() {
        BluetoothDevice pad = findThePad();
        connect(pad);

        // writes the stack refuses are dropped; the queue goes on with the next message
        peripheral.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        helper.send("refused");
        runQueue(3);
        peripheral.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        written.clear();
        helper.send("taken");
        runQueue(3);
        // "taken" fits in one packet. Nothing of "refused" appears, which shows the refused
        // message is not retried.
        assertEquals("[START 1 150, taken, END]", text(written));

        // packets still queued when the link is dropped for a new one are not sent on it
        helper.send("lost");
        written.clear();
        // A new device object with the same address; connect opens a fresh GATT on it and replaces
        // the recorded fields.
        BluetoothDevice again = ShadowBluetoothDevice.newInstance(pad.getAddress());
        connect(again);
        // Setup writes on the new link, such as the notification descriptor, may appear, but
        // "lost" must not.
        assertFalse(text(written), text(written).contains("lost"));

        // one queue runs on the new link: one packet per turn
        written.clear();
        helper.send("next");
        // A single tick yields a single START, so no leftover queue from the old link is writing
        // alongside the new one.
        runQueue(1);
        assertEquals("[START 1 150]", text(written));

        // the peripheral disconnects once the queue is empty: the queue stops polling
        runQueue(2);
        shadowOf(again).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        runQueue(1);
        written.clear();
        helper.send("after");
        // After the disconnect, three ticks must produce no writes for "after".
        runQueue(3);
        assertEquals("[]", text(written));
        assertTrue(events.contains("disconnect"));
    }
}
