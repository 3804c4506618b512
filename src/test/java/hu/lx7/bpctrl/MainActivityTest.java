/*
 * Checks MainActivity through a real launch: the page URL and routes, the view stack, the location
 * permission round for a trace, callbacks from services reaching the page as events, game focus
 * and the loading layer. The tests call lifecycle and callback methods directly and wait on the
 * main looper where the code posts to the UI thread.
 */
package hu.lx7.bpctrl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test public void startLoadsThePageWithBridgeOverlayAndSplash(){
        MainActivity a=launch(null);WebView web=web(a);ShadowWebView sw=shadowOf(web);
        // Without a route the URL is the server's base URL alone.
        assertEquals(server.url(),sw.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(bridge(a).isNativeApp());
        assertTrue(screen(a).getChildAt(1) instanceof FxOverlayView);
        assertTrue(screen(a).getChildAt(2) instanceof BootSplashView);
        // The notification permission request on a fresh start is the first activity started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",shadowOf(a).getNextStartedActivity().getAction());
        sw.getWebViewClient().onPageFinished(web,server.url());
        // After onPageFinished the splash must leave the view tree, leaving the WebView and the
        // overlay.
        await(()->screen(a).getChildCount()==2);
    }

    @Test public void routeFromTheIntentAndFromANewIntent(){
        MainActivity a=launch("zones/12");
        // The slash in the route is encoded as %2F; a route with no reserved characters is sent
        // unchanged.
        assertEquals(server.url()+"?route=zones%2F12",shadowOf(web(a)).getLastLoadedUrl());
        a.onNewIntent(new Intent(app,MainActivity.class).putExtra("route","notifications"));
        assertEquals(server.url()+"?route=notifications",shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void traceStartsAfterThePermissionIsGranted()throws Exception{
        MainActivity a=launch(null);long id=openTrace(null);
        // A session was opened on the server, but without a location permission startTrace can
        // only ask for one.
        assertEquals("permission_requested",bridge(a).startTrace(String.valueOf(id),"90"));
        // 7101 is REQ_LOCATION. A full denial tells the page that the trace stopped and starts no
        // service.
        a.onRequestPermissionsResult(7101,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("bpctrl:trace-stopped"));
        assertNull(shadowOf(app).getNextStartedService());
        // Fine denied with coarse granted still starts the trace. The 90 seconds asked for arrive
        // as 60, the upper bound.
        a.onRequestPermissionsResult(7101,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},new int[]{PackageManager.PERMISSION_DENIED,PackageManager.PERMISSION_GRANTED});
        Intent started=shadowOf(app).getNextStartedService();
        assertEquals(TraceForegroundService.ACTION_START,started.getAction());
        assertEquals(id,started.getLongExtra("session_id",0));
        assertEquals(60,started.getIntExtra("sample_seconds",0));
    }

    @Test public void serviceCallbacksReachThePage(){
        MainActivity a=launch(null);
        // The embedded quote checks that the value is escaped inside the JS string.
        // await(()->true) runs the posted evaluateJavascript.
        MainActivity.onFirebaseToken("fcm\"1");await(()->true);
        assertEquals("window.dispatchEvent(new CustomEvent('bpctrl:fcm-token',{detail:\"fcm\\\"1\"}))",shadowOf(web(a)).getLastEvaluatedJavascript());
        MainActivity.pushTraceJson("{\"ok\":true}");await(()->true);
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("'bpctrl:trace',{detail:\"{\\\"ok\\\":true}\"}"));
        MainActivity.traceStopped("TRACE leállítva.");await(()->true);
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("'bpctrl:trace-stopped',{detail:\"TRACE leállítva.\"}"));
    }

    @Test public void gameFocusAndLoadingLayer(){
        MainActivity a=launch(null);AndroidBridge b=bridge(a);
        b.setGameFocus(true);await(()->true);
        assertNotEquals(0,a.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0,a.getWindow().getDecorView().getSystemUiVisibility()&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        b.setGameFocus(false);await(()->true);
        assertEquals(0,a.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0,a.getWindow().getDecorView().getSystemUiVisibility()&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The loading layer is appended after the existing children, so its index is the old child
        // count.
        int before=screen(a).getChildCount();
        b.showLoading("Betöltés…");await(()->true);
        assertEquals("Betöltés…",((TextView)((android.view.ViewGroup)screen(a).getChildAt(before)).getChildAt(1)).getText().toString());
        b.hideLoading();await(()->true);
        // Hiding removes the layer, bringing the count back to what it was before.
        assertEquals(before,screen(a).getChildCount());
    }
}
