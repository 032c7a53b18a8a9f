/*
 * Shows the help questions fetched from the server and lets the user expand each answer. onCreate
 * builds the custom action bar, binds AyudaAdapter to the preguntas list, then calls
 * MRoute.call_ayuda with this activity as the delegate. result either shows an error toast, or
 * parses the reply, appends one PreguntaRespuesta per item and refreshes the adapter. The list
 * stays empty until that reply arrives.
 */
package com.melsavo.app.vistas.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.adaptadores.AyudaAdapter;
import com.melsavo.app.adaptadores.OptionsAdapter;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.PreguntaRespuesta;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Help questions in the device language (MRoute.call_ayuda); a tap shows or hides the answer.
 * showmenu (default true; the screens that have their own contact/legal menu pass false) shows
 * the action-bar options: contact and legal.
 */
public class AyudaActivity extends MyActivityFragment implements MDelegate {

    /**
     * Shared with AyudaAdapter: result adds to this same instance, so notifyDataSetChanged is
     * enough to show the new rows.
     */
    private final ArrayList<PreguntaRespuesta> preguntas = new ArrayList<>();
    private AyudaAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
        // Without the extra the menu is shown; only an explicit false hides it.
        createActionBar(getIntent().getBooleanExtra("showmenu", true));

        ListView lista = (ListView) findViewById(R.id.list);
        adapter = new AyudaAdapter(this, preguntas);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener((parent, fila, position, id) -> {
            // Toggles the answer on the tapped row's own view; GONE, unlike INVISIBLE, also frees
            // its space, so the row shrinks back to the question.
            View respuesta = fila.findViewById(R.id.text2);
            respuesta.setVisibility(respuesta.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        Map<String, Object> datos = new HashMap<>();
        datos.put("languageId", Utiles.getLang());
        // This activity is the MDelegate, so the reply comes back through result.
        MRoute.call_ayuda(this, datos);
    }

    public void createActionBar(boolean showmenu) {
        // Home icon and title are hidden so that only the custom view set at the end shows in the
        // bar.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_activity_actionbar, null);
        ((TextView) view.findViewById(R.id.titulo)).setText(getString(R.string.ayuda));
        view.findViewById(R.id.latras).setOnClickListener(v -> finish());
        if (showmenu) {
            ABSpinner spinner = (ABSpinner) view.findViewById(R.id.spinner1);
            // Order matters: index 0 must be the contact option and index 1 the legal one, to
            // match the position check in the listener. Tabs pad each label.
            String[] opciones = {"\t" + getString(R.string.contactar) + "\t", "\t" + getString(R.string.legal) + "\t"};
            spinner.setAdapter(new OptionsAdapter(this, R.layout.actionbar_spinner_options, opciones, ""));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                    // Position 0 opens ContactarActivity; any other position opens LegalActivity.
                    startActivity(new Intent(AyudaActivity.this, position == 0 ? ContactarActivity.class : LegalActivity.class));
                }

                public void onNothingSelected(AdapterView<?> a) {
                }
            });
        } else {
            // Without the menu the whole options container is hidden, so no spinner is set up.
            view.findViewById(R.id.loptions).setVisibility(View.GONE);
        }
        getActionBar().setCustomView(view);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /** Reads items:[{question, answer}]. */
    @Override
    public void result(Mresponse response) {
        // On an error the list is left as it is.
        if (response.hasError()) {
            ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
            model.setIsErrorMessage(true);
            Utiles.showInformativeMessage(response.getErrorMessage(), model);
            return;
        }
        try {
            // The reply's "result" field holds the body as a JSON string, so it is parsed a second
            // time to reach items, e.g. {"result":"{\"items\":[...]}"}.
            JSONObject body = new JSONObject(new JSONObject(response.getResult().toString()).getString("result"));
            JSONArray items = body.getJSONArray("items");
            // Rows are appended to the existing list rather than replacing it.
            for (int i = 0; i < items.length(); i++) {
                PreguntaRespuesta pr = new PreguntaRespuesta();
                pr.setPregunta(items.getJSONObject(i).getString("question"));
                pr.setRespuesta(items.getJSONObject(i).getString("answer"));
                preguntas.add(pr);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("Error ayuda: " + e.toString());
        }
    }
}
