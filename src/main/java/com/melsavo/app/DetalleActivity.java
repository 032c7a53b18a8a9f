/*
 * Shows another member's extended profile: a paged photo viewer, online status, location, zodiac,
 * descriptive sections and rating buttons, plus buttons that open messaging, list, report and
 * photo screens. onCreate binds the views, draws whatever cached Persona exists and asks MRoute
 * for the full profile. The answer arrives in result, which replaces persona, fills the text
 * sections and queues photo URLs into imagenes_agrupado. Photos reach the pager five at a time
 * through addImagenes and procesarFlipperImagenes, and each time the user lands on the last loaded
 * page onTabChanged asks for the next five. A negative error code switches the screen to a message
 * with a single photo, and each finish call here is preceded by a result Intent carrying the
 * profile id.
 */
package com.melsavo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.componentes.PhotoViewPager;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.ClaveValor;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.DenunciarActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMensajeActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMobiActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the action views and as the MDelegate that receives MRoute
 * answers in result. State such as persona, the image lists and the pager position lives in fields
 * shared by these callbacks, so they must run on the main thread in the order the UI produces
 * them.
 */
public class DetalleActivity extends MyActivityFragment implements View.OnClickListener, MDelegate {

    private TextView fechaEstado;
    private LinearLayout lcontentglobal;
    /**
     * Belongs to this instance of the screen. The listener, the rating calls and the image click
     * handlers all read this field, not a copy.
     */
    private Persona persona;
    /**
     * Profile id from the launching Intent. It stays "" when the extras cannot be read, which
     * skips binding and loading the profile. It is sent with every action Intent and returned as
     * persona_id.
     */
    private String idpersona = "";
    private Context contexto;
    String personalidad;
    String fav;
    String cine;
    String presentacion;
    /**
     * Collects the "key value " pairs of the first personal-data group, starting empty;
     * campo_busca shows it followed by string_personal_data.
     */
    String buscopara = "";
    private LinearLayout l2, l3;
    private ImageView op2, op3, op4, op5, op6, atras, icono1, icono2, icono3, icono4;
    private TextView titulo;
    /**
     * Starts with ". " so the later personal-data groups follow the first group's text after a
     * full stop, e.g. "A x" + ". " + "B y " shows as "A x. B y ".
     */
    String string_personal_data = ". ";
    /**
     * Both start as "<html>", which is six characters; result treats a length of six or less as
     * meaning no entry was appended and hides the section.
     */
    String string_intereses = "<html>";
    String string_descripcion = "<html>";
    private TextView campo_nombre, campo_ubicacion, campo_edad, campo_busca, campo_desc1, campo_desc2, campo_desc3, campo_desc4, campo_desc5, campo_desc6;
    private TextView tvZodiac;
    private ImageView ivZodiac;
    private LinearLayout lestado;
    private ImageView bsiguiente, banterior;
    /**
     * imagen_flipper_fin holds the total number of queued photo URLs and is the denominator of the
     * "n/total" photo counter.
     */
    private int imagen_flipper = 0, imagen_flipper_fin = 0;
    /**
     * numero_imagenes_flipper counts photos with a non-empty URL; contador_imgs counts "nophoto"
     * entries skipped while paging.
     */
    int numero_imagenes_flipper = 0, contador_imgs = 0;
    private TextView descripcion_nophoto, contador_fotos;
    private LinearLayout ltexto_error;
    private TextView texto_tegusta;
    private Button iralperfil;
    private LinearLayout lcontador_fotos, lacciones;
    private TextView texto_error;
    private PhotoViewPager flipper;
    /**
     * Read from the "tipo" extra and forwarded unchanged to the report, list, mobi, conversation
     * and message screens.
     */
    private int tipo;
    int mainphoto;
    /**
     * Current pager position, updated only after onTabChanged has run; passed as the starting
     * position when a photo opens DetalleImagen.
     */
    private int miposicion = 0;
    private LinearLayout lnophoto, lupdown;
    /**
     * Set by procesarError for negative codes; while true, result does not show the first-run
     * overlay.
     */
    private boolean error = false;
    /**
     * Set only when procesarError rebuilds a message around "{{" and "}}"; it makes iralperfil
     * open PerfilActivity instead of MisFotosActivity.
     */
    private boolean iraperfil = false;
    private LinearLayout contenido_total;
    private LinearLayout lacciones_dummy;
    private LinearLayout lacciones_dummy2;
    private RelativeLayout loscuro;
    private LinearLayout lgustarsi;
    private LinearLayout lgustarquiza;
    private LinearLayout lgustarno;
    /**
     * Owns the pager's page views; this activity only appends to it and never removes pages.
     */
    private SamplePagerAdapter spadapter;
    private ScrollView scrollview_content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_detalle);
        // Kept as the Context for Intents and for ImageViews built later in callbacks and click
        // handlers.
        contexto = this;
        // Only updates for pushes about the person on screen, matched by id. Status changes for
        // anyone else are ignored. A matching push replaces this screen's persona and redraws the
        // status and location.
        PersonStateListener personStateListener = persona -> {
            if (persona != null && DetalleActivity.this.persona != null && persona.getId().equals(DetalleActivity.this.persona.getId())) {
                DetalleActivity.this.persona = persona;
                checkStatus();
            }
        };
        AppMelsavo.getInstance().setPersonStateListener(personStateListener);

        icono1 = findViewById(R.id.icono1);
        icono2 = findViewById(R.id.icono2);
        icono3 = findViewById(R.id.icono3);
        icono4 = findViewById(R.id.icono4);
        contador_fotos = findViewById(R.id.contador_fotos);

        // If the Intent has no extras, pr is null, the exception is recorded, and idpersona keeps
        // its "" default.
        Bundle pr = getIntent().getExtras();
        try {
            idpersona = pr.getString("id_persona");
            tipo = pr.getInt("tipo");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The overlay and the two sample action bars are bound before the id check; tapping the
        // overlay hides all three in onClick.
        loscuro = (RelativeLayout) findViewById(R.id.loscuro);
        loscuro.setOnClickListener(this);

        lacciones_dummy = (LinearLayout) findViewById(R.id.lacciones_dummy);
        lacciones_dummy2 = (LinearLayout) findViewById(R.id.lacciones_dummy2);

        // Only a non-empty id binds the profile views, draws the cached data and requests the full
        // profile; the ad setup after this block runs either way.
        if (!idpersona.equals("")) {
            // Cached entry from PersonaManager, possibly null; result later replaces it with the
            // parsed profile.
            persona = PersonaManager.getInstance().getFromAllByElement(idpersona);

            flipper = (PhotoViewPager) findViewById(R.id.flipper);
            // Must run before any profile response, since result writes the name and age into the
            // titulo view this inflates.
            createActionBar();

            ViewGroup.LayoutParams params = flipper.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Pager height is the screen height divided by 1.2, e.g. 1920 px gives 1600 px.
            params.height = (int) (metrics.heightPixels / 1.2);
            flipper.setLayoutParams(params);

            // The adapter starts empty and gets pages only once the profile response has queued
            // photo URLs; the page listener drives the counter and further pages.
            spadapter = new SamplePagerAdapter();
            flipper.setAdapter(spadapter);
            flipper.setOnPageChangeListener(mPageChangeListener);

            lupdown = (LinearLayout) findViewById(R.id.lupdown);
            lupdown.setOnClickListener(this);

            scrollview_content = (ScrollView) findViewById(R.id.scrollview_content);

            banterior = (ImageView) findViewById(R.id.anterior);
            bsiguiente = (ImageView) findViewById(R.id.siguiente);
            banterior.setOnClickListener(this);
            bsiguiente.setOnClickListener(this);

            campo_nombre = findViewById(R.id.campo_nombre);
            campo_edad = findViewById(R.id.campo_edad);
            campo_ubicacion = findViewById(R.id.campo_ubicacion);
            campo_busca = findViewById(R.id.campo_busca);
            campo_desc1 = findViewById(R.id.campo_desc1);
            campo_desc2 = findViewById(R.id.campo_desc2);
            campo_desc3 = findViewById(R.id.campo_desc3);
            campo_desc4 = findViewById(R.id.campo_desc4);
            texto_tegusta = findViewById(R.id.texto_tegusta);
            lgustarsi = (LinearLayout) findViewById(R.id.lgustarsi);
            lgustarno = (LinearLayout) findViewById(R.id.lgustarno);
            lgustarquiza = (LinearLayout) findViewById(R.id.lgustarquiza);

            tvZodiac = findViewById(R.id.tv_zodiac);
            ivZodiac = findViewById(R.id.iv_zodiac);
            lgustarsi.setOnClickListener(this);
            lgustarno.setOnClickListener(this);
            lgustarquiza.setOnClickListener(this);

            fechaEstado = findViewById(R.id.fecha_estado);
            lestado = (LinearLayout) findViewById(R.id.lestado);
            lcontentglobal = (LinearLayout) findViewById(R.id.lcontentglobal);
            ltexto_error = (LinearLayout) findViewById(R.id.ltexto_error);
            iralperfil = (Button) findViewById(R.id.iralperfil);
            iralperfil.setOnClickListener(this);
            descripcion_nophoto = findViewById(R.id.descripcion_nophoto);

            lacciones = (LinearLayout) findViewById(R.id.lacciones);
            lcontador_fotos = (LinearLayout) findViewById(R.id.lcontador_fotos);
            texto_error = (TextView) findViewById(R.id.texto_error);

            op2 = findViewById(R.id.op2);
            op3 = findViewById(R.id.op3);
            op4 = findViewById(R.id.op4);
            op5 = findViewById(R.id.op5);
            op6 = findViewById(R.id.op6);
            op2.setOnClickListener(this);
            op3.setOnClickListener(this);
            op4.setOnClickListener(this);
            op5.setOnClickListener(this);
            op6.setOnClickListener(this);

            // With a cached persona the status, name and location are drawn before the network
            // answer arrives.
            if (persona != null) {
                checkStatus();
                // The account named "Melsavo" gets message, mobi, conversation and list
                // actions dimmed and disabled. Only report (op6) stays usable, and the profile
                // body and search text are hidden.
                if (persona.getNombre().equalsIgnoreCase("Melsavo")) {
                    op2.setAlpha(0.2f);
                    op3.setAlpha(0.2f);
                    op4.setAlpha(0.2f);
                    op5.setAlpha(0.2f);
                    op2.setEnabled(false);
                    op3.setEnabled(false);
                    op4.setEnabled(false);
                    op5.setEnabled(false);
                    contenido_total = (LinearLayout) findViewById(R.id.contenido_total);
                    contenido_total.setVisibility(View.GONE);
                    campo_busca.setVisibility(View.GONE);
                }
            }
            // The answer is handled in result under Keys.GET_EXTENDED_PROFILE.
            loadExtendedProfile();
        }

        AppMelsavo.getInstance().notifyGAScreen("EXTENDED_PROFILE");
        // Ad views are bound outside the id check, so the ad logic below runs even when no profile
        // is loaded.
        publicidad = findViewById(R.id.publicidad);
        mbfrsAd = findViewById(R.id.mbfrs_ad);
        try {
            // A VIP value of 1 hides the ad container; any other value shows the ad view. If the
            // user lookup throws, the exception is recorded and the ad views keep their layout
            // state.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                publicidad.setVisibility(View.GONE);
            } else {
                loadAds();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private MbfrsAd mbfrsAd;
    private LinearLayout publicidad;

    /**
     * Redraws status, name, age and location from the current persona; called at startup, from the
     * state push listener, after request 100 returns and after each profile response. It relies on
     * views bound inside onCreate's non-empty-id branch.
     */
    private void checkStatus() {
        if (persona.isIsconectado()) {
            lestado.setBackgroundColor(Color.parseColor("#73d842"));
            // Genero 1 picks the first string of each pair and any other value, including 0, the
            // second; the same split chooses the placeholder images further down.
            if (persona.getGenero() == 1) {
                fechaEstado.setText(getString(R.string.conectado_ahora));
            } else {
                fechaEstado.setText(getString(R.string.conectada_ahora));
            }
        } else {
            // The offline date is parsed to milliseconds and subtracted from now. A gap above
            // Keys.TIEMPO_OFF gives the not-connected text and a gap up to it the
            // recently-connected text, each followed by the last-connection line and with its own
            // background color.
            Long when = Utiles.processDate(persona.getOfflineWhen());

            long now = System.currentTimeMillis();

            Long difmilliseconds = now - when;

            String last = getString(R.string.ultima_conexion) + " " + Utiles.getDateFormatted2(when, this);

            if (difmilliseconds > Keys.TIEMPO_OFF) {
                lestado.setBackgroundColor(Color.parseColor("#b7b7b7"));
                if (persona.getGenero() == 1) {
                    fechaEstado.setText(getString(R.string.no_conectado) + "\n" + last);
                } else {
                    fechaEstado.setText(getString(R.string.no_conectada) + "\n" + last);
                }
            } else {
                if (persona.getGenero() == 1) {
                    fechaEstado.setText(getString(R.string.reciente_conectado) + "\n" + last);
                } else {
                    fechaEstado.setText(getString(R.string.reciente_conectada) + "\n" + last);
                }
                lestado.setBackgroundColor(Color.parseColor("#fec942"));
            }
        }
        lestado.invalidate();

        campo_nombre.setText(persona.getNombre());
        campo_edad.setText(persona.getEdad());
        // A null city hides that layout and leaves campo_ubicacion unset.
        if (persona.getCiudad() == null) {
            l3 = (LinearLayout) findViewById(R.id.l3);
            l3.setVisibility(View.GONE);
        } else {
            // Without a logged-in user the method stops here, so campo_ubicacion keeps its
            // previous text.
            if (AppMelsavo.getInstance().getUsuario() == null) {
                return;
            }
            // Same country and province shows the city only; same country with another province
            // shows "city, province".
            if (AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()) { // mismo pais
                if (AppMelsavo.getInstance().getUsuario().getProvince_id() == persona.getId_provincia()) { // misma provincia
                    campo_ubicacion.setText(persona.getCiudad());
                } else {
                    campo_ubicacion.setText(persona.getCiudad() + ", " + persona.getProvincia());
                }
            } else {
                // A different country shows city plus a comma, then province, then ", country":
                // "A", "B", "C" gives "A,B, C". An empty city or country drops its separator.
                String cad, cad3 = persona.getProvincia(), cad4;
                cad = persona.getCiudad();
                if (!cad.isEmpty()) {
                    cad = cad + "," ;
                }

                cad4 = persona.getCountry();
                if (!cad4.isEmpty()) {
                    cad4 = ", " + cad4 ;
                }
                campo_ubicacion.setText(cad + cad3 + cad4);
            }
        }
    }

    /**
     * Called only from result after the parsed persona is set. A null sign hides its layout; a
     * sign with no image id shows only the text and leaves ivZodiac's image as it was.
     */
    private void setZodiac() {
        if (persona.getZodiac() == null) {
            l2 = findViewById(R.id.l2);
            l2.setVisibility(View.GONE);
        } else {
            final String zodiac = persona.getZodiac();
            final Integer zodiacImgResId = persona.getZodiacImgResId();

            tvZodiac.setText(zodiac);
            if (zodiacImgResId == null) {
                return;
            }
            ivZodiac.setImageDrawable(ContextCompat.getDrawable(this, zodiacImgResId));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadAds() {
        mbfrsAd.setVisible();
    }

    /**
     * Replaces the action bar title with a custom bar whose back area returns the same result
     * Intent as the system back button before finishing.
     */
    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View vmenu = mInflater.inflate(R.layout.custom_activity_actionbar, null);

        titulo = vmenu.findViewById(R.id.titulo);

        LinearLayout latras = vmenu.findViewById(R.id.latras);

        latras.setOnClickListener(clicked -> {
            setResult(Activity.RESULT_OK, getResultIntent());
            finish();
        });

        getActionBar().setCustomView(vmenu);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK, getResultIntent());
        finish();
    }

    /**
     * All photo URLs from the last response with the profile picture first; it is handed whole to
     * DetalleImagen and stored on persona.
     */
    ArrayList<String> imagenes_agrupado = new ArrayList<>();
    /**
     * URLs for the page being added, rebuilt on each addImagenes call.
     */
    ArrayList<String> imagenes_actuales = new ArrayList<>();
    /**
     * pagina advances only when a page adds views, so loading stops once the list is used up.
     * NUM_IMAGENES is the page size, and numero_imagenes_paginado keeps the end index of the last
     * page cut.
     */
    private int pagina = 0;
    private int NUM_IMAGENES = 5;
    private int numero_imagenes_paginado = 0;

    /**
     * Cuts page pagina from imagenes_agrupado: start = pagina * 5, end = the smaller of start + 5
     * and the list size. With 12 URLs the pages are 0..4, 5..9 and 10..11; a further call gets
     * start 15 and end 12, so the loop adds nothing.
     */
    public void addImagenes() {
        imagenes_actuales = new ArrayList<>();
        int start = pagina * NUM_IMAGENES;
        int end;
        if (imagenes_agrupado.size() >= start + NUM_IMAGENES) {
            end = start + NUM_IMAGENES;
            numero_imagenes_paginado = end;
        } else {
            end = imagenes_agrupado.size();
            numero_imagenes_paginado = end;
        }

        for (int i = start; i < end; i++) {
            // Two known placeholder paths are swapped for fixed placeholder URLs, "nophoto"
            // entries are skipped and counted, and all others go through
            // Utiles.generaFromCleanImagen at the size from getSizeForImages.
            String relativo = Utiles.getRelativoExtendedProfile2(imagenes_agrupado.get(i));
            if (relativo.equals("photo/filesinfotomn.jpg")) {
                imagenes_actuales.add("https://static.example/photo/sinfotomn_125.jpg");
            } else if (relativo.equals("photo/filesinfotohn.jpg")) {
                imagenes_actuales.add("https://static.example/photo/sinfotohn_125.jpg");
            } else if (!imagenes_agrupado.get(i).equals("nophoto")) {
                String imagen_generada_thumbor = Utiles.generaFromCleanImagen("https://static.example/" + relativo, relativo, getSizeForImages(), 0);
                imagenes_actuales.add(imagen_generada_thumbor);
            } else {
                contador_imgs++;
            }
        }
        procesarFlipperImagenes();

    }

    /**
     * Density 1 or less gives 600 and above 1 gives 800; only NaN fails both tests and reaches the
     * last return, which also gives 600.
     */
    private int getSizeForImages() {
        float density = getResources().getDisplayMetrics().density;
        if (density <= 1) {
            return 600;
        } else if (density > 1) {
            return 800;
        }
        return 600;
    }

    /**
     * Turns imagenes_actuales into pager pages. The full URL list is first stored on persona, and
     * any failure there, such as a null persona, is ignored.
     */
    public void procesarFlipperImagenes() {
        try {
            persona.setFotos(imagenes_agrupado);
        } catch (Exception p) {
        }

        if (imagenes_actuales.size() > 0) {
            // Each URL becomes an ImageView loaded by Glide with a loading placeholder; a failure
            // on one image is recorded and logged and the loop goes on with the next.
            for (int h = 0; h < imagenes_actuales.size(); h++) {
                try {
                    ImageView ll = new ImageView(contexto);
                    String url = imagenes_actuales.get(h).toString();

                    // Tapping any photo opens DetalleImagen at the pager's current position with
                    // the whole URL list, or the offline screen when the app reports no
                    // connection. The title joins name and age with no separator.
                    ll.setOnClickListener(v -> {
                        Intent i = new Intent(contexto, DetalleImagen.class);
                        i.putExtra("id_persona", persona.getId());
                        i.putExtra("position", miposicion);
                        i.putStringArrayListExtra("arr_imagenes", imagenes_agrupado);
                        i.putExtra("titulo", persona.getNombre() + persona.getEdad());
                        if (AppMelsavo.getInstance().getSinConexion()) {
                            AppMelsavo.getInstance().launchSinConn(contexto);
                        } else {
                            contexto.startActivity(i);
                        }
                    });

                    if (!url.equals("nophoto")) {
                        Glide.with(this).load(url).centerCrop().placeholder(R.drawable.loading_profile).into(ll);
                    } else {
                        if (persona.getGenero() == 1) {
                            ll.setImageResource(R.drawable.detalle_persona_big);
                        } else {
                            ll.setImageResource(R.drawable.detalle_mujer_big);
                        }
                        ll.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }

                    spadapter.addView(ll);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("Proceso de imagenes recibidas no valido. No coincide el server");
                }
            }
            // notifyDataSetChanged lets the ViewPager see the new page count after addView; pagina
            // moves to the next page only on this branch.
            spadapter.notifyDataSetChanged();
            pagina++;
        } else if (imagenes_agrupado.size() == 1 && imagenes_agrupado.get(0).toString().equals("nophoto")) {
            ImageView l = new ImageView(contexto);
            if (persona.getGenero() == 1) {
                l.setImageResource(R.drawable.detalle_persona_big);
            } else {
                l.setImageResource(R.drawable.detalle_mujer_big);
            }
            l.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            spadapter.addView(l);
            spadapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from the page listener with the previous position as version. Shows the 1-based
     * counter and loads the next page when the new page is the last one held: with 5 pages,
     * selecting index 4 gives posicion 5, equal to getCount, so addImagenes runs.
     */
    protected void onTabChanged(PagerAdapter adapter, int version, int position) {
        int posicion = position + 1;

        contador_fotos.setText(posicion + "/" + imagen_flipper_fin);
        if (posicion == spadapter.getCount()) {
            addImagenes();
        }
    }

    /**
     * Requests the full profile under the idusuario key; the response comes back through result.
     */
    public void loadExtendedProfile() {
        Map<String, Object> j = new HashMap<>();
        j.put("idusuario", idpersona);
        MRoute.callGetExtendedProfile(this, j);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 reloads persona from PersonaManager by its id and redraws the status and
        // location.
        if (requestCode == 100) {
            persona = PersonaManager.getInstance().getFromAllByElement(persona.getId());
            checkStatus();
        }
    }

    /**
     * Dispatches by view identity. Each action that opens another screen first checks the offline
     * flag and shows the offline screen instead.
     */
    public void onClick(View clicked) {
        if (clicked == atras) {
            setResult(Activity.RESULT_OK, getResultIntent());
            finish();
        } else if (clicked == op6) {
            // The report screen gets the profile id, an origin tag and tipo.
            Intent i = new Intent(contexto, DenunciarActivity.class);
            i.putExtra("id_persona", idpersona);
            i.putExtra("origin", "superfil");
            i.putExtra("tipo", tipo);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                contexto.startActivity(i);
            }
        } else if (clicked == op5) {
            Intent i = new Intent(contexto, AddListasActivity.class);
            i.putExtra("id_persona", idpersona);
            i.putExtra("tipo", tipo);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                contexto.startActivity(i);
            }
        } else if (clicked == op3) {
            Intent i = new Intent(contexto, NuevoMobiActivity.class);
            i.putExtra("id_persona", idpersona);
            i.putExtra("tipo", tipo);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                contexto.startActivity(i);
            }
        } else if (clicked == op4) {
            Intent i = new Intent(contexto, ConversacionActivity.class);
            i.putExtra("id_persona", idpersona);
            i.putExtra("tipo", tipo);
            i.putExtra("from_perfil", true);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                contexto.startActivity(i);
            }
        } else if (clicked == op2) {
            Intent i = new Intent(contexto, NuevoMensajeActivity.class);
            i.putExtra("id_persona", idpersona);
            i.putExtra("tipo", tipo);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                contexto.startActivity(i);
            }
        } else if (clicked == iralperfil) {
            // Opens MisFotosActivity by default, or PerfilActivity once procesarError has set
            // iraperfil; this screen then finishes with its result, even when offline.
            Intent i = new Intent(contexto, MisFotosActivity.class);
            if (iraperfil) {
                i = new Intent(contexto, PerfilActivity.class);
            }
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                contexto.startActivity(i);
            }
            setResult(Activity.RESULT_OK, getResultIntent());
            finish();
        } else if (clicked == lupdown) {
            focusOnView();
        } else if (clicked == loscuro) {
            loscuro.setVisibility(View.GONE);
            lacciones_dummy.setVisibility(View.GONE);
            lacciones_dummy2.setVisibility(View.GONE);
        } else if (clicked == texto_error) {
            Intent i = new Intent(contexto, PerfilActivity.class);
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                startActivityForResult(i, 1000);
            }
        } else if (clicked == lgustarno) {
            // Each rating button updates the buttons first and then sends its value, no 0, maybe
            // 1, yes 2, the same values result reads back from userRating.
            noMeGusta();
            sentLikesToServer(0);
        } else if (clicked == lgustarsi) {
            meGusta();
            sentLikesToServer(2);
        } else if (clicked == lgustarquiza) {
            quizaMeGusta();
            sentLikesToServer(1);
        }
    }

    /**
     * Each finish call in this class is preceded by this Intent, so the caller receives persona_id
     * set to idpersona.
     */
    private Intent getResultIntent() {
        final Intent result = new Intent();
        result.putExtra("persona_id", idpersona);
        return result;
    }

    /**
     * SEND LIKES TO SERVER
     */
    private void sentLikesToServer(int rating) {
        // Without a persona there is no id to rate, so the screen closes with its result instead
        // of sending.
        if (persona != null) {
            MRoute.call_send_rating(this, persona.getId(), rating);
        } else {
            setResult(Activity.RESULT_OK, getResultIntent());
            finish();
        }
    }

    /**
     * QUIZÁ ME GUSTA
     */
    private void quizaMeGusta() {
        // Hides the maybe button and keeps yes and no; the message string is filled with the
        // person's name.
        lgustarno.setVisibility(View.VISIBLE);
        lgustarquiza.setVisibility(View.GONE);
        lgustarsi.setVisibility(View.VISIBLE);
        if (persona != null) {
            texto_tegusta.setText(getString(R.string.te_gusta_2, persona.getNombre()));
        }
    }

    /**
     * ME GUSTA
     */
    private void meGusta() {
        // Leaves only the no button visible, with the liked message.
        lgustarno.setVisibility(View.VISIBLE);
        lgustarquiza.setVisibility(View.GONE);
        lgustarsi.setVisibility(View.GONE);
        if (persona != null) {
            texto_tegusta.setText(getString(R.string.te_gusta_1, persona.getNombre()));
        }
    }

    /**
     * NO ME GUSTA
     */
    private void noMeGusta() {
        // Shows all three buttons again with the third message.
        lgustarno.setVisibility(View.VISIBLE);
        lgustarquiza.setVisibility(View.VISIBLE);
        lgustarsi.setVisibility(View.VISIBLE);
        if (persona != null) {
            texto_tegusta.setText(getString(R.string.te_gusta_3, persona.getNombre()));
        }
    }

    /**
     * FOCUS ON VIEW
     */
    private void focusOnView() {
        // Posted so the scroll runs after the current message is handled, using icono2's bottom
        // edge as the target offset.
        new Handler().post(() -> scrollview_content.smoothScrollTo(0, icono2.getBottom()));
    }

    /**
     * Handles MRoute answers. For the profile, the outer JSON holds "result" as a string, whose
     * own JSON has "items" with status, user and the content sections.
     */
    public void result(Mresponse response) {
        if (response.getOperation().equals(Keys.GET_EXTENDED_PROFILE)) {
            if (!response.hasError()) {
                try {
                    JSONObject jO;
                    JSONArray jA;
                    jO = new JSONObject(response.getResult().toString());
                    jO = new JSONObject(jO.getString("result"));

                    jO = jO.getJSONObject("items");

                    // Rating settings in the same response go to SettingsManager before the
                    // profile itself is read.
                    SettingsManager.getInstance().procesarRating(response);

                    JSONObject jStato = jO.getJSONObject("status");

                    JSONObject jPerfil;

                    jPerfil = jO.getJSONObject("user");

                    // The parsed person replaces this screen's persona before any error check, so
                    // name, status and zodiac show even for restricted profiles.
                    persona = PersonaManager.getInstance().procesarPersona(jPerfil, false);
                    setZodiac();

                    // Only an errorCode of exactly zero writes the parsed persona back into
                    // PersonaManager.
                    if (jStato.getInt("errorCode") == 0) {
                        PersonaManager.getInstance().updateElementById(persona.getId(), persona);
                    }

                    titulo.setText(persona.getNombre() + persona.getEdad());
                    checkStatus();

                    // Negative codes go to procesarError; zero and positive codes fill the
                    // sections below.
                    if (jStato.getInt("errorCode") < 0) {
                        procesarError(jStato.getInt("errorCode"), jStato.getString("errorMessage"));
                    } else {

                        personalidad = "";
                        presentacion = "";
                        fav = "";
                        cine = "";

                        // personalData holds groups whose integer-string keys map to JSON strings.
                        // Each group becomes a list of ClaveValor passed through
                        // Utiles.orderArrayList and kept in bigarr_pd in key-iteration order; a
                        // non-integer key throws and ends the whole parse in the outer catch.
                        JSONObject jPersonalData = jO.getJSONObject("personalData");
                        Iterator<?> personalDataIterator = jPersonalData.keys();
                        ClaveValor clave_valor = new ClaveValor();
                        ArrayList<ClaveValor> arr_pd = new ArrayList<>();
                        ArrayList<ArrayList<ClaveValor>> bigarr_pd = new ArrayList<>();
                        while (personalDataIterator.hasNext()) {
                            String key = (String) personalDataIterator.next();
                            JSONObject jPd = jPersonalData.getJSONObject(key);
                            Iterator<?> personalIterator = jPd.keys();
                            ClaveValor clave_valor_per = new ClaveValor();
                            ArrayList<ClaveValor> temp_personal = new ArrayList<ClaveValor>();
                            while (personalIterator.hasNext()) {
                                String key_per = (String) personalIterator.next();
                                String valor_per = jPd.getString(key_per);
                                clave_valor_per = new ClaveValor();
                                clave_valor_per.setId(Integer.parseInt(key_per));
                                clave_valor_per.setValor(valor_per);
                                temp_personal.add(clave_valor_per);
                            }
                            temp_personal = Utiles.orderArrayList(temp_personal);
                            bigarr_pd.add(temp_personal);
                        }
                        // Group 0 writes "key value " pairs into buscopara; each later group
                        // writes to string_personal_data and first drops the last character of
                        // buscopara. Example: group 0 gives "A x ", trimmed at k = 1 to "A x", and
                        // campo_busca then shows "A x. B y ".
                        for (int k = 0; k < bigarr_pd.size(); k++) {
                            if (k > 0) {
                                buscopara = buscopara.substring(0, buscopara.length() - 1);
                            }
                            for (int l = 0; l < bigarr_pd.get(k).size(); l++) {
                                String key;
                                clave_valor = bigarr_pd.get(k).get(l);

                                JSONObject jS = new JSONObject(clave_valor.getValor());
                                Iterator<?> internIterator = jS.keys();
                                while (internIterator.hasNext()) {
                                    key = (String) internIterator.next();
                                    String key2 = jS.getString(key);
                                    if (k == 0) {
                                        buscopara = buscopara + key + " " + key2 + " ";
                                    } else {
                                        string_personal_data = string_personal_data + key + " " + key2 + " ";
                                    }
                                }
                            }
                        }

                        // Only the first inner array of personality is used, each item prefixed
                        // with a space.
                        jA = jO.getJSONArray("personality");

                        if (jA.length() > 0) {
                            JSONArray jA2 = jA.getJSONArray(0);
                            for (int j = 0; j < jA2.length(); j++) {
                                personalidad = personalidad + " " + jA2.get(j);
                            }
                        }

                        // Interests are read like one personal-data group; each pair becomes a
                        // line with key and value in two font colors. Any failure here hides only
                        // the interests section.
                        try {
                            JSONObject jDescriptions = jO.getJSONObject("interests");
                            Iterator<?> descriptionIterator = jDescriptions.keys();

                            ArrayList<ClaveValor> arr_desc = new ArrayList<>();
                            while (descriptionIterator.hasNext()) {
                                String key = (String) descriptionIterator.next();
                                String valor = jDescriptions.getString(key);
                                ClaveValor clave_valor_desc = new ClaveValor();
                                clave_valor_desc.setId(Integer.parseInt(key));
                                clave_valor_desc.setValor(valor);
                                arr_desc.add(clave_valor_desc);
                            }

                            arr_desc = Utiles.orderArrayList(arr_desc);

                            for (int z = 0; z < arr_desc.size(); z++) {
                                JSONObject jS = new JSONObject(arr_desc.get(z).getValor());
                                Iterator<?> internIterator = jS.keys();
                                while (internIterator.hasNext()) {
                                    String key = (String) internIterator.next();
                                    String key2 = jS.getString(key);

                                    string_intereses = string_intereses + "<font color=\"#888888\">" + key + " </font>" + "<font color=\"#000000\">" + key2 + " </font>" + "<br>";
                                }
                            }
                        } catch (Exception e) {
                            Log.e("intereses nulos.");
                            campo_desc4.setVisibility(View.GONE);
                            icono4.setVisibility(View.GONE);
                        }



                        // Photo entries with an empty url are dropped. The photoURL50 picture is
                        // then put first, so 3 photos give 4 URLs and the counter reads 1/4.
                        JSONArray jImgs = jO.getJSONArray("photos");

                        FirebaseCrashlytics.getInstance().log("Thumbor - result:" + jImgs.length());

                        for (int j = 0; j < jImgs.length(); j++) {
                            JSONObject jFoto = jImgs.getJSONObject(j);
                            if (!jFoto.getString("url").equals("")) {
                                imagenes_agrupado.add(jFoto.getString("url"));
                                numero_imagenes_flipper++;
                            }
                        }

                        imagenes_agrupado.add(0, jPerfil.getString("photoURL50"));

                        // Below API 17 isDestroyed does not exist and no page is added here; from
                        // 17 on, pages are added only while the activity is alive.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!isDestroyed()) {
                                addImagenes();
                            }
                        }

                        imagen_flipper = 1;
                        imagen_flipper_fin = imagenes_agrupado.size();
                        contador_fotos.setText(imagen_flipper + "/" + imagen_flipper_fin);
                        // Presentation strings are joined with no separator and rendered as HTML.
                        jA = jO.getJSONArray("presentation");
                        for (int j = 0; j < jA.length(); j++) {
                            String key2 = jA.getString(j);
                            presentacion = presentacion + key2;
                        }
                        try {
                            // description holds categories of integer-keyed JSON strings. A
                            // non-integer key is recorded and the whole category text becomes that
                            // entry's value. paraordenar is shared across categories and re-sorted
                            // after each, and only it is rendered; any failure keeps the text
                            // gathered so far.
                            JSONObject jDescription = jO.getJSONObject("description");
                            Iterator<?> primer_nivel = jDescription.keys();

                            // Collects the entries of every category into one sorted list
                            ArrayList<ClaveValor> paraordenar = new ArrayList<>();

                            ArrayList<ArrayList<ClaveValor>> arr_desc = new ArrayList<>();
                            while (primer_nivel.hasNext()) { // primer nivel
                                JSONObject jDescriptions = jDescription.getJSONObject((String) primer_nivel.next());
                                Iterator<?> segundo_nivel = jDescriptions.keys();

                                ClaveValor clave_valor_desc = new ClaveValor();
                                while (segundo_nivel.hasNext()) {// segundo nivel
                                    String key = (String) segundo_nivel.next();
                                    clave_valor_desc = new ClaveValor();

                                    try {
                                        clave_valor_desc.setId(Integer.parseInt(key));
                                        clave_valor_desc.setValor(jDescriptions.getString(key));
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        clave_valor_desc.setValor(jDescriptions.toString());
                                    }

                                    paraordenar.add(clave_valor_desc);
                                }
                                paraordenar = Utiles.orderArrayList(paraordenar);

                                arr_desc.add(paraordenar);
                            }

                            for (int z = 0; z < paraordenar.size(); z++) {
                                JSONObject jS = new JSONObject(paraordenar.get(z).getValor());
                                Iterator<?> internIterator = jS.keys();
                                while (internIterator.hasNext()) {
                                    String key = (String) internIterator.next();
                                    String key2 = jS.getString(key);

                                    string_descripcion = string_descripcion + "<font color=\"#888888\">" + key + " </font>" + "<font color=\"#000000\">" + key2 + " </font>" + "<br>";
                                }
                            }
                        } catch (Exception e) {
                        }

                        campo_busca.setText(buscopara + string_personal_data);
                        // A section is hidden when it gained at most six characters:
                        // string_descripcion and string_intereses start as the six-character
                        // "<html>", and personalidad starts empty.
                        if (string_descripcion.length() <= 6) {
                            icono2.setVisibility(View.GONE);
                            campo_desc2.setVisibility(View.GONE);
                        }
                        if (personalidad.length() <= 6) {
                            icono3.setVisibility(View.GONE);
                            campo_desc3.setVisibility(View.GONE);
                        }
                        if (string_intereses.length() <= 6) {
                            icono4.setVisibility(View.GONE);
                            campo_desc4.setVisibility(View.GONE);
                        }
                        if (!presentacion.isEmpty()) {
                            campo_desc1.setText(Html.fromHtml(presentacion));
                        } else {
                            icono1.setVisibility(View.GONE);
                            campo_desc1.setVisibility(View.GONE);
                        }

                        campo_desc2.setText(Html.fromHtml(string_descripcion + "</html>"));
                        campo_desc3.setText(Html.fromHtml(personalidad + "</html"));
                        campo_desc4.setText(Html.fromHtml(string_intereses + "</html"));

                        // userRating value 0 shows the no state, 1 the maybe state, and any other
                        // value the yes state.
                        jO = jO.getJSONObject("userRating");
                        int rating = jO.getInt("value");
                        if (rating == 0) {
                            noMeGusta();
                        } else if (rating == 1) {
                            quizaMeGusta();
                        } else {
                            meGusta();
                        }

                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("Error al obtener extended profile..." + e.toString());
                }
            } else {
                try {
                    // A failed request goes to procesarError with the response's own code and
                    // message.
                    procesarError(response.getErrorCode(), response.getErrorMessage());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("Error al obtener extended profile...");
                }
            }
            // Only when no error was shown and the app reports a first profile view is the flag
            // set and the overlay with the two sample action bars shown.
            if (!error) {
                if (AppMelsavo.getInstance().isFirstTimeProfile()) {
                    AppMelsavo.getInstance().setFirstTimeProfile();
                    lacciones_dummy2.setVisibility(View.VISIBLE);
                    lacciones_dummy.setVisibility(View.VISIBLE);
                    loscuro.setVisibility(View.VISIBLE);
                }
            }
        } else if (response.getOperation().equals(Keys.RATING_SEND)) {
            if (!response.hasError()) {
                // A successful rating answer is handed to SettingsManager through procesarRating.
                procesarRating(response);
            }
        }
    }

    /**
     * PROCESAR RATING
     */
    private void procesarRating(final Mresponse response) {
        // Any exception from SettingsManager is only logged, so a bad rating answer leaves the
        // screen as it is.
        try {
            SettingsManager.getInstance().procesarRating(response);
        } catch (Exception e) {
            Log.e("Exception e: " + e.toString());
        }
    }

    /**
     * Negative codes replace the content with an error message and a single photo page; zero or
     * positive codes close the screen with the result Intent.
     */
    public void procesarError(final int error, final String texto) {
        if (error < 0) {
            lcontentglobal.setVisibility(View.GONE);
            if (persona != null) {
                // The one pager page shows persona's main image, or the placeholder picked by
                // genero when it is "nophoto".
                String imagen = persona.getImagen();
                ImageView l = new ImageView(contexto);
                if (!imagen.equals("nophoto")) {
                    Glide.with(this).load(imagen).centerCrop().placeholder(R.drawable.loading_profile).into(l);
                    l.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    if (persona.getGenero() == 1) {
                        l.setImageResource(R.drawable.detalle_persona_big);
                    } else {
                        l.setImageResource(R.drawable.detalle_mujer_big);
                    }
                    l.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                spadapter.addView(l);
                spadapter.notifyDataSetChanged();
            }
            // Code -122 shows the button with the upload text; -115 and -114 show only the
            // message, with the button INVISIBLE so it still takes its space.
            if (error == -122) {
                iralperfil.setVisibility(View.VISIBLE);
                iralperfil.setText(getString(R.string.subir_foto_perfil));
                texto_error.setText(Html.fromHtml(texto));
            } else if (error == -115 || error == -114) {
                texto_error.setText(Html.fromHtml(texto));
                iralperfil.setVisibility(View.INVISIBLE);
            } else {
                // Other codes replace the "{{...}}" segment with R.string.perfil_detalle: "P {{x}}
                // Q" gives "P " + " " + text + " " + " Q". Without "{{", indexOf gives -1,
                // substring throws, and the raw message is shown with the button INVISIBLE.
                try {
                    int s = texto.indexOf("{{");
                    int e = texto.indexOf("}}");

                    String cad = texto.substring(0, s);
                    String cad2 = texto.substring(e + 2, texto.length());
                    texto_error.setText(Html.fromHtml("" + cad + " " + getString(R.string.perfil_detalle) + " " + cad2));
                    iralperfil.setVisibility(View.VISIBLE);
                    iraperfil = true;
                } catch (Exception e) {
                    texto_error.setText(Html.fromHtml(texto));
                    iralperfil.setVisibility(View.INVISIBLE);
                }
            }
            // Hides the actions and photo counter and sets the flag that blocks the first-run
            // overlay.
            ltexto_error.setVisibility(View.VISIBLE);
            lacciones.setVisibility(View.GONE);
            lcontador_fotos.setVisibility(View.GONE);
            this.error = true;
        } else {
            setResult(Activity.RESULT_OK, getResultIntent());
            finish();
        }
    }

    /**
     * Passes the old position to onTabChanged before storing the new one in miposicion.
     */
    private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
            onTabChanged(spadapter, miposicion, position);
            miposicion = position;
        }
    };

    /**
     * Keeps pager pages as a plain list of views; each view is its own page key, so
     * isViewFromObject compares by identity.
     */
    public static class SamplePagerAdapter extends PagerAdapter {

        private ArrayList<View> views = new ArrayList<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the stored view to the container; a view that still has a parent would make
            // ViewGroup.addView throw.
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Appends at the end; notifyDataSetChanged must follow for the pager to see the new page.
         */
        public int addView(View v) {
            return addView(v, views.size());
        }

        public int addView(View v, int position) {
            views.add(position, v);
            return position;
        }

        public int removeView(ViewPager pager, View v) {
            return removeView(pager, views.indexOf(v));
        }

        /**
         * Detaching and reattaching the adapter makes the ViewPager drop and rebuild its pages
         * after the list shrinks; an index of -1 from indexOf makes remove throw.
         */
        public int removeView(ViewPager pager, int position) {
            pager.setAdapter(null);
            views.remove(position);
            pager.setAdapter(this);
            return position;
        }

        public View getView(int position) {
            return views.get(position);
        }
    }

}
