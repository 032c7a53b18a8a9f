/*
 * Shows an update prompt: its "update" button opens the app's store listing and its "later" button
 * closes the screen. A boolean "obligatorio" extra hides the "later" button, which leaves only
 * updating or going back. Going back reports result code 9 to the caller, unlike the plain finish
 * of "later".
 */
package com.melsavo.app.vistas.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;

public class UpdateActivity extends Activity implements View.OnClickListener {

    private Button actualizar;
    private Button mastarde;
    private boolean obligatorio = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_update);

        Bundle b = getIntent().getExtras();

        // With no extras the bundle is null, so the lookup throws here and is sent to Crashlytics,
        // and obligatorio stays false.
        try {
            if (b.containsKey("obligatorio")) {
                obligatorio = b.getBoolean("obligatorio");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        mastarde = (Button) findViewById(R.id.mastarde);
        actualizar = (Button) findViewById(R.id.aceptar);

        mastarde.setOnClickListener(this);
        actualizar.setOnClickListener(this);

        if (obligatorio)
            mastarde.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Code 9 is set before finish, while "later" keeps the default canceled result, so the
        // caller can tell these two exits apart.
        setResult(9);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == actualizar) {
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                // The market URI goes to an installed store app first; if no activity handles it,
                // the web listing is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.melsavo.app#details-reviews")));
            }
        } else if (v == mastarde) {
            finish();
        }
    }

}
