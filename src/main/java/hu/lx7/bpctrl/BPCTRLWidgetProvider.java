/*
 * Draws the home-screen widget from a status request. Every refresh, whether from the system, the
 * refresh button or other app code through refreshAll, shows a placeholder at once. It then
 * fetches status on a new thread and pushes the final texts. Three outcomes are possible: a
 * sign-in prompt when no token is stored, the stats, or an offline message.
 */
package hu.lx7.bpctrl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class BPCTRLWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH="hu.lx7.bpctrl.WIDGET_REFRESH";
    @Override public void onUpdate(Context c,AppWidgetManager m,int[] ids){for(int id:ids)refreshOne(c,m,id);}    
    /**
     * super.onReceive keeps handling the standard widget broadcasts; the custom refresh action
     * sent by the button redraws every instance.
     */
    @Override public void onReceive(Context c,Intent i){super.onReceive(c,i);if(ACTION_REFRESH.equals(i.getAction()))refreshAll(c);}    
    private static void refreshOne(Context c,AppWidgetManager m,int id){
        // A placeholder is pushed synchronously, so the widget shows progress while the request
        // runs on a separate thread.
        RemoteViews v=base(c);v.setTextViewText(R.id.widgetStats,"Frissítés…");m.updateAppWidget(id,v);
        new Thread(()->{
            RemoteViews rv=base(c);String tok=AppPrefs.nativeToken(c);
            // Without a stored token no request is made.
            if(tok.isEmpty()){rv.setTextViewText(R.id.widgetStats,"Jelentkezz be a BPCTRL-be");rv.setTextViewText(R.id.widgetSubStats,"Az app megnyitása után a widget automatikusan aktiválódik.");rv.setTextViewText(R.id.widgetTrace,"TRACE: —");m.updateAppWidget(id,rv);return;}
            // A missing JSON body or an ok flag that isn't true throws into the same catch as
            // network errors, so both show the offline texts. Counts use Hungarian digit grouping.
            // Trace details appear only when trace.active is true and a session object exists.
            try{NativeApi.Result r=NativeApi.getStatus(c);JSONObject j=r.json;if(j==null||!j.optBoolean("ok",false))throw new Exception();NumberFormat nf=NumberFormat.getIntegerInstance(new Locale("hu","HU"));rv.setTextViewText(R.id.widgetStats,"BP$ "+nf.format(j.optInt("balance",0))+"  ·  REP "+nf.format(j.optInt("score",0)));rv.setTextViewText(R.id.widgetSubStats,"Zónák "+j.optInt("zone_count",0)+"  ·  Értesítés "+j.optInt("unread_notifications",0));JSONObject tr=j.optJSONObject("trace");JSONObject se=tr==null?null:tr.optJSONObject("session");if(tr!=null&&tr.optBoolean("active",false)&&se!=null)rv.setTextViewText(R.id.widgetTrace,"TRACE AKTÍV · "+nf.format(se.optInt("recorded_distance_m",0))+" m · "+se.optInt("valid_point_count",0)+" pont");else rv.setTextViewText(R.id.widgetTrace,"TRACE: nincs aktív útvonal");}catch(Exception e){rv.setTextViewText(R.id.widgetStats,"BPCTRL · nincs kapcsolat");rv.setTextViewText(R.id.widgetSubStats,"Érintsd meg a frissítéshez");rv.setTextViewText(R.id.widgetTrace,"TRACE: állapot nem elérhető");}
            m.updateAppWidget(id,rv);
        },"bpctrl-widget").start();
    }
    /**
     * Builds fresh views with two click targets. The root opens the app on the map route, and the
     * refresh button broadcasts ACTION_REFRESH back to this provider. The request codes 8301 and
     * 8302 differ, so the two pending intents don't replace each other.
     */
    private static RemoteViews base(Context c){RemoteViews rv=new RemoteViews(c.getPackageName(),R.layout.bpctrl_widget);rv.setOnClickPendingIntent(R.id.widgetRoot,NotificationHelper.appIntent(c,"map",8301));Intent refresh=new Intent(c,BPCTRLWidgetProvider.class).setAction(ACTION_REFRESH);rv.setOnClickPendingIntent(R.id.widgetRefresh,PendingIntent.getBroadcast(c,8302,refresh,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));return rv;}
    public static void refreshAll(Context c){AppWidgetManager m=AppWidgetManager.getInstance(c);ComponentName cn=new ComponentName(c,BPCTRLWidgetProvider.class);int[] ids=m.getAppWidgetIds(cn);for(int id:ids)refreshOne(c,m,id);}
}
