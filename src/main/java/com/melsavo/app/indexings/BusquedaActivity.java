/*
 * A search-filter screen: the user picks what they seek, for whom, an age range and optionally a
 * country, province and city. A quick search is then sent; the people it returns go to
 * PersonaListasManager, and the activity finishes with result code 100. Initial choices come
 * either from the last search saved on the AppMelsavo singleton or from intent extras. Country,
 * province and city lists load in a chain: each network reply arrives in result, is sorted and
 * turned into label, code and flag arrays by a procesar method, which may restore a stored or
 * passed-in choice and request the next level. Choices are kept as positions in those sorted
 * lists, both here and on AppMelsavo, so list order must stay the same between loads.
 */
package com.melsavo.app.indexings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.RangeSeekBar;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaListasManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Ciudad;
import com.melsavo.app.modelos.Pais;
import com.melsavo.app.modelos.Provincia;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every row and as the MDelegate whose result method receives
 * each network reply.
 */
public class BusquedaActivity extends FragmentActivity implements MDelegate,View.OnClickListener {
    private TextView bbusco;
    private TextView titulo;
    private TextView bpais;
    private TextView blocalidad;
    private TextView bprovincia;
    private TextView bpara;
    private TextView text_seek;
    private RelativeLayout rlocalidad,rprovincia,rpais;

    private Button aceptar;
    private static final int TODO_MUNDO=0;
    private static final int SOLO_MI_PAIS=1;

    /**
     * Each list has a label array, a parallel id or code array and a parallel flag array; position
     * i in all three means the same entry, and for places it is also the same position as in the
     * matching Actual list.
     */
    private CharSequence[] busco_elements;
    private CharSequence[] para_elements;
    private CharSequence[] en_elements;
    private int[] busco_elements_int;
    private int[] para_elements_int;
    private CharSequence[] en_elements_int;
    private boolean[] busco_selected;
    private boolean[] para_selected;
    private boolean[] en_selected;
    private CharSequence[] provincia_elements;
    private CharSequence[] provincia_elements_int;
    private boolean[] provincia_selected;
    private CharSequence[] localidad_elements;
    private CharSequence[] localidad_elements_int;
    private boolean[] localidad_selected;
    private int n_busco_selected=-1;
    private int n_en_selected=-1;
    private int n_para_selected=-1;
    private int n_provincia_selected=-1;
    private int n_localidad_selected=-1;
    private boolean rango;
    private int maxEdad;
    private int minEdad;
    private int minSelected,maxSelected;

    /**
     * Country list in display order: the fixed first entry, then the rest sorted by name; country
     * indexes stored on AppMelsavo point into this list.
     */
    ArrayList<Pais>paisesActual=new ArrayList<>();
    ArrayList<Provincia> provinciasActual=new ArrayList<>();
    ArrayList<Ciudad>ciudadesActual=new ArrayList<>();

    private boolean consultaProvincia=false;
    /**
     * Tell the single-choice dialog listener which place level it serves; onClick sets exactly one
     * of them before opening or loading that level's list.
     */
    private boolean isCiudad;
    private boolean isProvincia;
    private boolean isPais;
    /**
     * When true, the next procesarPaises, procesarProvincias or procesarLocalidades call opens the
     * choice dialog and clears the flag; it is set when a row is tapped before its list has
     * loaded.
     */
    private boolean showDialog = false;

    /**
     * Filled from intent extras; sCountry, sProvince and sCity preselect a place once the matching
     * list arrives, and they stay empty when a saved last search is used.
     */
    private String seek = "";
    private String[] to = null;
    private String sCountry = "", sProvince = "", sCity = "";

    /**
     * Currently chosen places; callBusquedaRapida sends the most specific non-null one as the "in"
     * filter.
     */
    private Pais paisSeleccionado;
    private Provincia provinciaSeleccionada;
    private Ciudad ciudadSeleccionada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_indexing_busqueda);
        this.createActionBar();
        // Runs after the action bar is set up; it reads the layout's views, restores earlier
        // choices and starts the country fetch.
        this.loadContent();
    }

    private void loadContent(){
        this.bbusco=(TextView) this.findViewById(R.id.bbusco);
        this.aceptar=(Button)this.findViewById(R.id.continuar);
        this.text_seek=(TextView)this.findViewById(R.id.text_seek);
        this.bpara=(TextView)this.findViewById(R.id.bpara);
        this.bpais=(TextView)this.findViewById(R.id.pais);
        this.rpais=(RelativeLayout)this.findViewById(R.id.rpais);
        this.rprovincia=(RelativeLayout) this.findViewById(R.id.rprovincia);
        this.rlocalidad=(RelativeLayout)this.findViewById(R.id.rlocalidad);
        this.bprovincia=(TextView)this.findViewById(R.id.provincia);
        this.blocalidad=(TextView)this.findViewById(R.id.localidad);

        this.bbusco.setOnClickListener(this);
        this.aceptar.setOnClickListener(this);
        this.bpara.setOnClickListener(this);
        this.bpais.setOnClickListener(this);
        this.bprovincia.setOnClickListener(this);
        this.blocalidad.setOnClickListener(this);

        // Labels and ids come from parallel resource arrays, so the label at index i has the id at
        // index i; the flag arrays are sized to match.
        this.busco_elements=this.getResources().getStringArray(R.array.tipo_busco_busqueda);
        this.para_elements=this.getResources().getStringArray(R.array.tipo_para);

        this.busco_elements_int=this.getResources().getIntArray(R.array.tipo_busco_busqueda_id);
        this.para_elements_int=this.getResources().getIntArray(R.array.tipo_para_id);


        this.busco_selected=new boolean[this.busco_elements.length];
        this.para_selected=new boolean[this.para_elements.length];
        // Slider bounds are fixed at 18 to 65; the selected range starts at the full span and may
        // be narrowed by a saved search or by extras.
        minEdad=18;
        maxEdad=65;
        minSelected=18;
        maxSelected=65;
        // A saved last search wins over intent extras; it stores positions, not ids, as written by
        // callBusquedaRapida.
        Map<String,Object> lastSearch=AppMelsavo.getInstance().getLastSearch();
        if(lastSearch!=null){
            this.minSelected=Integer.parseInt(lastSearch.get("age1").toString());
            this.maxSelected=Integer.parseInt(lastSearch.get("age2").toString());
            // Here "to" holds para positions joined by semicolons, so each value indexes
            // para_selected directly; for example "0;2" ticks entries 0 and 2 and shows those two
            // labels joined by a comma.
            String[] to=Utiles.split(lastSearch.get("to").toString(), ";");
            if(to.length>0){
                String text="";
                for(int j=0;j<to.length;j++){
                    para_selected[Integer.parseInt(to[j])]=true;
                    text+=para_elements[Integer.parseInt(to[j])]+", ";
                }
                // Drops the trailing comma and space left by the loop.
                if(text.length()>2){
                    text=text.substring(0,text.length()-2);
                }
                bpara.setText(text);
            }
            this.busco_selected[Integer.parseInt(lastSearch.get("seek").toString())]=true;
            this.bbusco.setText(busco_elements[Integer.parseInt(lastSearch.get("seek").toString())].toString());
            // Place objects come back from AppMelsavo; procesarPaises later re-reads the country
            // by its stored index once the list loads.
            paisSeleccionado = AppMelsavo.getInstance().getBoPais();
            provinciaSeleccionada = AppMelsavo.getInstance().getBoProvincia();
            ciudadSeleccionada = AppMelsavo.getInstance().getBoCiudad();

        } else {
            // Without a saved search no place starts selected, although extras may still name one
            // through inCountry, inProvince and inCity.
            this.resetLocalizacion();
            Bundle extras = getIntent().getExtras();
            // Any failure in this block, including missing extras, is recorded and skips the
            // remaining extras; the ones already read stay applied.
            try {
                seek = extras.getString("seek");
                // seek is a position in the busco lists; an empty value falls back to position 2.
                if(!seek.isEmpty()) {
                    this.busco_selected[Integer.parseInt(seek)] = true;
                    this.bbusco.setText(busco_elements[Integer.parseInt(seek)].toString());
                } else {
                    this.busco_selected[2] = true;
                    this.bbusco.setText(busco_elements[2].toString());
                }

                //EDADES
                try {
                    // A missing or non-numeric age keeps the default of 18 or 65.
                    minSelected = Integer.parseInt(extras.getString("age1"));
                } catch (Exception e) {
                }
                try {
                    maxSelected = Integer.parseInt(extras.getString("age2"));
                } catch (Exception e) {
                }

                //PARA
                to = extras.getStringArray("to");
                // Unlike the saved search, extras carry para ids, so each one is matched against
                // para_elements_int to find its position; an id with no match is ignored.
                if(to.length>0){
                    String text="";
                    for(int j=0;j<to.length;j++){
                        int id = Integer.parseInt(to[j]) ;

                        for(int i=0; i < para_elements_int.length; i++) {
                            if (para_elements_int[i] == id) {
                                para_selected[i] = true;
                                text+=para_elements[i]+", ";
                            }
                        }

                    }
                    if(text.length()>2){
                        text=text.substring(0,text.length()-2);
                    }
                    bpara.setText(text);
                }

                // Kept for the procesar methods, which match these codes against the lists once
                // they load.
                sCountry = extras.getString("inCountry");
                sProvince = extras.getString("inProvince");
                sCity = extras.getString("inCity");

            } catch (Exception e ){
                FirebaseCrashlytics.getInstance().recordException(e);

            }

        }

        // If building the slider fails, the exception is swallowed and the country request below
        // is skipped, so countries load only when the country row is tapped.
        try {
            RangeSeekBar<Integer> rangeSeekBar;
            rangeSeekBar = new RangeSeekBar<Integer>(minEdad, maxEdad, this);
            rangeSeekBar.setSelectedMinValue(minSelected);
            rangeSeekBar.setSelectedMaxValue(maxSelected);


            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    rango=true;
                    String max=maxValue+"";
                    // While dragging, any maximum of 65 or more is shown as 65+; the numbers
                    // themselves are stored unchanged for the next search.
                    if(maxValue>=65){
                        max="65+";
                    }

                    text_seek.setText(minValue + " - " +max+" "+getResources().getString(R.string.anios));
                    minSelected=minValue;
                    maxSelected=maxValue;
                }
            });

            String max=maxSelected+"";
            // The first label adds the plus only above 65, so a starting maximum of exactly 65
            // reads as plain 65.
            if(maxSelected>65){
                max="65+";
            }
            text_seek.setText(minSelected+" - "+max+" "+getResources().getString(R.string.anios));

            // add RangeSeekBar to pre-defined layout
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_seek);
            layout.addView(rangeSeekBar);
            // Province and city rows start hidden and become visible when provinces are requested
            // for a chosen or restored country.
            bloquearProvinciaYCiudad();

            // Requested on every open so the country row can restore its earlier choice.
            loadCountries();

        } catch (Exception e ){
        }
    }

    public void loadCountries()
    {
        // The Handler binds to the calling main thread and sends the country request after 300 ms;
        // the reply is handled in result under GET_COUNTRIES.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MRoute.callGetCountries(BusquedaActivity.this);
            }
        }, 300);
    }

    public void resetLocalizacion()
    {
        // Clears only this activity's place fields; the copies and indexes on AppMelsavo are left
        // as they are.
        paisSeleccionado = null;
        provinciaSeleccionada = null;
        ciudadSeleccionada = null;
    }

    public void bloquearProvinciaYCiudad()
    {
        // Hides the province and city rows and their labels without clearing the current
        // selections.
        this.rprovincia.setVisibility(View.GONE);
        this.rlocalidad.setVisibility(View.GONE);
        this.bprovincia.setVisibility(View.GONE);
        this.blocalidad.setVisibility(View.GONE);
        this.rlocalidad.setVisibility(View.GONE);
    }

    public void bloquearPais()
    {
        this.rpais.setVisibility(View.GONE);
        this.bpais.setVisibility(View.GONE);
    }

    public void bloquearLocalidad()
    {
        this.rlocalidad.setVisibility(View.GONE);
        this.blocalidad.setVisibility(View.GONE);
    }

    public void desbloquearLocalidad()
    {
        this.rlocalidad.setVisibility(View.VISIBLE);
        this.blocalidad.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the default action bar with a custom view whose options area is hidden; its back
     * image closes the activity without setting a result.
     */
    public void createActionBar(){
        this.getActionBar().setDisplayShowHomeEnabled(false);
        this.getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this );
        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        RelativeLayout loptions = (RelativeLayout) mCustomView.findViewById(R.id.loptions);
        loptions.setVisibility(View.GONE);
        this.titulo= (TextView)mCustomView.findViewById(R.id.titulo);
        this.titulo.setText(this.getString(R.string.busqueda));

        ImageView atras=(ImageView)mCustomView.findViewById(R.id.atras);
        atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.getActionBar().setCustomView(mCustomView);
        this.getActionBar().setDisplayShowCustomEnabled(true);
    }


    @Override
    public void result(Mresponse response) {
        // Each reply is routed by its operation key; every handler reads an outer object whose
        // result field is parsed again as a JSON object.
        if (response.getOperation().equals(Keys.QUICKSEARCH)) {
            try{

                JSONObject tmp=new JSONObject(response.getResult().toString());
                JSONObject tmp2=new JSONObject(tmp.getString("result"));
                JSONArray users = new JSONArray(tmp2.getString("users"));
                int total = Integer.parseInt(tmp2.getString("totalItems"));
                // People for whom procesarPersona returns null are skipped, so elements can be
                // shorter than users.
                ArrayList elements = new ArrayList<Persona>();
                for(int i=0; i < users.length(); i++){
                    JSONObject jSONObject = users.getJSONObject(i);
                    Persona persona = PersonaManager.getInstance().procesarPersona(jSONObject,false);
                    if(persona != null) {
                        String urlTxt = jSONObject.getString("profileUrl");
                        persona.setUrl(urlTxt);
                        elements.add(persona);
                    }
                }
                // With results, the list goes to PersonaListasManager and the caller gets code 100
                // with the totalItems count under totals.
                if(elements.size() == 0){
                    Utiles.showInformativeMessage(this.getString(R.string.nohayresultados), getToastServiceModel());

                } else {
                    PersonaListasManager.getInstance().SetElements(elements);

                    Intent intent = new Intent();
                    intent.putExtra("totals", total);
                    this.setResult(100, intent);
                    this.finish();
                }

            }catch(Exception e){
                // A malformed reply is treated as no results, and the place fields are cleared, so
                // the next search sends "in" as 99 unless a place is picked again.
                Utiles.showInformativeMessage(this.getString(R.string.nohayresultados), getToastServiceModel());
                resetLocalizacion();
            }

        } else if (response.getOperation().equals(Keys.GET_COUNTRIES)) {
            // Rebuilt from scratch on every reply, so en_elements and the stored indexes refer to
            // the order of this latest load.
            this.paisesActual=new ArrayList<Pais>();
            try{

                JSONObject tmp=new JSONObject(response.getResult().toString());
                JSONObject tmp2=new JSONObject(tmp.getString("result"));
                JSONObject items = tmp2.getJSONObject("items");

                // First entry means "any country"
                Pais pais = new Pais();
                pais.setCodigoIso("99");
                pais.setCodigoPais("99");
                pais.setNombrePais(this.getString(R.string.No_importa));
                paisesActual.add(pais);

                // Only object values become countries; any other value under items is skipped.
                Iterator<String> keys = items.keys();
                ArrayList<Pais> aux = new ArrayList<>();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    if ( items.get(key) instanceof JSONObject ) {

                        JSONObject mElement = items.getJSONObject(key);
                        Pais pais2 = new Pais(mElement);
                        aux.add(pais2);
                    }
                }

                // Only the entries after the fixed first one are sorted, using a collator at
                // primary strength, so case and accents do not affect the order in typical
                // locales.
                Collections.sort(aux, (pais1, pais2) -> {
                    Collator instance = Collator.getInstance(Locale.getDefault());
                    instance.setStrength(Collator.PRIMARY);
                    return instance.compare(pais1.getNombrePais(), pais2.getNombrePais());
                });

                paisesActual.addAll(aux);
                procesarPaises(paisesActual);

            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("Procesar Paises:"+e.toString());
                FirebaseCrashlytics.getInstance().log("BusquedaFragment - result - "+response.getOperation()+" - "+e.toString());
            }
        } else if (response.getOperation().equals(Keys.GET_PROVINCES)) {
            this.provinciasActual=new ArrayList<Provincia>();
            try{
                consultaProvincia=true;
                JSONObject tmp=new JSONObject(response.getResult().toString());
                JSONObject tmp2=new JSONObject(tmp.getString("result"));
                JSONObject itemsList=tmp2.getJSONObject("listProvinces");
                Iterator<String> keys = itemsList.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    if ( itemsList.get(key) instanceof JSONObject ) {
                        JSONObject mElement=itemsList.getJSONObject(key);
                        Provincia mprovincia = new Provincia(mElement);
                        this.provinciasActual.add(mprovincia);
                    }
                }
                // Sorted before procesarProvincias builds its arrays, so positions in
                // provinciasActual and provincia_elements agree.
                Collections.sort(this.provinciasActual, (provincia, provincia2) -> {
                    Collator instance = Collator.getInstance(Locale.getDefault());
                    instance.setStrength(Collator.PRIMARY);
                    return instance.compare(provincia.getNombreProvincia(), provincia2.getNombreProvincia());
                });

                procesarProvincias(provinciasActual);

            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("EXCEP:"+e.toString());
                FirebaseCrashlytics.getInstance().log("BusquedaFragment - result - "+response.getOperation()+" - "+e.toString());

            }
        } else if (response.getOperation().equals(Keys.GET_CITIES)) {
            this.ciudadesActual=new ArrayList<Ciudad>();
            try{
                JSONObject tmp=new JSONObject(response.getResult().toString());
                JSONObject tmp2=new JSONObject(tmp.getString("result"));
                JSONObject itemsList=tmp2.getJSONObject("listCities");
                Iterator<String> keys = itemsList.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    if ( itemsList.get(key) instanceof JSONObject ) {
                        JSONObject mElement=itemsList.getJSONObject(key);
                        Ciudad mciudad = new Ciudad(mElement);

                        this.ciudadesActual.add(mciudad);
                    }
                }
            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("EXCEP:"+e.toString());
                FirebaseCrashlytics.getInstance().log("BusquedaFragment - result - "+response.getOperation()+" - "+e.toString());

            }

            // The sort and procesarLocalidades run outside the try, so after a parse failure the
            // cities read so far are still shown, possibly none.
            Collections.sort(this.ciudadesActual, (ciudad, ciudad2) -> {
                Collator instance = Collator.getInstance(Locale.getDefault());
                instance.setStrength(Collator.PRIMARY);
                return instance.compare(ciudad.getNombre(), ciudad2.getNombre());
            });

            procesarLocalidades(this.ciudadesActual);

        }

    }

    private ToastServiceModel getToastServiceModel(){
        // Built fresh on each call from the layout's toast root view.
        return new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup)findViewById(R.id.toast_layout_root));
    }

    @Override
    public void onClick(View v) {
        // The busco and para rows open their dialogs at once because their lists come from
        // resources; the place rows may need a network load first.
        if(v==this.bbusco){
            this.showDialog(this.busco_elements,this.busco_selected,this.getResources().getString(R.string.busco),false,this.bbusco,this.n_busco_selected);
        } else if(v==this.bpara){
            this.showDialog(this.para_elements,this.para_selected,this.getResources().getString(R.string.para),true,this.bpara,this.n_para_selected);
        } else if(v==this.bpais){
            this.isCiudad = false;
            this.isProvincia = false;
            this.isPais = true;
            this.showDialog = false;

            // Countries are not loaded yet, so the dialog is flagged to open when procesarPaises
            // runs and the list is requested again.
            if( this.en_elements == null) {
                this.showDialog = true;
                loadCountries();
            } else {
                this.showDialog(this.en_elements,this.en_selected,this.getResources().getString(R.string.queesteen),false,this.bpais,this.n_en_selected);
            }
        } else if(v==this.bprovincia){


            this.isCiudad = false;
            this.isProvincia = true;
            this.isPais = false;
            this.showDialog = false;

            if (this.provincia_elements == null) {
                // With no list yet, obtenerProvinciasSync requests one and opens the dialog on
                // arrival; the id passed is empty, so the request relies on the country object
                // stored on AppMelsavo, and the position argument is not used there.
                this.obtenerProvinciasSync("", AppMelsavo.getInstance().getBusquedaPais(), true);
            } else {
                this.showDialog(this.provincia_elements,this.provincia_selected,this.getResources().getString(R.string.queesteen),false,this.bprovincia,this.n_provincia_selected);
            }
        }
        else if(v==this.blocalidad){
            this.isCiudad = true;
            this.isProvincia = false;
            this.isPais = false;
            this.showDialog = false;

            if (this.localidad_elements == null) {
                // obtenerLocalidadesSync ignores both arguments and takes the province code from
                // the province object stored on AppMelsavo.
                this.obtenerLocalidadesSync("", AppMelsavo.getInstance().getBusquedaProvincia());
            } else {
                this.showDialog(this.localidad_elements,this.localidad_selected,this.getResources().getString(R.string.queesteen),false,this.blocalidad,this.n_localidad_selected);
            }
        } else if(v==this.aceptar){
            this.callBusquedaRapida();
        }
    }

    /**
     * Shows the city row, forgets the chosen city and requests cities for the stored province;
     * setting showDialog makes procesarLocalidades open the dialog when the reply arrives.
     */
    public void obtenerLocalidadesSync(String id,int position){
        showDialog = true;

        this.desbloquearSeleccionandoProvincia();
        Map<String,Object> map=new HashMap<String, Object>();
        map.put("province", AppMelsavo.getInstance().getBoProvincia().getCodigo().toString());
        MRoute.callGetCitiesByProvinceID(this, map);
    }

    public void callBusquedaRapida(){
        // Sends the ids built by Utiles from the flags and id arrays; if either the busco or the
        // para value is empty, a missing-fields message is shown and nothing is sent or saved.
        String busco_select=Utiles.crearValor(this.busco_selected, this.busco_elements_int);
        String para_select=Utiles.crearValorMultipleIndexing(this.para_selected,this.para_elements_int);

        if(!busco_select.equals("")&&!para_select.equals("")){
            int esbusquedaRegional=0, i, j, seek=-1;
            String to="";
            // Example: para_selected {true, false, true} gives "0;2;", which becomes "0;2" once
            // the trailing semicolon is cut.
            for(j=0;j<this.para_selected.length;j++){
                if(this.para_selected[j]){
                    to+=j+";";
                }
            }
            if(to.length()>1){
                to=to.substring(0,to.length()-1);
            }
            // Only the first ticked busco position is saved; seek stays -1 if none is ticked.
            for(i=0;i<this.busco_selected.length;i++){
                if(this.busco_selected[i]){
                    seek=i;
                    break;
                }
            }
            Map<String,Object> types=new HashMap<String, Object>();
            types.put("age1",this.minSelected);
            types.put("age2",this.maxSelected);
            types.put("to", to);
            types.put("seek", seek);
            // Positions are saved so that loadContent can restore these choices the next time the
            // screen opens.
            AppMelsavo.getInstance().setLastSearch(types);

            Map<String,Object> map=new HashMap<String, Object>();
            map.put("seek", busco_select);
            map.put("age1",this.minSelected);
            map.put("age2",this.maxSelected);
            map.put("to", para_select);
            map.put("photo", 0);
            map.put("online", 0);
            // Each later check overwrites "in", so a city beats a province and a province beats a
            // country; for example, with a country and a province set, the province's full code is
            // sent.
            if(this.paisSeleccionado != null){
                map.put("in", this.paisSeleccionado.getCodigoPaisCompleto());
                AppMelsavo.getInstance().setBoPais(paisSeleccionado);
                esbusquedaRegional=1;
            }
            if(this.provinciaSeleccionada != null){
                map.put("in", this.provinciaSeleccionada.getCodigoCompleto());
                AppMelsavo.getInstance().setBoProvincia(provinciaSeleccionada);
                esbusquedaRegional=1;
            }
            if(this.ciudadSeleccionada != null){
                map.put("in", this.ciudadSeleccionada.getCodigo());
                AppMelsavo.getInstance().setBoCiudad(ciudadSeleccionada);

                esbusquedaRegional=1;
            }
            // No place chosen at all: 99 is sent as the "in" value.
            if(esbusquedaRegional == 0){
                map.put("in", 99);
            }


            map.put("page", 1);
            MRoute.callQuickSearch(BusquedaActivity.this, map);

        } else{
            Utiles.showInformativeMessage(this.getResources().getString(R.string.faltan_campos), getToastServiceModel());

        }
    }

    /**
     * The country stored on AppMelsavo takes priority, and the id argument is only used when
     * none is stored. Calling this first shows the province row and clears the province and city.
     */
    public void obtenerProvinciasSync(String id,int position,boolean showDialog){
        try{
            // Stored so procesarProvincias knows whether to open the dialog; any exception below
            // is swallowed, leaving the province row shown with its prompt.
            this.showDialog = showDialog;
            this.desbloquearSeleccionandoPais();

            if(AppMelsavo.getInstance().getBoPais() != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("country", AppMelsavo.getInstance().getBoPais().getCodigoPais());
                MRoute.callGetProvincesByCountryID(BusquedaActivity.this, map);
            }
            else{
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("country", id);
                MRoute.callGetProvincesByCountryID(BusquedaActivity.this, map);
            }


        }catch(Exception e){
        }
    }

    public void desbloquearSeleccionandoPais()
    {
        // Also called at the start of procesarProvincias, so every province reply wipes the
        // province and city before restoring them from stored indexes.
        this.bprovincia.setVisibility(View.VISIBLE);
        this.rprovincia.setVisibility(View.VISIBLE);
        this.provinciaSeleccionada = null;
        this.ciudadSeleccionada = null;

        this.bprovincia.setText(this.getResources().getString(R.string.seleccione_provincia));
        this.blocalidad.setVisibility(View.GONE);
        this.rlocalidad.setVisibility(View.GONE);
    }

    public String getIdByPais(int position)
    {
        // Returns the code at the same position as the country's label, so position must lie
        // within the loaded list.
        return en_elements_int[position].toString();
    }

    public void obtenerProvincias(String id, int position){
         this.desbloquearSeleccionandoPais();

        Map<String,Object> map=new HashMap<String, Object>();
        // An empty id means the code is looked up by list position; either way, the province row
        // is shown and the old province and city are cleared before the request.
        if(id.equals("")){
            map.put("country", getIdByPais(position));
        } else {
            map.put("country", id);
        }
        MRoute.callGetProvincesByCountryID(BusquedaActivity.this, map);
    }

    public void desbloquearSeleccionandoProvincia()
    {
        // Shows the city row with its prompt text and forgets the chosen city; the province is
        // kept.
        this.blocalidad.setVisibility(View.VISIBLE);
        this.rlocalidad.setVisibility(View.VISIBLE);
        this.ciudadSeleccionada = null;

        this.blocalidad.setText(this.getResources().getString(R.string.seleccione_ciudad));
    }

    public String getIdByProvincia(int position)
    {
        return provincia_elements_int[position].toString();
    }

    public void obtenerLocalidades(String id, int position){
        this.desbloquearSeleccionandoProvincia();
        // position must index provinciasActual, which shares the order of provincia_elements,
        // because the province is taken from that list before the request.
        this.provinciaSeleccionada = this.provinciasActual.get(position);
        Map<String,Object> map=new HashMap<String, Object>();

        if(id.equals("")){
            map.put("province", getIdByProvincia(position));
        } else {
            map.put("province", id);
        }

        MRoute.callGetCitiesByProvinceID(BusquedaActivity.this, map);

    }

    /**
     * One dialog for all lists: in multiple mode ticks update seleccion directly and cancelling
     * restores a snapshot; in single mode tapping an item applies it and closes the dialog.
     */
    public void showDialog(final CharSequence[] origen,final boolean[] seleccion,String ptitulo,final boolean isMultiple,final TextView destino,final int nDestino){

        AlertDialog.Builder builder = new AlertDialog.Builder(BusquedaActivity.this);
        builder.setTitle(ptitulo);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String concatenado="";
                // Labels are collected only when isMultiple is true; they are joined with a comma
                // and space, and the last separator is trimmed.
                for(int i=0; i< origen.length; i++){
                    if(seleccion[i]&&isMultiple){
                        concatenado+=origen[i]+", ";
                    }
                }
                if(concatenado.length()>2){
                    concatenado=concatenado.substring(0,concatenado.length()-2);
                }
                destino.setText(concatenado);
            }
        });

        if(isMultiple){
            // Snapshot taken before any tick, so backing out restores the earlier choices, while
            // OK keeps the new ones.
            final boolean[] copia = seleccion.clone();
            builder.setMultiChoiceItems(origen, seleccion, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    seleccion[which] = isChecked;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.arraycopy(copia, 0, seleccion, 0, copia.length);
                }
            });
        } else{
            // getSelected gives the first ticked position, or -1 for no preselected item.
            builder.setSingleChoiceItems(origen,this.getSelected(seleccion),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Single choice: every flag is cleared, then only the tapped one is set.
                    resetSeleccionados(seleccion);
                    seleccion[which] = true;
                    String concatenado=origen[which]+", ";

                    if(concatenado.length()>2){
                        concatenado=concatenado.substring(0,concatenado.length()-2);
                    }

                    if (isPais) {
                        AppMelsavo.getInstance().setBusquedaPais(which);
                        AppMelsavo.getInstance().setBusquedaProvincia(-1);
                        AppMelsavo.getInstance().setBusquedaLocalidad(-1);
                        AppMelsavo.getInstance().setBoCiudad(null);
                        AppMelsavo.getInstance().setBoProvincia(null);

                        // Positions 0 to 3 skip the province step, so the rows are hidden and any
                        // province or city is dropped; any later position fetches provinces for
                        // that country.
                        if(which >=0 && which < 4) {
                            bloquearProvinciaYCiudad();
                            // The size check guards against positions past the loaded list; in
                            // that case paisSeleccionado keeps its previous value.
                            if(paisesActual != null && paisesActual.size() > which)
                                paisSeleccionado = paisesActual.get(which);
                            provinciaSeleccionada = null;
                            ciudadSeleccionada = null;

                            AppMelsavo.getInstance().setBusquedaProvincia(-1);
                            AppMelsavo.getInstance().setBusquedaLocalidad(-1);
                        }
                        else {
                            if(paisesActual != null && paisesActual.size() > which)
                                paisSeleccionado = paisesActual.get(which);
                            obtenerProvincias("", which);
                        }

                        // Stored so a later visit can restore the country and look up its
                        // provinces.
                        AppMelsavo.getInstance().setBoPais(paisSeleccionado);
                        // Cleared so the next dialog runs country logic only if onClick sets the
                        // flag again.
                        isPais = false;

                    } else if (isProvincia) {

                        AppMelsavo.getInstance().setBusquedaProvincia(which);
                        AppMelsavo.getInstance().setBusquedaLocalidad(-1);
                        AppMelsavo.getInstance().setBoCiudad(null);

                        try {
                            // An out-of-range position throws here and is swallowed, which leaves
                            // isProvincia set and the stored province unchanged.
                            provinciaSeleccionada = provinciasActual.get(which);
                            obtenerLocalidades("", which);
                            AppMelsavo.getInstance().setBoProvincia(provinciaSeleccionada);

                            isProvincia = false;
                        } catch(Exception e ){}

                    } else if (isCiudad) {

                        if(which != -1) {
                            AppMelsavo.getInstance().setBusquedaLocalidad(which);
                            // which indexes ciudadesActual, whose order matches localidad_elements
                            // because both come from the same sorted list.
                            ciudadSeleccionada = ciudadesActual.get(which);
                            AppMelsavo.getInstance().setBoCiudad(ciudadSeleccionada);
                        }
                        isCiudad = false;
                    }

                    destino.setText(concatenado);
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Returns the first true position, or -1 when none is set; single-choice dialogs use it as
     * their preselected item.
     */
    public int getSelected(boolean[] selected){
        int i=0;
        for(i=0;i<selected.length;i++){
            if(selected[i]){
                return i;
            }
        }
        return -1;
    }
    /**
     * Clears the flags in place, so the array the caller holds is changed.
     */
    public void resetSeleccionados(boolean[] selected){
        int i=0;
        for(i=0;i<selected.length;i++){
            selected[i]=false;
        }
    }

    /**
     * Three ways to choose the first country: a saved country is reselected by its index on
     * AppMelsavo, otherwise inCountry is matched on the full country code, otherwise entry 0 is
     * chosen and the province and city indexes are reset.
     */
    public void procesarPaises(ArrayList<Pais> elements){
            this.en_elements=new CharSequence[elements.size()];
            this.en_elements_int=new CharSequence[elements.size()];

            for(int i=0;i<elements.size();i++){
                this.en_elements[i]=elements.get(i).getNombrePais();
                this.en_elements_int[i]=elements.get(i).getCodigoPais();
            }
            this.en_selected=new boolean[this.en_elements.length];
            if(paisSeleccionado != null) {
                // Relies on the stored index still pointing into this freshly sorted list; the
                // object taken from the list replaces the one restored from AppMelsavo.
                en_selected[AppMelsavo.getInstance().getBusquedaPais()] = true;
                paisSeleccionado = paisesActual.get(AppMelsavo.getInstance().getBusquedaPais());
                bpais.setText(paisSeleccionado.getNombrePais());
                Log.e("PAIS SELECCIONADO PREVIAMENTE: " + AppMelsavo.getInstance().getBusquedaPais());

                // Stored indexes 99 and 0 to 3 keep the province and city rows hidden, just as the
                // country dialog does for positions below 4; any other index requests provinces
                // for that country.
                if(AppMelsavo.getInstance().getBusquedaPais() != 99
                        && AppMelsavo.getInstance().getBusquedaPais() != 0
                        && AppMelsavo.getInstance().getBusquedaPais() != 1
                        && AppMelsavo.getInstance().getBusquedaPais() != 2
                        && AppMelsavo.getInstance().getBusquedaPais() != 3){
                    this.desbloquearSeleccionandoProvincia();
                    obtenerProvincias(paisSeleccionado.getCodigoPais(),0);
                }
                else
                    bloquearProvinciaYCiudad();
            } else  if (!sCountry.isEmpty()){
                boolean found = false;
                int i;
                // On a match, i keeps the found position after the break, so the same index is
                // saved on AppMelsavo and passed on for the province request.
                for (i=0;i<paisesActual.size();i++){
                    if (paisesActual.get(i).getCodigoPaisCompleto().equals(sCountry)) {
                        found = true;
                        en_selected[i]=true;
                        paisSeleccionado = paisesActual.get(i);
                        bpais.setText(paisSeleccionado.getNombrePais());
                        AppMelsavo.getInstance().setBusquedaPais(i);
                        break;
                    }
                }
                if (found){
                    this.desbloquearSeleccionandoProvincia();
                    obtenerProvincias(paisSeleccionado.getCodigoPais(),i);
                }
            } else {
                // No saved or passed country: entry 0 is selected and labelled with the No_importa
                // string.
                try {
                    en_selected[0] = true;
                    paisSeleccionado = paisesActual.get(0);
                    bpais.setText(this.getString(R.string.No_importa));
                    resetLocalizacionNivel2();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().log("BusquedaFragment - procesarPaises - "+e.toString());
                    Log.e(">"+e.toString());
                }

            }

           // A tap made before the list loaded opens the dialog now; the flag is then cleared so
           // later reloads do not reopen it.
           if(showDialog) {
               this.showDialog(en_elements, en_selected, getResources().getString(R.string.queesteen), false, bpais, n_en_selected);
               showDialog = false;
           }
    }

    /**
     * Restores a province either by the index stored on AppMelsavo or by matching sProvince on the
     * full code, then requests that province's cities; with neither, no province is selected.
     */
    public void procesarProvincias(ArrayList<Provincia> elements){
        this.provincia_elements=new CharSequence[elements.size()];
        this.provincia_elements_int=new CharSequence[elements.size()];

        for(int i=0;i<elements.size();i++){
            this.provincia_elements[i]=elements.get(i).getNombreProvincia();
            this.provincia_elements_int[i]=elements.get(i).getCodigo();
        }
        this.provincia_selected=new boolean[this.provincia_elements.length];

        // Clears provinciaSeleccionada and ciudadSeleccionada and resets the label, so any restore
        // below starts from an empty choice.
        this.desbloquearSeleccionandoPais();

        boolean found = false;
        int i = 0;

        if (AppMelsavo.getInstance().getBusquedaProvincia() > -1) {
            this.provincia_selected[AppMelsavo.getInstance().getBusquedaProvincia()] = true;
            provinciaSeleccionada = elements.get(AppMelsavo.getInstance().getBusquedaProvincia());
            bprovincia.setText(provinciaSeleccionada.getNombreProvincia());
            // Cities are requested before desbloquearSeleccionandoProvincia runs, and that call
            // clears ciudadSeleccionada again; procesarLocalidades restores the city from the
            // stored index when the reply arrives.
            obtenerLocalidades(provinciaSeleccionada.getCodigo(), AppMelsavo.getInstance().getBusquedaProvincia());
            this.desbloquearSeleccionandoProvincia();
        }
        else {
            for (i=0;i<elements.size();i++){
                if (elements.get(i).getCodigoCompleto().equals(sProvince)) {
                    found = true;
                    provincia_selected[i] = true;
                    provinciaSeleccionada = elements.get(i);
                    bprovincia.setText(provinciaSeleccionada.getNombreProvincia());
                    AppMelsavo.getInstance().setBusquedaProvincia(i);
                    break;
                }
            }
        }
        // found can be true only after an sProvince match, and i then holds the matched position.
        if (found) {
            this.desbloquearSeleccionandoProvincia();
            obtenerLocalidades(provinciaSeleccionada.getCodigo(), i);
        }

        if(showDialog) {
            this.showDialog(this.provincia_elements, this.provincia_selected, this.getResources().getString(R.string.queesteen), false, this.bprovincia, this.n_provincia_selected);
            showDialog = false;
        }

    }

    /**
     * A stored city index wins over inCity, which is matched on the plain city code; any failure,
     * such as a stored index beyond the list, is logged and skips the pending dialog.
     */
    public void procesarLocalidades(ArrayList<Ciudad> elements){
        try {
            this.localidad_elements = new CharSequence[elements.size()];
            this.localidad_elements_int = new CharSequence[elements.size()];

            for (int j = 0; j < elements.size(); j++) {
                this.localidad_elements[j] = elements.get(j).getNombre();
                this.localidad_elements_int[j] = elements.get(j).getCodigo();

            }

            this.localidad_selected = new boolean[this.localidad_elements.length];
            int i = 0;

            if (AppMelsavo.getInstance().getBusquedaLocalidad() > -1) {
                localidad_selected[AppMelsavo.getInstance().getBusquedaLocalidad()] = true;

                ciudadSeleccionada = elements.get(AppMelsavo.getInstance().getBusquedaLocalidad());
                blocalidad.setText(ciudadSeleccionada.getNombre());
            }
            else if(!sCity.isEmpty()){
                for (i=0;i<elements.size();i++){
                    if (elements.get(i).getCodigo().equals(sCity)) {
                        localidad_selected[i] = true;
                        ciudadSeleccionada = elements.get(i);
                        blocalidad.setText(ciudadSeleccionada.getNombre());
                        AppMelsavo.getInstance().setBusquedaLocalidad(i);
                        break;
                    }
                }
            }

            if(showDialog) {
                this.showDialog(this.localidad_elements, this.localidad_selected, this.getResources().getString(R.string.queesteen), false, this.blocalidad, this.n_localidad_selected);
                showDialog = false;
            }
        }catch(Exception e){
            Log.e(">>>> "+e.toString());
        }
    }

    /**
     * Clears the province and city both on screen and in the stored indexes on AppMelsavo.
     */
    public void resetLocalizacionNivel2()
    {
        // Row visibility and label text are not touched here; only these fields and the stored
        // indexes on AppMelsavo are reset.
        provinciaSeleccionada = null;
        ciudadSeleccionada = null;

        AppMelsavo.getInstance().setBusquedaProvincia(-1);
        AppMelsavo.getInstance().setBusquedaLocalidad(-1);
    }
}
