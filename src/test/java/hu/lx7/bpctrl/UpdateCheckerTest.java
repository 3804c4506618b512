/*
 * Drives the bridge's manual update check through three outcomes: nothing newer gives a toast and
 * no dialog; a newer served version gives a dialog naming it, whose positive button opens its
 * download URL; a stopped server gives a failure toast.
 */
package hu.lx7.bpctrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckerTest extends AppTest {
    @Test public void manualCheckAnswersFromTheServer()throws Exception{
        MainActivity a=launch(null);AndroidBridge b=bridge(a);
        b.checkForUpdates();
        await(()->"A BPCTRL naprakész.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        serve(new JSONObject().put("version",new JSONObject().put("version_code",19).put("version_name","9.3.0").put("url","https://dl.example/bpctrl-19.apk")));
        b.checkForUpdates();
        await(()->ShadowAlertDialog.getLatestAlertDialog()!=null);
        AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("9.3.0"));
        // The activity starts a permission request alongside the dialog; reading it here also
        // takes it off Robolectric's queue, so the next started activity read is the download
        // view.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",shadowOf(a).getNextStartedActivity().getAction());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,view.getAction());
        assertEquals("https://dl.example/bpctrl-19.apk",view.getDataString());
        server.stop();
        b.checkForUpdates();
        await(()->"A frissítés ellenőrzése nem sikerült.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
