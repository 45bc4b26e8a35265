/*
 * Gets one location fix, reverse-geocodes it and posts a JSON result named UpdateGPS to the lobby
 * or the table through JsBridge. request checks the permission and the enabled providers, then
 * prefers the newest cached fix. Without a cached fix it registers one listener on every enabled
 * provider on the main looper and posts a timeout. The listener and the timeout share one Runnable
 * guarded by a done flag, so only the first of them unregisters and reports, while sBusy ignores
 * new requests until then. report builds the JSON and geocodes on a new thread.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * 单次定位 + 地址反查，结果以 UpdateGPS 投给 JS。
 * 定位监听使用 Looper.getMainLooper()。
 */
public final class GpsHelper {

    private static final String TAG = "YYGps";
    /**
     * How long to wait for a fresh fix before reporting the cached fix, or an error.
     */
    private static final long TIMEOUT_MS = 8000;
    /**
     * Set just before the cached-fix lookup, and cleared either right after a cached fix is found
     * or by timeoutRun on the main thread.
     */
    private static boolean sBusy;

    private GpsHelper() {}

    private static boolean hasPermission(Context ctx) {
        // Either the fine or the coarse location permission is enough.
        return ctx.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean anyProviderEnabled(LocationManager lm) {
        try {
            // getProviders(true) lists only enabled providers, and an exception counts as none
            // enabled.
            return !lm.getProviders(true).isEmpty();
        } catch (Throwable ignore) {}
        return false;
    }

    private static Location lastKnown(LocationManager lm) {
        Location best = null;
        try {
            // Scans every provider, enabled or not, and keeps the fix with the latest getTime; for
            // times 1000 and 2000 it keeps 2000 whatever the accuracy.
            for (String p : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(p);
                if (l == null) continue;
                if (best == null || l.getTime() > best.getTime()) best = l;
            }
        } catch (Throwable t) {
            Log.w(TAG, "lastKnown: " + t);
        }
        return best;
    }

    /** 地址反查。优先省/市/区，必要时回退到 AddressLine。 */
    private static String reverse(double lat, double lng) {
        // Geocoder needs the activity as its context, and each failure returns "" so the address
        // is always a string.
        Cocos2dxActivity a = JsBridge.activity();
        if (a == null) return "";
        if (!Geocoder.isPresent()) return "";
        try {
            List<Address> list =
                    new Geocoder(a, Locale.CHINA).getFromLocation(lat, lng, 1);
            if (list != null && !list.isEmpty()) {
                Address ad = list.get(0);
                StringBuilder sb = new StringBuilder();
                append(sb, ad.getAdminArea());   // 省
                append(sb, ad.getLocality());    // 市
                append(sb, ad.getSubLocality()); // 区/县
                // The full first address line is used only when province, city and district are
                // all empty.
                if (sb.length() == 0) {
                    append(sb, ad.getAddressLine(0));
                }
                return sb.toString();
            }
        } catch (Throwable t) {
            Log.w(TAG, "reverse geocode: " + t);
        }
        return "";
    }

    private static void append(StringBuilder sb, String s) {
        if (s == null || s.length() == 0) return;
        // Skips a part already contained in the text, e.g. a city equal to its province is written
        // once; a part that is just a substring of earlier text is skipped too.
        if (sb.indexOf(s) >= 0) return; // 去重
        sb.append(s);
    }

    /** reverse 同步（网络）：放后台线程，避免卡 UI。 */
    private static void report(final boolean toLobby, final Location loc, final String msg) {
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject o = new JSONObject();
                try {
                    // With no fix, JS gets berror true and code -1 with an empty address.
                    if (loc == null) {
                        o.put("berror", true);
                        o.put("code", -1);
                        o.put("address", "");
                        o.put("msg", "no location");
                    } else {
                        String addr = reverse(loc.getLatitude(), loc.getLongitude());
                        o.put("berror", false);
                        o.put("code", 0);
                        o.put("longitude", loc.getLongitude());
                        o.put("latitude", loc.getLatitude());
                        o.put("address", addr == null ? "" : addr);
                        o.put("msg", "success");
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "report: " + t);
                    // If the JSON cannot be built, nothing is sent to JS.
                    return;
                }
                if (toLobby) JsBridge.callLobby("UpdateGPS", o.toString());
                else JsBridge.callTable("UpdateGPS", o.toString());
            }
        }, "yy-gps").start();
    }

    /**
     * 发起一次定位。toLobby: true 投大厅(callLobby)，否则投桌子(callTable)。
     */
    public static void request(final boolean toLobby) {
        Cocos2dxActivity a = JsBridge.activity();
        if (a == null) return;
        if (sBusy) return; // 定位进行中忽略后续请求，免叠加回调

        // 无权限：申请权限，本轮回报 berror
        if (!hasPermission(a)) {
            // The permission request does not retry this call; this round reports an error at
            // once.
            AppActivity.requestPermissions();
            report(toLobby, null, "");
            return;
        }

        final LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !anyProviderEnabled(lm)) {
            // 无可用定位源：提示 JS 打开 GPS，并回报 berror
            JsBridge.eval("CallOpenGPS('1')");
            report(toLobby, null, "");
            return;
        }

        sBusy = true;
        Location last = lastKnown(lm);
        // A cached fix is reported at once, without waiting for a fresh one.
        if (last != null) {
            sBusy = false;
            report(toLobby, last, "");
            return;
        }

        // The timeout runs on the main looper, the same thread as the listener callbacks, so
        // checks of done[0] cannot interleave.
        final Handler h = new Handler(Looper.getMainLooper());
        // Single-element arrays let the anonymous classes share mutable state, since captured
        // locals must be final.
        final LocationListener[] holder = new LocationListener[1];
        final boolean[] done = new boolean[1];
        final Location[] fresh = new Location[1];

        final Runnable timeoutRun = new Runnable() {
            @Override public void run() {
                // Whichever of the timeout and the first location arrives first reports; any later
                // call returns here.
                if (done[0]) return;
                done[0] = true;
                sBusy = false;
                try {
                    if (holder[0] != null) lm.removeUpdates(holder[0]);
                } catch (Throwable ignore) {}
                // Prefers the listener's fix, then a cached fix that may have arrived meanwhile,
                // else null, which reports an error.
                report(toLobby, fresh[0] != null ? fresh[0] : lastKnown(lm), "");
            }
        };

        holder[0] = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Cancels the pending timeout, then runs it directly, so unregistering and
                // reporting happen in one place.
                h.removeCallbacks(timeoutRun);
                fresh[0] = location;
                timeoutRun.run();
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };

        try {
            for (String p : lm.getProviders(true)) {
                // Zero minimum time and distance ask for the first update at once; one listener
                // serves all providers, and the first delivery wins.
                lm.requestLocationUpdates(p, 0L, 0f, holder[0], Looper.getMainLooper());
            }
        } catch (Throwable t) {
            Log.w(TAG, "requestLocationUpdates: " + t);
        }
        // The timeout is posted even if registration threw, so sBusy is cleared and a result is
        // sent after 8 seconds.
        h.postDelayed(timeoutRun, TIMEOUT_MS);
    }
}
