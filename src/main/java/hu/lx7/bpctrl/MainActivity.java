/*
 * Hosts the game page in a WebView and layers the FX overlay and the boot splash over it in one
 * FrameLayout. The page talks to native code through the AndroidBridge, which calls back into this
 * activity for effects, game focus, the loading layer and the location request for a trace.
 * Background services reach the page through the static current field: toPage turns a value into a
 * window CustomEvent and runs it on the UI thread. The lifecycle keeps current and resumed in step
 * with the live, foreground activity.
 */
package hu.lx7.bpctrl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The launcher activity: the game's page in a WebView with the AndroidBridge, the FX overlay over
 * it and the boot splash on top until the page has loaded.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that tell the two permission results apart in onRequestPermissionsResult.
     */
    private static final int REQ_LOCATION=7101,REQ_NOTIFICATIONS=7102;
    /** The live activity that the services' callbacks reach; null when none is alive. */
    private static volatile MainActivity current;
    private FrameLayout root;
    private WebView web;
    private FxOverlayView overlay;
    private BootSplashView splash;
    private AndroidBridge bridge;
    private LinearLayout loading;
    /**
     * True between onResume and onPause; playAutoFx reads it.
     */
    private boolean resumed;
    /**
     * The trace parameters are kept across the permission dialog so the result callback can start
     * the trace.
     */
    private long traceId;
    private int traceSeconds;

    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        // Children are added to root in the order web, overlay, splash, so the splash draws on top
        // and the overlay sits between it and the page.
        root=new FrameLayout(this);web=new WebView(this);overlay=new FxOverlayView(this);splash=new BootSplashView(this);bridge=new AndroidBridge(this);
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);
        // The bridge is registered before the first loadUrl, so the page can see it on its first
        // load.
        web.addJavascriptInterface(bridge,"AndroidBridge");
        // When the page finishes loading, the splash's finish is called.
        web.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView v,String url){splash.finish();}});
        root.addView(web,-1,-1);root.addView(overlay,-1,-1);root.addView(splash,-1,-1);setContentView(root);
        // current is set before the page loads, so service callbacks can reach the page from the
        // start.
        current=this;load(getIntent());
        UpdateChecker.check(this,false);
        // Notification permission is asked only on a fresh start (state null), so a recreated
        // activity doesn't ask again, and only on API 33 and up, where it exists.
        if(state==null&&Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},REQ_NOTIFICATIONS);
    }
    /** The base URL, with ?route= when the intent has a route. */
    private void load(Intent i){String route=i==null?null:i.getStringExtra("route");String url=NativeApi.baseUrl();if(route!=null&&!route.isEmpty())url+="?route="+Uri.encode(route);web.loadUrl(url);}
    /** Alerts, the trace notification and the widget bring a route to a running activity. */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);if(i.hasExtra("route"))load(i);}
    @Override protected void onResume(){super.onResume();resumed=true;}
    @Override protected void onPause(){resumed=false;super.onPause();}
    /**
     * current is cleared only if it still points here, since a newer instance may already have
     * replaced it.
     */
    @Override protected void onDestroy(){if(current==this)current=null;web.destroy();super.onDestroy();}

    /**
     * The trace is not started here. It starts in onRequestPermissionsResult, which needs id and
     * seconds stored first, and the request is posted to the UI thread because the caller may be
     * on another thread.
     */
    void requestLocationForNativeTrace(long id,int seconds){traceId=id;traceSeconds=seconds;runOnUiThread(()->requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQ_LOCATION));}
    /** Either location permission is enough; a denial starts nothing and tells the page. */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        // Results for other request codes, such as notifications, are passed to super and
        // otherwise ignored.
        super.onRequestPermissionsResult(code,permissions,results);if(code!=REQ_LOCATION)return;
        // The first granted entry starts the trace and returns, so a denied fine location with a
        // granted coarse one still starts it.
        for(int r:results)if(r==PackageManager.PERMISSION_GRANTED){bridge.startTraceAfterPermission(traceId,traceSeconds);return;}
        // An empty results array, as on a cancelled dialog, also ends up here as a denial.
        traceStopped("Nincs helyengedély.");
    }
    /**
     * The overlay and the WebView are handed to FxDirector, which plays the effect named in name
     * with the JSON parameters.
     */
    void playFx(String name,String json){FxDirector.play(this,overlay,web,name,json);}
    /** Effects the page fires by itself are dropped while the activity is not in front. */
    void playAutoFx(String name,String json){if(resumed)playFx(name,json);}
    /** While on, the screen stays on and the system bars are hidden. */
    @SuppressWarnings("deprecation")
    void setGameFocus(boolean on){runOnUiThread(()->{
        // Immersive sticky mode brings the hidden bars back briefly on a swipe, then hides them
        // again.
        if(on){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}
        else{getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);}});}
    /**
     * The layer is created once and reused, so repeated calls only change the label.
     */
    void showNativeLoading(String label){runOnUiThread(()->{
        // Making the layer clickable lets it take touches meant for the page below. It is added
        // last to root, so it covers the page, overlay and splash. The label is child 1, after the
        // ProgressBar.
        if(loading==null){loading=new LinearLayout(this);loading.setOrientation(LinearLayout.VERTICAL);loading.setGravity(Gravity.CENTER);loading.setBackgroundColor(0xCC080B10);loading.setClickable(true);loading.addView(new ProgressBar(this));TextView t=new TextView(this);t.setTextColor(0xFFF5F7FA);t.setGravity(Gravity.CENTER);loading.addView(t);root.addView(loading,-1,-1);}
        ((TextView)loading.getChildAt(1)).setText(label==null?"":label);});}
    /**
     * The reference is cleared so the next show builds a fresh layer.
     */
    void hideNativeLoading(){runOnUiThread(()->{if(loading!=null){root.removeView(loading);loading=null;}});}

    /**
     * The three callbacks below only forward to the page, and do nothing when no activity is
     * alive.
     */
    public static void onFirebaseToken(String token){toPage("bpctrl:fcm-token",token);}
    public static void pushTraceJson(String json){toPage("bpctrl:trace",json);}
    public static void traceStopped(String reason){toPage("bpctrl:trace-stopped",reason);}
    /** Fires a window event with the value, JSON-quoted, as its detail. */
    private static void toPage(String event,String value){MainActivity a=current;if(a==null)return;String js="window.dispatchEvent(new CustomEvent('"+event+"',{detail:"+JSONObject.quote(value==null?"":value)+"}))";a.runOnUiThread(()->{if(!a.isDestroyed())a.web.evaluateJavascript(js,null);});}
}
