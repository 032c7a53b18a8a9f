/*
 * Shows a paged list of people fetched through the like-each-other visits route, in a RecyclerView
 * with pull-to-refresh and scroll-triggered paging. loadOnScreen sends the current page request
 * with this fragment as delegate, and result passes matching responses to procesar. procesar
 * builds one MLista per entry and pairs each parsed user with its entry by userid. Only entries
 * that get a person are appended to the adapter. The scroll listener, loadOnScreen and procesar
 * share the paging fields pagina, isLoading, totalItems and numElementosEnLista. VIP users can
 * open a person or add them to a list; other users get the premium dialog and see the ad view.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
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
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncuentrosFragment extends MelsavoFragment implements MDelegate,SwipeRefreshLayout.OnRefreshListener {

    private FragmentActivity context;
    private ArrayList<MLista> items;
    private RecyclerView listado;
    View view;
    private LinearLayoutManager layoutManager;
    private ListaItemAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private ImageView noimagen;
    private LinearLayout noelementos;
    private ListasFragment.BtnClickListener btncl;

    /**
     * View type code, used unchanged as the adapter's view mode, in the GA screen name and as each
     * parsed person's subtype.
     */
    private int vistaSeleccionada = 8;
    private int pagina = 1;
    /**
     * Starts as the server's total count, and procesar lowers it to the adapter count once a page
     * adds nothing; the scroll listener stops loading when it equals the adapter's item count.
     */
    private int totalItems = 0;
    /**
     * Starts true, so scroll paging is blocked until the first response has been processed.
     */
    private boolean isLoading = true;
    /**
     * Adapter item count after the previous procesar, compared with the new count to detect a page
     * that added no rows.
     */
    private int numElementosEnLista = 0;

    private LinearLayout publicidad;
    private MbfrsAd mbfrsAd;

    /**
     * Stores the text under the "texto" key in the arguments bundle of a new instance.
     */
    public static EncuentrosFragment newInstance(String text) {
        EncuentrosFragment f = new EncuentrosFragment();
        Bundle b = new Bundle();
        b.putString("texto", text);

        f.setArguments(b);

        return f;
    }


    public EncuentrosFragment() {
        items = new ArrayList<>();
    }

    @Override
    public void stopTasks() {}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_listas, container, false);

        listado = (RecyclerView)view.findViewById(R.id.list);

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        btncl = new ListasFragment.BtnClickListener() {
            @Override
            public void onSimpleClick(int position) {
                // Only VIP users (getVip() == 1) open the person's detail, with type 10; everyone
                // else gets the premium dialog.
                if (AppMelsavo.getInstance().getUsuario().getVip() == 1){
                    MLista mlista = adapter.getItem(position);
                    ((MainActivity)getActivity()).mostrarDetallePersona(mlista.getPersona().getId(), 10);
                }else{
                    callVip();
                }
            }

            @Override
            public void onClickVip() {
                callVip();
            }

            @Override
            public void onNewAddClick(MLista mList) {
                if(AppMelsavo.getInstance().getUsuario().getVip() == 1){
                    addNewLista(mList);
                }else{
                    callVip();
                }
            }

            @Override
            public void onBtnClick(MLista item) {}

            @Override
            public void onDeleteClick(MLista mList) {}

        };

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listado.setLayoutManager(layoutManager);

        // The adapter starts empty and is filled only through addPersonaToItem, so an entry whose
        // user is never returned is not shown.
        adapter = new ListaItemAdapter(getActivity(), new ArrayList<>(), 10, vistaSeleccionada,btncl);
        listado.setAdapter(adapter);

        listado.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager mLayoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // Loads ahead of the end: with 20 items and last visible position 15, 15 + 5 >= 20
                // is true.
                boolean endHasBeenReached = lastVisibleItem + 5 >= totalItemCount;
                if (totalItemCount > 0 && endHasBeenReached) {
                    Log.e("cargar mas...");
                    //you have reached to the bottom of your recycler view
                    if(totalItems != totalItemCount) {
                        cargarMas();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        noelementos = (LinearLayout)view.findViewById(R.id.layBackground);
        noimagen = (ImageView)view.findViewById(R.id.imgBackground);
        noimagen.setImageResource(R.drawable.vacio_listas);

        AppMelsavo.getInstance().notifyGAScreen("LISTAS_" + Utiles.getTipoListas(vistaSeleccionada));

        publicidad = (LinearLayout)view.findViewById(R.id.publicidad);
        mbfrsAd = (MbfrsAd) view.findViewById(R.id.mbfrs_ad);
        // A fresh view always restarts from the first page and clears the adapter.
        pagina = 1;
        numElementosEnLista = 0;
        loadOnScreen(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).modifyActionBar(getString(R.string.encuentros_title), 8);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        try {
            // Any exception here is recorded in Crashlytics instead of stopping the resume.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                publicidad.setVisibility(View.GONE);
            } else {
                // cargar la publi
                loadAds();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void addNewLista(MLista mList){
        Persona mPerson = mList.getPersona();
        Intent intent = new Intent(getActivity(), AddListasActivity.class);
        intent.putExtra("id_persona", mPerson.getId());
        intent.putExtra("tipo", 10);
        // Opens the add screen for type 10 with no list preselected (-1) and a default vote of 5.
        intent.putExtra("lista_seleccionada", -1);
        intent.putExtra("voto", 5);


        // While offline the no-connection screen is shown and the add screen is never launched.
        if (AppMelsavo.getInstance().getSinConexion()) {
            AppMelsavo.getInstance().launchSinConn(getActivity());
        } else {
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches addNewLista; any result code reloads the list from the first
        // page.
        if(requestCode == 100){
            onRefresh();
        }
    }

    private void callVip(){
        Utiles.showDialogPrevScreenPremium(getActivity(), getString(R.string.pop_vip6_titulo), getString(R.string.pop_vip6_description), 11, null, null, 0);
    }

    private void loadContentAd(){
        mbfrsAd.setVisible();
    }

    public void loadAds()
    {
        mbfrsAd.setVisibility(View.VISIBLE);
        loadContentAd();
    }

    /**
     * Carga mas listas.
     *
     */
    private void cargarMas() {
        // Drops scroll events while a request is in flight; procesar or the error path in result
        // clears the flag.
        if (!isLoading) {
            isLoading = true;
            loadMoreData();
        }
    }

    public void loadMoreData() {
        // The page number is advanced before the request, and result steps it back if the request
        // fails.
        pagina++;
        loadOnScreen(false);
    }


    public void procesar(Mresponse response) {
        try {
            JSONObject data = new JSONObject(response.getResult().toString());
            JSONObject result = new JSONObject(data.getString("result"));
            totalItems = result.getInt("totalItems");

            JSONArray arrPersonas = new JSONArray(result.getString("users"));
            JSONArray arrListas = new JSONArray(result.getString("items"));

            // items holds only the current page, while the adapter keeps rows from earlier pages.
            items = new ArrayList<>();
            for (int i = 0; i < arrListas.length(); i++) {
                JSONObject jLayer = arrListas.getJSONObject(i);
                MLista mLista = new MLista();
                if(jLayer.has("vote")){
                    mLista.setVote(jLayer.getInt("vote"));
                }
                if(jLayer.has("comment")){
                    mLista.setComment(jLayer.getString("comment"));
                }
                // "when" and "userid" are required; a missing key throws, and the catch drops the
                // whole page while leaving isLoading set.
                mLista.setWhen(jLayer.getString("when"));
                mLista.setUserid(jLayer.getString("userid"));
                if(jLayer.has("times")){
                    mLista.setTimes(jLayer.getString("times"));
                }

                items.add(mLista);
            }

            for (int i = 0; i < arrPersonas.length(); i++) {
                JSONObject jLayer = arrPersonas.getJSONObject(i);
                // People that PersonaManager returns as null are skipped, so their entries never
                // reach the adapter.
                Persona persona = PersonaManager.getInstance().procesarPersona(jLayer, false);
                if(persona != null){
                    persona.setSubtipo(vistaSeleccionada);
                    PersonaListasManager.getInstance().add(persona);
                    addPersonaToItem(persona);
                }
            }

            // The empty state shows only when this page is empty and nothing was loaded before.
            if (items.size() == 0 && adapter.getItemCount()==0) {
                noelementos.setVisibility(View.VISIBLE);
                listado.setVisibility(View.GONE);
            } else {
                noelementos.setVisibility(View.GONE);
                listado.setVisibility(View.VISIBLE);

                adapter.notifyDataSetChanged();
            }

            isLoading = false;
            swipeLayout.setRefreshing(false);

            //Da un ultimo ciclo por si se cargo el ultimo elemento y evitar errores
            if(numElementosEnLista == adapter.getItemCount()){
                // If this page added no rows, the total is capped at the current count. With 20
                // rows before and 20 after, totalItems becomes 20 and the scroll listener stops
                // paging.
                totalItems = numElementosEnLista;
            }
            numElementosEnLista = adapter.getItemCount();

        } catch (Exception e) {
            Log.e("PROCESS Listas: " + e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Attaches the person to the first entry with the same userid and appends that entry to the
     * adapter. Adapter order therefore follows the users array, not the items array; the remove
     * and insert at index i keep items in its original order.
     */
    public void addPersonaToItem(Persona mPersona){
        for(int i = 0; i < items.size(); i++){
            MLista mLista = items.get(i);
            if(mLista.getUserid().equals(mPersona.getId())){
                mLista.setPersona(mPersona);
                items.remove(i);
                items.add(i, mLista);
                adapter.add(mLista);
                break;
            }
        }
    }

    @Override
    public void result(Mresponse response) {
        // Responses for other operations are ignored.
        if (response.getOperation().equals(Keys.VISITS_NOS_GUSTAMOS)) {
            if (response.hasError()) {
                // Rolls back the page counter so the next scroll retries the same page: a failed
                // page 3 leaves pagina at 2.
                if (pagina > 1) pagina--;
                isLoading = false;
                swipeLayout.setRefreshing(false);
            } else {
                procesar(response);
            }
        }
    }

    /**
     * Envia el evento de GA
     *
     * @param tag Etiqueta del evento
     */
    public void notifyEvent(String tag) {

        try {
            Tracker tracker = AppMelsavo.getInstance().getTracker();
            // The screen name is fixed, and the label comes from MainActivity. Any failure,
            // including a host that is not MainActivity, is recorded and logged.
            tracker.setScreenName("ListasFragment");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("mylists")
                    .setAction(tag)
                    .setLabel(((MainActivity) getActivity()).getLastPage())
                    .build());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error notify Event: " + e.toString());
        }
    }

    public void loadOnScreen(boolean refresh) {

        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("page", pagina);

        // mbfrsAd is null before onCreateView has found it, so the ad is only refreshed once the
        // view exists.
        if(AppMelsavo.getInstance().getUsuario().getVip()!=1  && mbfrsAd!=null) {
            loadContentAd();
        }

        MRoute.call_visits_likeeachother(this, getActivity(), extra);
        notifyEvent("lists_nos_gustamos");
        // On refresh the request is sent first, and then the total is reset, the adapter cleared
        // and set on the list again.
        if(refresh){
            totalItems = 0;
            adapter.clear();
            listado.setAdapter(adapter);
        }
    }

    @Override
    public void onRefresh() {
        if (AppMelsavo.getInstance().getSinConexion()) {
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(getActivity());
        } else {
            pagina = 1;
            numElementosEnLista = 0;
            // Empties the people cache that procesar fills, so a reload does not add to people
            // from the previous load.
            PersonaListasManager.getInstance().removeAll();
            loadOnScreen(true);
        }
    }
}
