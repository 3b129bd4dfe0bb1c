/*
 * Main-thread jobs chosen by mode: 6 opens the camera on a USB control block, 7 hides the system
 * bars of the customer display, 8 brings MainActivity back to the front, 9 answers a method result.
 */
package app.channel;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowInsets;

import bridge.MethodResult;
import com.serenegiant.usb.USBMonitor;
import kr.pelnolia.might_pos.MainActivity;

public final class MainThreadTask implements Runnable {
    public final int mode;
    public final Object target;

    public MainThreadTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 6:
                UvcCameraController.onDeviceOpen((USBMonitor.UsbControlBlock) target);
                break;
            case 7:
                ((Activity) target).getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
                break;
            case 8:
                Activity activity = (Activity) target;
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                ((MethodResult) target).success(null);
                break;
        }
    }
}
