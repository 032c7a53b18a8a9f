/*
 * Shows the user's favorites in a paged ListView with pull-to-refresh, loading each page through
 * MRoute.call_favoritos with this fragment as delegate. result sends successful responses to
 * procesar, which appends each favorite to both the adapter and the favoritos field. It collects
 * the parsed users in personas and hands that list to PersonaVisitsManager. Paging uses pagina,
 * totalItems and isLoading: the scroll listener asks cargarMas for the next page while the server
 * total exceeds the adapter count. Refresh clears every collection and restarts at page one.
 */
package com.melsavo.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.FavoritosAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaVisitsManager;
import com.melsavo.app.modelos.Favorito;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritosFragment extends MelsavoFragment implements MDelegate,SwipeRefreshLayout.OnRefreshListener {

    private FragmentActivity context;
    private ArrayList<Persona> personas;
    private ArrayList<Favorito> favoritos;
    private ListView listado;
    View view;
    private FavoritosAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private ImageView noimagen;
    private LinearLayout noelementos;
    private int pagina = 1;
    private int totalItems;
    /**
     * Starts true, so scroll paging waits for the first response; onRefresh sets it again until
     * the reload answers.
     */
    private boolean isLoading = true;

    public static FavoritosFragment newInstance(String text) {
        FavoritosFragment f = new FavoritosFragment();
        Bundle b = new Bundle();
        b.putString("texto", text);

        f.setArguments(b);

        return f;
    }
    public FavoritosFragment() {
        personas = new ArrayList<>();
        favoritos = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favoritos, container, false);

        listado = view.findViewById(R.id.list);

        adapter = new FavoritosAdapter(getActivity(), new ArrayList<>());
        listado.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        // Tapping a row opens that favorite's user detail with type 8.
        listado.setOnItemClickListener((parent, view1, i, l) -> {
            Favorito favorito = (Favorito) listado.getAdapter().getItem(i);
            ((MainActivity) getActivity()).mostrarDetallePersona(favorito.getUserid(), 8);
        });

        noelementos = view.findViewById(R.id.layBackground);
        noimagen = view.findViewById(R.id.imgBackground);
        noimagen.setImageResource(R.drawable.vacio_listas);


        listado.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index just past the last visible row: first 15 with 5 visible gives 20, equal to
                // a total of 20 rows.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is the bottom item visible & not loading more already ? Load more !
                if(totalItems > adapter.getCount()) {
                    cargarMas(lastInScreen, totalItemCount);
                }
            }
        });
        // Creamos la conexion a webservice
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first page is requested 20 ms after the view is built, posted on a Handler
                // rather than run inline.
                load();
            }
        }, 20);

        AppMelsavo.getInstance().notifyGAScreen("FAVORITOS");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).modifyActionBar(getString(R.string.favoritos), 8);
        }
    }

    private void cargarMas(int lastInScreen, int totalItemCount) {
        // Loads only when the last row is on screen, and cargarMas makes no other check.
        if(lastInScreen == totalItemCount){
            //Aqui se carga comprobando que no se este cargando
            if (!isLoading) {
                isLoading = true;
                pagina++;
                load();
            }
        }
    }

    /**
     * Requests the page in pagina; the response reaches this fragment through result.
     */
    public void load() {
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("page", pagina);
        MRoute.call_favoritos(this, getActivity(), extra);
    }


    public void procesar(Mresponse response) {

        try {
            JSONObject data = new JSONObject(response.getResult().toString());
            JSONObject result = new JSONObject(data.getString("result"));
            JSONArray arrPersonas = new JSONArray(result.getString("users"));
            JSONArray arrFavoritos = new JSONArray(result.getString("items"));
            // A missing key or bad array throws here, and the catch drops the whole page.
            totalItems = result.getInt("totalItems");
            for (int i = 0; i < arrFavoritos.length(); i++) {
                JSONObject jLayer = arrFavoritos.getJSONObject(i);
                Favorito favorito = new Favorito();
                favorito.setWhen(jLayer.getString("when"));
                // Keeps the raw "when" string and also the value Utiles.processDate parses from
                // it.
                favorito.setLwhen(Utiles.processDate(jLayer.getString("when")));
                favorito.setUserid(jLayer.getString("userid"));
                // Favorites are appended, so the adapter accumulates pages until onRefresh clears
                // it.
                adapter.add(favorito);
                favoritos.add(favorito);
            }

            for (int i = 0; i < arrPersonas.length(); i++) {
                // A user that fails to parse is logged and skipped, without losing the rest of the
                // page.
                try {
                    JSONObject jLayer = arrPersonas.getJSONObject(i);
                    Persona persona = PersonaManager.getInstance().procesarPersona(jLayer, false);
                    if(persona != null){
                        personas.add(persona);
                    }
                }catch (Exception e){
                    Log.e("FavoritosFr: "+e.toString());
                }
            }

            // Passes the list of every person parsed since the last refresh, not only this page's
            // people.
            PersonaVisitsManager.getInstance().SetElements(personas);

            // The favoritos field is cleared on refresh, so the empty state shows when a reload
            // returns nothing.
            if (favoritos.size() == 0) {
                noelementos.setVisibility(View.VISIBLE);
            } else {
                noelementos.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }

            // Not reset when parsing fails, so a failed page stops further scroll loading until a
            // refresh succeeds.
            isLoading = false;
            swipeLayout.setRefreshing(false);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS FAV: " + e.toString());
            swipeLayout.setRefreshing(false);
        }

    }

    @Override
    public void result(Mresponse response) {
        // Error responses show a toast and release the paging state and the refresh spinner.
        if(response.hasError()) {
            // Steps back the page that failed so the next scroll requests it again; page 1 is
            // never decremented.
            if (pagina > 1) pagina--;
            isLoading = false;
            swipeLayout.setRefreshing(false);
            Activity activity = getActivity();
            if ((activity != null)) {
                FlagSecureHelper.makeSecureToast(activity.getApplicationContext(),
                        response.getErrorMessage(),
                        1).show();
            }
        }else  {
            procesar(response);
        }
    }

    @Override
    public void onRefresh() {
        if (AppMelsavo.getInstance().getSinConexion()) {
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(getActivity());
        }
        else {
            //Para recargar la lista, reiniciamos pagina y el adaptador
            pagina = 1;
            // Blocks scroll paging during the reload; result or procesar clears it once the
            // response arrives.
            isLoading = true;
            // The adapter, the visits cache and the personas and favoritos fields are emptied
            // before the reload.
            adapter.clear();
            personas.clear();
            favoritos.clear();
            // Clears the visits cache that procesar fills through SetElements.
            PersonaVisitsManager.getInstance().removeAll();
            load();
        }
    }



    /**
     * Replaces the person in the adapter; before onCreateView has created the adapter this does
     * nothing.
     */
    public void reloadInternalData(Persona persona){
        if(adapter != null){
            adapter.replace(persona);
        }
    }
}
