/*
 * Shows the received mobis and keeps them in step with the server. onCreateView builds the list
 * over MobisManager, wires row taps to DetalleMobiActivity and asks for the inbox at offset 0. The
 * reply comes back through result, which stores the pending count, the senders and the mobis, then
 * refreshes the list and its empty view. A tap records the row in mobiSeleccionado, and
 * onActivityResult reads it when the detail screen returns, so the two must stay paired.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.MobisAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MobisManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaMobisManager;
import com.melsavo.app.modelos.Mobi;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.comunicaciones.DetalleMobiActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The received mobis (the drawer's mobis entry): the MOBIS_INBOX reply in a MobisAdapter list over
 * MobisManager, the senders in PersonaMobisManager; a row opens DetalleMobiActivity (list 1).
 */
public class MobisFragment extends MelsavoFragment implements MDelegate {

    /**
     * Request code that ties the detail launch to the check in onActivityResult; any other code is
     * ignored there.
     */
    private static final int REQUEST_DETALLE_MOBI = 100;

    private MobisAdapter adapter;
    private View noelementos;
    /**
     * Position of the last tapped row, written by the click listener and read in onActivityResult
     * to mark that row read; it is 0 until the first tap.
     */
    private int mobiSeleccionado;

    /**
     * Stores the given text in the arguments under "texto".
     */
    public static MobisFragment newInstance(String texto) {
        MobisFragment miFragment = new MobisFragment();
        Bundle args = new Bundle();
        args.putString("texto", texto);
        miFragment.setArguments(args);
        return miFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comunicaciones, container, false);
        noelementos = view.findViewById(R.id.layBackground);
        ListView listado = view.findViewById(R.id.list);
        // The list starts from whatever MobisManager holds and is refreshed when the inbox reply
        // arrives.
        adapter = new MobisAdapter(getActivity(), new MobisManager().getAll());
        listado.setAdapter(adapter);
        listado.setOnItemClickListener((a, v, position, id) -> {
            Mobi mobi = adapter.getItem(position);
            mobiSeleccionado = position;
            Intent intent = new Intent(getActivity(), DetalleMobiActivity.class);
            intent.putExtra("idmobi", mobi.getId());
            // Value 1 marks the received list for the detail screen.
            intent.putExtra("idtipo", 1);
            intent.putExtra("tipo", mobi.getTipoMobi());
            intent.putExtra("message", mobi.getBody());
            startActivityForResult(intent, REQUEST_DETALLE_MOBI);
        });
        Map<String, Object> params = new HashMap<>();
        params.put("offset", 0);
        // Asks for the first page (offset 0); the reply is delivered to result because this
        // fragment is the delegate.
        MRoute.call_mobis_inbox(this, getActivity(), params);
        return view;
    }

    @Override
    public void result(Mresponse response) {
        // Replies for other operations are ignored.
        if (!response.getOperation().equals(Keys.MOBIS_INBOX)) return;
        if (response.hasError()) {
            // The activity is null once the fragment is detached, and the message is then dropped;
            // the cast assumes the host is MainActivity.
            if (getActivity() != null) ((MainActivity) getActivity()).showMensaje(response.getErrorMessage());
            return;
        }
        try {
            // The reply's text holds a JSON string under "result", so it is parsed twice:
            // {"result":"{\"pending\":2,...}"} gives the inner object with pending 2.
            JSONObject resultado = new JSONObject(new JSONObject(response.getResult().toString()).getString("result"));
            // The pending count drives the unread badge; updateCounter runs only when a main
            // delegate is registered.
            AppMelsavo.getInstance().getInfo().setMy_list_mobis(resultado.getInt("pending"));
            if (AppMelsavo.getInstance().getMainDelegate() != null)
                AppMelsavo.getInstance().getMainDelegate().updateCounter();

            ArrayList<Persona> personas = new ArrayList<>();
            JSONArray users = resultado.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                // Senders that procesarPersona rejects come back null and are left out.
                Persona persona = PersonaManager.getInstance().procesarPersona(users.getJSONObject(i), false);
                if (persona != null) personas.add(persona);
            }
            PersonaMobisManager.getInstance().SetElements(personas);

            ArrayList<Mobi> mobis = new ArrayList<>();
            JSONArray items = resultado.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject rec = items.getJSONObject(i);
                Mobi mobi = new Mobi();
                mobi.setId(rec.getInt("id"));
                mobi.setTitulo(rec.getString("content"));
                // A missing body gives an empty string, while a missing content, userid or when
                // throws and drops the rest of the reply.
                mobi.setBody(rec.optString("body"));
                mobi.setIdPersona(rec.getString("userid"));
                mobi.setTiempo(Utiles.processDate(rec.getString("when")));
                // Only mobis that carry "read" get a read time, so unread ones keep it unset.
                if (rec.has("read")) mobi.setLeido(Utiles.processDate(rec.getString("read")));
                mobis.add(mobi);
            }
            MobisManager.getInstance().SetElements(mobis);
            adapter.notifyDataSetChanged();
            // The empty-state view shows only when the adapter has no rows.
            noelementos.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // A parse failure is recorded and the list keeps its previous rows, though the pending
            // count may already be updated.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The row is marked read only when the detail screen returns data with markAsRead true;
        // the result code itself is not checked.
        if (requestCode == REQUEST_DETALLE_MOBI && data != null && data.getBooleanExtra("markAsRead", false)) {
            adapter.markRead(mobiSeleccionado);
        }
    }
}
