/*
 * Checks the typed email locally and sends the recovery request through MRoute, with this activity
 * as the delegate. The server's reply comes back through result, which ignores replies for any
 * other operation. On success the confirmation screen opens and this one closes. Error -224 leads
 * to one clock correction and one resend, and any other error is shown as an error toast. The flag
 * fechaCorregida is the only state that the reply path and the send path share.
 */
package com.melsavo.app.vistas.inicio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;

/**
 * Asks for the account email and sends the password recovery request (RECUPERARPASS). On success
 * ConfirmacionPasswordActivity replaces this screen.
 */
public class RecuperarPasswordActivity extends FragmentActivity implements View.OnClickListener, MDelegate {

    private EditText email;
    private View enviar, atras;
    /**
     * Set to true before the resend, so a second -224 reply falls through to the plain error
     * message instead of retrying again. It is never reset, so one instance corrects the clock at
     * most once.
     */
    private boolean fechaCorregida = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recuperar_password);

        email = findViewById(R.id.email);
        enviar = findViewById(R.id.enviar);
        atras = findViewById(R.id.atras);
        enviar.setOnClickListener(this);
        atras.setOnClickListener(this);

        AppMelsavo.getInstance().notifyGAScreen("RECOVER_PASSWORD");
    }

    @Override
    public void onClick(View v) {
        if (v == atras) {
            finish();
        } else if (v == enviar) {
            // The checks run in order: empty, then email format, then connectivity. A request goes
            // out only when all three pass. Trimming keeps surrounding spaces from failing the
            // format check, and enviar trims the field again when it reads it.
            String texto = email.getText().toString().trim();
            if (texto.isEmpty()) {
                Utiles.showInformativeMessage(getString(R.string.rellenar_email), getErrorToastServiceModel());
            } else if (!Utiles.isValidEmail(texto)) {
                Utiles.showInformativeMessage(getString(R.string.rellenar_email_formato), getErrorToastServiceModel());
            } else if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else {
                enviar();
            }
        }
    }

    private void enviar() {
        try {
            // The credential is built at each send, so the resend after setFechaServer uses the
            // corrected clock. Any exception is only recorded to Crashlytics, and no message is
            // shown.
            MRoute.call_recuperarPass(this, Utiles.getCredential(false), email.getText().toString().trim());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void result(Mresponse r) {
        // Replies for operations other than RECUPERARPASS reach this delegate too and are ignored.
        if (!r.getOperation().equals(Keys.RECUPERARPASS)) {
            return;
        }
        if (!r.hasError()) {
            startActivity(new Intent(this, ConfirmacionPasswordActivity.class));
            finish();
        } else if (r.getErrorCode() == -224 && !fechaCorregida) {
            // Clock skew: the message carries the server time in seconds. Store the offset and
            // send again once with a credential dated by the corrected clock.
            fechaCorregida = true;
            // The stored offset is local time minus server time, in milliseconds. For example,
            // with local time 1,700,000,005,000 ms and a message of "1700000000" seconds, the
            // offset is 5,000 ms.
            AppMelsavo.getInstance().setFechaServer(System.currentTimeMillis() - Long.parseLong(r.getErrorMessage()) * 1000);
            enviar();
        } else {
            Utiles.showInformativeMessage(r.getErrorMessage(), getErrorToastServiceModel());
        }
    }

    private ToastServiceModel getErrorToastServiceModel() {
        // A new error-styled toast model is built on each call. It is anchored on
        // toast_layout_root in this screen's layout.
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
