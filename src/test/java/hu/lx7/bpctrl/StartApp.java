/*
 * Prints the loaded page URL, whether the JavaScript bridge is registered, and every layer of the
 * activity's screen container with its visibility.
 */
package hu.lx7.bpctrl;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host here, Robolectric: the game server stand-in runs, MainActivity is
 * launched through its launcher intent (with -Droute=… as its route) and what the screen holds is
 * printed. Not part of the default test run; the README gives the command.
 */
public class StartApp extends AppTest {
    @Test public void start(){
        Intent launch=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("hu.lx7.bpctrl","hu.lx7.bpctrl.MainActivity");
        // An unset or empty route property launches just as the home screen would, with no route
        // extra.
        String route=System.getProperty("route");if(route!=null&&!route.isEmpty())launch.putExtra("route",route);
        // setup() takes the activity through create, start and resume, so its lifecycle callbacks
        // have run before the page and layers are read.
        MainActivity a=Robolectric.buildActivity(MainActivity.class,launch).setup().get();
        System.out.println("BPCTRL started. Page: "+shadowOf(web(a)).getLastLoadedUrl());
        System.out.println("JavaScript bridge AndroidBridge: "+(shadowOf(web(a)).getJavascriptInterface("AndroidBridge")!=null?"registered":"missing"));
        ViewGroup screen=screen(a);
        for(int i=0;i<screen.getChildCount();i++)System.out.println("Layer "+i+": "+screen.getChildAt(i).getClass().getSimpleName()+(screen.getChildAt(i).getVisibility()==View.VISIBLE?" (shown)":" (hidden)"));
    }
}
