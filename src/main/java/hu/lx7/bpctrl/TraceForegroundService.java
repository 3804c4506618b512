/*
 * Runs the background route trace as a foreground location service. On start it takes the session
 * ID and sample interval from intent extras, or from stored prefs when restarted without an
 * intent. It then shows the trace notification and registers GPS and network location updates on
 * the main looper. Each accepted fix is posted to the server on a single-thread executor. The
 * reply either ends the trace through stopTrace or updates the notification, activity and widget.
 * lastSentAt and the sending flag limit uploads to one at a time, no more often than the sample
 * interval allows.
 */
package hu.lx7.bpctrl;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TraceForegroundService extends Service implements LocationListener {
    public static final String ACTION_START = "hu.lx7.bpctrl.TRACE_START";
    public static final String ACTION_STOP = "hu.lx7.bpctrl.TRACE_STOP";
    private static final int NOTIFICATION_ID = 8120;

    private LocationManager locationManager;
    /**
     * A single thread keeps uploads in order; onDestroy shuts it down, and updateNotification
     * checks that to drop late results.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private long sessionId = 0;
    private int sampleSeconds = 5;
    private long lastSentAt = 0;

    @Override public void onCreate() {
        super.onCreate();
        NotificationHelper.ensureChannels(this);
    }

    /**
     * Extras override stored values. After a START_STICKY restart the intent is null, so only the
     * stored prefs are used.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTrace("TRACE leállítva.");
            return START_NOT_STICKY;
        }
        long storedId = AppPrefs.prefs(this).getLong("trace_session_id", 0L);
        sessionId = intent != null ? intent.getLongExtra("session_id", storedId) : storedId;
        int storedInterval = AppPrefs.prefs(this).getInt("trace_sample_seconds", 5);
        sampleSeconds = intent != null ? intent.getIntExtra("sample_seconds", storedInterval) : storedInterval;
        // Clamps the interval to 2–60 seconds, so 1 becomes 2 and 120 becomes 60.
        sampleSeconds = Math.max(2, Math.min(60, sampleSeconds));

        // Stops before going foreground when there is no session or no token.
        if (sessionId <= 0 || AppPrefs.nativeToken(this).isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // From Android Q on, the location foreground type is passed so location access continues
        // while the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, NotificationHelper.traceNotification(this, "GPS indítása…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, NotificationHelper.traceNotification(this, "GPS indítása…"));
        }
        // Either fine or coarse permission is enough; the trace stops only when both are missing.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopTrace("Nincs helyengedély.");
            return START_NOT_STICKY;
        }
        startLocationUpdates();
        return START_STICKY;
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) { stopTrace("A helymeghatározás nem érhető el."); return; }
        // Converts seconds to milliseconds for the update interval. A minimum distance of 0 means
        // stationary fixes are still delivered.
        long minTime = sampleSeconds * 1000L;
        boolean requested = false;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Both providers feed this same listener. The throttle in onLocationChanged drops
                // the extra fixes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f, this, Looper.getMainLooper());
                requested = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0f, this, Looper.getMainLooper());
                requested = true;
            }
            if (!requested) stopTrace("Kapcsold be a helymeghatározást a ROUTE TRACE-hez.");
        } catch (SecurityException e) {
            stopTrace("GPS engedélyhiba.");
        }
    }

    @Override public void onLocationChanged(Location loc) {
        // With sampleSeconds 5, the window is 4500 ms, so a fix 4.6 s after the last send passes.
        // The time test runs first, so the flag is only claimed when the time has passed.
        long now = System.currentTimeMillis();
        // A mintavételi idő 90%-a után már küldhető a következő pont; egyszerre csak egy kérés fut.
        if (now - lastSentAt < sampleSeconds * 900L || sending.getAndSet(true)) return;
        // lastSentAt is set when the request is started, not when it succeeds, so a failed upload
        // still waits a full window.
        lastSentAt = now;
        // The sequence number is stored in prefs. It starts at 2 when none is stored and advances
        // even if the upload later fails.
        int seq = AppPrefs.prefs(this).getInt("trace_seq", 1) + 1;
        AppPrefs.prefs(this).edit().putInt("trace_seq", seq).apply();
        // Converts metres per second to km/h, so 10 m/s becomes 36 km/h. Negative values become 0,
        // and the speed is null when the fix has none.
        Float speed = loc.hasSpeed() ? Math.max(0f, loc.getSpeed() * 3.6f) : null;
        network.execute(() -> {
            try {
                // Accuracy is floored at 0.1 m. The fix time falls back to the device clock when
                // it is 0 or less.
                NativeApi.Result r = NativeApi.postTraceSample(this, sessionId, seq, loc.getLatitude(), loc.getLongitude(), Math.max(0.1f, loc.getAccuracy()), speed, loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis());
                // The checks run in a fixed order: an auth failure, then an empty body, then
                // server-side expiry, then a "no active trace" error. Only replies that pass all
                // of them update the display.
                if (r.status == 401) { stopTrace("A mobil hitelesítés lejárt. Nyisd meg a BPCTRL-t."); return; }
                if (r.json == null) return;
                if (r.json.optBoolean("expired", false)) { stopTrace(r.json.optString("error", "A TRACE lejárt.")); return; }
                if (!r.json.optBoolean("ok", true) && r.json.optString("error", "").contains("aktív ROUTE TRACE")) {
                    stopTrace("A TRACE már nem aktív."); return;
                }
                JSONObject trace = r.json.optJSONObject("trace");
                // The recorded distance defaults to 0 when the trace or session object is absent.
                int distance = trace != null && trace.optJSONObject("session") != null ? trace.optJSONObject("session").optInt("recorded_distance_m", 0) : 0;
                String line = r.json.optBoolean("accepted", false) ? "Rögzítés aktív · " + distance + " m" : rejectText(r.json.optString("reject_reason", ""), distance);
                updateNotification(line);
                MainActivity.pushTraceJson(r.json.toString());
                BPCTRLWidgetProvider.refreshAll(this);
            } catch (Exception ignored) {
                updateNotification("Kapcsolati hiba · újrapróbáljuk");
            } finally { sending.set(false); }
        });
    }

    /**
     * Maps the server's reject_reason to a status line. Unknown or empty reasons fall through to
     * the generic skipped-point text.
     */
    private String rejectText(String reason, int distance) {
        if ("speed".equals(reason)) return "Túl gyors pont · " + distance + " m érvényes";
        if ("gps_accuracy".equals(reason)) return "Pontatlan GPS · " + distance + " m érvényes";
        if ("gps_jump".equals(reason)) return "GPS ugrás · " + distance + " m érvényes";
        return "Pont kihagyva · " + distance + " m érvényes";
    }

    private void updateNotification(String text) {
        // After onDestroy, a late reply or an interrupted request posts no notification.
        if (network.isShutdown()) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, NotificationHelper.traceNotification(this, text));
    }

    /**
     * Can be called both from the main thread and from the upload thread. Removing location
     * updates first stops new fixes from arriving while the service shuts down.
     */
    private void stopTrace(String reason) {
        try { if (locationManager != null) locationManager.removeUpdates(this); } catch (Exception ignored) {}
        AppPrefs.clearTrace(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        MainActivity.traceStopped(reason);
        BPCTRLWidgetProvider.refreshAll(this);
    }

    @Override public void onDestroy() {
        try { if (locationManager != null) locationManager.removeUpdates(this); } catch (Exception ignored) {}
        // shutdownNow interrupts any upload in progress. From then on updateNotification sees the
        // executor as shut down.
        network.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    /**
     * A single provider turning off is tolerated; the trace stops only when both GPS and network
     * are disabled.
     */
    @Override public void onProviderDisabled(String provider) {
        try {
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                stopTrace("A ROUTE TRACE leállt: a helymeghatározást kikapcsoltad.");
            }
        } catch (Exception ignored) {}
    }
}
