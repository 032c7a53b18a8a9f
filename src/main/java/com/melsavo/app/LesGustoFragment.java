/*
 * Shows a paged list of profiles that liked the current user; replies to the remote calls it
 * starts arrive through result(). loadOnScreen asks for a page, and procesar parses each reply,
 * pairs like entries with user records by id and appends the pairs to the adapter. A scroll
 * listener asks for the next page near the end of the list, guarded by isLoading and by
 * totalItems. Pull-to-refresh, and returning from the add-to-list screen, restart at page one.
 * Creating the view also marks likes as read, and non-VIP users get ads and a premium dialog
 * instead of profile and list actions.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.ListaItemAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaListasManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.MLista;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LesGustoFragment extends MelsavoFragment implements MDelegate, SwipeRefreshLayout.OnRefreshListener {

    View view;
    private RecyclerView listado;
    /**
     * Holds only the entries of the latest reply, because procesar replaces it each time; rows
     * from earlier pages live only in the adapter.
     */
    private ArrayList<MLista> items = new ArrayList<>();
    /**
     * Used only for the analytics screen name; the adapter and the subtype use the literal 7.
     */
    private final int vistaSeleccionada = 7;
    private ListaItemAdapter adapter;
    private int pagina = 1;
    /**
     * Compared with the adapter size by the scroll listener, so paging stops once the two are
     * equal.
     */
    private int totalItems = 0;
    /**
     * Starts true so no scroll can request page 2 before the first reply is processed.
     */
    private boolean isLoading = true;
    /**
     * Adapter size after the previous reply, used by procesar to detect a page that added no rows.
     */
    private int numElementosEnLista = 0;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout noelementos;
    private LinearLayout publicidad;
    private MbfrsAd mbfrsAd;

    /**
     * Nothing in this class reads the "texto" argument back.
     */
    public static LesGustoFragment newInstance(String param1) {
        LesGustoFragment fragment = new LesGustoFragment();
        Bundle args = new Bundle();
        args.putString("texto", param1);
        fragment.setArguments(args);
        return fragment;
    }

    public LesGustoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_listas, container, false);

        listado = (RecyclerView) view.findViewById(R.id.list);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        // Adding to a list and opening a profile both need getVip() equal to 1, otherwise the
        // premium dialog opens; delete and button clicks do nothing.
        ListasFragment.BtnClickListener listener = new ListasFragment.BtnClickListener() {
            @Override
            public void onNewAddClick(MLista lista) {
                if (AppMelsavo.getInstance().getUsuario().getVip() == 1)
                    addNewLista(lista);
                else
                    callVip();
            }

            @Override
            public void onDeleteClick(MLista lista) {

            }

            @Override
            public void onClickVip() {
                callVip();
            }

            @Override
            public void onSimpleClick(int position) {
                if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                    // Adapter rows are added only by addPersonaToItem, which sets the persona
                    // first, so getPersona() is set here.
                    MLista lista = adapter.getItem(position);
                    ((MainActivity) getActivity()).mostrarDetallePersona(lista.getPersona().getId(), 10);
                } else
                    callVip();
            }

            @Override
            public void onBtnClick(MLista lista) {

            }
        };

        adapter = new ListaItemAdapter(getActivity(), new ArrayList<MLista>(),
                10, 7, listener);
        listado.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        listado.setAdapter(adapter);
        listado.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                // Fires within five rows of the end: with 20 rows, a last visible position of 15
                // gives 15 + 5 >= 20.
                boolean endHasBeenReached = lastVisible + 5 >= totalItemCount;
                if (totalItemCount > 0 && endHasBeenReached) {
                    Log.e("cargar mas...");
                    // cargarMas also drops the call while a page is still loading.
                    if (totalItems != totalItemCount)
                        cargarMas();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

        });

        noelementos = (LinearLayout) view.findViewById(R.id.layBackground);
        ImageView imBackgound = (ImageView) view.findViewById(R.id.imgBackground);
        imBackgound.setImageResource(R.drawable.vacio_listas);

        AppMelsavo.getInstance().notifyGAScreen("LISTAS_" + Utiles.getTipoListas(vistaSeleccionada));

        publicidad = (LinearLayout) view.findViewById(R.id.publicidad);
        mbfrsAd = view.findViewById(R.id.mbfrs_ad);
        // Requests page one and clears the adapter; isLoading is still true, so scrolling cannot
        // request another page before this reply is handled.
        loadOnScreen(true);

        marcarLeidos();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).modifyActionBar(getString(R.string.les_gusto), 8);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // VIP users lose the whole ad container. A missing user or view throws here, and the
            // exception is only recorded.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                publicidad.setVisibility(View.GONE);
            } else
                loadAds();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Marcar todos los nos gustas como leídos
     */
    public void marcarLeidos() {
        HashMap<String, Object> params = new HashMap<>();
        // No parameters are sent; result handles the reply whose operation is Keys.LIKES_READ.
        MRoute.call_likes_read(this, getActivity(), params);
    }

    /**
     * Uses request code 100 so that onActivityResult reloads the list on return; when the app is
     * offline, the no-connection screen opens instead.
     */
    public void addNewLista(MLista persona) {
        Persona selectedPersona = persona.getPersona();
        Intent intent = new Intent(getActivity(), AddListasActivity.class);
        intent.putExtra("id_persona", selectedPersona.getId());
        intent.putExtra("tipo", 10);
        intent.putExtra("lista_seleccionada", -1);
        intent.putExtra("voto", 5);

        if (AppMelsavo.getInstance().getSinConexion()) {
            AppMelsavo.getInstance().launchSinConn(getActivity());
        } else {
            startActivityForResult(intent, 100);
        }
    }

    public void loadAds() {
        mbfrsAd.setVisible();
    }

    private void cargarMas() {
        if (!isLoading) {
            isLoading = true;
            loadMoreData();
        }
    }

    /**
     * Cargar más datos a partir de la página
     */
    public void loadMoreData() {
        // The page grows before the request; a failed reply steps it back in result.
        pagina = pagina + 1;
        loadOnScreen(false);
    }

    private void callVip() {
        Utiles.showDialogPrevScreenPremium(getActivity(), getString(R.string.pop_vip6_titulo),
                getString(R.string.pop_vip6_description), 10, null, null,0);
    }

    /**
     * Procesar respuesta.
     */
    public void procesar(Mresponse elemjson) {
        // A null reply leaves isLoading and the spinner untouched.
        if (elemjson == null)
            return;
        try {
            JSONObject jsonObject = new JSONObject(elemjson.getResult().toString());
            if (jsonObject.has("result")) {

                JSONObject mostrar = new JSONObject(jsonObject.getString("result"));
                // The reply's result holds totalItems, a users array of profile records and an
                // items array of like entries, linked by each entry's userid.
                totalItems = mostrar.getInt("totalItems");

                JSONArray users = new JSONArray(mostrar.getString("users"));
                JSONArray listas = new JSONArray(mostrar.getString("items"));

                items = new ArrayList<>();

                for (int k = 0; k < listas.length(); k++) {
                    JSONObject listaObject = listas.getJSONObject(k);
                    MLista doc = new MLista();
                    if(listaObject.has("vote"))
                        doc.setVote(listaObject.getInt("vote"));
                    if(listaObject.has("comment"))
                        doc.setComment(listaObject.getString("comment"));
                    // when and userid are read without a has check, so an entry lacking either
                    // sends the whole page to the catch block.
                    doc.setWhen(listaObject.getString("when"));
                    doc.setUserid(listaObject.getString("userid"));
                    if(listaObject.has("times"))
                        doc.setTimes(listaObject.getString("times"));

                    items.add(doc);
                }

                // Rows reach the adapter in the order of the users array; an entry whose user is
                // absent or fails to parse is never shown.
                for (int k = 0; k < users.length(); k++) {
                    JSONObject userJson = users.getJSONObject(k);
                    Persona persona = PersonaManager.getInstance().procesarPersona(userJson, false);
                    if (persona != null) {
                        persona.setSubtipo(7);
                        PersonaListasManager.getInstance().add(persona);
                        addPersonaToItem(persona);
                    }
                }

                // The empty view appears only if both this page and the adapter are empty, so an
                // empty later page keeps the existing rows.
                if (items.size() == 0 && adapter.getItemCount() == 0) {
                    noelementos.setVisibility(View.VISIBLE);
                    listado.setVisibility(View.GONE);
                } else {
                    noelementos.setVisibility(View.GONE);
                    listado.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
                isLoading = false;
                swipeLayout.setRefreshing(false);
                // If this page added nothing, totalItems is pinned to the current size: with 20
                // rows before and after, totalItems becomes 20 and the scroll check 20 != 20
                // fails, which ends paging.
                if (numElementosEnLista == adapter.getItemCount()) {
                    totalItems = numElementosEnLista;
                }
                numElementosEnLista = adapter.getItemCount();
            }

        } catch (Exception e) {
            // isLoading stays true after a parse error, so no further pages load until a later
            // reply is processed.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS Listas: " + e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Matches only the first entry with the persona's id; later entries with the same id are not
     * shown. Removing and re-inserting at i leaves the entry in place.
     */
    public void addPersonaToItem(Persona persona) {
        MLista aux = null;
        for (int i = 0; i < items.size(); i++) {
            aux = items.get(i);
            if (aux.getUserid().equals(persona.getId())) {
                aux.setPersona(persona);
                items.remove(i);
                items.add(i, aux);
                adapter.add(aux);
                break;
            }
        }
    }

    @Override
    public void result(Mresponse result) {
        if (result.getOperation().equals(Keys.VISITS_LES_GUSTO)) {
            if (result.hasError()) {
                // Steps back without going below 1, so the next scroll asks for the failed page
                // again.
                if (pagina > 1) pagina--;
                isLoading = false;
                swipeLayout.setRefreshing(false);
            } else {
                procesar(result);
            }
        } else if (result.getOperation().equals(Keys.LIKES_READ)) {
            // Once likes are marked read, the cached like counter is set to zero and the main
            // delegate, if there is one, updates its counter.
            if (AppMelsavo.getInstance().getInfo() != null)
                AppMelsavo.getInstance().getInfo().setMy_list_likes(0);
            if (AppMelsavo.getInstance().getMainDelegate() != null)
                AppMelsavo.getInstance().getMainDelegate().updateCounter();
        }
    }

    /**
     * Notificar y lanzar evento para Google Analytics
     *
     * @param name Nombre del evento
     */
    public void notifyEvent(String name) {
        try {
            Tracker mTracker = AppMelsavo.getInstance().getTracker();
            mTracker.setScreenName("ListasFragment");
            // A host that is not MainActivity makes the label cast throw; the exception is caught
            // and recorded.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("mylists")
                    .setAction(name)
                    .setLabel(((MainActivity) getActivity()).getLastPage())
                    .build());

            mTracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error notify Event: " + e.toString());
        }
    }

    /**
     * Descarga de listas en pantalla
     */
    public void loadOnScreen(boolean borrar) {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("page", pagina);
        Usuario usuario = AppMelsavo.getInstance().getUsuario();
        // Shows the ad view again on each load for non-VIP users; a null user skips this.
        if (usuario != null && usuario.getVip() != 1) {
            if (mbfrsAd != null)
                mbfrsAd.setVisible();
        }
        MRoute.call_visits_likemyprofile(this, getActivity(), parametros);
        notifyEvent("lists_nos_gustamos");
        // The counters and adapter are cleared after the request is sent, and the cleared adapter
        // is set on the list again.
        if (borrar) {
            totalItems = 0;
            numElementosEnLista = 0;
            adapter.clear();
            listado.setAdapter(adapter);
        }
    }

    @Override
    public void stopTasks() {

    }

    @Override
    public void onRefresh() {
        // Offline, the spinner stops and the current rows are kept.
        if (AppMelsavo.getInstance().getSinConexion()) {
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(getActivity());

        } else {
            pagina = 1;
            // Empties the shared store that procesar fills, so page one starts from nothing.
            PersonaListasManager.getInstance().removeAll();
            loadOnScreen(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used by addNewLista; the list is reloaded whatever the result
        // code.
        if (requestCode == 100) {
            onRefresh();
        }
    }
}
