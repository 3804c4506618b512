/*
 * Looks for a newer version on the server from a background thread and offers it to the user. The
 * reply must carry version_code; anything else counts as a failure. The result is shown on the UI
 * thread: a dialog when the server's code is higher than the installed one, otherwise a toast, but
 * only for a manual check. Failures are silent unless manual.
 */
package hu.lx7.bpctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Asks the server for the latest version off the UI thread and offers a newer one in a dialog.
 * A check at start stays silent unless there is an update; a manual one always answers.
 */
public final class UpdateChecker {
    private UpdateChecker(){}
    public static void check(Activity a,boolean manual){new Thread(()->{
        // A missing JSON body or missing version_code throws into the catch, so it is reported
        // like a network failure. Missing version_name or url become empty strings.
        try{JSONObject j=NativeApi.getVersion(a).json;if(j==null||!j.has("version_code"))throw new Exception();long code=j.getLong("version_code");String name=j.optString("version_name",""),url=j.optString("url","");
            // An activity that is finishing gets no dialog or toast.
            a.runOnUiThread(()->{if(a.isFinishing())return;
                // Example: a server code of 19 over an installed 18 shows the dialog; an equal
                // code counts as up to date. Letöltés opens the url in a viewer, and Később just
                // closes.
                if(code>BuildConfig.VERSION_CODE)new AlertDialog.Builder(a).setTitle("Új BPCTRL verzió").setMessage("Elérhető a "+name+" verzió.").setPositiveButton("Letöltés",(d,w)->a.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)))).setNegativeButton("Később",null).show();
                else if(manual)Toast.makeText(a,"A BPCTRL naprakész.",Toast.LENGTH_SHORT).show();});
        }catch(Exception e){if(manual)a.runOnUiThread(()->Toast.makeText(a,"A frissítés ellenőrzése nem sikerült.",Toast.LENGTH_SHORT).show());}
    },"bpctrl-update").start();}
}
