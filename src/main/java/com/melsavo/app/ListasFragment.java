/*
 * Shows one of eighteen relationship lists of the signed-in user, chosen by the index
 * vistaSeleccionada, in a paged RecyclerView with pull-to-refresh, an empty-state panel and an ad
 * strip for non-VIP users. onCreateView builds the views and adapter, restores the last chosen
 * index and calls load(), which asks for list information and the first page; loadOnScreen maps
 * the index to an MRoute call. Every server reply returns through result(), which dispatches by
 * operation to procesarContadores, the delete handling, or procesar, which parses a page and
 * merges people into rows. Row actions go through BtnClickListener, and removals remember the row
 * in m_lista so a later reply or activity result can drop it. Paging shares pagina, totalItems and
 * isLoading across the scroll listener, procesar and the reload methods.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.melsavo.app.gestores.PersonasBlockedManager;
import com.melsavo.app.gestores.SettingsManager;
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


/**
 * Implements MDelegate so every MRoute call made with this as delegate reports back through
 * result(), and OnRefreshListener so the swipe gesture calls onRefresh().
 */
public class ListasFragment extends MelsavoFragment implements MDelegate,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to true the first time the fragment is visible to the user while already shown.
     */
    private boolean loadedOnce = false;

    private View view;
    private RecyclerView listado;

    private LinearLayoutManager layoutManager;

    private ListaItemAdapter adapter;
    /**
     * Rows parsed from the latest page only; procesar replaces it on every response, while the
     * adapter keeps the rows of earlier pages.
     */
    private ArrayList<MLista>items=new ArrayList<>();
    private ImageView noimagen;
    private LinearLayout noelementos;
    private LinearLayout publicidad;
    private MbfrsAd mbfrsAd;

    private TextView textoVacio;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Index from 0 to 17 of the list on screen; it picks the route in loadOnScreen, the VIP gating
     * of row actions, the flags and server name used on removal, and the dialog in callVip.
     */
    private int vistaSeleccionada=0;
    private BtnClickListener btncl;
    private MLista m_lista;
    /**
     * Server list name sent with a delete; removeLista sets it only for indices 0, 1 and 2 and
     * leaves it empty for others, and result() checks it for the blacklist case.
     */
    private String slista;


    /**
     * Counters filled from a counters reply in procesarContadores, one per key of the server
     * result.
     */
    private int cSentMeChats=0;
    private int cSentMeMessages=0;
    private int cSentMeMobis=0;
    private int cChatWithMe=0;

    private int clikeMyProfile=0;
    private int clikeEachOther=0;
    private int clikeTheirProfile=0;
    private int cmayLikeTheirProfile=0;
    private int cTheirFriends=0;
    private int cTheirFavourite=0;

    private int cSentThemChats=0;
    private int cSentThemMessages=0;
    private int cMyBlackList=0;
    private int cSentThemMobis=0;
    private int cVisitsToThem=0;
    private int cVisitsToMe=0;

    private int cMyFriends=0;
    private int cMyFavourites=0;
    /**
     * One-based page number sent as "page"; loadMoreData increments it, and onRefresh and
     * cambiarVista put it back to 1.
     */
    private int pagina=1;
    /**
     * Total reported by the server; the scroll listener stops asking for pages once the adapter
     * holds exactly this many rows, and a clearing load resets it to 0.
     */
    private int totalItems=0;
    /**
     * Starts true so cargarMas does nothing until the first page has been parsed; procesar sets it
     * false only after a parse completes.
     */
    private boolean isLoading=true;


    /**
     * Records the first time the fragment becomes visible to the user while it is already shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);

        if (this.isVisible()) {
            if (isVisibleToUser && !loadedOnce) {
                loadedOnce = true;
            }
        }
    }

    public ListasFragment() {

    }

    /**
     * Builds the fragment with the given text stored in its arguments under the key "texto".
     */
    public static ListasFragment newInstance(String text) {
        ListasFragment f = new ListasFragment();
        Bundle b = new Bundle();
        b.putString("texto", text);
        f.setArguments(b);
        return f;
    }


    /**
     * On each resume asks again for list information, refreshes the adapter rows, shows or hides
     * the ad strip and registers this fragment and its title with MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();



        // The reply arrives later through result() because this fragment is the delegate.
        MRoute.call_information_list(this, getActivity(),null);

        if(adapter!=null) {
            adapter.refreshContent();
        }
        //VIP?
        try{
            if(AppMelsavo.getInstance().getUsuario().getVip()==1){
                publicidad.setVisibility(View.GONE);
            }else{
                loadAds();
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The title and current fragment are set only when the host is MainActivity.
        if(getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).setCurrentFragment(this);
            ((MainActivity)getActivity()).modifyActionBar(getString(R.string.mislistas), 12);
        }



    }



    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Inflates the layout, wires the row listener, paging and swipe refresh, restores the last
     * list index and starts the first load; views found here are used by every later method, so
     * load() must come after they are assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        view=inflater.inflate(R.layout.fragment_listas, container, false);

        listado=(RecyclerView)view.findViewById(R.id.list);
        layoutManager=new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        listado.setLayoutManager(layoutManager);
        // las listas 7 y 8 solo son accesibles para usuarios VIP
        btncl=new BtnClickListener() {
            @Override
            public void onBtnClick(MLista mLista) {
                // Each handler below repeats one gate: on lists 7 and 8 the action runs only for a
                // VIP value of 1 and otherwise opens the VIP dialog; other lists run the action
                // directly.
                if(vistaSeleccionada==7 || vistaSeleccionada==8) {
                    if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                        addLista(mLista);
                    } else {
                        callVip();
                    }
                }else{
                    addLista(mLista);
                }
            }

            @Override
            public void onClickVip() {
                callVip();
            }

            @Override
            public void onSimpleClick(int posicion) {
                // Opens the person's detail through MainActivity with the id of the row at the
                // tapped position, passing the same code 10 the add screens receive as tipo.
                if(vistaSeleccionada==7 || vistaSeleccionada==8){
                    if(AppMelsavo.getInstance().getUsuario().getVip()==1) {
                        MLista mLista = adapter.getItem(posicion);
                        ((MainActivity) getActivity()).mostrarDetallePersona(mLista.getPersona().getId(), 10);
                    }else{
                        callVip();
                    }
                }else{
                    MLista mLista = adapter.getItem(posicion);
                    ((MainActivity) getActivity()).mostrarDetallePersona(mLista.getPersona().getId(), 10);
                }

            }

            @Override
            public void onDeleteClick(MLista mLista) {
                if(vistaSeleccionada==7 || vistaSeleccionada==8) {
                    if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                        removeLista(mLista);
                    } else {
                        callVip();
                    }
                }else{
                    removeLista(mLista);
                }
            }

            @Override
            public void onNewAddClick(MLista mLista) {
                if(vistaSeleccionada==7 || vistaSeleccionada==8) {
                    if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                        addNewLista(mLista);
                    } else {
                        callVip();
                    }
                }else{
                    addNewLista(mLista);
                }
            }

        };


        swipeLayout = (SwipeRefreshLayout)view.findViewById( R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.naranja_mf);

        // Reopens the screen on the list chosen last; cambiarVista stores each new choice in the
        // same place.
        vistaSeleccionada= AppMelsavo.getInstance().getLastLista();

        Log.e("lista: oncreate: "+vistaSeleccionada);
        // The adapter starts empty; rows reach it one at a time through addPersonaToItem.
        adapter=new ListaItemAdapter(getActivity(),new ArrayList<MLista>(),10,vistaSeleccionada,btncl);

        listado.setAdapter(adapter);

        listado.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Triggers when the last visible row is within five of the end: with 30 rows and
                // row 25 visible, 25+5 is at least 30, so another page is requested unless
                // totalItems is already 30; cargarMas keeps repeated scroll events from sending
                // more than one request.
                LinearLayoutManager linearLayoutManager=LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
                int totalItemCount =linearLayoutManager.getItemCount();
                int lastVisible=linearLayoutManager.findLastVisibleItemPosition();
                boolean endHaveCome=lastVisible+5>=totalItemCount;
                if(totalItemCount>0 && endHaveCome){
                    Log.e("cargar mas...");
                    if(totalItems!=totalItemCount)
                    {
                        cargarMas();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        noelementos=view.findViewById(R.id.layBackground);
        textoVacio=(TextView)view.findViewById(R.id.texto_vacio);
        noimagen=(ImageView)view.findViewById(R.id.imgBackground);
        // Sets the picture shown in the empty-state panel.
        noimagen.setImageResource(R.drawable.vacio_listas);

        // Reports the screen to analytics with a name derived from the current list index.
        AppMelsavo.getInstance().notifyGAScreen("LISTAS_"+ Utiles.getTipoListas(vistaSeleccionada));

        publicidad=view.findViewById(R.id.publicidad);
        mbfrsAd=view.findViewById(R.id.mbfrs_ad);

        load();

        return view;
    }


    /**
     * Opens the premium dialog matching the current list: index 6 and index 4 use their own texts
     * and codes 10 and 5 and return early; otherwise the shared texts are used with code 10 for
     * list 7, 11 for list 8 and 9 for the rest, so list 3 gets code 9.
     */
    private void callVip(){
        int tipo=9;
        if(vistaSeleccionada==7){
            tipo=10;
        }else if(vistaSeleccionada==8){
            tipo=11;
        }else if(vistaSeleccionada==6){
            String title=getString(R.string.pop_vip7_titulo);
            String description=getString(R.string.pop_vip7_description);
            Utiles.showDialogPrevScreenPremium(getActivity(),title,description,10,this,null,2000);
            return;
        }else if(vistaSeleccionada==4){
            String title=getString(R.string.pop_vip8_titulo);
            String description=getString(R.string.pop_vip8_description);
            Utiles.showDialogPrevScreenPremium(getActivity(),title,description,5,this,null,2000);
            return;
        }

        String title=getString(R.string.pop_vip6_titulo);
        String description=getString(R.string.pop_vip6_description);
        Utiles.showDialogPrevScreenPremium(getActivity(),title,description,tipo,this,null,2000);
    }

    /**
     * Makes the ad component visible.
     */
    public void loadAds(){
        mbfrsAd.setVisible();
    }

    /**
     * Lets only one page request be pending; procesar clears the flag once the page is parsed.
     */
    private void cargarMas(){
        if(!isLoading){
            isLoading=true;
            loadMoreData();
        }
    }


    /**
     * Clears an app-wide flag for lists 0 to 5, maps the index to the server list name and sends
     * the delete; the row is kept in m_lista so the delete reply in result() can take it out of
     * the adapter and, for the blacklist, out of the blocked cache.
     */
    private void removeLista(MLista mLista){
        this.m_lista=mLista;


        if(vistaSeleccionada==0){
            AppMelsavo.getInstance().setMyFriends(false);
        }else if(vistaSeleccionada==1){
            AppMelsavo.getInstance().setMyFavourites(false);
        }else if(vistaSeleccionada==2){
            AppMelsavo.getInstance().setMyBlackList(false);
        }else if(vistaSeleccionada==3){
            AppMelsavo.getInstance().setTheirFriends(false);
        }else if(vistaSeleccionada==4){
            AppMelsavo.getInstance().setVisitsToMe(false);
        }else if(vistaSeleccionada==5){
            AppMelsavo.getInstance().setVisitsToThem(false);
        }


        this.slista="";
        if(vistaSeleccionada==0){
            slista="ofmine";
        }else if(vistaSeleccionada==1){
            slista="favourite";
        }else if(vistaSeleccionada==2){
            slista="blacklist";
        }

        Map<String, Object> map=new HashMap<>();
        map.put("lista",slista);
        map.put("persona",mLista.getPersona().getId());
        MRoute.call_delete_from_lista(this, getActivity(),map);

    }

    /**
     * Opens the add-to-list screen for the row's person with the current list and the row's vote,
     * using request code 100; when offline the no-connection screen is shown instead.
     */
    public void addLista(MLista mLista){

        Persona p=mLista.getPersona();

        this.m_lista=mLista;
        Intent q=new Intent(getActivity(), AddListasActivity.class);
        q.putExtra("id_persona",p.getId());
        q.putExtra("tipo",10);
        q.putExtra("lista_seleccionada",vistaSeleccionada);
        q.putExtra("voto",mLista.getVote());
        if(AppMelsavo.getInstance().getSinConexion()){
            AppMelsavo.getInstance().launchSinConn(getActivity());

        }else{
            startActivityForResult(q,100);
        }
    }

    /**
     * Same as addLista but passes -1 as the selected list and a fixed vote of 5.
     */
    public void addNewLista(MLista mLista){

        Persona p=mLista.getPersona();

        this.m_lista=mLista;
        Intent q=new Intent(getActivity(), AddListasActivity.class);
        q.putExtra("id_persona",p.getId());
        q.putExtra("tipo",10);
        q.putExtra("lista_seleccionada",-1);
        q.putExtra("voto",5);
        if(AppMelsavo.getInstance().getSinConexion()){
            AppMelsavo.getInstance().launchSinConn(getActivity());

        }else{
            startActivityForResult(q,100);
        }
    }




    /**
     * Asks for the following page without clearing the rows already shown.
     */
    public void loadMoreData(){
        pagina+=1;
        loadOnScreen(false);
    }


    public void load(){
        //llamar al call de listas y contar
        MRoute.call_information_list(this, getActivity(),null);
        // Clears the adapter and loads page one of the current list.
        loadOnScreen(true);
    }


    /**
     * Rating failures are only logged so they never stop the list from being parsed.
     */
    private void procesarRating(Mresponse mresponse){
        try{
            SettingsManager.getInstance().procesarRating(mresponse);
        }catch(Exception e){
            Log.e("Exception e: "+e.toString());
        }
    }

    /**
     * Parses a page in two passes: items become rows keyed by userid with no person yet, then each
     * user becomes a Persona tagged with the current list, cached and attached to its row, which
     * is when the row reaches the adapter; for items A and B with only user A sent, only A
     * appears.
     */
    public void procesar(Mresponse mresponse){
        try{



            // The reply is read as an object whose "result" field is itself parsed again; "when"
            // and "userid" are read with getString, so an item lacking either throws and the whole
            // page ends in the catch below.
            JSONObject json2 = new JSONObject(mresponse.getResult().toString());

            JSONObject result=new JSONObject(json2.getString("result"));
            totalItems=result.getInt("totalItems");
            JSONArray users=new JSONArray(result.getString("users"));
            JSONArray res=new JSONArray(result.getString("items"));


            //procesar rating si existe
            procesarRating(mresponse);


            // Replaced for each page, so the user pass only matches rows of this page.
            items=new ArrayList<>();

            for(int i=0;i<res.length();i++){
                JSONObject item=res.getJSONObject(i);

                MLista mLista=new MLista();
                if(item.has("vote")) {
                    mLista.setVote(item.getInt("vote"));
                }
                if(item.has("comment")) {
                    mLista.setComment(item.getString("comment"));
                }
                mLista.setWhen(item.getString("when"));
                mLista.setUserid(item.getString("userid"));
                if(item.has("times")){
                    mLista.setTimes(item.getString("times"));
                }
                items.add(mLista);


            }

            //tengo los users en un array
            //recorrer los items y mezclar con los users
            for(int i=0;i<users.length();i++){
                //get user

                try{
                    // A user that fails to parse is skipped without losing the rest of the page.
                    JSONObject item=users.getJSONObject(i);
                    Persona p=PersonaManager.getInstance().procesarPersona(item, false);
                    if(p!=null) {
                        p.setSubtipo(vistaSeleccionada);
                        PersonaListasManager.getInstance().add(p);
                        addPersonaToItem(p);
                    }
                }catch(Exception e){

                }

            }

            // The empty panel shows only when both this page and the adapter are empty, so an
            // empty later page keeps earlier rows on screen.
            if(items.size()==0 && adapter.getItemCount()==0){
                textoVacio.setText(getString(R.string.vacio_listas));
                noelementos.setVisibility(View.VISIBLE);
                listado.setVisibility(View.GONE);
            }else{
                noelementos.setVisibility(View.GONE);
                listado.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

            }


            // Paging is unlocked only here; the catch branch below only stops the refresh spinner.
            isLoading=false;
            swipeLayout.setRefreshing(false);

        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS Listas: "+e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Finds the first row of this page whose userid equals the person's id, attaches the person,
     * writes the row back at the same index and passes it to the adapter; rows therefore reach the
     * adapter in the order of the users array, and a person with no matching row is ignored.
     */
    public void addPersonaToItem(Persona p){
        //buscar en items
        Persona pDos;

        for(int i=0;i<items.size();i++){

            MLista mLista=items.get(i);
            if(mLista.getUserid().equals(p.getId())){
                pDos=p;
                mLista.setPersona(pDos);
                items.remove(i);
                items.add(i,mLista);

                adapter.add(mLista);
                break;
            }
        }

    }

    /**
     * Copies every counter from the reply and forwards the raw result to MainActivity; each key is
     * read with getInt, so a missing key stops the remaining assignments and the forward, and the
     * catch only logs.
     */
    public void procesarContadores(Mresponse mresponse){
        try{

            JSONObject json2 = new JSONObject(mresponse.getResult().toString());
            JSONObject result=new JSONObject(json2.getString("result"));

            cSentMeChats=result.getInt("sentMeChats");
            cSentMeMessages=result.getInt("sentMeMessages");
            cSentMeMobis=result.getInt("sentMeMobis");
            cChatWithMe=result.getInt("chatWithMe");

            cTheirFriends=result.getInt("theirFriends");
            cTheirFavourite=result.getInt("theirFavourite");


            clikeEachOther=result.getInt("likeEachOther");
            clikeMyProfile=result.getInt("likeMyProfile");
            clikeTheirProfile=result.getInt("likeTheirProfile");
            cmayLikeTheirProfile=result.getInt("mayLikeTheirProfile");

            cSentThemChats=result.getInt("sentThemChats");
            cSentThemMessages=result.getInt("sentThemMessages");
            cMyBlackList=result.getInt("myBlackList");
            cSentThemMobis=result.getInt("sentThemMobis");

            cVisitsToThem=result.getInt("visitsToThem");
            cVisitsToMe=result.getInt("visitsToMe");

            cMyFriends=result.getInt("myFriends");

            cMyFavourites=result.getInt("myFavourites");

            ((MainActivity)getActivity()).modificarContadoresListas(mresponse.getResult().toString());



        }catch(Exception e){
            Log.e("procesarContadores: "+e.toString());
        }
    }

    /**
     * Dispatches each reply by operation: counters, delete, and any other operation is treated as
     * a page of the current list.
     */
    @Override
    public void result(Mresponse mresponse) {


        if(mresponse.getOperation().equals(Keys.LISTS_COUNTERS)){
            procesarContadores(mresponse);
        }else if(mresponse.getOperation().equals(Keys.LISTA_DELETE)){
            if(mresponse.hasError()){
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMensaje(mresponse.getErrorMessage());
                }
            }else{
                // Only deletions from the blacklist also update the blocked-people cache.
                if(slista!=null && slista.equals("blacklist")) {
                    PersonasBlockedManager.getInstance().remove(m_lista.getPersona());
                }
                // Removes the row remembered by the latest removeLista; a second removal started
                // before this reply would have replaced it.
                adapter.remove(m_lista);

                MainActivity act = ((MainActivity)getActivity());
                if(act!=null){
                    act.modificarContadoresListas();
                }
                adapter.notifyDataSetChanged();
            }

        }else{
            if(mresponse.hasError()){
                swipeLayout.setRefreshing(false);

                // Error code -13 shows the VIP message in the empty panel, taking the text from
                // the fragment, its activity or the application context, whichever is available,
                // and opens the VIP dialog only while the fragment is attached.
                if(mresponse.getErrorCode()==-13){
                    noelementos.setVisibility(View.VISIBLE);
                    listado.setVisibility(View.GONE);
                    if(isAdded()){
                        textoVacio.setText(getString(R.string.hazteusuariovip));
                    }else if(getActivity()!=null) {
                        textoVacio.setText(getActivity().getString(R.string.hazteusuariovip));
                    }else{
                        textoVacio.setText(AppMelsavo.getInstance().getApplicationContext().getString(R.string.hazteusuariovip));
                    }
                    if(isAdded()){
                        callVip();
                    }
                }else{
                    if(getActivity()!=null){
                        ((MainActivity)getActivity()).showMensaje(mresponse.getErrorMessage());
                    }
                }
            }else{
                //procesar todo
                procesar(mresponse);

                // The spinner in MainActivity is updated only while the activity exists and is not
                // finishing.
                if(getActivity()!=null && !getActivity().isFinishing()){
                    ((MainActivity) getActivity()).updateSpinnerFromMyLists();
                }




            }
        }

    }
    /**
     * Does nothing when the same list is chosen again; otherwise stores the choice, goes back to
     * page one and reloads with the rows cleared.
     */
    public void cambiarVista(int vistaTipo){

        if(vistaTipo!=vistaSeleccionada){
            this.vistaSeleccionada=vistaTipo;
            Log.e(">vistaseleccionada: "+vistaSeleccionada);
            AppMelsavo.getInstance().setLastLista(vistaSeleccionada);//guardo la lista seleccionada

            pagina=1;
            loadOnScreen(true);
        }
    }





    /**
     * Sends an analytics event in the "mylists" category labelled with MainActivity's last page,
     * or "HOME" when detached, followed by an app-view hit; failures are recorded to Crashlytics.
     */
    public void notifyEvent(String nombreEvento) {
        try {
            String strLastPage="HOME";
            if(getActivity()!=null) {
                strLastPage=((MainActivity)getActivity()).getLastPage();
            }
            Tracker mTracker = AppMelsavo.getInstance().getTracker();
            mTracker.setScreenName("ListasFragment");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("mylists").setAction(nombreEvento).setLabel(strLastPage).build());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error notify Event: "+e.toString());
        }
    }

    /**
     * Requests page pagina of the current list; with limpiar true the adapter is emptied and
     * totalItems reset before the request, so old rows vanish at once, and for non-VIP users the
     * ad strip is shown a second later.
     */
    public void loadOnScreen(boolean limpiar){

        Map<String, Object> map=new HashMap<>();
        map.put("page",pagina);

        if(AppMelsavo.getInstance().getUsuario().getVip()!=1 && mbfrsAd!=null) {
            final Handler handler = new Handler();
            handler.postDelayed(() -> loadAds(), 1000);
        }
        if(limpiar){
            totalItems=0;
            if(adapter!=null){
                adapter.clear();
            }
        }



        Log.e("lista: loadonscreen: "+vistaSeleccionada);
        // Each index from 0 to 17 selects its own route and analytics event; any other value sends
        // no request.
        switch(vistaSeleccionada) {
            case 0:
                MRoute.call_friends(this, getActivity(),map);
                notifyEvent("lists_mis_friends");
                break;
            case 1:
                MRoute.call_friends_favourite(this, getActivity(),map);
                notifyEvent("lists_mis_favoritos");
                break;
            case 2:
                MRoute.call_friends_black(this, getActivity(),map);
                notifyEvent("lists_mis_bloqueados");
                break;
            case 3:
                MRoute.call_sus_friends(this, getActivity(),map);
                notifyEvent("lists_sus_friends");
                break;
            case 4:
                MRoute.call_sus_favourites(this, getActivity(),map);
                notifyEvent("lists_sus_favourites");
                break;
            case 5:
                MRoute.call_visits_them(this, getActivity(),map);
                notifyEvent("lists_mis_visitas");
                break;
            case 6:
                MRoute.call_visits_tome(this, getActivity(),map);
                notifyEvent("lists_sus_visitas");
                break;
            case 7:
                MRoute.call_visits_likemyprofile(this, getActivity(),map);
                notifyEvent("lists_les_gusto");
                break;

            case 8:
                MRoute.call_visits_likeeachother(this, getActivity(),map);
                notifyEvent("lists_nos_gustamos");
                break;
            case 9:
                MRoute.call_visits_liketheirprofile(this, getActivity(),map);
                notifyEvent("lists_me_gustan");
                break;
            case 10:
                MRoute.call_visits_mayliketheirprofile(this, getActivity(),map);
                notifyEvent("lists_tal_vez_me_gustan");
                break;
            case 11:
                MRoute.call_friends_chat_conmigo(this, getActivity(),map);
                notifyEvent("lists_han_chateado_conmigo");
                break;
            case 12:
                MRoute.call_friends_mensaje(this, getActivity(),map);
                notifyEvent("lists_me_han_enviado_mensaje");
                break;
            case 13:
                MRoute.call_friends_mobi(this, getActivity(),map);
                notifyEvent("lists_me_han_enviado_mobi");
                break;
            case 14:
                MRoute.call_friends_chat(this, getActivity(),map);
                notifyEvent("lists_me_han_enviado_chat");
                break;
            case 15:
                MRoute.call_friends_enviado_mensaje(this, getActivity(),map);
                notifyEvent("lists_les_he_enviado_mensaje");
                break;
            case 16:
                MRoute.call_friends_enviado_mobi(this, getActivity(),map);
                notifyEvent("lists_les_he_enviado_mobi");
                break;
            case 17:
                MRoute.call_friends_enviado_chat(this, getActivity(),map);
                notifyEvent("lists_les_he_enviado_chat");
                break;


        }


    }



    /**
     * Acts on the result code alone: 100 removes the row stored by addLista or addNewLista and
     * updates the counters, 2000 reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode==100){
            //borrar de la lista
            adapter.remove(m_lista);
            ((MainActivity)getActivity()).modificarContadoresListas();

            adapter.notifyDataSetChanged();
        }else if(resultCode==2000){
           onRefresh();
        }


    }


    /**
     * When offline stops the spinner and shows the no-connection screen; otherwise empties the
     * cached list people and reloads page one with the rows cleared.
     */
    @Override
    public void onRefresh() {
        if(AppMelsavo.getInstance().getSinConexion()){
            swipeLayout.setRefreshing(false);
            AppMelsavo.getInstance().launchSinConn(getActivity());

        }else{
            pagina=1;
            PersonaListasManager.getInstance().removeAll();
            loadOnScreen(true);
        }
    }


    @Override
    public void stopTasks() {

    }

    /**
     * Updates a person's row in the adapter once the adapter exists.
     */
    public void reloadInternalData(Persona p){
        if(adapter!=null) {
            adapter.replace(p);
        }
    }

    /**
     * Callbacks the adapter rows use to report taps; the instance built in onCreateView applies
     * the VIP gate for lists 7 and 8.
     */
    public interface BtnClickListener {
        public void onBtnClick(MLista mLista);
        public void onClickVip();
        public void onSimpleClick(int posicion);
        public void onDeleteClick(MLista c);
        public void onNewAddClick(MLista c);

    }


}
