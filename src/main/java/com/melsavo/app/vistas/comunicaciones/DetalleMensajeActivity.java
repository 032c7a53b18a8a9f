/*
 * Displays one message, looked up by id in the manager picked by the "tipo" extra: 1
 * MensajesManager, 2 MensajesNoLeidosManager, 3 MensajesEnviadosManager. Next to it shows the
 * other person's profile from PersonaManager. An unread message outside the sent list is marked
 * read after a short delay; the server's answer in result updates the manager and sets markAsRead,
 * which onBackPressed hands back with result code 10. A state listener registered on AppMelsavo
 * redraws the online dot through checkStatus. The inline reply box sends a "Re:" message through
 * enviar, and action icons open other screens for the same person unless the app is offline.
 */
package com.melsavo.app.vistas.comunicaciones;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melsavo.app.AddListasActivity;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.DetalleActivity;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MFIntersitial;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MensajesEnviadosManager;
import com.melsavo.app.gestores.MensajesManager;
import com.melsavo.app.gestores.MensajesNoLeidosManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.Mensaje;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.KotlinUtilsKt;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.DenunciarActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DetalleMensajeActivity extends MyActivityFragment implements MDelegate, View.OnClickListener {

    private Mensaje mensaje;
    private Persona persona;
    private EditText etmensaje;

    private TextView leido;
    private ImageView ienviar;
    private ImageView estado;
    private int tipo;
    private Context contexto;
    private LinearLayout lacciones, ltv_ciudad;

    private ImageView image;
    private ImageView op1, op2, op3, op4, op5;

    private boolean recibido = true;

    private boolean markAsRead = false;

    private MFIntersitial intersitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mensaje_detalle);

        // Missing extras default to id 0, received and tipo 0; tipo 0 matches no manager, so
        // mensaje stays null and the screen finishes.
        int id_mensaje = getIntent().getIntExtra("idmensaje", 0);

        recibido = getIntent().getBooleanExtra("recibido", true);

        tipo = getIntent().getIntExtra("tipo", 0);

        contexto = this;

        createActionBar();

        // The listener acts only on updates for the person already shown. persona is null until
        // formarContenido sets it, so earlier notifications are ignored. A matching update
        // replaces the cached object before checkStatus redraws the dot.
        PersonStateListener listener = new PersonStateListener() {

            @Override
            public void onStateChanged(Persona p) {

                if (p != null) {
                    if (persona != null) {
                        if (p.getId().equals(persona.getId())) {
                            persona = p;
                            checkStatus();
                        }
                    }
                }

            }

        };

        AppMelsavo.getInstance().setPersonStateListener(listener);

        if (tipo == 1) {
            mensaje = MensajesManager.getInstance().getElementById(id_mensaje);
        } else if (tipo == 2) {
            mensaje = MensajesNoLeidosManager.getInstance().getElementById(id_mensaje);
        } else if (tipo == 3) {
            mensaje = MensajesEnviadosManager.getInstance().getElementById(id_mensaje);
        }

        if (mensaje != null) {

            // A getLeido of 0 means unread; messages opened from the sent list (tipo 3) are never
            // marked here.
            if (mensaje.getLeido() == 0 && tipo != 3) {
                marcarLeido(id_mensaje);
            }

            // estado must be bound before formarContenido, which calls checkStatus and sets its
            // image.
            estado = (ImageView) findViewById(R.id.estado);
            formarContenido();

        } else
            finish();


        // finish does not end onCreate, so the screen name is still passed to notifyGAScreen when
        // the message was not found.
        AppMelsavo.getInstance().notifyGAScreen("DETAIL_MESSAGE");
    }

    @Override
    public void onBackPressed() {
        // The markAsRead extra tells the caller whether the read confirmation arrived during this
        // visit. The action-bar back arrow also calls this method, so both exits return code 10.
        Intent i = new Intent();
        i.putExtra("markAsRead", markAsRead);
        setResult(10, i);
        finish();
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_activity_actionbar, null);

        RelativeLayout loptions = (RelativeLayout) customNav.findViewById(R.id.loptions);
        loptions.setVisibility(View.GONE);

        ABSpinner spinner = (ABSpinner) customNav.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);

        TextView titulo = (TextView) customNav.findViewById(R.id.titulo);
        String msRecibido = getResources().getString(R.string.mensaje_recibido);
        if (!recibido)
            msRecibido = getResources().getString(R.string.mensaje_enviado);
        titulo.setText(msRecibido);

        LinearLayout latras = (LinearLayout) customNav.findViewById(R.id.latras);
        latras.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getActionBar().setCustomView(customNav);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    public void enviar() {
        // Only an exactly empty text is blocked with a toast; text made only of spaces is still
        // sent.
        if (!(etmensaje.getText().toString().equals(""))) {

            // The recipient id is wrapped in a one-element array and passed with a three-slot flag
            // array and the tipo_deporte_fav strings through Utiles.crearArraysString and
            // createEstructuraString. The resulting map is sent under "SEL".
            boolean[] sel = new boolean[3];
            String[] array = new String[1];
            String idpers = mensaje.getIdPersona() + "";

            array[0] = idpers;

            Utiles.crearArraysString(sel, array, getResources().getStringArray(R.array.tipo_deporte_fav));

            HashMap<Integer, String> deportes = Utiles.createEstructuraString(array);

            String asunto = mensaje.getTitulo();

            // The prefix is added only when "Re:" appears nowhere in the subject, so "Hola"
            // becomes "Re: Hola" and "Re: Hola" stays unchanged. The check is case-sensitive, so
            // "RE: x" becomes "Re: RE: x".
            if (asunto.indexOf("Re:") == -1)
                asunto = "Re: " + asunto;

            Map<String, Object> info = new HashMap<>();

            info.put("SEL", deportes);
            info.put("asunto", asunto);
            info.put("descripcion", etmensaje.getText().toString());

            MRoute.call_mensajes_new(this, info);
        } else
            Utiles.showInformativeMessage(getResources().getString(R.string.mensajevacio), getToastServiceModel());
    }

    /*
     * ESTADO CONEXIÓN
     */
    public void checkStatus() {
        // Precondition: persona and estado are non-null. A connected person shows green. Otherwise
        // the offline time is turned into milliseconds and the time elapsed since then is compared
        // with Keys.TIEMPO_OFF: longer than that shows grey, anything shorter shows orange.
        if (persona.isIsconectado())
            estado.setImageResource(R.drawable.estado_verde);
        else {
            long ms = Utiles.processDate(persona.getOfflineWhen());

            if (System.currentTimeMillis() - ms > Keys.TIEMPO_OFF)
                estado.setImageResource(R.drawable.estado_gris);
            else
                estado.setImageResource(R.drawable.estado_naranja);
        }

        estado.invalidate();
    }

    public void formarContenido() {

        image = (ImageView) findViewById(R.id.image);
        TextView titulo = (TextView) findViewById(R.id.tv_titulo);
        TextView edad = (TextView) findViewById(R.id.tv_edad);
        TextView ciudad = (TextView) findViewById(R.id.tv_ciudad);
        TextView fecha = (TextView) findViewById(R.id.tv_fecha);
        TextView asunto = (TextView) findViewById(R.id.asunto);
        TextView txtDes = (TextView) findViewById(R.id.desc);

        LinearLayout ltv_leido = (LinearLayout) findViewById(R.id.ltv_leido);
        leido = (TextView) findViewById(R.id.tv_leido);
        lacciones = (LinearLayout) findViewById(R.id.lacciones);
        ltv_ciudad = (LinearLayout) findViewById(R.id.ltv_ciudad);

        // Only a user whose getVip is 1 sees when the message was read; other users get an HTML
        // promotional text whose click opens the premium dialog in onClick.
        if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {

            if (mensaje.getLeido() > 0) {

                // Spanish and Catalan locales get day-first dates and every other locale gets
                // month-first; both add a 24-hour time after a dash.
                String format = "MM/dd/yyyy - HH:mm";

                boolean esp = Locale.getDefault().getLanguage().equals("es");
                boolean cast = Locale.getDefault().getLanguage().equals("ca");

                if (esp || cast)
                    format = "dd/MM/yyyy - HH:mm";

                // A non-zero getLeido is treated as the read time and formatted; zero shows the
                // "not read yet" text instead.
                String s = Utiles.getDateLegible(format, mensaje.getLeido());
                leido.setText(getString(R.string.leido) + " " + s);

            } else
                leido.setText(getString(R.string.leido) + " " + getString(R.string.aunnoleido));
        } else {
            leido.setText(Html.fromHtml(getString(R.string.op8vip_mostrarleido)));
            leido.setOnClickListener(this);
        }

        etmensaje = (EditText) findViewById(R.id.mensaje);
        etmensaje.addTextChangedListener(contador);

        // The counterpart comes from PersonaManager by the message's person id. If none is found
        // the screen finishes without binding the image, reply or action views.
        persona = PersonaManager.getInstance().getFromAllByElement(mensaje.getIdPersona());

        if (persona != null) {

            // For the person whose name equals this literal, ignoring case, the read and city rows
            // are hidden.
            if (persona.getNombre().equalsIgnoreCase("Melsavo")) {
                ltv_leido.setVisibility(View.GONE);
                ltv_ciudad.setVisibility(View.GONE);
            }

            // Received messages never show the read row, so it appears only on messages the user
            // sent.
            if (recibido) {
                ltv_leido.setVisibility(View.GONE);

            }

            Glide.with(this).load(persona.getImagen()).centerCrop().placeholder(R.drawable.detalle_persona_big).into(image);
            image.setOnClickListener(this);
            titulo.setText(persona.getNombre());
            // An image path containing this marker adds the perfil_borrado text after the name.
            if (persona.getImagen().indexOf("sinfotomnsus") != -1) {
                titulo.setText(persona.getNombre() + " " + getString(R.string.perfil_borrado));
            }
            edad.setText(persona.getEdad() + "");

            // The action row shows only when getCompatible is 0; the id check at the end of this
            // block can still hide it.
            if (persona.getCompatible() != 0)
                lacciones.setVisibility(View.GONE);
            else
                lacciones.setVisibility(View.VISIBLE);

            // A null or empty city hides the row. Same country and province shows only the city.
            // Same country with another province gives "City, Province". Another country gives
            // "City, Province, Country".
            if (persona.getCiudad() == null) {
                ltv_ciudad.setVisibility(View.GONE);
            } else if (persona.getCiudad().isEmpty()) {
                ltv_ciudad.setVisibility(View.GONE);
            } else if (AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()) {
                if (AppMelsavo.getInstance().getUsuario().getProvince_id() == persona.getId_provincia()) {
                    ciudad.setText(persona.getCiudad());
                } else {
                    ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia());
                }
            } else {
                ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia() + ", " + persona.getCountry());
            }

            fecha.setText(Utiles.getDateFormatted(mensaje.getTiempo(), this));
            if (persona.isVip()) {
                image.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
            } else {
                image.setBackgroundResource(R.drawable.borde_normal);
            }
            checkStatus();

            asunto.setText(mensaje.getTitulo());
            txtDes.setText(Html.fromHtml(mensaje.getDescripcion()));


            ienviar = (ImageView) findViewById(R.id.imagen_enviar);
            ienviar.setOnClickListener(this);

            // The option icons are bound only when the person exists; otherwise they stay null and
            // onClick never matches them.
            op1 = (ImageView) findViewById(R.id.op1);
            op2 = (ImageView) findViewById(R.id.op2);
            op3 = (ImageView) findViewById(R.id.op3);
            op4 = (ImageView) findViewById(R.id.op4);
            op5 = (ImageView) findViewById(R.id.op5);

            op1.setOnClickListener(this);
            op2.setOnClickListener(this);
            op3.setOnClickListener(this);
            op4.setOnClickListener(this);
            op5.setOnClickListener(this);

            // These two ids always hide the action row, whatever the compatibility check above
            // decided.
            if (persona.getId().equals("794") || persona.getId().equals("as"))
                lacciones.setVisibility(View.GONE);
        } else
            finish();
    }

    @Override
    public void onClick(View v) {
        // Each option opens its screen for the message's person with tipo 6. When AppMelsavo
        // reports no connection, the offline screen is launched instead.
        if (v == op2) {
            Intent i = new Intent(contexto, NuevoMensajeActivity.class);
            i.putExtra("id_persona", mensaje.getIdPersona());
            i.putExtra("tipo", 6);

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(i);
        } else if (v == op3) {
            Intent i = new Intent(contexto, NuevoMobiActivity.class);
            i.putExtra("id_persona", mensaje.getIdPersona());
            i.putExtra("tipo", 6);

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(i);
        } else if (v == op4) {
            // Chat is refused when the message's person id equals the session's user id.
            if (mensaje.getIdPersona().equals(AppMelsavo.getInstance().getSesion().getUserId())) {
                Utiles.showInformativeMessage(getString(R.string.nochatyo), getErrorToastServiceModel());
            } else {
                Intent i = new Intent(contexto, ConversacionActivity.class);
                i.putExtra("id_persona", mensaje.getIdPersona());
                i.putExtra("tipo", 6);

                if (AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(this);
                } else
                    startActivity(i);
            }
        } else if (v == op5) {
            Intent i = new Intent(contexto, DenunciarActivity.class);
            i.putExtra("id_persona", mensaje.getIdPersona());
            i.putExtra("origin", "mensaje");
            i.putExtra("tipo", 6);

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(i);
        } else if (v == op1) {
            Intent i = new Intent(contexto, AddListasActivity.class);
            i.putExtra("id_persona", mensaje.getIdPersona());
            i.putExtra("tipo", 6);

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(i);
        } else if (v == image) {
            Intent i = new Intent(contexto, DetalleActivity.class);
            i.putExtra("id_persona", mensaje.getIdPersona());
            i.putExtra("tipo", 6);

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(i);
        } else if (v == leido) {
            Utiles.showDialogPrevScreenPremium(this, getString(R.string.pop_vip4_titulo), getString(R.string.pop_vip4_description), 8, null, null, 0);
        } else if (v == ienviar)
            enviar();
    }

    final private TextWatcher contador = new TextWatcher() {

        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int count) {

            // count is the number of characters inserted by this change, so any insertion shows
            // the active icon and a pure deletion shows the idle one, whatever text remains.
            if (count > 0)
                ienviar.setImageResource(R.drawable.enviaractivo);
            else
                ienviar.setImageResource(R.drawable.enviar);
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }

        public void afterTextChanged(Editable arg0) {

        }
    };


    /**
     * new Handler() attaches to the calling thread's looper, here the main thread from onCreate,
     * and the body runs 300 ms later. The local unread count is lowered and the main counter
     * refreshed before the server call, so both change even if the server then reports an error.
     */
    public void marcarLeido(final int id_mensaje) {

        Handler handler = new Handler();
        handler.postDelayed(() -> {

            AppMelsavo.getInstance().getInfo().markMessageRead();

            if (AppMelsavo.getInstance().getMainDelegate() != null) {
                AppMelsavo.getInstance().getMainDelegate().updateCounter();
            }

            Map<String, Object> info = new HashMap<>();
            info.put("idmensaje", id_mensaje);
            MRoute.call_messages_read(DetalleMensajeActivity.this, info);

        }, 300);
    }

    @Override
    public void result(Mresponse mr) {

        // Sending a reply and marking as read share this callback and are told apart by
        // getOperation.
        if (Objects.equals(mr.getOperation(), Keys.MESSAGES_NEW)) {
            if (mr.hasError()) {
                // A failed send is reported as a missing connection when the device has no
                // network, and as a send failure otherwise.
                if (KotlinUtilsKt.isNetworkAvailable(this)) {
                    Utiles.showInformativeMessage(getResources().getString(R.string.mensajeenviadonook), getErrorToastServiceModel());
                } else {
                    Utiles.showInformativeMessage(getResources().getString(R.string.no_internet_connection), getErrorToastServiceModel());
                }
            } else {
                // Result code 1 reports a sent reply, and procesarRating receives the response
                // before the screen closes. The success toast is built after finish because finish
                // only schedules the activity's end.
                setResult(1);
                SettingsManager.getInstance().procesarRating(mr);
                finish();

                Utiles.showInformativeMessage(getResources().getString(R.string.mensajeenviadook), getToastServiceModel());
            }
        } else if (Objects.equals(mr.getOperation(), Keys.MESSAGES_READ)) {
            if (mr.hasError()) {
                Utiles.showInformativeMessage(mr.getErrorMessage(), getErrorToastServiceModel());
            } else {

                // Only the list the message came from is updated; tipo 3 never gets here, because
                // marcarLeido is not called for sent messages.
                if (tipo == 1) {

                    if (mensaje != null)
                        MensajesManager.getInstance().setLeido(mensaje.getId());

                    markAsRead = true;

                } else if (tipo == 2) {
                    if (mensaje != null)
                        MensajesNoLeidosManager.getInstance().setLeido(mensaje.getId());

                    markAsRead = true;
                }

            }
        }

    }

    /**
     * Each call builds a new ToastServiceModel bound to toast_layout_root; the error variant below
     * differs only by its error flag.
     */
    private com.melsavo.app.modelos.ToastServiceModel getToastServiceModel() {
        return new com.melsavo.app.modelos.ToastServiceModel(getApplicationContext(), getLayoutInflater(), findViewById(R.id.toast_layout_root));
    }

    private com.melsavo.app.modelos.ToastServiceModel getErrorToastServiceModel() {
        var serviceModel = new com.melsavo.app.modelos.ToastServiceModel(getApplicationContext(), getLayoutInflater(), findViewById(R.id.toast_layout_root));
        serviceModel.setIsErrorMessage(true);
        return serviceModel;
    }
}
