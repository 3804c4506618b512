/*
 * Turns a named effect plus an optional JSON payload into a sound, a haptic pattern and, when
 * allowed, overlay animations with floating cash and rep numbers. play parses the payload and
 * reads the user's preferences. It handles the light "tap" case early, then drops quick repeats
 * using the static lastName/lastAt pair. After that, one switch picks the sound name, the haptic
 * name and the overlay calls for the effect. Overlay work is queued first, then sound and haptics
 * fire, each only if its preference is on, while "demo" replays sample effects through the
 * overlay's message queue.
 */
package hu.lx7.bpctrl;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Plays named FX events (protocol v4) by coordinating sound, haptics and
 * overlay animation, each gated by its own preference.
 */
public final class FxDirector {
    private FxDirector() {}

    /** All FX names known to the protocol. */
    public static final String[] FX_NAMES = {
            "tap", "cash", "cash_big", "rep", "spend", "build", "till_collect", "till_full",
            "capture", "shield", "alert", "alarm", "heat", "explosion", "fail", "error",
            "level_up", "achievement", "reward", "message", "news", "season", "whoosh",
            "trace_start", "trace_done", "app_ready", "mission_ready", "minigame_start",
            "minigame_success", "safe_open", "sabotage_arm", "contract_ready", "operation_start",
            "attack", "defense", "purchase", "intel", "online", "offline", "countdown",
            "zone_upgrade", "upload_done", "demo"
    };
    public static final int FX_VERSION = 4;

    /**
     * Used by fmt so amounts get Hungarian digit grouping, e.g. 1250 is shown with the locale's
     * group separator between the 1 and the 250.
     */
    private static final Locale HU = Locale.forLanguageTag("hu-HU");
    /**
     * Name and uptime of the last effect that passed the repeat check; being static, the pair is
     * shared by every caller in the process, and only play and demo touch it.
     */
    private static String lastName = "";
    private static long lastAt = 0L;

    /**
     * True only when the user's animation preference is on and the system animator duration scale
     * is not zero, so the device-wide setting for turning animations off is respected as well.
     */
    public static boolean animationsAllowed(Context c) {
        return AppPrefs.fxAnimations(c) && ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * ov may be null, which turns off every overlay call but still lets sound and haptics play; a
     * null shakeTarget makes shake do nothing. The name is trimmed, so " cash " and "cash" are the
     * same effect.
     */
    public static void play(Context ctx, FxOverlayView ov, View shakeTarget, String name, String dataJson) {
        String fx = name == null ? "" : name.trim();
        JSONObject d;
        // A null, blank or malformed payload becomes an empty object, so every optLong/optString
        // below falls back to its default instead of throwing.
        try { d = new JSONObject(dataJson == null || dataJson.trim().isEmpty() ? "{}" : dataJson); }
        catch (Exception e) { d = new JSONObject(); }

        final boolean ui = "tap".equals(fx);
        final boolean sound = AppPrefs.fxSound(ctx);
        final boolean haptics = AppPrefs.fxHaptics(ctx);
        // A zero width means the overlay has not been laid out yet; skipping animation then also
        // keeps cx and cy from being used against a zero-size view.
        final boolean anim = ov != null && animationsAllowed(ctx) && ov.getWidth() > 0;
        // The stored volume is divided by 100, so a setting of 80 gives 0.8, and a tap tick then
        // plays at 0.6 × 0.8 = 0.48.
        final float vol = AppPrefs.fxVolume(ctx) / 100f;

        // Taps return here before the repeat check, so rapid taps are never dropped and never
        // overwrite lastName; with the UI sound preference off they produce nothing at all, not
        // even haptics.
        if (ui) {
            if (!AppPrefs.fxUiSound(ctx)) return;
            if (sound) FxSound.play(ctx, "tick", 0.6f * vol);
            if (haptics) FxHaptics.play(ctx, "tick");
            return;
        }

        // Drop repeats of the same effect within 700 ms so stray calls don't spam the screen.
        long now = SystemClock.uptimeMillis();
        // "demo" is exempt so it can always start, though it still records itself as lastName.
        // Example: two "cash" calls at 1000 and 1500 ms, the second is dropped; one at 1800 ms
        // would play.
        if (fx.equals(lastName) && now - lastAt < 700 && !"demo".equals(fx)) return;
        lastName = fx;
        lastAt = now;

        if ("demo".equals(fx)) { demo(ctx, ov, shakeTarget); return; }

        final long cash = d.optLong("cash", 0);
        final long rep  = d.optLong("rep", 0);
        final String title = d.optString("title", "");
        final String sub   = d.optString("subtitle", "");
        // A payload color overrides the accent used by capture; any alpha it carries is forced
        // opaque by parseColor.
        final int accent = parseColor(d.optString("color", ""), 0xFF62F6A5);
        final float w = ov != null ? ov.getWidth() : 0f, h = ov != null ? ov.getHeight() : 0f;
        // Effects center slightly above the middle: on a 1080×2000 overlay, cx is 540 and cy is
        // 840.
        final float cx = w / 2f, cy = h * 0.42f;
        // Screen density turns the dp shake amplitudes and the rep text offset into pixels, e.g.
        // 11 dp at density 3 is 33 px.
        float dp = ctx.getResources().getDisplayMetrics().density;

        // These defaults match the default branch; cashColor only sets the color of a positive
        // cash float, not of any overlay effect.
        String snd = "tap"; String hap = "tick";
        int cashColor = 0xFFFFD166;

        // Each branch sets the sound and haptic names unconditionally and draws only when anim is
        // true, so disabled animation never silences sound or haptics. A null hap means the effect
        // has no vibration.
        switch (fx) {
            case "cash": snd = "cash"; hap = "light"; cashColor = 0xFFFFD166;
                if (anim) ov.coinBurst(cx, cy, 14);
                break;
            case "cash_big": snd = "cash_big"; hap = "success"; cashColor = 0xFFFFD166;
                if (anim) { ov.coinBurst(cx, cy, 30); ov.rings(cx, cy, 0xFFFFC83D, 1); }
                break;
            case "till_collect": snd = "till_collect"; hap = "success";
                if (anim) { ov.coinRain(28); ov.banner(or(title, "KASSZA BESZEDVE"), sub, 0xFFFFC83D, 2300); }
                break;
            case "till_full": snd = "till_full"; hap = "light";
                if (anim) ov.banner(or(title, "MEGTELT A KASSZÁD"), or(sub, "Szedd be, különben elveszik a további bevétel."), 0xFFFFC83D, 3000);
                break;
            case "rep": snd = "rep"; hap = "light";
                if (anim) ov.sparkles(cx, cy, 0xFFB98CFF, 18);
                break;
            case "spend": snd = "spend"; hap = "tick"; break;
            case "build": snd = "build"; hap = "light";
                if (anim) ov.rings(cx, cy, 0xFF4EE7D4, 1);
                break;
            case "capture": snd = "capture"; hap = "success";
                if (anim) { ov.rings(cx, cy, accent, 3); ov.banner(or(title, "TERÜLET MEGSZEREZVE"), sub, accent, 2800); }
                break;
            case "shield": snd = "shield"; hap = "heavy";
                if (anim) { ov.shield(cx, cy, 0xFF78A7FF); ov.banner(or(title, "A VÉDELEM TARTOTT"), sub, 0xFF78A7FF, 2800); }
                break;
            case "alert": snd = "alert"; hap = "error";
                if (anim) { ov.vignette(0xFFFFB020, 1400, 2); ov.banner(or(title, "FIGYELEM"), sub, 0xFFFFB020, 3000); }
                break;
            case "alarm": snd = "alarm"; hap = "alarm";
                if (anim) { ov.vignette(0xFFFF3B3B, 1900, 3); ov.banner(or(title, "TÁMADÁS ÉRTE A TERÜLETEDET"), sub, 0xFFFF3B3B, 3400); shake(shakeTarget, 11 * dp); }
                break;
            case "heat": snd = "heat"; hap = "heavy";
                if (anim) { ov.vignette(0xFFFF7A1A, 1600, 2); ov.banner(or(title, "HEAT ESEMÉNY"), sub, 0xFFFF7A1A, 3000); }
                break;
            case "explosion": snd = "explosion"; hap = "alarm";
                if (anim) { ov.flash(0xFFFFFFFF, 420); ov.debris(cx, cy, 44); ov.rings(cx, cy, 0xFFFF7A1A, 2); shake(shakeTarget, 15 * dp);
                    // Explosion has no fallback title: its banner appears only when the payload
                    // supplies one, as with purchase and upload_done.
                    if (!title.isEmpty()) ov.banner(title, sub, 0xFFFF7A1A, 3000); }
                break;
            case "fail": snd = "fail"; hap = "error";
                if (anim) ov.banner(or(title, "NEM SIKERÜLT"), sub, 0xFF8292A8, 2600);
                break;
            case "error": snd = "error"; hap = "error"; if (anim) shake(shakeTarget, 7 * dp); break;
            case "level_up": snd = "level_up"; hap = "celebrate";
                if (anim) { ov.confetti(90); ov.rings(cx, cy, 0xFFB98CFF, 2); ov.banner(or(title, "SZINTLÉPÉS"), sub, 0xFFB98CFF, 3400); }
                break;
            case "achievement": snd = "achievement"; hap = "celebrate";
                if (anim) { ov.sparkles(cx, cy, 0xFFFFD166, 28); ov.banner(or(title, "ACHIEVEMENT"), sub, 0xFFFFD166, 3200); }
                break;
            // Payload cash of 1000 or more upgrades the sound to cash_big, so 1250 plays cash_big
            // and 999 plays cash; coins burst only for a positive amount.
            case "reward": snd = cash >= 1000 ? "cash_big" : "cash"; hap = "success"; cashColor = 0xFFFFD166;
                if (anim) { ov.sparkles(cx, cy, 0xFFFFD166, 14); if (cash > 0) ov.coinBurst(cx, cy, 16); ov.banner(or(title, "JUTALOM"), sub, 0xFF62F6A5, 2800); }
                break;
            case "message": snd = "message"; hap = "tick"; break;
            case "news": snd = "news"; hap = null; break;
            case "season": snd = "season"; hap = "celebrate";
                if (anim) { ov.confetti(140); ov.banner(or(title, "ÚJ SZEZON"), sub, 0xFF62F6A5, 3800); }
                break;
            case "whoosh": snd = "whoosh"; hap = null; break;
            case "app_ready": snd = "app_ready"; hap = null;
                if (anim) { ov.scanSweep(0xFF62F6A5); ov.rings(cx, cy, 0xFF62F6A5, 1); }
                break;
            case "mission_ready": snd = "mission_ready"; hap = "focus";
                if (anim) { ov.scanSweep(0xFFFFC83D); ov.banner(or(title, "ÚJ FIELD TASK"), or(sub, "Egy business vár rád."), 0xFFFFC83D, 3000); }
                break;
            case "minigame_start": snd = "minigame_start"; hap = "focus";
                if (anim) { ov.targetLock(cx, cy, 0xFF62F6A5); ov.rings(cx, cy, 0xFF62F6A5, 1); }
                break;
            case "minigame_success": snd = "minigame_success"; hap = "success";
                if (anim) { ov.sparkles(cx, cy, 0xFF62F6A5, 24); ov.rings(cx, cy, 0xFF62F6A5, 2); ov.banner(or(title, "TASK COMPLETE"), sub, 0xFF62F6A5, 2400); }
                break;
            case "safe_open": snd = "safe_open"; hap = "success";
                if (anim) { ov.coinRain(34); ov.targetLock(cx, cy, 0xFFFFC83D); ov.banner(or(title, "ZÓNASZÉF KIÜRÍTVE"), sub, 0xFFFFC83D, 2600); }
                break;
            case "sabotage_arm": snd = "sabotage_arm"; hap = "heavy";
                if (anim) { ov.targetLock(cx, cy, 0xFFFF6B6B); ov.vignette(0xFFFF3B3B, 1350, 2); ov.banner(or(title, "ÉLESÍTÉS"), or(sub, "Az eszköz várja a végső kódot."), 0xFFFF6B6B, 2800); }
                break;
            case "contract_ready": snd = "contract_ready"; hap = "light";
                if (anim) { ov.scanSweep(0xFF78A7FF); ov.banner(or(title, "CONTRACT AKTÍV"), sub, 0xFF78A7FF, 2600); }
                break;
            case "operation_start": snd = "operation_start"; hap = "focus";
                if (anim) { ov.targetLock(cx, cy, 0xFF62F6A5); ov.scanSweep(0xFF62F6A5); }
                break;
            case "attack": snd = "attack"; hap = "alarm";
                if (anim) {
                    ov.vignette(0xFFFF3B3B, 1500, 3);
                    ov.edgePulse(0xFFFF3B3B, 1200, 3);
                    ov.glitchBars(0xFFFF3B3B, 850);
                    ov.targetLock(cx, cy, 0xFFFF6B6B);
                    ov.banner(or(title, "TÁMADÁS"), sub, 0xFFFF5A5A, 3000);
                    shake(shakeTarget, 10 * dp);
                }
                break;
            case "defense": snd = "defense"; hap = "heavy";
                if (anim) { ov.shield(cx, cy, 0xFF78A7FF); ov.edgePulse(0xFF78A7FF, 1100, 2); ov.banner(or(title, "VÉDELEM AKTÍV"), sub, 0xFF78A7FF, 2600); }
                break;
            case "purchase": snd = "purchase"; hap = "light";
                if (anim) { ov.rings(cx, cy, 0xFFFFC83D, 1); if (!title.isEmpty()) ov.banner(title, sub, 0xFFFFC83D, 1900); }
                break;
            case "intel": snd = "intel"; hap = "pulse";
                if (anim) { ov.scanSweep(0xFFB98CFF); ov.glitchBars(0xFFB98CFF, 800); ov.banner(or(title, "ÚJ INTEL"), sub, 0xFFB98CFF, 2800); }
                break;
            case "online": snd = "online"; hap = "light";
                if (anim) { ov.edgePulse(0xFF62F6A5, 900, 2); ov.banner(or(title, "KAPCSOLAT HELYREÁLLT"), sub, 0xFF62F6A5, 1900); }
                break;
            case "offline": snd = "offline"; hap = "error";
                if (anim) { ov.vignette(0xFF8292A8, 1500, 2); ov.glitchBars(0xFFFF6B6B, 900); ov.banner(or(title, "NINCS HÁLÓZAT"), sub, 0xFFFF6B6B, 3000); }
                break;
            case "countdown": snd = "countdown"; hap = "tick";
                if (anim) ov.rings(cx, cy, 0xFFFFC83D, 1);
                break;
            case "zone_upgrade": snd = "zone_upgrade"; hap = "celebrate";
                if (anim) { ov.rings(cx, cy, 0xFF62F6A5, 3); ov.sparkles(cx, cy, 0xFF62F6A5, 26); ov.edgePulse(0xFF62F6A5, 1200, 2); ov.banner(or(title, "ZÓNA FEJLŐDÖTT"), sub, 0xFF62F6A5, 3000); }
                break;
            case "upload_done": snd = "upload_done"; hap = "success";
                if (anim) { ov.sparkles(cx, cy, 0xFF62F6A5, 10); if (!title.isEmpty()) ov.banner(title, sub, 0xFF62F6A5, 1800); }
                break;
            case "trace_start": snd = "trace_start"; hap = "light";
                if (anim) ov.rings(cx, cy, 0xFF62F6A5, 2);
                break;
            case "trace_done": snd = "trace_done"; hap = "success";
                if (anim) { ov.rings(cx, cy, 0xFF62F6A5, 2); ov.sparkles(cx, cy, 0xFF62F6A5, 12); }
                break;
            // Any unmatched name, including an empty one, gets the generic tap sound and tick
            // haptic with no animation.
            default:
                snd = "tap"; hap = "tick"; break;
        }

        // Floating numbers are staggered: cash appears after 120 ms and, when shown, pushes the
        // rep text to 380 ms, placed 38 dp lower. Negative cash is smaller and differently
        // colored, e.g. −500 gives "−500 BP$" at size 22; rep shows only when positive.
        if (anim) {
            long delay = 120;
            if (cash != 0) {
                ov.floatText(signed(cash) + " BP$", cash > 0 ? cashColor : 0xFFFF8A80, cx, cy, cash > 0 ? 30f : 22f, delay);
                delay += 260;
            }
            if (rep > 0) {
                ov.floatText("+" + fmt(rep) + " REP", 0xFFC9A7FF, cx, cy + 38 * dp, 24f, delay);
            }
        }
        // Sound and haptics fire after the overlay calls are queued, whether or not anim is true.
        if (sound) FxSound.play(ctx, snd, vol);
        if (haptics && hap != null) FxHaptics.play(ctx, hap);
    }

    /** Plays a timed sequence of sample effects. */
    private static void demo(Context ctx, FxOverlayView ov, View shakeTarget) {
        // Without an overlay the demo does nothing at all, not even sound.
        if (ov == null) return;
        String[][] seq = new String[][]{
                {"cash_big", "{\"cash\":1250}"},
                {"rep", "{\"rep\":180}"},
                {"mission_ready", "{\"title\":\"FIELD TASK KÉSZ\",\"subtitle\":\"A Palackgyűjtő brigád vár rád\"}"},
                {"minigame_success", "{\"title\":\"TASK COMPLETE\"}"},
                {"capture", "{\"title\":\"TERÜLET MEGSZEREZVE\",\"subtitle\":\"Így néz ki egy sikeres foglalás\"}"},
                {"level_up", "{\"title\":\"REP SZINT 3\",\"subtitle\":\"Block Operator\"}"}
        };
        for (int i = 0; i < seq.length; i++) {
            final String[] s = seq[i];
            // Steps are posted 1600 ms apart (0 to 8000 ms) on the overlay's message queue;
            // clearing lastName before each replay keeps the repeat check from dropping a step.
            ov.postDelayed(() -> { lastName = ""; play(ctx, ov, shakeTarget, s[0], s[1]); }, i * 1600L);
        }
    }

    /**
     * Moves the view sideways through decaying keyframes over 420 ms and ends at offset 0; amp is
     * in pixels. Animator exceptions are ignored so a failed shake never stops the rest of the
     * effect.
     */
    private static void shake(View v, float amp) {
        if (v == null) return;
        try {
            ObjectAnimator a = ObjectAnimator.ofFloat(v, "translationX",
                    0, -amp, amp, -amp * 0.8f, amp * 0.8f, -amp * 0.45f, amp * 0.45f, 0);
            a.setDuration(420);
            a.start();
        } catch (Exception ignored) {}
    }

    /**
     * Accepts whatever Color.parseColor accepts, such as "#62F6A5" or "#8062F6A5"; both return
     * 0xFF62F6A5 here. Empty or unparseable input yields def.
     */
    private static int parseColor(String s, int def) {
        if (s == null || s.isEmpty()) return def;
        try {
            int c = Color.parseColor(s.trim());
            return 0xFF000000 | c; // FX colors must be fully opaque
        } catch (Exception e) { return def; }
    }
    /**
     * Whitespace-only values count as missing, but a non-blank value is returned untrimmed.
     */
    private static String or(String v, String def) {
        return v == null || v.trim().isEmpty() ? def : v;
    }
    private static String fmt(long v) { return String.format(HU, "%,d", v); }
    /**
     * Negatives use the Unicode minus sign rather than a hyphen; play calls it only for nonzero
     * cash.
     */
    private static String signed(long v) { return (v > 0 ? "+" : "−") + fmt(Math.abs(v)); }
}
