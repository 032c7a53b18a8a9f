/*
 * Lets the user type a free-text opinion and send it to the server as a "comment" entry. A custom
 * action bar holds the back and send icons. The send icon shows an error toast when the text is
 * empty; otherwise enviar posts the text through MRoute with this activity as delegate. result
 * then either shows the server error or shows a confirmation and closes the screen. A text watcher
 * swaps the send icon between its idle and active images while the user types.
 */
package com.melsavo.app.vistas.base;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.TitleGris;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;

import java.util.HashMap;
import java.util.Map;

public class VotarActivity extends MyActivityFragment implements View.OnClickListener, View.OnKeyListener, MDelegate {

    private Context contexto;
    private ImageView enviar;
    private EditText mensaje;
    private LinearLayout lusuario, lusuariono;
    private TitleGris titulo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_votar);

        // This runs before mensaje is assigned, which works because the send listener reads
        // mensaje only when clicked. The text watcher added below also needs the enviar icon that
        // this call binds.
        createActionBar();

        contexto = this;

        mensaje = (EditText) findViewById(R.id.texto);
        mensaje.addTextChangedListener(tcontador);
    }

    /**
     * Precondition: the activity must have an action bar, since every getActionBar result is used
     * without a null check.
     */
    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_activity_actionbar, null);

        RelativeLayout loptions = (RelativeLayout) customNav.findViewById(R.id.loptions);
        loptions.setVisibility(View.GONE);

        TextView titulo = (TextView) customNav.findViewById(R.id.titulo);
        titulo.setText(getResources().getString(R.string.tu_opinion));

        ABSpinner spinner = (ABSpinner) customNav.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);

        LinearLayout latras = (LinearLayout) customNav.findViewById(R.id.latras);
        latras.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        enviar = (ImageView) customNav.findViewById(R.id.enviar);
        enviar.setVisibility(View.VISIBLE);
        enviar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a completely empty text is rejected; text made only of spaces counts as
                // content and is sent.
                if (mensaje.getText().toString().equals(""))
                    Utiles.showInformativeMessage(getString(R.string.error_campos_obligatorios), getErrorToastServiceModel());
                else
                    enviar();
            }
        });

        getActionBar().setCustomView(customNav);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Action 0 is KeyEvent.ACTION_DOWN, so the icon is chosen from the current text length on
        // every key action other than the press.
        if (event.getAction() != 0) {
            if (mensaje.getText().toString().length() > 0)
                enviar.setImageResource(R.drawable.enviar);
            else
                enviar.setImageResource(R.drawable.enviaractivo);
        }

        // Returning false leaves the event unconsumed, so the EditText still gets the key.
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    final private TextWatcher tcontador = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // count is the number of characters just inserted, so typing or pasting shows the
            // active icon and a pure deletion shows the idle one even if text remains. For
            // example, deleting one character from "ab" gives count 0.
            if (count > 0)
                enviar.setImageResource(R.drawable.enviaractivo);
            else
                enviar.setImageResource(R.drawable.enviar);
        }
    };

    public void enviar() {

        Map<String, Object> info = new HashMap<>();

        info.put("comment", mensaje.getText().toString());

        // The text travels under the key "comment", and this activity is passed as the MDelegate.
        MRoute.call_comment_votar_server(this, info);

    }

    @Override
    public void result(Mresponse mr) {

        // On error the screen stays open with the typed text kept, so sending can be retried; on
        // success the confirmation toast is built before finish.
        if (mr.hasError()) {
            Utiles.showInformativeMessage(mr.getErrorMessage(), getErrorToastServiceModel());
        } else {
            Utiles.showInformativeMessage(getResources().getString(R.string.votado_formulario), getToastServiceModel());
            finish();
        }

    }

    /**
     * Each call builds a new ToastServiceModel bound to the toast_layout_root view of the current
     * layout; the error variant below only adds the error flag.
     */
    private com.melsavo.app.modelos.ToastServiceModel getToastServiceModel() {
        return new com.melsavo.app.modelos.ToastServiceModel(getApplicationContext(), getLayoutInflater(), findViewById(R.id.toast_layout_root));
    }

    private com.melsavo.app.modelos.ToastServiceModel getErrorToastServiceModel() {
        var serviceModel = new com.melsavo.app.modelos.ToastServiceModel(getApplicationContext(), getLayoutInflater(), findViewById(R.id.toast_layout_root));
        serviceModel.setIsErrorMessage(true);
        return serviceModel;
    }
}
