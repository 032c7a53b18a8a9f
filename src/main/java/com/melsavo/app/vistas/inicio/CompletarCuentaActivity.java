/*
 * Collects the remaining sign-up choices for the logged-in user (what they seek, for what, where,
 * and a city) and sends them to the server. Three read-only fields open choice dialogs that write
 * into parallel boolean arrays, where each index matches a label array and an id array loaded from
 * resources; fillForm seeds these arrays from the stored user. The city field asks for suggestions
 * as the user types. It keeps one request in flight and queues at most one follow-up through the
 * consultando and alaespera flags. On submit, the flags are turned into ids, and the reply arrives
 * in result, which either shows the error or restarts at EmptyActivity on a cleared task.
 */
package com.melsavo.app.vistas.inicio;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.OptionsAdapter;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.dialog.Crouton;
import com.melsavo.app.conexiones.TareaCitiesSuggest;
import com.melsavo.app.delegates.CitiesSuggestDelegate;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.City;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.AyudaActivity;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.base.LegalActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompletarCuentaActivity extends FragmentActivity 
	implements android.view.View.OnClickListener, CitiesSuggestDelegate, MDelegate{

	private EditText busco, para, donde;
	/**
	 * Labels shown in the choice dialogs. Index i here matches index i of the matching
	 * *_elements_int ids and *_selected flags, so each trio of resource arrays must be the same
	 * length.
	 */
	private CharSequence[] busco_elements, para_elements, donde_elements;
	private int[] busco_elements_int, para_elements_int, donde_elements_int;
	/**
	 * Flags changed in place by showDialog and read by crearNuevoUsuario. busco and donde keep at
	 * most one true entry, while para may have several.
	 */
	private boolean[] busco_selected, para_selected, donde_selected;
	private CheckBox privacidad;
	private TextView privacidad_texto;
	private AutoCompleteTextView localidad;
	/**
	 * Cities from the last non-empty suggestion reply; an empty reply keeps the previous list.
	 */
	private ArrayList<City> localidades = new ArrayList<City>();
	/**
	 * City picked from the dropdown. Only its ids are sent, so typed text alone never counts as a
	 * city.
	 */
	private City c_seleccionada = null;
	
	private RelativeLayout rprincipal, loptions;
	
	private ImageView atras;
	private Button entrar;
	private Context contexto;
	
	private String[] sopciones;
	
	/**
	 * consultando is true while a suggestion request runs; alaespera records that the text changed
	 * meanwhile, so one more query follows the reply.
	 */
	private boolean consultando = false;
	private boolean alaespera = false;
	
	private final String LEGAL = "click_legalcheck";
	
	/**
	 * Length of the city text at the last query; a shorter text means characters were deleted,
	 * which drops the picked city.
	 */
	private int ciudad_escrita = 0;
	/**
	 * True once a dropdown row was picked; while it holds, typing sends no queries.
	 */
	private boolean isCiudadOK = false;
	
	String s_city = "";
	String s_province = "";
	String s_country = "";
	
	private boolean enter_pulsado = false;
	
	Crouton crouton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completar);
		overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
		
		contexto = this;
		
		// Menu labels padded with tabs. Their order fixes the positions handled in
		// createActionBar: 0 contact, 1 legal, 2 help, 3 close.
		sopciones = new String[]{
					"\t"+getResources().getString(R.string.contactar)+"\t",
					"\t"+getResources().getString(R.string.legal)+"\t",
					"\t"+getResources().getString(R.string.ayuda)+"\t",
					"\t"+getResources().getString(R.string.cerrar)+"\t"
				};

		// Runs first because it assigns loptions, which the spinner touch animation reads.
		createActionBar();

		//Botones del encabezado
		(atras = (ImageView) findViewById(R.id.atras)).setOnClickListener(this);
		
		localidad = (AutoCompleteTextView) findViewById(R.id.et_localidad);
		donde = (EditText) findViewById(R.id.et_donde);
		busco = (EditText) findViewById(R.id.et_busco);
		para = (EditText) findViewById(R.id.et_para);
		entrar = (Button) findViewById(R.id.entrar);
		entrar.setOnClickListener(this);
		
		// Must follow the lookup of localidad above, since it attaches listeners to that view.
		checkLocalidadListener();
		
		donde.setOnClickListener(this);
		busco.setOnClickListener(this);
		para.setOnClickListener(this);
		
		para_elements = getResources().getStringArray(R.array.tipo_para);
		donde_elements = getResources().getStringArray(R.array.tipo_donde);
		busco_elements = getResources().getStringArray(R.array.tipo_busco_busqueda);
		
		// Flags start all false, and fillForm then marks the user's stored choices.
		para_selected = new boolean[para_elements.length];
		donde_selected = new boolean[donde_elements.length];
		busco_selected = new boolean[busco_elements.length];
		
		busco_elements_int = getResources().getIntArray(R.array.tipo_busco_busqueda_id);
		para_elements_int = getResources().getIntArray(R.array.tipo_para_id);
		donde_elements_int = getResources().getIntArray(R.array.tipo_donde_id);
		
		privacidad = (CheckBox) findViewById(R.id.privacidad);
		privacidad.setOnClickListener(this);
		
		privacidad_texto = (TextView) findViewById(R.id.privacidad_texto);
		privacidad_texto.setOnClickListener(this);
		
		AppMelsavo.getInstance().notifyGAScreen("COMPLETE_ACCOUNT");
		
		//CARGAMOS DATOS DEL FORMULARIO DESDE EL USUARIO
		fillForm();

		// Turns the phrases from link_legal1 to link_legal3 inside the privacy text into tappable
		// spans, each opening its page in a browser.
		LinkBuilder.on(privacidad_texto)
				.addLinks(getLinks())
				.build();

	}

	private List<Link> getLinks(){
		List<Link> links = new ArrayList<>();
		Link link1 = new Link(getString(R.string.link_legal1));
		Link link2 = new Link(getString(R.string.link_legal2));
		Link link3 = new Link(getString(R.string.link_legal3));
		link1.setOnClickListener(clickedText -> {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-social.example/generalconditions.php")));
		});
		link2.setOnClickListener(clickedText -> {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-social.example/privacy.php")));
		});
		link3.setOnClickListener(clickedText -> {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-social.example/cookies.php")));
		});
		links.add(link1);
		links.add(link2);
		links.add(link3);
		return links;
	}

	public void fillForm(){
		Usuario user = AppMelsavo.getInstance().getUsuario();
		
		// Gender 1 selects busco option 0 and any other value selects option 1, so busco always
		// starts with exactly one choice.
		if(user.getGender()==1){
			busco_selected[0] = true;
			busco.setText(busco_elements[0]+"");
		}
		else{
			busco_selected[1] = true;
			busco.setText(busco_elements[1]+"");
		}
		
		// Each stored id string is matched against para_elements_int. An exception, such as one
		// from Integer.valueOf, ends this block and is ignored, so the other fields still fill.
		try{
			String chosen = "";
			Iterator<String> iter = user.getListaToPersonalData().iterator();
			while(iter.hasNext()){
				String s = iter.next();
				for(int i=0; i<this.para_elements_int.length; i++){
					if(this.para_elements_int[i]==Integer.valueOf(s)){
						para_selected[i] = true;
						chosen+= para_elements[i]+", ";
					}
				}
			}
			// Drops the trailing ", ": for example, ids found at positions 0 and 3 give "A, B, "
			// and then "A, B". With no match, the text is set empty.
			if(chosen.length()>2)
				chosen = chosen.substring(0, chosen.length()-2);
			
			para.setText(chosen+"");
		}
		catch(Exception e){}
		
		// Only the first id equal to the user's where value is selected; with no match, donde
		// stays empty and unselected.
		for(int i=0; i<this.donde_elements_int.length; i++){
			if(donde_elements_int[i]==user.getWhere()){
				donde.setText(donde_elements[i]+"");
				donde_selected[i] = true;
				break;
			}
		}
	}

	/**
	 * Creamos ActionBar
	 */
	public void createActionBar(){
		// Replaces the default bar contents with a custom view holding the title, a back arrow and
		// the options spinner.
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(CompletarCuentaActivity.this);
		View customView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
		
		loptions = (RelativeLayout) customView.findViewById(R.id.loptions);
		rprincipal = (RelativeLayout) customView.findViewById(R.id.rprincipal);
		loptions.setVisibility(View.VISIBLE);
		
		TextView titulo = (TextView) customView.findViewById(R.id.titulo);
		titulo.setText(getString(R.string.completar_texto));
		
		ABSpinner sopc = (ABSpinner) customView.findViewById(R.id.spinner1);
		sopc.setAdapter(new OptionsAdapter(CompletarCuentaActivity.this, R.layout.actionbar_spinner_options, sopciones, ""));
		sopc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){ //Contacto
					Intent contactar = new Intent(CompletarCuentaActivity.this, ContactarActivity.class);
					CompletarCuentaActivity.this.startActivity(contactar);
				}
				else if(position==1){ //Legal
					Intent legal = new Intent(CompletarCuentaActivity.this, LegalActivity.class);
					CompletarCuentaActivity.this.startActivity(legal);
				}
				else if(position==2){ //Ayuda
					Intent ayuda = new Intent(CompletarCuentaActivity.this, AyudaActivity.class);
					ayuda.putExtra("showmenu", false);
					CompletarCuentaActivity.this.startActivity(ayuda);
				}
				else if(position==3){ //Cerrar
					// Closing opens PreActivity and finishes this screen so it leaves the back
					// stack.
					Intent cerrar = new Intent(new Intent(CompletarCuentaActivity.this, PreActivity.class));
					CompletarCuentaActivity.this.startActivity(cerrar);
					CompletarCuentaActivity.this.finish();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		sopc.setOnTouchListener(Spinner_OnTouch);
		
		((ImageView) customView.findViewById(R.id.atras)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This action-bar arrow only closes the screen. The atras in the content layout,
				// handled in onClick, also clears the session.
				CompletarCuentaActivity.this.finish();
			}//Fin onclick
		});
		
		getActionBar().setCustomView(customView);
		getActionBar().setDisplayShowCustomEnabled(true);
	}

	/**
	 * Deteccion del toque en el spinner para animar el fondo de las opciones
	 * */
	private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
				// On finger lift, fades the options background from a dark red-orange to
				// 0xFFFF4200 over one second. Returning false leaves the touch unconsumed, so the
				// spinner still opens.
				ObjectAnimator anim = ObjectAnimator.ofObject(CompletarCuentaActivity.this.loptions, "backgroundColor", new ArgbEvaluator(),
						Color.argb(255, 187, 50, 2), 0xFFFF4200);
				anim.setDuration(1000);
				anim.start();
			}
			return false;
		}

	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sets the exit animation each time the screen pauses.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	
	public void checkLocalidadListener(){
		localidad.setHorizontallyScrolling(false);
		localidad.setImeActionLabel("OK", EditorInfo.IME_NULL);
		localidad.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Any editor action, including the "OK" key, only hides the keyboard and is
            	// consumed, so it neither queries nor submits.
            	InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(localidad.getWindowToken(), 0); 
				return true;
			}
        });
		localidad.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Example: after a query at 5 characters, ciudad_escrita is 5; deleting one gives
				// 4 < 5, which drops the picked city and its names, so querying resumes.
				if(s.length()<ciudad_escrita){
					c_seleccionada = null;
					isCiudadOK = false;
					s_city = "";
					s_province = "";
					s_country = "";
				}
				
				// ciudad_escrita is updated only while no city is picked, so the shrink check
				// compares against the text length at the last query.
				if(!isCiudadOK){
					prepararConsultaCities();
					ciudad_escrita = s.length();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

	  localidad.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  // The picked row's label is looked up in localidades, the list from the last
			  // non-empty result, since the adapter's own filter may have narrowed the rows to the
			  // typed text; an empty list clears the field so that no city id is sent.
			  if(localidades.size()>0){
				  // If labels repeat, the last matching city is kept.
				  for(City c : localidades) if(c.getLabel().equals(parent.getItemAtPosition(position))) c_seleccionada = c;
				  isCiudadOK = true;
			  }
			  else{
				  c_seleccionada = null;
				  isCiudadOK = false;
				  s_city = "";
				  s_province = "";
				  s_country = "";
				  localidad.setText("");
			  }
	      }
	  });
	}


	
	@Override
	public void resultCitiesSuggest(ArrayList<City> cities) {
		// Cleared first so that the prepararConsultaCities calls below can start a new request.
		consultando = false;
		// A null result is taken as a failed request; the text is queried again only if more
		// was typed while it ran.
		if(cities!=null){
			if(cities.size()>0)
				localidades = cities;

			if(localidades.size()>0){
				// The dropdown rows are rebuilt from localidades each time, replacing the previous
				// adapter.
				String[] provinces = new String[localidades.size()];
				for(int i=0;i<localidades.size(); i++){
					provinces[i]=localidades.get(i).getLabel();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, provinces);
				localidad.setAdapter(adapter);

				// The dropdown opens only while no city is picked; any exception from showing it
				// is ignored.
				if(c_seleccionada==null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								localidad.showDropDown();
							}
							catch(Exception e){
							}
						}
					});
				}
			}
			else{
				if(enter_pulsado){
					Utiles.showInformativeMessage(getString(R.string.nohayciudadesquecoincidan),getErrorToastServiceModel());
					enter_pulsado = false;
				}
			}

			// Text changed while this request ran, so one more query goes out for the current
			// text.
			if(alaespera){
				prepararConsultaCities();
			}

		}
		else{
			if(alaespera){
				prepararConsultaCities();
			}
		}

	}
	
	/**
	 * URL-encodes the typed text as UTF-8 and appends the credential, tag and nonce values from
	 * Utiles.getCredential to form the request argument. It then runs TareaCitiesSuggest, and this
	 * class implements CitiesSuggestDelegate to receive resultCitiesSuggest. Failures are recorded
	 * to Crashlytics and logged.
	 */
	public void suggestCities(String filtro){
		try{
			filtro = URLEncoder.encode(filtro, "utf-8");
			Map credentials = Utiles.getCredential(true);

			TareaCitiesSuggest suggest = new TareaCitiesSuggest(contexto,
					filtro
							+ (String) credentials.get("arg_credentials")
							+ "&tag="+(String) credentials.get("arg_aes_auth_tag")+"&nonce="+(String) credentials.get("arg_aes_nonce"));
			suggest.execute(new Void[0]);

		}
		catch(Exception ex){
			FirebaseCrashlytics.getInstance().recordException(ex);
			Log.e("suggestCities: " + ex.toString());
		}
	}
	
	/**
	 * Turns the selection flags and the picked city into request values, checks them, and calls
	 * MRoute.call_update_register only when all are present.
	 */
	public void crearNuevoUsuario(){
		String seek = Utiles.crearValor(busco_selected, busco_elements_int);
		String para = Utiles.crearValorMultiple(para_selected, para_elements_int);
		String donde = Utiles.crearValor(donde_selected, donde_elements_int);
		
		String cityId = "";
		String provinceId = "";
		String countryId = "";
		// Without a picked city all three ids stay empty strings, which triggers the
		// error_localidad message below.
		if(c_seleccionada!=null){
			cityId = String.valueOf(c_seleccionada.getId());
			provinceId =  String.valueOf(c_seleccionada.getProvinceId());
			countryId = String.valueOf(c_seleccionada.getCountryId());
		}
		
		// The para ids are packed and keyed by position: flags [true,false,true] with ids [4,7,9]
		// give temp of length 2, then [4,9], then {0:"4", 1:"9"}.
		int[] temp = new int[checkActivos(para_selected)];
		int[] a_ids = crearArrays(para_selected, temp, para_elements_int);
		HashMap<Integer, String> toids = createEstructura(a_ids);
		
		List<String> valores = new ArrayList<String>();
		valores.add(provinceId);
		valores.add(cityId);
		valores.add(seek);
		valores.add(donde);
		valores.add(para);
		valores.add(Utiles.getLang());
		valores.add(String.valueOf(1));
		valores.add(countryId);
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("to", toids);
		data.put("seek", seek);
		data.put("where", donde);
		data.put("confirmation", 1);
		data.put("cityId", cityId);
		data.put("provinceId", provinceId);
		data.put("countryId", countryId);
		data.put("lang", Utiles.getLang());
		
		// The city is checked before the other fields, so at most one message shows per tap.
		if(cityId.equals("") || provinceId.equals("") || countryId.equals("")){
			Utiles.showInformativeMessage(getResources().getString(R.string.error_localidad),getErrorToastServiceModel());
		}
		else if(seek.equals("") || para.equals("") || donde.equals("") ){ 
			Utiles.showInformativeMessage(getResources().getString(R.string.error_campos_obligatorios),getErrorToastServiceModel());
		}
		else{ 
			MRoute.call_update_register(contexto, data);
		}
	}
	
	/**
	 * Keys are positions 0 to n-1, and values are the ids as strings.
	 */
	public HashMap<Integer, String> createEstructura(int[]datos){
		HashMap<Integer, String> nuevos = new HashMap<Integer, String>();
		for(int i=0; i<datos.length; i++){
			nuevos.put(i, datos[i]+"");
		}
		return nuevos;
	}
	
	/**
	 * Counts true flags; the count sizes the target array for crearArrays.
	 */
	public int checkActivos(boolean[] elements){
		int i=0;
		for(int x=0; x<elements.length; x++){
			if(elements[x]){
				i++;
			}
		}
		return i;
	}
	
	/**
	 * Copies the ids at selected positions into newarray in order and returns that same array.
	 * newarray needs at least as many slots as selected has true entries, or the copy throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[] crearArrays(boolean[] selected, int[] newarray, int[] elements){
		int x=0;
		for(int i=0; i<selected.length; i++){
			if(selected[i]){
				newarray[x] = elements[i];
				x++;
			}
		}
		return newarray;
	}
	
	@Override
	public void onClick(View v) {
		if(v instanceof FrameLayout){
			crouton.cancel();
			crouton.hide();
		}
		else if(v==entrar){
			// Submitting requires the privacy box to be ticked; otherwise only error_privacidad
			// shows.
			if(privacidad.isChecked()){
				crearNuevoUsuario();
			}
			else{
				Utiles.showInformativeMessage(getResources().getString(R.string.error_privacidad),getErrorToastServiceModel());
			}
		}
		else if(v==para){
			// para is the only field whose dialog allows several choices.
			showDialog(para_elements, para_selected, getResources().getString(R.string.para), true, para);
		}
		else if(v==donde){
			showDialog(donde_elements, donde_selected, getResources().getString(R.string.donde), false, donde);
		}
		else if(v==busco){
			showDialog(busco_elements, busco_selected, getResources().getString(R.string.busco), false, busco);
		}
		else if(v==atras){
			// Clears the session and restarts at EmptyActivity with the "reset" extra on a new,
			// cleared task, so no earlier screen stays on the back stack.
			AppMelsavo.getInstance().clearSession();
			Intent intent = new Intent(contexto, EmptyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("reset", true);
			overridePendingTransition(0,0);
			startActivity(intent);
		}
		else if(v==privacidad_texto){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-social.example/condicionesgenerales.php"));
			startActivity(intent);
		}
		else if(v==privacidad){
			// Ticking the box only sends an analytics event; its checked state is read at submit.
			notifyEvent(LEGAL);
		}
	}
	
	/**
	 * Sends a signup event under the screen name "Registro2Activity", with the given action and a
	 * fixed label, and then sends a screen-view hit.
	 */
	public void notifyEvent(String action){
		Tracker mTracker = AppMelsavo.getInstance().getTracker();
		mTracker.setScreenName("Registro2Activity");
		mTracker.send(new HitBuilders.EventBuilder().setCategory("signup").setAction(action).setLabel("signup_secondpage").build());
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Changes the caller's boolselected array in place. In multiple mode the text is updated only
	 * on OK; cancelling restores the flags it opened with. In single mode a tap
	 * selects the item, sets the text and closes the dialog.
	 */
	public void showDialog(final CharSequence[] elements, final boolean[] boolselected, String title, final boolean multiple, final EditText etextfield){
		AlertDialog.Builder dialog = new AlertDialog.Builder(CompletarCuentaActivity.this);
		dialog.setTitle(title);
		
		
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In single mode this loop adds nothing and the text is left alone, because the
				// tap already set it.
				String escritos = "";
				for(int x=0; x<elements.length; x++){
					if(boolselected[x] && multiple){
						escritos+= elements[x]+", ";
					}
				}
				if(multiple){
					if(escritos.length()>2)
						escritos = escritos.substring(0, escritos.length()-2);
					etextfield.setText(escritos);
				}
			}
		});
		if(multiple){
			// Snapshot taken before the dialog shows, so a cancel can restore the flags.
			final boolean[] copia = boolselected.clone();
			dialog.setMultiChoiceItems(elements, boolselected, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					boolselected[which] = isChecked;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					System.arraycopy(copia, 0, boolselected, 0, copia.length);
				}
			});
		}
		else{
			// getSelected returns -1 when nothing is flagged, which opens the list with no item
			// checked.
			dialog.setSingleChoiceItems(elements, getSelected(boolselected), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog1, int which) {
					resetSeleccionados(boolselected);
					boolselected[which] = true;
					String escritos = "";
					// Appending and then trimming ", " leaves just the tapped label.
					escritos+=elements[which]+", ";
					if(escritos.length()>2)
						escritos = escritos.substring(0, escritos.length()-2);
					etextfield.setText(escritos);
					dialog1.dismiss();
				}
			});
		}
		
		dialog.show();
	}
	/**
	 * Returns the first flagged index, or -1 when none is set.
	 */
	public int getSelected(boolean[] selected){
		int seleccionado = -1;
		for(int i=0; i<selected.length; i++){
			if(selected[i]){
				seleccionado = i;
				break;
			}
		}
		return seleccionado;
	}
	public void resetSeleccionados(boolean[] selected){
		for(int i=0; i<selected.length; i++){
			selected[i] = false;
		}
	}
	
	/**
	 * Queries start at 3 characters. When idle, a query is posted 5 ms later and reads the text at
	 * that moment; when busy, only alaespera is set, so several changes during one request
	 * collapse into one follow-up.
	 */
	public void prepararConsultaCities(){
		if(localidad.getText().length()>2){
			if(!consultando){
				alaespera = false;
				Handler handler = new Handler();
				handler.postDelayed(() -> {
					consultando = true;
					suggestCities(localidad.getText().toString());//La consulta
				}, 5);
			}
			else{
				alaespera = true;
			}
		}
	}
	
	/** Getting response*/
	@Override
	public void result(Mresponse mresponse) {
		// On error the server message shows and the user stays here; on success the app restarts
		// at EmptyActivity on a cleared task.
		if (mresponse.hasError()) {
			Utiles.showInformativeMessage(mresponse.getErrorMessage(),getErrorToastServiceModel());
		} else {
			Intent intent = new Intent(this, EmptyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(0,0);
			startActivity(intent);
		}
	}

	/**
	 * Builds an error-styled toast model rooted at toast_layout_root in this screen's layout.
	 */
	private ToastServiceModel getErrorToastServiceModel() {
		ToastServiceModel toastServiceModel = new ToastServiceModel(
				getApplicationContext(),
				getLayoutInflater(),
				findViewById(R.id.toast_layout_root));
		toastServiceModel.setIsErrorMessage(true);
		return toastServiceModel;
	}
}
