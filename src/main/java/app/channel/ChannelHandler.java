/*
 * Routes method calls to one of several command tables chosen by kind: 0 covers overlay permission
 * and APK installation, 1 and 2 launch two external payment apps, 3 covers device settings, and
 * any other kind launches a third payment app. The three launch paths share the activity's
 * pendingNvcatCallback, pendingResultCallback and pendingSecondCallback fields. Each launch
 * refuses to start while any of the three is set. Otherwise it stores the MethodResult in its own
 * field before startActivityForResult and answers nothing on success, leaving the reply for the
 * activity-result path. Unknown method names in any table end in notImplemented.
 */
package app.channel;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.common.ActivityHelpers;
import bridge.MethodResult;
import call.MethodCall;
import kotlin.collections.MapsKt;
import handler.CallHandler;
import kotlin.text.StringsKt;
import kr.pelnolia.might_pos.AppDeviceAdminReceiver;
import kr.pelnolia.might_pos.InstallStatusReceiver;
import kr.pelnolia.might_pos.MainActivity;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelHandler implements CallHandler {
    /**
     * Selects the table; values other than 0 to 3 reach the default branch.
     */
    public final int kind;
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

	  @Override
	  public final void onMethodCall(MethodCall mc, MethodResult res) {
		  // The default label sits before case 3, but Java matches labels by value, so kind 3
		  // still reaches case 3 and only unlisted kinds fall to default.
		  switch (this.kind) {
			  case 0:
				  MainActivity act = this.activity;
				  String method0 = mc.method;
				  switch (method0) {
					  // 다른 앱 위 그리기 권한 설정 화면 이동
					  case "openOverlay": {
						  try {
							  // The package URI opens the overlay settings page for this app; if
							  // no activity can handle it, the caller gets false instead of an
							  // error.
							  act.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + act.getPackageName())));
							  res.success(Boolean.TRUE);
						  } catch (Exception e) {
							  res.success(Boolean.FALSE);
						  }
						  return;
					  }
					  // 설치 관련 권한/기능 상태 조회
					  case "updateCaps": {
						  DevicePolicyManager dpm = (DevicePolicyManager) act.getSystemService(Context.DEVICE_POLICY_SERVICE);
						  boolean owner = dpm.isDeviceOwnerApp(act.getPackageName());
						  boolean selfInstaller = false;
						  try {
							  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								  // The app counts as its own installer only when the recorded
								  // installing package equals its own name; API 30+ uses
								  // getInstallSourceInfo, older versions use
								  // getInstallerPackageName.
								  selfInstaller = Intrinsics.areEqual(act.getPackageManager().getInstallSourceInfo(act.getPackageName()).getInstallingPackageName(), act.getPackageName());
							  } else {
								  selfInstaller = Intrinsics.areEqual(act.getPackageManager().getInstallerPackageName(act.getPackageName()), act.getPackageName());
							  }
						  } catch (Exception e) {
							  // 설치 출처를 알 수 없으면 false 로 둔다
						  }
						  boolean canDraw = Settings.canDrawOverlays(act);
						  boolean installPerm = act.checkSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
						  int sdk = Build.VERSION.SDK_INT;
						  String release = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
						  // silent example: owner false, install permission false, sdk 33, self
						  // installer true gives true; the same on sdk 30 gives false. relaunch
						  // needs device owner or overlay permission.
						  res.success(MapsKt.mapOf(new Pair[] {
								  new Pair("sdk", sdk),
								  new Pair("release", release),
								  new Pair("owner", owner),
								  new Pair("self_installer", selfInstaller),
								  new Pair("install_perm", installPerm),
								  new Pair("silent", owner || installPerm || sdk >= 31 && selfInstaller),
								  new Pair("relaunch", owner || canDraw)}));
						  return;
					  }
					  // 마지막 설치 결과 조회
					  case "lastInstallStatus": {
						  // Returns whatever the static receiver fields hold now; after a new
						  // install starts, status is null and message empty until they are
						  // written again.
						  res.success(MapsKt.mapOf(new Pair[] {
								  new Pair("status", InstallStatusReceiver.installStatus),
								  new Pair("message", InstallStatusReceiver.statusMessage)}));
						  return;
					  }
					  // APK 설치 — sha256 이 주어지면 파일 해시를 먼저 확인
					  case "install": {
						  String apkPath = (String) mc.argument("apkPath");
						  String sha = (String) mc.argument("sha256");
						  // A missing sha256 becomes an empty string, and an empty expected value
						  // skips the hash check below; the computed hex must equal the lowercased
						  // input exactly.
						  String expected = (sha == null ? "" : sha).toLowerCase(Locale.ROOT);
						  if (apkPath == null || StringsKt.isBlank(apkPath)) {
							  res.error("INVALID_ARGS", "apkPath required", null);
							  return;
						  }
						  try {
							  File file = new File(apkPath);
							  // A missing or zero-byte file is thrown into the catch below, so the
							  // caller sees INSTALL_ERROR with "APK not found".
							  if (!file.exists() || file.length() <= 0L) {
								  throw new IllegalArgumentException("APK not found");
							  }
							  if (expected.length() > 0 && !MainActivity.sha256Hex(file).equals(expected)) {
								  res.error("SHA_MISMATCH", "downloaded file is damaged", null);
								  return;
							  }
							  // Clearing the previous result first keeps lastInstallStatus from
							  // reporting an earlier installation as this one's outcome.
							  InstallStatusReceiver.installStatus = null;
							  InstallStatusReceiver.statusMessage = "";
							  // 설치 시작 시점부터 120초 기한 설정
							  act.installDeadline = SystemClock.elapsedRealtime() + 120000L;
							  act.installApk(file);
							  // True only means installApk returned without throwing; the actual
							  // outcome is read later through lastInstallStatus.
							  res.success(Boolean.TRUE);
						  } catch (Exception e) {
							  res.error("INSTALL_ERROR", e.getMessage(), null);
						  }
						  return;
					  }
				  }
				  res.notImplemented();
				  break;
			  case 1:
				  MainActivity a = this.activity;
				  String nicePackage = a.nicePackage;
				  String method = mc.method;
				  switch (method) {
					  // NVCAT 앱에 데이터 전송
					  // 앱이 설치되어 있지 않으면 NICEAND_NOT_INSTALLED 에러 반환
					  case "call": {
						  String data = (String) mc.argument("data");
						  if (data == null) data = "";
						  // All three pending fields are checked, so only one external payment
						  // call can be outstanding across kinds 1, 2 and the default table.
						  if (a.pendingNvcatCallback != null || a.pendingSecondCallback != null || a.pendingResultCallback != null) {
							  res.error("NICEAND_BUSY", "card call in progress", null);
							  return;
						  }
						  // A null data argument was already turned into an empty string, so it is
						  // rejected here too.
						  if (data.length() == 0) {
							  res.error("INVALID_ARGS", "data required", null);
							  return;
						  }
						  try {
							  Intent intent = new Intent();
							  intent.setAction("NICEVCAT");
							  intent.setPackage(nicePackage);
							  intent.putExtra("NVCATSENDDATA", data);
							  intent.setType("text/plain");
							  // The callback is stored before launching so it is already in place
							  // when a result comes back.
							  a.pendingNvcatCallback = res;
							  a.startActivityForResult(intent, a.nvcatRequestCode);
						  } catch (ActivityNotFoundException anfe) {
              // Clearing the field on failure keeps a failed launch from making every later call
              // fail as busy.
              a.pendingNvcatCallback = null;
              res.error("NICEAND_NOT_INSTALLED", "ANDNVCAT not installed", null);
            } catch (Exception e) {
              a.pendingNvcatCallback = null;
              res.error("NICEAND_LAUNCH_ERROR", e.getMessage(), null);
						  }
						  return;
					  }
					  // NVCAT 앱 설치 여부 조회
					  case "installed": {
						  boolean installed = true;
						  try {
							  // getPackageInfo throws when the package is absent; any exception is
							  // treated as not installed.
							  a.getPackageManager().getPackageInfo(nicePackage, 0);
						  } catch (Exception e) {
							  installed = false;
						  }
						  res.success(Boolean.valueOf(installed));
						  return;
					  }
				  }
				  res.notImplemented();
				  break;
			  case 2:
				  MainActivity a2 = this.activity;
				  String method2 = mc.method;
				  switch (method2) {
					  // VPOS 앱 호출
					  // extras 의 각 값을 문자열로 Intent extras 에 복사
					  case "call": {
						  String host = (String) mc.argument("host");
						  if (host == null) host = "";
						  Map extras = (Map) mc.argument("extras");
						  if (extras == null) extras = MapsKt.emptyMap();
						  if (a2.pendingResultCallback != null || a2.pendingSecondCallback != null || a2.pendingNvcatCallback != null) {
							  res.error("VPOS_BUSY", "VPOS call in progress", null);
							  return;
						  }
						  if (StringsKt.isBlank(host)) {
							  res.error("INVALID_ARGS", "host required", null);
							  return;
						  }
						  try {
							  Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("newvpos_app://".concat(host)));
							  // Every value is sent as a string, for example Integer 1000 becomes
							  // "1000" and null becomes "".
							  for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) extras.entrySet()) {
								  Object v = entry.getValue();
								  intent2.putExtra(entry.getKey(), v == null ? "" : v.toString());
							  }
							  a2.pendingResultCallback = res;
							  a2.startActivityForResult(intent2, a2.firstRequestCode);
						  } catch (ActivityNotFoundException anfe2) {
              a2.pendingResultCallback = null;
              res.error("VPOS_NOT_INSTALLED", "VPOS app not installed", null);
            } catch (Exception e2) {
              a2.pendingResultCallback = null;
              res.error("VPOS_LAUNCH_ERROR", e2.getMessage(), null);
						  }
						  return;
					  }
					  // VPOS 앱 설치 여부 조회
					  case "installed": {
						  boolean installed2 = true;
						  try {
							  // This check uses a fixed package name, unlike the call above, which
							  // is resolved only by URI scheme.
							  a2.getPackageManager().getPackageInfo("com.kovan.appvpos", 0);
						  } catch (Exception e3) {
							  installed2 = false;
						  }
						  res.success(Boolean.valueOf(installed2));
						  return;
					  }
				  }
				  res.notImplemented();
				  break;
			  default:
				  MainActivity a3 = this.activity;
				  String kisanPackage = a3.kisanPackage;
				  String method3 = mc.method;
				  switch (method3) {
					  // KIS-ANDAGT 앱 호출
					  // Map 의 각 key/value 를 값의 타입에 맞춰 Intent extras 로 복사
					  case "call": {
						  // No argument is required here; missing or empty extras still launch the
						  // app with no extras.
						  Map extras2 = (Map) mc.argument("extras");
						  if (extras2 == null) extras2 = MapsKt.emptyMap();
						  if (a3.pendingSecondCallback != null || a3.pendingResultCallback != null || a3.pendingNvcatCallback != null) {
							  res.error("KISAND_BUSY", "card call in progress", null);
							  return;
						  }
						  try {
							  Intent intent3 = new Intent("kr.co.kisvan.andagent.inapp");
							  intent3.setPackage(kisanPackage);
							  for (Map.Entry<String, Object> entry2 : (Set<Map.Entry<String, Object>>) extras2.entrySet()) {
								  Object v2 = entry2.getValue();
								  // Boolean, Integer and Long keep their types; any other value is
								  // sent through toString, so a Double 1.5 arrives as "1.5", and
								  // null arrives as "".
								  if (v2 instanceof Boolean) {
									  intent3.putExtra(entry2.getKey(), ((Boolean) v2).booleanValue());
								  } else if (v2 instanceof Integer) {
									  intent3.putExtra(entry2.getKey(), ((Integer) v2).intValue());
								  } else if (v2 instanceof Long) {
									  intent3.putExtra(entry2.getKey(), ((Long) v2).longValue());
								  } else if (v2 == null) {
									  intent3.putExtra(entry2.getKey(), "");
								  } else {
									  intent3.putExtra(entry2.getKey(), v2.toString());
								  }
							  }
							  // This path stores its callback in pendingSecondCallback and
							  // launches with secondRequestCode.
							  a3.pendingSecondCallback = res;
							  a3.startActivityForResult(intent3, a3.secondRequestCode);
						  } catch (ActivityNotFoundException anfe3) {
              a3.pendingSecondCallback = null;
              res.error("KISAND_NOT_INSTALLED", "KIS-ANDAGT not installed", null);
            } catch (Exception e4) {
              a3.pendingSecondCallback = null;
              res.error("KISAND_LAUNCH_ERROR", e4.getMessage(), null);
						  }
						  return;
					  }
					  // KIS-ANDAGT 앱 설치 여부 조회
					  case "installed": {
						  boolean installed3 = true;
						  try {
							  a3.getPackageManager().getPackageInfo(kisanPackage, 0);
						  } catch (Exception e5) {
							  installed3 = false;
						  }
						  res.success(Boolean.valueOf(installed3));
						  return;
					  }
				  }
				  res.notImplemented();
				  break;
			  case 3:
				  MainActivity a4 = this.activity;
				  String method4 = mc.method;
				  switch (method4) {
					  // 에디션 문자열 조회
					  case "edition": {
						  res.success(ActivityHelpers.edition(a4));
						  return;
					  }
					  // SharedPreferences "pos_prefs" 의 "autostart" 쓰기
					  case "setAutostart": {
						  // A missing or non-true argument is stored as false, and the stored
						  // value is echoed back.
						  Boolean enabled = (Boolean) mc.argument("enabled");
						  boolean on = enabled != null ? enabled.booleanValue() : false;
						  // apply writes to disk asynchronously; the in-memory preferences already
						  // hold the new value for the next getAutostart.
						  a4.getSharedPreferences("pos_prefs", 0).edit().putBoolean("autostart", on).apply();
						  res.success(Boolean.valueOf(on));
						  return;
					  }
					  // SharedPreferences 의 autostart 읽기 (기본값: 에디션이 kiosk 인지 여부)
					  case "getAutostart": {
						  // Until setAutostart has run, the answer is true only when the edition
						  // string equals "kiosk".
						  res.success(Boolean.valueOf(a4.getSharedPreferences("pos_prefs", 0).getBoolean("autostart", ActivityHelpers.edition(a4).equals("kiosk"))));
						  return;
					  }
					  // 다른 앱 위 그리기 권한 (Settings.canDrawOverlays)
					  case "autostartOk": {
						  res.success(Boolean.valueOf(Settings.canDrawOverlays(a4)));
						  return;
					  }
					  // 다른 앱 위 그리기 권한 설정 화면 이동
					  case "requestAutostart": {
						  try {
							  // Same overlay settings request as openOverlay in kind 0, returning
							  // false when the activity cannot be started.
							  a4.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + a4.getPackageName())));
							  res.success(Boolean.TRUE);
						  } catch (Exception e6) {
							  res.success(Boolean.FALSE);
						  }
						  return;
					  }
					  // Device Owner 로 지정됐는지 조회
					  case "isDeviceOwner": {
						  try {
							  // A missing service or any other exception is reported as false
							  // rather than as an error.
							  res.success(Boolean.valueOf(((DevicePolicyManager) a4.getSystemService(Context.DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(a4.getPackageName())));
						  } catch (Exception e7) {
							  res.success(Boolean.FALSE);
						  }
						  return;
					  }
					  // Device Owner 권한으로 DevicePolicyManager.reboot 호출
					  case "reboot": {
						  try {
							  DevicePolicyManager dpm = (DevicePolicyManager) a4.getSystemService(Context.DEVICE_POLICY_SERVICE);
							  // dpm.reboot is only called when this app is device owner; otherwise
							  // the caller gets false without an attempt.
							  if (dpm.isDeviceOwnerApp(a4.getPackageName())) {
								  dpm.reboot(new ComponentName(a4, AppDeviceAdminReceiver.class));
								  res.success(Boolean.TRUE);
							  } else {
								  res.success(Boolean.FALSE);
							  }
						  } catch (Exception e8) {
							  res.success(Boolean.FALSE);
						  }
						  return;
					  }
					  // BatteryManager BATTERY_PROPERTY_CAPACITY 읽기 (오류나 범위 밖이면 -1)
					  case "battery": {
						  try {
							  int cap = ((BatteryManager) a4.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
							  // Readings outside 0 to 100 are normalised: -5 or 101 give -1, while
							  // 87 passes through.
							  res.success(Integer.valueOf((cap < 0 || cap >= 101) ? -1 : cap));
						  } catch (Exception e9) {
							  res.success(-1);
						  }
						  return;
					  }
					  // 자동 재실행 플래그 설정 (인자가 true 일 때만 켜짐)
					  case "lock": {
						  // Only an argument exactly equal to Boolean.TRUE turns the flag on;
						  // null, false or any other type turns it off.
						  a4.relaunchOnPause = Intrinsics.areEqual(mc.arguments, Boolean.TRUE);
						  res.success(Boolean.TRUE);
						  return;
					  }
				  }
				  // Reached by every method name this table does not list.
				  res.notImplemented();
				  break;
		  }
	  }
}
