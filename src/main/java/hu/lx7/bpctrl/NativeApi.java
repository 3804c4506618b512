/*
 * Makes blocking JSON-over-HTTP calls to the game server's native API. Each public method builds
 * an optional JSON body and passes it to call with the stored or given token. call opens the
 * connection, sets timeouts and headers, and writes the body. It reads the reply from the normal
 * or the error stream and wraps the status and parsed JSON in a Result. A non-2xx status is not an
 * exception; callers check Result.status themselves.
 */
package hu.lx7.bpctrl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's only client of the game server. Every request carries the native token as a Bearer
 * token and the device id; a network failure throws, and callers catch it.
 */
public final class NativeApi {
    /** The HTTP status and the reply parsed as JSON, or null when the body is not JSON. */
    public static final class Result{public final int status;public final JSONObject json;Result(int status,JSONObject json){this.status=status;this.json=json;}}
    private NativeApi(){}
    /** The system property bpctrl.base_url, when set, points the app at another server. */
    public static String baseUrl(){String p=System.getProperty("bpctrl.base_url");return p==null||p.isEmpty()?BuildConfig.BASE_URL:p;}
    /**
     * Both GETs send no body, and the same stored token as the other calls.
     */
    public static Result getStatus(Context c)throws Exception{return call(c,"GET","/api/native/status",null,AppPrefs.nativeToken(c));}
    public static Result getVersion(Context c)throws Exception{return call(c,"GET","/api/native/version",null,AppPrefs.nativeToken(c));}
    /** A null speed is sent as JSON null. */
    public static Result postTraceSample(Context c,long sessionId,int seq,double lat,double lng,float accuracy,Float speedKmh,long timeMs)throws Exception{
        // The accuracy is sent as a double and the speed as a double or JSON.NULL. recorded_at is
        // the epoch time in milliseconds as given by the caller.
        JSONObject b=new JSONObject().put("session_id",sessionId).put("seq",seq).put("lat",lat).put("lng",lng).put("accuracy_m",(double)accuracy).put("speed_kmh",speedKmh==null?JSONObject.NULL:(Object)(double)speedKmh).put("recorded_at",timeMs);
        return call(c,"POST","/api/native/trace/sample",b,AppPrefs.nativeToken(c));}
    public static Result updatePushToken(Context c,String fcmToken)throws Exception{return call(c,"POST","/api/native/push-token",new JSONObject().put("fcm_token",fcmToken).put("device_id",AppPrefs.deviceId(c)),AppPrefs.nativeToken(c));}
    /** Uses the given token, as the stored one is already cleared at logout. */
    public static Result unregisterWithToken(Context c,String token)throws Exception{return call(c,"POST","/api/native/unregister",new JSONObject().put("device_id",AppPrefs.deviceId(c)),token);}
    private static Result call(Context c,String method,String path,JSONObject body,String token)throws Exception{
        HttpURLConnection h=(HttpURLConnection)new URL(baseUrl()+path).openConnection();
        // It gives up after 10 s when connecting and after 15 s without data while reading. The
        // device id header goes on every request, signed in or not.
        try{h.setRequestMethod(method);h.setConnectTimeout(10000);h.setReadTimeout(15000);h.setRequestProperty("Accept","application/json");h.setRequestProperty("X-Device-Id",AppPrefs.deviceId(c));
            // With a null or empty token, no Authorization header is sent.
            if(token!=null&&!token.isEmpty())h.setRequestProperty("Authorization","Bearer "+token);
            // The body is sent only when there is one, and encoded as UTF-8 to match the declared
            // charset.
            if(body!=null){h.setDoOutput(true);h.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream o=h.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
            // From 400 up the body comes from the error stream. getErrorStream can return null,
            // which is why in is checked before reading.
            int status=h.getResponseCode();InputStream in=status>=400?h.getErrorStream():h.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream();
            // A missing stream leaves out empty, which then fails to parse and gives a null json.
            if(in!=null)try(InputStream stream=in){stream.transferTo(out);}
            // Any body that is not a JSON object, including an empty one, gives null json rather
            // than an error.
            JSONObject json;try{json=new JSONObject(out.toString("UTF-8"));}catch(Exception e){json=null;}
            return new Result(status,json);
        }finally{h.disconnect();}
    }
}
