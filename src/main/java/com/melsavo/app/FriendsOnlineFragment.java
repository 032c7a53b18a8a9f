/*
 * Shows a paged list of people fetched from the server, with pull-to-refresh, an empty-state image
 * and an ad strip that is hidden for VIP users. load() sends the current page number through
 * MRoute.call_friends, passing the fragment as the MDelegate whose result() receives the reply.
 * Successful FRIENDS replies go to procesar(), which parses the users and the server's totalItems,
 * fills the shared personas list and hands it to the adapter and to FriendsOnlineManager.
 * Scrolling calls cargarMas, which bumps pagina and calls load again. isLoading keeps requests
 * from overlapping and is cleared on every handled reply, whether it succeeded or failed.
 */
package com.melsavo.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.ListadoResumenItemAdapter;
import com.melsavo.app.adaptadores.NpaLinearLayoutManager;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.FriendsOnlineManager;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Info;
import com.melsavo.app.modelos.MLista;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsOnlineFragment extends MelsavoFragment implements MDelegate, SwipeRefreshLayout.OnRefreshListener {
    private View view;
    private ListadoResumenItemAdapter adapter;
    private Info info;
    private boolean loadedOnce = false;
    /**
     * The same list instance is handed to the adapter and to FriendsOnlineManager, so clearing or
     * appending here changes what they hold.
     */
    private ArrayList<Persona> personas = new ArrayList<Persona>();
    private LinearLayout noelementos;
    private ImageView noimagen;
    private SwipeRefreshLayout swipeLayout;
    /**
     * One-based page number sent as "page"; onRefresh resets it to 1, which also makes procesar
     * clear the list before adding.
     */
    private int pagina = 1;
    /**
     * Starts true so scrolling cannot ask for page 2 before the first reply has been handled.
     */
    private boolean isLoading = true;
    /**
     * Stays 0 until the first reply, so the scroll listener requests no pages before then.
     */
    private int totalItems;
    private RecyclerView listado;

    private LinearLayout publicidad;
    private MbfrsAd mbfrsAd;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible() && isVisibleToUser && !loadedOnce) {
            loadedOnce = true;
        }
    }


    public static FriendsOnlineFragment newInstance(String texto) {
        FriendsOnlineFragment f = new FriendsOnlineFragment();
        Bundle b = new Bundle();
        b.putString("texto", texto);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_friendsonline, container, false);

        listado = view.findViewById(R.id.list);
        // The same value 9 is passed to the adapter and to the detail screen opened on a tap.
        adapter = new ListadoResumenItemAdapter(getActivity(), 9, new ListasFragment.BtnClickListener() {
            @Override
            public void onSimpleClick(int position) {
                // The tapped row's Persona comes from the adapter, and the host activity is cast
                // to MainActivity to open that person's detail.
                Persona p = adapter.getItem(position);
                ((MainActivity) getActivity()).mostrarDetallePersona(p.getId(), 9);
            }

            @Override
            public void onDeleteClick(MLista i) {

            }

            @Override
            public void onNewAddClick(MLista i) {

            }

            @Override
            public void onBtnClick(MLista i) {

            }

            @Override
            public void onClickVip() {

            }
        }, getErrorToastServiceModel());

        listado.setLayoutManager(new NpaLinearLayoutManager(requireContext()));
        listado.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        //NO ELEMENTOS
        noelementos = view.findViewById(R.id.layBackground);
        noimagen = (ImageView) view.findViewById(R.id.imgBackground);
        noimagen.setImageResource(R.drawable.vacio_friends_online);

        listado.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager)listado.getLayoutManager();
                if (layoutManager == null) return;

                // Counts the rows up to and including the last visible one, so with rows 3 to 10
                // on screen the value passed on is 11.
                int nLastPosition = layoutManager.findLastVisibleItemPosition() + 1;

                // Pages are requested only while the server's total is above what the adapter holds.
                if (totalItems > adapter.getItemCount()) {
                    cargarMas(nLastPosition, adapter.getItemCount());
                }
            }
        });

        // The first load is posted with a 20 ms delay on the current thread's looper, so it runs
        // after onCreateView has returned the view.
        new Handler().postDelayed(() -> {
            load();
        }, 20);

        AppMelsavo.getInstance().notifyGAScreen("FRIENDS_ONLINE");

        publicidad = (LinearLayout) view.findViewById(R.id.publicidad);
        mbfrsAd = (MbfrsAd) view.findViewById(R.id.mbfrs_ad);

        return view;
    }

    @Override
    public void stopTasks() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).modifyActionBar(getString(R.string.friends), 8);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // getVip() equal to 1 hides the ad container, and any other value shows the ad. Any
            // exception thrown here is recorded in Crashlytics instead of ending onResume.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 1){
                publicidad.setVisibility(View.GONE);
            }else {
                loadAds();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void loadAds(){
        mbfrsAd.setVisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Paginando listado
     */
    private void cargarMas(int totalItemCount, int currentPage) {
        // Loads the next page only when the computed position equals the adapter count and no load
        // is in flight; isLoading is cleared once a response has been handled.
        if (totalItemCount == currentPage && !isLoading) {
            // Setting the flag before load() stops the many onScrolled events that follow from
            // requesting the same page twice.
            isLoading = true;
            // With 20 rows held and row index 19 the last one visible, the position passed in is
            // 20, which equals the count, so pagina goes from 1 to 2.
            pagina++;
            load();
        }
    }

    public void load() {
        // Only the page number is sent; the reply arrives later through result().
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("page", pagina);

        MRoute.call_friends(this, getActivity(), data);
    }

    public void procesar(Mresponse mresponse) {
        try {
            // The reply must hold "result" with a "users" array and an integer "totalItems". Any
            // missing key throws and ends in the catch block, which leaves the list as it was.
            JSONObject jsonObj = new JSONObject(mresponse.getResult().toString());
            JSONObject jsonObjResponse = new JSONObject(jsonObj.getString("result"));
            JSONArray lista_usuarios_js = new JSONArray(jsonObjResponse.getString("users"));
            totalItems = jsonObjResponse.getInt("totalItems");
            // The first page starts the list anew; later pages are added to it.
            if (pagina == 1) personas.clear();
            for (int i = 0; i < lista_usuarios_js.length(); i++) {
                JSONObject json = lista_usuarios_js.getJSONObject(i);
                // Users for which procesarPersona returns null are skipped.
                Persona p = PersonaManager.getInstance().procesarPersona(json, false);
                if (p != null) {
                    personas.add(p);
                }
            }

            // The empty state shows when nothing has been gathered so far; FriendsOnlineManager is
            // updated only when the list is non-empty.
            if(personas.size() == 0) {
                noelementos.setVisibility(View.VISIBLE);
            } else {
                FriendsOnlineManager.getInstance().SetElements(personas);
                noelementos.setVisibility(View.GONE);
            }

            info = AppMelsavo.getInstance().getInfo();
            AppMelsavo.getInstance().setInfo(info);
            swipeLayout.setRefreshing(false);
            isLoading = false;

			// The adapter swap is posted to the UI thread because this may be called off it; the
			// personas list handed over is the same instance that later pages are added to.
			requireActivity().runOnUiThread(() -> adapter.replaceOldPersonsWith(personas));

        } catch (Exception e) {
            // A parse failure stops the spinner and releases isLoading so that scrolling can
            // trigger another request.
            swipeLayout.setRefreshing(false);
            isLoading = false;
            Log.e("PROCESS conversaciones: " + e.toString());
        }
    }

    @Override
    public void result(Mresponse millamada) {
        // Replies for any other operation are ignored.
        if (millamada.getOperation().equals(Keys.FRIENDS)) {
            if (!millamada.hasError()) {
                procesar(millamada);
            } else {
                // An error reply leaves the list untouched and only stops the spinner and releases
                // the loading guard.
                swipeLayout.setRefreshing(false);
                isLoading = false;
            }
        }
    }

    @Override
    public void onRefresh() {
        // When offline, nothing is reloaded; the spinner is stopped and the no-connection screen
        // is launched.
        if (AppMelsavo.getInstance().getSinConexion()) {
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(getActivity());
        } else {
            // A refresh starts again from page 1, as the first load does.
            pagina = 1;
            if (adapter != null) {
                // onRefresh is called on the UI thread, so runOnUiThread runs this clearing at
                // once, before load() is called.
                requireActivity().runOnUiThread(() -> {
					adapter.clear();
					personas.clear();
				});
                // Clear online friends list
                FriendsOnlineManager.getInstance().removeAll();
                load();
            }
        }
    }

    /**
     * Builds an error-style toast model attached to the activity's toast_layout_root view; the
     * adapter receives it for showing its messages.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(requireActivity().getApplicationContext(),
                getLayoutInflater(), (ViewGroup) requireActivity().findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
