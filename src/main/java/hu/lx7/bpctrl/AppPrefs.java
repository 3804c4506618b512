/*
 * Wraps a single private SharedPreferences file holding the device id, auth and push tokens, trace
 * state and effect settings. Every write uses apply(), so changes are queued asynchronously rather
 * than committed before the method returns.
 */
package hu.lx7.bpctrl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppPrefs {
    private static final String NAME="bpctrl_native";
    private AppPrefs(){}
    public static SharedPreferences prefs(Context c){return c.getSharedPreferences(NAME,Context.MODE_PRIVATE);}
    /**
     * A random UUID is made on the first call and stored, so every later call returns the same id.
     */
    public static String deviceId(Context c){SharedPreferences p=prefs(c);String v=p.getString("device_id","");if(v==null||v.isEmpty()){v=UUID.randomUUID().toString();p.edit().putString("device_id",v).apply();}return v;}
    public static String nativeToken(Context c){return prefs(c).getString("native_token","");}
    public static void setNativeToken(Context c,String v){prefs(c).edit().putString("native_token",v==null?"":v).apply();}
    public static String fcmToken(Context c){return prefs(c).getString("fcm_token","");}
    public static void setFcmToken(Context c,String v){prefs(c).edit().putString("fcm_token",v==null?"":v).apply();}
    /**
     * Starting a trace always resets trace_seq to 1.
     */
    public static void setTrace(Context c,long id,int sec){prefs(c).edit().putBoolean("trace_active",true).putLong("trace_session_id",id).putInt("trace_sample_seconds",sec).putInt("trace_seq",1).apply();}
    /**
     * trace_sample_seconds is kept; only the active flag, session id and sequence are reset.
     */
    public static void clearTrace(Context c){prefs(c).edit().putBoolean("trace_active",false).remove("trace_session_id").remove("trace_seq").apply();}
    public static boolean fxSound(Context c){return prefs(c).getBoolean("fx_sound",true);}
    public static boolean fxUiSound(Context c){return prefs(c).getBoolean("fx_ui_sound",true);}
    public static boolean fxHaptics(Context c){return prefs(c).getBoolean("fx_haptics",true);}
    public static boolean fxAnimations(Context c){return prefs(c).getBoolean("fx_animations",true);}
    /**
     * Clamped on read as well as in setFx, so a stored 150 reads as 100; an unset value reads as
     * 80.
     */
    public static int fxVolume(Context c){return Math.max(0,Math.min(100,prefs(c).getInt("fx_volume",80)));}
    public static void setFx(Context c,boolean sound,boolean uiSound,boolean haptics,boolean animations,int volume){prefs(c).edit().putBoolean("fx_sound",sound).putBoolean("fx_ui_sound",uiSound).putBoolean("fx_haptics",haptics).putBoolean("fx_animations",animations).putInt("fx_volume",Math.max(0,Math.min(100,volume))).apply();}
}
