/*
 * Shows the detail of one received or sent mobi. onCreate reads the intent extras, shows a
 * spinning progress dialog, builds the action bar and fills the header through loadCabecera, which
 * picks the mobi from one of three managers by idtipo and shows the sender's photo, age, city,
 * date, read state and online status. A task one second later loads the mobi GIF from a local file
 * and then dismisses the progress dialog; if that throws, a popup offers to download the GIF on a
 * background thread. An unread mobi is reported to the server after a short delay, and the reply
 * in result sets markAsRead, which onBackPressed hands back to the caller.
 */
package com.melsavo.app.vistas.comunicaciones;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.AddListasActivity;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.DetalleActivity;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MobisEnviadosManager;
import com.melsavo.app.gestores.MobisManager;
import com.melsavo.app.gestores.MobisNoLeidosManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Mobi;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.DenunciarActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the MDelegate for the read request and as the click listener for the option buttons, the
 * photo and the read label.
 */
public class DetalleMobiActivity extends MyActivityFragment implements MDelegate, View.OnClickListener {

    private LinearLayout lacciones;
    private TextView leido;
    private ImageView image, enviar, op1, op2, op3, op4, op5, estado, imageGif;
    /**
     * tipo is the mobi type from the intent; ntipo prefixes it with "m" and getDrawableGif uses it
     * as a drawable name.
     */
    private String tipo, ntipo;
    /**
     * idm is the mobi id; idtipo picks the manager to read it from (1, 2 or 3), and any other
     * value leaves mobi null so the screen closes.
     */
    private int idm, idtipo;
    private Persona persona;
    private LinearLayout ltv_ciudad;
    private Mobi mobi;
    private Context contexto;
    /**
     * Defaults to true when the extra is missing; it picks the action bar title and hides the read
     * row in loadCabecera.
     */
    private boolean recibido = true;
    /**
     * Set only after a successful read reply, then returned to the caller by onBackPressed.
     */
    private boolean markAsRead = false;
    /**
     * Progress dialog shown while the GIF loads; the delayed task in onCreate dismisses it and
     * clears the field so it is dismissed once.
     */
    private Dialog dialog;
    /**
     * Stays empty when the intent has no "message" extra, so the name label is then blank.
     */
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobi_detalle);
        tipo = getIntent().getStringExtra("tipo");
        // For example, a tipo of "5" gives "m5"; a missing extra gives a null tipo, which Java
        // concatenates as "mnull".
        ntipo = "m" + tipo;
        idm = getIntent().getIntExtra("idmobi", 0);
        recibido = getIntent().getBooleanExtra("recibido", true);
        idtipo = getIntent().getIntExtra("idtipo", 0);
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            if (intent.containsKey("message")) {
                message = intent.getString("message");
            }
        }
        imageGif = findViewById(R.id.image_gif);
        contexto = DetalleMobiActivity.this;
        TextView tv_nombre = findViewById(R.id.tv_nombre);
        tv_nombre.setText(message);
        // The same name is used for the local file lookup and at the end of the download URL, e.g.
        // tipo "5" gives "m5.gif".
        final String gifName = "m" + tipo + ".gif";
        // Runs one second later on the main thread's handler, since onCreate runs there. A null
        // file just skips loading with no popup; only an exception from the lookup or from Glide
        // opens the download popup.
        new Handler().postDelayed(() -> {
            try {
                File f = Mobi.getMobiFile(contexto, gifName);

                if (f != null)
                    Glide.with(contexto).load(f).into(imageGif);
            } catch (Exception e) {
                showPop(gifName);
            }
            // The progress dialog was shown about 100 ms after onCreate, so this dismissal, about
            // 1100 ms in, comes after it. Failures while dismissing are ignored.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (this.dialog != null) {
                    try {
                        this.dialog.dismiss();
                        this.dialog = null;
                    } catch (Exception ex) {

                    }
                }
            }, 100);
        }, 1000);

        // Ignores updates until loadCabecera has found this.persona, and ignores updates for any
        // other person, compared by string id.
        PersonStateListener personStateListener = persona -> {
            if (persona != null && this.persona != null) {
                if (persona.getId().equals(this.persona.getId())) {
                    this.persona = persona;
                    checkStatus();
                }
            }
        };
        AppMelsavo.getInstance().setPersonStateListener(personStateListener);

        // estado must be bound before loadCabecera, because checkStatus draws on it.
        estado = findViewById(R.id.estado);
        createActionBar();
        loadCabecera();
        // Skipped when loadCabecera has already called finish because the mobi was not found.
        if (!isFinishing()) {
            try {
                dialog = new Dialog(this, R.style.FullHeightDialog);
                // The content view and animation are set on a 100 ms delay posted to the estado
                // view; a failure while creating the dialog is reported to Crashlytics.
                estado.postDelayed(() -> {
                    dialog.setContentView(R.layout.custom_progressbar);
                    ImageView image = dialog.findViewById(R.id.image);
                    Animation ro = AnimationUtils.loadAnimation(this, R.anim.rotate_image);
                    image.startAnimation(ro);
                    dialog.show();
                }, 100);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        AppMelsavo.getInstance().notifyGAScreen("DETAIL_MOBI");
    }

    /**
     * Returns early once the activity is destroyed or finishing, because a dialog can't be shown
     * on a window that is going away.
     */
    private void showPop(String name) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        try {
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_mobi);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_info_permisos_mobis2);
            dialog.setCancelable(true);

            Button cerrar = dialog.findViewById(R.id.cerrar);
            cerrar.setOnClickListener(v -> {
                try {
                    // Builds the URL as base path plus screen density name plus the GIF name,
                    // starts the download, then closes the popup.
                    downloadActualGif("https://static.example/images/mobis/" + Utiles.getDensityName(this) + name);
                    dialog.dismiss();
                } catch (Exception e) {
                }
            });
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                dialog.show();
            }, 100);
        } catch (Exception ex) {

        }
    }

    /**
     * Temp file written by the download thread and then read by the UI runnable it posts.
     */
    File file;

    /**
     * Downloads on a new thread with connect and read timeouts of 1000*60*3 = 180000 ms. It copies
     * the body in 1024-byte chunks until read returns -1 at end of stream, then loads the file
     * into imageGif on the UI thread. Any failure is only printed.
     */
    private void downloadActualGif(String url){
        Thread t = new Thread(() -> {
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(1000 * 60 * 3);
                c.setReadTimeout(1000 * 60 * 3);
                c.setRequestMethod("GET");
                c.connect();
                // createTempFile gives a unique name in the cache directory with the prefix "mobi"
                // and the suffix ".gif".
                file = File.createTempFile("mobi", ".gif", getCacheDir());
                file.setWritable(true, false);
                FileOutputStream fos = new FileOutputStream(file);
                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1;
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                runOnUiThread(() -> {
                    try {
                        Glide.with(contexto).load(file).into(imageGif);
                    } catch (Exception e) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Needs idtipo and idm from onCreate. If the mobi is found it fills every header view and
     * wires the option buttons; otherwise it finishes the activity.
     */
    public void loadCabecera() {
        if (idtipo == 1)
            mobi = MobisManager.getInstance().getElementById(idm);
        else if (idtipo == 2)
            mobi = MobisNoLeidosManager.getInstance().getElementById(idm);
        else if (idtipo == 3)
            mobi = MobisEnviadosManager.getInstance().getElementById(idm);

        if (mobi != null) {
            // A getLeido of 0 means unread; any other value is the read time that is formatted
            // further down.
            if (mobi.getLeido() == 0)
                marcarLeido(idm);
            image = (ImageView) findViewById(R.id.image);
            TextView tv_titulo = (TextView) findViewById(R.id.tv_titulo);
            TextView tv_edad = (TextView) findViewById(R.id.tv_edad);
            TextView tv_ciudad = (TextView) findViewById(R.id.tv_ciudad);
            final TextView tv_fecha = (TextView) findViewById(R.id.tv_fecha);
            final LinearLayout ltv_leido = findViewById(R.id.ltv_leido);
            ltv_ciudad = findViewById(R.id.ltv_ciudad);
            lacciones = findViewById(R.id.lacciones);
            // If the sender is not found, the header stays unfilled, but the option buttons below
            // are still wired because mobi is not null.
            persona = PersonaManager.getInstance().getFromAllByElement(mobi.getIdPersona());
            if (persona != null) {
                // Only when getCompatible is 0 is the photo clickable and the action row shown.
                if (persona.getCompatible() == 0) {
                    image.setOnClickListener(this);
                    lacciones.setVisibility(View.VISIBLE);
                } else {
                    lacciones.setVisibility(View.GONE);
                }
                // si me ha enviado un mobi desde la plataforma, no cojera el leido, ya que no va tener valor
                if (persona.getNombre().equalsIgnoreCase("Melsavo")) {
                    ltv_leido.setVisibility(View.GONE);
                    ltv_ciudad.setVisibility(View.GONE);
                }

                // Hidden here for received mobis, though the VIP branch below makes the row
                // visible again when a read time exists.
                if (recibido) {
                    ltv_leido.setVisibility(View.GONE);
                }
                Glide.with(this).load(persona.getImagen()).centerCrop().placeholder(R.drawable.detalle_persona_big).into(image);
                tv_titulo.setText(persona.getNombre());

                // When the image URL contains this fixed marker, the deleted-profile text is
                // appended to the name.
                if (persona.getImagen().indexOf("sinfotomnsus") != -1)
                    tv_titulo.setText(persona.getNombre() + " " + getString(R.string.perfil_borrado));
                tv_edad.setText(persona.getEdad() + "");

                leido = findViewById(R.id.tv_leido);

                // proceso para el estado de leido
                if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                    // si ya ha sido leido sacamos la fecha, sino 'aun no leido'
                    if (mobi.getLeido() > 0) {
                        ltv_leido.setVisibility(View.VISIBLE);
                        // For example, a read time on 3 March 2021 gives a text like "3 March de
                        // 2021", in the device language.
                        String d = Utiles.getDateLegible("dd MMMM 'de' yyyy", mobi.getLeido());
                        leido.setText(getString(R.string.leido) + " " + d);
                    } else {
                        leido.setText(getString(R.string.leido) + " " + getString(R.string.aunnoleido));
                    }
                } else {
                    // Non-VIP users see a promotional HTML text; clicking it opens the premium
                    // dialog in onClick.
                    leido.setText(Html.fromHtml(getString(R.string.op8vip_mostrarleido)));
                    leido.setOnClickListener(this);
                }

                // si no hay ciudad, no lo visualizamos
                if (persona.getCiudad() == null) {
                    ltv_ciudad.setVisibility(View.GONE);
                } else if (persona.getCiudad().isEmpty()) {
                    ltv_ciudad.setVisibility(View.GONE);
                } else if (AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()) {
                    tv_ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia());
                } else {
                    tv_ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia() + ", " + persona.getCountry());
                }
                tv_fecha.setText(Utiles.getDateFormatted(mobi.getTiempo(), this));

                if (persona.isVip())
                    image.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
                else
                    image.setBackgroundResource(R.drawable.borde_normal);

                // Called only once persona is set, since checkStatus reads its connection fields.
                checkStatus();
            }
            // All five option buttons are wired even when persona is null; mobi is non-null here,
            // so the mobi reads in onClick are valid.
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

            // Hides the action row for these two fixed person ids, even if it was shown above.
            if (persona != null && (persona.getId().equals("794") || persona.getId().equals("as")))
                lacciones.setVisibility(View.GONE);

        } else {
            // No mobi was found for this id and idtipo, so the screen closes.
            finish();
        }
    }

    /**
     * Green when the person is connected. Otherwise it compares the milliseconds since the offline
     * time with Keys.TIEMPO_OFF: longer gives grey, shorter or equal gives orange. For example,
     * offline 1000 ms ago stays orange unless TIEMPO_OFF is below 1000.
     */
    private void checkStatus() {
        if (persona.isIsconectado())
            estado.setImageResource(R.drawable.estado_verde);
        else {
            long date = Utiles.processDate(persona.getOfflineWhen());
            long desconectado = System.currentTimeMillis() - date;
            if (desconectado > Keys.TIEMPO_OFF)
                estado.setImageResource(R.drawable.estado_gris);
            else
                estado.setImageResource(R.drawable.estado_naranja);
        }
        estado.invalidate();
    }

    /**
     * Looks up a drawable named ntipo in this package. getIdentifier returns 0 when no such name
     * exists, and getDrawable then throws Resources.NotFoundException. API 21 and later use the
     * theme-aware overload.
     */
    public Drawable getDrawableGif() {

        Resources resources = getResources();
        int resourceId = resources.getIdentifier(ntipo, "drawable", getPackageName());
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT >= 21)
            drawable = resources.getDrawable(resourceId, getTheme());
        else
            drawable = resources.getDrawable(resourceId);
        return drawable;

    }

    /**
     * Replaces the action bar with a custom view: the options and spinner are hidden, and the
     * title reflects recibido. The back area calls onBackPressed, so it also returns the
     * markAsRead result.
     */
    public void createActionBar() {

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);


        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        RelativeLayout loptions = mCustomView.findViewById(R.id.loptions);
        loptions.setVisibility(View.GONE);
        ABSpinner spinner = (ABSpinner) mCustomView.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);

        TextView tituloCabecera = (TextView) mCustomView.findViewById(R.id.titulo);
        String recibido_txt = getResources().getString(R.string.mobi_recibido);
        String enviado_txt = getResources().getString(R.string.mobi_enviado);
        String texto = (recibido) ? recibido_txt : enviado_txt;
        tituloCabecera.setText(texto);
        LinearLayout latras = mCustomView.findViewById(R.id.latras);


        latras.setOnClickListener(view -> onBackPressed());


        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);

    }

    /**
     * After 300 ms it updates the app's mobi-read info, refreshes the main counter if a main
     * delegate exists, and sends the read call with idmobi; the reply reaches result through
     * MDelegate.
     */
    public void marcarLeido(final int idmobi) {
        new Handler().postDelayed(() -> {
            AppMelsavo.getInstance().getInfo().markMobiRead();
            if (AppMelsavo.getInstance().getMainDelegate() != null)
                AppMelsavo.getInstance().getMainDelegate().updateCounter();
            Map<String, Object> params = new HashMap<>();
            params.put("idmobi", idmobi);
            MRoute.call_mobis_read(DetalleMobiActivity.this, params);
        }, 300);
    }

    /**
     * Returns result code 100 with the markAsRead flag and finishes directly instead of calling
     * super.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("markAsRead", markAsRead);
        setResult(100, intent);
        finish();
    }

    /**
     * Handles only the MOBIS_READ reply. An error shows a toast and leaves markAsRead false;
     * success sets it and marks the mobi read in the matching manager, and idtipo 3 has no local
     * update.
     */
    @Override
    public void result(Mresponse mresponse) {
        if (mresponse.getOperation().equals(Keys.MOBIS_READ)) {
            if (mresponse.hasError()) {
                Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
            } else {
                markAsRead = true;
                if (idtipo == 1) {
                    MobisManager.getInstance().setLeido(mobi.getId());
                } else if (idtipo == 2) {
                    MobisNoLeidosManager.getInstance().setLeido(mobi.getId());
                }
            }
        }
    }

    /**
     * Only request code 1 is handled, by passing result 1 up and closing; the new-mobi screen uses
     * code 100, so its result does not reach this branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            setResult(1);
            finish();
        }
    }

    /**
     * Each target first checks the app's offline flag and opens the no-connection screen instead
     * of starting the activity.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == op1) {
            intent = new Intent(contexto, AddListasActivity.class);
            intent.putExtra("id_persona", mobi.getIdPersona());
            intent.putExtra("tipo", 7);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(intent);
        } else if (v == op2) {
            intent = new Intent(contexto, NuevoMensajeActivity.class);
            intent.putExtra("id_persona", mobi.getIdPersona());
            intent.putExtra("tipo", 7);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(intent);
        } else if (v == op3) {
            intent = new Intent(contexto, NuevoMobiActivity.class);
            intent.putExtra("id_persona", mobi.getIdPersona());
            intent.putExtra("tipo", 7);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivityForResult(intent, 100);
        } else if (v == op4) {
            // Chatting with oneself is refused when the sender id equals the session user id.
            if (mobi.getIdPersona().equals(AppMelsavo.getInstance().getSesion().getUserId())) {
                Utiles.showInformativeMessage(getString(R.string.nochatyo), getErrorToastServiceModel());
            } else {
                intent = new Intent(contexto, ConversacionActivity.class);
                intent.putExtra("id_persona", mobi.getIdPersona());
                intent.putExtra("tipo", 7);
                if (AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(this);
                } else
                    startActivity(intent);
            }
        } else if (v == op5) {
            intent = new Intent(contexto, DenunciarActivity.class);
            intent.putExtra("id_persona", mobi.getIdPersona());
            intent.putExtra("origin", "mobi");
            intent.putExtra("tipo", 7);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(intent);
        } else if (v == image) {
            intent = new Intent(contexto, DetalleActivity.class);
            intent.putExtra("id_persona", mobi.getIdPersona());
            intent.putExtra("tipo", 7);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(this);
            } else
                startActivity(intent);
        } else if (v == leido) {
            // Reached only for non-VIP users, since only that branch set this listener on the read
            // label.
            Utiles.showDialogPrevScreenPremium(this, this.getString(R.string.pop_vip4b_titulo), this.getString(R.string.pop_vip4b_description), 8, null, null, 0);
        }
    }

    /**
     * Builds a new error-style toast model on every call, bound to the toast_layout_root view.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(this.getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
