package com.melsavo.app.vistas.utiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melsavo.app.MainActivity;
import com.melsavo.app.vistas.base.ContactarSiActivity;
import com.melsavo.app.vistas.inicio.InicioActivity;

/**
 * Router after a login or a finished setup step; it shows nothing. "reset" runs the start path
 * again (InicioActivity). Otherwise MainActivity opens with this intent's extras (typeForPush,
 * id_persona, from_indexing_profile), and "redirect" puts its target on top of it.
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("reset", false)) {
            startActivity(new Intent(this, InicioActivity.class));
        } else {
            Intent main = new Intent(this, MainActivity.class);
            // Every extra is copied, "redirect" and "reset" included.
            main.putExtras(getIntent());
            if ("contacto".equals(getIntent().getStringExtra("redirect"))) {
                // MainActivity sits under ContactarSiActivity, so back from the contact screen
                // lands on MainActivity.
                startActivities(new Intent[]{main, new Intent(this, ContactarSiActivity.class)});
            } else {
                startActivity(main);
            }
        }
        // No animation and no layout, so the router never shows on screen.
        overridePendingTransition(0, 0);
        finish();
    }
}
