/*
 * Shows the shared warning layout with the server title. Only an "error" extra of -1 selects the
 * no-answer text. Any other value, such as 500 or 503, or a missing extra (read as 0), selects the
 * general server text. Retry starts InicioActivity in a cleared task.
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
 * Server unavailable (500/503, or no valid answer: extra "error" -1). Retry restarts the app.
 */
public class ServidorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aviso);

        ((TextView) findViewById(R.id.titulo)).setText(R.string.aviso_servidor_titulo);
        ((TextView) findViewById(R.id.texto)).setText(getIntent().getIntExtra("error", 0) == -1
                ? R.string.aviso_servidor_sin_respuesta : R.string.aviso_servidor_texto);
        // Restarting in a cleared task drops this screen, so Back after the retry does not return
        // to it.
        findViewById(R.id.reintentar).setOnClickListener(v -> {
            Intent intent = new Intent(this, InicioActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }
}
