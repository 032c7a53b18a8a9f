/*
 * Handles a tap on a chat notification: the optional typeForPush and id_persona extras are copied
 * into the AppMelsavo singleton together with a request-push flag of "1", then the process is
 * restarted with ProcessPhoenix. Should the restart throw, InicioActivity is started directly in a
 * new task with both values as extras. The activity finishes at once on both paths and shows
 * nothing.
 */
package com.melsavo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;

public class NotificationChatActivity extends Activity {

    private String typeForPush;
    private String idpersona;

    /**
     * Both default to empty strings, which is what gets passed on when the launching intent lacks
     * the matching extra.
     */
    public NotificationChatActivity() {
        typeForPush = "";
        idpersona = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = null;
        Bundle extras = null;

        // With no extras at all, the first containsKey throws on null; the exception is ignored
        // and both fields stay empty.
        try {
            extras = getIntent().getExtras();
            if (extras.containsKey("typeForPush")) {
                typeForPush = extras.getString("typeForPush");
            }
            if (extras.containsKey("id_persona")) {
                idpersona = extras.getString("id_persona");
            }
        } catch (Exception ex) {
        }
        try {
            intent = new Intent(this, InicioActivity.class);
            AppMelsavo.getInstance().setTypeForPush(typeForPush);
            AppMelsavo.getInstance().setIdPersona(idpersona);
            intent.putExtra("typeForPush", typeForPush);
            intent.putExtra("id_persona", idpersona);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AppMelsavo.getInstance().setRequestPush("1");
            // The intent is not used when the rebirth succeeds; the values set on AppMelsavo
            // are what the restarted app receives.
            ProcessPhoenix.triggerRebirth(NotificationChatActivity.this);
            finish();
        } catch(Exception e) {
            intent = new Intent(this, InicioActivity.class);
            AppMelsavo.getInstance().setTypeForPush(typeForPush);
            AppMelsavo.getInstance().setIdPersona(idpersona);
            intent.putExtra("typeForPush", typeForPush);
            intent.putExtra("id_persona", idpersona);

            // Unlike the intent built before the restart, this one adds FLAG_ACTIVITY_NEW_TASK,
            // since it is started from here rather than discarded.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            AppMelsavo.getInstance().setRequestPush("1");

            startActivity(intent);

            finish();
        }
    }
}
