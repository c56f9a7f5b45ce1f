/*
 * register listens for attach, detach and permission broadcasts, and posts onAttach for the
 * devices already present. requestPermission connects at once when permission is held; otherwise
 * it waits for the permission broadcast. Connecting and the initial reports run on the main
 * looper, and the destroyed flag stops every later report. An empty filter list lets every device
 * through. Detaching a device forgets its cached instance and closes its connection, if one was
 * open.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the UVC camera library (a USB camera device) so the app runs under Robolectric:
 * watches Android's UsbManager for devices that pass the filters, asks permission and opens them.
 * Each device is reported as one UsbDevice instance, kept by device name.
 */
public final class USBMonitor {
    /** Action of the broadcast UsbManager sends back with the permission answer. */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /** An opened device; the connection is null when UsbManager could not open it. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager manager;
    private final Handler handler;
    private final List<DeviceFilter> filters = new ArrayList<>();
    private final Map<String, UsbDevice> devices = new HashMap<>();
    private final Map<String, UsbControlBlock> opened = new HashMap<>();
    private boolean registered, destroyed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final UsbDevice extra = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (extra == null || destroyed) return;
            final UsbDevice device = same(extra);
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || manager.hasPermission(device))
                    connect(device);
                else
                    listener.onCancel(device);
            } else if (matches(device)) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    devices.remove(device.getDeviceName());
                    listener.onDettach(device);
                    final UsbControlBlock block = opened.remove(device.getDeviceName());
                    if (block != null) {
                        close(block);
                        listener.onDisconnect(device, block);
                    }
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        handler = new Handler(context.getMainLooper());
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters.clear();
        if (filters != null) this.filters.addAll(filters);
    }

    /** Listens for attach, detach and permission broadcasts, then reports devices already attached. */
    public void register() {
        if (registered || destroyed) return;
        registered = true;
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
        for (final UsbDevice device : getDeviceList()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) listener.onAttach(device);
                }
            });
        }
    }

    /** Stops listening and closes every opened device. */
    public void destroy() {
        destroyed = true;
        if (registered) context.unregisterReceiver(receiver);
        registered = false;
        for (UsbControlBlock block : opened.values()) close(block);
        opened.clear();
    }

    public int getDeviceCount() {
        return getDeviceList().size();
    }

    /** UsbManager's attached devices that pass the filters. */
    public List<UsbDevice> getDeviceList() {
        final List<UsbDevice> list = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (matches(device)) list.add(same(device));
        }
        return list;
    }

    /** Connects at once when permission is held; otherwise UsbManager answers by broadcast. */
    public void requestPermission(UsbDevice device) {
        device = same(device);
        if (manager.hasPermission(device)) {
            connect(device);
        } else {
            final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private boolean matches(UsbDevice device) {
        if (filters.isEmpty()) return true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }

    /** The instance first seen for this device name, preferring the one UsbManager holds. */
    private UsbDevice same(UsbDevice device) {
        final String name = device.getDeviceName();
        UsbDevice known = devices.get(name);
        if (known == null) {
            known = manager.getDeviceList().get(name);
            if (known == null) known = device;
            devices.put(name, known);
        }
        return known;
    }

    /** Opens the device and reports it from the main looper, off the caller's stack. */
    private void connect(final UsbDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                // A device connected again keeps its open connection in the new block.
                final UsbControlBlock old = opened.get(device.getDeviceName());
                final UsbControlBlock block = new UsbControlBlock(device, old != null ? old.connection : manager.openDevice(device));
                opened.put(device.getDeviceName(), block);
                // createNew is always true here, even when an open connection is reused; the
                // library passes false when it reuses an existing control block.
                listener.onConnect(device, block, true);
            }
        });
    }

    private static void close(UsbControlBlock block) {
        if (block.connection != null) block.connection.close();
    }
}
