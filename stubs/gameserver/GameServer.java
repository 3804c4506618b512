/*
 * Runs a loopback-only HTTP server that answers JSON requests from in-memory state: players keyed
 * by bearer token (loaded from the settings object), trace sessions numbered from 1, and a fixed
 * version object. The version path needs no token; any other path with an unknown token gets 401,
 * an unknown path gets 404, and any exception gets 400. Each request is handled under the server's
 * own lock, which player() and session() also take. A trace session must be started before samples
 * count. Accepted samples add haversine distance to the session; rejected ones leave the last
 * accepted point unchanged.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the BPCTRL game server, which is not rebuilt here. It answers the app's native API
 * on 127.0.0.1 from its own state: players by native token (from a JSON settings file, see
 * players.json), trace sessions that the game's page opens and closes, the samples checked
 * against them, push tokens and the version it was started with.
 * Start: GameServer <port> <settings.json>
 */
public final class GameServer {
    private final HttpServer http;
    private final JSONObject version;
    private final Map<String,JSONObject> players=new HashMap<>();
    private final Map<Long,JSONObject> sessions=new HashMap<>();
    private long nextSession=1;

    public static void main(String[] args)throws Exception{
        GameServer s=start(Integer.parseInt(args[0]),new JSONObject(Files.readString(Path.of(args[1]))));
        System.out.println("BPCTRL game server stand-in: "+s.url());
    }
    /** Port 0 picks a free one. */
    public static GameServer start(int port,JSONObject settings)throws Exception{return new GameServer(port,settings);}
    private GameServer(int port,JSONObject settings)throws Exception{
        version=settings.optJSONObject("version")==null?new JSONObject():settings.getJSONObject("version");
        JSONArray list=settings.optJSONArray("players");for(int i=0;list!=null&&i<list.length();i++){JSONObject p=list.getJSONObject(i);players.put(p.getString("token"),p);}
        http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0);
        http.createContext("/",this::handle);http.start();
    }
    public String url(){return "http://127.0.0.1:"+http.getAddress().getPort();}
    public void stop(){http.stop(0);}
    /** A player's state, or null once its token is forgotten. */
    public synchronized JSONObject player(String token){return players.get(token);}
    public synchronized JSONObject session(long id){return sessions.get(id);}

    private void handle(HttpExchange ex)throws IOException{
        int status=200;JSONObject out;
        try{
            String path=ex.getRequestURI().getPath(),body=new String(ex.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
            JSONObject in=body.isEmpty()?new JSONObject():new JSONObject(body);
            String auth=ex.getRequestHeaders().getFirst("Authorization"),token=auth!=null&&auth.startsWith("Bearer ")?auth.substring(7):"";
            synchronized(this){
                JSONObject player=players.get(token);
                if(path.equals("/api/native/version"))out=new JSONObject(version.toString());
                else if(player==null){status=401;out=new JSONObject().put("ok",false).put("error","Ismeretlen mobil token.");}
                else out=route(path,in,token,player);
                if(out==null){status=404;out=new JSONObject().put("ok",false).put("error","Nincs ilyen végpont.");}
            }
        }catch(Exception e){status=400;out=new JSONObject();try{out.put("ok",false).put("error","Hibás kérés.");}catch(Exception ignored){}}
        byte[] b=out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type","application/json; charset=utf-8");ex.sendResponseHeaders(status,b.length);
        try(OutputStream o=ex.getResponseBody()){o.write(b);}
    }

    private JSONObject route(String path,JSONObject in,String token,JSONObject player)throws Exception{
        JSONObject ok=new JSONObject().put("ok",true);
        switch(path){
            case "/api/native/status":
                return ok.put("balance",player.optLong("balance")).put("score",player.optLong("score")).put("zone_count",player.optInt("zone_count")).put("unread_notifications",player.optInt("unread_notifications")).put("trace",trace(openSession(token)));
            case "/api/native/push-token": player.put("fcm_token",in.getString("fcm_token")).put("device_id",in.optString("device_id"));return ok;
            case "/api/native/unregister": players.remove(token);return ok;
            case "/api/trace/start":{
                JSONObject s=new JSONObject().put("id",nextSession++).put("token",token).put("active",true).put("recorded_distance_m",0.0).put("valid_point_count",0);
                if(in.has("expires_in_s"))s.put("expires_at",System.currentTimeMillis()+in.getLong("expires_in_s")*1000);
                sessions.put(s.getLong("id"),s);return ok.put("session_id",s.getLong("id"));}
            case "/api/trace/stop":{JSONObject s=sessions.get(in.optLong("session_id"));if(s!=null&&token.equals(s.getString("token")))s.put("active",false);return ok;}
            case "/api/native/trace/sample":return sample(in,token);
            default:return null;
        }
    }
    private JSONObject openSession(String token)throws Exception{for(JSONObject s:sessions.values())if(s.getBoolean("active")&&token.equals(s.getString("token")))return s;return null;}
    private static JSONObject trace(JSONObject s)throws Exception{
        JSONObject t=new JSONObject().put("active",s!=null&&s.getBoolean("active"));
        if(s!=null)t.put("session",new JSONObject().put("id",s.getLong("id")).put("recorded_distance_m",(long)Math.round(s.getDouble("recorded_distance_m"))).put("valid_point_count",s.getInt("valid_point_count")));
        return t;
    }
    /** Checks in order: accuracy over 50 m, speed over 45 km/h, a jump over 500 m from the last accepted point. */
    private JSONObject sample(JSONObject in,String token)throws Exception{
        JSONObject s=sessions.get(in.optLong("session_id"));
        if(s==null||!token.equals(s.getString("token"))||!s.getBoolean("active"))return new JSONObject().put("ok",false).put("error","Nincs aktív ROUTE TRACE ehhez a munkamenethez.");
        if(s.has("expires_at")&&System.currentTimeMillis()>s.getLong("expires_at")){s.put("active",false);return new JSONObject().put("ok",false).put("expired",true).put("error","A ROUTE TRACE ideje lejárt.");}
        s.put("last_sample",in);
        double lat=in.getDouble("lat"),lng=in.getDouble("lng");String reason=null;
        if(in.getDouble("accuracy_m")>50)reason="gps_accuracy";
        else if(!in.isNull("speed_kmh")&&in.getDouble("speed_kmh")>45)reason="speed";
        else if(s.has("last_lat")){double d=haversine(s.getDouble("last_lat"),s.getDouble("last_lng"),lat,lng);if(d>500)reason="gps_jump";else s.put("recorded_distance_m",s.getDouble("recorded_distance_m")+d);}
        if(reason==null)s.put("last_lat",lat).put("last_lng",lng).put("valid_point_count",s.getInt("valid_point_count")+1);
        JSONObject r=new JSONObject().put("ok",true).put("accepted",reason==null).put("trace",trace(s));
        return reason==null?r:r.put("reject_reason",reason);
    }
    private static double haversine(double lat1,double lng1,double lat2,double lng2){
        double p1=Math.toRadians(lat1),p2=Math.toRadians(lat2),dp=p2-p1,dl=Math.toRadians(lng2-lng1);
        double a=Math.sin(dp/2)*Math.sin(dp/2)+Math.cos(p1)*Math.cos(p2)*Math.sin(dl/2)*Math.sin(dl/2);
        return 6371000*2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
    }
}
