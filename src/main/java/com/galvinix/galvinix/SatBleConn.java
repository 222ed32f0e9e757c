/*
 * Connects to a Bluetooth LE peripheral and uses one GATT characteristic as the byte pipe that
 * SatMsgManager sends and receives through. open() starts an LE scan and a timer that posts what=7
 * to the handler, first after 100 ms and then every 1000 ms. The scan callback stops scanning when
 * the wanted name appears and connects on a new thread. The GATT callback then discovers services,
 * picks the characteristic and marks the link connected. Incoming notifications pile up in
 * cacheStream until recv() drains them, and send() splits outgoing data into 20-byte writes. The
 * searching, connecting and connected flags are shared by the callbacks and callers, and decide
 * whether open() rescans, waits or starts fresh.
 */
package com.galvinix.galvinix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bluetooth LE transport for SatMsgManager. It scans for a device named "GalviNix", connects over
 * GATT and exchanges bytes through one characteristic. Link changes reach the handler given to
 * open() as what=1, with arg1=1 for connected and 0 for disconnected.
 */
public class SatBleConn implements SatMsgManager.ConnInterface {

    private static final String TAG = "SatBleConn";
    private BluetoothAdapter adapter = null;
    private Handler serviceHandler = null;

    private BluetoothDevice bleDevice = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic gattCharacteristic = null;
    /**
     * Collects every notified value in arrival order. send() discards whatever is buffered and
     * recv() takes and clears all of it, so bytes are kept only from the end of one send until the
     * next recv.
     */
    private ByteArrayOutputStream cacheStream = new ByteArrayOutputStream();

    /**
     * Set to true only when the characteristic is found in onServicesDiscovered, not on the raw
     * GATT connect, and set back to false on disconnect or close().
     */
    private boolean connected = false;
    /**
     * Set from the moment a device is picked, or an automatic reconnect starts, until the next
     * connection-state callback. While it is set, open() returns at once and further scan results
     * are ignored.
     */
    private boolean connecting = false;
    /**
     * True while an LE scan is running, so that close() and open() know a scan must be stopped or
     * restarted.
     */
    private boolean searching = false;

    /**
     * Periodic what=7 sender created by open(). It is cancelled once the characteristic is found
     * or when close() runs.
     */
    Timer bleConnTimer;
    TimerTask bleConnTimerTask;

    SatBleConn(BluetoothAdapter bleAdapter) {
        adapter = bleAdapter;
    }

    BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            String target = device.getName();
            // Unnamed advertisements are skipped. Once a connection attempt is under way, later
            // results are dropped, so a single scan starts at most one connectGatt.
            if (target == null || connecting == true) return;
            if (target.equals("GalviNix") && connecting == false) {
                searching = false;
                connecting = true;
                // searching is cleared before the scan is stopped, so a later close() does not try
                // to stop it again.
                adapter.stopLeScan(bleScanCallback);

                bleDevice = device;
                // connectGatt runs on its own thread with autoConnect false. The returned client
                // is stored in gatt, which the later callbacks, send() and close() all use.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            gatt = bleDevice.connectGatt(SatFinderApp.app, false, gattCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        }

    };

    /**
     * Renders bytes as lowercase two-digit hex for logging; for example {0x0A, 0xFF} gives "0aff".
     * A null or empty array returns null.
     */
    public static String bytesToHexString(byte[] b) {
        if (b == null || b.length == 0)
            return null;
        StringBuilder sb = new StringBuilder("");
        int len = b.length;
        for (int i = 0; i < len; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so toHexString gives
            // "ff" instead of the sign-extended "ffffffff".
            int value = b[i] & 0xff;
            String hv = Integer.toHexString(value);

            // Pads single-digit values, so 0x0A becomes "0a" and not "a", which keeps every byte
            // two characters wide.
            if (hv.length() < 2)
                sb.append(0);

            sb.append(hv);
        }
        return sb.toString();
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }

        // Each notification value is appended as-is. No message framing happens here, so recv()
        // returns the raw concatenation of every chunk since the last drain.
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] b = characteristic.getValue();
            Log.w(TAG, "ble get:" + bytesToHexString(b));
            try {
                cacheStream.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newStates) {
            Log.w(TAG, "onConnectionStateChange new " + newStates + " old " + status);
            // Any state report ends the pending attempt, so a later open() is no longer refused as
            // busy.
            connecting = false;
            if (newStates == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered only when no characteristic is held. Otherwise the
                // earlier one is kept, and connected is not set again on this path.
                if (gattCharacteristic != null) {
                    Log.w(TAG, "gattCharacteristic!=null");
                } else {
                    gatt.discoverServices();
                }
            } else if (newStates == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w(TAG, "lost connection");
                // A drop while connected is still false (before the characteristic was found)
                // closes this client and retries connectGatt on the same device from a new thread.
                // A drop after a working link is not retried here.
                if (connected == false) {
                    Log.w(TAG, "Connect bt again auto");
                    gatt.close();
                    connecting = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                SatBleConn.this.gatt = bleDevice.connectGatt(SatFinderApp.app, false, gattCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // The handler gets what=1, arg1=0 on every disconnect, whether or not a retry was
                // started above.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 0;
                connected = false;
                serviceHandler.sendMessage(msg);
                Log.e(TAG, "bt status disconnect");
                // close() stops the periodic what=7 messages scheduled in open(). It releases the
                // GATT only when a characteristic had been found; a client that dropped before that
                // was closed above.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Walks the services looking for the fixed service UUID, then walks that service's
            // characteristics for the fixed characteristic UUID, comparing both without regard to
            // case. If either is absent, connected stays false and no message is sent.
            List<BluetoothGattService> service = gatt.getServices();
            Iterator<BluetoothGattService> bluetoothGattServices = service.iterator();
            BluetoothGattService gattService;
            Log.e(TAG, "onServicesDiscovered");

            while (bluetoothGattServices.hasNext()) {
                gattService = bluetoothGattServices.next();
                Log.w(TAG, gattService.getUuid().toString());
                if ((gattService.getUuid().toString()).equalsIgnoreCase("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                    Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristics.iterator();
                    BluetoothGattCharacteristic characteristic;
                    while (characteristicIterator.hasNext()) {
                        characteristic = characteristicIterator.next();
                        if ((characteristic.getUuid().toString()).equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                            gattCharacteristic = characteristic;
                            // Enables notification delivery inside the Android stack for this
                            // characteristic, so its value changes reach onCharacteristicChanged.
                            SatBleConn.this.gatt.setCharacteristicNotification(gattCharacteristic, true);
                            // The link is now usable, so the periodic what=7 messages started by
                            // open() are stopped.
                            if (bleConnTimer != null) {
                                bleConnTimer.cancel();
                                bleConnTimerTask.cancel();
                                bleConnTimer = null;
                            }

                            connecting = false;
                            Message msg = new Message();
                            msg.what = 1;
                            msg.arg1 = 1;
                            connected = true;
                            serviceHandler.sendMessage(msg);
                            Log.w(TAG, "onConnectionStateChange connected");
                            break;
                        }
                    }
                    // only the first matching service is examined
                    break;
                }
            }
            Log.w(TAG, "ble com connect success");
        }
    };

    /**
     * Splits buf into 20-byte writes with a 10 ms pause after each full chunk, then writes the
     * remainder; for example, 45 bytes go as 20, 20 and 5. Nothing is written unless both gatt and
     * the characteristic are set.
     */
    @Override
    public void send(byte[] buf) {
        if (buf == null) {
            Log.e(TAG, "send buf == null");
        }
        if (gatt != null && gattCharacteristic != null) {
            Log.w(TAG, "ble send(" + buf.length + "):" + bytesToHexString(buf));
            // Holding the characteristic's lock keeps close() from releasing gatt and clearing the
            // characteristic between chunks. Each chunk is staged with setValue on the shared
            // object and then written.
            synchronized (gattCharacteristic) {
                int i = 0;
                // The strict test i + 20 < buf.length leaves the last full chunk to the tail step.
                // For example, 40 bytes go as one loop chunk of 20 and then a tail of 20.
                for (; i + 20 < buf.length; i += 20) {
                    byte[] tmpbuf = new byte[20];
                    System.arraycopy(buf, i, tmpbuf, 0, 20);
                    if (gattCharacteristic != null) {
                        gattCharacteristic.setValue(tmpbuf);
                        gatt.writeCharacteristic(gattCharacteristic);
                    }
                    CryptoUtils.SleepMs(10);
                }
                if (buf.length - i > 0) {
                    byte[] tmpbuf = new byte[buf.length - i];
                    System.arraycopy(buf, i, tmpbuf, 0, buf.length - i);
                    if (gattCharacteristic != null) {
                        gattCharacteristic.setValue(tmpbuf);
                        gatt.writeCharacteristic(gattCharacteristic);
                    }
                }
            }
            // Input buffered so far is cleared after the writes, and the method waits 30 ms before
            // returning.
            cacheStream.reset();
            CryptoUtils.SleepMs(30);
        }

    }

    /**
     * Returns everything buffered since the last drain as one array and empties the buffer. It
     * returns null when nothing has arrived and never blocks, so callers poll it.
     */
    public byte[] recv() {
        byte[] buf = null;
        if (cacheStream.size() != 0) {
            synchronized (cacheStream) {
                buf = cacheStream.toByteArray();
                Log.w(TAG, "ble recv(" + buf.length + "):" + bytesToHexString(buf));
                cacheStream.reset();
            }
            return buf;
        }
        return buf;
    }

    /**
     * Stops a running scan and its timer; the rest does nothing unless a characteristic had been
     * found.
     */
    public void close() {
        if (searching == true) {
            adapter.stopLeScan(bleScanCallback);
            searching = false;
        }
        if (bleConnTimer != null) {
            bleConnTimer.cancel();
            bleConnTimerTask.cancel();
            bleConnTimer = null;
        }
        if (gattCharacteristic != null) {
            synchronized (gattCharacteristic) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
                gattCharacteristic = null;
            }
            Log.e(TAG, "close");
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 0;
            connected = false;
            if (serviceHandler != null) {
                serviceHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Delay in milliseconds before the first what=7 message; later ones follow every 1000 ms.
     */
    private static final long BT_SCAN_PERIOD = 100;

    /**
     * Stores the handler used for all later messages. If a scan is already running, the scan is
     * restarted and nothing else changes. If a connection attempt is pending, it returns at once.
     * Otherwise it starts a scan and a fresh timer. Every path returns 0.
     */
    public int open(Handler handler) {
        serviceHandler = handler;
        if (adapter == null) {
            Log.e(TAG, "ble adapter == null");
        }
        Log.w(TAG, "start scan bt");
        if (searching) {
            adapter.stopLeScan(bleScanCallback);
            adapter.startLeScan(bleScanCallback);
            Log.w(TAG, "searching restart");
        } else {
            if (connecting) {
                Log.w(TAG, "bt connecting ");
                return 0;
            }
            connecting = false;
            searching = true;
            adapter.startLeScan(bleScanCallback);
            // A leftover timer is cancelled before the field is replaced, so the earlier one stops
            // posting what=7.
            if (bleConnTimer != null) {
                Log.e(TAG, "bleConnTimer!=null");
                bleConnTimer.cancel();
            }
            try {
                bleConnTimer = new Timer();
                bleConnTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 7;
                        serviceHandler.sendMessage(msg);
                    }
                };
                bleConnTimer.schedule(bleConnTimerTask, BT_SCAN_PERIOD, 1000);
            } catch (IllegalStateException e) {
                Log.e(TAG, "timer error");
            }
        }
        return 0;
    }

    /**
     * This transport takes no input from broadcasts, so it always reports the intent as unhandled.
     */
    public boolean onReceive(Context context, Intent intent) {
        return false;
    }

    /**
     * True only between characteristic discovery and the next disconnect or close().
     */
    @Override
    public boolean getConnStatus() {
        return connected;
    }

}
