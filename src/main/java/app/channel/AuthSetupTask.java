/*
 * Background runnable that sends the store credentials to the embedded Python host, or starts the
 * host when the interpreter is not running. Either way, one JSON string is posted through the
 * handler to the method result via ReplyRunnable.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;

import bridge.MethodResult;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import kr.pelnolia.might_pos.HostServiceHelper;

import java.util.Locale;

import kr.pelnolia.might_pos.MainActivity;

/**
 * Python 이 떠 있으면 set_auth 를 호출하고, 아니면 호스트를 시작한 뒤 결과 JSON 을 핸들러로 회신한다.
 */
public final class AuthSetupTask implements Runnable {
    public final MainActivity activity;
    public final AuthConfig auth;
    public final Handler handler;
    public final MethodResult callback;

    public AuthSetupTask(
            MainActivity activity,
            AuthConfig auth,
            Handler handler,
            MethodResult callback
    ) {
        this.activity = activity;
        this.auth = auth;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        Context context = activity;
        AuthConfig auth = this.auth;
        Handler handler = this.handler;
        MethodResult result = this.callback;

        String response;
        try {
            if (Python.isStarted()) {
                PyObject mod = Python.getInstance().getModule("pos_android_host");
                String storeA = auth.storeCode;
                // Locale.ROOT keeps upper-casing the same on every device language; a Turkish
                // locale, for example, would map "i" differently.
                Locale locale = Locale.ROOT;
                // Passes the app's files directory path, the upper-cased store code, the key and
                // the URL. The Python return value is turned into text with toString.
                response = mod.callAttr(
                        "set_auth",
                        context.getFilesDir().getAbsolutePath(),
                        storeA.toUpperCase(locale),
                        auth.apiKey,
                        auth.serverUrl
                ).toString();
            } else {
                HostServiceHelper.start(context);
                // On this path the credentials are not sent; the reply only says startup began.
                response = "{\"ok\":true,\"started\":true}";
            }
        } catch (Throwable t) {
            // Any throwable becomes ok:false with the exception's simple class name, for example
            // {"ok":false,"error":"PyException"}.
            response = "{\"ok\":false,\"error\":\"" + t.getClass().getSimpleName() + "\"}";
        }
        handler.post(new ReplyRunnable(result, response, 0));
    }
}
