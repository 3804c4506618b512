package hu.lx7.bpctrl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BPCTRLFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Notification ids start at 9201 and increase with each message, so alerts don't replace each
     * other. The last id is kept in alert_id, so the count goes on after a process restart.
     */
    private static final AtomicInteger IDS=new AtomicInteger(9200);
    @Override public void onNewToken(String token){super.onNewToken(token);AppPrefs.setFcmToken(this,token);MainActivity.onFirebaseToken(token);
        // The server only gets the new push token while a native token exists. Otherwise the token
        // is just stored locally.
        if(!AppPrefs.nativeToken(this).isEmpty())new Thread(()->{try{NativeApi.updatePushToken(this,token);}catch(Exception ignored){}},"bpctrl-fcm-refresh").start();
    }
    /**
     * Missing fields fall back to defaults: title "BPCTRL", empty body, route "notifications".
     */
    @Override public void onMessageReceived(RemoteMessage msg){Map<String,String> d=msg.getData();String title=d.get("title"),body=d.get("body"),route=d.get("route");int id=IDS.updateAndGet(v->Math.max(v,AppPrefs.prefs(this).getInt("alert_id",9200))+1);AppPrefs.prefs(this).edit().putInt("alert_id",id).apply();NotificationHelper.showAlert(this,title==null?"BPCTRL":title,body==null?"":body,route==null?"notifications":route,id,d.get("type"));BPCTRLWidgetProvider.refreshAll(this);}
}
