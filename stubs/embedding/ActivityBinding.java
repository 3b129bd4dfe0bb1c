/*
 * Stand-in for the Flutter engine's activity: on create it builds an engine, lets the subclass
 * configure it, then runs the Dart entrypoint the subclass chooses with its arguments.
 */
package embedding;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

public class ActivityBinding extends Activity {
    public engine.PluginBinding flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new engine.PluginBinding(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.dartExecutor.executeDartEntrypoint(getDartEntrypoint(), getDartEntrypointArgs());
    }

    public void configureFlutterEngine(engine.PluginBinding flutterEngine) {
    }

    public String getDartEntrypoint() {
        return "main";
    }

    public List<String> getDartEntrypointArgs() {
        return null;
    }

    public boolean shouldAttachEngineToActivity() {
        return false;
    }

    /** The activity's meta-data from the manifest. */
    public Bundle getMetaData() throws PackageManager.NameNotFoundException {
        return getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
    }
}
