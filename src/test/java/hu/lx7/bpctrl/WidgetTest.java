/*
 * Creates a home-screen widget and follows its texts through three states: the sign-in hint before
 * any data, the server's figures and trace after the refresh button is tapped, and offline texts
 * once the server is down and every widget is refreshed.
 */
package hu.lx7.bpctrl;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {
    ShadowAppWidgetManager widgets(){return shadowOf(AppWidgetManager.getInstance(app));}
    String text(int widget,int view){return ((TextView)widgets().getViewFor(widget).findViewById(view)).getText().toString();}

    @Test public void widgetShowsHintThenFiguresAfterRefreshThenOfflineTexts()throws Exception{
        int w=widgets().createWidget(BPCTRLWidgetProvider.class,R.layout.bpctrl_widget);
        await(()->text(w,R.id.widgetStats).equals("Jelentkezz be a BPCTRL-be"));
        assertEquals("TRACE: —",text(w,R.id.widgetTrace));
        openTrace(null);
        widgets().getViewFor(w).findViewById(R.id.widgetRefresh).performClick();
        await(()->text(w,R.id.widgetStats).equals("BP$ 1\u00a0250\u00a0000  ·  REP 4\u00a0321"));
        assertEquals("Zónák 7  ·  Értesítés 3",text(w,R.id.widgetSubStats));
        // A freshly opened trace has no samples yet, so its distance and point count are both 0.
        assertEquals("TRACE AKTÍV · 0 m · 0 pont",text(w,R.id.widgetTrace));
        server.stop();
        BPCTRLWidgetProvider.refreshAll(app);
        await(()->text(w,R.id.widgetStats).equals("BPCTRL · nincs kapcsolat"));
        assertEquals("TRACE: állapot nem elérhető",text(w,R.id.widgetTrace));
    }
}
