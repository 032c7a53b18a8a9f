/*
 * Shows the shared warning layout with fixed no-connection texts. Retry checks connectivity at the
 * moment of the tap. With a connection it starts InicioActivity in a cleared task, and without one
 * it stays here and shows an error toast.
 */
package com.melsavo.app.vistas.utiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.InicioActivity;

/**
 * No-connection screen. Retry restarts the app from InicioActivity once the network is back.
 */
public class SinConexionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aviso);

        ((TextView) findViewById(R.id.titulo)).setText(R.string.sin_conexion);
        ((TextView) findViewById(R.id.texto)).setText(R.string.no_internet_connection);
        findViewById(R.id.reintentar).setOnClickListener(v -> {
            // Without a connection nothing is started, so each further tap repeats the check and
            // the toast until the network is back.
            if (Utiles.verificarConexion(this)) {
                Intent intent = new Intent(this, InicioActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // A fresh error-styled toast model is built on every failed tap, anchored on
                // toast_layout_root in this layout.
                ToastServiceModel toast = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
                toast.setIsErrorMessage(true);
                Utiles.showInformativeMessage(getString(R.string.no_internet_connection), toast);
            }
        });
    }
}
