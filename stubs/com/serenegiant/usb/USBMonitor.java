/*
 * Stand-in for the UVC camera library's USB monitor (a device driver, not rebuilt): lists the
 * attached devices through UsbManager, reports attach and detach broadcasts, and opens a device
 * that has permission (one without permission is reported as cancelled).
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDeviceClose(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);

        void onError(UsbDevice device, USBException e);
    }

    public static final class USBException extends Exception {
        public USBException(String message) {
            super(message);
        }
    }

    public final class UsbControlBlock {
        public final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public void close() {
            listener.onDeviceClose(device, this);
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) listener.onAttach(device);
            else listener.onDetach(device);
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void register() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /**
     * This stub never asks Android for permission. A device without permission is reported as
     * cancelled straight away, and a device with permission is opened at once. The library's
     * monitor instead asks the system for permission and opens the device only once the user
     * grants it.
     */
    public void requestPermission(UsbDevice device) {
        if (hasPermission(device)) listener.onDeviceOpen(device, new UsbControlBlock(device), true);
        else listener.onCancel(device);
    }
}
