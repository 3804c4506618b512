/*
 * Maps a haptic name to a vibration on the device's default vibrator, using the platform's
 * predefined tick on API 29+ and hand-built waveforms otherwise. play resolves the vibrator, picks
 * a pattern and hands timings and amplitudes to wave. A missing vibrator, an unknown name or any
 * thrown exception produces no vibration.
 */
package hu.lx7.bpctrl;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/** Plays named haptic patterns with VibrationEffect waveforms. */
public final class FxHaptics {
    private FxHaptics() {}

    public static void play(Context c, String h) {
        if (h == null) return;
        Vibrator v = vibrator(c);
        if (v == null || !v.hasVibrator()) return;
        try {
            switch (h) {
                case "tick":
                    if (Build.VERSION.SDK_INT >= 29) {
                        v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
                    } else wave(v, new long[]{0, 10}, new int[]{0, 70});
                    break;
                case "light":
                    wave(v, new long[]{0, 22}, new int[]{0, 120});
                    break;
                case "success":
                    // No delay, 25 ms at 140, 70 ms off, then 40 ms at 220: 135 ms in total.
                    wave(v, new long[]{0, 25, 70, 40}, new int[]{0, 140, 0, 220});
                    break;
                case "celebrate":
                    wave(v, new long[]{0, 30, 60, 30, 60, 30, 60, 80}, new int[]{0, 130, 0, 170, 0, 210, 0, 255});
                    break;
                case "error":
                    wave(v, new long[]{0, 45, 45, 45}, new int[]{0, 200, 0, 200});
                    break;
                case "alarm":
                    wave(v, new long[]{0, 140, 90, 140, 90, 200}, new int[]{0, 255, 0, 255, 0, 255});
                    break;
                case "heavy":
                    wave(v, new long[]{0, 70, 50, 110}, new int[]{0, 255, 0, 200});
                    break;
                case "focus":
                    wave(v, new long[]{0, 18, 42, 18}, new int[]{0, 110, 0, 175});
                    break;
                case "pulse":
                    wave(v, new long[]{0, 20, 34, 28, 34, 38}, new int[]{0, 90, 0, 135, 0, 185});
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Timings and amplitudes pair up index by index, amplitude 0 marks a pause, and repeat -1
     * plays once. Without amplitude control, the timings-only form alternates off and on starting
     * with off, so the leading 0 keeps the same rhythm at default strength.
     */
    private static void wave(Vibrator v, long[] t, int[] a) {
        if (v.hasAmplitudeControl()) v.vibrate(VibrationEffect.createWaveform(t, a, -1));
        else v.vibrate(VibrationEffect.createWaveform(t, -1));
    }

    /**
     * API 31+ uses VibratorManager's default vibrator and earlier versions the legacy service; any
     * failure returns null, which play treats as no vibrator.
     */
    private static Vibrator vibrator(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager m = (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                return m != null ? m.getDefaultVibrator() : null;
            }
            return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) { return null; }
    }
}
