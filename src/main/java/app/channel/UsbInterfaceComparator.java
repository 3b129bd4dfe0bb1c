/*
 * Orders USB interfaces so that printer-class ones sort ahead of all others. Two interfaces of the
 * same rank compare as 0, so a stable sort keeps their input order.
 */
package app.channel;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

import java.util.Comparator;

/**
 * 인터페이스 클래스가 프린터(7)인 인터페이스가 앞에 오도록 정렬한다.
 */
public final class UsbInterfaceComparator implements Comparator<UsbInterface> {
    @Override
    public int compare(UsbInterface interfaceA, UsbInterface interfaceB) {
        int rankA = interfaceA.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ? 0 : 1;
        int rankB = interfaceB.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ? 0 : 1;
        return Integer.valueOf(rankA).compareTo(rankB);
    }
}
