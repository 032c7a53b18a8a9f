/*
 * Runs the screen for writing a new message to one person, whose id and type come from the
 * launching intent's extras. onCreate must build the custom action bar first, because that sets up
 * the send icon that the text watcher and the send handler use. It then fills the recipient header
 * from the cached person; if none is cached, it requests the extended profile through MRoute. That
 * reply arrives in result(), which stores the person and runs createContenido again. Sending
 * checks both fields, posts them through MRoute, and handles the reply in the same result()
 * callback.
 */
package com.melsavo.app.vistas.comunicaciones;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.delegates.MFListenerIntersitial;
import com.melsavo.app.gestores.MFIntersitial;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.KotlinUtilsKt;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gets network replies through MDelegate.result and handles the priority checkbox through
 * View.OnClickListener.
 */
public class NuevoMensajeActivity extends MyActivityFragment implements MDelegate, View.OnClickListener, View.OnKeyListener {

    //Para ads
    private MFIntersitial intersitial;
    private LinearLayout publicidad;
    private MbfrsAd mbfrsAd;

    private EditText asunto;
    private EditText descripcion;
    private ImageView enviar;
    private Persona persona;
    private String idpersona;
    private int tipo;
    private LinearLayout ltv_ciudad;
    private CheckBox prioritario;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mensaje_nuevo);

        // If the intent carries no extras, getString throws on null, and the catch only records
        // it. idpersona then stays null and tipo stays 0, so the cache lookup and the profile
        // request both run with a null id.
        Bundle extras = getIntent().getExtras();
        try {
            idpersona = extras.getString("id_persona");
            tipo = extras.getInt("tipo");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // createActionBar comes first so that enviar is assigned before any text change reaches
        // the contador watcher.
        createActionBar();

        createContenido();

        AppMelsavo.getInstance().notifyGAScreen("NEW_MESSAGE");



        publicidad = (LinearLayout) findViewById(R.id.publicidad);
        mbfrsAd = (MbfrsAd) findViewById(R.id.mbfrs_ad);

        try {
            // Only a VIP value of exactly 1 hides the ad strip; any other value loads ads. If
            // getUsuario() fails, the catch records it, and the ad area is left neither hidden nor
            // loaded.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                publicidad.setVisibility(View.GONE);

            } else {
                loadAds();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    @Override
    public void onBackPressed() {

        // Sets result code 100 for the caller before closing. The action-bar back arrow and a
        // successful send call finish() without setting it.
        setResult(100);
        finish();

    }

    //STARTS ADS CODE---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private void loadIntersitial(){
        MFListenerIntersitial mfListenerIntersitial = new MFListenerIntersitial() {
            @Override
            public void onFinish() {
                NuevoMensajeActivity.this.finish();
            }
        };

        intersitial = new MFIntersitial();
        intersitial.init(this,mfListenerIntersitial);
    }

    private void loadContentAd() {
        mbfrsAd.setVisible();
    }

    public void loadAds(){
        // Makes the ad view visible, then has it start showing content through setVisible().
        mbfrsAd.setVisibility(View.VISIBLE);
        loadContentAd();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    //END ADS CODE-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    public void createContenido() {

        // The null check lets a second call from result() reuse the person just parsed instead of
        // looking it up in PersonaManager again.
        if (persona == null) {
            persona = PersonaManager.getInstance().getFromAllByElement(idpersona);
        }

        prioritario = (CheckBox) findViewById(R.id.prioritario);
        prioritario.setOnClickListener(this);
        // For VIP users the priority box is forced on and locked, so they cannot clear it.
        if(AppMelsavo.getInstance().getUsuario().getVip() == 1){
            prioritario.setEnabled(false);
            prioritario.setChecked(true);
        }

        ImageView image = (ImageView) findViewById(R.id.image);
        ImageView estado = (ImageView) findViewById(R.id.estado);

        TextView titulo = (TextView) findViewById(R.id.tv_titulo);
        TextView edad = (TextView) findViewById(R.id.tv_edad);
        TextView ciudad = (TextView) findViewById(R.id.tv_ciudad);

        ltv_ciudad =(LinearLayout) findViewById(R.id.ltv_ciudad);

        // With no cached person, only the request is sent here. asunto and descripcion stay null
        // until the profile arrives, and the send handler answers that case with the retry
        // message.
        if (persona == null) {
            FirebaseCrashlytics.getInstance().log("Persona null: " + idpersona + " " + tipo);
            loadExtendedProfile();
        } else {


            // The account named "Melsavo" compares case-insensitively and has no city row
            // shown.
            if (persona.getNombre().equalsIgnoreCase("Melsavo")) {
                ltv_ciudad.setVisibility(View.GONE);
            }

            RequestBuilder<Drawable> f1 = Glide.with(this).load(persona.getImagen()).centerCrop();
            RequestBuilder<Drawable> f2 = f1.placeholder(R.drawable.detalle_persona_big);
            f2.into(image);
            // Trims the name and upper-cases its first letter, for example "  maría " becomes
            // "María".
            titulo.setText(String.format("%s%s", persona.getNombre().trim().substring(0, 1).toUpperCase(), persona.getNombre().trim().substring(1)));
            edad.setText(persona.getEdad());

            // Sets the location detail by the viewer's own place. Same country and province gives
            // "City"; same country but another province gives "City, Province"; another country
            // gives "City, Province, Country".
            if (AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()) {
                if (AppMelsavo.getInstance().getUsuario().getProvince_id() == persona.getId_provincia()) {
                    ciudad.setText(persona.getCiudad());
                } else {
                    ciudad.setText(String.format("%s, %s", persona.getCiudad(), persona.getProvincia()));
                }
            } else {
                ciudad.setText(String.format("%s, %s, %s", persona.getCiudad(), persona.getProvincia(), persona.getCountry()));
            }

            if (persona.isVip()) {
                image.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
            } else {
                image.setBackgroundResource(R.drawable.borde_normal);
            }

            if (persona.isIsconectado()) {
                estado.setImageResource(R.drawable.estado_verde);
            } else {
                // Turns the stored offline time into milliseconds and measures how long ago it
                // was. A gap larger than Keys.TIEMPO_OFF shows grey, otherwise orange.
                long timeOff = Utiles.processDate(persona.getOfflineWhen());
                long difference = System.currentTimeMillis() - timeOff;

                if (difference > Keys.TIEMPO_OFF) {
                    estado.setImageResource(R.drawable.estado_gris);
                } else {
                    estado.setImageResource(R.drawable.estado_naranja);
                }
            }

            // The input fields are bound only here, once a person is known, so their non-null
            // state tells the send handler that the header was built.
            asunto = (EditText) findViewById(R.id.asunto);
            asunto.addTextChangedListener(contador);
            descripcion = (EditText) findViewById(R.id.descripcion);
            descripcion.addTextChangedListener(contador);
        }
    }

    public void loadExtendedProfile() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("idusuario", idpersona);

        MRoute.callGetExtendedProfile(this, parameters);


    }

    /**
     * Needs persona to be non-null. The send button guarantees this, because it calls this method
     * only after asunto is bound, and that happens in the same branch that requires a person.
     */
    public void enviar() {
        // Three unset flags and a one-element id array holding just this recipient go through the
        // Utiles helpers. Those helpers build the map that is sent under "SEL".
        boolean[] sel = new boolean[3];
        String[] array = new String[]{persona.getId()};

        String[] deportes = getResources().getStringArray(R.array.tipo_deporte_fav);

        Utiles.crearArraysString(sel, array, deportes);
        HashMap<Integer, String> idsPersonas = Utiles.createEstructuraString(array);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("SEL", idsPersonas);
        parameters.put("asunto", asunto.getText().toString());
        parameters.put("descripcion", descripcion.getText().toString());

        // The reply comes back in result() under the operation Keys.MESSAGES_NEW.
        MRoute.call_mensajes_new(this, parameters);
    }

    /**
     * Shared by the subject and body fields, it swaps the send icon on each edit.
     */
    private final TextWatcher contador = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters inserted by this single edit, not the field
            // length. Typing "a" gives 1 and the active icon; a backspace gives 0 and the plain
            // icon, even if text remains.
            if (count > 0) {
                enviar.setImageResource(R.drawable.enviaractivo);
            } else {
                enviar.setImageResource(R.drawable.enviar);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on every key action except ACTION_DOWN. It picks the list icon by whether either
        // field has any text.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            if ((asunto.getText().toString().length() > 0) || (descripcion.getText().toString().length() > 0)) {
                enviar.setImageResource(R.drawable.addlistaactiva);
            } else {
                enviar.setImageResource(R.drawable.addlista);
            }
        }
        // Returning false leaves the key event unconsumed, so the field still handles it normally.
        return false;
    }

    public void createActionBar() {
        // Hides the default home icon and title so that only the inflated custom view is shown.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        RelativeLayout opciones = (RelativeLayout) mCustomView.findViewById(R.id.loptions);
        opciones.setVisibility(View.GONE);
        ABSpinner spinner = (ABSpinner) mCustomView.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);
        TextView titulo = (TextView) mCustomView.findViewById(R.id.titulo);
        titulo.setText(getResources().getString(R.string.nuevo_mensaje));

        LinearLayout atras = (LinearLayout) mCustomView.findViewById(R.id.latras);
        atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting a result code, unlike onBackPressed.
                finish();
            }
        });
        enviar = (ImageView) mCustomView.findViewById(R.id.enviar);
        enviar.setVisibility(View.VISIBLE);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null field means the header is not built yet, which shows the retry message.
                // An exactly empty string shows the missing-subject message, while text made only
                // of spaces passes this check.
                if (asunto != null) {
                    if (asunto.getText().toString().equals("")) {
                        ToastServiceModel toastServiceModel =  getErrorToastServiceModel();
                        Utiles.showInformativeMessage(getResources().getString(R.string.falta_escribir_asunto), toastServiceModel);
                        return;
                    }
                } else {
                    ToastServiceModel toastServiceModel =  getErrorToastServiceModel();
                    Utiles.showInformativeMessage(getResources().getString(R.string.reintentar), toastServiceModel);
                    return;
                }

                // Same checks as for the subject, this time for the body, with the missing-message
                // text when it is empty.
                if (descripcion != null) {
                    if (descripcion.getText().toString().equals("")) {
                        ToastServiceModel toastServiceModel =  getErrorToastServiceModel();
                        Utiles.showInformativeMessage(getResources().getString(R.string.falta_escribir_mensaje), toastServiceModel);
                        return;
                    }
                } else {
                    ToastServiceModel toastServiceModel =  getErrorToastServiceModel();
                    Utiles.showInformativeMessage(getResources().getString(R.string.reintentar), toastServiceModel);
                    return;
                }

                enviar();
            }
        });


        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void result(Mresponse response) {

        // Sorts replies by operation name; replies for any other operation are ignored.
        if (response.getOperation().equals(Keys.MESSAGES_NEW)) {
            if (response.hasError()) {
               // A failed send shows the generic failure text when the network is reachable, and
               // the no-connection text when it is not. The screen stays open either way, so the
               // user can retry.
               if(KotlinUtilsKt.isNetworkAvailable(this)){
                   ToastServiceModel toastServiceModel =  getErrorToastServiceModel();
                   Utiles.showInformativeMessage(getResources().getString(R.string.mensajeenviadonook), toastServiceModel);
               }else{
                   ToastServiceModel toastServiceModel =  getErrorToastServiceModel();
                   Utiles.showInformativeMessage(getResources().getString(R.string.no_internet_connection), toastServiceModel);
               }
            } else {
                ToastServiceModel toastServiceModel = getToastServiceModel();
                Utiles.showInformativeMessage(getResources().getString(R.string.mensajeenviadook), toastServiceModel);
                // Success shows the confirmation toast and closes the screen, keeping what was
                // typed only until the activity is gone.
                finish();
            }

        } else if (response.getOperation().equals(Keys.GET_EXTENDED_PROFILE)) {
            if (!response.hasError()) {
                try {
                    // The reply's "result" field is itself a JSON string. It is parsed a second
                    // time before stepping into items, then user.
                    JSONObject jsObject = new JSONObject(response.getResult().toString());
                    JSONObject user = new JSONObject(jsObject.getString("result")).getJSONObject("items").getJSONObject("user");
                    persona = PersonaManager.getInstance().procesarPersona(user, true);

                    if (persona != null) {
                        // The parsed person is registered with PersonaOnlineManager, then
                        // createContenido runs again. This time persona is non-null, so the header
                        // and input fields are built.
                        PersonaOnlineManager.getInstance().add(persona);
                        createContenido();
                    } else {
                        FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_obtener_user), 1).show();
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure is recorded and logged only. A profile reply
                    // with an error flag is dropped without any message to the user.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("Error al obtener extended profile..." + e.toString());
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Non-VIP users cannot tick the box: it is unchecked again and the premium dialog opens
        // instead. VIP users always see it checked.
        if (view == prioritario) {

            if(AppMelsavo.getInstance().getUsuario().getVip() == 1){
                prioritario.setChecked(true);
            }else{
                prioritario.setChecked(false);
                Utiles.showDialogPrevScreenPremium(NuevoMensajeActivity.this, getString(R.string.pop_vip3_titulo), getString(R.string.pop_vip3_description), 6, null, null,0);
            }

        }
    }

    private ToastServiceModel getToastServiceModel() {
        // Both toast builders attach to the toast_layout_root view of the current layout.
        return new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
    }

    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        // The only difference from getToastServiceModel is the error flag, which the helper uses
        // to style the message as an error.
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
