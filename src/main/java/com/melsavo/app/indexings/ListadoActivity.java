/*
 * Shows a paged list of people for an indexing URL and lets the user swap to the results of a
 * search. Startup splits the page number off the incoming URL, builds the custom action bar and
 * wires the list, then loadData asks MRoute for the current page. The answer comes back through
 * result, which appends people to the shared personas list and refreshes the adapter. Scrolling to
 * the bottom asks for the next page, a swipe reloads from page one, and a search result from
 * BusquedaActivity replaces the list and switches later loads to quick search.
 */
package com.melsavo.app.indexings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.IndexingAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaListasManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListadoActivity extends FragmentActivity implements
        MDelegate, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private ListView listado;
    /**
     * Backing list of the adapter, so it must change only together with
     * adapter.notifyDataSetChanged; onActivityResult replaces it with a new list and adapter.
     */
    private ArrayList<Persona> personas = new ArrayList<Persona>();
    private IndexingAdapter adapter;
    private String url;
    private TextView numItems;
    /**
     * Total item count reported by the server (or by the search screen); more pages are requested
     * only while it exceeds the adapter's count.
     */
    private int totalItems = 0;
    /**
     * Set when a next page is requested and cleared when its response, good or bad, arrives, so
     * scrolling does not fire duplicate page requests.
     */
    private boolean isLoading = false;
    private int pagina=1;
    private LinearLayout noelementos;
    private ImageView noimagen;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout lbuscar;
    private ImageView ibuscar;
    private TextView titulo;
    /**
     * False loads url through call_indexing_list; true loads the last stored search through
     * callQuickSearch.
     */
    private boolean modoBusqueda = false;
    /**
     * Search settings taken from the last indexing response, handed back to BusquedaActivity so it
     * opens pre-filled.
     */
    private String busquedaSeek = "";
    private String busquedaAge1 = "";
    private String busquedaAge2 = "";
    private String[] busquedaTo = null;
    private String busquedaCountry = "";
    private String busquedaProvince = "";
    private String busquedaCity = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexing_listado);

        Bundle extras = getIntent().getExtras();
        try {
            // If the extras or the url are missing or malformed, the exception is recorded and the
            // activity still opens.
            url = extras.getString("url");
            prepareUrl();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        createActionBar();
        // The rest of the state is reset before modoListado triggers the first load.
        onNewIntent(getIntent());

        // Clears any earlier search in the shared app state, so a new list never starts from a
        // stale search.
        AppMelsavo.getInstance().setLastSearch(null);
        AppMelsavo.getInstance().setBusquedaProvincia(-1);
        AppMelsavo.getInstance().setBusquedaPais(-1);
        AppMelsavo.getInstance().setBusquedaLocalidad(-1);

        modoListado();
    }


    /**
     * The url arrives as "a:b" or "a:b:page"; only the first two parts are kept, and a third part
     * becomes the start page, for example "x:y:3" gives url "x:y" and pagina 3.
     */
    private void prepareUrl() {
        String[] lista = Utiles.split(url, ":");
        if (lista.length > 0) {
            url = lista[0] + ":" + lista[1];
            if (lista.length >= 3) {
                pagina = Integer.parseInt(lista[2]);
            }
        }
    }


    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(ListadoActivity.this);
        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar_indexing, null);
        lbuscar = (LinearLayout) mCustomView.findViewById(R.id.lbuscar);
        ibuscar = (ImageView) mCustomView.findViewById(R.id.ibuscar);
        lbuscar.setVisibility(View.VISIBLE);
        // Offline, the no-connection screen opens instead; otherwise the stored settings go to the
        // search screen with request code 100, matched in onActivityResult.
        ibuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ListadoActivity.this, BusquedaActivity.class);
                if(AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(ListadoActivity.this);
                } else {
                    i.putExtra("seek", busquedaSeek);
                    i.putExtra("age1", busquedaAge1);
                    i.putExtra("age2", busquedaAge2);
                    i.putExtra("to", busquedaTo);
                    i.putExtra("inCountry", busquedaCountry);
                    i.putExtra("inProvince", busquedaProvince);
                    i.putExtra("inCity", busquedaCity);
                    startActivityForResult(i, 100);
                }
            }
        });

        titulo = (TextView) mCustomView.findViewById(R.id.titulo);
        titulo.setText("Melsavo");

        ImageView atras = (ImageView) mCustomView.findViewById(R.id.atras);
        // Goes back by starting InicioActivity in a fresh task, clearing this one, rather than by
        // popping the stack.
        atras.setOnClickListener(v->{
            Intent i = new Intent(ListadoActivity.this, InicioActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            overridePendingTransition(0, 0);
            startActivity(i);
            finish();
        });
        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }


    /**
     * Required by View.OnClickListener; the real clicks are handled by the listeners set in
     * createActionBar and modoListado.
     */
    @Override
    public void onClick(View v) {

    }


    @Override
    public void result(Mresponse response) {
        if(response.getOperation().equals(Keys.INDEXING_LIST)) {
            try {
                ///////////////// INDEXING LIST /////////////////
                Log.e("INDEXING:" + response.getResult().toString());
                JSONObject result = new JSONObject(response.getResult().toString()) ;
                // The "result" field holds a JSON string, so it is parsed a second time to reach
                // the data object.
                JSONObject data = new JSONObject(result.getString("result"));

                String titulo = data.getString("title");
                totalItems = Integer.parseInt(data.getString("totalItems"));
                numItems.setText(titulo);

                //Obtenemos los datos de la búsqueda para futuros uso
                JSONObject searchConfig = new JSONObject(data.getString("searchConfig"));
                busquedaSeek = searchConfig.getString("seek");
                busquedaAge1 = searchConfig.getString("age1");
                busquedaAge2 = searchConfig.getString("age2");

                JSONArray to = searchConfig.getJSONArray("to");
                busquedaTo = new String[to.length()];
                for(int i=0; i<to.length(); i++) {
                    busquedaTo[i] = to.get(i).toString();
                }

                // "in" lists places from smallest to largest, so "A;B;C" gives city A, province B
                // and country C, and a single value is just the country; other counts leave the
                // previous values unchanged.
                String[] inLugar = Utiles.split(searchConfig.getString("in"), ";");
                switch (inLugar.length) {
                    case 1:
                        busquedaCountry = inLugar[0];
                        break;
                    case 2:
                        busquedaCountry = inLugar[1];
                        busquedaProvince = inLugar[0];
                        break;
                    case 3:
                        busquedaCountry = inLugar[2];
                        busquedaProvince = inLugar[1];
                        busquedaCity = inLugar[0];
                        break;
                }

                JSONArray personasJSON = new JSONArray(data.getString("users"));
                for (int i = 0; i < personasJSON.length(); i++) {
                    JSONObject perJSON = personasJSON.getJSONObject(i);
                    Persona p = PersonaManager.getInstance().procesarPersona(perJSON, false);
                    // People that procesarPersona rejects are skipped; each kept person stores its
                    // profile URL for the click handler.
                    if(p != null) {
                        p.setUrl(perJSON.getString("profileUrl"));
                        personas.add(p);
                    }
                }

                adapter.notifyDataSetChanged();
                isLoading = false;
                swipeLayout.setRefreshing(false);

                //////////FIN INDEXING LIST //////////////////////////////////////////////
            } catch (Exception e) {
                // Respuesta no válida: se registra, se vuelve a la página anterior si era una página
                // más (cargarMas) y se libera la carga
                FirebaseCrashlytics.getInstance().recordException(e);
                // Undoes the page increment of loadMoreData so the same page is asked for again on
                // the next scroll; page 1 is never lowered.
                if (isLoading && pagina > 1) {
                    pagina--;
                }
                isLoading = false;
                swipeLayout.setRefreshing(false);
            }

        } else if (response.getOperation().equals(Keys.QUICKSEARCH)) {
            try {
                JSONObject result = new JSONObject(response.getResult().toString()) ;
                JSONObject data = new JSONObject(result.getString("result"));
                JSONArray personasJSON = new JSONArray(data.getString("users"));
                for (int i = 0; i < personasJSON.length(); i++) {
                    JSONObject perJSON = personasJSON.getJSONObject(i);
                    Persona p = PersonaManager.getInstance().procesarPersona(perJSON, false);
                    if(p != null) {
                        p.setUrl(perJSON.getString("profileUrl"));
                        personas.add(p);
                    }
                }
                adapter.notifyDataSetChanged();
                isLoading = false;
                swipeLayout.setRefreshing(false);
            } catch (Exception e) {
                // Respuesta no válida: se registra, se vuelve a la página anterior si era una página
                // más (cargarMas) y se libera la carga
                FirebaseCrashlytics.getInstance().recordException(e);
                if (isLoading && pagina > 1) {
                    pagina--;
                }
                isLoading = false;
                swipeLayout.setRefreshing(false);
            }
        }
    }

    private void modoListado() {
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        listado = (ListView) findViewById(R.id.list);
        numItems = (TextView)findViewById(R.id.num_items);

        adapter = new IndexingAdapter(this, personas);
        listado.setAdapter(adapter);

        listado.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (adapter.getCount() > 0) {
                    if (totalItems > adapter.getCount()) {
                        // The last visible position is passed in, so a load starts only at the
                        // very bottom: first 15 plus 5 visible gives 20, equal to 20 items, and
                        // the next page is asked for.
                        cargarMas(lastItem, totalItemCount);
                    }
                }
            }
        });

        listado.setOnItemClickListener((av, v, pos, ida)-> {
            Persona p = (Persona)listado.getAdapter().getItem(pos);
            Intent i = new Intent(ListadoActivity.this, PerfilActivity.class);
            i.putExtra("url", p.getUrl());
            startActivity(i);
        });

        noelementos = (LinearLayout) findViewById(R.id.layBackground);
        noimagen = (ImageView) findViewById(R.id.imgBackground);
        noimagen.setImageResource(R.drawable.vacio_listas);

        loadData();
    }


    private void cargarMas(final int firstVisibleItem, final int totalItemCount) {
        if (firstVisibleItem == totalItemCount && !isLoading) {
            isLoading = true;
            loadMoreData();
        }
    }


    public void loadMoreData() {
        // Moves to the next page before loading; result takes it back one step if the reply fails.
        pagina = pagina + 1;
        loadData();
    }


    public void loadData() {
        if(modoBusqueda) {
            Map<String, Object> datos = AppMelsavo.getInstance().getLastSearch();
            // Mutates the shared last-search map so the stored search carries the current page.
            datos.put("page", pagina);
            MRoute.callQuickSearch(this, datos);

        } else {
            MRoute.call_indexing_list(this, url, pagina);
        }
    }


    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped at once, since no reply will arrive to stop it.
        if(AppMelsavo.getInstance().getSinConexion()) {
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(ListadoActivity.this);
        } else {
            // Restarts from page 1 with an empty list; the same mode, indexing or search, is
            // reloaded.
            pagina = 1;
            adapter.clear();
            adapter.notifyDataSetChanged();
            loadData();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 both ways means the search screen returned results, which it left in
        // PersonaListasManager.
        if(requestCode == 100 && resultCode == 100) { // Resultado de la búsqueda lanzada desde la barra
            personas.clear();
            adapter.clear();
            // The list and adapter are replaced, not refilled, and the title text is blanked
            // because quick search replies carry none.
            personas = PersonaListasManager.getInstance().getAll();
            adapter = new IndexingAdapter(this, personas);
            listado.setAdapter(adapter);
            isLoading = false;
            modoBusqueda = true;
            pagina = 1;
            // Without the "totals" extra the total is 0, so scrolling will not ask for more pages.
            totalItems = data.getIntExtra("totals", 0);
            numItems.setText("");
        }
    }

}
