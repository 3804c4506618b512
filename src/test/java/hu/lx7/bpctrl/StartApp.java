package hu.lx7.bpctrl;

import android.content.Intent;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host here, Robolectric: the game server stand-in runs, MainActivity is
 * launched through its launcher intent (with -Droute=… as its route) and what the screen holds is
 * printed. Not part of the default test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start()throws Exception{
        GameServer server=GameServer.start(0,new JSONObject(Files.readString(Path.of("stubs/players.json"))));
        System.setProperty("bpctrl.base_url",server.url());
        Intent launch=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("hu.lx7.bpctrl","hu.lx7.bpctrl.MainActivity");
        String route=System.getProperty("route");if(route!=null&&!route.isEmpty())launch.putExtra("route",route);
        ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class,launch).setup();
        android.view.ViewGroup root=(android.view.ViewGroup)c.get().findViewById(android.R.id.content);
        android.view.ViewGroup screen=(android.view.ViewGroup)root.getChildAt(0);
        WebView web=(WebView)screen.getChildAt(0);
        System.out.println("BPCTRL started. Page: "+shadowOf(web).getLastLoadedUrl());
        System.out.println("JavaScript bridge AndroidBridge: "+(shadowOf(web).getJavascriptInterface("AndroidBridge")!=null?"registered":"missing"));
        for(int i=0;i<screen.getChildCount();i++)System.out.println("Layer "+i+": "+screen.getChildAt(i).getClass().getSimpleName()+(screen.getChildAt(i).getVisibility()==android.view.View.VISIBLE?" (shown)":" (hidden)"));
        server.stop();
    }
}
