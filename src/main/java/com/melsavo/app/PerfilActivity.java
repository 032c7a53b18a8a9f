/*
 * Shows the signed-in user's own profile, credits and VIP status, and sends the user to other
 * screens to edit them. onCreate binds the views and fills them from the user object held by
 * AppMelsavo. It loads parallel label/id resource arrays and sends a profile request. As the
 * MDelegate, result() receives responses: procesarMyProfile parses the profile into that shared
 * user, fires the premium request and repaints, and procesarPremium updates VIP fields and
 * credits. Edit, photo, settings and purchase screens open for a result, and onActivityResult
 * repaints from the shared user or passes a result code back to this screen's caller.
 */
package com.melsavo.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Fotografia;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every tappable view it binds and as the callback target handed
 * to each MRoute call, so both onClick and result dispatch on identity or operation key.
 */
public class PerfilActivity extends MyActivityFragment  implements OnClickListener, MDelegate 
{

	/**
	 * Same object as this, stored so anonymous listeners and dialogs can build intents and dialogs
	 * without naming the outer class.
	 */
	private Context contexto;
	private TextView tv_titulo;
	private TextView tv_edad;
	/**
	 * Bound to R.id.fvalida and used as a text notice for photo status -1 or -2, not as an image.
	 */
	private TextView imagen_perfil;
	private TextView tv_ciudad;
	private TextView tv_progress;
	private ImageView imagen;
	private TextView campo_desc1;
	/**
	 * A clickable EditText whose text shows the photo count and whose click opens the photos
	 * screen.
	 */
	private EditText misfotos;
	private TextView cr_count_title;
	
	/**
	 * Edit icons; onClick maps each to a page number passed to PerfilAgrupadoActivity.
	 */
	private ImageView editar_presentacion;
	private ImageView editar_datos;
	private ImageView editar_descrpcion;
	private ImageView editar_personalidad;
	private ImageView editar_intereses;
	
	private TextView ten;
	private TextView tpara;
	private TextView tidioma;
	private TextView tfecha;
	private TextView tsoy;
	private TextView tpais;
	private TextView tedadentre;
	private TextView tbusco;
	/**
	 * Local reference to the user kept by AppMelsavo; it is fetched again wherever another screen
	 * may have replaced or changed it (procesarMyProfile, onResume, repintar, updateVipCredits).
	 */
	private Usuario usuario;
	
	/**
	 * Label arrays; each pairs by index with the int id array of the same prefix, so both
	 * resources must list items in the same order and with the same length.
	 */
	private CharSequence[] busco_elements;
	private CharSequence[] para_elements;
	private CharSequence[] en_elements;
	private CharSequence[] idioma_elements;
	
	/**
	 * Id arrays compared with the user's stored codes; a match at index i selects the label at
	 * index i of the matching label array.
	 */
	private int[] busco_elements_int;
	private int[] para_elements_int;
	private int[] en_elements_int;
	private int[] idioma_elements_int;

	private Button brecargar;
	/**
	 * Purchase buttons that both open PremiumActivity with request code 2000, differing only in
	 * the tipo and titulo extras.
	 */
	private Button bvip; 
	private TextView tvip; 
	private TextView tvipfecha; 
	
	/**
	 * Set only when the photos screen returns 1001; onBackPressed then returns 1001 to this
	 * screen's caller so it can refresh the main photo.
	 */
	private boolean repintar_mainphoto = false;
	
	/** PARA INTERESES */
	private TextView bdeportefav;
	/**
	 * Text fields for interest codes; FDE codes fill bdeportefav and the single PDE code fills
	 * bdeporte.
	 */
	private TextView bdeporte;
	private TextView bcine;
	private TextView bmusica;
	private TextView blugares;
	private TextView baficiones;

	private CharSequence[] aficiones_elements;
	private CharSequence[] deporte_favorito_elements;
	private CharSequence[] deporte_elements;
	private CharSequence[] cine_elements;
	private CharSequence[] musica_elements;
	private CharSequence[] lugares_elements;
	
	/**
	 * Interest id arrays; loadIntereses reads them together with the label arrays above.
	 */
	private int[] deporte_favorito_elements_int;
	private int[] deporte_elements_int;
	private int[] cine_elements_int;
	private int[] musica_elements_int;
	private int[] lugares_elements_int;
	private int[] aficiones_elements_int;

	/** PARA PERSONALIDAD */
	private TextView bcultural;
	/**
	 * Text fields for personality codes, one per trait key (CUL, HUM, ROM, EDU, ESP, DET, IRR,
	 * REF, COM, OPT).
	 */
	private TextView bhumor;
	private TextView bromantico;
	private TextView beducado;
	private TextView bespontaneo;
	private TextView bdetallista;
	private TextView birritable;
	private TextView breflexivo;
	private TextView bcomunicativo;
	private TextView boptimista;
	
	/**
	 * Only the cultural trait has its own resource; the other traits all load the same
	 * tipo_personalidad labels.
	 */
	private CharSequence[] cultural_elements;
	private CharSequence[] humor_elements;
	private CharSequence[] romantico_elements;
	private CharSequence[] educado_elements;
	private CharSequence[] espontaneo_elements;
	private CharSequence[] irritable_elements;
	private CharSequence[] reflexivo_elements;
	private CharSequence[] comunicativo_elements;
	private CharSequence[] optimista_elements;
		
	/**
	 * detallista has an id array but no label array of its own.
	 */
	private int[] cultural_elements_int;
	private int[] humor_elements_int;
	private int[] romantico_elements_int;
	private int[] educado_elements_int;
	private int[] espontaneo_elements_int;
	private int[] detallista_elements_int;
	private int[] irritable_elements_int;
	private int[] reflexivo_elements_int;
	private int[] comunicativo_elements_int;
	private int[] optimista_elements_int;
	

	/** PARA DESCRIPCION */
	private TextView baltura;
	/**
	 * Text fields for description codes; loadMiDescripcion fills each from one key of the
	 * description object.
	 */
	private TextView bpeso;
	private TextView bfisica;
	private TextView bapariencia;
	private TextView bsexo;
	private TextView betnico;
	private TextView bidiomas;
	private TextView breligion;
	private TextView bpracticante;
	private TextView bestudios;
	private TextView bprofesional;
	private TextView bpareja;
	private TextView bhijos;
	private TextView bfumador;
	private TextView bbebedor;
	
	private CharSequence[] altura_elements;
	private CharSequence[] peso_elements;
	private CharSequence[] fisica_elements;
	private CharSequence[] apariencia_elements;
	private CharSequence[] sexo_elements;
	private CharSequence[] etnico_elements;
	private CharSequence[] idiomas_elements;
	private CharSequence[] religion_elements;
	private CharSequence[] practicante_elements;
	private CharSequence[] estudios_elements;
	private CharSequence[] profesional_elements;
	private CharSequence[] pareja_elements;
	private CharSequence[] hijos_elements;
	private CharSequence[] fumador_elements;
	private CharSequence[] bebedor_elements;
	
	/**
	 * Description id arrays, paired by index with the label arrays above and passed together to
	 * preCargarValores.
	 */
	private int[] altura_elements_int;
	private int[] peso_elements_int;
	private int[] fisica_elements_int;
	private int[] apariencia_elements_int;
	private int[] sexo_elements_int;
	private int[] etnico_elements_int;
	private int[] idiomas_elements_int;
	private int[] religion_elements_int;
	private int[] practicante_elements_int;
	private int[] estudios_elements_int;
	private int[] profesional_elements_int;
	private int[] pareja_elements_int;
	private int[] hijos_elements_int;
	private int[] fumador_elements_int;
	private int[] bebedor_elements_int;

	/**
	 * Builds the screen in two passes: it first fills views from whatever the shared user already
	 * holds, then sends the profile request whose response overwrites them through result. The
	 * arrays for interests, personality and description are loaded near the end of this method.
	 * loadIntereses, loadMiDescripcion and loadMiPersonalidad read them, so any change must keep
	 * them assigned before those methods run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil);
		this.contexto = this;
		// Read before any view is filled; everything shown before the profile response arrives
		// comes from this cached object.
		usuario = AppMelsavo.getInstance().getUsuario();
		
		tv_titulo = (TextView) findViewById(R.id.tv_titulo);
		tv_edad = (TextView) findViewById(R.id.tv_edad);
		// The photo-status notice; its visibility is decided later from getPhotoStatus.
		imagen_perfil = (TextView) findViewById(R.id.fvalida);
		tv_ciudad = (TextView) findViewById(R.id.tv_ciudad);
		
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		imagen = (ImageView) findViewById(R.id.image);
		campo_desc1 = (TextView) findViewById(R.id.campo_desc1);
		
		TextView talias = (TextView) findViewById(R.id.talias);
		tfecha = (TextView) findViewById(R.id.tfecha);
		tidioma = (TextView) findViewById(R.id.tidioma);
		tpais = (TextView) findViewById(R.id.tpais);
		tpara = (TextView) findViewById(R.id.tpara);
		ten = (TextView) findViewById(R.id.ten);
		tbusco = (TextView) findViewById(R.id.tbusco);
		tsoy = (TextView) findViewById(R.id.tsoy);
		tedadentre = (TextView) findViewById(R.id.tedadentre);
		
		// Fills the email and password rows, which sit outside the profile response and never
		// change on this screen.
		setupPassText();
		
		
		AppMelsavo.getInstance().getInfo();
		// Built as "min y max", with the connecting word taken from the localized y string.
		tedadentre.setText(usuario.getMinAge()+" "+getString(R.string.y)+" "+usuario.getMaxAge());
		
		
		
		// Label arrays for the main profile rows; the language loop below uses the idioma pair
		// right away.
		busco_elements = getResources().getStringArray(R.array.tipo_busco_busqueda); 
		para_elements = getResources().getStringArray(R.array.tipo_para); 
		en_elements = getResources().getStringArray(R.array.tipo_donde); 
		idioma_elements = getResources().getStringArray(R.array.tipo_idioma_device); 

		
		
		busco_elements_int = getResources().getIntArray(R.array.tipo_busco_busqueda_id); 
		para_elements_int = getResources().getIntArray(R.array.tipo_para_id); 
		en_elements_int = getResources().getIntArray(R.array.tipo_donde_id); 
		idioma_elements_int = getResources().getIntArray(R.array.tipo_idioma_device_id); 

		
		// The completeness percentage is clickable and opens the same edit page as editar_datos.
		tv_progress.setOnClickListener(this); 
		
		if (usuario != null)
		{
			tv_titulo.setText(usuario.getAlias());
			tv_edad.setText(usuario.getAge());
			talias.setText(usuario.getAlias());
			tfecha.setText(usuario.getBirthday());
			tpais.setText(usuario.getLocalizacion());
			
			// Starts from the hombre string and switches to mujer only when gender is 0, so any
			// other gender code shows hombre.
			tsoy.setText(getString(R.string.hombre));
			if (usuario.getGender() == 0) tsoy.setText(getString(R.string.mujer));
			

		}
		
		// Must run after setContentView because it replaces the action bar's content with a custom
		// view.
		createActionBar();

		misfotos = (EditText) findViewById(R.id.misfotos);
		misfotos.setOnClickListener(this); 
		
        cr_count_title = (TextView) findViewById(R.id.cr_count_title);
        // The tienexcreditos string is a format with one placeholder filled by the credit count.
        cr_count_title.setText(String.format(getString(R.string.tienexcreditos), usuario.getCredits()));

        
        editar_presentacion = (ImageView) findViewById(R.id.editar_mi_presentacion);
        editar_datos = (ImageView) findViewById(R.id.editar_mis_datos);
        editar_descrpcion = (ImageView) findViewById(R.id.editar_mi_descripcion);
        editar_personalidad = (ImageView) findViewById(R.id.editar_mi_personalidad);
        editar_intereses = (ImageView) findViewById(R.id.editar_mis_intereses);
        
        brecargar = (Button) findViewById(R.id.recargar_creditos);
		bvip = (Button) findViewById(R.id.hazvip); 
		tvip = (TextView) findViewById(R.id.tvip); 
		tvipfecha = (TextView) findViewById(R.id.tvipfecha); 
		 
    	editar_presentacion.setOnClickListener(this); 
    	editar_datos.setOnClickListener(this); 
    	editar_descrpcion.setOnClickListener(this); 
    	editar_personalidad.setOnClickListener(this); 
    	editar_intereses.setOnClickListener(this); 
    	brecargar.setOnClickListener(this);
		bvip.setOnClickListener(this);
		// Sends the profile request; the response returns through result() with operation
		// Keys.MYPROFILE.
		callProfile();
		// Reports this screen under the name PROFILE to the app's analytics hook.
		AppMelsavo.getInstance().notifyGAScreen("PROFILE");
		
		
		// Takes the first label whose id equals the user's language code; with no match the text
		// stays empty.
		String idioma = "";  
		for (int i=0; i < idioma_elements.length; i++) {
			if (idioma_elements_int[i] == usuario.getLanguage()) {
				idioma = idioma_elements[i].toString(); 
				break;
			}
		} 
		
		// If anything here throws, tidioma keeps its layout text and onCreate continues.
		try {
			// A nonzero only-language flag appends ". (" plus the solomiidioma string plus ")" to
			// the language label.
			if (usuario.getOnlyLanguage() != 0) {  
				idioma = idioma+". ("+getString(R.string.solomiidioma)+")";
			}
			tidioma.setText(idioma); 
		} catch (Exception e) {
		}
		
		
	    /**   PARA INTERESES  */
		bdeportefav = (TextView) findViewById(R.id.bdeportefav);
		bdeporte = (TextView) findViewById(R.id.bdeporte);
		bcine = (TextView) findViewById(R.id.bcine);
		bmusica = (TextView) findViewById(R.id.bmusica);
		blugares = (TextView) findViewById(R.id.blugares);
		baficiones = (TextView) findViewById(R.id.baficiones);
		
		// Interest labels and ids; loadIntereses pairs deporte_favorito with FDE codes, deporte
		// with PDE, cine with CIN, musica with MUS, lugares with LFR and aficiones with AFI.
		deporte_favorito_elements = getResources().getStringArray(R.array.tipo_deporte_fav); 
		deporte_elements = getResources().getStringArray(R.array.tipo_deporte); 
		cine_elements = getResources().getStringArray(R.array.tipo_cine); 
		musica_elements = getResources().getStringArray(R.array.tipo_musica); 
		lugares_elements = getResources().getStringArray(R.array.tipo_lugares); 
		aficiones_elements = getResources().getStringArray(R.array.tipo_aficiones); 
		
		aficiones_elements_int = getResources().getIntArray(R.array.tipo_aficiones_id); 
		deporte_elements_int = getResources().getIntArray(R.array.tipo_deporte_id); 
		deporte_favorito_elements_int = getResources().getIntArray(R.array.tipo_deporte_fav_id); 
		cine_elements_int = getResources().getIntArray(R.array.tipo_cine_id); 
		musica_elements_int = getResources().getIntArray(R.array.tipo_musica_id); 
		lugares_elements_int = getResources().getIntArray(R.array.tipo_lugares_id); 
		
		/**   PARA PERSONALIDAD  */
		bcultural = (TextView) findViewById(R.id.bcultural);
		bhumor = (TextView) findViewById(R.id.bhumor);
		bromantico = (TextView) findViewById(R.id.bromantico);
		beducado = (TextView) findViewById(R.id.beducado);
		bespontaneo = (TextView) findViewById(R.id.bespontaneo);
		bdetallista = (TextView) findViewById(R.id.bdetallista);
		birritable = (TextView) findViewById(R.id.birritable);
		breflexivo = (TextView) findViewById(R.id.breflexivo);
		bcomunicativo = (TextView) findViewById(R.id.bcomunicativo);
		boptimista = (TextView) findViewById(R.id.boptimista);

		
		// Personality labels; the shared tipo_personalidad list means a code shows the same word
		// for any of these traits.
		cultural_elements = getResources().getStringArray(R.array.tipo_personalidad_cultural); 
		humor_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		romantico_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		educado_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		espontaneo_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		irritable_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		reflexivo_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		comunicativo_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		optimista_elements = getResources().getStringArray(R.array.tipo_personalidad); 
		

		// Personality ids, paired by index with the labels above; cultural again uses its own
		// resource.
		cultural_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id_cultural); 
		humor_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		romantico_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		educado_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		espontaneo_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		detallista_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		irritable_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		reflexivo_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		comunicativo_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		optimista_elements_int = getResources().getIntArray(R.array.tipo_personalidad_id); 
		
		/**   PARA DESCRIPCION   */
		baltura = (TextView) findViewById(R.id.baltura);
		bpeso = (TextView) findViewById(R.id.bpeso);
		bfisica = (TextView) findViewById(R.id.bfisica);
		bapariencia = (TextView) findViewById(R.id.bapariencia);
		bsexo = (TextView) findViewById(R.id.bsexo);
		betnico = (TextView) findViewById(R.id.betnico);
		bidiomas = (TextView) findViewById(R.id.bidiomas);
		breligion = (TextView) findViewById(R.id.breligion);
		bpracticante = (TextView) findViewById(R.id.bpracticante);
		bestudios = (TextView) findViewById(R.id.bestudios);
		bprofesional = (TextView) findViewById(R.id.bprofesional);
		bpareja = (TextView) findViewById(R.id.bpareja);
		bhijos = (TextView) findViewById(R.id.bhijos);
		bfumador = (TextView) findViewById(R.id.bfumador);
		bbebedor = (TextView) findViewById(R.id.bbebedor);
		
		// Description labels; the resource names differ from the field names in places
		// (constitucion feeds fisica, orientacion feeds sexo, area_profesional feeds profesional).
		altura_elements = getResources().getStringArray(R.array.tipo_altura); 
		peso_elements = getResources().getStringArray(R.array.tipo_peso); 
		fisica_elements = getResources().getStringArray(R.array.tipo_constitucion); 
		apariencia_elements = getResources().getStringArray(R.array.tipo_apariencia); 
		sexo_elements = getResources().getStringArray(R.array.tipo_orientacion); 
		etnico_elements = getResources().getStringArray(R.array.tipo_origen_etnico); 
		idiomas_elements = getResources().getStringArray(R.array.tipo_idioma); 
		religion_elements = getResources().getStringArray(R.array.tipo_religion); 
		practicante_elements = getResources().getStringArray(R.array.tipo_practicante); 
		estudios_elements = getResources().getStringArray(R.array.tipo_nivel_estudios); 
		profesional_elements = getResources().getStringArray(R.array.tipo_area_profesional); 
		pareja_elements = getResources().getStringArray(R.array.tipo_pareja); 
		hijos_elements = getResources().getStringArray(R.array.tipo_hijos); 
		fumador_elements = getResources().getStringArray(R.array.tipo_fumador); 
		bebedor_elements = getResources().getStringArray(R.array.tipo_bebedor); 
		
		
		// Description ids, paired by index with the labels loaded just above.
		altura_elements_int = getResources().getIntArray(R.array.tipo_altura_id); 
		peso_elements_int = getResources().getIntArray(R.array.tipo_peso_id); 
		fisica_elements_int = getResources().getIntArray(R.array.tipo_constitucion_id); 
		apariencia_elements_int = getResources().getIntArray(R.array.tipo_apariencia_id); 
		sexo_elements_int = getResources().getIntArray(R.array.tipo_orientacion_id); 
		etnico_elements_int = getResources().getIntArray(R.array.tipo_origen_etnico_id); 
		idiomas_elements_int = getResources().getIntArray(R.array.tipo_idioma_id); 
		religion_elements_int = getResources().getIntArray(R.array.tipo_religion_id); 
		practicante_elements_int = getResources().getIntArray(R.array.tipo_practicante_id); 
		estudios_elements_int = getResources().getIntArray(R.array.tipo_nivel_estudios_id); 
		profesional_elements_int = getResources().getIntArray(R.array.tipo_area_profesional_id); 
		pareja_elements_int = getResources().getIntArray(R.array.tipo_pareja_id); 
		hijos_elements_int = getResources().getIntArray(R.array.tipo_hijos_id); 
		fumador_elements_int = getResources().getIntArray(R.array.tipo_fumador_id); 
		bebedor_elements_int = getResources().getIntArray(R.array.tipo_bebedor_id); 
		
		
	}
	
	
	
	/**
	 * Fills the account rows from the login values AppMelsavo holds: the stored password when one
	 * exists, otherwise a fixed placeholder of asterisks. Either way PasswordTransformationMethod
	 * masks the text on screen. The email row shows getUserLogin directly.
	 */
	private void setupPassText() {
		
		TextView temail = (TextView) findViewById(R.id.temail);
		TextView tpass = (TextView) findViewById(R.id.tpass);
		String pass = AppMelsavo.getInstance().getPassLogin();
		
		if (pass != null && !pass.isEmpty()) {
			tpass.setText(AppMelsavo.getInstance().getPassLogin());
		} else {
			tpass.setText("******");
		}
		tpass.setTransformationMethod(new PasswordTransformationMethod());
		
		temail.setText(AppMelsavo.getInstance().getUserLogin());
		
	}
	
	
	/** ROTACION */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	        // Android calls this only for configuration changes the activity declares it handles
	        // itself; it then shows a long secure toast reading L for landscape or P for portrait,
	        // and no other orientation shows a toast.
	        super.onConfigurationChanged(newConfig); 
	        // Checks the orientation of the screen
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
	            // FlagSecureHelper.makeSecureToast is used in place of Toast.makeText for both
	            // messages.
	            Toast toast  = FlagSecureHelper.makeSecureToast(getApplicationContext(), "L", Toast.LENGTH_LONG);
				toast.show();
	        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	Toast toast  = FlagSecureHelper.makeSecureToast(getApplicationContext(), "P", Toast.LENGTH_LONG);
				toast.show();
	        }
	    }
	
	
	/**
	 * Starts the own-profile request with no extra data; MRoute reports back through result() on
	 * this activity.
	 */
	public void callProfile()
	{
		MRoute.call_profile(this, null); 
    }
	 

	/**
	 * Replaces the stock action bar with a custom view that has a title, a back area and a save
	 * icon; the stock icon and title are hidden first so only the custom view shows.
	 */
	public void createActionBar()
	{
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.custom_activity_actionbar, null);
		
		TextView titulo = (TextView) v.findViewById(R.id.titulo); 
		titulo.setText(getResources().getString(R.string.miperfil));
 
		// The custom bar layout has a spinner used elsewhere; this screen hides it.
		ABSpinner spinner1 = (ABSpinner) v.findViewById(R.id.spinner1); 
		spinner1.setVisibility(View.GONE);
		
		LinearLayout latras = (LinearLayout) v.findViewById(R.id.latras);
		// Goes through onBackPressed so the 1001 result for a changed main photo is kept.
		latras.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		ImageView guardar = (ImageView) v.findViewById(R.id.guardar);
		guardar.setVisibility(View.VISIBLE);
		// The save icon is hidden by default in the shared layout and shown here; it opens the
		// settings screen through modif.
		guardar.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				modif();
			}
		});
		
		getActionBar().setCustomView(v);
		getActionBar().setDisplayShowCustomEnabled(true);
		
	}
	
	/**
	 * Opens AjustesActivity with request code 1000, unless AppMelsavo reports no connection, in
	 * which case its offline screen is launched instead; onActivityResult handles code 1000.
	 */
	public void modif() 
	{
		Intent i = new Intent(this, AjustesActivity.class);
		if (AppMelsavo.getInstance().getSinConexion()) {
			AppMelsavo.getInstance().launchSinConn(this); 
		} else {
			startActivityForResult(i, 1000); 
		}
		
	}
	
	/**
	 * Ends the screen without calling super; the result is set to 1001 only when the photos screen
	 * reported a main photo change, otherwise no result code is set here.
	 */
	@Override
	public void onBackPressed()
	{   
		if (repintar_mainphoto) {
			PerfilActivity.this.setResult(1001); 
		}
		PerfilActivity.this.finish();
	}
	
	/**
	 * Dispatches MRoute responses by operation key; responses flagged as errors and unknown
	 * operations are ignored, so the views keep their cached values.
	 */
	@Override
	public void result(Mresponse mResp)
	{
		if (mResp.getOperation().equals(Keys.MYPROFILE))
		{
			if (!mResp.hasError())
			{
				// getResult() is turned into a string and parsed again as JSON by the handler.
				procesarMyProfile(mResp.getResult().toString());
			}
		}
		else if (mResp.getOperation().equals(Keys.PROFILE_PREMIUM))
		{
			if (!mResp.hasError())
			{
				procesarPremium(mResp.getResult().toString());
			}
		} 
		
	}
	
 
	/**
	 * Parses the premium response into the shared user and repaints the VIP block and credits. A
	 * vip object sets the renewal fields and VIP 1; its absence sets VIP 0. Credits are read in
	 * every case. Any missing key or parse error is recorded to Crashlytics and logged, and the
	 * remaining steps are skipped.
	 */
	public void procesarPremium(String dato) {
		// Kept before parsing so a change from VIP to non-VIP can be detected afterwards.
		int vip_inicial = usuario.getVip();
		try
		{

			JSONObject json = new JSONObject(dato);
			// The result field is read with getString and parsed again, which gives a JSONObject
			// whether the server sent an object or an encoded JSON string.
			JSONObject json_result = new JSONObject(json.getString("result"));
			JSONObject json_items = json_result.getJSONObject("items");
			
			// isNull is true both for a missing vip key and for JSON null, and either case clears
			// VIP.
			if (!json_items.isNull("vip")) {
				JSONObject json_vip_items = json_items.getJSONObject("vip");
				 
				// Every renewal key is read with a strict getter, so one missing key throws before
				// setVip(1) runs.
				usuario.setRenewvip( json_vip_items.getInt("autoRenew") );
				usuario.setRenewdate( json_vip_items.getString("renewDate") ); 
				usuario.setRenewenddate( json_vip_items.getString("endDate") );
				usuario.setRenewCuanto(json_vip_items.getString("pricePerWeek")); 

				
				usuario.setRenewDuracionTipo(json_vip_items.getString("durationType"));  
				usuario.setRenewDuracion(json_vip_items.getString("duration"));  
				usuario.setRenewCurrency(json_vip_items.getInt("currency"));  
				usuario.setRenewPrice(json_vip_items.getString("price"));  
				
				usuario.setRenewSuscripcion(json_vip_items.getString("subscriptionId"));  
				

				usuario.setVip(1);
			} else {
				usuario.setVip(0);	
			}
			// If credits is missing, the exception skips setUsuario, the credits text and
			// contentVip, but the VIP fields already set on usuario stay set.
			usuario.setCredits(json_items.getInt("credits"));  
			AppMelsavo.getInstance().setUsuario(usuario);
			
			cr_count_title.setText(String.format(getString(R.string.tienexcreditos), usuario.getCredits()));


			/** SI HA EXPIRADO */

			if (vip_inicial == 1 && usuario.getVip() == 0) {
				showDialogVipYaNo();
			}
			
			contentVip();
			
		}
		catch (Exception e) 
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("Error procesarpremium: "+e.toString());
		}
	}
	
	/**
	 * Shows either the VIP status with its date line or the non-VIP text with the VIP button; only
	 * VIP value 1 counts as VIP, and any other value takes the non-VIP branch.
	 */
	public void contentVip() {
		 
		 if (usuario.getVip() == 1) { 
			 tvip.setText(getString(R.string.eresusuariovip));
			 bvip.setVisibility(View.GONE);
			 
			 tvipfecha.setVisibility(View.VISIBLE);
			 // Both branches below format this renewal date; only the leading label differs,
			 // renovacion with auto-renew and finalizacion without.
			 long inicio_long = Utiles.processDateFromInicio(usuario.getRenewdate()); 
			 String inicio = "";
			 String fin = "";
		     // Auto-renew value 1 selects the renewal label; any other value selects the end
		     // label.
		     if (usuario.getRenewvip() == 1) {  /** AUTORENEW */
		    		// The localized de word is wrapped in single quotes inside the pattern so it
		    		// is kept as literal text between day, month and year; the bold (?) is
		    		// rendered through Html.fromHtml.
		    		inicio = getString(R.string.renovacion)+" "+Utiles.getDateFormattedExtended("dd '"+getString(R.string.de)+"' MMMM '"+getString(R.string.de)+"' yyyy",inicio_long)+" <b>(?)</b>"; 
		    		tvipfecha.setText(Html.fromHtml( inicio ));
		     } else { 
		    	 fin = getString(R.string.finalizacion)+" "+Utiles.getDateFormattedExtended("dd '"+getString(R.string.de)+"' MMMM '"+getString(R.string.de)+"' yyyy",inicio_long)+" <b>(?)</b>";
		    	 tvipfecha.setText(Html.fromHtml( fin ));
		     }
		     // Tapping the date line opens the VIP information dialog, handled in onClick.
		     tvipfecha.setOnClickListener(this);
		     
		 } else {
			 tvip.setText(getString(R.string.noeresvip));
			 bvip.setVisibility(View.VISIBLE); 
			 tvipfecha.setVisibility(View.GONE);
		 } 
	} 
	

	/**
	 * Parses the full own-profile response into the shared user, saves it back to AppMelsavo and
	 * repaints every section. Any missing key or malformed value throws, and the catch records and
	 * logs it. Fields written to usuario before the failing key stay set; the save and the repaint
	 * are skipped.
	 */
	public void procesarMyProfile(String dato)
	{  
		// Sent before parsing, so the premium request goes out even when this response fails to
		// parse.
		MRoute.call_get_profile_premium(this, null);
		try
		{

			JSONObject json = new JSONObject(dato);
			JSONObject json_result = new JSONObject(json.getString("result"));
			JSONObject json_items = json_result.getJSONObject("items");
			
			
			JSONObject json_user = json_items.getJSONObject("user");
			JSONObject json_presentation = json_items.getJSONObject("presentation");
			JSONObject json_personalData = json_items.getJSONObject("personalData");
			JSONObject json_description = json_items.getJSONObject("description");
			JSONObject json_personality = json_items.getJSONObject("personality");
			JSONObject json_interests = json_items.getJSONObject("interests");
			JSONArray json_photos = json_items.getJSONArray("photos");
			
			
			// Values are written onto the user object fetched again from AppMelsavo, not onto a
			// new instance.
			usuario = AppMelsavo.getInstance().getUsuario();

			usuario.setId(json_user.getString("id"));
			usuario.setAlias(json_user.getString("alias"));
			// Any photo URL containing sinfoto is replaced by the marker nophoto; others are
			// stored as given.
			if (json_user.getString("photoURL").indexOf("sinfoto") == -1) {  
				usuario.setPhotoURL(json_user.getString("photoURL"));
			} else {
				usuario.setPhotoURL("nophoto");
			}
			
			usuario.setAge(json_user.getInt("age"));
			usuario.setGender(json_user.getInt("gender"));
			usuario.setPercentage(json_user.getInt("percentage"));
			usuario.setPhotoStatus(json_user.getInt("photoStatus"));
			JSONObject location = json_user.getJSONObject("location");
			usuario.setCity(location.getString("city"));
			usuario.setCity_id(location.getInt("cityId"));
			usuario.setProvince_id(location.getInt("provinceId"));
			usuario.setProvince(location.getString("province"));
			usuario.setCountry_id(location.getInt("countryId"));
			
			usuario.setSeek(json_personalData.getInt("seek"));
			usuario.setWhere(json_personalData.getInt("where")); 
			usuario.setMinAge(json_personalData.getInt("minAge"));
			usuario.setMaxAge(json_personalData.getInt("maxAge"));
			
			// Turns each two-character backslash-n sequence in the presentation text into a real
			// line break.
			String presentacion = json_presentation.getString("text").replace("\\n", "\n"); 
			usuario.setPresentacion(presentacion);
			
			usuario.setBirthday(Utiles.procesarCumple(json_personalData.getString("birthday")));
			usuario.setEmail(json_personalData.getString("email")); 
			

			/** list to */
			LinkedList<String> lista = new LinkedList<String>(); 
			// The to array may hold several codes; each is stored as its string form and later
			// turned into labels for tpara.
			JSONArray json_to = json_personalData.getJSONArray("to");
			int i=0;
			while (i<json_to.length()) { 
	    		lista.add(json_to.get(i).toString());
				i++;
			}
			usuario.setListaToPersonalData(lista);



			
			/** PARA PERSONALIDAD */ 
			LinkedList<String> listaDET = new LinkedList<String>(); 
			// Single personality codes are wrapped in one-element lists, so the same list-to-label
			// code in loadMiPersonalidad serves single and multi-valued fields.
			listaDET.add(json_personality.getString("DET"));
			usuario.setListaDETPersonality(listaDET);
			
			LinkedList<String> listaROM = new LinkedList<String>(); 
			listaROM.add(json_personality.getString("ROM")); 
			usuario.setListaROMPersonality(listaROM);
			

			
			LinkedList<String> listaIRR = new LinkedList<String>(); 
			listaIRR.add(json_personality.getString("IRR"));
			usuario.setListaIRRPersonality(listaIRR);
		

			LinkedList<String> listaCUL = new LinkedList<String>(); 
			listaCUL.add(json_personality.getString("CUL"));
			usuario.setListaCULPersonality(listaCUL);
			

			LinkedList<String> listaEDU = new LinkedList<String>(); 
			listaEDU.add(json_personality.getString("EDU"));
			usuario.setListaEDUPersonality(listaEDU);


			LinkedList<String> listaCOM = new LinkedList<String>(); 
			listaCOM.add(json_personality.getString("COM"));
			usuario.setListaCOMPersonality(listaCOM);
			
			LinkedList<String> listaOPT = new LinkedList<String>(); 
			listaOPT.add(json_personality.getString("OPT"));
			usuario.setListaOPTPersonality(listaOPT);
			 
			LinkedList<String> listaREF = new LinkedList<String>(); 
			listaREF.add(json_personality.getString("REF"));
			usuario.setListaREFPersonality(listaREF);
			
			 
			LinkedList<String> listaESP = new LinkedList<String>(); 
			listaESP.add(json_personality.getString("ESP"));
			usuario.setListaESPPersonality(listaESP);
			
			
			LinkedList<String> listaHUM = new LinkedList<String>(); 
			listaHUM.add(json_personality.getString("HUM"));
			usuario.setListaHUMPersonality(listaHUM);

			/** PARA INTERES */ 

			LinkedList<String> listaCIN = new LinkedList<String>();
			// CIN, FDE, MUS, AFI and LFR are JSON arrays copied element by element as strings; an
			// empty array gives an empty list and an empty text field.
			JSONArray json_CIN = json_interests.getJSONArray("CIN");
			int y=0;
			while (y<json_CIN.length()) { 
				listaCIN.add(json_CIN.get(y).toString());
				y++;
			}
			usuario.setListaCINInterests(listaCIN);

			LinkedList<String> listaFDE = new LinkedList<String>();
			JSONArray json_FDE = json_interests.getJSONArray("FDE");
			int iFDE=0;
			while (iFDE<json_FDE.length()) { 
				listaFDE.add(json_FDE.get(iFDE).toString());
				iFDE++;
			}
			usuario.setListaFDEInterests(listaFDE);
			

			LinkedList<String> listaMUS = new LinkedList<String>();
			JSONArray json_MUS = json_interests.getJSONArray("MUS");
			int iMUS=0;
			while (iMUS<json_MUS.length()) { 
				listaMUS.add(json_MUS.get(iMUS).toString());
				iMUS++;
			}
			usuario.setListaMUSInterests(listaMUS);
			
			
			LinkedList<String> listaAFI = new LinkedList<String>();
			JSONArray json_AFI = json_interests.getJSONArray("AFI");
			int iAFI=0;
			while (iAFI<json_AFI.length()) { 
				listaAFI.add(json_AFI.get(iAFI).toString());
				iAFI++;
			}
			usuario.setListaAFIInterests(listaAFI);
			
			LinkedList<String> listaLFR = new LinkedList<String>();
			JSONArray json_LFR = json_interests.getJSONArray("LFR");
			int iLFR=0;
			while (iLFR<json_LFR.length()) { 
				listaLFR.add(json_LFR.get(iLFR).toString());
				iLFR++;
			}
			usuario.setListaLFRInterests(listaLFR);
			
			
			LinkedList<String> listaPDE = new LinkedList<String>(); 
			// PDE is a single value, wrapped like the personality codes.
			listaPDE.add(json_interests.getString("PDE"));
			usuario.setListaPDEInterests(listaPDE);
			
	
			/**  PARA DESCRIPCION */ 
			LinkedList<String> listaHIJ = new LinkedList<String>(); 
			// Description keys are single values wrapped in one-element lists, except IDI, which
			// is an array.
			listaHIJ.add(json_description.getString("HIJ"));
			usuario.setListaHIJDescription(listaHIJ);
			
			
			LinkedList<String> listaIDI = new LinkedList<String>();
			// IDI can hold several language codes; bidiomas then shows their labels joined by
			// commas.
			JSONArray json_IDI = json_description.getJSONArray("IDI");
			int iIDI=0;
			while (iIDI<json_IDI.length()) { 
				listaIDI.add(json_IDI.get(iIDI).toString());
				iIDI++;
			}
			usuario.setListaIDIDescription(listaIDI);
			
			
			LinkedList<String> listaALT = new LinkedList<String>(); 
			listaALT.add(json_description.getString("ALT"));
			usuario.setListaALTDescription(listaALT);
			
			LinkedList<String> listaTRA = new LinkedList<String>(); 
			listaTRA.add(json_description.getString("TRA"));
			usuario.setListaTRADescription(listaTRA);
			
			
			LinkedList<String> listaPRA = new LinkedList<String>(); 
			listaPRA.add(json_description.getString("PRA"));
			usuario.setListaPRADescription(listaPRA);
			

			LinkedList<String> listaPES = new LinkedList<String>(); 
			listaPES.add(json_description.getString("PES"));
			usuario.setListaPESDescription(listaPES); 
			
			LinkedList<String> listaBEB = new LinkedList<String>(); 
			listaBEB.add(json_description.getString("BEB"));
			usuario.setListaBEBDescription(listaBEB);
			

			LinkedList<String> listaOSX = new LinkedList<String>(); 
			listaOSX.add(json_description.getString("OSX"));
			usuario.setListaOSXDescription(listaOSX);

			
			LinkedList<String> listaCON = new LinkedList<String>(); 
			listaCON.add(json_description.getString("CON"));
			usuario.setListaCONDescription(listaCON);
			
			LinkedList<String> listaPAR = new LinkedList<String>(); 
			listaPAR.add(json_description.getString("PAR"));
			usuario.setListaPARDescription(listaPAR);
			

			LinkedList<String> listaAPA = new LinkedList<String>();	
			listaAPA.add(json_description.getString("APA"));
			usuario.setListaAPADescription(listaAPA);
			

			LinkedList<String> listaREG = new LinkedList<String>();		
			listaREG.add(json_description.getString("REG"));
			usuario.setListaREGDescription(listaREG);
			
			LinkedList<String> listaFUM = new LinkedList<String>();			
			listaFUM.add(json_description.getString("FUM"));
			usuario.setListaFUMDescription(listaFUM);
			

			LinkedList<String> listaEST = new LinkedList<String>();			
			listaEST.add(json_description.getString("EST")); 
			usuario.setListaESTDescription(listaEST);			
			

			LinkedList<String> listaORI = new LinkedList<String>();		
			listaORI.add(json_description.getString("ORI"));
			usuario.setListaORIDescription(listaORI);
			
			/**   PARA PHOTOS */ 
			int e=0;
			// Entries with an empty url are skipped, so the photo count shown later counts only
			// entries that have a URL; the same url fills both url and url_limpia.
			ArrayList<Fotografia> listado = new ArrayList<Fotografia>();
			while (e<json_photos.length()) {
				JSONObject json_photo = json_photos.getJSONObject(e);
				if (!json_photo.getString("url").equals("")) { 
					Fotografia foto = new Fotografia(); 
					foto.setId (json_photo.getInt("id"));
					foto.setUrl(json_photo.getString("url"));
					foto.setUrl_limpia(json_photo.getString("url"));
					// mainPhoto and status are stored as ints on the Fotografia without
					// conversion.
					foto.setMain(json_photo.getInt("mainPhoto"));
					foto.setValida(json_photo.getInt("status"));  
					listado.add(foto);
	
				}
				e++; 
			}
			usuario.setFotografias(listado);  
			

			// Saved back before repainting so other screens reading AppMelsavo see the new
			// profile.
			AppMelsavo.getInstance().setUsuario(usuario);
			

			/** CARGO EL USUARIO GLOBAL  */
			usuario = AppMelsavo.getInstance().getUsuario();

			// Repaint starts here; every value below comes from the saved user, not from the JSON.
			tv_titulo.setText(usuario.getAlias());
			tv_edad.setText(usuario.getAge());
			tv_ciudad.setText(usuario.getCity());
			
			

			
			/* PERFIL PRINCIPAL */
			tedadentre.setText(usuario.getMinAge()+" "+getString(R.string.y)+" "+usuario.getMaxAge());
			
			String idioma = "";
			// Reuses i from the to loop; each loop below resets it before use.
			for (i=0; i < idioma_elements.length; i++) { 
				if (idioma_elements_int[i] == usuario.getLanguage()) { 
					idioma = idioma_elements[i].toString(); 
					break;
				}
			}  

			if (usuario.getOnlyLanguage() != 0) {  
				idioma = idioma+". ("+getString(R.string.solomiidioma)+")";
			}
			tidioma.setText(idioma); 
 
			tfecha.setText(usuario.getBirthday());

			// Shows the percentage followed by the porcentaje string, for example 75 becomes 75
			// plus that suffix.
			tv_progress.setText(usuario.getPercentage()+getResources().getString(R.string.porcentaje));
			// The count is the size of the filtered photo list built above.
			misfotos.setText(getResources().getString(R.string.mis_fotos)+" ("+usuario.getFotografias().size()+")");
  
			// Glide crops the main photo to fill the view and shows the user's default photo
			// resource while loading or when the URL does not load.
			Glide.with(this).load(usuario.getPhotoURL()).centerCrop().placeholder(usuario.getDefaultPhotoResId()).into(imagen); 
		
	 
			campo_desc1.setText(usuario.getPresentacion());
			
			// Status -1 and -2 each show a different notice string; any other status hides the
			// notice.
			if (usuario.getPhotoStatus() == -1) {   
				imagen_perfil.setVisibility(View.VISIBLE);
				imagen_perfil.setText(getString(R.string.fotopendienteextended));
			} else if (usuario.getPhotoStatus() == -2) {
				imagen_perfil.setVisibility(View.VISIBLE);
				imagen_perfil.setText(getString(R.string.fotonovalidada));
			} else {
				imagen_perfil.setVisibility(View.GONE);
			}  
			
			
			/* PARA ME INTERESO EN */
			i=0; 
			// Stops at the first id equal to the seek code; with no match tbusco keeps its
			// previous text.
			while (i<busco_elements_int.length) {
				if (busco_elements_int[i] == usuario.getSeek()) {
					tbusco.setText(busco_elements[i]+"");
					break;
				}
				i++;
			}
			
			/* PARA ME INTERESO */ 
			try{
				// Unlike the seek loop this does not break, so every matching id adds its label.
				// Example: codes 2 and 5 with ids 1,2,5 and labels A,B,C build "B, C, ", and the
				// cut leaves "B, C". A non-numeric code makes Integer.valueOf throw; the catch
				// records it and tpara keeps its previous text.
				LinkedList<String> listato = usuario.getListaToPersonalData();
				String spara = "";
		    	for (String elem : listato) {
		    		    	
		    		i=0;
		    		while (i<para_elements_int.length) 
		    		{
		    			if (para_elements_int[i] == Integer.valueOf(elem).intValue()) {
		    				spara += para_elements[i]+", ";
		    			}
		    			i++;
		    		}
		    	}
		    	
		    	// Cuts the trailing comma and space only when something was appended; an empty
		    	// result clears the field.
		    	if (spara.length()>2) {
		    		spara = spara.substring(0, (spara.length()-2));
		    	}
		    	tpara.setText(spara);
			   
		    } catch (Exception error) {
		    	FirebaseCrashlytics.getInstance().recordException(error);
			} 
			

			/* PARA EN */
			i=0; 
			// Same first-match rule as the seek loop, here for the where code.
			while (i<en_elements_int.length) {
				if (en_elements_int[i] == usuario.getWhere()) {
					ten.setText(en_elements[i]+"");
					break;
				}
				i++;
			} 
			
			// Run last because they read the lists just stored through the usuario field.
			loadIntereses();
			loadMiDescripcion();
			loadMiPersonalidad();
			
				
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("PROCESS procesarMyProfile: "+e.toString());
		}
	}
	

	
	/**
	 * Refreshes only the main photo, the photo-status notice and the photo count from the shared
	 * user, so changes made on the photos screen appear when returning here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The shared user may have been replaced while another screen was on top.
		usuario = AppMelsavo.getInstance().getUsuario();
		 
		Glide.with(this).load(usuario.getPhotoURL()).centerCrop().placeholder(usuario.getDefaultPhotoResId()).into(imagen); 
		
		if (usuario.getPhotoStatus() == -1) {  
			imagen_perfil.setVisibility(View.VISIBLE);
			imagen_perfil.setText(getString(R.string.fotopendienteextended));
		} else if (usuario.getPhotoStatus() == -2) {
			imagen_perfil.setVisibility(View.VISIBLE);
			imagen_perfil.setText(getString(R.string.fotonovalidada));
		} else {
			imagen_perfil.setVisibility(View.GONE);
		}
		
		misfotos.setText(getResources().getString(R.string.mis_fotos)+" ("+usuario.getFotografias().size()+")"); 
		
  
	}
	
	/**
	 * Dispatches clicks by view identity; every branch that opens a screen first checks AppMelsavo
	 * for no connection and launches its offline screen instead.
	 */
	@Override
	public void onClick(View v) 
	{ 
		if (v == misfotos) 
		{
			Intent i = new Intent(this, MisFotosActivity.class);
			if (AppMelsavo.getInstance().getSinConexion()) {
				AppMelsavo.getInstance().launchSinConn(this);
			} else {
				// Request code 3; a 1001 result marks the main photo as changed.
				startActivityForResult(i, 3); 
			}
			
		} 
		else if (v == tv_progress)
		{
			// The percentage text opens the same page as the personal-data edit icon.
			editar(1);
		} 
		else if (v== editar_presentacion) 
		{
			// Pages 0 to 4 go to PerfilAgrupadoActivity, one per edit icon.
			editar(0);
		} 
		else if (v== editar_datos) 
		{
			editar(1);
		} 
		else if (v== editar_descrpcion) 
		{
			editar(2);
		}
		else if (v== editar_personalidad) 
		{
			editar(3);
		} 
		else if (v== editar_intereses) 
		{
			editar(4);
		}
		else if (v== bvip) {
			// VIP purchase, request code 2000; the titulo extra gives the purchase screen its
			// heading.
			Intent i = new Intent(contexto, PremiumActivity.class);
			i.putExtra("tipo", "VIP"); 
			i.putExtra("titulo", getResources().getString(R.string.usuarios_vip)); 
			if (AppMelsavo.getInstance().getSinConexion()) { 
				AppMelsavo.getInstance().launchSinConn(contexto);
			} else {
				startActivityForResult(i,2000);
			}
		} 
		else if (v== brecargar) {
			// Credit purchase uses the same screen and request code as VIP, with tipo CREDITOS.
			String titulo = getResources().getString(R.string.usuarios_creditos_comprar);
			Intent i = new Intent(contexto, PremiumActivity.class);
			i.putExtra("tipo", "CREDITOS");
			i.putExtra("titulo", titulo);
			
			if (AppMelsavo.getInstance().getSinConexion()) { 
				AppMelsavo.getInstance().launchSinConn(contexto);
			} else {
				startActivityForResult(i,2000);
			}
		}  
		else if (v== tvipfecha) {
			// Reached only when tvipfecha has a listener, which contentVip adds for VIP users.
			showDialogCreditosInformativo(); 
		} 
	} 
	

	/** DIALOG CREDITOS INFORMATIVOS */
	public void showDialogCreditosInformativo() 
	{
		 
		// Shows a cancelable dialog without a title, built from the shared popup layout with the
		// VIP title and text from Utiles; the conditions row is hidden.
		final Dialog pop = new Dialog(contexto, R.style.Theme_blanco);
		pop.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pop.setContentView(R.layout.popup_creditos_informativo);
		pop.setCancelable(true); 
		
		TextView titulo = (TextView) pop.findViewById(R.id.titulo); 
		titulo.setText(getString(R.string.usuariosvip));
		 
		TextView texto = (TextView) pop.findViewById(R.id.texto); 
		texto.setText(Utiles.CrearDialogInformativoVIP(this)); 
		
		TextView condiciones = (TextView) pop.findViewById(R.id.condiciones); 
		condiciones.setVisibility(View.GONE); 
		
		Button aceptar = (Button) pop.findViewById(R.id.aceptar);
		aceptar.setTextColor(Color.WHITE);
		aceptar.setBackgroundColor(0xff3da8f3);
		aceptar.setOnClickListener(new OnClickListener()  
		{
			public void onClick(View v) 
			{
				try 
				{ 
					// Dismiss is wrapped so any failure is recorded instead of crashing the click.
					pop.dismiss();
					
				} catch (Exception he) { 
					FirebaseCrashlytics.getInstance().recordException(he);
					Log.e("Error: "+he.toString());
				}
			}
		});
		
		 
		pop.show();
	}
	 
	
	/**
	 * Opens the grouped profile editor on the given page with request code 100, whose result
	 * always triggers repintar.
	 */
	public void editar(int param) 
	{
		Intent i = new Intent(this, PerfilAgrupadoActivity.class);
		i.putExtra("pagina", param);
		
		if (AppMelsavo.getInstance().getSinConexion()) {
			AppMelsavo.getInstance().launchSinConn(this); 
		} else {
			// Offline state is checked on each call, so the editor never opens while AppMelsavo
			// reports no connection.
			startActivityForResult(i, 100); 
		}
		
	} 
	   
	
	/**
	 * Repaints the main rows and all coded sections from the shared user after the editor returns,
	 * with the same lookup rules procesarMyProfile uses; it sends no request.
	 */
	public void repintar() 
	{
		/** CARGO EL USUARIO GLOBAL  */
		usuario = AppMelsavo.getInstance().getUsuario();
		tv_titulo.setText(usuario.getAlias());
		tv_edad.setText(usuario.getAge());
		tfecha.setText(usuario.getBirthday());
		
		tsoy.setText(getString(R.string.hombre));
		if (usuario.getGender() == 0) tsoy.setText(getString(R.string.mujer));
		
		// This row gets the city here, while onCreate filled it with getLocalizacion.
		tpais.setText(usuario.getCity()); 
		tfecha.setText(usuario.getBirthday());
		campo_desc1.setText(usuario.getPresentacion());
		tedadentre.setText(usuario.getMinAge()+" "+getString(R.string.y)+" "+usuario.getMaxAge());
 
		
		String idioma = ""; 
		// First-match language lookup; no match leaves an empty label before the only-language
		// suffix.
		for (int i=0; i < idioma_elements.length; i++) {
			if (idioma_elements_int[i] == usuario.getLanguage()) {
				idioma = idioma_elements[i].toString(); 
				break;
			}
		}   
		
		if (usuario.getOnlyLanguage() != 0) {  
			idioma = idioma+". ("+getString(R.string.solomiidioma)+")";
		}
		tidioma.setText(idioma); 
		
		
		
		// i is declared here for the seek, to and where loops below.
		int i=0; 
		while (i<busco_elements_int.length) {
			if (busco_elements_int[i] == usuario.getSeek()) {
				tbusco.setText(busco_elements[i]+"");
				break;
			}
			i++;
		}
		/* PARA ME INTERESO */
		
		try{
			// Same multi-match join as in procesarMyProfile; a non-numeric code is recorded and
			// leaves tpara unchanged.
			LinkedList<String> listato = usuario.getListaToPersonalData();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		i=0;
	    		while (i<para_elements_int.length) 
	    		{
	    			if (para_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    				spara += para_elements[i]+", ";
	    			}
	    			i++;
	    		}
	    	}
	    	
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	tpara.setText(spara);
		   
	    } catch (Exception error) {
	    	FirebaseCrashlytics.getInstance().recordException(error);
		} 
		

		/* PARA EN */
		i=0; 
		while (i<en_elements_int.length) {
			if (en_elements_int[i] == usuario.getWhere()) {
				ten.setText(en_elements[i]+"");
				break;
			}
			i++;
		}
	
		// Each loader catches its own failures, so a bad code in one section does not stop the
		// others.
		loadIntereses();
		loadMiDescripcion();
		loadMiPersonalidad();
				
	
	}
	

	/**
	 * Routes results by request code: 100 editor, 3 photos, 1000 settings, 2000 purchase; any
	 * other code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
			
				// Any exception from repintar is swallowed so a partly filled user cannot crash
				// the return to this screen.
				if (requestCode == 100)	{
					try{
						repintar(); 
					}catch (Exception e) {
						
					}
					
				}  else if (requestCode == 3) {
					// Only result 1001 sets the flag; other results from the photos screen are
					// left to onResume.
					if (resultCode == 1001) {
						repintar_mainphoto=true;
					}
				} else if (requestCode == 1000) {
					 // Settings returning 1000 pass the same code to this screen's caller and
					 // close it; any other result just refreshes VIP and credits.
					 if (resultCode == 1000) {
						 setResult(1000); 
						 PerfilActivity.this.finish();
					 } else {
						 updateVipCredits();
					 } 
				} else if (requestCode == 2000) {
					 // Purchase results of any kind refresh VIP and credits from the shared user.
					 updateVipCredits();
				}
				
		
	 
	}   
	
	
	/**
	 * Reads credits and VIP state from the shared user only and makes no request, so it shows
	 * whatever the other screen stored there.
	 */
	public void updateVipCredits() {
		usuario = AppMelsavo.getInstance().getUsuario();
		cr_count_title.setText(String.format(getString(R.string.tienexcreditos), usuario.getCredits()));
		contentVip();
	}
	
	

	/**
	 * Fills each personality field from its code list. Every trait has its own try, so a
	 * non-numeric code leaves only that field unchanged. Each code adds every label whose id
	 * equals it, joined by comma and space.
	 */
	public void loadMiPersonalidad() 
	{
		
		try {
			// The cultural trait uses its own id and label arrays; the traits below use the shared
			// personality lists.
			LinkedList<String> listato = usuario.getListaCULPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<cultural_elements_int.length) {
	    			if (cultural_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += cultural_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bcultural.setText(spara);
		} catch (Exception e) {
			
		}
	 

		try {
			// Humor codes; the same id and label lists as the remaining traits.
			LinkedList<String> listato = usuario.getListaHUMPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<humor_elements_int.length) {
	    			if (humor_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += humor_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bhumor.setText(spara);
		} catch (Exception e) {
			 
		}
		

		try {
			// Romantic trait codes, turned into labels the same way.
			LinkedList<String> listato = usuario.getListaROMPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<romantico_elements_int.length) {
	    			if (romantico_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += romantico_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bromantico.setText(spara);
		} catch (Exception e) {
			 
		}
		
		
		
		try {
			// Educado codes with the shared personality lists.
			LinkedList<String> listato = usuario.getListaEDUPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<educado_elements_int.length) {
	    			if (educado_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += educado_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	beducado.setText(spara);
		} catch (Exception e) { 
		}

 
		try {
			// Espontaneo codes with the shared personality lists.
			LinkedList<String> listato = usuario.getListaESPPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<espontaneo_elements_int.length) {
	    			if (espontaneo_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += espontaneo_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bespontaneo.setText(spara);
		} catch (Exception e) {
			 
		}
		

		try {
			LinkedList<String> listato = usuario.getListaDETPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<detallista_elements_int.length) {
	    			if (detallista_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += espontaneo_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bdetallista.setText(spara);
		} catch (Exception e) { 
		}

		
		try {
			// Irritable codes, same scan and trailing-comma cut.
			LinkedList<String> listato = usuario.getListaIRRPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<irritable_elements_int.length) {
	    			if (irritable_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += irritable_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	birritable.setText(spara);
		} catch (Exception e) { 
		}  
		  
		
		try {
			// Reflexivo codes, same scan.
			LinkedList<String> listato = usuario.getListaREFPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<reflexivo_elements_int.length) {
	    			if (reflexivo_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += reflexivo_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	breflexivo.setText(spara);
		} catch (Exception e) {
			 
		}
		
		
		try {
			LinkedList<String> listato = usuario.getListaCOMPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<comunicativo_elements_int.length) {
	    			if (reflexivo_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += comunicativo_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bcomunicativo.setText(spara);
		} catch (Exception e) {
			 
		}
		 

		try {
			// Optimista codes, the last trait filled here.
			LinkedList<String> listato = usuario.getListaOPTPersonality();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<optimista_elements_int.length) {
	    			if (optimista_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += optimista_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	boptimista.setText(spara);
		} catch (Exception e) {
			 
		}
		 
		


	}
	
	/**
	 * Fills every description field: height is converted inline and the rest go through
	 * preCargarValores, which does the same scan with its own catch.
	 */
	public void loadMiDescripcion() 
	{
		
		try {
			// A non-numeric height code leaves baltura unchanged.
			LinkedList<String> listato = usuario.getListaALTDescription();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<altura_elements_int.length) {
	    			if (altura_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += altura_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	 
	    	
	    	baltura.setText(spara);
		} catch (Exception e) {
			 
		}
	 
		// Each call pairs a description key with its label and id arrays and target view; TRA
		// feeds bprofesional, OSX bsexo, ORI betnico and CON bfisica.
		preCargarValores(  usuario.getListaPESDescription(), peso_elements, peso_elements_int, bpeso);
		preCargarValores(  usuario.getListaCONDescription(), fisica_elements, fisica_elements_int, bfisica);
		preCargarValores(  usuario.getListaAPADescription(), apariencia_elements, apariencia_elements_int, bapariencia);
		preCargarValores(  usuario.getListaOSXDescription(), sexo_elements, sexo_elements_int, bsexo);
		preCargarValores(  usuario.getListaORIDescription(), etnico_elements, etnico_elements_int, betnico);
		preCargarValores(  usuario.getListaIDIDescription(), idiomas_elements, idiomas_elements_int, bidiomas);
		preCargarValores(  usuario.getListaREGDescription(), religion_elements, religion_elements_int, breligion);
		preCargarValores(  usuario.getListaPRADescription(), practicante_elements, practicante_elements_int, bpracticante);
		preCargarValores(  usuario.getListaESTDescription(), estudios_elements, estudios_elements_int, bestudios);
		preCargarValores(  usuario.getListaTRADescription(), profesional_elements, profesional_elements_int, bprofesional);
		preCargarValores(  usuario.getListaPARDescription(), pareja_elements, pareja_elements_int, bpareja);
		preCargarValores(  usuario.getListaHIJDescription(), hijos_elements, hijos_elements_int, bhijos);
		preCargarValores(  usuario.getListaFUMDescription(), fumador_elements, fumador_elements_int, bfumador);
		preCargarValores(  usuario.getListaBEBDescription(), bebedor_elements, bebedor_elements_int, bbebedor);
		
	}
	 

	/**
	 * Turns a list of code strings into a comma-separated label text for one view. For each code
	 * it scans the whole id array and appends the label at every equal index, then cuts the last
	 * two characters. Example: codes 3 and 7 with ids 3,5,7 and labels X,Y,Z give "X, Z". An empty
	 * list sets an empty text. A non-numeric code or an id array longer than its label array
	 * throws and is swallowed, leaving the view unchanged.
	 */
	public void preCargarValores(LinkedList<String> lista, CharSequence[] elementos, int[] elementos_int, TextView campo) 
	{
		    try {
		    	String texto = "";
		    	for (String elem : lista) 
		    	{
		    		    	
		    		int i=0;
		    		while (i<elementos_int.length) 
		    		{
		    			if (elementos_int[i] == Integer.valueOf(elem).intValue()) 
		    			{
		    					texto += elementos[i]+", "; 
		    			} 
		    			i++;
		    		}
		    	}
		    	
		    	if (texto.length()>2) {
		    		texto = texto.substring(0, (texto.length()-2));
		    	}
		    	campo.setText(texto);

		    	 
		    } catch (Exception e) {
		    	 
			}
		   
	}
	
 

	/**
	 * Fills each interest field from its code list with the same scan and trailing-comma cut; each
	 * field has its own try so one bad code leaves only that field unchanged.
	 */
	public void loadIntereses() 
	{
		try {
			// FDE codes are the favourite sport and fill bdeportefav.
			LinkedList<String> listaprocesar = usuario.getListaFDEInterests();
			String spara = "";
			
	    	for (String elem : listaprocesar) {
	    		    	
	    		int i=0;
	    		while (i<deporte_favorito_elements_int.length) {
	    			if (deporte_favorito_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += deporte_favorito_elements[i]+", "; 
	    			}
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	bdeportefav.setText(spara);
		} catch (Exception e) {
			 
		}
		 
		
		try {
			// PDE is a one-element list and fills bdeporte.
			LinkedList<String> listaprocesar = usuario.getListaPDEInterests();
			String spara = "";
	    	for (String elem : listaprocesar) {
	    		    	
	    		int i=0;
	    		while (i<deporte_elements_int.length) {
	    			if (deporte_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += deporte_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	
	    	bdeporte.setText(spara);
		} catch (Exception e) {
			 
		}
		 
		

		try {
			// CIN codes fill bcine.
			LinkedList<String> listaprocesar = usuario.getListaCINInterests();
			String spara = "";
	    	for (String elem : listaprocesar) {
	    		    	
	    		int i=0;
	    		while (i<cine_elements_int.length) {
	    			if (cine_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += cine_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	
	    	bcine.setText(spara);
		} catch (Exception e) {
			 
		} 
		
		
		try {
			// MUS codes fill bmusica.
			LinkedList<String> listaprocesar = usuario.getListaMUSInterests();
			String spara = "";
	    	for (String elem : listaprocesar) {
	    		    	
	    		int i=0;
	    		while (i<musica_elements_int.length) {
	    			if (musica_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += musica_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	
	    	bmusica.setText(spara);
		} catch (Exception e) {
			 
		} 
		
		
		try {
			// LFR codes fill blugares.
			LinkedList<String> listaprocesar = usuario.getListaLFRInterests();
			String spara = "";
	    	for (String elem : listaprocesar) {
	    		    	
	    		int i=0;
	    		while (i<lugares_elements_int.length) {
	    			if (lugares_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += lugares_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	
	    	blugares.setText(spara);
		} catch (Exception e) {
			 
		}
		
		
		try {
			// AFI codes fill baficiones.
			LinkedList<String> listato = usuario.getListaAFIInterests();
			String spara = "";
	    	for (String elem : listato) {
	    		    	
	    		int i=0;
	    		while (i<aficiones_elements_int.length) {
	    			if (aficiones_elements_int[i] == Integer.valueOf(elem).intValue()) {
	    					spara += aficiones_elements[i]+", "; 
	    			} 
	    			i++;
	    		}
	    	}
	    	if (spara.length()>2) {
	    		spara = spara.substring(0, (spara.length()-2));
	    	}
	    	baficiones.setText(spara);
		} catch (Exception e) {
			 
		}	
	}

	/**
	 * Shown by procesarPremium when VIP goes from 1 to 0. It reuses the information popup layout
	 * with the no-longer-VIP title and text, hides the conditions row, and relabels the button to
	 * renovar so it leads to the VIP purchase screen.
	 */
	public void showDialogVipYaNo() 
	{
		 
		final Dialog pop = new Dialog(contexto, R.style.Theme_blanco);
		pop.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pop.setContentView(R.layout.popup_creditos_informativo);
		pop.setCancelable(true); 
		
		TextView titulo = (TextView) pop.findViewById(R.id.titulo); 
		titulo.setText(getString(R.string.yanoeresvip_titulo));
		 
		TextView texto = (TextView) pop.findViewById(R.id.texto); 
		texto.setText(getString(R.string.yanoeresvip_texto)); 
		
		TextView condiciones = (TextView) pop.findViewById(R.id.condiciones); 
		condiciones.setVisibility(View.GONE); 
		
		Button aceptar = (Button) pop.findViewById(R.id.aceptar);
		aceptar.setText(getString(R.string.renovar));
		aceptar.setOnClickListener(new OnClickListener()  
		{
			public void onClick(View v) 
			{
				try 
				{ 
					// Dismissed first so the dialog does not stay over the purchase screen.
					pop.dismiss(); 
					Intent i = new Intent(contexto, PremiumActivity.class);
					i.putExtra("tipo", "VIP"); 
					i.putExtra("titulo", getResources().getString(R.string.usuarios_vip)); 
					 
					if (AppMelsavo.getInstance().getSinConexion()) { 
						AppMelsavo.getInstance().launchSinConn(contexto);
					} else {
						// Opened with startActivity rather than for a result, so no
						// onActivityResult call with code 2000 follows this path.
						startActivity(i); 
					} 
					
				} catch (Exception e) { 
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.e("Error: "+e.toString());
				}
			}
		});
		
		 
		pop.show();
	}
	
	
	
}
