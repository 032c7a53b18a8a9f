/*
 * Shows the shared warning layout with the generic error title and the free text from the "error"
 * extra. Retry starts InicioActivity in a cleared task. Without the extra, the text view is set to
 * null and shows no text.
 */
package com.melsavo.app.vistas.utiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.vistas.inicio.InicioActivity;

/**
 * Error whose text comes in the extra "error" (e.g. the device date breaking TLS). Retry restarts
 * the app.
 */
public class ErrorGenerico2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aviso);

        ((TextView) findViewById(R.id.titulo)).setText(R.string.aviso_error_titulo);
        ((TextView) findViewById(R.id.texto)).setText(getIntent().getStringExtra("error"));
        // Clearing the task removes this screen as well, so after the restart Back does not bring
        // the error back.
        findViewById(R.id.reintentar).setOnClickListener(v -> {
            Intent intent = new Intent(this, InicioActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }
}
