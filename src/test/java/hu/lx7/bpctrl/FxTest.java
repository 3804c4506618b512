/*
 * Drives effects through the bridge and checks their sound, vibration and drawing under
 * Robolectric shadows. Sounds start only when a test marks the resource loaded through the shadow
 * pool, which fires FxSound's load listener. Time is moved by idling the main looper for a set
 * duration. The tests cover a sound plus a haptic pattern plus an overlay for one effect, the
 * filter that drops quick repeats, the gate on tap sounds, and the demo sequence.
 */
package hu.lx7.bpctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FxTest extends AppTest {
    MainActivity a;
    AndroidBridge b;
    /**
     * FxSound.pool is static and outlives each test, so its record of played sounds is cleared
     * first.
     */
    @Before public void open(){a=launch(null);b=bridge(a);if(FxSound.pool!=null)shadowOf(FxSound.pool).clearPlayed();}
    /** Finishes the sound's first load, which plays it if a play was waiting. */
    static ShadowSoundPool loaded(int res){ShadowSoundPool p=shadowOf(FxSound.pool);p.notifyResourceLoaded(res,true);return p;}
    /**
     * The last vibration pattern requested on the device's Vibrator.
     */
    static long[] pattern(Context c){return shadowOf(c.getSystemService(Vibrator.class)).getPattern();}

    @Test public void playEffectPlaysItsSoundOrTap(){
        b.playEffect("cash");
        ShadowSoundPool p=loaded(R.raw.fx_cash);
        // The play queued before the load is fired when the load completes, at volume 0.8.
        assertEquals(0.8f,p.getResourcePlaybacks(R.raw.fx_cash).get(0).leftVolume,0.001f);
        b.playEffect("reward");
        // reward has no sound of its own, so tap is played instead.
        assertTrue(loaded(R.raw.tap).wasResourcePlayed(R.raw.tap));
        b.setFxPrefs("{\"sound\":false}");
        b.playEffect("cash");
        // With sound turned off the count stays at the one play from before.
        assertEquals(1,p.getResourcePlaybacks(R.raw.fx_cash).size());
    }

    @Test public void playFxPlaysSoundHapticAndOverlay(){
        FxOverlayView ov=(FxOverlayView)screen(a).getChildAt(1);
        assertTrue(ov.getWidth()>0);
        b.playFx("cash_big","{\"cash\":1250}");
        assertTrue(loaded(R.raw.fx_cash_big).wasResourcePlayed(R.raw.fx_cash_big));
        // The haptic pattern is checked against one fixed array.
        assertArrayEquals(new long[]{0,25,70,40},pattern(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Canvas c=new Canvas(Bitmap.createBitmap(ov.getWidth(),ov.getHeight(),Bitmap.Config.ARGB_8888));
        ov.draw(c);
        ShadowLegacyCanvas sc=Shadow.extract(c);
        // After 200 ms the draw makes 31 circle calls, and its first text is the amount with
        // Hungarian digit grouping.
        assertEquals(30+1,sc.getCirclePaintHistoryCount());
        assertEquals("+"+String.format(Locale.forLanguageTag("hu-HU"),"%,d",1250)+" BP$",sc.getDrawnTextEvent(0).text);
        // Another 2 s takes every effect past its end, so the next draw makes no circle or text
        // calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        sc.resetCanvasHistory();ov.draw(c);
        assertEquals(0,sc.getCirclePaintHistoryCount()+sc.getTextHistoryCount());
    }

    @Test public void repeatFilterAndTapGate(){
        b.playFx("rep","{}");
        ShadowSoundPool p=loaded(R.raw.fx_rep);
        // An immediate repeat is dropped, yet the same effect plays again 700 ms later.
        b.playFx("rep","{}");
        assertEquals(1,p.getResourcePlaybacks(R.raw.fx_rep).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        b.playFx("rep","{}");
        assertEquals(2,p.getResourcePlaybacks(R.raw.fx_rep).size());
        // tap plays fx_tick and is not held back by the repeat filter, so two taps in a row make
        // two plays. Turning ui_sound off stops tap plays.
        b.playFx("tap","{}");
        loaded(R.raw.fx_tick);
        b.playFx("tap","{}");
        assertEquals(2,p.getResourcePlaybacks(R.raw.fx_tick).size());
        b.setFxPrefs("{\"ui_sound\":false}");
        b.playFx("tap","{}");
        assertEquals(2,p.getResourcePlaybacks(R.raw.fx_tick).size());
    }

    @Test public void demoIsExemptFromTheFilterAndPlaysItsSequence(){
        b.playFx("level_up","{}");
        ShadowSoundPool p=loaded(R.raw.fx_level_up);
        b.playFx("demo","{}");
        // Two demos in a row both run; one level_up from the direct call plus one from each demo
        // gives 3 plays within 8.1 s.
        b.playFx("demo","{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(3,p.getResourcePlaybacks(R.raw.fx_level_up).size());
    }
}
