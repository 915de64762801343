package app.lorvitia;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lorvitia activity. A Capacitor BridgeActivity. We add:
 *
 *  - Registration of the native plugin (OndePhonePlugin).
 *  - At startup, microphone, camera and, per Android version, notification,
 *    nearby Wi-Fi, Bluetooth or location permissions, then a one-time
 *    battery-optimization exemption prompt.
 *  - The listening mode (ListenService), started with the activity and
 *    stopped when the activity is really destroyed.
 *  - The WebView kept running while the activity is paused.
 */
public class MainActivity extends BridgeActivity {

    private static final int REQ_ALL = 4101;
    private static final String KEY_BATTERY_ASKED = "batteryAsked";
    /**
     * Per instance only: a recreated activity runs the permission request once more.
     */
    private boolean asked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so the plugin is known when the bridge is created.
        registerPlugin(OndePhonePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so a stopped service is restarted here.
        ensureListen();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getBridge() != null) {
            WebView wv = getBridge().getWebView();
            // Do not let the WebView be paused when the screen locks.
            if (wv != null) {
                // super.onPause has just paused the WebView. This undoes it, so the page's timers
                // keep running with the screen locked.
                wv.onResume();
                wv.resumeTimers();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop the listening mode when the activity really ends, but not when
        // it is merely recreated (rotation, theme).
        if (!isChangingConfigurations()) {
            // Stopping the service also releases its wakelock in ListenService.onDestroy.
            stopService(new Intent(this, ListenService.class));
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_ALL) return;
        // Permissions changed: restart the service and tell the plugin.
        ListenService.start(this);
        OndePhonePlugin.permitsChanged();
        askBatteryOnce();
    }

    private void ensureListen() {
        ListenService.start(this);
        // The service is started every time, but permissions are requested at most once per
        // instance.
        if (asked) return;
        asked = true;

        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECORD_AUDIO);
        wanted.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 33) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
            wanted.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            // Before Android 12, BLE scanning needs location.
            wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        List<String> missing = new ArrayList<>();
        for (String p : wanted) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        // The battery prompt comes right away only when nothing is missing. Otherwise it waits for
        // onRequestPermissionsResult.
        if (missing.isEmpty()) askBatteryOnce();
        else requestPermissions(missing.toArray(new String[0]), REQ_ALL);
    }

    /**
     * Asks once for the battery-optimization exemption, if not already
     * granted. The user can change it later from Settings.
     */
    private void askBatteryOnce() {
        SharedPreferences sp = getSharedPreferences(OndePhonePlugin.PREFS, MODE_PRIVATE);
        if (sp.getBoolean(KEY_BATTERY_ASKED, false)) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        // Marked before launching, so a prompt that fails, is dismissed or is refused is never
        // shown again.
        sp.edit().putBoolean(KEY_BATTERY_ASKED, true).apply();
        try {
            Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception ignored) {
            // Settings screen not available: nothing else to do.
        }
    }
}
