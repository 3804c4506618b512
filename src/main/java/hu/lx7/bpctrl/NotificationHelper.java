/*
 * Creates the app's four notification channels and builds the notifications posted to them. Each
 * channel has its own sound, vibration and importance. ensureChannels runs before every
 * notification is built, so a channel exists before anything is posted to it. traceNotification
 * returns an ongoing notification for the background trace service to post. showAlert picks a
 * channel from a type prefix and posts the notification itself. Both tap through appIntent, which
 * opens MainActivity with a "route" extra.
 */
package hu.lx7.bpctrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Holds only static helpers; the private constructor stops instances from being created.
 */
public final class NotificationHelper {
    /**
     * Channel IDs are what the system stores; the other channel settings are tied to these
     * strings.
     */
    public static final String ALERT_CHANNEL = "bpctrl_alerts_v2_dark";
    public static final String BUSINESS_CHANNEL = "bpctrl_business_tasks_v2_dark";
    public static final String CONTRACT_CHANNEL = "bpctrl_contracts_v2_dark";
    public static final String TRACE_CHANNEL = "bpctrl_trace";

    private NotificationHelper() {}

    /**
     * Safe to call repeatedly, since creating a channel whose ID already exists does not add a
     * duplicate. However, the system keeps the sound, vibration and importance of an existing
     * channel, so changing them here affects only devices that do not have that ID yet.
     */
    public static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds an android.resource URI from the package name and raw resource ID, which lets the
        // channel play a sound bundled with the app.
        Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.bpctrl_alert);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel alerts = new NotificationChannel(
                ALERT_CHANNEL,
                ctx.getString(R.string.alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription("Foglalások, támadások, contractok és City Wire értesítések");
        alerts.enableVibration(true);
        // The pattern is delay, vibrate, pause, vibrate in milliseconds: start at once, buzz 180
        // ms, wait 90 ms, buzz 180 ms again.
        alerts.setVibrationPattern(new long[]{0, 180, 90, 180});
        alerts.setSound(sound, attrs);
        nm.createNotificationChannel(alerts);


		Uri businessSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.fx_mission_ready);
		NotificationChannel business = new NotificationChannel(BUSINESS_CHANNEL, "BPCTRL · Business feladatok", NotificationManager.IMPORTANCE_HIGH);
		business.setDescription("Esedékes business mini-game és műszakindítás");
		business.enableVibration(true);
		business.setVibrationPattern(new long[]{0, 90, 55, 120});
		business.setSound(businessSound, attrs);
		nm.createNotificationChannel(business);

		Uri contractSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.fx_contract_ready);
		NotificationChannel contracts = new NotificationChannel(CONTRACT_CHANNEL, "BPCTRL · Contractok", NotificationManager.IMPORTANCE_DEFAULT);
		contracts.setDescription("Contract és terepi feladat értesítések");
		contracts.enableVibration(true);
		contracts.setVibrationPattern(new long[]{0, 70, 50, 70});
		contracts.setSound(contractSound, attrs);
		nm.createNotificationChannel(contracts);

        NotificationChannel trace = new NotificationChannel(
                TRACE_CHANNEL,
                ctx.getString(R.string.trace_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        trace.setDescription("Aktív háttérben futó ROUTE TRACE");
        // Clearing the sound and turning off vibration keeps the ongoing trace notification silent
        // on every update.
        trace.setSound(null, null);
        trace.enableVibration(false);
        nm.createNotificationChannel(trace);
    }

    /**
     * PendingIntents that differ only in extras count as the same one. With FLAG_UPDATE_CURRENT, a
     * reused requestCode therefore replaces the stored route. For example, two alerts with id 5
     * both open the route from the later call. FLAG_IMMUTABLE gives the explicit mutability flag
     * newer Android versions require.
     */
    public static PendingIntent appIntent(Context ctx, String route, int requestCode) {
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null route is sent as an empty string so the extra is always present.
        i.putExtra("route", route == null ? "" : route);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, requestCode, i, flags);
    }

    /**
     * setOnlyAlertOnce lets the trace service re-post under the same notification ID to change the
     * text without alerting again.
     */
    public static Notification traceNotification(Context ctx, String text) {
        ensureChannels(ctx);
        return new Notification.Builder(ctx, TRACE_CHANNEL).setSmallIcon(R.drawable.ic_stat_bpctrl)
                .setContentTitle("BPCTRL · ROUTE TRACE")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(appIntent(ctx, "map", 7001))
                .build();
    }

    public static void showAlert(Context ctx, String title, String body, String route, int id) {
        showAlert(ctx, title, body, route, id, "");
    }

    /**
     * The type prefix picks the channel: "business_x" goes to the business channel, "contract_x"
     * to the contract channel, and null, empty or anything else to the alert channel. The id is
     * both the notification ID and the PendingIntent request code, so posting the same id replaces
     * the earlier notification and its tap target.
     */
    public static void showAlert(Context ctx, String title, String body, String route, int id, String type) {
        ensureChannels(ctx);
        String channel = ALERT_CHANNEL;
        String t = type == null ? "" : type;
        if (t.startsWith("business_")) channel = BUSINESS_CHANNEL;
        else if (t.startsWith("contract_")) channel = CONTRACT_CHANNEL;
        Notification n = new Notification.Builder(ctx, channel).setSmallIcon(R.drawable.ic_stat_bpctrl)
                .setContentTitle(title == null || title.isEmpty() ? "BPCTRL" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(appIntent(ctx, route, id))
                .build();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, n);
    }
}
