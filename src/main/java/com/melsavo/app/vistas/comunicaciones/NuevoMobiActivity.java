/*
 * Lets the user pick a picture message (a "mobi") for one other person and send it, either free or
 * as a premium item paid with credits. onCreate reads the target person's id from the intent, then
 * createContenido draws that person's header and a three-column grid of items. If the person isn't
 * cached yet, an extended-profile request is made and result() rebuilds the screen once it
 * arrives. Selecting a tile stores its id in seleccionado, and the send icon routes it through
 * enviar(). result() then handles the server reply for each of the three request types.
 */
package com.melsavo.app.vistas.comunicaciones;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.PremiumActivity;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.MobiAdapter;
import com.melsavo.app.adaptadores.RecycledViewOnClick;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.GridSpacingItemDecoration;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.delegates.MFListenerIntersitial;
import com.melsavo.app.gestores.MFIntersitial;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.NewMobi;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NuevoMobiActivity extends MyActivityFragment implements MDelegate, View.OnClickListener {
	
	private String idpersona;
	private Usuario usuario;
	private RecyclerView recyclerView;
	private MobiAdapter adapter;
	private RecycledViewOnClick recyledViewOnClick;
	private LinearLayout ltv_ciudad, formulario;
	/**
	 * Id of the chosen item, taken from NewMobi.getId(); 0 means nothing has been chosen yet, and
	 * every send path checks it first.
	 */
	private int seleccionado = 0;
	private Persona persona;
	private CheckBox prioritario;
	private EditText mensaje;
	private int tipo;
	private ImageView enviar;
	private MFIntersitial intersitial;
	
	/**
	 * Starts empty and is replaced in createContenido before the adapter is built; click positions
	 * from the adapter are looked up in this list.
	 */
	ArrayList<NewMobi> contenido = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mobi_new);
		
		// If the intent has no extras, getString on null throws, the exception is recorded, and
		// idpersona stays null and tipo stays 0.
		Bundle extras = getIntent().getExtras();
		try {
			this.idpersona = extras.getString("id_persona");
			this.tipo = extras.getInt("tipo");
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		
		this.usuario = AppMelsavo.getInstance().getUsuario();
		
		createActionBar();
		createContenido();
		AppMelsavo.getInstance().notifyGAScreen("NEW_MOBI");
	}
	
	private void loadIntersitial() {
		MFListenerIntersitial delegado = () -> {
			finish();
		};
		
		intersitial = new MFIntersitial();
		intersitial.init(this, delegado);
	}
	
	public void loadExtendedProfile() {
		Map<String, Object> params = new HashMap<>();
		
		params.put("idusuario", idpersona);
		MRoute.callGetExtendedProfile(this, params);
	}
	
	public void createContenido() {
		// Looks the person up again by id on every call, including the second call made from
		// result() after the profile has been fetched.
		this.persona = PersonaManager.getInstance().getFromAllByElement(idpersona);
		if (persona != null) {
			Utiles.calculateNoOfColumns(this);
			this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
			
			// The grid has 3 columns, so the 6 free items fill two rows, the header (id 100) takes
			// its own row, and the 15 premium items fill five more rows.
			GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
			this.recyclerView.setLayoutManager(gridLayoutManager);
			
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// the header item (view type 1) fills the whole row
					if (adapter.getItemViewType(position) != 1) {
						return 1;
					}
					return 3;
				}
			});
		
			this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 1, true));
			this.recyclerView.setNestedScrollingEnabled(false);
			
			// Runs before the click handler is set up because it assigns formulario and mensaje,
			// which the handler and consumeCredits use.
			prepareHeader();
			
			// Reads this.contenido when a tile is clicked, not when the handler is created, so it
			// sees the list built by loadMobis. Premium items show the message form and free ones
			// hide it, so only premium sends carry text.
			this.recyledViewOnClick = (v, position) -> {
				NuevoMobiActivity.this.seleccionado = NuevoMobiActivity.this.contenido.get(position).getId();
				NuevoMobiActivity.this.enviar.setImageResource(R.drawable.enviaractivo);
				if (NuevoMobiActivity.this.contenido.get(position).isPremium()) {
					NuevoMobiActivity.this.formulario.setVisibility(View.VISIBLE); }
				else {
					NuevoMobiActivity.this.formulario.setVisibility(View.GONE); }
			};
			
			this.contenido = loadMobis();
			this.adapter = new MobiAdapter(this, this.contenido, this.recyledViewOnClick);
			this.recyclerView.setAdapter(this.adapter);
		}
		else {
			FirebaseCrashlytics.getInstance().log("Persona null: " + idpersona + " " + tipo);
			loadExtendedProfile();
		}
	}
	
	private void prepareHeader() {
		this.ltv_ciudad = (LinearLayout) this.findViewById(R.id.ltv_ciudad);
		// The city row is hidden for the account named "Melsavo".
		if (persona.getNombre().equalsIgnoreCase("Melsavo")) {
			this.ltv_ciudad.setVisibility(View.GONE);
		}
		ImageView image = (ImageView) this.findViewById(R.id.image);
		ImageView estado = (ImageView) this.findViewById(R.id.estado);
		this.prioritario = (CheckBox) this.findViewById(R.id.prioritario);
		this.prioritario.setOnClickListener(this);
		// For VIP users the priority box is ticked and locked; for others onClick unticks it and
		// offers the premium screen.
		if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
			this.prioritario.setEnabled(false);
			this.prioritario.setChecked(true);
		}
		
		TextView titulo = (TextView) this.findViewById(R.id.tv_titulo);
		TextView edad = (TextView) this.findViewById(R.id.tv_edad);
		TextView ciudad = (TextView) this.findViewById(R.id.tv_ciudad);
		this.formulario = (LinearLayout) this.findViewById(R.id.formulario);
		Glide.with(this).load(this.persona.getImagen()).centerCrop().placeholder(R.drawable.loading_profile).into(image);
		
		titulo.setText(this.persona.getNombre());
		edad.setText(this.persona.getEdad());
		// Builds the location text from what the two users share. Same country and province gives
		// "city"; same country but a different province gives "city, province"; a different
		// country gives "city, province, country".
		if (AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()) {
			if (AppMelsavo.getInstance().getUsuario().getProvince_id() == persona.getId_provincia()) {
				ciudad.setText(this.persona.getCiudad()); }
			else {
				ciudad.setText(this.persona.getCiudad() + ", " + this.persona.getProvincia()); }
		}
		else {
			ciudad.setText(this.persona.getCiudad() + ", " + this.persona.getProvincia() + ", " + this.persona.getCountry());
		}
		if (this.persona.isVip()) {
			image.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
		}
		else {
			image.setBackgroundResource(R.drawable.borde_normal);
		}
		if (this.persona.isIsconectado()) {
			estado.setImageResource(R.drawable.estado_verde);
		}
		else {
			// When the person is offline, the dot colour depends on how long ago they went
			// offline: more than Keys.TIEMPO_OFF milliseconds shows grey, anything shorter shows
			// orange.
			long fecha = Utiles.processDate(this.persona.getOfflineWhen());
			long intervalo = System.currentTimeMillis() - fecha;
			if (intervalo > Keys.TIEMPO_OFF) {
				estado.setImageResource(R.drawable.estado_gris); }
			else {
				estado.setImageResource(R.drawable.estado_naranja);
			}
		}
	
		this.mensaje = (EditText) this.findViewById(R.id.mensaje);
	}
	
	/**
	 * Builds a fixed list: six free items, then a header row (view type 1), then fifteen premium
	 * items. Ids in the list skip some numbers, and only ids of 10 or more take the paid path in
	 * enviar.
	 */
	private ArrayList<NewMobi> loadMobis() {
		ArrayList<NewMobi> contenido = new ArrayList<>();
		contenido.add(new NewMobi(1, "mobi_1.jpg", getString(R.string.unsaludo), false, 0));
		contenido.add(new NewMobi(4, "mobi_2.jpg", getString(R.string.unbeso), false, 0));
		contenido.add(new NewMobi(5, "mobi_3.jpg", getString(R.string.ungino), false, 0));
		contenido.add(new NewMobi(7, "mobi_4.jpg", getString(R.string.megustas), false, 0));
		contenido.add(new NewMobi(8, "mobi_5.jpg", getString(R.string.unarosa), false, 0));
		contenido.add(new NewMobi(9, "mobi_6.jpg", getString(R.string.unlibro), false, 0));
		
		contenido.add(new NewMobi(100, "", getString(R.string.capta_atencion_mobis), false, 1));
		
		contenido.add(new NewMobi(10, "mobi_10.jpg", "", true, 0));
		contenido.add(new NewMobi(11, "mobi_11.jpg", "", true, 0));
		contenido.add(new NewMobi(12, "mobi_12.jpg", "", true, 0));
		
		contenido.add(new NewMobi(13, "mobi_13.jpg", "", true, 0));
		contenido.add(new NewMobi(14, "mobi_14.jpg", "", true, 0));
		contenido.add(new NewMobi(15, "mobi_15.jpg", "", true, 0));
		
		contenido.add(new NewMobi(16, "mobi_16.jpg", "", true, 0));
		contenido.add(new NewMobi(17, "mobi_17.jpg", "", true, 0));
		contenido.add(new NewMobi(18, "mobi_18.jpg", "", true, 0));
		
		contenido.add(new NewMobi(20, "mobi_20.jpg", "", true, 0));
		contenido.add(new NewMobi(21, "mobi_21.jpg", "", true, 0));
		contenido.add(new NewMobi(22, "mobi_22.jpg", "", true, 0));
	
		contenido.add(new NewMobi(30, "mobi_30.jpg", "", true, 0));
		contenido.add(new NewMobi(31, "mobi_31.jpg", "", true, 0));
		contenido.add(new NewMobi(32, "mobi_32.jpg", "", true, 0));
		
		return contenido;
	}
	
	/**
	 * Sends the selection by one of three paths. Example: id 5 goes straight to call_send; id 12
	 * with 99 credits opens PremiumActivity and sends nothing; id 12 with 100 or more credits goes
	 * to consumeCredits.
	 */
	public void enviar() {
		if (this.seleccionado > 0) {
			// mobis with id 10 and above are premium and cost credits
			if (this.seleccionado >= 10) {
				if (AppMelsavo.getInstance().getUsuario().getCredits() < 100) {
					String titulo = getResources().getString(R.string.usuarios_creditos_comprar);
					Intent i = new Intent(this, PremiumActivity.class);
					i.putExtra("tipo", "CREDITOS");
					i.putExtra("titulo", titulo);
					i.putExtra("opt", 2);
					i.putExtra("especifico", 2);
					startActivity(i);
				}
				else { showDialogCreditosInformativo(); }
			}
			else {
				call_send();
			}
		}
		else {
			Utiles.showInformativeMessage("Debe seleccionar un MOBI", getToastServiceModel());
		}
	}
	
	/**
	 * Sends a free item. It packs the person's id into the "SEL" structure and the item id into
	 * "asunto"; the server's answer comes back in result() under Keys.SET_MOBI. The analytics
	 * event is recorded as soon as the request is made, before any reply.
	 */
	public void call_send() {
		
		boolean selected[] = new boolean[1];
		String listado[] = new String[1];
		listado[0] = this.persona.getId();
		String[] cadenas = getResources().getStringArray(R.array.tipo_deporte_fav);
		Utiles.crearArraysString(selected, listado, cadenas);
		HashMap<Integer, String> categoriaSel = Utiles.createEstructuraString(listado);
		Map<String, Object> params = new HashMap<>();
		
		params.put("SEL", categoriaSel);
		params.put("asunto", this.seleccionado);
		MRoute.call_set_mobis(this, params);
		notifyEvent("sent_mobi", this.seleccionado);
	}
	
	/**
	 * Replaces the standard action bar title with a custom view. Its back area closes the screen,
	 * and its send icon either shows an error toast when nothing is chosen or calls enviar.
	 */
	public void createActionBar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View accion = inflater.inflate(R.layout.custom_activity_actionbar, null);
		TextView titulo = (TextView) accion.findViewById(R.id.titulo);
		titulo.setText(getResources().getString(R.string.nuevo_mobi));
		ABSpinner spinner = (ABSpinner) accion.findViewById(R.id.spinner1);
		spinner.setVisibility(View.GONE);
		RelativeLayout loptions = (RelativeLayout) accion.findViewById(R.id.loptions);
		loptions.setVisibility(View.GONE);
		LinearLayout latras = (LinearLayout) accion.findViewById(R.id.latras);
		latras.setOnClickListener(v -> finish());
		this.enviar = (ImageView) accion.findViewById(R.id.enviar);
		this.enviar.setVisibility(View.VISIBLE);
		this.enviar.setOnClickListener(v -> {
			if (NuevoMobiActivity.this.seleccionado == 0) {
				Utiles.showInformativeMessage(getResources().getString(R.string.mobienviadonook), getErrorToastServiceModel()); }
			else {
				enviar();
			}
		});
		getActionBar().setCustomView(accion);
		getActionBar().setDisplayShowCustomEnabled(true);
	}

	/**
	 * In this method "mensaje" is the server response, not the message EditText field of the same
	 * name.
	 */
	@Override
	public void result(Mresponse mensaje) {
		// Reply to a premium send from consumeCredits: on success it updates the user's credits
		// from the result, passes the reply to the rating logic, and shows the confirmation
		// dialog, which then closes the screen.
		if (mensaje.getOperation().equals(Keys.MOBIS_NEW)) {
			if (mensaje.hasError()) {
				Utiles.showInformativeMessage(getResources().getString(R.string.mobienviadonook) + " " + mensaje.getErrorMessage(), getErrorToastServiceModel()); }
			else {
				Utiles.checkCreditosFromItem(mensaje.getResult().toString());
				SettingsManager.getInstance().procesarRating(mensaje);
				showDialogCreditosConfirmacion();
			}
		}
		else {
			// Reply to a free send from call_send: on success it shows a success toast and
			// finishes without calling setResult, so the caller gets the default cancelled result.
			if (mensaje.getOperation().equals(Keys.SET_MOBI)) {
				if (mensaje.hasError()) {
					Utiles.showInformativeMessage(getResources().getString(R.string.mobienviadonook), getErrorToastServiceModel());
				}
				else {
					SettingsManager.getInstance().procesarRating(mensaje);
					Utiles.showInformativeMessage(getResources().getString(R.string.mobienviadook), getToastServiceModel());
					finish();
				}
			}
			else if (mensaje.getOperation().equals(Keys.GET_EXTENDED_PROFILE)) {
				// An error reply to the profile request is ignored, which leaves the screen
				// without a header or grid.
				if(!mensaje.hasError()) {
					try {
						JSONObject jo = new JSONObject(mensaje.getResult().toString());
						// The "result" field is read as text and parsed again before descending
						// through items to user.
						JSONObject res = new JSONObject(jo.getString("result"));
						JSONObject items = res.getJSONObject("items");
						JSONObject userJSON = items.getJSONObject("user");
						this.persona = PersonaManager.getInstance().procesarPersona(userJSON, true);
						// On success the person is added to the online manager and the whole
						// screen is built again through createContenido.
						if (this.persona != null) {
							PersonaOnlineManager.getInstance().add(this.persona);
							createContenido();
						}
						else {
							Toast t = FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_obtener_user), Toast.LENGTH_LONG);
							t.show();
						}
					}
					catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						Log.e("Error al obtener extended profile..." + e.toString());
					}
				}
			}
		}
	}
	
	public void showDialogCreditosInformativo() {
		this.consumeCredits();
	}
	
	/**
	 * Sends a paid item with the text typed in the message form. The reply arrives in result()
	 * under Keys.MOBIS_NEW. The virtual-currency event logs a value of "100", the same amount
	 * enviar requires the user to hold.
	 */
	public void consumeCredits() {
		boolean selected[] = new boolean[3];
		String listado[] = new String[1];
		listado[0] = this.persona.getId();
		String[] cadenas = getResources().getStringArray(R.array.tipo_deporte_fav);
		Utiles.crearArraysString(selected, listado, cadenas);
		HashMap<Integer, String> categoriaSel = Utiles.createEstructuraString(listado);
		Map<String, Object> params = new HashMap<>();
		
		params.put("SEL", categoriaSel);
		params.put("asunto", this.seleccionado);
		params.put("mensaje", mensaje.getText().toString());
		
		MRoute.call_mobis_new(this, params);
		
		Bundle bundle2 = new Bundle();
		bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "mobi");
		bundle2.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "melsavo");
		bundle2.putString(FirebaseAnalytics.Param.VALUE, "100");
		AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle2);
	}
	
	public void showDialogCreditosConfirmacion() {
		// Skipped when the activity is finishing, since its window may no longer accept a dialog;
		// the reply can arrive after the user has left.
		if (!isFinishing()) {
			final Dialog dialog = new Dialog(this, R.style.Theme_blanco);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_creditos_confirmacion);
			dialog.setCancelable(true);
			((TextView) dialog.findViewById(R.id.titulo)).setText(getString(R.string.estas_en_mobis_mensaje_confirmacion));
			((TextView) dialog.findViewById(R.id.texto)).setText(getString(R.string.estas_en_mobis_mensaje_confirmacion_texto));
			Button aceptar = (Button) dialog.findViewById(R.id.aceptar);
			aceptar.setOnClickListener(v -> {
				try {
					dialog.dismiss();
					// Closes the dialog before finishing the activity; any exception is recorded
					// rather than allowed to crash the click handler.
					mensajeEnviado();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.e("Error: " + e.toString());
				}
			});
			dialog.show();
		}
	}
	
	private void mensajeEnviado() {
		if (!isFinishing()) {
			// Result code 1 tells the calling screen that a paid item was sent; the free path
			// never sets it.
			setResult(1);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the priority checkbox registers this activity as its click listener. For non-VIP
		// users the box is forced back to unticked, so it can't be ticked without VIP status.
		if (v == this.prioritario) {
			if (!(AppMelsavo.getInstance().getUsuario().getVip() == 1)) {
				this.prioritario.setChecked(false);
				Utiles.showDialogPrevScreenPremium(this, this.getString(R.string.pop_vip3_titulo), this.getString(R.string.pop_vip3_description), 7, null, null, 0);
			}
			else {
				this.prioritario.setChecked(true);
			}
		}
	}
	
	/**
	 * Sends one event under category "premium_credits" with the given action and a label built
	 * from the item id (id 5 gives "mobi5"), then an app-view hit for the screen.
	 */
	public void notifyEvent(String accion, int identificador) {
		Tracker mTracker = AppMelsavo.getInstance().getTracker();
		mTracker.setScreenName("NuevoMobiActivity");
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("premium_credits")
				.setAction(accion)
				.setLabel("mobi"+identificador)
				.build());
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Each call builds a new toast model attached to the layout's toast root; the error variant
	 * differs only in its error flag.
	 */
	private ToastServiceModel getToastServiceModel() {
		ToastServiceModel entity = new ToastServiceModel(
				this.getApplicationContext(),
				this.getLayoutInflater(),
				(ViewGroup)findViewById(R.id.toast_layout_root));
		return entity;
	}
	
	private ToastServiceModel getErrorToastServiceModel() {
		ToastServiceModel entity = new ToastServiceModel(
				this.getApplicationContext(),
				this.getLayoutInflater(),
				(ViewGroup)findViewById(R.id.toast_layout_root));
		
		entity.setIsErrorMessage(true);
		return entity;
	}
}
