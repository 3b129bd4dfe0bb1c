/*
 * USB receipt printer through UsbManager. A spec names a device: "usb" is the first device with a
 * printer interface, "usb:VVVV:PPPP" a vendor and product id in hex, anything else a device name.
 * print claims the first bulk-out interface (printer class first) and writes the bytes to it.
 */
package kr.pelnolia.might_pos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.channel.UsbInterfaceComparator;

/**
 * setCtx must be called before list, find, requestPermission or print, since manager()
 * dereferences ctx.
 */
public final class UsbPrinter {
    public static final UsbPrinter INSTANCE = new UsbPrinter();
    private volatile Context ctx;

    public void setCtx(Context context) {
        ctx = context;
    }

    private UsbManager manager() {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /** The attached devices, each with its name, ids, printer flag and permission. */
    public static List<Map<String, Object>> list() {
        // Static, yet it goes through INSTANCE and so through the context set on it.
        UsbManager manager = INSTANCE.manager();
        List<Map<String, Object>> devices = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", device.getDeviceName());
            item.put("spec", spec(device));
            item.put("product", device.getProductName());
            item.put("printer", isPrinter(device));
            item.put("permitted", manager.hasPermission(device));
            devices.add(item);
        }
        return devices;
    }

    private static String spec(UsbDevice device) {
        // Vendor and product ids as four lowercase hex digits each: 0x1A2B and 0x0003 give
        // "usb:1a2b:0003".
        return String.format("usb:%04x:%04x", device.getVendorId(), device.getProductId());
    }

    private static boolean isPrinter(UsbDevice device) {
        return hasInterfaceClass(device, UsbConstants.USB_CLASS_PRINTER);
    }

    /**
     * Any interface of the class counts; the camera controller uses this with the video class.
     */
    public static boolean hasInterfaceClass(UsbDevice device, int interfaceClass) {
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            if (device.getInterface(index).getInterfaceClass() == interfaceClass) return true;
        }
        return false;
    }

    /**
     * spec must not be null. The first device in the manager's map order wins: "usb" accepts any
     * printer-class device, other specs match the id form ignoring case ("usb:1A2B:0003" matches
     * "usb:1a2b:0003") or the exact device name.
     */
    public UsbDevice find(String spec) {
        for (UsbDevice device : manager().getDeviceList().values()) {
            boolean match = "usb".equals(spec) ? isPrinter(device)
                    : spec.equalsIgnoreCase(spec(device))
                    || spec.equals(device.getDeviceName());
            if (match) return device;
        }
        return null;
    }

    public void requestPermission(UsbDevice device) {
        // The explicit package limits the broadcast to this app, and FLAG_IMMUTABLE meets the
        // mutability flag Android requires from API 31.
        Intent intent = new Intent("kr.pelnolia.might_pos.USB_PERMISSION").setPackage(ctx.getPackageName());
        manager().requestPermission(device, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Writes the bytes to the printer that spec names; returns the number of bytes written. */
    public int print(String spec, byte[] data) throws IOException {
        // Every failure is raised as IOException, which BackgroundJob turns into a USB_PRINT
        // error.
        UsbDevice device = find(spec);
        if (device == null) throw new IOException("no printer for " + spec);
        UsbManager manager = manager();
        if (!manager.hasPermission(device)) throw new IOException("no permission for " + device.getDeviceName());
        List<UsbInterface> interfaces = new ArrayList<>();
        for (int index = 0; index < device.getInterfaceCount(); index++) interfaces.add(device.getInterface(index));
        // Interfaces are tried in the comparator's order, so the first bulk-out endpoint comes
        // from the interface it ranks highest.
        interfaces.sort(new UsbInterfaceComparator());
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) throw new IOException("cannot open " + device.getDeviceName());
        try {
            for (UsbInterface usbInterface : interfaces) {
                for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(index);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
                            || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) continue;
                    // Claiming with force detaches any kernel driver bound to the interface.
                    if (!connection.claimInterface(usbInterface, true)) throw new IOException("cannot claim interface");
                    int written = 0;
                    // Data goes in chunks of at most 512 bytes with a 5 s timeout each; 1200 bytes
                    // sent in full go as 512, 512 and 176, and a partial send advances only by
                    // what was sent.
                    while (written < data.length) {
                        int chunk = Math.min(data.length - written, 512);
                        int sent = connection.bulkTransfer(endpoint, data, written, chunk, 5000);
                        if (sent < 0) throw new IOException("bulk transfer failed at " + written);
                        written += sent;
                    }
                    // On an exception the interface is not released here, but the connection is
                    // still closed in finally.
                    connection.releaseInterface(usbInterface);
                    return written;
                }
            }
            // Reached when no interface of the device has a bulk-out endpoint.
            throw new IOException("no bulk-out endpoint");
        } finally {
            // The connection is closed on return and on every exception alike.
            connection.close();
        }
    }
}
