/*
 * Lets the user put a person in one of three lists, with a seek-bar vote and a comment, or take
 * them out of the list the screen was opened from. onCreate reads the extras and preselects that
 * list. The action bar wires the save and delete buttons, and each starts one server request.
 * result() takes the reply to either request, keeps the blocked-person cache in step for the
 * blacklist, sets the result code and closes the screen.
 */
package com.melsavo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonasBlockedManager;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts a person in one of "my lists" with a vote and a comment, or takes them out of the list the
 * caller shows (lista_seleccionada 0..2, ListasFragment's views). Result 2000 after adding (the
 * caller reloads), 100 after removing (ListasFragment drops the row).
 */
public class AddListasActivity extends MyActivityFragment implements MDelegate {

    /**
     * These two arrays are parallel: radio button OPCIONES[i] selects the server list name
     * LISTAS[i], and the caller's lista_seleccionada uses the same index i.
     */
    private static final String[] LISTAS = {"ofmine", "favourite", "blacklist"};
    private static final int[] OPCIONES = {R.id.lista_amigos, R.id.lista_favoritos, R.id.lista_bloqueados};

    private String idPersona;
    private int listaSeleccionada;
    /**
     * Set by guardar or eliminar just before the request, so result() can tell whether the
     * blacklist was involved.
     */
    private String lista;
    private RadioGroup listas;
    private SeekBar voto;
    private EditText comentario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_listas);
        Bundle extras = getIntent().getExtras();
        idPersona = extras.getString("id_persona");
        // The value is -1 when the extra is absent. esMia treats any value outside 0..2 this way,
        // so the delete button stays hidden and no radio button is preselected.
        listaSeleccionada = extras.getInt("lista_seleccionada", -1);

        listas = (RadioGroup) findViewById(R.id.listas);
        comentario = (EditText) findViewById(R.id.comentario);
        final TextView tvoto = (TextView) findViewById(R.id.tvoto);
        voto = (SeekBar) findViewById(R.id.voto);
        voto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progreso, boolean usuario) {
                tvoto.setText(getString(R.string.addlistas_voto, progreso));
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        // A vote of -1 (none) shows as 0.
        voto.setProgress(extras.getInt("voto", 5));
        // setProgress only notifies the listener when the value actually changes, so the label is
        // also set here. Without this, a starting vote of 0 would leave the label empty.
        tvoto.setText(getString(R.string.addlistas_voto, voto.getProgress()));
        // esMia has confirmed the index is in range before it is used to index OPCIONES.
        if (esMia()) listas.check(OPCIONES[listaSeleccionada]);

        createActionBar();
    }

    private boolean esMia() {
        return listaSeleccionada >= 0 && listaSeleccionada < LISTAS.length;
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_activity_actionbar, null);
        ((TextView) customView.findViewById(R.id.titulo)).setText(getString(R.string.mislistas));
        customView.findViewById(R.id.latras).setOnClickListener(v -> finish());
        customView.findViewById(R.id.loptions).setVisibility(View.GONE);
        View guardar = customView.findViewById(R.id.guardar);
        guardar.setVisibility(View.VISIBLE);
        guardar.setOnClickListener(v -> guardar());
        if (esMia()) {
            View eliminar = customView.findViewById(R.id.leliminar);
            eliminar.setVisibility(View.VISIBLE);
            eliminar.setOnClickListener(v -> eliminar());
        }
        getActionBar().setCustomView(customView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * Checks every option against the checked id. When nothing is checked, none match, lista stays
     * null and the user is told to pick a list.
     */
    private void guardar() {
        lista = null;
        for (int i = 0; i < OPCIONES.length; i++) {
            if (listas.getCheckedRadioButtonId() == OPCIONES[i]) lista = LISTAS[i];
        }
        if (lista == null) {
            Utiles.showInformativeMessage(getString(R.string.addlistas_elige_lista), getErrorToastServiceModel());
            return;
        }
        Map<String, Object> datos = new HashMap<>();
        datos.put("lista", lista);
        datos.put("persona", idPersona);
        // The seek bar's progress is sent as an int, so a vote of -1 passed in earlier goes out as
        // 0.
        datos.put("voto", voto.getProgress());
        datos.put("comentario", comentario.getText().toString());
        MRoute.call_add_my_list(this, datos);
    }

    /**
     * Reachable only from the delete button, which createActionBar adds only when esMia holds, so
     * the index here is always valid.
     */
    private void eliminar() {
        lista = LISTAS[listaSeleccionada];
        Map<String, Object> datos = new HashMap<>();
        datos.put("lista", lista);
        datos.put("persona", idPersona);
        MRoute.call_delete_from_lista(null, this, datos);
    }

    @Override
    public void result(Mresponse response) {
        if (response.hasError()) {
            Utiles.showInformativeMessage(response.getErrorMessage(), getErrorToastServiceModel());
            return;
        }
        // The blocked cache that chats consult follows the blacklist, as in DenunciarActivity.
        Persona persona = new Persona();
        persona.setId(idPersona);
        boolean bloqueo = lista.equals("blacklist");
        if (response.getOperation().equals(Keys.ADD_FRIENDS)) {
            if (bloqueo) PersonasBlockedManager.getInstance().add(persona);
            setResult(2000);
        } else {
            if (bloqueo) PersonasBlockedManager.getInstance().remove(persona);
            setResult(100);
        }
        finish();
    }

    /**
     * Each call builds a new error-style toast model tied to this screen's toast layout.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        model.setIsErrorMessage(true);
        return model;
    }
}
