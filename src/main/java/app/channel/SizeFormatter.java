/*
 * Formats a Size as type, a colon, then width x height. For example, type 7 at 640 by 480 gives
 * "7:640x480".
 */
package app.channel;

import com.serenegiant.usb.Size;

import kotlin.jvm.functions.Function1;

/** Size 를 "type:WxH" 문자열로 만든다. */
public final class SizeFormatter implements Function1 {
    @Override
    public Object invoke(Object obj) {
        Size it = (Size) obj;
        return it.type + ":" + it.width + "x" + it.height;
    }
}
