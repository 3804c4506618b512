/*
 * Exposes native functions to the WebView's JavaScript through @JavascriptInterface methods. Most
 * calls read or write AppPrefs. Trace calls start or stop TraceForegroundService, and effect and
 * loading calls are passed to MainActivity. Token and logout changes end by redrawing every
 * home-screen widget. Trace starts must pass a location permission check; when neither location
 * permission is granted, the start is handed to the activity instead.
 */
package hu.lx7.bpctrl;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidBridge {
    private final MainActivity activity;
    public AndroidBridge(MainActivity activity){this.activity=activity;}
    @JavascriptInterface public boolean isNativeApp(){return true;}
    @JavascriptInterface public String getDeviceId(){return AppPrefs.deviceId(activity);}
    @JavascriptInterface public String getFcmToken(){return AppPrefs.fcmToken(activity);}
    /**
     * Falls back to the compiled VERSION_NAME only if the package lookup throws; a null
     * versionName from the package manager yields an empty string instead.
     */
    @JavascriptInterface public String getAppVersion(){
        try{PackageInfo p=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);return p.versionName==null?"":p.versionName;}catch(Exception e){return BuildConfig.VERSION_NAME;}
    }
    @JavascriptInterface public long getAppVersionCode(){
        // On API 28 and later the long version code is read; older releases use the int
        // versionCode field.
        try{PackageInfo p=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0); return Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode;}catch(Exception e){return BuildConfig.VERSION_CODE;}
    }
    /**
     * The widgets are redrawn after saving because they show a sign-in prompt for as long as the
     * stored token is empty.
     */
    @JavascriptInterface public void storeNativeToken(String token){AppPrefs.setNativeToken(activity,token);BPCTRLWidgetProvider.refreshAll(activity);}

    /**
     * Answers with a string rather than a boolean. It returns "false" when either argument fails
     * to parse or the id is not positive. It returns "permission_requested" when neither fine nor
     * coarse location is granted, after passing the clamped values to the activity. Otherwise it
     * returns the service start result. The interval is clamped to 2–60 s, so "1" becomes 2 and
     * "90" becomes 60.
     */
    @JavascriptInterface public String startTrace(String sessionId,String sampleSeconds){
        long id;int s;
        try{id=Long.parseLong(sessionId);s=Integer.parseInt(sampleSeconds);}catch(Exception e){return "false";}
        if(id<=0)return "false";
        s=Math.max(2,Math.min(60,s));
        if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            activity.requestLocationForNativeTrace(id,s);return "permission_requested";
        }
        return startTraceAfterPermission(id,s)?"true":"false";
    }
    /**
     * Clamps again so every caller gets the 2–60 range. The trace is stored in AppPrefs before the
     * service starts, and if startForegroundService throws the stored trace is cleared so the
     * prefs don't report an active trace.
     */
    boolean startTraceAfterPermission(long id,int seconds){
        if(id<=0)return false;int s=Math.max(2,Math.min(60,seconds));AppPrefs.setTrace(activity,id,s);
        Intent i=new Intent(activity,TraceForegroundService.class).setAction(TraceForegroundService.ACTION_START).putExtra("session_id",id).putExtra("sample_seconds",s);
        try{activity.startForegroundService(i);return true;}catch(Exception e){AppPrefs.clearTrace(activity);return false;}
    }
    /**
     * The stop request and the pref clear are independent: a failing startService is swallowed and
     * the trace is still marked inactive.
     */
    @JavascriptInterface public void stopTrace(){Intent i=new Intent(activity,TraceForegroundService.class).setAction(TraceForegroundService.ACTION_STOP);try{activity.startService(i);}catch(Exception ignored){}AppPrefs.clearTrace(activity);}
    /**
     * Does nothing while sound effects are off; a null or unknown name falls back to "tap", and
     * the 0–100 volume becomes a 0–1 gain, e.g. 80 gives 0.8.
     */
    @JavascriptInterface public void playEffect(String name){if(!AppPrefs.fxSound(activity))return;String n=name==null?"tap":name;if(!FxSound.has(n))n="tap";FxSound.play(activity,n,AppPrefs.fxVolume(activity)/100f);}
    /**
     * Null arguments become an empty name and an empty JSON object; the call then moves to the UI
     * thread, since JavaScript interface methods are not invoked on the main thread.
     */
    @JavascriptInterface public void playFx(String name,String json){String n=name==null?"":name,j=json==null?"{}":json;activity.runOnUiThread(()->activity.playFx(n,j));}
    @JavascriptInterface public void playAutoFx(String name,String json){String n=name==null?"":name,j=json==null?"{}":json;activity.runOnUiThread(()->activity.playAutoFx(n,j));}
    /**
     * If building the JSON fails, only the effect version is returned, without names or prefs.
     */
    @JavascriptInterface public String getFxCapabilities(){try{JSONObject o=new JSONObject();o.put("version",FxDirector.FX_VERSION);JSONArray names=new JSONArray();for(String s:FxDirector.FX_NAMES)names.put(s);o.put("effects",names);o.put("prefs",new JSONObject(getFxPrefs()));return o.toString();}catch(Exception e){return "{\"version\":"+FxDirector.FX_VERSION+"}";}}
    @JavascriptInterface public String getFxPrefs(){try{JSONObject o=new JSONObject();o.put("sound",AppPrefs.fxSound(activity));o.put("ui_sound",AppPrefs.fxUiSound(activity));o.put("haptics",AppPrefs.fxHaptics(activity));o.put("animations",AppPrefs.fxAnimations(activity));o.put("volume",AppPrefs.fxVolume(activity));o.put("system_animations",ValueAnimator.areAnimatorsEnabled());return o.toString();}catch(Exception e){return "{}";}}
    /**
     * Each key missing from the JSON keeps its stored value; malformed JSON is ignored and nothing
     * is written.
     */
    @JavascriptInterface public void setFxPrefs(String json){try{JSONObject o=new JSONObject(json==null?"{}":json);AppPrefs.setFx(activity,o.optBoolean("sound",AppPrefs.fxSound(activity)),o.optBoolean("ui_sound",AppPrefs.fxUiSound(activity)),o.optBoolean("haptics",AppPrefs.fxHaptics(activity)),o.optBoolean("animations",AppPrefs.fxAnimations(activity)),o.optInt("volume",AppPrefs.fxVolume(activity)));}catch(Exception ignored){}}
    @JavascriptInterface public void setGameFocus(boolean enabled){activity.setGameFocus(enabled);}
    @JavascriptInterface public void showLoading(String label){activity.showNativeLoading(label);}
    @JavascriptInterface public void hideLoading(){activity.hideNativeLoading();}
    @JavascriptInterface public void refreshWidget(){BPCTRLWidgetProvider.refreshAll(activity);}
    @JavascriptInterface public void checkForUpdates(){activity.runOnUiThread(()->UpdateChecker.check(activity,true));}
    /**
     * The token is cleared before the widget refresh, so the widgets redraw as signed out. The
     * server unregister uses the old token on its own thread and runs only if a token was stored.
     */
    @JavascriptInterface public void unregisterNative(){
        String old=AppPrefs.nativeToken(activity);AppPrefs.setNativeToken(activity,"");
        // Kilépés előtt mindig elengedjük az általunk indított háttér GPS szolgáltatást is.
        AppPrefs.clearTrace(activity);
        try{activity.stopService(new Intent(activity,TraceForegroundService.class));}catch(Exception ignored){}
        BPCTRLWidgetProvider.refreshAll(activity);
        if(!old.isEmpty())new Thread(()->{try{NativeApi.unregisterWithToken(activity,old);}catch(Exception ignored){}},"bpctrl-unregister").start();
    }
}
