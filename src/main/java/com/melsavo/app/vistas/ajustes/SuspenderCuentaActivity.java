/*
 * Lets the user suspend their account with the same reason picker and free-text flow as the
 * deletion screen. Reasons come from two parallel resource arrays: labels for the single-choice
 * dialog and ids for the request. enviar() sends reasonId and reasonText through MRoute with this
 * activity as delegate, without checking that a reason was picked. On success result() shows a
 * toast, sets result 1000 and finishes; on error it shows the message from the response.
 */
package com.melsavo.app.vistas.ajustes;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;

import java.util.HashMap;
import java.util.Map;

public class SuspenderCuentaActivity extends MyActivityFragment implements View.OnClickListener, MDelegate, View.OnKeyListener {

    private TitleGris titulo;
    private Context contexto;

    private LinearLayout lusuario, lusuariono;
    private EditText mensaje;

    private TextView tema;
    /**
     * Holds the id from tipo_elements_int; -1 until a reason is picked, and it is sent as it is.
     */
    private int n_tipo_selected = -1;
    private CharSequence[] elements;
    /**
     * Parallel to elements: the dialog position indexes both arrays.
     */
    private int[] tipo_elements_int;

    private ImageView enviar;

    private boolean[] tipo_selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suspender);

        contexto = this;
        createActionBar();

        mensaje = (EditText)findViewById(R.id.texto);
        // The watcher reads enviar, so createActionBar() must have run first, as it does above.
        mensaje.addTextChangedListener(tcontador);

        tema = (TextView)findViewById(R.id.tema);

        elements = this.getResources().getStringArray(R.array.tipo_razones_suspender_eliminar);
        tipo_elements_int = this.getResources().getIntArray(R.array.tipo_razones_suspender_eliminar_id);
        tipo_selected = new boolean[elements.length];

        tema.setOnClickListener(this);
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView;
        mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.titulo);
        mTitleTextView.setText(this.getResources().getString(R.string.suspender_cuenta));

        RelativeLayout mOptionsTextView = (RelativeLayout) mCustomView.findViewById(R.id.loptions);
        mOptionsTextView.setVisibility(View.GONE);

        LinearLayout latras = (LinearLayout) mCustomView.findViewById(R.id.latras);
        // The back area finishes without setting a result.
        latras.setOnClickListener((v)->{
            finish();
        });

        ABSpinner spinner = (ABSpinner) mCustomView.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);

        enviar = (ImageView)mCustomView.findViewById(R.id.enviar);
        enviar.setVisibility(View.VISIBLE);
        enviar.setOnClickListener((v)->{
            enviar();
        });

        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    private final TextWatcher tcontador = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters just inserted, not the text length, so any
            // deletion switches back to the plain icon.
            if(count > 0)
                enviar.setImageResource(R.drawable.enviaractivo);
            else
                enviar.setImageResource(R.drawable.enviar);
        }

        @Override public void afterTextChanged(Editable s) {}
    };

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // ACTION_DOWN is 0, so only other key actions update the icon; returning false leaves the
        // key event unconsumed.
        if(event.getAction()!=0)
            if (mensaje.getText().toString().length()>0)
                enviar.setImageResource(R.drawable.addlistaactiva);
            else
                enviar.setImageResource(R.drawable.addlista);
        return false;
    }

    @Override
    public void onClick(View view) {
        if(view==tema)
            showDialog(elements, tipo_selected, this.getResources().getString(R.string.selecciona), false, tema, n_tipo_selected);
    }

    public void enviar() {
        // Send message
        Map<String, Object> params = new HashMap();

        // No reason check here: if none was picked, reasonId goes out as -1.
        params.put("reasonId", this.n_tipo_selected);
        params.put("reasonText", mensaje.getText().toString());

        // The reply arrives asynchronously in result().
        MRoute.call_suspender_cuenta(this, params);
    }

    @Override
    public void result(Mresponse mResponse) {
        if(mResponse.hasError()) {
            String message = mResponse.getErrorMessage();
            Utiles.showInformativeMessage(message, getErrorToastServiceModel());
        }   else {
            // Shows the toast, then sets result 1000 so the caller can tell suspension succeeded,
            // then finishes with no confirmation dialog.
            Utiles.showInformativeMessage(getResources().getString(R.string.enviado), getToastServiceModel());
            setResult(1000);
            finish();
        }
    }

    private ToastServiceModel getToastServiceModel(){
        // Same as the error variant but without the error flag.
        return new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
    }

    private ToastServiceModel getErrorToastServiceModel(){
        ToastServiceModel serviceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        serviceModel.setIsErrorMessage(true);
        return  serviceModel;
    }

    public void showDialog(final CharSequence[] elements, final boolean[] selected, String title, boolean multiSelect, final TextView resultado, int seleccionado){
        // contexto is this activity, assigned in onCreate, so the dialog can only be built after
        // onCreate.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(contexto);
        builder.setTitle(title);
        builder.setPositiveButton("OK", (dialog, which) -> {

            String elementos_seleccionados = "";
            for (int i = 0; i < elements.length; i++)
                if(selected[i]==true&&multiSelect==true)
                    elementos_seleccionados+=elements[i] +", ";
            // Trims the trailing ", ": "A, B, " (length 6) becomes "A, B"; text is only added in
            // multi-select mode.
            resultado.setText(elementos_seleccionados.length()>2?elementos_seleccionados.substring(0, elementos_seleccionados.length()-2):elementos_seleccionados);
        });

        if(multiSelect)
            builder.setMultiChoiceItems(elements, selected, (dialog, which, isChecked) -> selected[which] = isChecked);
        else
            builder.setSingleChoiceItems(elements, getSelected(selected), (dialog, which) -> {
                resetSeleccionados(selected);
                selected[which] = true;
                // Example: which = 1 stores tipo_elements_int[1] and shows elements[1] as the
                // topic text.
                n_tipo_selected = tipo_elements_int[which];
                String elementos_seleccionados = "";

                for (int i = 0; i < elements.length; i++)
                    if(selected[i]==true)
                        elementos_seleccionados+=elements[i] +", ";

                resultado.setText(elementos_seleccionados.length()>2?elementos_seleccionados.substring(0, elementos_seleccionados.length()-2):elementos_seleccionados);
                dialog.dismiss();
            });
        builder.show();
    }

    public int getSelected(boolean[] seleccionados) {
        // Returns the first checked index, or -1 when none is checked.
        for (int i = 0; i < seleccionados.length; i++)
            if(seleccionados[i])
                return i;

        return -1;
    }

    public void resetSeleccionados(boolean[] seleccionados) {
        // Clears every flag so the next assignment leaves exactly one checked.
        for (int i = 0; i < seleccionados.length; i++)
            seleccionados[i] = false;
    }
}
