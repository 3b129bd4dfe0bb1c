/*
 * Turns USB monitor callbacks into UvcCameraController actions. Attach, detach, close and open
 * post work to the controller's handler. Cancel and error schedule a retry with a user message.
 */
package app.channel;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;

/**
 * USB 카메라 연결 이벤트를 UvcCameraController 쪽으로 넘긴다. 대부분의 처리는 메인 핸들러에 올린다.
 */
public final class UsbConnectListener implements USBMonitor.OnDeviceConnectListener {
    /**
     * Attach re-opens only if a request was ever made (openRequestedAt > 0) and is under 30000 ms
     * old. For example, a request at t=1000 and an attach at t=20000 is 19000 ms, so task 7 is
     * posted; an attach at t=40000 does nothing.
     */
    @Override
    public void onAttach(UsbDevice usbDevice) {
        // 최근 30초 안에 열기 요청이 있었을 때만 다시 시도한다
        if (UvcCameraController.isCameraDevice(usbDevice) && UvcCameraController.openRequestedAt > 0L
                && System.currentTimeMillis() - UvcCameraController.openRequestedAt < 30000L) {
            UvcCameraController.handler.post(new DeviceTask(7));
        }
    }

    @Override
    public void onCancel(UsbDevice device) {
        // A refused permission prompt waits 60000 ms before asking again.
        UvcCameraController.retryLater(60000L,
                "USB \uce74\uba54\ub77c \uc0ac\uc6a9\uc744 \ud5c8\uc6a9\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4 \u2014 1\ubd84 \ub4a4 \ub2e4\uc2dc \ubb3b\uc2b5\ub2c8\ub2e4(\ucc3d\uc744 \ub2eb\uc558\ub2e4 \uc5f4\uba74 \ubc14\ub85c)");
    }

    @Override
    public void onDetach(UsbDevice device) {
        if (UvcCameraController.isCameraDevice(device)) {
            UvcCameraController.handler.post(new DeviceTask(8));
        }
    }

    @Override
    public void onDeviceClose(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        // Close resets the state for any device, unlike detach, which first checks isCameraDevice.
        UvcCameraController.handler.post(new DeviceTask(9));
    }

    @Override
    public void onDeviceOpen(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        UvcCameraController.handler.post(new MainThreadTask(6, ctrlBlock));
    }

    @Override
    public void onError(UsbDevice device, USBMonitor.USBException e) {
        String message = e.getMessage();
        // An open error retries sooner, after 10000 ms. When getMessage() is null, the exception's
        // own string form goes into the message.
        UvcCameraController.retryLater(10000L,
                "USB \uce74\uba54\ub77c\ub97c \uc5f4\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4: "
                        + String.valueOf(message != null ? (Object) message : (Object) e));
    }
}
