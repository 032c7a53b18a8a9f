/*
 * Fills the shared warning layout with the account-warning title and the text from the "message"
 * extra. Accept restarts at PreActivity in a fresh task, and a contact button is offered when a
 * "code" extra is present.
 */
package com.melsavo.app.vistas.utiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.inicio.PreActivity;

/**
 * The server refused the account at login; the extra "message" says why. Blocked accounts (the
 * extra "code", -113 or -15) can also contact support. Accept goes to the welcome screen.
 */
public class AccountErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aviso);

        ((TextView) findViewById(R.id.titulo)).setText(R.string.aviso_cuenta_titulo);
        ((TextView) findViewById(R.id.texto)).setText(getIntent().getStringExtra("message"));

        // The layout's retry button is reused as Accept: it gets a new label and a new action.
        Button aceptar = findViewById(R.id.reintentar);
        aceptar.setText(R.string.aceptar);
        aceptar.setOnClickListener(v -> {
            Intent intent = new Intent(this, PreActivity.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, this one
            // included, so Back cannot return to the warning.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        // Only the presence of the extra is checked, not its value. Without it, the contact view
        // keeps its layout visibility and gets no listener.
        if (getIntent().hasExtra("code")) {
            View contactar = findViewById(R.id.contactar);
            contactar.setVisibility(View.VISIBLE);
            contactar.setOnClickListener(v -> startActivity(new Intent(this, ContactarActivity.class)));
        }
    }
}
