/*
 * Base class for the Robolectric tests. Before each test it starts a GameServer on a free port
 * with the settings in stubs/players.json and points NativeApi.baseUrl at it through the
 * bpctrl.base_url system property. After the test it stops the server and clears that property. It
 * also has helpers to launch MainActivity, find the WebView, overlay and bridge in its view tree,
 * call the server as the page would, and wait on the main looper while background threads finish.
 */
package hu.lx7.bpctrl;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The game server stand-in from stubs/ on a free port, and the app joined as it runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The same token the tests store as the native token and send in page calls.
     */
    static final String TOKEN="demo-token";
    GameServer server;
    final Application app=RuntimeEnvironment.getApplication();

    @Before public void serve()throws Exception{serve(new JSONObject(Files.readString(Path.of("stubs/players.json"))));}
    /**
     * Stops any running server first, so a test can restart it with other settings. Port 0 lets
     * the system pick a free port.
     */
    void serve(JSONObject settings)throws Exception{if(server!=null)server.stop();server=GameServer.start(0,settings);System.setProperty("bpctrl.base_url",server.url());}
    @After public void stop(){server.stop();System.clearProperty("bpctrl.base_url");}

    /**
     * setup runs the activity through create, start and resume, so onCreate has loaded the page
     * before the activity is returned.
     */
    MainActivity launch(String route){Intent i=new Intent(app,MainActivity.class);if(route!=null)i.putExtra("route",route);return Robolectric.buildActivity(MainActivity.class,i).setup().get();}
    /**
     * The FrameLayout root set in onCreate: child 0 is the WebView, 1 the overlay, 2 the splash.
     */
    static ViewGroup screen(MainActivity a){return (ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);}
    static WebView web(MainActivity a){return (WebView)screen(a).getChildAt(0);}
    /**
     * Returns the object registered under the name the page uses, rather than making a new bridge.
     */
    static AndroidBridge bridge(MainActivity a){return (AndroidBridge)shadowOf(web(a)).getJavascriptInterface("AndroidBridge");}
    /** A call of the game's page to the server, as the demo player. */
    JSONObject page(String path,String body)throws Exception{
        // Goes straight to the server, outside NativeApi, so it sends neither the device id nor
        // the app's stored token.
        java.net.HttpURLConnection h=(java.net.HttpURLConnection)new java.net.URL(server.url()+path).openConnection();
        h.setRequestMethod("POST");h.setDoOutput(true);h.setRequestProperty("Authorization","Bearer "+TOKEN);h.getOutputStream().write(body.getBytes());
        return new JSONObject(new String(h.getInputStream().readAllBytes()));
    }
    /** Signs the demo player in and opens a trace session for it. */
    long openTrace(String expiresInS)throws Exception{AppPrefs.setNativeToken(app,TOKEN);return page("/api/trace/start",expiresInS==null?"{}":"{\"expires_in_s\":"+expiresInS+"}").getLong("session_id");}
    /** Runs the main looper until the condition holds, while background threads work. */
    static void await(BooleanSupplier condition){
        // Gives up after 10 s with an AssertionError.
        long end=System.currentTimeMillis()+10000;
        // Idling the main looper runs runnables posted from other threads by runOnUiThread. A
        // condition of ()->true therefore just flushes the UI queue once.
        while(true){shadowOf(Looper.getMainLooper()).idle();if(condition.getAsBoolean())return;if(System.currentTimeMillis()>end)throw new AssertionError("timed out");try{Thread.sleep(20);}catch(InterruptedException e){throw new AssertionError(e);}}
    }
}
