/*
 * Exercises the AndroidBridge the page sees, through a real launched MainActivity and the local
 * game server from AppTest. It covers the device identity and app version, the checks on
 * startTrace and its clamping, the merging of FX prefs, and logout. State is checked through
 * AppPrefs, services started or stopped under Robolectric, and the server's own record of the
 * player.
 */
package hu.lx7.bpctrl;

import android.Manifest;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AndroidBridgeTest extends AppTest {
    @Test public void identityForThePage(){
        AndroidBridge b=bridge(launch(null));
        String id=b.getDeviceId();
        assertEquals(36,id.length());
        // A second launch must return the same id, so the id is kept in stored prefs rather than
        // made for each bridge.
        assertEquals(id,bridge(launch(null)).getDeviceId());
        assertEquals("9.2.26-e11.23-webview-18",b.getAppVersion());
        assertEquals(18,b.getAppVersionCode());
        AppPrefs.setFcmToken(app,"fcm-7");
        assertEquals("fcm-7",b.getFcmToken());
    }

    @Test public void startTraceChecksAndClampsThenStopTraceClears(){
        AndroidBridge b=bridge(launch(null));
        // Checks a non-numeric id, a non-numeric seconds value and a zero id; none starts the
        // service.
        assertEquals("false",b.startTrace("abc","5"));
        assertEquals("false",b.startTrace("12","5s"));
        assertEquals("false",b.startTrace("0","5"));
        assertNull(shadowOf(app).getNextStartedService());
        // Coarse location alone is enough for startTrace to go ahead without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("true",b.startTrace("12","1"));
        Intent i=shadowOf(app).getNextStartedService();
        assertEquals(12,i.getLongExtra("session_id",0));
        // Asking for 1 second per sample gives 2, the lower bound; MainActivityTest shows 90
        // becoming 60 at the top.
        assertEquals(2,i.getIntExtra("sample_seconds",0));
        assertTrue(AppPrefs.prefs(app).getBoolean("trace_active",false));
        b.stopTrace();
        assertEquals(TraceForegroundService.ACTION_STOP,shadowOf(app).getNextStartedService().getAction());
        assertFalse(AppPrefs.prefs(app).getBoolean("trace_active",true));
    }

    @Test public void fxPrefsKeepMissingKeysAndIgnoreBadJson()throws Exception{
        AndroidBridge b=bridge(launch(null));
        // The later partial JSON only touches its own key, and malformed JSON changes nothing. A
        // volume of 130 comes back as 100.
        b.setFxPrefs("{\"sound\":false,\"volume\":130}");
        b.setFxPrefs("{\"haptics\":false}");
        b.setFxPrefs("{not json");
        JSONObject p=new JSONObject(b.getFxPrefs());
        assertFalse(p.getBoolean("sound"));
        assertFalse(p.getBoolean("haptics"));
        assertTrue(p.getBoolean("ui_sound"));
        assertTrue(p.getBoolean("animations"));
        assertEquals(100,p.getInt("volume"));
        JSONObject caps=new JSONObject(b.getFxCapabilities());
        assertEquals(4,caps.getInt("version"));
        // Every effect FxDirector knows is listed in the capabilities.
        assertEquals(FxDirector.FX_NAMES.length,caps.getJSONArray("effects").length());
        assertEquals(100,caps.getJSONObject("prefs").getInt("volume"));
    }

    @Test public void signInThenLogoutClearsAndTellsTheServer(){
        AndroidBridge b=bridge(launch(null));
        b.storeNativeToken(TOKEN);
        assertEquals(TOKEN,AppPrefs.nativeToken(app));
        AppPrefs.setTrace(app,5,10);
        // Logging out clears the token to an empty string, clears the trace flag and stops the
        // trace service. The server is told on another thread, so the test waits until it no
        // longer knows the player.
        b.unregisterNative();
        assertEquals("",AppPrefs.nativeToken(app));
        assertFalse(AppPrefs.prefs(app).getBoolean("trace_active",true));
        assertEquals(TraceForegroundService.class.getName(),shadowOf(app).getNextStoppedService().getComponent().getClassName());
        await(()->server.player(TOKEN)==null);
    }
}
