/*
 * Plays the app's raw sound resources through one shared SoundPool, created on the first play. A
 * name is resolved to a resource by reflection, each resource is loaded once, and its sound id is
 * remembered. A play that arrives before its load has finished is parked with its volume and fired
 * by the load listener. All of this state is static and guarded by the class lock, which the load
 * listener also takes.
 */
package hu.lx7.bpctrl;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * One SoundPool for the app's raw sounds. Each sound loads on its first use and plays as soon as
 * it is loaded; later plays start at once.
 */
public final class FxSound {
    /**
     * Left package-visible and static, so it lives as long as the process and is shared by every
     * activity.
     */
    static SoundPool pool;
    /** Resource id to loaded sound id, and sound id to the volume of a play waiting for its load. */
    private static final SparseIntArray loaded=new SparseIntArray();
    /**
     * Holds at most one pending volume per sound; a second play before the load finishes only
     * replaces it, so one play results.
     */
    private static final SparseArray<Float> waiting=new SparseArray<>();
    private FxSound(){}
    /** "tap", "error" and the trace sounds have their own files; every other name X is fx_X. */
    private static int res(String name){
        // A null name resolves to 0, the value used throughout for "no such sound".
        if(name==null)return 0;String f=name.equals("tap")||name.equals("error")||name.equals("trace_start")||name.equals("trace_done")?name:"fx_"+name;
        // Looks up the field of that name on R.raw; an unknown name throws and is reported as 0,
        // so has returns false and play does nothing.
        try{return R.raw.class.getField(f).getInt(null);}catch(Exception e){return 0;}
    }
    public static boolean has(String name){return res(name)!=0;}
    /** Volume is clamped to 0..1. */
    public static synchronized void play(Context c,String name,float volume){
        // Example: a volume of 1.3 plays at 1, and -0.2 plays at 0.
        int r=res(name);if(r==0)return;float v=Math.max(0f,Math.min(1f,volume));
        // Up to 6 sounds can play at once, with game usage and sonification content type.
        if(pool==null){pool=new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            // The pending volume is taken and removed under the class lock and played outside it.
            // Status 0 means the load succeeded, and nothing plays when no play is pending.
            pool.setOnLoadCompleteListener((p,id,status)->{Float w;synchronized(FxSound.class){w=waiting.get(id);waiting.remove(id);}if(status==0&&w!=null)p.play(id,w,w,1,0,1f);});}
        // SparseIntArray.get returns 0 for a resource that has not been loaded yet.
        int id=loaded.get(r);
        // The application context is used for loading so the static pool keeps no reference to an
        // activity.
        if(id==0){id=pool.load(c.getApplicationContext(),r,1);loaded.put(r,id);waiting.put(id,v);}
        else if(waiting.get(id)!=null)waiting.put(id,v);
        else pool.play(id,v,v,1,0,1f);
    }
}
