/*
 * Acts as a Bluetooth LE central: checks adapter support, scans for peripherals advertising the
 * signature service, connects over GATT and exchanges text. GATT operations go through mQueue,
 * which a Handler loop polls every 500 ms, issuing one request whenever mQueueInProgress is false;
 * GATT callbacks clear that flag. A connection proceeds from an MTU request, to service discovery
 * started in onMtuChanged, to enabling notifications on the message characteristic. Outgoing text
 * is cut into MTU-sized chunks framed by START and END writes. Notifications reach the chat
 * listener through mHandler or, for the RFCOMM transfer characteristic, trigger classic discovery
 * and an RFCOMM socket.
 */
package com.altarix.BluetoothSignature;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BLECentralHelper {

    private static final String TAG = "BLECentralHelper";
    private static final String NAME_SECURE = "BluetoothLEChatSecure";
    private static final String NAME_INSECURE = "BluetoothLEChatInsecure";

    // Unique UUID for this application
    private static final UUID MY_UUID_SECURE =
            UUID.fromString("caa8f277-6b87-49fb-a11b-ab9c9dacbd44");
    /**
     * Service record UUID used when opening the insecure RFCOMM socket; the remote device has to
     * listen on the same UUID for the connect to succeed.
     */
    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("83769a57-e930-4496-8ece-fec16420c77c");

    //Privates
    private static BLECentralHelper instance = new BLECentralHelper();
    /**
     * Set by init and used later to register mReceiver, so init must run before an RFCOMM transfer
     * notification arrives.
     */
    private Context mContext;
    private BLEDiscoverCallback mBleDiscoveryCallback;
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to start sending notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Listener callbacks are posted here so they run on the thread that created this helper, not
     * on the thread delivering GATT callbacks.
     */
    private Handler mHandler = new Handler();
    private BLECentralChatEvents  mBleChatEvents;
    private BluetoothGatt mConnectedGatt;
    /**
     * Message characteristic, set by the send methods; it is the target of every queued write and
     * is what disconnect uses to turn notifications off.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * writeValue adds a chunk and writeNextValueFromQueue polls it straight away, so an entry sits
     * here only between those two calls.
     */
    private Queue writeQueue = new LinkedList();
    private boolean isWriting;

    /**
     * Private so that getInstance is the only way to get the helper; all callers share one
     * connection, queue and set of listeners.
     */
    private BLECentralHelper() {

    }

    public static BLECentralHelper getInstance() {
        if (instance == null) {
            synchronized (BLECentralHelper.class) {
                if (instance == null) {
                    instance = new BLECentralHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Stores the context and listener, then reports exactly one of onInitSuccess or onInitFailure.
     * The listener must be non-null because even a null context is reported through it. startScan,
     * stopScan and connect2RfcommSocket rely on the adapter and context set here.
     */
    public void init(@NonNull Context context, BLEDiscoverCallback listener) {
        mContext = context;
        mBleDiscoveryCallback = listener;

        if (context == null) {
            mBleDiscoveryCallback.onInitFailure("Invalid Context!");
            return;
        }
        // Bluetooth must be available and enabled before LE support is checked.
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A disabled adapter is reported with the same message as a missing one.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mBleDiscoveryCallback.onInitFailure("Bluetooth not supported in this device!!");
            return;
        }
        if (!context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mBleDiscoveryCallback.onInitFailure("Bluetooth LE is not supported in this devices!!");
            return;
        }

        mBleDiscoveryCallback.onInitSuccess();
    }


    /**
     * Drives only the request queue, separate from mHandler, so stopQueue can drop all pending
     * polls without affecting listener callbacks.
     */
    Handler handler = new Handler();
    /**
     * True from the moment a request is issued until the callback that completes it;
     * onCharacteristicWrite, onMtuChanged and onCharacteristicChanged clear it, as does a failed
     * start or disconnect.
     */
    private boolean mQueueInProgress;
    /**
     * One request at most per tick, so a message of 10 chunks plus START and END needs at least 12
     * ticks, about 6 s.
     */
    private static final long QUEUE_PROCESSING_DELAY = 500;

    /**
     * Starts a self-rescheduling runnable that, every 500 ms, either waits, idles on an empty
     * queue, or issues the next request.
     */
    public void initQueue() {
        pauseQueue = false;
        // Removing earlier callbacks first keeps a single polling loop when this is called again
        // on a reconnection.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v("TAG", "mQueue running......");
                // A request is still awaiting its callback; check again on the next tick.
                if (mQueueInProgress) {
                    handler.postDelayed(this, QUEUE_PROCESSING_DELAY);
                    return;
                }

                if (mQueue == null || mQueue.isEmpty()) {
                    mQueueInProgress = false;
                    handler.postDelayed(this, QUEUE_PROCESSING_DELAY);
                    return;
                }

                // poll removes the head, so requests run in the order they were added.
                final Request request = mQueue != null ? mQueue.poll() : null;
                // Set before the request is issued so the completing callback's reset comes after
                // this assignment, not before.
                mQueueInProgress = true;

                switch (request.type) {
                    case READ:
                        Log.v("QUEUE", "readCharacteristic");
                        // A false return means no callback will follow, so the flag is cleared
                        // here to let the next request go.
                        if (!readCharacteristic(request.characteristic))
                            mQueueInProgress = false;
                        break;
                    case WRITE:
                        Log.v("QUEUE", "writeCharacteristic: " + new String(request.value));
                        BluetoothGattCharacteristic characteristic = request.characteristic;
                        // All write requests share one characteristic object, so each request's
                        // bytes are set on it only when that request is dequeued.
                        characteristic.setValue(request.value);
                        if (!writeCharacteristic(characteristic))
                            mQueueInProgress = false;
                        break;
                    // onDescriptorWrite never touches the flag, so it is cleared here right after
                    // the descriptor write is started.
                    case ENABLE_NOTIFICATIONS:
                        Log.v("QUEUE", "enableNotifications: ");
                        enableNotifications(request.characteristic);
                        mQueueInProgress = false;
                        break;
                    case ENABLE_INDICATIONS:
                        break;
                    case MTU_CHANGED:
                        Log.v("QUEUE", "requestMTUChange: ");
                        // Completion arrives in onMtuChanged; an MTU of 150 later gives 147-byte
                        // chunks in breakPackets.
                        requestMTUChange(150);
                        break;
                    default:
                        break;
                }

                // stopQueue sets pauseQueue, so the loop ends after the current tick.
                if (!pauseQueue)
                    handler.postDelayed(this, QUEUE_PROCESSING_DELAY);
            }
        }, QUEUE_PROCESSING_DELAY);

    }

    /**
     * Stops polling; requests still in mQueue stay there and a later initQueue resumes them.
     */
    public void stopQueue() {
        pauseQueue = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * FIFO of pending GATT operations, filled by connection callbacks and the send path and polled
     * by the initQueue runnable.
     */
    private LinkedList<Request> mQueue = new LinkedList<Request>();
    private boolean pauseQueue;

    /**
     * Immutable description of one queued GATT operation; built only through the static factory
     * methods.
     */
    protected static final class Request {
        private enum Type {WRITE, READ, ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS, MTU_CHANGED}

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        /**
         * Used for operations that carry no data, so value is null.
         */
        private Request(@NonNull Type type, @Nullable BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = null;
        }

        private Request(@NonNull Type type, @NonNull BluetoothGattCharacteristic characteristic, @Nullable byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newReadRequest(@NonNull final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic);
        }

        public static Request newWriteRequest(@NonNull final BluetoothGattCharacteristic characteristic, @Nullable final byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }

        public static Request newEnableNotificationsRequest(@NonNull final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic);
        }

        public static Request newEnableIndicationsRequest(@NonNull final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic);
        }

        /**
         * Carries no characteristic; the size is chosen when the request is dequeued.
         */
        public static Request newMTUChangeRequest() {
            return new Request(Type.MTU_CHANGED, null);
        }

    }

    /**
     * Sends request to change connection MTU.
     *
     * @param requiredMTU suggested MTU value.
     */
    @CallSuper
    protected final void requestMTUChange(final int requiredMTU) {
        // Result arrives in onMtuChanged, which clears the queue flag and begins service
        // discovery.
        mConnectedGatt.requestMtu(requiredMTU);
    }

    /**
     * Returns false without issuing anything when there is no connection, no characteristic, or no
     * READ property; on true the value arrives in onCharacteristicRead.
     */
    protected final boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mConnectedGatt == null || characteristic == null)
            return false;

        // Check characteristic property
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        Log.v("BLECentralHelper", "Reading characteristic " + characteristic.getUuid());
        Log.d("BLECentralHelper", "gatt.readCharacteristic(" + characteristic.getUuid() + ")");
        return mConnectedGatt.readCharacteristic(characteristic);
    }


    protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mConnectedGatt == null || characteristic == null) {
            return false;
        }

        // Check characteristic property
        final int properties = characteristic.getProperties();
        // The two property flags are distinct single bits, so their sum equals a bitwise OR: 0x08
        // + 0x04 = 0x0C, accepting either write kind.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0)
            return false;

        Log.d("BLECentralHelper", "gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
        return mConnectedGatt.writeCharacteristic(characteristic);
    }

    /**
     * Works in two steps: local registration so the stack delivers notifications to
     * onCharacteristicChanged, then a descriptor write so the peripheral sends them. Returns false
     * when the descriptor is absent, even though local registration has already happened.
     */
    protected final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        if (mConnectedGatt == null || characteristic == null)
            return false;

        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        Log.d("BLECentralHelper", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
        mConnectedGatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Log.v("BLECentralHelper", "Enabling notifications for " + characteristic.getUuid());
            Log.d("BLECentralHelper", "gatt.writeDescriptor(" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", value=0x01-00)");
            return mConnectedGatt.writeDescriptor(descriptor);
        }
        return false;
    }

    //Scan call back
    private ScanCallback mScanCallback = new ScanCallback() {

        // Each single result is forwarded through processResult.
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult");

            processResult(result);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        // Failures are only logged; the discovery listener's onScanFailed is not called here.
        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "LE Scan Failed: " + errorCode);
        }

        // Passes the device and its RSSI to the discovery listener set in init.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void processResult(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            Log.i(TAG, "New LE Device: " + device.getName() + " @ " + result.getRssi());
            mBleDiscoveryCallback.onScanResult(device, result.getRssi());
        }

    };

    /**
     * Only advertisements carrying the signature service UUID are reported; the adapter from init
     * must be present.
     */
    public void startScan() {
        //Build Filter
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BTSignatureProfile.SERVICE_UUID))
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();
        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
    }

    /**
     * Must be given the same callback instance that startScan registered.
     */
    public void stopScan() {
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
    }


    /**
     * Any existing connection is torn down first. autoConnect is false, so this is a direct
     * attempt; on M and later the LE transport is requested for dual-mode devices. Progress
     * arrives in mGattCallback.
     */
    public void connect(final Context context, @NonNull final BluetoothDevice device, BLECentralChatEvents chatEvents) {
        this.mBleChatEvents = chatEvents;
        if (mConnectedGatt != null) {
            disconnect();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectedGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mConnectedGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    /**
     * Tries to turn off message notifications, then clears both queues and the in-progress flag so
     * a new connection starts empty, and finally disconnects and closes the GATT object.
     */
    public void disconnect() {
        if (mConnectedGatt != null) {
            try {
                // Before any send, writeCharacteristic is null; the resulting exception is caught
                // below and teardown continues.
                BluetoothGattDescriptor descriptor = writeCharacteristic.getDescriptor(BTSignatureProfile.DESCRIPTOR_MESSAGE_UUID);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mConnectedGatt.writeDescriptor(descriptor);
                mConnectedGatt.setCharacteristicNotification(writeCharacteristic, false);

            } catch (Exception e) {
                //ignore
            }
            writeQueue.clear();
            mQueue.clear();
            mQueueInProgress = false;
            mConnectedGatt.disconnect();
            mConnectedGatt.close();
        }
    }

    /**
     * Dispatches connection, MTU, discovery and data events; listener calls are posted to
     * mHandler.
     */
    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d("BLECentralHelper", "onConnectionStateChange " + BTSignatureProfile.getStatusDescription(status) + " " + BTSignatureProfile.getStateDescription(newState));
            // Any non-success status is reported as a connection error, whatever newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The queue starts before the MTU request is added so that request is the
                    // first one issued.
                    initQueue();
                    mQueue.add(Request.newMTUChangeRequest());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Polling stops before the listener hears about the disconnect.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopQueue();
                            mBleChatEvents.onDisconnect();
                        }
                    });
                }
            } else {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBleChatEvents.onConnectionError("Connection state error! : Error = " + status);
                    }
                });
            }
        }


        // Queues notification enablement when the signature service is found; onConnect is posted
        // either way and the status is not checked.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d("BLECentralHelper", "onServicesDiscovered:");
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                Log.d("BLECentralHelper", "Service: " + service.getUuid());
                if (BTSignatureProfile.SERVICE_UUID.equals(service.getUuid())) {
                    // If the service lacks the message characteristic, null is queued and
                    // enableNotifications returns false for it.
                    mQueue.add(Request.newEnableNotificationsRequest(service.getCharacteristic(BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID)));

                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notify the listener (updates UI)
                    mBleChatEvents.onConnect();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.v("onDescriptorWrite", descriptor.getUuid().toString() + " : " + status);
        }

        // Only the message characteristic is decoded, as a string from offset 0; reads of other
        // characteristics are ignored.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID.equals(characteristic.getUuid())) {

                final String msg = characteristic.getStringValue(0);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Notify the listener (updates UI)
                        mBleChatEvents.onMessage(msg);
                    }
                });
            }
        }

        // Completes a queued write by clearing the flag, so the next chunk can go on the next
        // tick; the status is not checked.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.v("MESSAGE_UUID", "OK");
            Log.v("MESSAGE_UUID",new String(characteristic.getValue()));

            isWriting = false;
            mQueueInProgress = false;
            if (BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID.equals(characteristic.getUuid())) {

            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // GATT_SUCCESS passes through; any other status becomes 1.
            final int mtuStatus = (status == BluetoothGatt.GATT_SUCCESS) ? BluetoothGatt.GATT_SUCCESS : 1;
            // Stored whatever the status; breakPackets reads it for the chunk size, for example
            // 150 gives 147.
            mMtu = mtu;
            mQueueInProgress = false;
            // Discovery starts only after the MTU exchange, so notification enablement is queued
            // after it.
            gatt.discoverServices();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBleChatEvents.onMtuChanged(mtuStatus, mMtu);
                }
            });
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Routes by characteristic UUID: message text goes to onMessage, the RFCOMM transfer value
        // becomes the socket address and starts discovery, the BLE transfer one only raises
        // onInfo. The queue flag is cleared for any notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.i("BLECentralHelper", "Notification of message characteristic changed on server." + characteristic.getStringValue(0));
            mQueueInProgress = false;
            final String value = characteristic.getStringValue(0);
            if (BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID.equals(characteristic.getUuid())) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBleChatEvents.onMessage(value);
                    }
                });
            } else if (BTSignatureProfile.CHARACTERISTIC_RFCOMM_TRANSFER_UUID.equals(characteristic.getUuid())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored before discovery starts, so mReceiver compares found devices
                        // against this value.
                        mRfcommSocketAddress = value;
                        connect2RfcommSocket();
                    }
                });
            } else if (BTSignatureProfile.CHARACTERISTIC_BLE_TRANSFER_UUID.equals(characteristic.getUuid())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBleChatEvents.onInfo("BLE_TRANS Charac changed!!");
                    }
                });
            }
        }
    };

    private BluetoothSocket mSocket;
    /**
     * Address text from the peer's notification; matched exactly against each found device's
     * address.
     */
    private String mRfcommSocketAddress;

    /**
     * Registers mReceiver for device-found and discovery-finished broadcasts and starts classic
     * inquiry; matching and connecting happen in mReceiver.
     */
    private void connect2RfcommSocket() {
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);

        mBluetoothAdapter.startDiscovery();
    }

    // The BroadcastReceiver that listens for discovered devices and
    // opens an RFCOMM socket to the advertised address
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // On an exact address match, discovery is cancelled and the socket connects on the
        // receiver's thread; connect blocks until it succeeds or throws.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Connect only to the device whose address was received over BLE
                if (mRfcommSocketAddress.compareTo(device.getAddress()) == 0) {
                    try {
                        // Discovery slows a connect down and makes it fail, so it ends first.
                        mBluetoothAdapter.cancelDiscovery();
                        mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                        mSocket.connect();
                        mBleChatEvents.onRfcommConnect();
                    } catch (IOException ioe) {
                        try {
                            // If closing also fails, both errors are reported, the close error
                            // first.
                            mSocket.close();
                        } catch (IOException ioe2) {
                            mBleChatEvents.onConnectionError(ioe2.toString());
                        }
                        mBleChatEvents.onConnectionError(ioe.toString());
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            }
        }

    };


    /**
     * Writes straight to the message characteristic without the request queue; the service must
     * already be discovered, and a failed start is reported as a connection error.
     */
    public void send(byte[] data) {

        Log.v("BTCentralHelper", new String(data));
        writeCharacteristic = mConnectedGatt.getService(BTSignatureProfile.SERVICE_UUID).getCharacteristic(BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID);
        writeCharacteristic.setValue(data);
        if (!mConnectedGatt.writeCharacteristic(writeCharacteristic)) {
            mBleChatEvents.onConnectionError("Couldn't send data!!");
        } else {
            isWriting = false;
        }

    }

    /**
     * Passed to onProgressUpdate and incremented once per chunk queued, START and END frames
     * included.
     */
    int progressStep = 0;


    /**
     * Picks the message characteristic as the write target, then frames and queues the string's
     * bytes in the platform default charset.
     */
    public void send(String message) {
        writeCharacteristic = mConnectedGatt.getService(BTSignatureProfile.SERVICE_UUID).getCharacteristic(BTSignatureProfile.CHARACTERISTIC_MESSAGE_UUID);
        breakPackets(message.getBytes());

    }

    /**
     * Each call turns into exactly one queued write request.
     */
    public void writeValue(byte[] value) {

        writeQueue.add(value);

        writeNextValueFromQueue();

    }


    /**
     * Number of data chunks, not counting the START and END frames.
     */
    private int totalPackets = 0;

    /**
     * Progress is reported before the chunk is queued. Completion is detected by content, so any
     * chunk whose bytes read as END triggers onProgressComplete, and it fires when END is queued,
     * not when it is sent.
     */
    private void writeNextValueFromQueue() {


        mBleChatEvents.onProgressUpdate(progressStep++);


        byte[] value = (byte[]) writeQueue.poll();

        mQueue.add(Request.newWriteRequest(writeCharacteristic, value));

        if (new String(value).equals("END")) {
            mBleChatEvents.onProgressComplete();
        }

    }

    /**
     * Example with mMtu 20: chunk size 17; 40 bytes give times 2, so three chunks of 17, 17 and 6
     * bytes, preceded by "START 3 20" and followed by "END". Empty input gives times 0 (Java
     * division truncates -1/17) and one empty chunk.
     */
    private void breakPackets(byte[] value) {
        // Three bytes of each ATT write are taken by the opcode and attribute handle.
        int packetSize = mMtu - 3;
        // Index of the last chunk: the ceiling of length over chunk size, minus one.
        int times = (value.length - 1) / packetSize;
        totalPackets = times + 1;
        byte[] packetBytes = new byte[packetSize];
        Log.i("", "CHARACTERS.length() " + value.length);

        mBleChatEvents.onProgressStart(totalPackets);
        writeValue(("START " + totalPackets + " " + mMtu).getBytes());
        for (int i = 0; i <= times; i++) {
            if (i == times) {
                Log.i("", "LAST PACKET ");

                // packetBytes keeps length packetSize, so start equals packetSize times the last
                // index and remain is the leftover, from 1 to packetSize for non-empty input.
                int remain = value.length - (packetSize * times);
                int start = packetBytes.length * i;
                byte[] lastPacket = Arrays.copyOfRange(value, start, start + remain);
                writeValue(lastPacket);
            } else {
                int start = packetBytes.length * i;
                packetBytes = Arrays.copyOfRange(value, start, start + packetSize);
                writeValue(packetBytes);
            }
            Log.d("Data byte", "times " + i);
        }
        writeValue("END".getBytes());

    }


    int DEFAULT_BYTES_IN_CONTINUE_PACKET = 15;
    /**
     * Starts at 20 and is replaced in onMtuChanged, so a send before negotiation uses 17-byte
     * chunks.
     */
    private int mMtu = 20;
    /**
     * The check is retries > 5, so up to 7 attempts in all with 100 ms sleeps between them.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Writes one zero-filled buffer of mMtu bytes to the BLE transfer characteristic without
     * response. A failed start is retried after sleeping on the calling thread; synchronized makes
     * concurrent callers take turns.
     */
    public synchronized void sendData() {

        byte dataChunk[] = new byte[mMtu];
        BluetoothGattCharacteristic sendCharacteristic = mConnectedGatt.getService(BTSignatureProfile.SERVICE_UUID).getCharacteristic(BTSignatureProfile.CHARACTERISTIC_BLE_TRANSFER_UUID);
        sendCharacteristic.setValue(dataChunk);
        sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        int retries = 0;

        while (!mConnectedGatt.writeCharacteristic(sendCharacteristic)) {
            try {
                if (retries > MAX_RETRIES) {
                    // LE buffer is full; the connection is probably broken
                    mBleChatEvents.onConnectionError("Couldn't send more data!!");
                    return;
                }
                retries++;
                Log.d("BLECentralHelper", "Error sending data. Retrying... " + retries);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                mBleChatEvents.onConnectionError("Interrupted while sleeping!!");
                return;
            }
        }
    }
}
