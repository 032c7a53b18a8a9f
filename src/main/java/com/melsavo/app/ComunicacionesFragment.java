package com.melsavo.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.MensajesAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.componentes.UndoBarController;
import com.melsavo.app.componentes.UndoItem;
import com.melsavo.app.componentes.swipe_lista.SwipeMenu;
import com.melsavo.app.componentes.swipe_lista.SwipeMenuCreator;
import com.melsavo.app.componentes.swipe_lista.SwipeMenuItem;
import com.melsavo.app.componentes.swipe_lista.SwipeMenuListView;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MensajesEnviadosManager;
import com.melsavo.app.gestores.MensajesManager;
import com.melsavo.app.gestores.MensajesNoLeidosManager;
import com.melsavo.app.gestores.MobisManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaConversacionesManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Mensaje;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComunicacionesFragment extends MelsavoFragment implements MDelegate {

    public static final int VISTA_RECIBIDOS = 0;
    public static final int VISTA_NOLEIDOS = 1;
    public static final int VISTA_ENVIADOS = 2;

    private MbfrsAd mbfrsAd;
    private Button nuevo;
    private View view;
    private SwipeMenuListView listado;
    private int vistaSeleccionada = VISTA_RECIBIDOS;
    private ArrayList<Persona> personas = new ArrayList<Persona>();
    private LinearLayout noelementos;
    LinearLayout botom;
    private ImageView noimagen;
    private MensajesAdapter adapter = null;
    private Handler handler;
    private Runnable run_eliminador;
    private int totalItemsRecibidos = 0;
    private int totalItemsNoLeidos = 0;
    private int totalItemsEnviados = 0;
    private boolean isLoading = true;
    private int items = 0, pending = 0, mensajeSeleccionado;
    private boolean onUndo = false;
    private Mensaje mensajeEliminado;
    private boolean hasExternalAds = false;
    LinearLayout lbanner;
    private boolean loadedOnce = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisible()==true && isVisibleToUser == true) { //se hace visible el fragment
            if (!loadedOnce) {
                loadedOnce = true;
            }
        }
    }

    @Override
    public void onStop() {
        clearCachedValues();
        super.onStop();
    }

    /**
     * Resets counts and the paging offset when the fragment stops. The adapter keeps its rows, so
     * a later load starts again at offset 0 and appends onto the rows already shown.
     */
    private void clearCachedValues() {
        totalItemsRecibidos = 0;
        totalItemsNoLeidos = 0;
        totalItemsEnviados = 0;
        items = 0;
        pending = 0;
        onUndo = false;
        hasExternalAds = false;
    }

    public static ComunicacionesFragment newInstance(String texto) {
        ComunicacionesFragment miFragment = new ComunicacionesFragment();
        Bundle args = new Bundle();
        args.putString("texto", texto);
        miFragment.setArguments(args);
        return miFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_comunicaciones, container, false);
        listado = (SwipeMenuListView) view.findViewById(R.id.list);

        adapter = new MensajesAdapter(getActivity(), new ArrayList<Mensaje>());
        listado.setAdapter(adapter);

        // All three message caches are cleared on view creation, so each new view starts from an
        // empty state with offset 0.
        MensajesManager.getInstance().clear();
        MensajesNoLeidosManager.getInstance().clear();
        MensajesEnviadosManager.getInstance().clear();

        botom = (LinearLayout) view.findViewById(R.id.botom);

        mbfrsAd = (MbfrsAd)view.findViewById(R.id.mbfrs_ad);
        lbanner = (LinearLayout) view.findViewById(R.id.banner_freemium);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem optionItem = new SwipeMenuItem(getActivity());
                optionItem.setBackground(new ColorDrawable(Color.parseColor("#ed3b3b")));
                optionItem.setWidth(Utiles.dpToPixel(90,getActivity()));
                optionItem.setIcon(R.drawable.eliminar_conversacion);
                menu.addMenuItem(optionItem);
            }
        };

        listado.setMenuCreator(creator);
        listado.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Mensaje mensaje = (Mensaje)listado.getAdapter().getItem(position);
                onUndo = true;
                mensajeEliminado = mensaje;
                switch (index) {
                    case 0:
                        eliminarMensaje(mensaje,position);
                        break;
                }
                return false;
            }
        });

        listado.setCloseInterpolator(new BounceInterpolator());

        listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                showMessage(position);

            }
        });

        listado.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int lastInScreen = firstVisibleItem + visibleItemCount;
                // While a swipe-delete is pending (onUndo true), scroll-triggered paging is
                // suppressed. The list has just shrunk by one row, and loading with the current
                // offset now could fetch overlapping pages. The flag is cleared when the delete
                // response arrives.
                if (!onUndo) {
                    if (vistaSeleccionada == VISTA_ENVIADOS) {

                        if (totalItemsEnviados > adapter.getCount()) {
                            cargarMas(lastInScreen, totalItemCount);
                        }

                    } else {
                        if (vistaSeleccionada == VISTA_RECIBIDOS) {

                            // The received view compares its total with the MensajesManager cache
                            // size, not with the adapter count as the other two views do. A
                            // deleted row leaves the adapter but not this cache, so the two counts
                            // can differ.
                            if (totalItemsRecibidos > MensajesManager.getInstance().size()) {
                                cargarMas(lastInScreen, totalItemCount);
                            }

                        } else {
                            //no leidos
                            if (totalItemsNoLeidos > adapter.getCount()) {
                                cargarMas(lastInScreen, totalItemCount);
                            }
                        }
                    }
                }

            }

        });

        // The first inbox load is posted 200 ms later rather than run inline during view creation.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadMensajes(VISTA_RECIBIDOS);
            }
        }, 200);

        noelementos = (LinearLayout) view.findViewById(R.id.layBackground);
        noimagen = (ImageView) view.findViewById(R.id.imgBackground);

        noimagen.setImageResource(R.drawable.vacio_mensajes);

        AppMelsavo.getInstance().notifyGAScreen("COMUNICACIONES_MESSAGE");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCurrentFragment(this);
            ((MainActivity)getActivity()).modifyActionBar(getString(R.string.mensajes), 6);
        }

    }

    private void showMessage(int position) {

        Mensaje mensaje = (Mensaje) listado.getAdapter().getItem(position);
        mensajeSeleccionado = position;

        ((MainActivity) requireActivity()).intentDetailMessage(mensaje, vistaSeleccionada);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // A VIP value of 1 hides the whole bottom ad area. Any other value shows ads.
            // Failures, such as no user being set, are silently ignored.
            int vip = AppMelsavo.getInstance().getUsuario().getVip();
            if (vip == 1) {
                botom.setVisibility(View.GONE);
            } else {
                lbanner.setVisibility(View.INVISIBLE);
                mbfrsAd.setVisibility(View.INVISIBLE);
                loadAds();
            }
        }catch(Exception e) {}

        reloadInternalData();
    }

    public void loadAds() {

        try {
            botom.setVisibility(View.VISIBLE);
            // The random draw against the ad rate chooses between the in-house banner and the
            // external ad view. Only the external branch sets hasExternalAds, which loadContentAd
            // needs before it shows anything.
            if (Utiles.getRandom() < AppMelsavo.getInstance().getAdRate()) {

                mbfrsAd.setVisibility(View.GONE);
                lbanner.setVisibility(View.VISIBLE);
                loadContentAd();

                crearBanner();
                //mostramos el banner y ocultamos el adview si estaba visible
            } else {
                hasExternalAds = true;
                mbfrsAd.setVisibility(View.VISIBLE);
                lbanner.setVisibility(View.GONE);
                //ocultamos banner y mostramos el adview

                loadContentAd();
            }

        }catch (Exception e){}
    }

    private void loadContentAd() {
        if (hasExternalAds) {
            mbfrsAd.setVisible();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void crearBanner() {
        Intent intent;
        ImageView imagen_banner = (ImageView) view.findViewById(R.id.imagen_banner);
        TextView texto_banner = (TextView) view.findViewById(R.id.texto_banner);



        intent = new Intent(getActivity(), PremiumActivity.class);

        // The upgrade banner is shown for the first 10 opens, counting each one. After that the
        // no-ads banner is shown and the counter is reset, so the two alternate in cycles.
        if (AppMelsavo.getInstance().getNum_open() < 10) {
            texto_banner.setText(getResources().getString(R.string.popup_titulo_mensajes));
            imagen_banner.setImageResource(R.drawable.creditos_4);
            intent.putExtra("tipo", "VIP");
            intent.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
            intent.putExtra("opt", 6);
            intent.putExtra("titulo_accion", getResources().getString(R.string.popup_titulo_mensajes));
            intent.putExtra("desc_accion", getResources().getString(R.string.popup_desc_mensajes));

            lbanner.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(AppMelsavo.getInstance().getSinConexion())
                        AppMelsavo.getInstance().launchSinConn(getActivity());
                    else
                        startActivity(intent);

                }
            });

            AppMelsavo.getInstance().addNum_open();
        } else {

            // BANNER DE SIN PUBLICIDAD
            texto_banner.setText(getResources().getString(R.string.banner_sinpublicidad));
            imagen_banner.setImageResource(R.drawable.vip_3);

            lbanner.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent2 = new Intent(getActivity(), PremiumActivity.class);
                    intent2.putExtra("tipo", "VIP");
                    intent2.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
                    intent2.putExtra("opt", 3);
                    intent2.putExtra("titulo_accion", getResources().getString(R.string.popup_titulo_sinpublicidad));
                    intent2.putExtra("desc_accion", getResources().getString(R.string.popup_desc_sinpublicidad));

                    if(AppMelsavo.getInstance().getSinConexion())
                        AppMelsavo.getInstance().launchSinConn(getActivity());
                    else
                        startActivity(intent2);
                }
            });

            AppMelsavo.getInstance().resetNum_open();
        }
    }

    /**
     * Pagination runs only when the last visible row is the last row of the list and no request is
     * already in flight. isLoading starts true, so scrolling cannot fire a page request before the
     * first response has been processed. The flag goes back to false only in procesarMensajes and
     * procesarMensajesEnviados, so a failed or error response leaves paging blocked until a later
     * load succeeds.
     */
    private void cargarMas(int lastInScreen, int totalItemCount) {

        if ((lastInScreen == totalItemCount) && !isLoading) {
            isLoading = true;
            loadMensajes(vistaSeleccionada);
        }
    }

    /**
     * Removes the row locally at once and schedules the server delete 3 seconds later. This gives
     * the undo bar a window in which reloadVista can cancel the pending runnable. Only one pending
     * delete is tracked, because handler and run_eliminador are overwritten by each swipe.
     */
    public void eliminarMensaje(final Mensaje mensaje,int posicion) {

        // Single-element arrays are used because UndoItem takes parallel arrays of titles, ids and
        // positions. Here exactly one message is deleted.
        final int[] allPositions = new int[1];
        final int[] idsMensajes = new int[1];
        final String[] allTitulos = new String[1];

        allTitulos[0]=mensaje.getTitulo();
        idsMensajes[0]=mensaje.getId();
        allPositions[0]=posicion;

        UndoItem item = new UndoItem(allTitulos,idsMensajes,allPositions);

        UndoBarController ubc = new UndoBarController(view.findViewById(R.id.undobar),(MainActivity)getActivity());
        ubc.showUndoBar(false,getString(R.string.mensaje_eliminado),item);

        //actualizamos en local
        adapter.remove(mensaje);
        adapter.notifyDataSetChanged();

        handler = new Handler();
        run_eliminador = new Runnable(){
            public void run(){
                removeFromServer(mensaje);
            }};

        // The 3000 ms delay is the undo window. After it fires, the server call and the counter
        // decrements can no longer be undone from here.
        handler.postDelayed(run_eliminador, 3000);

    }

    /**
     * Decrements both the view's total and the paging offset, so the next page request does not
     * skip a row. For example, with items at 20, one delete makes the next request start at 19.
     * Which cache loses the id depends on the view that is selected when the delayed runnable
     * fires, not when the swipe happened.
     */
    public void removeFromServer(Mensaje mensaje) {

        if (vistaSeleccionada == VISTA_ENVIADOS) {
            totalItemsEnviados--;
            items--;

            com.melsavo.app.gestores.MensajesEnviadosManager.getInstance().removeElementById(mensaje.getId());

        } else {
            if (vistaSeleccionada == VISTA_RECIBIDOS) {

                MobisManager.getInstance().removeElementById(mensaje.getId());
                totalItemsRecibidos--;
                items--;
            } else {
                //no leidos
                MensajesNoLeidosManager.getInstance().removeElementById(mensaje.getId());
                totalItemsNoLeidos--;
                items--;
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("idmensaje", mensaje.getId());

        MRoute.call_messages_delete(this,getActivity(), params);

    }

    /**
     * Switching view replaces the adapter and zeroes every counter and the offset before loading.
     * A response still in flight for the old view would otherwise append into the new list with a
     * wrong offset. Selecting the view already shown does nothing.
     */
    public void cambiarVista(int vista) {

        try {

            if (vista != vistaSeleccionada) {

                int vip = AppMelsavo.getInstance().getUsuario().getVip();
                if (vip != 1) {
                    loadContentAd();
                }

                vistaSeleccionada = vista;

                adapter = new MensajesAdapter(AppMelsavo.getInstance().getApplicationContext(), new ArrayList<Mensaje>());
                listado.setAdapter(adapter);

                totalItemsRecibidos = 0;
                totalItemsNoLeidos = 0;
                totalItemsEnviados = 0;
                items = 0;

                MensajesManager.getInstance().clear();
                MensajesNoLeidosManager.getInstance().clear();
                MensajesEnviadosManager.getInstance().clear();

                loadMensajes(vistaSeleccionada);

            }
        }catch (Exception e){}

    }

    /**
     * Undo path: cancels the delayed server delete if one is scheduled and puts the message back
     * at its old position. Any exception, such as a null handler, is swallowed.
     */
    public void reloadVista(Mensaje mensaje,int vista, int posicion) {

        try {
            //desactivamos el eliminador del servidor si este senada activo
            if(run_eliminador!=null)
                handler.removeCallbacks(run_eliminador);

            adapter.insert(mensaje, posicion);
            adapter.notifyDataSetChanged();

        }catch (Exception e){}

    }

    /**
     * The unread view uses the same inbox endpoint as the received view, filtered with read=0. The
     * response is routed back through result() by its operation key.
     */
    public void loadMensajes(int vista) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The offset is the running count of rows already fetched for the current view. It must be
        // reset to zero whenever the view changes, otherwise the new view starts mid-list. For
        // example, after two pages of 20 rows, items is 40 and the next request asks from offset
        // 40.
        params.put("offset", items);

        if (vista == VISTA_ENVIADOS) {
            MRoute.call_mensajes_sent(this, getActivity(), params);

        } else {
            if (vista == VISTA_NOLEIDOS) {
                params.put("read", 0);
                MRoute.call_mensajes_inbox(this, getActivity(), params);

            } else {
                MRoute.call_mensajes_inbox(this, getActivity(), params);
            }
        }

    }

    /**
     * Sent-message responses are appended to the adapter only while the sent view is still
     * selected. A late response arriving after a switch still updates the caches and counters.
     */
    public void procesarMensajesEnviados(Mresponse response) {

        try {

            JSONObject jRESULT = new JSONObject(response.getResult().toString());
            JSONObject jSUBRESULT = new JSONObject(jRESULT.getString("result"));

            JSONArray carray = new JSONArray(jSUBRESULT.getString("items"));
            JSONArray jRESULT2 = new JSONArray(jSUBRESULT.getString("users"));

            totalItemsEnviados = jSUBRESULT.getInt("totalItems");

            items = items + carray.length();

            Mensaje mensaje;
            ArrayList<Mensaje> mensajes = new ArrayList<>();

            for (int i = 0; i < carray.length(); i++) {

                JSONObject rec = carray.getJSONObject(i);

                mensaje = new Mensaje();

                mensaje.setTitulo(rec.getString("content"));
                mensaje.setDescripcion(rec.getString("body"));

                try {
                    mensaje.setLeido(Utiles.processDate(rec.getString("read")));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                mensaje.setId(rec.getInt("id"));
                mensaje.setTiempo(Utiles.processDate(rec.getString("when")));
                mensaje.setIdPersona(rec.getString("userid"));
                mensaje.setFrom(VISTA_ENVIADOS);
                mensajes.add(mensaje);
            }

            Persona persona;

            ArrayList<Persona> personas = new ArrayList<>();

            for (int i = 0; i < jRESULT2.length(); i++) {

                JSONObject rec = jRESULT2.getJSONObject(i);

                persona = PersonaManager.getInstance().procesarPersona(rec,true);

                if(persona!=null)
                    personas.add(persona);
            }

            // The empty state shows only when this page is empty and nothing was loaded before. An
            // empty later page keeps the existing rows visible.
            if(mensajes.size() == 0 && adapter.getCount() == 0) {
                noelementos.setVisibility(View.VISIBLE);
            } else {
                noelementos.setVisibility(View.GONE);

                MensajesManager.getInstance().SetElements(mensajes);

                for(int u=0; u<mensajes.size(); u++) {
                    Mensaje mensaj = mensajes.get(u);
                    if (vistaSeleccionada == VISTA_ENVIADOS) {
                        adapter.add(mensaj);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            //establecemos los mensajes enviados en su cache exclusivo
            MensajesEnviadosManager.getInstance().addElements(mensajes);
            PersonaConversacionesManager.getInstance().setElementsFromEnviados(personas);

            isLoading = false;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS conversaciones: "+e.toString());
        }
    }

    /**
     * Handles both inbox and unread responses. The operation key decides which total is updated
     * and which cache receives the page. The origin argument is the view selected when the
     * response is handled.
     */
    public void procesarMensajes(Mresponse response,int origen) {

        try {


            JSONObject jRESULT = new JSONObject(response.getResult().toString());

            JSONObject jSUBRESULT = new JSONObject(jRESULT.getString("result"));

            // The pending count is optional in the response. When it is present it feeds the
            // global unread badge, which is refreshed right after.
            if (jSUBRESULT.has("pending")) {
                pending = jSUBRESULT.getInt("pending");
                AppMelsavo.getInstance().getInfo().setMy_list_messages(pending);
            }

            //activamos el contador en el mainactivity
            if(AppMelsavo.getInstance().getMainDelegate()!=null)
                AppMelsavo.getInstance().getMainDelegate().updateCounter();

            if (!response.getOperation().equals(Keys.MESSAGES_NO_READ)) {
                totalItemsRecibidos = jSUBRESULT.getInt("totalItems");
            } else {
                totalItemsNoLeidos = jSUBRESULT.getInt("totalItems");
            }

            JSONArray carray = new JSONArray(jSUBRESULT.getString("items"));

            JSONArray jRESULT2 = new JSONArray(jSUBRESULT.getString("users"));

            ArrayList<Mensaje> mensajes = new ArrayList<Mensaje>();

            items = items + carray.length();

            for (int i = 0; i < carray.length(); i++) {

                JSONObject rec = carray.getJSONObject(i);

                Mensaje mensaje = new Mensaje();

                mensaje.setTitulo(rec.getString("content"));
                mensaje.setDescripcion(rec.getString("body"));
                try {
                    mensaje.setLeido(Utiles.processDate(rec.getString("read")));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                mensaje.setId(rec.getInt("id"));
                mensaje.setTiempo(Utiles.processDate(rec.getString("when")));
                mensaje.setIdPersona(rec.getString("userid"));
                mensaje.setFrom(origen);
                mensajes.add(mensaje);
            }


            for (int i = 0; i < jRESULT2.length(); i++) {

                JSONObject rec = jRESULT2.getJSONObject(i);

                Persona persona = new Persona();

                persona.setId(rec.getString("id"));

                // A missing or non-numeric age falls back to 0 instead of aborting the whole page.
                try {
                    persona.setEdad(rec.getInt("age"));
                } catch (Exception e) {
                    persona.setEdad(0);
                }

                if (rec.getString("online").equals("1"))
                    persona.setIsconectado(1);
                else
                    persona.setIsconectado(0);

                persona.setNombre(rec.getString("alias"));
                persona.setImagen(rec.getString("photoURL"));

                // Location is optional. If any field is missing, the fields set before the failure
                // are kept and the rest stay unset.
                try {
                    JSONObject coord;
                    coord = rec.getJSONObject("location");
                    persona.setProvincia(coord.getString("province"));
                    persona.setCountry(coord.getString("country"));
                    persona.setId_provincia(coord.getInt("provinceId"));
                    persona.setId_country(coord.getInt("countryId"));
                    persona.setCiudad(coord.getString("city"));
                } catch (Exception e) {
                }

                // Persons accumulate in the fragment-level list across pages and are never cleared
                // here, so a repeated user is added again.
                personas.add(persona);
            }

            PersonaConversacionesManager.getInstance().SetElements(personas);

            isLoading = false;

            //dependiendo de la operacion vamos a guardar con un cache u otro
            if (response.getOperation().equals(Keys.MESSAGES_NO_READ)) {
                MensajesNoLeidosManager.getInstance().SetElements(mensajes);
            } else {
                MensajesManager.getInstance().SetElements(mensajes);
            }

            adapter.addAll(mensajes);
            adapter.notifyDataSetChanged();

            if (adapter.getCount() == 0) {
                noelementos.setVisibility(View.VISIBLE);
            } else {
                noelementos.setVisibility(View.GONE);
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS conversaciones: "+e.toString());
        }
    }

    @Override
    public void result(Mresponse response) {

        try {

            if (response.getOperation().equals(Keys.MESSAGES_INBOX) || response.getOperation().equals(Keys.MESSAGES_NO_READ)) {

                if (response.hasError()) {

                    ((MainActivity) getActivity()).showMensaje(response.getErrorMessage());
                } else {
                    procesarMensajes(response, vistaSeleccionada);
                }
            } else {

                if (response.getOperation().equals(Keys.MESSAGES_SENT)) {

                    if (response.hasError()) {
                        String error = response.getErrorMessage();

                        if(error.contains("The message has not been sent")) {
                            String msgScammers = getString(R.string.scammer_message);
                            String msgAfter = AppMelsavo.getInstance().getUsuario().getVip() == 1 ? getString(R.string.scammer_message_vip) : msgScammers;

                            ((MainActivity) getActivity()).showMensaje(msgAfter);

                        } else
                            ((MainActivity) getActivity()).showMensaje(response.getErrorMessage());

                    } else {

                        procesarMensajesEnviados(response);

                    }
                } else if (response.getOperation().equals(Keys.MESSAGES_DELETE)) {

                    onUndo = false;

                    // The unread badge is decremented only for a successful delete of a message
                    // whose read value is 0. mensajeEliminado is the last swiped message, so
                    // overlapping deletes refer to the latest one.
                    if(response.hasError()) {
                        ((MainActivity) getActivity()).showMensaje(response.getErrorMessage());
                    } else if (mensajeEliminado.getLeido()==0) {

                        //removemos un mensaje sin leer de la lista de pendientes
                        AppMelsavo.getInstance().getInfo().markMessageRead();

                        //acutumalizamos el mainactivity
                        if(AppMelsavo.getInstance().getMainDelegate()!=null)
                            AppMelsavo.getInstance().getMainDelegate().updateCounter();
                    }
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 reloads the sent list from the start with an empty parameter map.
        // Request code 10 returns from message detail and may mark the opened row as read.
        if (requestCode == 100) {
            if (vistaSeleccionada == VISTA_ENVIADOS) {
                Map<String, Object> params = new HashMap<String, Object>();
                adapter = new MensajesAdapter(getActivity(), new ArrayList<Mensaje>());
                listado.setAdapter(adapter);

                totalItemsEnviados = 0;
                MRoute.call_mensajes_sent(this, getActivity(), params);
            }
        } else if(requestCode == 10) {

            // mensajeSeleccionado is the adapter position captured when the row was tapped. The
            // marking assumes the list has not been reordered or reloaded since then.
            if(mensajeSeleccionado >= 0 && adapter.getCount() > 0) {

                if(vistaSeleccionada != VISTA_ENVIADOS) {
                    if(data != null) {
                        boolean marcar = data.getBooleanExtra("markAsRead", false);

                        if(marcar)
                            adapter.markRead(mensajeSeleccionado);
                    }
                }
            }
        }
    }

    public void reloadInternalData() {

        if(adapter != null)
            adapter.replace();
    }

    @Override
    public void stopTasks() {

    }

}
