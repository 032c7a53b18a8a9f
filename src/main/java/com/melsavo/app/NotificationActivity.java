/*
 * Runs when a notification is tapped: it copies the optional typeForPush extra into the AppMelsavo
 * singleton, sets the request-push flag to "1" and restarts the app process with ProcessPhoenix.
 * If the restart throws, it starts InicioActivity directly with the same extra. On both paths it
 * finishes at once without showing any UI.
 */
package com.melsavo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;

public class NotificationActivity extends Activity {

    private String typeForPush;

    public NotificationActivity() {
        // Starts empty, so a launch without this extra passes an empty push type on.
        typeForPush = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = null;
        Bundle extras = getIntent().getExtras();

        try {
            // With no extras, getExtras returns null; the resulting exception is swallowed and
            // typeForPush keeps its empty value.
            if (extras.containsKey("typeForPush")) {
                typeForPush = extras.getString("typeForPush");
            }
        } catch (Exception ex) {
        }

        try {
            intent = new Intent(this, MainActivity.class);
            AppMelsavo.getInstance().setTypeForPush(typeForPush);
            intent.putExtra("typeForPush", typeForPush);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AppMelsavo.getInstance().setRequestPush("1");
            // Restarts the whole process; the intent built above is never started on this path, so
            // the type and request flag stored in AppMelsavo are what carry over.
            ProcessPhoenix.triggerRebirth(NotificationActivity.this);
            finish();
        } catch(Exception e) {
            intent = new Intent(this, InicioActivity.class);
            AppMelsavo.getInstance().setTypeForPush(typeForPush);
            intent.putExtra("typeForPush", typeForPush);
            AppMelsavo.getInstance().setRequestPush("1");

            startActivity(intent);
            finish();
        }


    }
}
