/*
 * Calls the push service's callbacks directly and checks what each leaves behind: a new token ends
 * up in preferences, on the server's player record and in a page event, and a data message becomes
 * a notification whose channel, title and tap target follow its fields or fall back to defaults.
 */
package hu.lx7.bpctrl;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    @Test public void newTokenIsStoredHandedToThePageAndSent(){
        // The native token is set first so that the upload is made for TOKEN, the key by which the
        // server's player record is read back below.
        MainActivity a=launch(null);AppPrefs.setNativeToken(app,TOKEN);
        Robolectric.buildService(BPCTRLFirebaseMessagingService.class).create().get().onNewToken("fcm-42");
        assertEquals("fcm-42",AppPrefs.fcmToken(app));
        // The upload is asynchronous, so the server is polled rather than read once.
        await(()->"fcm-42".equals(server.player(TOKEN).optString("fcm_token")));
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("'bpctrl:fcm-token',{detail:\"fcm-42\"}"));
    }

    Notification receive(RemoteMessage.Builder m){
        // Clearing first makes index 0 the notification this message posted; a message that posts
        // nothing makes get(0) throw.
        NotificationManager nm=app.getSystemService(NotificationManager.class);nm.cancelAll();
        Robolectric.buildService(BPCTRLFirebaseMessagingService.class).create().get().onMessageReceived(m.build());
        return shadowOf(nm).getAllNotifications().get(0);
    }
    static String route(Notification n){return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route");}

    @Test public void messagesBecomeNotificationsOnTheirChannel(){
        Notification n=receive(new RemoteMessage.Builder("bpctrl").addData("type","business_shift").addData("title","Műszak").addData("body","Indul a műszak").addData("route","business/3"));
        assertEquals(NotificationHelper.BUSINESS_CHANNEL,n.getChannelId());
        assertEquals("Műszak",n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("business/3",route(n));
        assertEquals(MainActivity.class.getName(),shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(NotificationHelper.CONTRACT_CHANNEL,receive(new RemoteMessage.Builder("bpctrl").addData("type","contract_new")).getChannelId());
        // A message with no data falls back to the alert channel, the app name as title and the
        // notifications route.
        n=receive(new RemoteMessage.Builder("bpctrl"));
        assertEquals(NotificationHelper.ALERT_CHANNEL,n.getChannelId());
        assertEquals("BPCTRL",n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("notifications",route(n));
    }

    @Test public void alertsAfterAProcessRestartKeepTheEarlierOnes()throws Exception{
        Field f=BPCTRLFirebaseMessagingService.class.getDeclaredField("IDS");f.setAccessible(true);AtomicInteger ids=(AtomicInteger)f.get(null);
        // Setting the static counter to the same value before each message acts like a restart;
        // the second message bypasses receive, so the first notification is not cleared and both
        // must remain listed.
        ids.set(9200);receive(new RemoteMessage.Builder("bpctrl").addData("title","Első"));
        ids.set(9200);Robolectric.buildService(BPCTRLFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("bpctrl").addData("title","Második").build());
        assertEquals(2,shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
