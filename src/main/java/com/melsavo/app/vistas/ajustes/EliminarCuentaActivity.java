/*
 * Lets the user delete their account. The user picks a reason from a single-choice dialog built
 * from two parallel resource arrays, one of labels and one of ids, may add free text, and taps the
 * send icon in a custom action bar. enviar() refuses to send without a reason; otherwise it sends
 * reasonId and reasonText through MRoute with this activity as delegate. result() shows an error
 * toast, or a confirmation dialog whose accept button logs an analytics event, sets result 1000
 * and finishes. The chosen id lives in n_tipo_selected and the checked list position in
 * tipo_selected.
 */
package com.melsavo.app.vistas.ajustes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.TitleGris;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.HashMap;
import java.util.Map;

public class EliminarCuentaActivity extends MyActivityFragment implements View.OnClickListener, MDelegate, View.OnKeyListener {

    private TitleGris titulo;
    private Context contexto;

    private LinearLayout lusuario, lusuariono;
    private EditText mensaje;

    private TextView tema, tcontenedor;
    /**
     * Holds the id taken from tipo_elements_int, not the list position; stays -1 until a reason is
     * picked, and enviar() blocks on -1.
     */
    private int n_tipo_selected = -1;
    private CharSequence[] elements;
    /**
     * Must match elements in length and order, because the dialog position indexes both arrays.
     */
    private int[] tipo_elements_int;

    private ImageView enviar;

    /**
     * One flag per label; in single-choice mode at most one is true. It remembers the checked
     * position between openings of the dialog.
     */
    private boolean[] tipo_selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eliminar);

        contexto = this;
        createActionBar();

        mensaje = (EditText)findViewById(R.id.texto);
        // tcontador uses enviar, which createActionBar() assigns just above, so the watcher never
        // sees it unset.
        mensaje.addTextChangedListener(tcontador);

        tema = (TextView)findViewById(R.id.tema);
        tcontenedor = (TextView)findViewById(R.id.tcontenedor);

        // Falls back to an empty alias when the user or alias is missing; any exception is
        // swallowed so the text is still shown.
        String alias = "";
        try {
            alias = AppMelsavo.getInstance().getUsuario().getAlias().toString();
        } catch(Exception e) {}

        // The string resource is formatted with the alias first, then parsed as HTML.
        tcontenedor.setText(Html.fromHtml(getString(R.string.textoeliminar, alias)));

        elements = this.getResources().getStringArray(R.array.tipo_razones_suspender_eliminar);
        tipo_elements_int = this.getResources().getIntArray(R.array.tipo_razones_suspender_eliminar_id);

        // Sized from the labels array, so it starts with nothing checked.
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
        mTitleTextView.setText(this.getResources().getString(R.string.eliminar_cuenta));

        RelativeLayout mOptionsTextView = (RelativeLayout) mCustomView.findViewById(R.id.loptions);
        mOptionsTextView.setVisibility(View.GONE);

        LinearLayout latras = (LinearLayout) mCustomView.findViewById(R.id.latras);
        latras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        ABSpinner spinner = (ABSpinner) mCustomView.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);

        // enviar is assigned here and later read by tcontador and onKey.
        enviar = (ImageView)mCustomView.findViewById(R.id.enviar);
        enviar.setVisibility(View.VISIBLE);
        enviar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                enviar();
            }
        });

        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    private final TextWatcher tcontador = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters just inserted, not the text length. Typing one
            // letter gives 1 and the active icon; a backspace gives 0 and the plain icon, even if
            // text remains.
            if(count > 0)
                enviar.setImageResource(R.drawable.enviaractivo);
            else
                enviar.setImageResource(R.drawable.enviar);
        }

        @Override public void afterTextChanged(Editable s) {}
    };

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // ACTION_DOWN is 0, so this reacts to every other key action, such as the release.
        // Returning false lets the key still reach the view.
        if(event.getAction()!=0)
            if (mensaje.getText().toString().length()>0)
                enviar.setImageResource(R.drawable.addlistaactiva);
            else
                enviar.setImageResource(R.drawable.addlista);
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only the topic view opens the picker, and always in single-choice mode.
        if(view==tema)
            showDialog(elements, tipo_selected, this.getResources().getString(R.string.selecciona), false, tema, n_tipo_selected);
    }

    public void enviar() {
        // Send message
        if(n_tipo_selected==-1) {
            Utiles.showInformativeMessage(getString(R.string.rellena_razon), getErrorToastServiceModel());
            return ;
        }

        // reasonId carries the resource id, not the list position; reasonText may be empty.
        Map<String, Object> params = new HashMap();
        params.put("reasonId", this.n_tipo_selected);
        params.put("reasonText", mensaje.getText().toString());

        // The reply arrives asynchronously in result().
        MRoute.call_eliminar_cuenta(this, params);
    }

    @Override
    public void result(Mresponse mResponse) {
        // Any error shows the message from the response; any success shows the confirmation
        // dialog.
        if(mResponse.hasError()) {
            String message = mResponse.getErrorMessage();
            Utiles.showInformativeMessage(message, getErrorToastServiceModel());
        }   else {
            showDialogOK();
        }
    }

    public void showDialogOK() {
        try {
            final Dialog d = new Dialog(this, R.style.Theme_blanco);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.popup_creditos_informativo);
            // Dismissing with back closes only the dialog; no result is set and the activity stays
            // open.
            d.setCancelable(true);

            TextView titulo = (TextView)d.findViewById(R.id.titulo);
            titulo.setText(getString(R.string.cuenta_eliminada));

            TextView texto = (TextView)d.findViewById(R.id.texto);
            texto.setText(getString(R.string.cuenta_eliminada_desc));

            TextView condiciones = (TextView)d.findViewById(R.id.condiciones);
            condiciones.setVisibility(View.GONE);

            Button aceptar = (Button)d.findViewById(R.id.aceptar);
            // Logs "delete_profile" with an empty bundle, then closes the dialog, sets result 1000
            // for the caller and finishes. If the analytics call throws, those last steps are
            // skipped and the error is recorded.
            aceptar.setOnClickListener((v)->{
                try {

                    Bundle bundle = new Bundle();

                    FirebaseAnalytics mFirebaseAnalytics = AppMelsavo.getInstance().getFirebaseAnalytics();
                    mFirebaseAnalytics.logEvent("delete_profile", bundle);

                    d.dismiss();
                    setResult(1000);
                    finish();
                } catch(Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("Error: "+e.toString());

                }
            });

            d.show();

        } catch (Exception e) {

        }
    }

    private ToastServiceModel getErrorToastServiceModel(){
        // The root view for the toast is looked up in this activity's layout.
        ToastServiceModel serviceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        serviceModel.setIsErrorMessage(true);
        return  serviceModel;
    }

    /**
     * multiSelect chooses a checkbox list or a radio list; resultado receives the chosen labels
     * joined by ", ".
     */
    public void showDialog(final CharSequence[] elements, final boolean[] selected, String title, boolean multiSelect, final TextView resultado, int seleccionado){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton("OK", (dialog, which) -> {

            String elementos_seleccionados = "";
            for (int i = 0; i < elements.length; i++)
                if(selected[i]==true&&multiSelect==true)
                    elementos_seleccionados+=elements[i] +", ";
            // Trims the trailing separator, for example "A, B, " (length 6) becomes "A, B"; text
            // is only added when multiSelect is true.
            resultado.setText(elementos_seleccionados.length()>2?elementos_seleccionados.substring(0, elementos_seleccionados.length()-2):elementos_seleccionados);
        });

        if(multiSelect)
            builder.setMultiChoiceItems(elements, selected, (dialog, which, isChecked) -> selected[which] = isChecked);
        else
            builder.setSingleChoiceItems(elements, getSelected(selected), (dialog, which) -> {
                // Clearing every flag before setting one keeps a single true flag. Example: which
                // = 2 sets n_tipo_selected to tipo_elements_int[2] and the text to elements[2]
                // alone.
                resetSeleccionados(selected);
                selected[which] = true;
                n_tipo_selected = tipo_elements_int[which];
                String elementos_seleccionados = "";

                for (int i = 0; i < elements.length; i++)
                    if(selected[i]==true)
                        elementos_seleccionados+=elements[i] +", ";

                resultado.setText(elementos_seleccionados.length()>2?elementos_seleccionados.substring(0, elementos_seleccionados.length()-2):elementos_seleccionados);
                // Closed on tap, so a single choice needs no OK press.
                dialog.dismiss();
            });
        builder.show();
    }

    /**
     * Returns the first checked index, or -1, which the dialog treats as no item checked.
     */
    public int getSelected(boolean[] seleccionados) {
        for (int i = 0; i < seleccionados.length; i++)
            if(seleccionados[i])
                return i;

        return -1;
    }

    public void resetSeleccionados(boolean[] seleccionados) {
        for (int i = 0; i < seleccionados.length; i++)
            seleccionados[i] = false;
    }
}
