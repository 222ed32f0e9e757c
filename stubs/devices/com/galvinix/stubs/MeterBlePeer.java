/*
 * Stand-in for the meter's Bluetooth LE side (a device), played through Robolectric's Bluetooth
 * shadows: a peripheral named "GalviNix" with service ffe0 and characteristic ffe1. It answers the
 * app's scan, lets the app's GATT connect, puts the app's 20-byte writes together into request
 * frames and notifies Meter's replies in 20-byte pieces. Link events reach the app on a thread of
 * their own, a little later, and none after the app closed its GATT, as a real Bluetooth stack does.
 */
package com.galvinix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MeterBlePeer {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /** The meter behind the link; a test may swap in a restarted one. */
    public Meter meter;
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final Set<BluetoothGatt> linked = new HashSet<>();

    public MeterBlePeer(Meter meter, BluetoothAdapter adapter) {
        this.meter = meter;
        this.adapter = adapter;
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("GalviNix");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(chr);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(chr);
            shadowOf(gatt).setGattCallback(new Link(gatt, chr, shadowOf(gatt).getGattCallback()));
        });
    }

    /** Answers a running scan and connects a new GATT; call it again and again while the app runs. */
    public void poll() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
        // a GATT is listed before connectGatt has set it up: wait for the Link
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts()))
            if (shadowOf(gatt).getGattCallback() instanceof Link && linked.add(gatt))
                shadowOf(gatt).notifyConnection(device.getAddress());
    }

    static void later(Runnable r) {
        new Thread(() -> {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        }).start();
    }

    /** Sits between the GATT and the app's callback. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic chr;
        final BluetoothGattCallback app;
        final ByteArrayOutputStream request = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic chr, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.chr = chr;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            later(() -> {
                if (!shadowOf(gatt).isClosed())
                    app.onConnectionStateChange(g, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Passed on at once on the caller's thread, while Android gives GATT callbacks on a
            // Bluetooth binder thread.
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The app's onCharacteristicWrite is never called here; Android calls it after each
            // write, also without response.
            byte[] piece = c.getValue();
            request.write(piece, 0, piece.length);
            byte[] got = request.toByteArray();
            if (got.length < 4)
                return;
            int total = 4 + ((got[2] & 0xff) << 8 | (got[3] & 0xff)) + 8;
            if (got.length < total)
                return;
            request.reset();
            byte[] reply = meter.handle(Arrays.copyOf(got, total));
            later(() -> {
                for (int i = 0; i < reply.length; i += 20) {
                    byte[] v = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                    chr.setValue(v);
                    app.onCharacteristicChanged(g, chr, v);
                }
            });
        }
    }
}
