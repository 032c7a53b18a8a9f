/*
 * Shows the signed-in user's visits as a paged list with pull-to-refresh and endless scrolling.
 * load asks MRoute for the current page with this fragment as delegate, and the reply comes back
 * through result. On success, result fires the PUT call and then hands the reply to procesar.
 * procesar appends visits to the adapter and to visitas, collects the matching people and stores
 * them in PersonaVisitsManager. The fields pagina, totalItems and isLoading are shared by the
 * scroll listener, onRefresh and the reply handlers, and together they keep each page request from
 * overlapping another.
 */
package com.melsavo.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.VisitasAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaVisitsManager;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.Visita;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitasFragment extends MelsavoFragment implements MDelegate, SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Passed to the adapter so rows can open the premium dialog defined in onCreateView.
	 */
	private BtnClickListener btncl;
	private SwipeRefreshLayout swipeLayout;
	private VisitasAdapter adapter;
	/**
	 * Grows with every parsed page and is handed whole to PersonaVisitsManager after each
	 * response.
	 */
	private ArrayList<Persona> personas = new ArrayList<Persona>();
	/**
	 * Used to decide whether the empty-list background is shown; it is kept in step with the
	 * adapter on load and on refresh.
	 */
	private ArrayList<Visita> visitas = new ArrayList<Visita>();
	private ListView listado;
	private int pagina = 1;
	private LinearLayout noelementos;
	private ImageView noimagen;
	/**
	 * Starts true so scrolling cannot request page 2 before the first page arrives. A fully
	 * parsed response in procesar or an error response sets it false; a parse failure leaves it set.
	 */
	private boolean isLoading = true;
    /**
     * Taken from the server's "totalItems"; it stays 0 until the first reply, so scrolling cannot
     * page before then.
     */
    private int totalItems;
    private LinearLayout publicidad;
    private MbfrsAd mbfrsAd;

    public VisitasFragment() {}

	public static VisitasFragment newInstance(String texto) {
		
		VisitasFragment fragment = new VisitasFragment();
	    Bundle args = new Bundle();
	    args.putString("texto", texto);
	    fragment.setArguments(args);
	    
	    return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitas, container, false);
		listado = (ListView) view.findViewById(R.id.list);

		btncl = new BtnClickListener() {
			@Override
            public void onClick() {
                Utiles.showDialogPrevScreenPremium(getActivity(), getString(R.string.pop_vip7_titulo),
                        getString(R.string.pop_vip7_description), 9, null, null,0);
			}
		};
		
		adapter = new VisitasAdapter(getActivity(), new ArrayList<Visita>(), btncl);
		listado.setAdapter(adapter);
		
		swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.naranja_mf);

		// Looks the row up through the adapter, so the position matches the displayed order, and
		// opens that visitor's profile by user id.
		listado.setOnItemClickListener((parent, vista, position, id) -> {
            Visita o = (Visita) listado.getAdapter().getItem(position);
            ((MainActivity) getActivity()).mostrarDetallePersona(o.getUserid(), 8);
        });

		noelementos = (LinearLayout) view.findViewById(R.id.layBackground);
		noimagen = (ImageView) view.findViewById(R.id.imgBackground);
		noimagen.setImageResource(R.drawable.vacio_listas);

        listado.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int fvi, int vic, int ti){
                // Gives the index just past the last visible row. For example, fvi 15 and vic 5
                // give 20, which equals ti when a 20-row list is scrolled to its end.
                int ftv = fvi + vic;

                // Paging is tried only while the server reports more items than the adapter holds.
                if(totalItems > adapter.getCount()){
                    cargarMas(ftv, ti);
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // A no-argument Handler binds to the current thread's looper, so the first load runs on
        // the UI thread shortly after the view is returned.
        Handler handler = new Handler();
        handler.postDelayed(this::load, 20L);

		//GOOGLE ANALYTICS PASEAR POR PANTALLA
		AppMelsavo.getInstance().notifyGAScreen("VISITAS");

		publicidad = (LinearLayout)view.findViewById(R.id.publicidad);
        mbfrsAd = (MbfrsAd)view.findViewById(R.id.mbfrs_ad);
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).modifyActionBar(getString(R.string.visitas), 8);
        }
    }

    public void loadAds(){
        mbfrsAd.setVisible();
    }
    
	/**
	 * The first argument receives the index past the last visible row, not a visible count. The
	 * next page is requested only when that index reaches the row total and no request is in
	 * flight; isLoading is set before pagina is raised so repeated scroll callbacks cannot skip
	 * pages.
	 */
	private void cargarMas(int vic, int ti){
		if((vic == ti) && !isLoading){
			isLoading = true;
			pagina++;
			load();
		}	
	}

	public void load(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The server page number is 1-based; onRefresh resets it to 1.
        params.put("page", pagina);
        MRoute.call_visits_tomelist(this, getActivity(), params);
    }

    /**
     * Rating data in the reply is processed separately, and any failure is logged and swallowed so
     * the visit list is still parsed.
     */
    private void procesarRating(Mresponse mr){
        try{
            SettingsManager.getInstance().procesarRating(mr);
        }
        catch (Exception e){
            Log.e("Exception e: "+e.toString());
        }
    }

    public void procesar(Mresponse mr) {
        try {
            procesarRating(mr);
            Log.e("LOGRATING:"+mr.getResult().toString());

            // "result", "users" and "items" are read as strings and parsed again, so each must
            // hold JSON text. A missing key throws and drops to the outer catch, which leaves
            // isLoading true.
            JSONObject jsonBase = new JSONObject(mr.getResult().toString());
            JSONObject result = new JSONObject(jsonBase.getString("result"));
            JSONArray users = new JSONArray(result.getString("users"));
            JSONArray items = new JSONArray(result.getString("items"));

            totalItems = result.getInt("totalItems");

            // A bad item aborts the rest of the page, while a bad user below is logged and skipped
            // on its own.
            for (int i = 0; i < items.length(); i++) {
                    JSONObject jo = items.getJSONObject(i);

                    Visita visita = new Visita();
                    visita.setWhen(jo.getString("when"));
                    visita.setLwhen(Utiles.processDate(jo.getString("when")));
                    visita.setRead(jo.getString("read"));
                    visita.setLread(Utiles.processDate(jo.getString("read")));
                    visita.setTimes(jo.getInt("times"));
                    visita.setUserid(jo.getString("userid"));
                    adapter.add(visita);
                    visitas.add(visita);
            }

            for (int i = 0; i < users.length(); i++) {
                try {
                    JSONObject jo = users.getJSONObject(i);

                    Persona p = PersonaManager.getInstance().procesarPersona(jo, false);

                    if (p != null) {
                        personas.add(p);
                    }
                }
                catch(Exception e){
                    Log.e("Error VisitasFragment: "+e.toString());
                }
            }

            //SE GUARDAN TODAS LAS PERSONAS EN LISTA
            PersonaVisitsManager.getInstance().SetElements(personas);

            // With no visits at all, the placeholder image is shown; otherwise it is hidden and
            // the list redrawn.
            if (visitas.size() == 0) {
                noelementos.setVisibility(View.VISIBLE);
            }
            else {
                noelementos.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }

            // Cleared only after a full parse, which reopens scroll paging.
            isLoading = false;
            swipeLayout.setRefreshing(false);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS Visits: "+e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

	@Override
	public void stopTasks() {}

	@Override
	public void result(Mresponse mr) {
		// A successful list response triggers the PUT call before processing. The PUT's reply
		// clears the drawer's visits counter.
		if(mr.getOperation().equals(Keys.VISITS_TOMELIST)){
			if(!mr.hasError()){
				HashMap<String, Object> params = new HashMap<String, Object>();
				MRoute.call_put_visits_tomelist(this, getActivity(), params);
				procesar(mr);
			}
			else {
				// Rolls the page back so the next scroll retries the page that failed; page 1 is
				// never decremented.
				if (pagina > 1) pagina--;
				isLoading = false;
				swipeLayout.setRefreshing(false);
			}
		}
		else if(mr.getOperation().equals(Keys.VISITS_TOMELIST_PUT)){
			if (AppMelsavo.getInstance().getInfo() != null)
				AppMelsavo.getInstance().getInfo().setMy_list_visits(0);
			if (AppMelsavo.getInstance().getMainDelegate() != null)
				AppMelsavo.getInstance().getMainDelegate().updateCounter();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	
		try {
			// VIP value 1 hides the whole ad container; any exception here is reported and leaves
			// the ad views as they were.
			if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
				publicidad.setVisibility(View.GONE);
			}
			else {
				loadAds();
			}
		}
		catch(Exception e) {
	        FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	
	public interface BtnClickListener {
        public void onClick();
    }
	
	@Override
	public void onRefresh() {
		// When offline, the spinner is stopped and the no-connection screen shown instead of
		// clearing the list.
		if(AppMelsavo.getInstance().getSinConexion()) {
	        swipeLayout.setRefreshing(false);
	        AppMelsavo.getInstance().launchSinConn(getActivity());
	    }
		else {
			// Resets paging and clears the adapter, the visit list and the stored people before
			// asking for page 1 again; isLoading blocks scroll paging until that reply arrives.
			pagina = 1;
			adapter.clear();
			visitas.clear();
            PersonaVisitsManager.getInstance().removeAll();
			isLoading = true;
			load();
		}
	}

    /**
     * adapter is null until onCreateView runs, so calls before then are ignored.
     */
    public void reloadInternalData(Persona p){
        if (adapter != null) adapter.replace(p);
    }
}
