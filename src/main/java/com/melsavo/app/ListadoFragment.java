/*
 * Shows one paged listing of people, picked by the integer "tipo" argument, either as a photo grid
 * or as a summary list; the choice is saved in the AppMelsavo singleton. On creation it fills the
 * personas list from the per-type cache manager, adding ad placeholder rows for non-VIP users, and
 * shows it at once. Scrolling near the end of either view asks MRoute for the next page. The reply
 * comes back through result(), which routes by operation to parsers that feed both adapters and
 * the per-type caches. The fields pagina, isLoading and totalItems are shared by the scroll
 * listeners, the loaders and the reply handlers, and pull-to-refresh resets them to page 1.
 */
package com.melsavo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.GridPersonaListadoAdapter;
import com.melsavo.app.adaptadores.ListadoResumenItemAdapter;
import com.melsavo.app.adaptadores.NpaLinearLayoutManager;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaFeaturedManager;
import com.melsavo.app.gestores.PersonaListasManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaNewManager;
import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.gestores.PersonaRecentManager;
import com.melsavo.app.gestores.PersonaRecomenManager;
import com.melsavo.app.modelos.MLista;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.utiles.decorators.GreedSpaceDecorator;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListadoFragment extends MelsavoFragment implements View.OnClickListener, MDelegate, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Photo grid adapter. loadVista and resetOnline swap it for a new instance, so lambdas always
     * read this field rather than keeping a reference. In initGrid it starts on its own empty list
     * and is then filled by add in mostrarDatosInicial and by addAll in procesar.
     */
    private GridPersonaListadoAdapter adapterGrid;
    private RecyclerView grid;

    private RecyclerView list;
    /**
     * Summary list adapter. It is built with the personas field, which may hold ad placeholder
     * rows with id "-1".
     */
    private ListadoResumenItemAdapter adapter;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Stops cargarMas from starting a second page request while one is pending. loadVista and the
     * non-empty branch of mostrarDatosInicial clear it.
     */
    private boolean isLoading;
    private boolean loadedOnce = false;
    private LinearLayout noelementos;
    private ImageView noimagen;
    /**
     * Listing type from the fragment arguments. The cases handled here are 1 online, 2 recent, 3
     * new, 5 featured, 11 recommended, 13 search results and 15 VIP list.
     */
    private int tipo;
    /**
     * Rows behind the summary list, including any ad placeholder entries added by
     * populateListWithAds.
     */
    private ArrayList<Persona> personas = new ArrayList<>();
    private View v;
    /**
     * VISTA_FOTO shows the grid and VISTA_RESUMEN the list. onCreateView replaces this default
     * with the user's saved favourite.
     */
    private int vistaSeleccionada = VISTA_RESUMEN;
    /**
     * One-based page number sent as "page". loadMoreData increments it, and reload, resetOnline
     * and onRefresh reset it to 1.
     */
    private int pagina = 1;
    /**
     * Server total for this listing. The scroll listeners stop asking for pages once the loaded
     * count equals it.
     */
    private int totalItems = 0;
    private boolean fromHome;
    private ListasFragment.BtnClickListener btcl;
    private static final int VISTA_FOTO = 0;
    private static final int VISTA_RESUMEN = 1;
    // ADS
    private MbfrsAd mbfrsAd;
    /**
     * Once loadAds takes the external branch this stays true. loadContentAd only makes mbfrsAd
     * visible while it is set.
     */
    private boolean hasExternalAds = false;
    private LinearLayout botom;
    private LinearLayout lbanner;

    /**
     * Sets loadedOnce the first time the fragment is both visible and reported visible to the
     * user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible() && isVisibleToUser) {
            if (!loadedOnce) {
                loadedOnce = true;
            }
        }
    }

    /**
     * The order matters: tipo, totalItems and both RecyclerViews must be ready before loadData,
     * because mostrarDatosInicial touches adapterGrid, adapter, grid and list directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_listado, container, false);

		/* Vistas */
        grid = v.findViewById(R.id.list_grid);
        vistaSeleccionada = AppMelsavo.getInstance().getVistaFavorita();

        // getArguments() must not be null here. If the "tipo" key is missing, getInt returns 0,
        // which matches no switch case, so nothing loads.
        tipo = getArguments().getInt("tipo");
        botom = v.findViewById(R.id.botom);
        mbfrsAd = v.findViewById(R.id.mbfrs_ad);

        lbanner= v.findViewById(R.id.banner_freemium);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        /* Buttons click listener */
        btcl = new ListasFragment.BtnClickListener() {
            @Override
            public void onBtnClick(MLista lista) {
            }

            @Override
            public void onSimpleClick(int position) {
                // For recommendations (tipo 11), a non-VIP user can open rows 0 to 2 normally.
                // Tapping row 3 or later shows the premium dialog instead of the profile.
                if (tipo == 11 && isRegularUser() && position >= 3) {
                    Context context = getContext();
                    if (context != null) {
                        Utiles.showDialogPrevScreenPremium(context,
                                context.getString(R.string.pop_vip_recome_title),
                                context.getString(R.string.pop_vip_recome_msg),
                                11,
                                null,
                                null,
                                0);
                    }
                } else {
                    // If the adapter has no persona at this position, the listing is rebuilt from
                    // page 1 rather than opening a detail screen.
                    final Persona persona = adapter.getItem(position);
                    if (persona == null) {
                        reload();
                        return;
                    }

                    onPersonaClicked(position, persona);
                }
            }

            @Override
            public void onDeleteClick(MLista lista) {

            }

            @Override
            public void onNewAddClick(MLista lista) {

            }

            @Override
            public void onClickVip() {

            }
        };

        // Seeds totalItems from the cached total for this type, so scroll paging can stop
        // correctly before any reply arrives. Types 15 and unknown types keep 0.
        switch (tipo) {
            case 1:
                totalItems = AppMelsavo.getInstance().getTotalonlineItems();
                break;
            case 2:
                totalItems = AppMelsavo.getInstance().getTotalrecentItems();
                break;
            case 3:
                totalItems = AppMelsavo.getInstance().getTotalnewItems();
                break;
            case 5:
                totalItems = AppMelsavo.getInstance().getTotalfeaturedItems();
                break;
            case 11:
                totalItems = AppMelsavo.getInstance().getTotalrecomenItems();
                break;
            case 13:
                totalItems = AppMelsavo.getInstance().getTotalRecentSearchItems();
                break;
            default:
                break;
        }
        fromHome = getArguments().getBoolean("from_home");
        noelementos = (LinearLayout) v.findViewById(R.id.layBackground);
        noimagen = (ImageView) v.findViewById(R.id.imgBackground);

        initGrid();
        initLinearList();

        loadData();

        // Reports the screen to analytics under a name made from the listing type.
        AppMelsavo.getInstance().notifyGAScreen("LIST_" + Utiles.getTipoListado(tipo));
        return v;
    }

    /**
     * Sets the span count on the GridLayoutManager the layout already attached to the grid; the
     * cast fails if it is another manager. A computed column count below 1 is raised to 1.
     */
    private void initGrid() {
        int num_columns = getGridNumColumns();
        if (num_columns < 1) {
            num_columns = 1;
        }

        GridLayoutManager gridLayoutManager = (GridLayoutManager) grid.getLayoutManager();
        gridLayoutManager.setSpanCount(num_columns);

        grid.addItemDecoration(new GreedSpaceDecorator(getResources().getDimensionPixelSize(R.dimen.persona_grid_space), num_columns));

        // The grid adapter starts with its own empty list; rows reach it later through add or
        // addAll.
        adapterGrid = new GridPersonaListadoAdapter(this::onGridPersonaClick, new ArrayList<>());

        grid.setAdapter(adapterGrid);

        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                assert lm != null;

                int lastPosition = lm.findLastVisibleItemPosition();
                int c = adapterGrid.getItemCount();
                // The end counts as near when the last visible row is within 5 of the end. For
                // example, with c = 20 and lastPosition = 15, 15 + 5 >= 20 is true, so paging is
                // attempted.
                boolean lastItem = lastPosition + 5 >= c;
                if (c > 0 && lastItem) {
                    Log.e("cargar mas...");
                    // Paging stops once the number of loaded rows equals the server total.
                    // cargarMas also drops calls while a request is pending.
                    if (totalItems != c) {
                        cargarMas();
                    }
                }
            }
        });

    }

    /**
     * Builds the summary list on NpaLinearLayoutManager, using the btcl callbacks and an error
     * toast model.
     */
    private void initLinearList() {
        list = (RecyclerView) v.findViewById(R.id.list);
        adapter = new ListadoResumenItemAdapter(requireContext(), personas, tipo, btcl, getErrorToastServiceModel());

        NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(requireContext());
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                assert lm != null;

                int lastPosition = lm.findLastVisibleItemPosition();
                // This count comes from the layout manager, not the adapter, so it covers every
                // row in the list, ad placeholders included.
                int c = lm.getItemCount();
                boolean lastItem = lastPosition + 5 >= c;
                if (c > 0 && lastItem) {
                    Log.e("cargar mas...");
                    if (totalItems != c) {
                        cargarMas();
                    }
                }
            }
        });

    }

    /**
     * Returns Unit because it is passed as a Kotlin function reference to
     * GridPersonaListadoAdapter. It applies the same position >= 3 VIP gate for recommendations as
     * the list callback.
     */
    private Unit onGridPersonaClick(int position, Persona persona) {
        if (tipo == 11 && isRegularUser() && position >= 3) { // Reco vip
            Context context = getContext();
            if (context != null) {
                Utiles.showDialogPrevScreenPremium(context,
                        context.getString(R.string.pop_vip_recome_title),
                        context.getString(R.string.pop_vip_recome_msg),
                        11,
                        null,
                        null,
                        0);
            }
        } else {
            onPersonaClicked(position, persona);
        }

        return Unit.INSTANCE;
    }

    /**
     * Registers this fragment with MainActivity and sets the action bar title for the type. The
     * numeric second argument is passed to modifyActionBar unchanged. Types 11 and unknown types
     * leave the action bar alone.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCurrentFragment(this);
            switch (tipo) {
                case 1:
                    ((MainActivity) getActivity()).modifyActionBar(getString(R.string.online), 14);
                    break;
                case 2:
                    ((MainActivity) getActivity()).modifyActionBar(getString(R.string.ultimos_usuarios), 11);
                    break;
                case 3:
                    ((MainActivity) getActivity()).modifyActionBar(getString(R.string.nuevos), 11);
                    break;
                case 5:
                    ((MainActivity) getActivity()).modifyActionBar(getString(R.string.featured), 11);
                    break;
                case 13:
                    ((MainActivity) getActivity()).modifyActionBar(getString(R.string.busqueda), 13);
                    break;
                case 15:
                    ((MainActivity) getActivity()).modifyActionBar(getString(R.string.listado_vip), 11);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Non-VIP recommendation rows above position 3 get the premium dialog. Every other row opens
     * the detail screen for the persona id together with tipo. The unchecked cast requires the
     * host to be MainActivity.
     */
    private void onPersonaClicked(int position, Persona persona) {
        if (tipo == 11 && isRegularUser() && position > 3) { //Reco vip
            Utiles.showDialogPrevScreenPremium(getActivity(),
                    getString(R.string.pop_vip_recome_title),
                    getString(R.string.pop_vip_recome_msg),
                    11,
                    null,
                    null,
                    0);
        } else {
            ((MainActivity) getActivity()).mostrarDetallePersona(persona.getId(), tipo);
        }
    }

    /**
     * Rebuilds from page 1 via loadData. That reads the per-type cache, and only type 15 goes to
     * the network.
     */
    private void reload() {
        pagina = 1;
        loadData();
    }

    /**
     * A VIP value of 1 means VIP. Any exception while reading the user, for example a missing user
     * object, makes the user count as regular, so ads and premium gates apply.
     */
    private boolean isRegularUser() {
        try {
            return AppMelsavo.getInstance().getUsuario().getVip() != 1;
        } catch (Exception e) {
        }
        return true; // Por defecto, usuario no VIP
    }

    /**
     * Non-VIP users get both banner views hidden first, then loadAds decides which one to show.
     * VIP users have the whole bottom container removed. Any exception here is swallowed so resume
     * carries on.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isRegularUser()) {
                lbanner.setVisibility(View.INVISIBLE);
                mbfrsAd.setVisibility(View.INVISIBLE);
                loadAds();
            } else {
                botom.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void stopTasks() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes the online mode string to the summary adapter. Before onCreateView has run there is
     * no adapter, so nothing happens.
     */
    public void notifyStatus(String onlineMode) {
        if (adapter != null) {
            adapter.refreshContent(onlineMode);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Chooses between the in-house banner and the external ad view. If chance is below the ad rate
     * the banner is built; otherwise the external ad is used. For example, a rate of 0.3 with
     * chance 0.2 builds the banner, while chance 0.5 marks external ads and shows mbfrsAd.
     */
    private void loadAds() {
        botom.setVisibility(View.VISIBLE);
        float chance = Utiles.getRandom();
        if (chance < AppMelsavo.getInstance().getAdRate()) {
            mbfrsAd.setVisibility(View.GONE);
            lbanner.setVisibility(View.VISIBLE);
            loadContentAd();
            crearBanner();

        } else {
            hasExternalAds = true;
            mbfrsAd.setVisibility(View.VISIBLE);
            lbanner.setVisibility(View.GONE);
            loadContentAd();
        }
    }

    private void loadContentAd() {
        if (hasExternalAds) {
            mbfrsAd.setVisible();
        }
    }

    /**
     * Sends an analytics event with category premium_credits, the given action and MainActivity's
     * last page as label, then an app view hit. The host must be MainActivity.
     */
    public void notifyEvent(String category) {
        Tracker tracker = AppMelsavo.getInstance().getTracker();
        tracker.setScreenName("ListadoFragment");
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("premium_credits")
                .setAction(category)
                .setLabel(((MainActivity) getActivity()).getLastPage())
                .build());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Restarts the online listing from page 1. It does nothing when the fragment is not attached.
     * It gives the grid a fresh empty adapter and empties the online cache before asking for page
     * 1 with refresh set.
     */
    public void resetOnline() {
        if (!isAdded()) {
            return;
        }

        pagina = 1;
        adapterGrid = new GridPersonaListadoAdapter(this::onGridPersonaClick, new ArrayList<>());

        grid.setAdapter(adapterGrid);

        Handler handler = new Handler(Looper.getMainLooper());
        // The clearing and notifying are posted to the main looper, so they run after this method
        // returns, not before loadMData is called.
        handler.post(() -> {
            personas.clear();
            adapter.notifyDataSetChanged();
            adapterGrid.notifyDataSetChanged();
        });

        PersonaOnlineManager.getInstance().removeAll();
        loadMData(true);
    }

    /**
     * Sets isLoading before the request so later scroll events in the same burst are ignored until
     * the data is shown.
     */
    private void cargarMas() {
        if (!isLoading) {
            isLoading = true;
            Log.e("CARGAR MAS...");
            loadMoreData();
        }
    }

    /**
     * The page is increased before the request, so the call carries the next page. For example,
     * after page 1 this asks for page 2.
     */
    private void loadMoreData() {
        pagina += 1;
        loadMData(true);
    }

    /**
     * While the open counter is below 10, shows a type-specific upsell and increments the counter.
     * When it reaches 10, shows the no-ads VIP offer once and resets the counter, so the cycle
     * repeats. Types other than 1, 3 and 13 get no text, image or extras in the first branch.
     */
    private void crearBanner() {
        ImageView img = (ImageView) v.findViewById(R.id.imagen_banner);
        TextView txt = (TextView) v.findViewById(R.id.texto_banner);
        Intent i = new Intent(getActivity(), PremiumActivity.class);
        if (AppMelsavo.getInstance().getNum_open() < 10) {
            switch (tipo) {
                case 1:
                    txt.setText(getResources().getString(R.string.banner_online));
                    img.setImageResource(R.drawable.creditos_3);
                    i.putExtra("tipo", "VIP");
                    i.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
                    i.putExtra("opt", 4);
                    i.putExtra("titulo_accion", getResources().getString(R.string.popup_titulo_seelprimero));
                    i.putExtra("desc_accion", getResources().getString(R.string.popup_desc_seelprimero));
                    break;
                case 3:
                    txt.setText(getResources().getString(R.string.banner_online));
                    img.setImageResource(R.drawable.creditos_3);
                    i.putExtra("tipo", "VIP");
                    i.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
                    i.putExtra("opt", 3);
                    i.putExtra("titulo_accion", getResources().getString(R.string.popup_titulo_seelprimero));
                    i.putExtra("desc_accion", getResources().getString(R.string.popup_desc_seelprimero));
                    break;
                case 13:
                    txt.setText(getResources().getString(R.string.banner_busqueda));
                    img.setImageResource(R.drawable.creditos_4);
                    String titulo = getResources().getString(R.string.usuarios_creditos_comprar);
                    i.putExtra("tipo", "CREDITOS");
                    i.putExtra("titulo", titulo);
                    i.putExtra("opt", 1);
                    i.putExtra("especifico", 1);
                    notifyEvent("button_principio_busquedas");
                    break;
            }
            // Offline users get the offline screen. For type 13, users with fewer than 100 credits
            // go to the store, and others see the informative dialog, where they can spend the
            // credits.
            lbanner.setOnClickListener(v -> {
                if (AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(getActivity());
                } else {
                    if (tipo == 13) {
                        if (AppMelsavo.getInstance().getUsuario().getCredits() < 100) {// Si no tiene suficientes creditos para pagar redirigir a tienda
                            startActivity(i);
                        } else {

                            showDialogCreditosInformativo();
                        }
                    } else {
                        startActivity(i);
                    }
                }
            });
            AppMelsavo.getInstance().addNum_open();
        } else {
            txt.setText(getResources().getString(R.string.banner_sinpublicidad));
            img.setImageResource(R.drawable.vip_3);
            lbanner.setOnClickListener(view -> {
                Intent j = new Intent(getActivity(), PremiumActivity.class);
                j.putExtra("tipo", "VIP");
                j.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
                j.putExtra("opt", 3);
                j.putExtra("titulo_accion", getResources().getString(R.string.popup_titulo_sinpublicidad));
                j.putExtra("desc_accion", getResources().getString(R.string.popup_desc_sinpublicidad));
                if (AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(getActivity());
                } else {
                    startActivity(j);
                }
            });
            AppMelsavo.getInstance().resetNum_open();
        }
    }

    /**
     * Explains the paid search placement. The link text depends on trial status, and the link
     * opens the conditions page in a browser through ACTION_VIEW. Accepting closes the dialog
     * before consumeCredits sends the request, and any exception is logged.
     */
    private void showDialogCreditosInformativo() {
        final Dialog dCom = new Dialog(getActivity(), R.style.Theme_blanco);

        dCom.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dCom.setContentView(R.layout.popup_creditos_informativo);
        dCom.setCancelable(true);

        TextView titulo = (TextView) dCom.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.ponte_en_principio_busquedas_informativo));

        TextView texto = (TextView) dCom.findViewById(R.id.texto);
        texto.setText(getString(R.string.ponte_en_principio_busquedas_informativo_texto));

        TextView link = (TextView) dCom.findViewById(R.id.condiciones);
        if (AppMelsavo.getInstance().getUsuario().isTrial()) {
            link.setText(getString(R.string.condiciones_trial));
        } else {
            link.setText(getString(R.string.condiciones_busqueda));
        }
        link.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://conditions.example/condicionesgenerales.php"))));

        Button aceptar = (Button) dCom.findViewById(R.id.aceptar);
        aceptar.setText(getString(R.string.ponme_en_principio_busquedas_boton));

        aceptar.setOnClickListener(view -> {
            try {
                dCom.dismiss();
                consumeCredits();//Consumir creditos
            } catch (Exception e) {
                Log.e("Error: " + e.toString());
            }

        });

        dCom.show();
    }

    /**
     * Shown by procesarSetMyFirst after a successful SETMYFIRST reply. Its only action is to close
     * itself.
     */
    private void showDialogCreditosConfirmacion() {
        final Dialog dCom = new Dialog(getActivity(), R.style.Theme_blanco);

        dCom.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dCom.setContentView(R.layout.popup_creditos_confirmacion);
        dCom.setCancelable(true);

        TextView titulo = (TextView) dCom.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.estas_en_primero_busquedas_mensaje_informativo));

        TextView texto = (TextView) dCom.findViewById(R.id.texto);
        texto.setText(getString(R.string.estas_en_primero_busquedas_mensaje_informativo_texto));

        Button aceptar = (Button) dCom.findViewById(R.id.aceptar);

        aceptar.setOnClickListener(view -> {
            try {
                dCom.dismiss();
            } catch (Exception e) {
                Log.e("Error: " + e.toString());
            }

        });

        dCom.show();
    }

    /**
     * Sends the request with this fragment as delegate; the SETMYFIRST branch of result() handles
     * the reply. It also logs a virtual currency spend of 100 to Firebase Analytics, matching the
     * 100-credit check in crearBanner.
     */
    public void consumeCredits() {
        MRoute.call_setMy_First(this, getActivity());
        //Analytics
        Bundle payload = new Bundle();
        payload.putString(FirebaseAnalytics.Param.ITEM_NAME, "primero_busqueda");
        payload.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "exampleapp");
        payload.putString(FirebaseAnalytics.Param.VALUE, "100");
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, payload);
    }

    /**
     * Picking the view that is already shown does nothing. Otherwise the choice is saved as the
     * favourite and the views are rebuilt.
     */
    public void cambiarVista(int vista) {
        if (vista != vistaSeleccionada) {
            vistaSeleccionada = vista;
            AppMelsavo.getInstance().setVistaFavorita(vistaSeleccionada);
            loadVista();
        }
    }

    /**
     * Clears isLoading so paging can start again after a switch. If checkComponents reports
     * missing views, it stops at once because the fragment is already navigating back.
     */
    private void loadVista() {
        isLoading = false;

        if (checkComponents()) {
            return;
        }

        switch (vistaSeleccionada) {
            case VISTA_FOTO:
                if (grid.getAdapter() == null) {
                    adapterGrid = new GridPersonaListadoAdapter(this::onGridPersonaClick, personas);
                    grid.setAdapter(adapterGrid);
                } else {
                    // An empty grid adapter is replaced by one built on personas, so rows already
                    // loaded appear after switching views.
                    if (adapterGrid.getItemCount() == 0) { // Si esta vacio, recargar adapter
                        adapterGrid = new GridPersonaListadoAdapter(this::onGridPersonaClick, personas);
                        grid.setAdapter(adapterGrid);
                    }
                    adapterGrid.notifyDataSetChanged();
                }
                list.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);
                break;
            case VISTA_RESUMEN:
                if (list.getAdapter() == null) { // Si no hay adapter
                    adapter = new ListadoResumenItemAdapter(requireContext(), personas, tipo, btcl, getErrorToastServiceModel());
                    list.setAdapter(adapter);
                } else {
                    // An empty summary adapter is rebuilt when personas has rows. If personas is
                    // empty, it is swapped for a new empty list on the main looper. If personas is
                    // null, both the list and the adapter are recreated right away.
                    if (adapter.getItemCount() == 0) { // Si esta vacio, recargar el adapter
                        if (personas != null) {
                            if (personas.size() > 0) {
                                adapter = new ListadoResumenItemAdapter(requireContext(), personas, tipo, btcl, getErrorToastServiceModel());
                                list.setAdapter(adapter);
                            } else { // Si esta vacio simplemente limpiamos el adapter
                                if (adapter != null) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> {
                                        personas = new ArrayList<Persona>();
                                        adapter.notifyDataSetChanged();
                                    });
                                }
                            }
                        } else { // Si la lista es null y tambien el adapter tiramos uno nuevo
                            personas = new ArrayList<Persona>();
                            adapter = new ListadoResumenItemAdapter(requireContext(), personas, tipo, btcl, getErrorToastServiceModel());
                            list.setAdapter(adapter);
                        }
                    }
                    // The notify is posted to the main looper so it runs after the adapter swaps
                    // above have taken effect.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> adapter.notifyDataSetChanged());
                }
                grid.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        showRecomendadosTitle();
    }

    /**
     * Only type 11 shows this header. An empty list gets the no-recommendations text; otherwise
     * the text depends on VIP status.
     */
    private void showRecomendadosTitle() {
        if (tipo != 11) {
            return;
        }

        TextView titleText = v.findViewById(R.id.title);
        titleText.setVisibility(View.VISIBLE);

        if (personas != null && personas.size() > 0) {
            if (!isRegularUser()) { // Reco vip
                titleText.setText(getString(R.string.recomen_list_header_vip));
            } else { // Reco no vip
                titleText.setText(getString(R.string.recomen_list_header_no_vip));
            }
        } else {
            titleText.setText(getString(R.string.no_recomen));
        }
    }

    /**
     * Returns true when either RecyclerView is missing, and presses back if the fragment is
     * attached. Callers must stop when it returns true.
     */
    private boolean checkComponents() {
        if (grid == null || list == null) {
            if (isAdded()) {
                requireActivity().onBackPressed();
            }
            return true;
        }
        return false;
    }

    /**
     * Types 1, 2, 3, 11 and 13 are shown from their cache managers with no request. Type 15 has no
     * cache and calls the VIP service. populateListWithAds inserts into the list it is given and
     * returns that same list.
     */
    private void loadData() {
        switch (tipo) {
            case 1: // ONLINE
                personas.clear();
                personas.addAll(populateListWithAds(PersonaOnlineManager.getInstance().getAll()));
                mostrarDatosInicial();
                break;
            case 2: // HABITUALES - ULTIMOS CONECTADOS
                personas.clear();
                personas.addAll(populateListWithAds(PersonaRecentManager.getInstance().getAll()));
                mostrarDatosInicial();
                break;
            case 3: // NUEVOS
                personas.clear();
                personas.addAll(populateListWithAds(PersonaNewManager.getInstance().getAll()));
                mostrarDatosInicial();
                break;
            case 11: // TE RECOMENDAMOS
                personas.clear();
                personas.addAll(populateListWithAds(PersonaRecomenManager.getInstance().getAll()));
                mostrarDatosInicial();
                break;
            case 13: // BUSQUEDAS
                personas.clear();
                personas.addAll(populateListWithAds(PersonaListasManager.getInstance().getAll()));
                mostrarDatosInicial();
                break;
            case 15: // LISTA VIPS
                loadServiceVip();
                break;
            default:
                break;
        }
    }

    private void loadServiceVip() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", pagina);
        MRoute.call_vip(this, getActivity(), params);
    }

    /**
     * The refresh flag reaches only types 1, 2, 3 and 11. For search, the page is written into the
     * map returned by getLastSearch when that map is not null, and the advanced pairs are passed
     * unchanged. Type 15 ignores refresh.
     */
    private void loadMData(boolean refresh) {

        Map<String, Object> params = new HashMap<>();
        params.put("page", pagina);

        switch (tipo) {
            case 1:
                MRoute.call_online(this, getActivity(), params, refresh);
                break;
            case 2:
                MRoute.call_offline(this, getActivity(), params, refresh);
                break;
            case 3:
                MRoute.call_new(this, getActivity(), params, refresh);
                break;
            case 11:
                MRoute.call_te_recomendamos(this, getActivity(), params, refresh);
                break;
            case 13:
                Map<String, Object> quickSearchParams = AppMelsavo.getInstance().getLastSearch();
                List<NameValuePair> paramsAdvanced = AppMelsavo.getInstance().getLastSearchAdvanced();
                if (quickSearchParams != null) {
                    quickSearchParams.put("page", pagina);
                }
                MRoute.callQuickSearch(this, getActivity(), quickSearchParams, paramsAdvanced);
                break;
            case 15:
                MRoute.call_vip(this, getActivity(), params);
                break;
            default:
                break;
        }
    }

    /**
     * If either adapter is empty, shows the empty panel, with a specific image for types 11 and
     * 13. Otherwise it hides the panel and lets loadVista show the selected view.
     */
    private void mostrarDatos() {

        if (adapter.getItemCount() == 0 || adapterGrid.getItemCount() == 0) {
            noelementos.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
            list.setVisibility(View.GONE);

            switch (tipo) {
                case 11:
                    noimagen.setImageResource(R.drawable.vacio_te_recomendamos);
                    break;
                case 13:
                    noimagen.setImageResource(R.drawable.vacio_busqueda);
                    break;
                default:
                    break;
            }

        } else { // Mostrar lista de elementos
            noelementos.setVisibility(View.GONE);
            loadVista();
        }
    }

    /**
     * Called after filling personas from the cache or from a VIP reply. An empty list shows the
     * type's empty state. A non-empty list is copied into the grid adapter, both adapters are
     * notified, and the selected view is shown.
     */
    private void mostrarDatosInicial() {
        //Si la vista esta vacia, tengo que mostrar un mensaje si es un caso especial
        if (personas != null) {
            if (personas.size() == 0) {
                switch (tipo) {
                    case 11:
                        // For empty recommendations, the grid view keeps the swipe container
                        // visible and the list view hides it, so the title from
                        // showRecomendadosTitle stays in view.
                        swipeLayout.setVisibility(vistaSeleccionada == VISTA_FOTO ? View.VISIBLE : View.GONE);
                        list.setVisibility(vistaSeleccionada == VISTA_FOTO ? View.GONE : View.VISIBLE);
                        break;
                    case 13:
                        noelementos.setVisibility(View.VISIBLE);
                        grid.setVisibility(View.GONE);
                        list.setVisibility(View.GONE);
                        noimagen.setImageResource(R.drawable.vacio_busqueda);
                        break;
                    case 15:
                        noelementos.setVisibility(View.VISIBLE);
                        grid.setVisibility(View.GONE);
                        list.setVisibility(View.GONE);
                        noimagen.setImageResource(R.drawable.vacio_listas);
                        break;
                    default:
                        break;
                }
            } else {
                noelementos.setVisibility(View.GONE);
                isLoading = false;

                for (int i = 0; i < personas.size(); i++) {
                    // Ad placeholder rows (id "-1") and null entries are kept out of the grid, so
                    // only the summary list shows ads.
                    if (personas.get(i) != null && !personas.get(i).getId().equals("-1")) {
                        adapterGrid.add(personas.get(i));
                    }
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    adapterGrid.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                });

                switch (vistaSeleccionada) {
                    case VISTA_FOTO: // GRID
                        list.setVisibility(View.GONE);
                        grid.setVisibility(View.VISIBLE);
                        break;
                    case VISTA_RESUMEN: // LIST
                        grid.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
        showRecomendadosTitle();
    }

    /**
     * Shows the confirmation dialog, then passes the raw reply text to Utiles.checkCreditos. Any
     * failure is only logged.
     */
    public void procesarSetMyFirst(Mresponse mR) {
        try {
            showDialogCreditosConfirmacion();
            //actualizar usuario
            Utiles.checkCreditos(mR.getResult().toString());
        } catch (Exception e) {
            Log.e("PROCESS procesarSetMyFirst: " + e.toString());
        }
    }

    /**
     * Expects a reply whose "result" field holds JSON with an "items" array and a "totalItems"
     * count, each item carrying a "user" object. Parsed people are tagged with the current view
     * and added to this type's cache. For types 1, 2, 3, 5 and 11 the cached total in AppMelsavo
     * is updated too.
     */
    private void procesar(Mresponse mR) {
        try {
            JSONObject o = new JSONObject(mR.getResult().toString());
            JSONObject result = new JSONObject(o.getString("result"));

            JSONArray p = new JSONArray(result.getString("items"));
            // This local shadows the totalItems field. It is copied to the field after the
            // adapters are given the new rows.
            int totalItems = result.getInt("totalItems");

            //Cantidad de items recibidos parcial
            Log.e("TOTAL: " + totalItems + " PARCIAL: " + adapter.getItemCount());

            List<Persona> aux = new ArrayList<>();
            for (int i = 0; i < p.length(); i++) {
                JSONObject jpersona = p.getJSONObject(i).getJSONObject("user");
                Persona persona = PersonaManager.getInstance().procesarPersona(jpersona, false);

                if (persona != null) {
                    aux.add(persona);
                    persona.setSubtipo(vistaSeleccionada);
                }

                switch (tipo) {
                    case 1:
                        PersonaOnlineManager.getInstance().add(persona);
                        AppMelsavo.getInstance().setTotalonlineItems(totalItems);
                        break;
                    case 2:
                        PersonaRecentManager.getInstance().add(persona);
                        AppMelsavo.getInstance().setTotalrecentItems(totalItems);
                        break;
                    case 3:
                        PersonaNewManager.getInstance().add(persona);
                        AppMelsavo.getInstance().setTotalnewItems(totalItems);
                        break;
                    case 5:
                        PersonaFeaturedManager.getInstance().add(persona);
                        AppMelsavo.getInstance().setTotalfeaturedItems(totalItems);
                        break;
                    case 11:
                        PersonaRecomenManager.getInstance().add(persona);
                        AppMelsavo.getInstance().setTotalrecomenItems(totalItems);
                        break;
                    case 13:
                        PersonaListasManager.getInstance().add(persona);
                        break;
                    default:
                        break;
                }
            }

            // The parsed page gets its ad placeholders before going to the summary adapter. The
            // adapter updates run on the UI thread.
            List<Persona> temp = populateListWithAds(aux);

            requireActivity().runOnUiThread(() -> {
                adapter.addPersons(temp);
                adapterGrid.addAll(aux);
            });
            this.totalItems = totalItems;
            // The refresh spinner is stopped on both success and failure, so a bad reply never
            // leaves it spinning.
            swipeLayout.setRefreshing(false);
            mostrarDatos();
        } catch (Exception e) {
            Log.e("PROCESS listado visitas: " + e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing for VIP users and empty lists. Otherwise it inserts a placeholder with id "-1"
     * at index 10 and then every 11 positions, so each one follows 10 real rows. For example, 25
     * rows get placeholders at 10 (size 26) and 21 (size 27), and stop because 32 > 27. With
     * exactly 10 rows, one placeholder is added at the end, since position may equal size.
     */
    private List<Persona> populateListWithAds(List<Persona> personas) {
        if (isRegularUser() && personas.size() != 0) {
            int position = 10; // Donde insertamos el anuncio
            while (position <= personas.size()) {
                Persona p = new Persona();
                p.setId("-1"); // Id del anuncio
                p.setNombre(System.currentTimeMillis() + "");
                personas.add(position, p);
                position += 11;
            }
        }
        return personas;
    }

    /**
     * Stops the refresh spinner first, then routes by operation. SETMYFIRST errors go to
     * MainActivity's message. VIPLIST errors show a toast, then open the premium screen and go
     * back. Any other reply is parsed by procesar. If showing its error message throws, for
     * example because the host is not MainActivity, a toast is used instead.
     */
    @Override
    public void result(Mresponse mR) {
        swipeLayout.setRefreshing(false);
        if (mR.getOperation().equals(Keys.SETMYFIRST)) {
            if (mR.hasError()) { //Mostrar mensaje
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMensaje(mR.getErrorMessage());
                }
            } else {
                procesarSetMyFirst(mR);
            }
        } else if (mR.getOperation().equals(Keys.VIPLIST)) {
            if (mR.hasError()) { // check error
                Activity activity = getActivity();
                if (activity != null) {
                    Toast t = FlagSecureHelper.makeSecureToast(activity.getApplicationContext(), mR.getErrorMessage(), Toast.LENGTH_LONG);
                    t.show();
                }
                //si el usuario no es vip, redirigir
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    redirectPremium();
                    Activity activity1 = getActivity();
                    if (activity1 != null) {
                        activity1.onBackPressed();
                    }
                }, 1000);
            } else {
                procesarVipList(mR);
            }
        } else {
            if (mR.hasError()) {
                try {
                    if (isAdded()) {
                        ((MainActivity) getActivity()).showMensaje(mR.getErrorMessage());
                    }
                } catch (Exception e) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Toast t;
                        t = FlagSecureHelper.makeSecureToast(activity.getApplicationContext(), mR.getErrorMessage() + "",
                                Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else {
                procesar(mR);
            }
        }
    }

    /**
     * Opens the VIP purchase screen, or the offline screen when there is no connection.
     */
    private void redirectPremium() {
        Intent i = new Intent(getActivity(), PremiumActivity.class);
        i.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
        i.putExtra("tipo", "VIP");
        if (AppMelsavo.getInstance().getSinConexion()) {
            AppMelsavo.getInstance().launchSinConn(getActivity());
        } else {
            startActivity(i);
        }
    }

    /**
     * Parses the same result, items and totalItems shape as procesar. It clears personas only for
     * page 1, so later pages are appended before mostrarDatosInicial shows them. Parse failures
     * are reported to Crashlytics and stop the spinner.
     */
    private void procesarVipList(Mresponse mR) {
        try {
            JSONObject object = new JSONObject(mR.getResult().toString());

            JSONObject result = new JSONObject(object.getString("result"));
            totalItems = result.getInt("totalItems");
            JSONArray items = new JSONArray(result.getString("items"));

            //Solo limpiar si es el primer pedido.
            if (pagina == 1) { //Limpio la lista
                personas.clear();
            }
            for (int i = 0; i < items.length(); i++) {
                //proceso cada usuario recibido
                String jpersona = items.getJSONObject(i).getString("user");
                JSONObject persona = new JSONObject(jpersona);
                Persona item = PersonaManager.getInstance().procesarPersona(persona, false);
                if (item != null) {
                    personas.add(item);
                }
            }

            mostrarDatosInicial();
            swipeLayout.setRefreshing(false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS procesarVipList: " + e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Without a connection, stops the spinner and shows the offline screen. Otherwise it resets to
     * page 1, empties personas, both adapters (on the UI thread) and this type's cache, then asks
     * again with refresh false. Type 15 has no cache to clear.
     */
    @Override
    public void onRefresh() {
        if (AppMelsavo.getInstance().getSinConexion()) {
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(getActivity());
        } else {
            pagina = 1;

            personas.clear();
            requireActivity().runOnUiThread(() -> {
                adapterGrid.clear();
                adapter.clear();
            });

            switch (tipo) {
                case 1:
                    PersonaOnlineManager.getInstance().removeAll();
                    break;
                case 2:
                    PersonaRecentManager.getInstance().removeAll();
                    break;
                case 3:
                    PersonaNewManager.getInstance().removeAll();
                    break;
                case 5:
                    PersonaFeaturedManager.getInstance().removeAll();
                    break;
                case 11:
                    PersonaRecomenManager.getInstance().removeAll();
                    break;
                case 13:
                    PersonaListasManager.getInstance().removeAll();
                    break;
                default:
                    break;
            }
            loadMData(false);
        }
    }

    /**
     * A column takes the item width plus the grid spacing. In landscape the main menu width is
     * taken off the screen width first, and the division is truncated. For example, 1080 px over a
     * 320 px column gives 3.375, so 3 columns. In landscape, 1920 minus a 400 px menu gives 1520
     * over 320, which is 4.75, so 4 columns.
     */
    private int getGridNumColumns() {
        Resources resources = getResources();
        float columnWidth = resources.getDimension(R.dimen.persona_width) + resources.getDimension(R.dimen.persona_grid_space);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float mainMenuWidth = resources.getDimension(R.dimen.main_menu_width);
            float screenWidth = requireContext().getResources().getDisplayMetrics().widthPixels - mainMenuWidth;
            return (int) (screenWidth / columnWidth);
        }
        return (int) ((float) requireContext().getResources().getDisplayMetrics().widthPixels / columnWidth);
    }

    /**
     * Builds an error-flagged toast model from the application context, this fragment's inflater
     * and the activity's toast root view. It needs an attached activity, or requireActivity
     * throws.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(
                requireActivity().getApplicationContext(),
                getLayoutInflater(),
                (ViewGroup) requireActivity().findViewById(R.id.toast_layout_root)
        );
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
