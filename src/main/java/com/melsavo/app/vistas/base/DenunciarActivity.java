/*
 * Shows a report form for one person: a header with photo, name, age, location and online state, a
 * single-choice reason picker, a free-text description and a checkbox to also block the person.
 * The person id, type and origin arrive as intent extras, and the person is looked up in
 * PersonaManager. The send icon in the custom action bar validates the form and posts the report
 * through MRoute, and replies are handled in result(). If the checkbox is set, a block request
 * follows the report, and the reply to that request closes the screen. The reason choice is kept
 * in tipo_selected and n_tipo_selected, which the dialog and the send handler share.
 */
package com.melsavo.app.vistas.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonasBlockedManager;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.HashMap;
import java.util.Map;

public class DenunciarActivity extends MyActivityFragment implements View.OnClickListener, MDelegate, View.OnKeyListener {
    /**
     * Minimum description length the send handler accepts; 19 characters are rejected and 20 are
     * sent.
     */
    private final static int MIN_SIZE_REPORT = 20;
    private String idpersona;
    private EditText desc_detallada;
    private TextView motivo, tv_escrito;
    private CharSequence[] cmotivo;
    private int[] tipo_elements_int;
    private int tipo, lista_seleccionada;
    private boolean[] tipo_selected;
    private Button cancelar;
    private ImageView enviar;
    private CheckBox add_bloqueados;
    private Persona persona;
    /**
     * Zero-based position of the reason picked in the dialog; -1 means nothing has been picked
     * yet, and it blocks sending.
     */
    private int n_tipo_selected = -1;
    /**
     * Sent as the report's origin; onCreate replaces it with the "origin" extra, and a missing key
     * there yields null rather than this default.
     */
    private String originDenuncia = "";
    /**
     * Switches the action-bar send icon between its active and idle drawables as the description
     * becomes non-empty or empty; it reads enviar, which createActionBar assigns.
     */
    private final TextWatcher tcontador = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                enviar.setImageResource(R.drawable.enviaractivo);
            } else {
                enviar.setImageResource(R.drawable.enviar);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };
    /**
     * Keeps the character-count label in step with the description, e.g. a 12-character text shows
     * the hasescrito string, then 12, then the caracteres string.
     */
    private final TextWatcher contador = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            tv_escrito.setText(getResources().getString(R.string.hasescrito) + " " + s.length() + " " +
                    getResources().getString(R.string.caracteres));

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denuncia);
        // Without extras the first getString throws; the exception is reported to Crashlytics and
        // the fields keep their defaults.
        Bundle extras = getIntent().getExtras();
        try {
            idpersona = extras.getString("id_persona");
            tipo = extras.getInt("tipo");
            originDenuncia = extras.getString("origin");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        createActionBar();
        motivo = findViewById(R.id.motivo);
        desc_detallada = findViewById(R.id.desc_detallada);
        desc_detallada.addTextChangedListener(contador);
        add_bloqueados = findViewById(R.id.add_bloqueados);
        tv_escrito = findViewById(R.id.escrito);
        desc_detallada.addTextChangedListener(tcontador);

        createContenido();
    }

    /**
     * On every key event other than a press, sets the send icon to one of the list drawables
     * depending on whether the description has text; returning false lets the field handle the key
     * as usual.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            if (desc_detallada.getText().toString().length() > 0) {
                enviar.setImageResource(R.drawable.addlistaactiva);
            } else {
                enviar.setImageResource(R.drawable.addlista);
            }
        }
        return false;
    }

    /**
     * Fills the header only when the person is found; otherwise the reason field gets no click
     * listener and the reason arrays stay null.
     */
    public void createContenido() {
        persona = PersonaManager.getInstance().getFromAllByElement(idpersona);
        if (persona != null) {
            ImageView image = findViewById(R.id.image);
            ImageView estado = findViewById(R.id.estado);
            TextView titulo = findViewById(R.id.tv_titulo);
            TextView edad = findViewById(R.id.tv_edad);
            TextView p = findViewById(R.id.tv_ciudad);

            Glide
                    .with(this)
                    .load(persona.getImagen())
                    .centerCrop()
                    .placeholder(R.drawable.detalle_persona_big)
                    .into(image);


            titulo.setText(persona.getNombre());
            edad.setText(persona.getEdad());
            // Location detail grows with distance from the signed-in user: the same country and
            // province shows only the city, the same country but another province adds the
            // province, and a different country adds the province and the country.
            if (AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()) {
                if (AppMelsavo.getInstance().getUsuario().getProvince_id() == persona.getId_provincia()) {
                    p.setText(persona.getCiudad());
                } else {
                    p.setText(persona.getCiudad() + ", " + persona.getProvincia());
                }
            } else {
                p.setText(persona.getCiudad() + ", " + persona.getProvincia() + ", " + persona.getCountry());
            }
            // Reason labels and their ids come from parallel resource arrays; tipo_selected holds
            // one flag per label for the dialog.
            cmotivo = getResources().getStringArray(R.array.tipo_denuncia);
            tipo_elements_int = getResources().getIntArray(R.array.tipo_denuncia_id);
            tipo_selected = new boolean[cmotivo.length];
            motivo.setOnClickListener(this);

            if (persona.isVip()) {
                image.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
            } else {
                image.setBackgroundResource(R.drawable.borde_normal);
            }

            if (persona.isIsconectado()) {
                estado.setImageResource(R.drawable.estado_verde);
            } else {
                // Compares the elapsed milliseconds since the parsed offline time with
                // Keys.TIEMPO_OFF: within it the dot is orange, beyond it grey.
                long dateOffLine = Utiles.processDate(persona.getOfflineWhen());
                long diferencia = System.currentTimeMillis() - dateOffLine;
                if (diferencia > Keys.TIEMPO_OFF) {
                    estado.setImageResource(R.drawable.estado_gris);
                } else {
                    estado.setImageResource(R.drawable.estado_naranja);
                }
            }
        }
    }

    /**
     * Replaces the default action bar with a custom view that holds a title, a back area that
     * finishes the activity, and the send icon whose click validates the form.
     */
    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        TextView mTitleTextView = mCustomView.findViewById(R.id.titulo);
        mTitleTextView.setText(getResources().getString(R.string.denunciar));
        ABSpinner spinner = mCustomView.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);

        LinearLayout latras = mCustomView.findViewById(R.id.latras);
        latras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        enviar = mCustomView.findViewById(R.id.enviar);
        enviar.setVisibility(View.VISIBLE);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //validar por NO VACIOS
                if (!desc_detallada.getText().toString().isEmpty()) {
                    if (n_tipo_selected == -1) {
                        Utiles.showInformativeMessage(
                                DenunciarActivity.this.getString(R.string.rellenartodoscampos),
                                getErrorToastServiceModel()
                        );
                    } else {
                        if (persona != null) {
                            if (desc_detallada.getText().length() >= MIN_SIZE_REPORT) {
                                enviar();
                            } else {
                                Utiles.showInformativeMessage(
                                        DenunciarActivity.this.getString(R.string.the_minimum_report),
                                        getErrorToastServiceModel()
                                );
                            }
                        } else {
                            Utiles.showInformativeMessage(
                                    DenunciarActivity.this.getString(R.string.error_obtener_user),
                                    getErrorToastServiceModel()
                            );
                        }
                    }
                } else {
                    Utiles.showInformativeMessage(
                            DenunciarActivity.this.getString(R.string.rellenartodoscampos),
                            getErrorToastServiceModel()
                    );
                }
            }
        });
        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * A click on the reason field opens the single-choice dialog, preselected with the current
     * choice.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelar) {
            finish();
        } else if (v == motivo) {
            showDialog(cmotivo, tipo_selected, getResources().getString(R.string.selecciona), false, motivo, n_tipo_selected);
        }
    }

    /**
     * Builds the report body from the origin, the reason as its zero-based dialog position, the
     * reported person's id and the description, and passes it to MRoute together with this
     * activity.
     */
    public void enviar() {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("origin", originDenuncia);
        jsonParams.put("reason", n_tipo_selected);
        jsonParams.put("suedUserId", persona.getId());
        jsonParams.put("message", desc_detallada.getText().toString());
        MRoute.call_denunciar(this, jsonParams);
    }

    /**
     * Routes replies by operation. Errors show the server's message. A DENUNCIAR success shows a
     * confirmation and then either requests a block or closes. An ADD_FRIENDS reply adds the
     * person to the local blocked list and closes.
     */
    @Override
    public void result(Mresponse response) {
        if (response.hasError()) {
            Utiles.showInformativeMessage(response.getErrorMessage(), getErrorToastServiceModel());
        } else if (response.getOperation().equals(Keys.ADD_FRIENDS)) {
            PersonasBlockedManager.getInstance().add(persona);
            finish();
        } else if (response.getOperation().equals(Keys.DENUNCIAR)) {
            Utiles.showInformativeMessage(
                    getResources().getString(R.string.denunciado),
                    getToastServiceModel()
            );
            if (add_bloqueados.isChecked()) {
                callBlock();
            } else {
                finish();
            }
        }
    }

    /**
     * Asks the server to put the person on the "blacklist" list with a vote of 5 and an empty
     * comment.
     */
    private void callBlock() {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("lista", "blacklist");
        jsonParams.put("persona", persona.getId());
        jsonParams.put("voto", 5);
        jsonParams.put("comentario", "");
        MRoute.call_add_my_list(this, jsonParams);

    }

    /**
     * Opens a choice dialog over the given labels and flags and writes the chosen text into
     * destino. In single-choice mode a tap clears all flags, marks the tapped one, stores its
     * position in n_tipo_selected and closes the dialog. The OK button builds text only from flags
     * in multi-choice mode, so in single-choice mode it sets destino to an empty string.
     */
    public void showDialog(final CharSequence[] valores, final boolean[] seleccionados, String titulo, final boolean multiple, final TextView destino, int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = "";
                for (int i = 0; i < valores.length; i++) {
                    if (seleccionados[i] && multiple) {
                        text += String.valueOf(valores[i]) + ", ";
                    }
                }
                // Drops the trailing ", " after the last joined label, e.g. "A, B, " becomes "A,
                // B".
                if (text.length() > 2) {
                    text = text.substring(0, text.length() - 2);
                }
                destino.setText(text);
            }
        });
        if (multiple) {
            builder.setMultiChoiceItems(valores, seleccionados, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                    seleccionados[i] = b;
                }
            });
        } else {
            // getSelected supplies the preselected row, or -1 for none, so reopening the dialog
            // shows the earlier choice.
            builder.setSingleChoiceItems(valores, getSelected(seleccionados), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetSeleccionados(seleccionados);
                    seleccionados[which] = true;
                    n_tipo_selected = which;
                    // Appending and then trimming the separator leaves just the label, e.g. "Spam,
                    // " becomes "Spam".
                    String text = String.valueOf(valores[which]) + ", ";
                    if (text.length() > 2) {
                        text = text.substring(0, text.length() - 2);
                    }
                    destino.setText(text);
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Returns the index of the first set flag, or -1 when no flag is set.
     */
    public int getSelected(boolean[] seleccionados) {
        int n = -1;
        for (int i = 0; i < seleccionados.length; i++) {
            if (seleccionados[i]) {
                return i;
            }
        }
        return n;
    }

    public void resetSeleccionados(boolean[] seleccionados) {
        for (int i = 0; i < seleccionados.length; i++) {
            seleccionados[i] = false;
        }
    }

    /**
     * Both toast helpers target the toast_layout_root view; the error variant also marks the toast
     * as an error.
     */
    private ToastServiceModel getToastServiceModel() {
        return new ToastServiceModel(
                getApplicationContext(),
                getLayoutInflater(),
                (ViewGroup) findViewById(R.id.toast_layout_root)
        );
    }

    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(
                getApplicationContext(),
                getLayoutInflater(),
                (ViewGroup) findViewById(R.id.toast_layout_root)
        );
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
