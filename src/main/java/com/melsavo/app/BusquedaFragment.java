/*
 * Drives a quick-search screen. It collects what the user seeks and for what, an age range, photo
 * and online flags, a country/province/city location and optional advanced filters, then sends
 * them through MRoute.callQuickSearch and passes the parsed people on to the activity's list.
 * Location pickers load lazily: a click or the restore path asks MRoute for countries, provinces
 * or cities, the answer arrives in result(), and
 * procesarPaises/procesarProvincias/procesarLocalidades rebuild parallel label and code arrays,
 * restore the saved choice and open the picker when showDialog is set. Choices persist in the
 * AppMelsavo singleton as list positions plus objects, so list order matters: fixed entries sit at
 * positions 0–3, ahead of the sorted real ones. Advanced filters live in hashValues by section,
 * are edited in a separate screen started for result, and are counted per group and shown as
 * removable chips.
 */
package com.melsavo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.github.library.bubbleview.BubbleTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.Pastilla;
import com.melsavo.app.componentes.RangeSeekBar;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaListasManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Ciudad;
import com.melsavo.app.modelos.Info;
import com.melsavo.app.modelos.Pais;
import com.melsavo.app.modelos.Provincia;
import com.melsavo.app.modelos.SearchItem;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.tags.FlowLayout;
import com.melsavo.app.utiles.BasicNameValuePair;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every control in the layout and as the MDelegate that receives
 * every MRoute response, so onClick and result are the two entry points for user and network
 * events.
 */
public class BusquedaFragment extends Fragment implements View.OnClickListener, MDelegate {

	
	
	private boolean loadedOnce = false;
	private View view;
	/**
	 * Labels for the seek and to pickers, read from string-array resources. busco_elements_int and
	 * para_elements_int hold the matching ids at the same index, and busco_selected/para_selected
	 * flag the chosen index.
	 */
	private CharSequence[] busco_elements, para_elements;
	private int[] busco_elements_int, para_elements_int;
	
	/**
	 * Country names and codes that procesarPaises builds at the same positions as paisesActual, so
	 * one picker index serves all three. en_elements stays null until the first country list
	 * arrives, and onClick uses that to decide whether to fetch first.
	 */
	private CharSequence[] en_elements, en_elements_int;
	private boolean[] en_selected;
	private int n_busco_selected = -1, n_en_selected = -1, n_para_selected = -1, n_provincia_selected = -1,
			n_localidad_selected = -1;

	/**
	 * Province names and codes parallel to provinciasActual. They are null until a province list
	 * is processed, which makes the province click fetch before it opens the picker.
	 */
	private CharSequence[] provincia_elements, provincia_elements_int;
	private boolean[] provincia_selected;

	/**
	 * City names and codes parallel to ciudadesActual, rebuilt on each GET_CITIES answer. Null
	 * means the city click must fetch first.
	 */
	private CharSequence[] localidad_elements, localidad_elements_int;
	private boolean[] localidad_selected;

	private boolean[] busco_selected, para_selected;
	
	private TextView bbusco, bpara, bpais, bprovincia, blocalidad;
	private RelativeLayout rpais, rprovincia, rlocalidad;

	private LinearLayout lconfoto, lonline;
	
	private CheckBox check_confoto,check_online;
	
	private Pais paisSeleccionado;
	private Provincia provinciaSeleccionada;
	private Ciudad ciudadSeleccionada;

	/**
	 * minEdad/maxEdad are the values actually sent and start as the bar's bounds.
	 * minSelected/maxSelected only give the initial thumb positions and label.
	 */
	private int maxEdad,minEdad,maxSelected,minSelected;

	/**
	 * Working lists behind the pickers, each replaced when its response arrives. Their indexes
	 * line up with the label arrays and with the positions saved in AppMelsavo.
	 */
	private ArrayList<Pais> paisesActual = new ArrayList<Pais>();
	private ArrayList<Provincia> provinciasActual = new ArrayList<Provincia>();
	private ArrayList<Ciudad> ciudadesActual = new ArrayList<Ciudad>();
	/**
	 * Set when a picker was asked for before its data existed. The matching procesar method then
	 * opens the picker and clears the flag.
	 */
	private boolean showDialog = false;
	/**
	 * onClick sets one of isPais, isProvincia and isCiudad and clears the other two. The
	 * single-choice handler in showDialog reads them to decide what the chosen position means.
	 */
	private boolean isPais;
	private boolean isProvincia;
	private boolean isCiudad;
	private TextView text_seek;
	
	/**
	 * The getWhere() value that limits searching to the user's own country. It switches the
	 * location UI to province-first mode, with four fixed entries put ahead of the province list.
	 */
	private final static int SOLO_MI_PAIS = 1;

	private Button continuar;
	private Info info;

	/**
	 * Group ids of the advanced-filter categories. They are sent as the "tipo" extra to the filter
	 * screen and matched against a chip's getGrupo() when a chip is removed or edited.
	 */
	public static final int FISICA = 1,DESCRIPCION = 2, AREAPROF = 3, PERSONAL= 4,HABITOS = 5,PERSONALIDAD  = 6,
INTERESES = 7, DEPORTES = 8;
	/**
	 * Becomes true on the first change of the age bar. Until then, callBusquedaRapida takes the
	 * ages from stored values instead of from minEdad/maxEdad.
	 */
	private boolean rango;
	
	/**
	 * Advanced filters by section key; every SearchItem with getCheck()==1 is an active filter.
	 * The map is passed to the filter screen, stored in AppMelsavo after each search, and walked
	 * to build chips, counters and request pairs.
	 */
	private HashMap<Integer, ArrayList<SearchItem>> hashValues = new HashMap<Integer, ArrayList<SearchItem>>();
	private LinearLayout rintereses,rfisica,rdeportes,rdescripcion,rareaprof,rpersonal,rhabitos,rpersonalidad;
	private TextView contador_intereses,contador_fisica,contador_deportes,contador_descripcion,
contador_area,contador_personal,contador_habitos,contador_personalidad;
	/**
	 * Checked-item counts per group. reloadCounterFromFilter recomputes them from hashValues, and
	 * clickOnCerrar2 lowers them by one per removed chip. Their sum sizes the pair list in
	 * prepareAdvancedSearch.
	 */
	private int valueIntereses=0,valueFisica=0,valueDeportes=0,valueDescripcion=0,valueArea=0,valuePersonal=0,
valueHabitos=0,valuePersonalidad=0;
	private ListenerDialog listenerDialog = new ListenerDialog();
	private FlowLayout lchips;
	/**
	 * True while the more-criteria dialog is open. reloadCounterFromFilter then redraws chips in
	 * the dialog's lchips instead of the screen's linearChipsPrincipal.
	 */
	private boolean isDialogVisible = false;
	private FlowLayout linearChipsPrincipal;
	/**
	 * The chip last tapped for removal or editing. Its getIdFragment() is sent as "subtipo" when a
	 * filter form opens, and loadForms then clears it.
	 */
	private Pastilla pastillaSelected = null;
	private Dialog dialog;
	private TextView mascriterios, mascriteriosinfo;
	private int tipoAfiltrar=0;
	private BubbleTextView tooltipAyuda;
	/**
	 * Tracks the help bubble, so one tap on mascriteriosinfo or on the bubble shows it and the
	 * next tap hides it.
	 */
	private boolean tooltipVisible;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// loadedOnce becomes true the first time the fragment is both visible and reported visible
		// to the user. Later calls leave it true.
		if (isVisible() && isVisibleToUser) {
			if (!loadedOnce) {
				loadedOnce = true;
			}
		}
	}
	
	//Creo un contructor que me genera un objeto con el valor de cadena pasado por parámetros
	public static BusquedaFragment newInstance(String cadena){
		// The string is stored under the "texto" argument key before the fragment is attached, so
		// it travels with the arguments bundle when the fragment is recreated.
		BusquedaFragment usernameFragment = new BusquedaFragment();
		Bundle args = new Bundle();
		args.putString("texto",cadena);
		usernameFragment.setArguments(args);
		return usernameFragment;
	}
		
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		view = inflater.inflate(R.layout.fragment_busqueda, container, false);
		

		bbusco = (TextView) view.findViewById(R.id.bbusco);
		continuar = (Button) view.findViewById(R.id.continuar);

		text_seek = (TextView) view.findViewById(R.id.text_seek);
		

		bpara = (TextView) view.findViewById(R.id.bpara);
		bpais = (TextView) view.findViewById(R.id.pais);
		rpais = (RelativeLayout) view.findViewById(R.id.rpais);
		rprovincia = (RelativeLayout) view.findViewById(R.id.rprovincia);
		rlocalidad = (RelativeLayout) view.findViewById(R.id.rlocalidad);
		
		bprovincia = (TextView) view.findViewById(R.id.provincia);
		blocalidad = (TextView) view.findViewById(R.id.localidad);
		
		lconfoto = (LinearLayout) view.findViewById(R.id.l_confoto);
		lonline= (LinearLayout) view.findViewById(R.id.l_online);
		
		check_confoto= (CheckBox) view.findViewById(R.id.check_confoto);
		check_online= (CheckBox) view.findViewById(R.id.check_online);
		
		linearChipsPrincipal = (FlowLayout) view.findViewById(R.id.linearChipsPrincipal);
		
		bbusco.setOnClickListener(this);
		continuar.setOnClickListener(this);
		bpara.setOnClickListener(this);
		bpais.setOnClickListener(this);
		bprovincia.setOnClickListener(this);
		blocalidad.setOnClickListener(this);
		lconfoto.setOnClickListener(this);
		lonline.setOnClickListener(this);
		check_confoto.setOnClickListener(this);
		check_online.setOnClickListener(this);

		// The label and id arrays must have equal lengths, since index i in one is read as index i
		// in the other.
		busco_elements = getResources().getStringArray(R.array.tipo_busco_busqueda);
		para_elements = getResources().getStringArray(R.array.tipo_para);

		busco_elements_int = getResources().getIntArray(R.array.tipo_busco_busqueda_id);
		para_elements_int = getResources().getIntArray(R.array.tipo_para_id);

		// Fresh flags, all false, so nothing counts as chosen unless info or AppMelsavo names a
		// known id below.
		busco_selected = new boolean[busco_elements.length];
		para_selected = new boolean[para_elements.length];

		this.info = AppMelsavo.getInstance().getInfo();
		minEdad = 18; //mínimo permitido > mínimo usuario
		// These are the bounds given to the seek bar. The bar listener later raises maxEdad to 99
		// once the top thumb reaches 65.
		maxEdad = 65;

		try{
			FirebaseCrashlytics.getInstance().log("BUSQUEDA: info: " + this.info);
		}catch(Exception e){
			FirebaseCrashlytics.getInstance().log("BUSQUEDA: info: NULL");
		}
		
		// Order matters here: info gives the first ages and choices, then the stored AppMelsavo
		// values below overwrite them when set, so a previous search wins over the account
		// defaults.
		if(info!=null){
			try{
				minSelected = info.getQuick_search_min_age();
			}catch(Exception e){}
			try{
				// The upper age is clamped to the bar's top: an info maximum of 70 becomes 65,
				// while 40 stays 40.
				if(info.getQuick_search_max_age()<65){
					maxSelected = info.getQuick_search_max_age();
				}else{
					maxSelected = 65;
				}
			}catch(Exception e){}
			// A linear match of the stored id against the id array; the label shows the text at
			// the same index. With no match the flags stay false and the label keeps its layout
			// text.
			for(int i=0;i<busco_elements_int.length;i++){
				if(busco_elements_int[i]==info.getQuick_search_looking()) {
					busco_selected[i] = true;
					bbusco.setText(busco_elements[i] + "");
				}
			}
			for(int i=0;i<para_elements_int.length;i++){
				if(para_elements_int[i]==info.getQuick_search_to()){
					para_selected[i]=true;
					bpara.setText(para_elements[i]+"");
				}
			}
		}
		
		// -1 means no earlier choice. Any other value is an id, matched the same way as above.
		if(AppMelsavo.getInstance().getBusco()>-1){
			for(int i=0;i<busco_elements_int.length;i++){
				if(busco_elements_int[i]==AppMelsavo.getInstance().getBusco()){
					busco_selected[i]=true;
					bbusco.setText(busco_elements[i]+"");
				}
			}
		}
		
		if(AppMelsavo.getInstance().getPara()>-1){
			for(int i=0;i<para_elements_int.length;i++){
				if(para_elements_int[i]==AppMelsavo.getInstance().getPara()){
					para_selected[i]=true;
					bpara.setText(para_elements[i]+"");
				}
			}
		}
		
		// Obtiene los valores de min y max edad si estan definidos en quickSearch
		if (AppMelsavo.getInstance().getMinEdad() > 0)
			minSelected = AppMelsavo.getInstance().getMinEdad();
		if (AppMelsavo.getInstance().getMaxEdad() > 0)
			maxSelected = AppMelsavo.getInstance().getMaxEdad();
		
		// Both selected and checked are restored, because onClick toggles on isSelected() while
		// callBusquedaRapida reads isChecked().
		if(AppMelsavo.getInstance().getFoto()==1){
			check_confoto.setSelected(true);
			check_confoto.setChecked(true);
			lconfoto.setBackgroundResource(R.drawable.borde_redondeado_azul);
		}
		
		if(AppMelsavo.getInstance().getOnline()==1){
			check_online.setSelected(true);
			check_online.setChecked(true);
			lonline.setBackgroundResource(R.drawable.borde_redondeado_azul);
		}
	
		
		
		// Standard initialization

		final RangeSeekBar seekBar = new RangeSeekBar<Integer>( minEdad, maxEdad , requireContext());

		// The bar spans 18–65, and the thumbs start at the restored ages.
		seekBar. setSelectedMinValue(minSelected);
		seekBar.setSelectedMaxValue(maxSelected);
		
		// The listener writes the ages to be sent directly. A top thumb at 65 or above sends 99
		// and shows "65+": dragging to 25 and 65 gives minEdad 25, maxEdad 99 and a label of "25 -
		// 65+" followed by the years string.
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue) {
						rango=true;
						minEdad = minValue;
						maxEdad = maxValue;
						
						String mx = maxValue+"";
						
						if(maxValue>=65){
							maxEdad = 99;
							mx="65+";
						}
						
						text_seek.setText(minValue+" - "+mx+" "+getResources().getString(R.string.anios));

					}
				});
		
		
		// The initial label follows the same "65+" rule. After a previous search stored 99,
		// maxSelected is 99 and the label shows "65+".
		String mx = maxSelected+"";		
		if(maxSelected>=65){
			mx="65+";
		}
		
		text_seek.setText(minSelected+" - "+mx+" "+getResources().getString(R.string.anios));
		
		// Add to layout
		ViewGroup layout = (ViewGroup) view.findViewById(R.id.layout_seek);
		// The bar is built in code and added to layout_seek, after any children that layout
		// already has.
		layout.addView(seekBar);

		// Without a logged-in user, the activity is asked for authentication. The location,
		// more-criteria and saved-filter setup below is then skipped, and mascriterios and
		// tooltipAyuda get no listeners.
		if(AppMelsavo.getInstance().getUsuario()==null){
          // The cast throws ClassCastException if the host activity is not a MainActivity.
          if (isAdded()) ((MainActivity) getActivity()).requestAuth();
		}else{
			// getWhere()==SOLO_MI_PAIS means searching only in the user's own country, so the country
			// selector is hidden.
			if (AppMelsavo.getInstance().getUsuario().getWhere() == SOLO_MI_PAIS) {

				// With the country picker hidden, only province and city remain, based on the
				// user's own country.
				bloquearPais();

				checkProvinciaLocalidadMiPais();

			} else {

				// -1 means no country is saved: all levels are reset, province and city are
				// hidden, and the list is fetched. procesarPaises will then default to its first
				// entry.
				if(AppMelsavo.getInstance().getBusquedaPais()==-1){

					resetLocalizacion();
					bloquearProvinciaYCiudad();
					loadCountries();

				}else{
					// A position is saved, so the stored Pais object gives the label without
					// waiting for the country list. Province and city are restored next.
					paisSeleccionado = AppMelsavo.getInstance().getBoPais();
					if(paisSeleccionado!=null)
						bpais.setText(paisSeleccionado.getNombrePais());

					checkProvinciaLocalidadMundo();
				}
			}

			mascriterios = (TextView) view.findViewById(R.id.mascriterios);
			mascriterios.setOnClickListener(this);
			mascriteriosinfo =  (TextView) view.findViewById(R.id.mascriteriosinfo);
			mascriteriosinfo.setOnClickListener(this);
			tooltipAyuda = (BubbleTextView) view.findViewById(R.id.tooltip_ayuda);
			tooltipAyuda.setOnClickListener(this);

			// Restores the filters of the last search and draws them as chips on the main screen.
			if(AppMelsavo.getInstance().getLastSearchAdvancedMap()!=null){
				hashValues = AppMelsavo.getInstance().getLastSearchAdvancedMap();
				createItems(linearChipsPrincipal);
			}

		}
		
		// Reports the screen name through notifyGAScreen each time the view is created.
		AppMelsavo.getInstance().notifyGAScreen("BUSQUEDA");
		
		return view;			    
	} 
	
	
	@Override	
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		// The title is set once the view exists. Hosts other than MainActivity leave the action
		// bar unchanged.
		super.onViewCreated(view, savedInstanceState);
		
		// Modifica el texto del action bar.
		
		if (getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).modifyActionBar(getString(R.string.busqueda), View.GONE);
		
		
	}
	
	
	
	/**
	 * Restores province and city for searching beyond the user's country, using the stored objects
	 * for labels and fields without waiting for lists. With no saved province, provinces are
	 * fetched only for a real country position. Positions 0–3 are the fixed entries GET_COUNTRIES
	 * puts first, and 99 is treated the same way, so those hide province and city.
	 */
	public void checkProvinciaLocalidadMundo(){
		if (AppMelsavo.getInstance().getBusquedaProvincia() != -1) {
			Provincia bop = AppMelsavo.getInstance().getBoProvincia();
			if (bop != null) {
				bprovincia.setText(bop.getNombreProvincia());
				provinciaSeleccionada = bop;
			}

			// A saved city position with a null Ciudad object leaves the city label unchanged.
			if (AppMelsavo.getInstance().getBusquedaLocalidad() != -1) {
				if (AppMelsavo.getInstance().getBoCiudad() != null) {

					blocalidad.setText(AppMelsavo.getInstance()
							.getBoCiudad().getNombre());
					ciudadSeleccionada = AppMelsavo.getInstance()
							.getBoCiudad();
				}

			}

		} else {

			if (AppMelsavo.getInstance().getBusquedaPais() != 99 && AppMelsavo.getInstance().getBusquedaPais() != 0
					&& AppMelsavo.getInstance().getBusquedaPais() != 1
					&& AppMelsavo.getInstance().getBusquedaPais() != 2
					&& AppMelsavo.getInstance().getBusquedaPais() != 3) {

				desbloquearSeleccionandoProvincia();

				// isFromDialog is false because the list is loaded to restore state, not to open
				// the picker.
				obtenerProvinciasSync("", AppMelsavo.getInstance().getBusquedaPais(), false);

			} else {
				bloquearProvinciaYCiudad();
			}

		}
	}
	
	/**
	 * Restores province and city when the user searches only in their own country. There the
	 * province list starts with four fixed entries at positions 0–3, so a saved position in that
	 * range hides the city row. With nothing saved, the provinces of the user's country are
	 * requested and procesarProvincias picks the first entry.
	 */
	public void checkProvinciaLocalidadMiPais(){
		
		if (AppMelsavo.getInstance().getBusquedaProvincia() != -1) {
			// "-" is shown when a province position is saved but its Provincia object is not.
			String nombrePais="-";
			
			if(AppMelsavo.getInstance().getBoProvincia()!=null)
				nombrePais=AppMelsavo.getInstance().getBoProvincia().getNombreProvincia();

			
			bprovincia.setText(nombrePais);
			provinciaSeleccionada = AppMelsavo.getInstance()
					.getBoProvincia();
			if (AppMelsavo.getInstance().getBusquedaLocalidad() != -1) {
				// Any position of the city list is a real city (the fixed entries are the
				// province list's). This branch reads getBoCiudad without a null check.
				blocalidad.setText(AppMelsavo.getInstance()
						.getBoCiudad().getNombre());
				ciudadSeleccionada = AppMelsavo.getInstance()
						.getBoCiudad();
			} else {

				if (AppMelsavo.getInstance().getBusquedaProvincia() > -1
						&& AppMelsavo.getInstance().getBusquedaProvincia() <= 3) {
					bloquearLocalidad();
				}
			}
		} else {

			// A country_id of -1 means the user has no known country, so nothing is requested.
			if (AppMelsavo.getInstance().getUsuario().getCountry_id() != -1)
				obtenerProvincias(""+AppMelsavo.getInstance().getUsuario().getCountry_id(), 0);

		}
		
		
		
	}
	
	
	/**
	 * Clears every location level, both in this fragment and in AppMelsavo. It runs when no
	 * country is saved and when a quick search fails.
	 */
	public void resetLocalizacion(){
		
		paisSeleccionado = null;
		provinciaSeleccionada = null;
		ciudadSeleccionada = null;
		AppMelsavo.getInstance().setBusquedaPais(-1);
		AppMelsavo.getInstance().setBusquedaProvincia(-1);
		AppMelsavo.getInstance().setBusquedaLocalidad(-1);
	
	}
	
	/**
	 * Clears province and city but keeps the country. It runs when the country list falls back to
	 * its first entry.
	 */
	public void resetLocalizacionNivel2(){
		
		provinciaSeleccionada = null;
		ciudadSeleccionada = null;
		
		AppMelsavo.getInstance().setBusquedaProvincia(-1);
		AppMelsavo.getInstance().setBusquedaLocalidad(-1);
	
	}
	
	

	private static final long DELAY = 300;
	public void loadCountries() {

		// new Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread such as the UI thread. The answer comes back through result() as
		// Keys.GET_COUNTRIES.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MRoute.callGetCountries(BusquedaFragment.this, getActivity());
			}
		}, DELAY);
	}

	@Override
	public void onClick(View arg0) {
		// Every control shares this handler, and the identity of the clicked view picks the
		// branch.
		if (arg0 == bbusco) {
			this.showDialog(busco_elements, busco_selected,
				    getResources().getString(R.string.busco), false,
					bbusco,n_busco_selected);
		} else if (arg0 == bpara) {
			this.showDialog(para_elements, para_selected, getResources()
					.getString(R.string.para), false,bpara,n_para_selected);
		} else if (arg0 == bpais) {
			// The country picker is marked active before any async fetch, so the single-choice
			// handler reads positions as countries.
			isCiudad=false;
			isProvincia=false;
			isPais = true;
			showDialog = false;
			// On first use the list is fetched with showDialog set, so procesarPaises opens the
			// picker once the list is parsed.
			if (en_elements == null) {
				showDialog = true;
				loadCountries();
			} else {
				this.showDialog(en_elements,  en_selected, getResources()
						.getString(R.string.queesteen), false,bpais,n_en_selected);
			}

		} else if (arg0 == bprovincia) {
			isCiudad=false;
			isProvincia = true;
			isPais = false;
			showDialog = false;
			// With no province list yet, it is fetched with isFromDialog true. In own-country mode
			// the user's country id is the code; otherwise obtenerProvinciasSync prefers the
			// stored Pais code and uses the empty code only when none is stored.
			if (provincia_elements == null) {

				if (AppMelsavo.getInstance().getUsuario().getWhere() == SOLO_MI_PAIS) {
					obtenerProvinciasSync("" + AppMelsavo.getInstance()
							.getUsuario().getCountry_id(), 0, true);
				} else {
					obtenerProvinciasSync("", AppMelsavo.getInstance()
							.getBusquedaPais(), true);
				}
			} else {
				this.showDialog(provincia_elements, provincia_selected,
						getResources().getString(R.string.queesteen), false,bprovincia,n_provincia_selected);
			}
		} else if (arg0 == blocalidad) {
			isCiudad=true;
			isProvincia = false;
			isPais = false;
			showDialog = false;
			if (localidad_elements == null) {

				// The request uses the Provincia stored in AppMelsavo; without one, no request is
				// sent.
				obtenerLocalidadesSync("", AppMelsavo.getInstance()
						.getBusquedaProvincia());

			} else {

				this.showDialog(localidad_elements, localidad_selected,
						getResources().getString(R.string.queesteen), false, blocalidad,
						n_localidad_selected);

			}
		}else if(arg0==check_confoto || arg0==lconfoto){
			
			check_confoto.isSelected();
			
			// isSelected() holds the toggle state, and checked is set alongside it so
			// callBusquedaRapida, which reads isChecked(), sees the same value. Tapping the row or
			// the box flips the flag once.
			if(check_confoto.isSelected()){
				check_confoto.setChecked(false);
				check_confoto.setSelected(false);
				lconfoto.setBackgroundResource(R.drawable.borde_redondeado_gris_eee);
			}else{
				check_confoto.setSelected(true);
				check_confoto.setChecked(true);
				lconfoto.setBackgroundResource(R.drawable.borde_redondeado_azul);
			}
			
			
		}else if(arg0==check_online || arg0==lonline){
			
			// Same toggle as the photo flag, with the same selected/checked pairing.
			if(check_online.isSelected()){
				check_online.setChecked(false);
				check_online.setSelected(false);
				lonline.setBackgroundResource(R.drawable.borde_redondeado_gris_eee);
			}else{
				check_online.setSelected(true);
				check_online.setChecked(true);
				lonline.setBackgroundResource(R.drawable.borde_redondeado_azul);
			}
			
			
		}else if(arg0==continuar ){
			callBusquedaRapida();
		}

		else if (arg0==mascriterios) {
			loadMoreCriteria();
		}
		else if(arg0==mascriteriosinfo ||arg0==tooltipAyuda){
			// Each tap on the info text or on the bubble flips the bubble between visible and
			// gone.
			if(!tooltipVisible) {
				tooltipAyuda.setVisibility(View.VISIBLE);
				tooltipVisible=true;
			}else{
				tooltipAyuda.setVisibility(View.GONE);
				tooltipVisible=false;
			}
		}
	}

	/**
	 * Builds and sends the quick search. Seek and to are required. Ages, flags and location are
	 * added, every choice is written back to AppMelsavo so the next onCreateView restores it, and
	 * the advanced filters are flattened into name/value pairs. The response arrives in result()
	 * as Keys.QUICKSEARCH.
	 */
	public void callBusquedaRapida() {
		int onl = 0, foto = 0;
		if (check_online.isChecked()) {
			onl = 1;
		}

		if (check_confoto.isChecked()) {
			foto = 1;
		}
		
		// crearValor turns each flag array and its id array into the request value. An empty
		// string means no option is flagged, and the search is refused with a message.
		String seek = Utiles.crearValor(busco_selected, busco_elements_int);
		String to = Utiles.crearValor(para_selected, para_elements_int);
		
		if(seek.equals("") || to.equals("")){
			Utiles.showInformativeMessage(getResources().getString(R.string.faltan_campos), getToastServiceModel());
		}else{

			Map<String, Object> params = new HashMap<String, Object>();

			// If the bar was never touched, the ages come first from the app-level values (when
			// positive) and then from info. Without info, the initial bar defaults are kept.
			if (!rango) {
				if (AppMelsavo.getInstance().getMinEdad() > 0)
					minEdad = AppMelsavo.getInstance().getMinEdad();
				else if (info != null)
					minEdad = info.getQuick_search_min_age();

				if (AppMelsavo.getInstance().getMaxEdad() > 0)
					maxEdad = AppMelsavo.getInstance().getMaxEdad();
				else if (info != null)
					maxEdad = info.getQuick_search_max_age();

			}

			params.put("seek", seek);
			params.put("age1", minEdad);
			params.put("age2", maxEdad);
			params.put("to", to);
			params.put("photo", foto);
			params.put("online", onl);

			// Each later put replaces "in", so the most specific level wins. With a country and a
			// province chosen but no city, the province's full code is sent; with nothing chosen,
			// 99 is sent.
			boolean created = false;

			if (paisSeleccionado != null) {
				params.put("in", paisSeleccionado.getCodigoPaisCompleto());
				created = true;
			}

			if (provinciaSeleccionada != null) {
				params.put("in", provinciaSeleccionada.getCodigoCompleto());
				created = true;
			}

			if (ciudadSeleccionada != null) {
				params.put("in", ciudadSeleccionada.getCodigo());
				created = true;
			}

			if (!created)
				params.put("in", 99);

			// The map is saved before "page" is added and before the app-level fields below are
			// updated.
			AppMelsavo.getInstance().setLastSearch(params);
			
			params.put("page", 1);

			// parseInt needs seek and to to each be a single integer id. Any other value throws
			// NumberFormatException before the request is sent.
			AppMelsavo.getInstance().setPara(Integer.parseInt(to));
			AppMelsavo.getInstance().setBusco(Integer.parseInt(seek));
			AppMelsavo.getInstance().setMinEdad(minEdad);
			AppMelsavo.getInstance().setMaxEdad(maxEdad);
			AppMelsavo.getInstance().setOnline(onl);
			AppMelsavo.getInstance().setFoto(foto);

			// The pairs are saved together with the map, so the next visit can redraw the chips
			// and send them again.
			List<NameValuePair> valueNames = prepareAdvancedSearch();
			AppMelsavo.getInstance().setLastSearchAdvanced(valueNames);
			AppMelsavo.getInstance().setLastSearchAdvancedMap(hashValues);
			MRoute.callQuickSearch(BusquedaFragment.this, getActivity(), params, valueNames);

		}

	}
	/**
	 * Needs the fragment to be attached with its view created; requireActivity and requireView
	 * throw otherwise.
	 */
	private ToastServiceModel getToastServiceModel(){
		return new ToastServiceModel(requireActivity().getApplicationContext(),getLayoutInflater(),(ViewGroup) requireView().findViewById(R.id.toast_layout_root));
	}

	/**
	 * Returns the country code at a picker position, or an empty string when the list is missing
	 * or the position is out of range.
	 */
	public String getIdByPais(int par) {
		try {
			return en_elements_int[par].toString();
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns the province code at a picker position. Unlike getIdByPais, a missing list or a bad
	 * position throws.
	 */
	public String getIdByProvincia(int par) {
		return provincia_elements_int[par].toString();
	}

	/**
	 * Shows the province row with its prompt, drops any chosen province and city, and hides the
	 * city label, ready for a fresh province list. The detached branch exists because
	 * getResources() throws on a fragment that is not attached, while the application context can
	 * still resolve the string.
	 */
	public void desbloquearSeleccionandoPais() {
		bprovincia.setVisibility(View.VISIBLE);
		rprovincia.setVisibility(View.VISIBLE);
		provinciaSeleccionada = null;
		ciudadSeleccionada = null;
		try {
			if(isAdded()) {
				bprovincia.setText(getResources().getString(
						R.string.seleccione_provincia));
			} else {
				bprovincia.setText(AppMelsavo.getInstance()
						.getApplicationContext().getResources().getString(R.string.seleccione_provincia));

			}
		} catch (Exception e){
			Log.e("Not added");
		}
		blocalidad.setVisibility(View.GONE);
	}

	/**
	 * Shows the city row with its prompt and drops the chosen city, keeping the province. It uses
	 * the same detached-context fallback as desbloquearSeleccionandoPais.
	 */
	public void desbloquearSeleccionandoProvincia() {
		blocalidad.setVisibility(View.VISIBLE);
		rlocalidad.setVisibility(View.VISIBLE);
		ciudadSeleccionada = null;
		try {
			if(isAdded()) {
				blocalidad.setText(getResources().getString(
						R.string.seleccione_ciudad));
			} else {

				blocalidad.setText(AppMelsavo.getInstance()
						.getApplicationContext().getResources().getString(R.string.seleccione_ciudad));

			}
		} catch (Exception e){
			Log.e("Not added");
		}
	}

	/**
	 * Only hides rows. provinciaSeleccionada and ciudadSeleccionada keep their values, so callers
	 * that need them gone clear them separately.
	 */
	public void bloquearProvinciaYCiudad() {
		rprovincia.setVisibility(View.GONE);
		rlocalidad.setVisibility(View.GONE);
		bprovincia.setVisibility(View.GONE);
		blocalidad.setVisibility(View.GONE);
	}

	public void bloquearPais() {
		rpais.setVisibility(View.GONE);
		bpais.setVisibility(View.GONE);

	}

	/**
	 * Hides the city row without clearing ciudadSeleccionada.
	 */
	public void bloquearLocalidad() {
		rlocalidad.setVisibility(View.GONE);
		blocalidad.setVisibility(View.GONE);
	}

	public void desbloquearLocalidad() {
		rlocalidad.setVisibility(View.VISIBLE);
		blocalidad.setVisibility(View.VISIBLE);
	}

	/**
	 * Requests cities for the province stored in AppMelsavo and sets showDialog, so
	 * procesarLocalidades opens the city picker once they arrive.
	 */
	public void obtenerLocalidadesSync(String codigoProvincia, int provinciaPos) {
		showDialog = true;

		desbloquearSeleccionandoProvincia();

		if (AppMelsavo.getInstance().getBoProvincia() != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("province", AppMelsavo.getInstance().getBoProvincia().getCodigo().toString());
			MRoute.callGetCitiesByProvinceID(BusquedaFragment.this, getActivity(), params);
		}
	}

	/**
	 * Runs after a province is chosen: provinciaSeleccionada becomes provinciasActual at
	 * provinciaPos, and the same position supplies the code from provincia_elements_int when
	 * codigoProvincia is empty. showDialog is left as it is.
	 */
	public void obtenerLocalidades(String codigoProvincia, int provinciaPos) {

		desbloquearSeleccionandoProvincia();

		provinciaSeleccionada = provinciasActual.get(provinciaPos);

		Map<String, Object> params = new HashMap<String, Object>();

		if (codigoProvincia.equals(""))
			params.put("province", getIdByProvincia(provinciaPos));
		else
			params.put("province", codigoProvincia);

		MRoute.callGetCitiesByProvinceID(BusquedaFragment.this, getActivity(), params);
	}

	/**
	 * Requests provinces, with isFromDialog deciding whether procesarProvincias opens the picker.
	 * The stored Pais code takes precedence over codigoPais, and any exception is swallowed.
	 */
	public void obtenerProvinciasSync(String codigoPais, int paisPos,boolean isFromDialog) {
		try {
			showDialog = isFromDialog;
			desbloquearSeleccionandoPais();

			if (AppMelsavo.getInstance().getBoPais() != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("country", AppMelsavo.getInstance().getBoPais().getCodigoPais());
				MRoute.callGetProvincesByCountryID(BusquedaFragment.this, getActivity(), params);
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("country", codigoPais);
				MRoute.callGetProvincesByCountryID(BusquedaFragment.this, getActivity(), params);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Requests provinces for the given code, or for the code at paisPos when codigoPais is empty;
	 * position 5, for example, sends en_elements_int[5].
	 */
	public void obtenerProvincias(String codigoPais, int paisPos) {

		desbloquearSeleccionandoPais();

		Map<String, Object> params = new HashMap<String, Object>();

		if(codigoPais.equals(""))
			params.put("country", getIdByPais(paisPos));
		else
			params.put("country", codigoPais);

		MRoute.callGetProvincesByCountryID(BusquedaFragment.this, getActivity(), params);
	}

	/**
	 * Opens a picker over sequence and writes choices into selected in place, so the caller's flag
	 * array keeps the result. In multi-selection each tap sets one flag. In single selection a tap
	 * clears all flags, flags the tapped index, applies the location effects chosen by
	 * isPais/isProvincia/isCiudad, sets the label and closes.
	 */
	public void showDialog(final CharSequence[] sequence, boolean[] selected,
			String titulo, final boolean isMultiSelection, final TextView view,int selectedid) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titulo);


		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				if (whichButton > -1) {

					String nombres = "";
					for (int i = 0; i < sequence.length; i++) {
						if (selected[i] && isMultiSelection) {
							nombres += sequence[i] + ", ";
						}
					}

					if (nombres.length() > 2) {
						nombres = nombres.substring(0, nombres.length() - 2);

					}
					view.setText(nombres);

				}

			}
		});


		if (isMultiSelection) {
			builder.setMultiChoiceItems(sequence, selected,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialogInterface,int item, boolean isChecked) {

							selected[item] = isChecked;
						}
					});
		} else {

			// The preselected row is the first flagged index, or -1 for none.
			builder.setSingleChoiceItems(sequence,getSelected(selected),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing first keeps exactly one flag set in single-choice mode.
					resetSeleccionados(selected);


					if (selected.length > 0) {
						selected[which] = true;

						// Appending ", " and then cutting two characters leaves just the item
						// text.
						String nombre = sequence[which] + ", ";

						if (nombre.length() > 2) {
							nombre = nombre.substring(0, nombre.length() - 2);
						}


						// Choosing a country always drops the saved province and city, both
						// position and object, before deciding what to show.
						if(isPais){
							AppMelsavo.getInstance().setBusquedaPais(which);
							AppMelsavo.getInstance().setBusquedaProvincia(-1);
							AppMelsavo.getInstance().setBusquedaLocalidad(-1);
							AppMelsavo.getInstance().setBoCiudad(null);
							AppMelsavo.getInstance().setBoProvincia(null);

							// Positions 0–3 are the fixed entries GET_COUNTRIES puts before the
							// real countries, so no province list is needed: both rows are hidden
							// and their selections cleared.
							if (which < 4
									&& which >= 0) {
								bloquearProvinciaYCiudad();

								if (paisesActual != null) {
									try {
										paisSeleccionado = paisesActual.get(which);
									} catch (Exception e) {
										FirebaseCrashlytics.getInstance().log("e:" + e.toString() + " " + paisesActual.size());
									}
								}

								provinciaSeleccionada = null;
								ciudadSeleccionada = null;
								AppMelsavo.getInstance().setBusquedaProvincia(-1);
								AppMelsavo.getInstance().setBusquedaLocalidad(-1);
							}else {

								// For a real country, it is remembered and its provinces are
								// loaded; position 6, for example, stores paisesActual.get(6) and
								// sends en_elements_int[6] as the country.
								if (paisesActual != null && paisesActual.size() > 0) {
									try {
										paisSeleccionado = paisesActual.get(which);
									} catch (Exception e) {
										FirebaseCrashlytics.getInstance().log("e:" + e.toString() + " " + paisesActual.size());
									}
								}
								obtenerProvincias("", which);
							}

							if(paisSeleccionado!=null)
								AppMelsavo.getInstance().setBoPais(paisSeleccionado);


							isPais = false;
						}else if(isProvincia){
							// A new province clears the saved city. provinciasActual must be the
							// list the picker showed, since the position indexes it.
							AppMelsavo.getInstance().setBusquedaProvincia(which);
							AppMelsavo.getInstance().setBusquedaLocalidad(-1);
							AppMelsavo.getInstance().setBoCiudad(null);

							try{
								// In own-country mode positions 0–3 are the fixed province
								// entries, which hide the city row instead of loading cities.
								if(AppMelsavo.getInstance().getUsuario().getWhere() == SOLO_MI_PAIS){
									if (which < 4 && which >= 0) {
										bloquearLocalidad();
										ciudadSeleccionada = null;
										provinciaSeleccionada = provinciasActual.get(which);
									}else{
										provinciaSeleccionada = provinciasActual.get(which);
										desbloquearLocalidad();
										obtenerLocalidades("", which);
									}
								}else{
									provinciaSeleccionada = provinciasActual.get(which);
									obtenerLocalidades("", which);
								}

								AppMelsavo.getInstance().setBoProvincia(provinciaSeleccionada);

								isProvincia = false;
							}catch(Exception e){
							}
						}else if(isCiudad){
							// The city is saved only when the list has entries. An out-of-range
							// position is logged along with the list size and the position.
							if(which!=-1 && ciudadesActual.size()>0){
								try {
									AppMelsavo.getInstance().setBusquedaLocalidad(which);
									ciudadSeleccionada = ciudadesActual.get(which);
									AppMelsavo.getInstance().setBoCiudad(ciudadSeleccionada);
								}catch (Exception e){
									FirebaseCrashlytics.getInstance().log("e:"+e.toString()+" "+ciudadesActual.size()+" >>"+which);
								}
							}
							isCiudad = false;
						}

						// The label changes even when a branch above threw and was caught.
						view.setText(nombre);
					}

					dialog.dismiss();
				}
			});

		}

		builder.show();


	}


	/**
	 * Returns the index of the first true flag, or -1 when none is set, which is the value
	 * setSingleChoiceItems takes for no preselection.
	 */
	public int getSelected(boolean[] selected){

		for(int i=0;i<selected.length;i++){
			if(selected[i]){
				return i;
			}
		}

		return -1;
	}

	public void resetSeleccionados(boolean[] selected) {
		for (int i = 0; i < selected.length; i++)
			selected[i] = false;
	}

	
	/**
	 * Rebuilds the country arrays from listado and restores the saved position. paisSeleccionado
	 * is read from paisesActual, which result() passes in as listado, so the two must be the same
	 * list. Fixed positions hide province and city, while a real country loads its provinces. With
	 * nothing saved, the first entry is chosen and labelled No_importa. Finally the picker opens
	 * if a click was waiting.
	 */
	public void procesarPaises(ArrayList<Pais> listado) {
		en_elements = new CharSequence[listado.size()];
		en_elements_int = new CharSequence[listado.size()];
		for (int i = 0; i < listado.size(); i++) {
			en_elements[i] = listado.get(i).getNombrePais();
			en_elements_int[i] = listado.get(i).getCodigoPais();
		}
		en_selected = new boolean[en_elements.length];

		// Seleccionamos el pais

		if(AppMelsavo.getInstance().getBusquedaPais()>-1){

			// A saved position past the end of the new list throws ArrayIndexOutOfBoundsException
			// out of this method.
			en_selected[AppMelsavo.getInstance().getBusquedaPais()] = true;
			paisSeleccionado = paisesActual.get(AppMelsavo.getInstance().getBusquedaPais());
			bpais.setText(paisSeleccionado.getNombrePais());

			Log.e("PAIS SELECCIONADO PREVIAMENTE: "+AppMelsavo.getInstance().getBusquedaPais());

			//Si el pais seleccionado no esta mi provincia ni localidad

			if (AppMelsavo.getInstance().getBusquedaPais() == 99
					|| AppMelsavo.getInstance().getBusquedaPais() == 0
					|| AppMelsavo.getInstance().getBusquedaPais() == 1
					|| AppMelsavo.getInstance().getBusquedaPais() == 2
					|| AppMelsavo.getInstance().getBusquedaPais() == 3) {
				bloquearProvinciaYCiudad();
			} else {

				desbloquearSeleccionandoProvincia();
				// A code is given, so obtenerProvincias ignores the position 0 passed with it.
				obtenerProvincias(paisSeleccionado.getCodigoPais(), 0);

			}
		}else {
			try{
				// Position 0 holds the No_importa entry when the list comes from GET_COUNTRIES. An
				// empty list throws here, and the exception is recorded and logged.
				en_selected[0] = true;
				paisSeleccionado = paisesActual.get(0);
				bpais.setText(getString(R.string.No_importa));
				resetLocalizacionNivel2();

			}catch (Exception e){
				FirebaseCrashlytics.getInstance().recordException(e);
				FirebaseCrashlytics.getInstance().log("BusquedaFragment - procesarPaises - " + e.toString());
				Log.e(">"+e.toString());
			}
		}

		// Opens only when the fetch came from a click, and is cleared so later refreshes stay
		// silent.
		if (showDialog) {
			this.showDialog(en_elements, en_selected, getResources().getString(
					R.string.queesteen), false, bpais,n_en_selected);

			showDialog = false;
		}
	}

	/**
	 * Rebuilds the province arrays and restores the saved position. In own-country mode the four
	 * fixed entries come first, so positions 0–3 are No_importa, en_mi_localidad, En_mi_provincia
	 * and En_mi_pais; saved positions there hide the city row, and higher ones load cities.
	 * Otherwise a saved province is restored and its cities requested.
	 */
	public void procesarProvincias(ArrayList<Provincia> listado) {
		provincia_elements = new CharSequence[listado.size()];
		provincia_elements_int = new CharSequence[listado.size()];
		for (int i = 0; i < listado.size(); i++) {
			provincia_elements[i] = listado.get(i).getNombreProvincia();
			provincia_elements_int[i] = listado.get(i).getCodigo();
		}
		provincia_selected = new boolean[provincia_elements.length];

		if (AppMelsavo.getInstance().getUsuario().getWhere() == SOLO_MI_PAIS) {
			bprovincia.setVisibility(View.VISIBLE);
			rprovincia.setVisibility(View.VISIBLE);

			provinciaSeleccionada = null;
			ciudadSeleccionada = null;

			// Modo solo provincias
			if (AppMelsavo.getInstance().getBusquedaProvincia() == -1) {
				// With no saved choice, the first entry is the default, which is No_importa in
				// this mode. provinciasActual is the same list as listado when called from
				// result().
				provinciaSeleccionada = provinciasActual.get(0);
				provincia_selected[0] = true;
				bprovincia.setText(provinciaSeleccionada.getNombreProvincia());
				bloquearLocalidad();
			} else {

				if (AppMelsavo.getInstance().getBusquedaProvincia() > -1
						&& AppMelsavo.getInstance().getBusquedaProvincia() <= 3) {
					bloquearLocalidad();
					provincia_selected[AppMelsavo.getInstance()
							.getBusquedaProvincia()] = true;
					provinciaSeleccionada = listado.get(AppMelsavo
							.getInstance().getBusquedaProvincia());
					bprovincia.setText(provinciaSeleccionada
							.getNombreProvincia());

				} else {
					desbloquearLocalidad();
					provincia_selected[AppMelsavo.getInstance()
							.getBusquedaProvincia()] = true;
					provinciaSeleccionada = listado.get(AppMelsavo
							.getInstance().getBusquedaProvincia());
					bprovincia.setText(provinciaSeleccionada
							.getNombreProvincia());

					// Seleccionamos la provincia previa

					obtenerLocalidades(provinciaSeleccionada.getCodigo(),
							AppMelsavo.getInstance().getBusquedaProvincia());
				}
			}

		} else {

			// Province and city are cleared before restoring, so without a saved position the row
			// shows its prompt.
			desbloquearSeleccionandoPais();

			if (AppMelsavo.getInstance().getBusquedaProvincia() > -1) {

				provincia_selected[AppMelsavo.getInstance()
						.getBusquedaProvincia()] = true;
				provinciaSeleccionada = listado.get(AppMelsavo
						.getInstance().getBusquedaProvincia());
				bprovincia.setText(provinciaSeleccionada.getNombreProvincia());

				if (AppMelsavo.getInstance().getUsuario().getWhere() == SOLO_MI_PAIS) {
					if (AppMelsavo.getInstance().getBusquedaLocalidad() >= 2
							|| AppMelsavo.getInstance().getBusquedaLocalidad() <= 4
							|| AppMelsavo.getInstance().getBusquedaLocalidad() == 99) {
						bloquearProvinciaYCiudad();
					} else {

						// Seleccionamos la provincia previa

						obtenerLocalidades(provinciaSeleccionada.getCodigo(),
								AppMelsavo.getInstance()
										.getBusquedaProvincia());

					}
				} else {
					// Seleccionamos la provincia previa

					obtenerLocalidades(provinciaSeleccionada.getCodigo(),
							AppMelsavo.getInstance().getBusquedaProvincia());

					desbloquearSeleccionandoProvincia();
				}

			}

		}

		// Opens only when the fetch came from a click, and is cleared so restores stay silent.
		if (showDialog) {
			this.showDialog(provincia_elements, provincia_selected,
					getResources().getString(R.string.queesteen), false,
					bprovincia,n_provincia_selected);
			showDialog = false;
		}
	}

	/**
	 * Rebuilds the city arrays and restores the saved city position. Any exception, such as a
	 * saved position past the end of the new list, is logged and also skips opening the picker.
	 */
	public void procesarLocalidades(ArrayList<Ciudad> listado) {
		try {
			localidad_elements = new CharSequence[listado.size()];
			localidad_elements_int = new CharSequence[listado.size()];
			for (int i = 0; i < listado.size(); i++) {
				localidad_elements[i] = listado.get(i).getNombre();
				localidad_elements_int[i] = listado.get(i).getCodigo();
			}
			localidad_selected = new boolean[localidad_elements.length];

			// Seleccionamos la ciudad previa si hay
			if (AppMelsavo.getInstance().getBusquedaLocalidad() > -1) {
				localidad_selected[AppMelsavo.getInstance()
						.getBusquedaLocalidad()] = true;
				ciudadSeleccionada = listado.get(AppMelsavo.getInstance()
						.getBusquedaLocalidad());
				blocalidad.setText(ciudadSeleccionada.getNombre());
			}

			if (showDialog) {
				this.showDialog(localidad_elements, localidad_selected,
						getResources().getString(R.string.queesteen), false,blocalidad,n_localidad_selected);
				showDialog = false;
			}
		} catch (Exception e) {
			Log.e(">>>> " + e.toString());
		}

	}

	
	/**
	 * The single callback for every MRoute answer, dispatched on getOperation(). Each branch
	 * parses nested JSON, where "result" is itself a JSON string, and hands its list to the
	 * matching procesar method.
	 */
	@Override
	public void result(Mresponse result) {
		if (result.getOperation().equals(Keys.QUICKSEARCH)) {

			try {

				// The payload is parsed in layers: "result" holds a JSON string, its "items" is a
				// string holding the array, and each item's "user" is again a JSON string.
				JSONObject jObject = new JSONObject(result.getResult().toString());

				String resultString = jObject.getString("result");

				JSONObject rsObject = new JSONObject(resultString);

				String items = rsObject.getString("items");

				JSONArray jsonArray = new JSONArray(items);

				int totalItems = rsObject.getInt("totalItems");


				ArrayList<Persona> listado = new ArrayList<Persona>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject arrayObject2 = jsonArray.getJSONObject(i);
					String srcArray = arrayObject2.getString("user");
					JSONObject sourceJObject = new JSONObject(srcArray);

					// Entries the manager cannot build come back null and are skipped, so listado
					// can be shorter than the array.
					Persona mpersona = PersonaManager.getInstance().procesarPersona(sourceJObject, false);
					if (mpersona != null) {
						listado.add(mpersona);
					}
				}

				// For non-VIP users, one placeholder person with id "-1" and the current time in
				// milliseconds as its name is inserted per full block of 50 results, at a position
				// Utiles.getRandomBetween picks from that block's bounds. The loop checks the raw
				// array length: 120 items runs i=1 and i=2, giving two placeholders, while 50
				// items gives none.
				if(AppMelsavo.getInstance().getUsuario().getVip()==0){
					int i = 1;
					while (i * 50 < jsonArray.length()) {
						int posicion;
						if (i > 1) {
							posicion = Utiles.getRandomBetween((i) * 50, ((i - 1) * 50));
						} else {
							posicion = Utiles.getRandomBetween((i) * 50, 2);
						}

						Log.e("MBFRS_posicion: " + posicion + " max:" + ((i) * 50) + " min: " + ((i - 1) * 50));
						Persona mp = new Persona();
						mp.setNombre("" + System.currentTimeMillis());
						mp.setId("-1");
						listado.add(posicion, mp);
						i++;
					}
				}

				// Results reach the list screen through PersonaListasManager; showListado only
				// switches the view.
				PersonaListasManager.getInstance().SetElements(listado);
				AppMelsavo.getInstance().setTotalRecentSearchItems(totalItems);
				MainActivity mactivity = (MainActivity) getActivity();
				if (mactivity != null) {
					mactivity.showListado(13, false);
				}

			} catch (Exception e) {
				// Any parse failure counts as no results: the message shows only while attached,
				// and all location levels are reset.
				if(this.isAdded()) Utiles.showInformativeMessage(getString(R.string.nohayresultados), getToastServiceModel());
				resetLocalizacion();
			}

		} else if (result.getOperation().equals(Keys.GET_COUNTRIES)) {

			// The list is replaced before parsing, so a failed answer leaves it empty while the
			// country arrays keep their previous contents.
			paisesActual = new ArrayList<Pais>();

			try {
				int errorCode = result.getErrorCode();
				// A non-zero error code shows a retry toast through FlagSecureHelper and processes
				// no countries.
				if (errorCode == 0) {
					JSONObject jObject = new JSONObject(result.getResult().toString());
					String resultString = jObject.getString("result");
					JSONObject jLogin = new JSONObject(resultString);

					JSONObject itemsJson = jLogin.getJSONObject("items");
					@SuppressWarnings("unchecked")
					Iterator<String> keys = itemsJson.keys();
					// Crea un pais para todos los usuarios
					Pais pais = new Pais();
					// Four fixed entries fill positions 0–3 in this order: No_importa (code 99),
					// En_mi_ciudad (2), En_mi_provincia (3) and En_mi_pais (4). The position
					// checks against 0–3 elsewhere rely on this order.
					pais.setCodigoIso("99");
					pais.setCodigoPais("99");
					// Strings come from the application context when the fragment is detached,
					// since getString needs an attached fragment.
					if(isAdded())
						pais.setNombrePais(getString(R.string.No_importa));
					else
						pais.setNombrePais(AppMelsavo.getInstance()
								.getApplicationContext().getResources().getString(R.string.No_importa));

					paisesActual.add(pais);

					Pais pais2 = new Pais();
					pais2.setCodigoIso("2");
					pais2.setCodigoPais("2");


					if(isAdded())
						pais2.setNombrePais(getString(R.string.En_mi_ciudad));
					else
						pais2.setNombrePais(AppMelsavo.getInstance()
								.getApplicationContext().getResources().getString(R.string.En_mi_ciudad));

					paisesActual.add(pais2);

					Pais pais3 = new Pais();
					pais3.setCodigoIso("3");
					pais3.setCodigoPais("3");

					if(isAdded())
						pais3.setNombrePais(getString(R.string.En_mi_provincia));
					else
						pais3.setNombrePais(AppMelsavo.getInstance()
								.getApplicationContext().getResources().getString(R.string.En_mi_provincia));

					paisesActual.add(pais3);

					Pais pais4 = new Pais();
					pais4.setCodigoIso("4");
					pais4.setCodigoPais("4");

					if(isAdded())
						pais4.setNombrePais(getString(R.string.En_mi_pais));
					else
						pais4.setNombrePais(AppMelsavo.getInstance()
								.getApplicationContext().getResources().getString(R.string.En_mi_pais));



					paisesActual.add(pais4);

					ArrayList<Pais> rrArrayList = new ArrayList<Pais>();

					if (keys != null)
						while (keys.hasNext()) {

							String currentKey = keys.next();

							// Only object values become countries; other keys in "items" are
							// skipped.
							if (itemsJson.get(currentKey) instanceof JSONObject) {

								JSONObject itemValue = itemsJson.getJSONObject(currentKey);

								Pais rpais = new Pais(itemValue);
								rrArrayList.add(rpais);
							}
						}

					// Only the real countries are sorted, so the fixed entries stay first.
					Collections.sort(rrArrayList, new Comparator<Pais>() {
						@Override
						public int compare(Pais n1, Pais n2) {
							Collator collator = Collator
									.getInstance(Locale.getDefault());
							collator.setStrength(Collator.PRIMARY); // ignora acentos y mayúsculas
							return collator.compare(n1.getNombrePais(),
									n2.getNombrePais());
						}
					});

					paisesActual.addAll(rrArrayList);

					// paisesActual itself is passed on, which procesarPaises relies on when it
					// reads positions from paisesActual.
					procesarPaises(paisesActual);
				} else {
					Activity activity = getActivity();
					if (activity != null)
					FlagSecureHelper.makeSecureToast(activity.getApplicationContext(), getString(R.string.reintentar), Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Log.e("Procesar Paises:" + e.toString());
				FirebaseCrashlytics.getInstance().log("BusquedaFragment - result - " + result.getOperation() + " - " + e.toString());
			}

		} else if (result.getOperation().equals(Keys.GET_PROVINCES)) {

			provinciasActual = new ArrayList<Provincia>();

			try {
				JSONObject jObject = new JSONObject(result.getResult()
						.toString());
				String resultString = jObject.getString("result");
				JSONObject jLogin = new JSONObject(resultString);

				// "listProvinces" maps keys to province objects, and values that are not objects
				// are skipped.
				JSONObject itemsJson = jLogin.getJSONObject("listProvinces");

				@SuppressWarnings("unchecked")
				Iterator<String> keys = itemsJson.keys();

				if (keys != null)
					while (keys.hasNext()) {

						String currentKey = keys.next();

						if (itemsJson.get(currentKey) instanceof JSONObject) {
							JSONObject itemValue = itemsJson
									.getJSONObject(currentKey);

							Provincia p = new Provincia(itemValue);
							provinciasActual.add(p);
						}
					}

				// Sorting happens before the fixed entries are added, so in own-country mode those
				// four stay on top.
				Collections.sort(provinciasActual,
						new Comparator<Provincia>() {
							@Override
							public int compare(Provincia n1, Provincia n2) {
								Collator collator = Collator
										.getInstance(Locale.getDefault());
								collator.setStrength(Collator.PRIMARY); // ignora acentos y mayúsculas
								return collator.compare(
										n1.getNombreProvincia(),
										n2.getNombreProvincia());
							}
						});

				// Agrega "no importa", "mi localidad", "mi provincia" y "mi pais"
				// si el usuario busca solo en su pais
				if (AppMelsavo.getInstance().getUsuario().getWhere() == SOLO_MI_PAIS) {

					{
						Provincia p = new Provincia();

						p.setCodigo("4");

						p.setNombreProvincia(getString(R.string.En_mi_pais));

						// Each add(0) pushes earlier entries down, so inserting 4, 3, 2 and then
						// 99 leaves No_importa, en_mi_localidad, En_mi_provincia, En_mi_pais at
						// positions 0–3.
						provinciasActual.add(0, p);
					}

					{

						Provincia p = new Provincia();

						p.setCodigo("3");

						p.setNombreProvincia(getString(R.string.En_mi_provincia));

						provinciasActual.add(0, p);
					}

					{
						Provincia p = new Provincia();

						p.setCodigo("2");

						p.setNombreProvincia(getString(R.string.en_mi_localidad));

						provinciasActual.add(0, p);
					}

					{
						Provincia p = new Provincia();

						p.setCodigo("99");

						p.setNombreProvincia(getString(R.string.No_importa));

						provinciasActual.add(0, p);
					}

				}

				procesarProvincias(provinciasActual);

			} catch (Exception e) {
				Log.e("EXCEP:" + e.toString());
				FirebaseCrashlytics.getInstance().log("BusquedaFragment - result - " + result.getOperation() + " - " + e.toString());
			}

		} else if (result.getOperation().equals(Keys.GET_CITIES)) {

			ciudadesActual = new ArrayList<Ciudad>();

			try {
				JSONObject jObject = new JSONObject(result.getResult()
						.toString());
				String resultString = jObject.getString("result");
				JSONObject jLogin = new JSONObject(resultString);

				JSONObject itemsJson = jLogin.getJSONObject("listCities");

				@SuppressWarnings("unchecked")
				Iterator<String> keys = itemsJson.keys();

				if (keys != null)
					while (keys.hasNext()) {

						String currentKey = keys.next();

						if (itemsJson.get(currentKey) instanceof JSONObject) {
							JSONObject itemValue = itemsJson
									.getJSONObject(currentKey);

							Ciudad r = new Ciudad(itemValue);
							ciudadesActual.add(r);
						}
					}

			} catch (Exception e) {
				Log.e("EXCEP:" + e.toString());
				FirebaseCrashlytics.getInstance().log("BusquedaFragment - result - " + result.getOperation() + " - " + e.toString());
			}

			// Sorting and processing run after the catch, so a parse failure still shows whatever
			// cities were read, possibly none.
			Collections.sort(ciudadesActual, new Comparator<Ciudad>() {
				@Override
				public int compare(Ciudad n1, Ciudad n2) {
					Collator collator = Collator.getInstance(Locale
							.getDefault());
					collator.setStrength(Collator.PRIMARY); // ignora acentos y mayúsculas
					return collator.compare(n1.getNombre(), n2.getNombre());
				}
			});

			procesarLocalidades(ciudadesActual);

		}

	}
	/**
	 * Builds a new full-screen filter dialog on each call, wires the eight group rows to
	 * ListenerDialog, recounts filters and draws chips inside it. Cancel only closes, since
	 * returned filter screens have already merged into hashValues, while Accept also redraws the
	 * main screen's chips. The dialog is shown 100 ms later on the main looper.
	 */
	private void loadMoreCriteria(){
		dialog = new Dialog(getActivity(),
				android.R.style.Theme_Black_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.advanced_filters);

		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Button cancelar = (Button) dialog.findViewById(R.id.cancelar);
		cancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isDialogVisible = false;
				dialog.dismiss();
			}
		});
		Button aceptar = (Button)dialog. findViewById(R.id.aceptar);
		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				createItems(linearChipsPrincipal);
				isDialogVisible= false;
				dialog.dismiss();
			}
		});

		rintereses = (LinearLayout) dialog.findViewById(R.id.lintereses);
		rfisica = (LinearLayout) dialog.findViewById(R.id.lfisica);
		rdescripcion = (LinearLayout) dialog.findViewById(R.id.ldescripcion);
		rareaprof = (LinearLayout) dialog.findViewById(R.id.lareaprof);
		rpersonal = (LinearLayout) dialog.findViewById(R.id.lpersonal);
		rhabitos = (LinearLayout) dialog.findViewById(R.id.lhabitos);
		rpersonalidad = (LinearLayout) dialog.findViewById(R.id.lpersonalidad);
		rdeportes = (LinearLayout) dialog.findViewById(R.id.ldeportes);

		contador_fisica = (TextView) dialog.findViewById(R.id.contador_filtro1);
		contador_descripcion = (TextView) dialog.findViewById(R.id.contador_filtro2);
		contador_area = (TextView) dialog.findViewById(R.id.contador_filtro3);
		contador_personal = (TextView) dialog.findViewById(R.id.contador_filtro4);
		contador_habitos = (TextView) dialog.findViewById(R.id.contador_filtro5);
		contador_personalidad = (TextView) dialog.findViewById(R.id.contador_filtro6);
		contador_intereses = (TextView) dialog.findViewById(R.id.contador_filtro7);
		contador_deportes = (TextView) dialog.findViewById(R.id.contador_filtro8);

		// Counters start hidden, and reloadCounterFromFilter shows those whose count is above
		// zero.
		contador_fisica.setVisibility(View.GONE);
		contador_descripcion.setVisibility(View.GONE);
		contador_area.setVisibility(View.GONE);
		contador_personal.setVisibility(View.GONE);
		contador_habitos.setVisibility(View.GONE);
		contador_personalidad.setVisibility(View.GONE);
		contador_deportes.setVisibility(View.GONE);
		contador_intereses.setVisibility(View.GONE);

		rintereses.setOnClickListener(listenerDialog);
		rfisica.setOnClickListener(listenerDialog);
		rdescripcion.setOnClickListener(listenerDialog);
		rareaprof.setOnClickListener(listenerDialog);
		rpersonal.setOnClickListener(listenerDialog);
		rhabitos.setOnClickListener(listenerDialog);
		rpersonalidad.setOnClickListener(listenerDialog);
		rdeportes.setOnClickListener(listenerDialog);
		lchips = (FlowLayout) dialog.findViewById(R.id.lchips);
		reloadCounterFromFilter();
		createItems(lchips);
		// Set before the dialog shows, so reloadCounterFromFilter, run after a filter screen
		// returns, targets lchips.
		isDialogVisible = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run(){
				dialog.show();
			}
		},100);
	}

	/**
	 * Starts the filter screen for the tapped group, passing its title, the group id, the selected
	 * chip's fragment id when a chip is being edited, and the whole hashValues map under
	 * "checked". Request code 100 pairs with onActivityResult. pastillaSelected is cleared
	 * straight after, so a later plain row tap sends no "subtipo".
	 */
	private void loadForms(View view){
		Intent mainIntent = new Intent(getActivity(), BusquedaAdvancedFragment.class);
		if(view==rintereses){
			mainIntent.putExtra("titulo",getString(R.string.intereses));
			mainIntent.putExtra("tipo", INTERESES);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=INTERESES;
		}else if(view==rfisica){
			mainIntent.putExtra("titulo",getString(R.string.fisica));
			mainIntent.putExtra("tipo", FISICA);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar= FISICA;
		}else if(view==rdescripcion){
			mainIntent.putExtra("titulo",getString(R.string.descripcion));
			mainIntent.putExtra("tipo", DESCRIPCION);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=DESCRIPCION;
		}
		else if(view==rareaprof){
			mainIntent.putExtra("titulo",getString(R.string.profesional));
			mainIntent.putExtra("tipo", AREAPROF);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=AREAPROF;
		}
		else if(view==rpersonal){
			mainIntent.putExtra("titulo",getString(R.string.personal));
			mainIntent.putExtra("tipo", PERSONAL);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=PERSONAL;
		}
		else if(view==rpersonalidad){
			mainIntent.putExtra("titulo",getString(R.string.personalidad));
			mainIntent.putExtra("tipo", PERSONALIDAD);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=PERSONALIDAD;
		}
		else if(view==rdeportes){
			mainIntent.putExtra("titulo",getString(R.string.deportes));
			mainIntent.putExtra("tipo", DEPORTES);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=DEPORTES;
		}
		else if(view==rhabitos){
			mainIntent.putExtra("titulo",getString(R.string.habitos));
			mainIntent.putExtra("tipo", HABITOS);
			if(pastillaSelected != null)
				mainIntent.putExtra("subtipo", pastillaSelected.getIdFragment());
			mainIntent.putExtra("checked",hashValues);
			tipoAfiltrar=HABITOS;
		}
		// A view that matches no row still starts the screen, with no extras.
		startActivityForResult(mainIntent,100);
		pastillaSelected = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 answered with result code 100 is used. The returned "items" map is
		// merged by section, and counts and chips refresh.
		if(requestCode==100){
			if(resultCode==100) {
				@SuppressWarnings("unchecked")
				HashMap<Integer, ArrayList<SearchItem>> items = (HashMap<Integer, ArrayList<SearchItem>>) data.getSerializableExtra("items");
				fusionarItems(items);
				reloadCounterFromFilter();
			}
		}

	}

	/**
	 * Each returned section replaces the stored list for its key, and sections missing from the
	 * answer keep their items. For example, stored {2:[a,b], 5:[c]} merged with {2:[d]} gives
	 * {2:[d], 5:[c]}.
	 */
	private void fusionarItems(HashMap<Integer, ArrayList<SearchItem>> items){
		for (Map.Entry<Integer, ArrayList<SearchItem>> entry : items.entrySet()) {
			int key = Integer.parseInt(entry.getKey().toString());
			ArrayList<SearchItem> values = entry.getValue();
			hashValues.put(key, values);
		}
	}

	/**
	 * Recounts checked items per group from scratch and redraws chips in whichever container is
	 * active. Section keys fold into counters by range: 1–4 valueFisica, 5–6 valueArea, 7–8
	 * valueDeportes, 9–13 valueDescripcion, 14–23 valuePersonalidad, 24–25 valueHabitos, 26–29
	 * valueIntereses, 30–31 valuePersonal; other keys are not counted. It uses the dialog's
	 * counter views, so any failure is logged and skips the chip redraw.
	 */
	private void reloadCounterFromFilter(){
		try {
			valueFisica = 0;valueDeportes = 0; valuePersonal = 0; valueArea = 0; valueHabitos = 0;
			valueDescripcion = 0; valueIntereses = 0; valuePersonalidad = 0;

			for (Map.Entry<Integer, ArrayList<SearchItem>> entry : hashValues.entrySet()) {

				int key = Integer.parseInt(entry.getKey().toString());
				ArrayList<SearchItem> values = entry.getValue();
				if (values != null) {
					int curentValueNew = 0;
					for (int j = 0; j < values.size(); j++) {
						SearchItem item = values.get(j);
						if (item.getCheck() == 1) {
							curentValueNew = curentValueNew + 1;
						}
					}
					// Las claves son secciones; cada rango corresponde a un grupo de filtros
					if (key >= 1 && key <= 4) {
						// For example, section 2 with 3 checked items plus section 4 with 1 gives
						// valueFisica 4 and the label "4". A group left at 0 keeps its old text
						// but is hidden below.
						if (curentValueNew > 0) {
							valueFisica = valueFisica + curentValueNew;
							contador_fisica.setText(valueFisica + "");
						}
					} else if (key >= 5 && key <= 6) {
						if (curentValueNew > 0) {
							valueArea = valueArea + curentValueNew;
							contador_area.setText(valueArea + "");
						}
					} else if (key >= 7 && key <= 8) {
						if (curentValueNew > 0) {
							valueDeportes = valueDeportes + curentValueNew;
							contador_deportes.setText(valueDeportes + "");
						}
					} else if (key >= 9 && key <= 13) {
						if (curentValueNew > 0) {
							valueDescripcion = valueDescripcion + curentValueNew;
							contador_descripcion.setText(valueDescripcion + "");
						}
					} else if (key >= 14 && key <= 23) {
						if (curentValueNew > 0) {
							valuePersonalidad = valuePersonalidad + curentValueNew;
							contador_personalidad.setText(valuePersonalidad + "");
						}
					} else if (key >= 24 && key <= 25) {
						if (curentValueNew > 0) {
							valueHabitos = valueHabitos + curentValueNew;
							contador_habitos.setText(valueHabitos + "");
						}
					} else if (key >= 26 && key <= 29) {
						if (curentValueNew > 0) {
							valueIntereses = valueIntereses + curentValueNew;
							contador_intereses.setText(valueIntereses + "");
						}
					} else if (key >= 30 && key <= 31) {
						if (curentValueNew > 0) {
							valuePersonal = valuePersonal + curentValueNew;
							contador_personal.setText(valuePersonal + "");
						}
					}
				}
			}

			if (valueFisica > 0) {
				contador_fisica.setVisibility(View.VISIBLE);
			} else {
				contador_fisica.setVisibility(View.GONE);
			}
			if (valueArea > 0) {
				contador_area.setVisibility(View.VISIBLE);
			} else {
				contador_area.setVisibility(View.GONE);
			}

			if (valueDeportes > 0) {
				contador_deportes.setVisibility(View.VISIBLE);
			} else {
				contador_deportes.setVisibility(View.GONE);
			}

			if (valueDescripcion > 0) {
				contador_descripcion.setVisibility(View.VISIBLE);
			} else {
				contador_descripcion.setVisibility(View.GONE);
			}

			if (valuePersonalidad > 0) {
				contador_personalidad.setVisibility(View.VISIBLE);
			} else {
				contador_personalidad.setVisibility(View.GONE);
			}

			if (valueHabitos > 0) {
				contador_habitos.setVisibility(View.VISIBLE);
			} else {
				contador_habitos.setVisibility(View.GONE);
			}
			if (valueIntereses > 0) {
				contador_intereses.setVisibility(View.VISIBLE);
			} else {
				contador_intereses.setVisibility(View.GONE);
			}

			if (valuePersonal > 0) {
				contador_personal.setVisibility(View.VISIBLE);
			} else {
				contador_personal.setVisibility(View.GONE);
			}
			if(isDialogVisible){
				createItems(lchips);
			}else{
				createItems(linearChipsPrincipal);
			}
		}catch (Exception e){
			Log.e("Instancia del fragment no válido");
		}

	}

/**
 * Clears parent and adds one chip per checked item across all sections, skipping sections with
 * null lists. The chip text is "descripcion: name" and its key is "section#id". Group, fragment
 * id, tag id and section are copied so that removing and editing can find the item again.
 */
private void createItems(FlowLayout parent){

	parent.removeAllViews();

	for (Map.Entry<Integer, ArrayList<SearchItem>> entry : hashValues.entrySet()) {

		int key = Integer.parseInt(entry.getKey().toString());
		ArrayList<SearchItem> values = entry.getValue();
		if (values != null) {
			for (int j = 0; j < values.size(); j++) {
				SearchItem item = values.get(j);
				if (item.getCheck() == 1) {
					Pastilla pastilla = new Pastilla(getActivity());
					pastilla.initComponent(item.getDescripcion()+": "+item.getName(), key + "#" + item.getId());
					pastilla.setGrupo(item.getGrupo());
					pastilla.setIdFragment(item.getIdFragment());
					pastilla.setIdTag(item.getId());
					pastilla.setSeccion(item.getSeccion());
					Log.e("Pastilla:"+item.getId());
					pastilla.setListener(listenerTag);
					parent.addView(pastilla);

				}

			}
		}
	}

}

	/**
	 * Routes every group row tap, including the performClick calls from clickEditar2, to
	 * loadForms.
	 */
	public class ListenerDialog implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			loadForms(view);
		}
	}

	/**
	 * Chip close and edit callbacks. When the first attempt throws, for example because the
	 * dialog's views were never created, the more-criteria dialog is built and the action retried
	 * once; a second failure propagates.
	 */
	public Pastilla.ListenerTag listenerTag = new Pastilla.ListenerTag() {
		@Override
		public void clickCerrar(View view) {
			try{
				clickOnCerrar2(view);
			}catch(Exception e){
				Log.e("Campo nulo:"+ e.toString() );
				loadMoreCriteria();
				clickOnCerrar2(view);
			}
		}

		@Override
		public void clickEditar(View view) {
			try {
				clickEditar2(view);
			} catch (Exception e) {
				Log.e("Campo nulo:" + e.toString());
				loadMoreCriteria();
				clickEditar2(view);
			}
		}
	};

	/**
	 * Removes a chip and its filter: lowers AppMelsavo's filter count, removes the view from both
	 * chip containers, unchecks the matching ids in the chip's section and lowers the group
	 * counter, clamped at 0 and hidden at 0. The removed chip stays in pastillaSelected
	 * afterwards.
	 */
	public void clickOnCerrar2(View view) {

		if(view!=null) {
			AppMelsavo.getInstance().restaAdvancedFilters();
			lchips.removeView(view);
			linearChipsPrincipal.removeView(view);
			pastillaSelected = (Pastilla) view;
			ArrayList<SearchItem> inner = hashValues.get(pastillaSelected.getSeccion());

			if (inner != null) {

				// Every item in the section with the chip's tag id is unchecked, not just the
				// first.
				for(int i=0;i<inner.size();i++){
					if(inner.get(i).getId().equals(pastillaSelected.getIdTag())){
						inner.get(i).setCheck(0);
					}
				}

				hashValues.put(pastillaSelected.getSeccion(), inner);

			}

			// Matches the chip's group against the FISICA..DEPORTES constants; a group outside
			// them changes no counter.
			switch (pastillaSelected.getGrupo()) {
				case FISICA:
					valueFisica = valueFisica - 1;
					if (valueFisica < 0 ) {
						valueFisica = 0;
					}
					contador_fisica.setText(valueFisica + "");
					if (valueFisica == 0) {
						contador_fisica.setVisibility(View.GONE);
					}
					break;

				case DESCRIPCION:
					valueDescripcion = valueDescripcion - 1;
					if (valueDescripcion < 0 ) {
						valueDescripcion = 0;
					}
					contador_descripcion.setText(valueDescripcion + "");
					if (valueDescripcion == 0) {
						contador_descripcion.setVisibility(View.GONE);
					}
					break;

				case AREAPROF:
					valueArea = valueArea - 1;
					if (valueArea < 0) {
						valueArea = 0;
					}
					contador_area.setText(valueArea + "");
					if (valueArea == 0) {
						contador_area.setVisibility(View.GONE);
					}
					break;

				case PERSONAL:
					valuePersonal = valuePersonal - 1;
					if (valuePersonal < 0) {
						valuePersonal = 0;
					}
					contador_personal.setText(valuePersonal + "");
					if (valuePersonal == 0) {
						contador_personal.setVisibility(View.GONE);
					}
					break;

				case HABITOS:

					valueHabitos = valueHabitos - 1;
					if (valueHabitos < 0) {
						valueHabitos = 0;
					}
					contador_habitos.setText(valueHabitos + "");
					if (valueHabitos == 0) {
						contador_habitos.setVisibility(View.GONE);
					}
					break;

				case PERSONALIDAD:
					valuePersonalidad = valuePersonalidad - 1;
					if (valuePersonalidad < 0) {
						valuePersonalidad = 0;
					}
					contador_personalidad.setText(valuePersonalidad + "");
					if (valuePersonalidad == 0) {
						contador_personalidad.setVisibility(View.GONE);
					}
					break;

				case INTERESES:
					valueIntereses = valueIntereses - 1;
					if (valueIntereses < 0) {
						valueIntereses = 0;
					}
					contador_intereses.setText(valueIntereses + "");
					if (valueIntereses == 0) {
						contador_intereses.setVisibility(View.GONE);
					}
					break;

				case DEPORTES:
					valueDeportes = valueDeportes - 1;
					if (valueDeportes < 0) {
						valueDeportes = 0;
					}
					contador_deportes.setText(valueDeportes + "");
					if (valueDeportes == 0) {
						contador_deportes.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	/**
	 * Reopens the filter screen for the chip's group by clicking that dialog row, so loadForms
	 * sends the chip's fragment id as "subtipo". A null view reuses the previous chip. The rows
	 * are null until loadMoreCriteria has run, which the retry in listenerTag covers.
	 */
	public void clickEditar2(View view) {

		if(view!=null){
			pastillaSelected = (Pastilla) view;
		}

		switch (pastillaSelected.getGrupo()) {
			case FISICA:
				rfisica.performClick();
				break;
			case DESCRIPCION:
				rdescripcion.performClick();
				break;
			case AREAPROF:
				rareaprof.performClick();
				break;
			case PERSONAL:
				rpersonal.performClick();
				break;
			case HABITOS:
				rhabitos.performClick();
				break;
			case PERSONALIDAD:
				rpersonalidad.performClick();
				break;
			case INTERESES:
				rintereses.performClick();
				break;
			case DEPORTES:
				rdeportes.performClick();
				break;
		}
	}

	private List<NameValuePair> prepareAdvancedSearch(){
		// The sum of the counters is the number of checked items counted by
		// reloadCounterFromFilter. It is used only as a size hint; hashValues is always walked
		// when it holds sections, since restored filters may not have been counted yet.
		int totalSize = valueDeportes+valueFisica+ valuePersonal+ valueIntereses+valueHabitos+valuePersonalidad+valueArea+valueDescripcion;
		if(totalSize>0 || !hashValues.isEmpty()) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					totalSize);

			for (Map.Entry<Integer, ArrayList<SearchItem>> entry : hashValues.entrySet()) {

				ArrayList<SearchItem> values = entry.getValue();

				if (values != null) {

                    for (int j = 0; j < values.size(); j++) {
                        SearchItem item = values.get(j);
                        if (item.getCheck() == 1) {
                            // Each checked item becomes one pair, named by mapKey plus "[]" and
                            // valued by mapValue as text. For example, mapKey "k" with mapValue 3
                            // gives ("k[]", "3"), so several items with the same key repeat the
                            // same name.
                            nameValuePairs.add(new BasicNameValuePair(item.getMapKey() + "[]", "" + item.getMapValue()));
                        }
                    }
				}
			}

			return nameValuePairs;
		}else{
			// With no counted filters and no sections in hashValues, an empty list is returned.
			return new ArrayList<NameValuePair>();
		}
	}
}
