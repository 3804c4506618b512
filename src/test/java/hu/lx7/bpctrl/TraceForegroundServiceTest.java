/*
 * Runs the trace service against the server with simulated GPS fixes. The server's verdict on each
 * sample must show in the ongoing notification. Each server refusal or local problem must end the
 * trace, clear its preferences and tell the page why. Every start stores the trace in preferences,
 * then builds a fresh service from a start intent.
 */
package hu.lx7.bpctrl;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TraceForegroundServiceTest extends AppTest {
    MainActivity page;
    LocationManager lm;
    /**
     * Each test starts with GPS on and fine location granted; a test that needs a failure switches
     * one of them off itself.
     */
    @Before public void open(){page=launch(null);lm=app.getSystemService(LocationManager.class);shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER,true);shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);}

    ServiceController<TraceForegroundService> start(long id,Intent i){AppPrefs.setTrace(app,id,5);return Robolectric.buildService(TraceForegroundService.class,i).create().startCommand(0,1);}
    ServiceController<TraceForegroundService> start(long id){return start(id,new Intent(app,TraceForegroundService.class).setAction(TraceForegroundService.ACTION_START).putExtra("session_id",id).putExtra("sample_seconds",5));}
    void fix(double lat,double lng,float accuracy,float speedMs){Location l=new Location(LocationManager.GPS_PROVIDER);l.setLatitude(lat);l.setLongitude(lng);l.setAccuracy(accuracy);l.setSpeed(speedMs);l.setTime(System.currentTimeMillis());shadowOf(lm).simulateLocation(l);}
    /**
     * Gives notification 8120's text, or an empty string until it is posted, so await can poll
     * before the first sample is handled.
     */
    String note(){Notification n=shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8120);return n==null?"":n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();}
    String js(){String s=shadowOf(web(page)).getLastEvaluatedJavascript();return s==null?"":s;}
    /** The trace ends: preferences cleared, the page told why. */
    void stopped(String reason){await(()->js().contains("bpctrl:trace-stopped")&&js().contains(reason));assertFalse(AppPrefs.prefs(app).getBoolean("trace_active",true));}

    @Test public void samplesReachTheServerAndTheNotification()throws Exception{
        long id=openTrace(null);
        start(id);fix(47.4979,19.0402,8,5);
        await(()->note().equals("Rögzítés aktív · 0 m"));
        JSONObject sent=server.session(id).getJSONObject("last_sample");
        assertEquals(2,sent.getInt("seq"));
        // A fix at 5 m/s is sent as 18 km/h (5 × 3.6).
        assertEquals(18.0,sent.getDouble("speed_kmh"),0.01);
        assertTrue(js().contains("bpctrl:trace'"));
        // An accuracy of 80 m is over the server's 50 m limit; rejected points add no distance and
        // do not become the point the next jump is measured from.
        start(id);fix(47.4980,19.0402,80,1);
        await(()->note().equals("Pontatlan GPS · 0 m érvényes"));
        // 20 m/s is 72 km/h, over the 45 km/h limit.
        start(id);fix(47.4980,19.0402,8,20);
        await(()->note().equals("Túl gyors pont · 0 m érvényes"));
        // 47.5100 is about 1.35 km north of the accepted 47.4979 fix, over the 500 m jump limit.
        start(id);fix(47.5100,19.0402,8,1);
        await(()->note().equals("GPS ugrás · 0 m érvényes"));
        // 0.0009 degrees of latitude on a 6 371 km radius is about 100.07 m, shown rounded as 100
        // m.
        start(id);fix(47.4988,19.0402,8,1);
        await(()->note().equals("Rögzítés aktív · 100 m"));
    }

    @Test public void serverAnswersStopTheTrace()throws Exception{
        start(openTrace(null));AppPrefs.setNativeToken(app,"stale");fix(47.4979,19.0402,8,1);
        stopped("A mobil hitelesítés lejárt.");
        // The sleep moves the clock past the session's expiry, since the server expires a session
        // only when the current time is strictly later.
        start(openTrace("0"));Thread.sleep(5);fix(47.4979,19.0402,8,1);
        stopped("A ROUTE TRACE ideje lejárt.");
        long id=openTrace(null);
        assertTrue(page("/api/trace/stop","{\"session_id\":"+id+"}").getBoolean("ok"));
        start(id);fix(47.4979,19.0402,8,1);
        stopped("A TRACE már nem aktív.");
    }

    @Test public void localReasonsStopTheTrace()throws Exception{
        assertTrue(shadowOf(start(0).get()).isStoppedBySelf());
        long id=openTrace(null);AppPrefs.setNativeToken(app,"");
        assertTrue(shadowOf(start(id).get()).isStoppedBySelf());
        AppPrefs.setNativeToken(app,TOKEN);
        start(id,new Intent(app,TraceForegroundService.class).setAction(TraceForegroundService.ACTION_STOP));
        stopped("TRACE leállítva.");
        TraceForegroundService s=start(id).get();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER,false);
        stopped("a helymeghatározást kikapcsoltad");
        assertTrue(shadowOf(s).isStoppedBySelf());
        start(id);
        stopped("Kapcsold be a helymeghatározást");
        // GPS is still off here, so getting the permission message shows that permission is
        // checked before the provider.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(id);
        stopped("Nincs helyengedély.");
    }
}
