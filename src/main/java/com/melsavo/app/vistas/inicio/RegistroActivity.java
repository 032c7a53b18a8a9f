/*
 * First sign-up screen. It collects the email, alias, gender, birth date and a city picked from
 * server suggestions, validates them locally, asks the server whether the email is usable, and
 * then posts the registration. Input listeners set shared per-field flags (accepted, changed,
 * consulted) and two request-in-flight flags for city suggestions, and the network tasks report
 * back through the delegate callbacks this class implements. siguiente is the single entry point:
 * it validates in order and either sends the register call or re-posts itself until the email
 * check answers. The register reply arrives in result, which either interprets it through procesar
 * or moves on to the second sign-up screen with every collected value as a string extra.
 */
package com.melsavo.app.vistas.inicio;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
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
import com.melsavo.app.conexiones.TareaCheckEmail;
import com.melsavo.app.conexiones.TareaCitiesSuggest;
import com.melsavo.app.conexiones.TareaGetLocalidad;
import com.melsavo.app.conexiones.TareaGetProvince;
import com.melsavo.app.delegates.CheckAliasDelegate;
import com.melsavo.app.delegates.CheckEmailDelegate;
import com.melsavo.app.delegates.CitiesSuggestDelegate;
import com.melsavo.app.delegates.LocalidadDelegate;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.delegates.ProvinceDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.City;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.AyudaActivity;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.base.LegalActivity;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistroActivity extends FragmentActivity implements View.OnClickListener, CheckAliasDelegate, CheckEmailDelegate,
        LocalidadDelegate, ProvinceDelegate, CitiesSuggestDelegate, MDelegate {
    Crouton crouton;
    private EditText nombre;
    private EditText email;
    private String lang;
    private RadioButton hombre;
    private RadioButton mujer;
    private TextView tnombre;
    private TextView temail;
    private TextView tlocalidad;
    private TextView tedad;
    private TextView tgenero;
    /**
     * Static so the static DatePickerFragment can reach it through establecerFecha; like the other
     * static date fields, it keeps its value for the whole process rather than per instance of
     * this screen.
     */
    private static EditText fechanac;
    private AutoCompleteTextView localidad;
    /**
     * Last non-empty suggestion list from the server; an empty reply leaves it untouched, so
     * dropdown clicks can still be matched against earlier labels.
     */
    private ArrayList<City> localidades = new ArrayList<>();
    /**
     * City chosen from the dropdown; its ids become city, province and country in siguiente. It is
     * cleared whenever a new suggestion query is prepared.
     */
    private City c_seleccionada = null;
    /**
     * consultando is true while a suggestion request is in flight; alaespera records that the text
     * changed meanwhile, so resultCitiesSuggest sends one more query with the latest text.
     */
    private boolean consultando = false;
    private boolean alaespera = false;
    /**
     * Set once a date is picked; from then on the picker opens on that date instead of the default
     * one.
     */
    private static boolean isFechaEstablecida = false;
    /**
     * Values copied from the form by siguiente and sent to the server and the next screen, all as
     * strings: gender as 1 or 0, and the city fields as numeric ids.
     */
    String s_alias = "";
    String s_correo = "";
    String s_fecha_y = "";
    String s_fecha_m = "";
    String s_fecha_d = "";
    String s_genero = "";
    String s_city = "";
    String s_province = "";
    String s_country = "";
    private Context contexto;


    /**
     * True until the first successful register reply has been handled; it selects the register
     * action over the profile action, and it decides whether the text watchers mark later edits as
     * changes.
     */
    private boolean primera_vez = true;
    /**
     * Each field has an accepted flag, a changed flag (an edit after the first reply) and a
     * consultado flag (an answer for the current text has come back); siguiente's retry loops read
     * these.
     */
    private boolean isEmailOK = false;
    private boolean isAliasOK = false;
    private boolean isCiudadOK = false;
    /**
     * Read by resultCitiesSuggest to report an empty suggestion list once, after which it is
     * reset.
     */
    private boolean enter_pulsado = false;
    private boolean isEmailChanged = false;
    private boolean isAliasChanged = false;
    private boolean isEmailConsultado = false;
    private boolean isAliasConsultado = false;

    //mantiene el tamaño del string de ciudades para eventos de borrado.
    private int ciudad_escrita = 0;

    private Button entrar;
    private ImageView atras;
    private String[] sopciones;
    private RelativeLayout loptions;
    private RelativeLayout rprincipal;


    /**
     * Birth date parts with a 1-based month; zero means no date was ever picked, which siguiente
     * checks.
     */
    private static int fecha_y;
    private static int fecha_m;
    private static int fecha_d;

    private CheckBox privacidad;
    private TextView privacidad_texto;

    /**
     * Event action names sent by notifyEvent; both gender constants hold the same text, so the two
     * buttons log the same action.
     */
    private final String SEXOH = "click_sexo";
    private final String SEXOM = "click_sexo";
    private final String POBLACION = "click_poblacion";
    private final String FECHANAC = "click_fechanac";
    private final String NOMBRE = "click_nombre";
    private final String EMAIL = "click_email";
    private final String LEGAL = "click_legalcheck";

    /**
     * Wires every field listener and link and logs the start of an email sign-up to Firebase
     * Analytics. The menu labels must be built before createActionBar hands them to its adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        contexto = this;

        sopciones = new String[]{
                "\t" + getResources().getString(R.string.contactar) + "\t",
                "\t" + getResources().getString(R.string.legal) + "\t",
                "\t" + getResources().getString(R.string.ayuda) + "\t"
        };

        AppMelsavo.getInstance().clearSession();
        createActionBar();
        atras = findViewById(R.id.atras);
        atras.setOnClickListener(this);

        nombre = (EditText) findViewById(R.id.et_nombre);
        tnombre = (TextView) findViewById(R.id.t_nombre);
        temail = (TextView) findViewById(R.id.t_email);
        tlocalidad = (TextView) findViewById(R.id.t_localidad);
        tedad = (TextView) findViewById(R.id.t_fecha);
        tgenero = (TextView) findViewById(R.id.tgenero);
        email = (EditText) findViewById(R.id.et_email);
        localidad = (AutoCompleteTextView) findViewById(R.id.et_localidad);
        hombre = (RadioButton) findViewById(R.id.hombre);
        mujer = (RadioButton) findViewById(R.id.mujer);
        fechanac = (EditText) findViewById(R.id.et_fecha);

        entrar = (Button) findViewById(R.id.entrar);
        entrar.setOnClickListener(this);
        checkAliasListener();
        checkEmailListener();
        checkLocalidadListener();

        fechanac.setOnClickListener(this);
        hombre.setOnClickListener(this);
        mujer.setOnClickListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("sign_up_method", "email");
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent("begin_sign_up", bundle);

        privacidad = (CheckBox) findViewById(R.id.privacidad);
        privacidad.setOnClickListener(this);

        privacidad_texto = (TextView) findViewById(R.id.privacidad_texto);
        privacidad_texto.setOnClickListener(this);
        LinkBuilder.on(privacidad_texto).addLinks(getLinks()).build();
        // Runs last, after the layout is set, because it walks the container's current touchable
        // children.
        controlEditException();
    }

    /**
     * Only touchable EditText children of the registration container get the delegate. When a
     * field has several LengthFilters, the last one in its filter array sets the limit. Example:
     * with a limit of 15, a 20-character set-text keeps the first 15 characters.
     */
    @SuppressLint("NewApi")
    private void controlEditException() {
        // On API 23 and lower, text set through accessibility is cut to the field's LengthFilter
        // here; a field without one keeps the whole text.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            List<View> allEditTextViews = ((ViewGroup) findViewById(R.id.registro_contenedor)).getTouchables();
            for (View v : allEditTextViews) {
                if (v instanceof EditText) {
                    final EditText mEditText = (EditText) v;
                    mEditText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public boolean performAccessibilityAction(View host, int action, Bundle args) {
                            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                                InputFilter[] inputFilters = mEditText.getFilters();
                                int maxlength = Integer.MAX_VALUE;
                                for (InputFilter inputFilter : inputFilters) {
                                    if (inputFilter instanceof InputFilter.LengthFilter) {
                                        maxlength = ((InputFilter.LengthFilter) inputFilter).getMax();
                                    }
                                }
                                for (String key : args.keySet()) {
                                    if (args.get(key) instanceof CharSequence) {
                                        if (args.get(key) != null) {
                                            //truncate it to MAX_LENGTH
                                            CharSequence texto = (CharSequence) args.get(key);
                                            args.putCharSequence(key, texto.subSequence(0, Math.min(maxlength, texto.length())));
                                            mEditText.setText(args.getCharSequence(key));
                                        }
                                    }
                                }
                            }
                            // Set text is handled here; every other action goes to the default
                            // delegate.
                            return action == AccessibilityNodeInfo.ACTION_SET_TEXT || super.performAccessibilityAction(host, action, args);
                        }
                    });
                }
            }
        }
    }

    /**
     * Makes the three legal phrases inside the privacy text tappable. Each opens its page in a
     * browser through ACTION_VIEW, and a failure to start one, for example when no app handles the
     * link, is ignored.
     */
    private List<Link> getLinks() {
        List<Link> links = new ArrayList<>();
        Link link_legal1 = new Link(getString(R.string.link_legal1));
        Link link_legal2 = new Link(getString(R.string.link_legal2));
        Link link_legal3 = new Link(getString(R.string.link_legal3));

        link_legal1.setOnClickListener(clickedText -> {
            try {
                Intent _browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-pages.example/generalconditions.php"));
                startActivity(_browse);
            } catch (Exception e) {

            }
        });

        link_legal2.setOnClickListener(clickedText -> {
            try {
                Intent _browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-pages.example/privacy.php"));
                startActivity(_browse);
            } catch (Exception e) {

            }
        });


        link_legal3.setOnClickListener(clickedText -> {
            try {
                Intent _browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-pages.example/cookies.php"));
                startActivity(_browse);
            } catch (Exception e) {

            }
        });

        links.add(link_legal1);
        links.add(link_legal2);
        links.add(link_legal3);
        return links;
    }

    /**
     * Back does not leave at once; it asks for confirmation through salir.
     */
    @Override
    public void onBackPressed() {
        salir();
    }

    /**
     * Confirmation dialog: OK finishes the screen, while cancel, back or a tap outside only closes
     * the dialog.
     */
    public void salir() {
        final Dialog dialog = new Dialog(this, R.style.Theme_blanco);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_mensaje);
        dialog.setCancelable(true);

        ((Button) dialog.findViewById(R.id.ccancel)).setOnClickListener(view -> dialog.dismiss());

        ((Button) dialog.findViewById(R.id.ook)).setOnClickListener(view -> {
            finish();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Sends one Analytics event in the signup category with the given action, plus a screen view
     * hit. The text watchers call this on every edit, so one event goes out per keystroke.
     */
    public void notifyEvent(String s_evento) {
        Tracker mTracker = AppMelsavo.getInstance().getTracker();
        mTracker.setScreenName(RegistroActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("signup")
                .setAction(s_evento)
                .setLabel("signup_firstpage")
                .build());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        email.requestFocus();
        // The email field gets focus on each resume, and the keyboard is requested 200 ms later
        // rather than at once, giving the focus change time to take effect first.
        email.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(email, 0);
        }, 200);
    }

    /**
     * On finger up, fades the options area background between two fixed colors over one second;
     * returning false lets the spinner still handle the touch and open.
     */
    private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ObjectAnimator colorAnim = ObjectAnimator.ofObject(loptions, "backgroundColor", new ArgbEvaluator(), Color.argb(255, 187, 50, 2), -48640);
                colorAnim.setDuration(1000);
                colorAnim.start();
            }
            return false;
        }
    };

    /**
     * Replaces the action bar with a custom view. Its options spinner opens contact (0), legal (1)
     * or help (2, with showmenu false), and its back arrow finishes without the salir
     * confirmation.
     */
    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View vista = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        loptions = (RelativeLayout) vista.findViewById(R.id.loptions);
        rprincipal = (RelativeLayout) vista.findViewById(R.id.rprincipal);
        loptions.setVisibility(View.VISIBLE);
        TextView titulo = (TextView) vista.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.registrate_may));
        ABSpinner opciones = (ABSpinner) vista.findViewById(R.id.spinner1);
        OptionsAdapter adaptador_opciones = new OptionsAdapter(this, R.layout.actionbar_spinner_options, sopciones, "");
        opciones.setAdapter(adaptador_opciones);
        opciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    Intent nuevoIntent = new Intent(RegistroActivity.this, ContactarActivity.class);
                    startActivity(nuevoIntent);
                } else if (pos == 1) {
                    Intent nuevoIntent = new Intent(RegistroActivity.this, LegalActivity.class);
                    startActivity(nuevoIntent);
                } else if (pos == 2) {
                    Intent nuevoIntent = new Intent(RegistroActivity.this, AyudaActivity.class);
                    nuevoIntent.putExtra("showmenu", false);
                    startActivity(nuevoIntent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        opciones.setOnTouchListener(Spinner_OnTouch);
        ImageView atras = (ImageView) vista.findViewById(R.id.atras);
        atras.setOnClickListener(v -> finish());

        getActionBar().setCustomView(vista);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the animation used for the transition that is pending when this screen pauses.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void loadProvinces() {
        TareaGetProvince tareaGP = new TareaGetProvince(contexto);
        tareaGP.execute();

        TareaGetLocalidad tareaGL = new TareaGetLocalidad(contexto, "provinciaseleccionadaenspinner");
        tareaGL.execute();
    }

    /**
     * Sets up the city field: the IME action only hides the keyboard, edits trigger suggestion
     * queries, and a dropdown pick stores the matching City.
     */
    public void checkLocalidadListener() {
        localidad.setHorizontallyScrolling(false);
        localidad.setImeActionLabel("OK", 0);
        localidad.setOnEditorActionListener((v, actionId, event) -> {
            // Aqui simplemente ocultamos el teclado.
            InputMethodManager in = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(localidad.getWindowToken(), 0);
            return true;
        });
        localidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A text shorter than the last recorded length means a deletion, so a picked city
                // no longer matches and is dropped. Example: with a 6-letter city picked, one
                // backspace leaves 5 < 6 and all city values are cleared.
                if (s.length() < ciudad_escrita) {
                    c_seleccionada = null;
                    isCiudadOK = false;

                    s_city = "";
                    s_province = "";
                    s_country = "";
                }
                // Queries run only while no city is accepted, so typing after a pick without
                // deleting sends nothing. When a pick replaces the text, the view replaces the
                // text before calling the item listener, so a query is prepared here first and the
                // click then sets the city.
                if (!isCiudadOK) {
                    prepararConsultaCities();
                    ciudad_escrita = s.length();
                }
                notifyEvent(POBLACION);
            }
        });

        localidad.setOnItemClickListener((parent, view, position, id) -> {
            // The picked row's label is looked up in the list from the last non-empty suggestion
            // result, since the adapter's own filter may have narrowed the rows to the typed text.
            if (localidades.size() > 0) {
                for (City c : localidades) if (c.getLabel().equals(parent.getItemAtPosition(position))) c_seleccionada = c;
                // The label goes back to the neutral color, and isCiudadOK stops further queries
                // until a deletion.
                tlocalidad.setTextColor(-12566463);
                isCiudadOK = true;
            } else {
                // With no suggestions on record the pick can't be matched, so the field is emptied
                // and all city values reset.
                c_seleccionada = null;
                isCiudadOK = false;
                s_city = "";
                s_province = "";
                s_country = "";
                localidad.setText("");
            }
        });
    }

    @Override
    public void resultCitiesSuggest(ArrayList<City> localidades) {
        consultando = false;
        // A null result is the server's clock error (-224), after which the clock offset has been
        // corrected, so the same text is requested again at once; an empty list (also a failed
        // request) keeps the previous suggestions.
        if (localidades != null) {
            if (localidades.size() > 0) {
                this.localidades = localidades;
            }

            if (this.localidades.size() > 0) {
                // Adapter rows are the labels in list order, so a label chosen in the dropdown can
                // be mapped back to its City by the item listener.
                String[] array_localidades = new String[this.localidades.size()];

                for (int i = 0; i < this.localidades.size(); i++) {
                    array_localidades[i] = this.localidades.get(i).getLabel();
                }

                ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, array_localidades);

                localidad.setAdapter(adapter);
                // The dropdown opens only while nothing is picked, so a reply that arrives after a
                // pick does not reopen it.
                if (c_seleccionada == null) {
                    runOnUiThread(() -> {
                        try {
                            localidad.showDropDown();
                        } catch (Exception e) {

                        }
                    });
                }

            } else if (enter_pulsado) {
                // Shown only when enter_pulsado is set and no earlier suggestions exist; the flag
                // is then reset, so the message appears once.
                Utiles.showInformativeMessage(getString(R.string.nohayciudadesquecoincidan), getErrorToastServiceModel());
                tlocalidad.setTextColor(Color.RED);
                enter_pulsado = false;
            }
            // The text changed while the request was running, so another query goes out, now with
            // the current text.
            if (alaespera) {
                prepararConsultaCities();
            }
        } else {
            suggestCities(localidad.getText().toString());
        }
    }

    /**
     * URL-encodes the text and appends the credential, auth tag and nonce from getCredential as
     * query parameters; the reply comes back to resultCitiesSuggest. An encoding or task failure
     * is recorded to Crashlytics and no request is sent.
     */
    public void suggestCities(String busqueda) {
        try {
            busqueda = URLEncoder.encode(busqueda, "utf-8");
            Map<String, String> parametro = Utiles.getCredential(true);
            TareaCitiesSuggest tarea = new TareaCitiesSuggest(contexto,
                    busqueda + parametro.get("arg_credentials") + "&tag=" + parametro.get("arg_aes_auth_tag") + "&nonce=" + parametro.get("arg_aes_nonce"));
            tarea.execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("suggestCities: " + e.toString());
        }
    }


    /**
     * Opens the date picker fragment; the picked date comes back through establecerFecha.
     */
    public void loadFecha() {
        DialogFragment mydate_picker = new DatePickerFragment();
        mydate_picker.show(getSupportFragmentManager(), "datePicker");
        notifyEvent(FECHANAC);
    }


    @Override
    public void result(Mresponse resultado) {
        // MDelegate reply. A -227 code gets its own proxy or VPN message, and any other error code
        // shows the server's message text.
        if (resultado.hasError()) {
            if (resultado.getErrorCode() == -229) {
                Utiles.showInformativeMessage(getString(R.string.registro_deshabilitado), getErrorToastServiceModel());
            }

            if (resultado.getErrorCode() == -227) {
                Utiles.showInformativeMessage(getString(R.string.registro_proxy_vpn), getErrorToastServiceModel());
            } else {
                Utiles.showInformativeMessage(resultado.getErrorMessage(), getErrorToastServiceModel());
            }
        } else {
            // Success clears the consulted flags so a later submit reads fresh answers. Only the
            // first success goes through procesar; later ones move straight on.
            isEmailConsultado = false;
            isAliasConsultado = false;
            if (primera_vez) {
                procesar(resultado);
                primera_vez = false;
            } else {
                siguienteScreen();
            }
        }
    }

    /**
     * Email check answer: 1 accepts the email, -1 sends the same check again, and any other value
     * is shown as an error with a red label. Marking it consultado ends siguiente's 3-second retry
     * loop.
     */
    @Override
    public void resultCheckEmail(int objeto) {
        isEmailConsultado = true;
        switch (objeto) {
            case 1:
                isEmailOK = true;
                break;
            case -1:
                verificarEmail(email.getText().toString());
                break;
            default:
                Utiles.showInformativeMessage(getResources().getString(R.string.error_mail), getErrorToastServiceModel());
                temail.setTextColor(Color.RED);
        }
    }

    @Override
    public void resultLocalidad(String[] resultado) {

    }

    @Override
    public void resultProvince(String[] resultado) {

    }

    /**
     * Opens on the last picked date, converting the stored 1-based month to the picker's 0-based
     * one, or else on the current year minus 25. The latest selectable day is 1 January of the
     * current year minus 18, and the earliest is the current moment 100 years back. If building
     * the bounds fails, the picker opens unbounded and the error goes to Crashlytics.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            year -= 25;
            DatePickerDialog dpd;
            if (isFechaEstablecida) {
                dpd = new DatePickerDialog(getActivity(), this, fecha_y, fecha_m - 1, fecha_d);
            } else {
                dpd = new DatePickerDialog(getActivity(), this, year, 1, 1);
            }
            try {
                int mayorEdad = 18;
                int anyo = c.get(Calendar.YEAR) - mayorEdad;

                @SuppressLint("SimpleDateFormat") DateFormat fechaHoraActual = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                fechaHoraActual.setLenient(false);
                // Strict parsing of a built string for midnight at the start of that year.
                long current = fechaHoraActual.parse("1.1." + String.valueOf(anyo) + ", " + "00:00").getTime();
                dpd.getDatePicker().setMaxDate(current);
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 100);
                dpd.getDatePicker().setMinDate(c.getTime().getTime());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return dpd;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is 0-based; the +1 stores it 1-based.
            establecerFecha(year, month + 1, day);
        }
    }

    /**
     * Shows the date as day/month/year without zero padding and stores the parts in the shared
     * static fields. Example: day 5 with picker month index 2 is shown as 5/3/ followed by the
     * year.
     */
    public static void establecerFecha(int s_anyo, int s_mes, int s_dia) {
        isFechaEstablecida = true;
        fechanac.setText(s_dia + "/" + s_mes + "/" + s_anyo);
        fecha_y = s_anyo;
        fecha_m = s_mes;
        fecha_d = s_dia;
    }

    /**
     * Focus resets the label color from red. Each edit logs an event and clears the consulted
     * flag; after the first reply it also marks the email as changed and not accepted, so
     * siguiente checks it again.
     */
    public void checkEmailListener() {
        email.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                temail.setTextColor(-12566463);
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                notifyEvent(EMAIL);
                if (!primera_vez) {
                    isEmailChanged = true;
                    isEmailOK = false;
                    isEmailConsultado = false;
                } else {
                    isEmailConsultado = false;
                }
            }
        });
    }

    /**
     * Offline, no check is sent and a no-connection message is shown. Online, it sends the
     * URL-encoded email with the credential, tag and nonce, and the answer arrives in
     * resultCheckEmail.
     */
    public void verificarEmail(String email) {
        if (!AppMelsavo.getInstance().getSinConexion()) {
            try {
                Map<String, String> parametro = Utiles.getCredential(true);
                TareaCheckEmail tarea = new TareaCheckEmail(RegistroActivity.this,
                        URLEncoder.encode(email, "utf-8") + parametro.get("arg_credentials") + "&tag=" + parametro.get("arg_aes_auth_tag") + "&nonce=" + parametro.get("arg_aes_nonce"));
                tarea.execute();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("verificarEmail: " + e.toString());
            }
        } else {
            Utiles.showInformativeMessage(getString(R.string.sin_conexion), getErrorToastServiceModel());
        }
    }

    /**
     * Same pattern as the email field; in addition, the label turns neutral while typing. After
     * the first reply, an edit makes the alias count as changed and not accepted.
     */
    public void checkAliasListener() {

        nombre.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                tnombre.setTextColor(-12566463);
            }
        });

        nombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tnombre.setTextColor(-12566463);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                notifyEvent(NOMBRE);
                if (!primera_vez) {
                    isAliasChanged = true;
                    isAliasOK = false;
                    isAliasConsultado = false;
                } else {
                    isAliasConsultado = false;
                }
            }
        });
    }


    /**
     * Accepts the alias locally by marking it checked and accepted without a server request, so
     * only the 3 to 15 character rule in siguiente applies.
     */
    public void verificarNombre(String nombre) {
        isAliasConsultado = true;
        isAliasOK = true;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof FrameLayout) {
            crouton.cancel();
            crouton.hide();
        } else if (view == entrar) {
            // The privacy box must be checked before any validation runs.
            if (privacidad.isChecked()) siguiente();
            else
                Utiles.showInformativeMessage(getResources().getString(R.string.error_privacidad), getErrorToastServiceModel());
        } else if (view == fechanac) {
            tedad.setTextColor(-12566463);
            loadFecha();
        } else if (view == hombre) {
            notifyEvent(SEXOH);
            // Clicking one gender button unchecks the other while the clicked one is not in the
            // selected view state, so siguiente normally sees one choice.
            if (!hombre.isSelected()) mujer.setChecked(false);
        } else if (view == mujer) {
            notifyEvent(SEXOM);
            if (!mujer.isSelected()) hombre.setChecked(false);
        } else if (view == atras) {
            finish();
        } else if (view == privacidad) {
            notifyEvent(LEGAL);
        }
    }

    /**
     * Returns the index of the first true entry, or -1 when none is true or the array is empty.
     * Example: {false, true, true} gives 1.
     */
    public int getSelected(boolean[] lista) {
        int rsp = -1;
        for (int i = 0; i < lista.length; i++) {
            if (lista[i]) {
                rsp = i;
                break;
            }
        }
        return rsp;
    }

    /**
     * Sets every entry to false in place, so the caller's own array is changed.
     */
    public void resetSeleccionados(boolean[] lista) {
        for (int i = 0; i < lista.length; i++) {
            lista[i] = false;
        }
    }


    /**
     * 1 accepts the alias; any other value shows the alias error and turns its label red. Either
     * way the alias counts as consultado, which stops the 1-second retry in siguiente.
     */
    @Override
    public void resultCheckAlias(int objeto) {
        isAliasConsultado = true;
        switch (objeto) {
            case 1:
                isAliasOK = true;
                break;
            default:
                Utiles.showInformativeMessage(getResources().getString(R.string.error_alias), getErrorToastServiceModel());
                tnombre.setTextColor(Color.RED);
        }
    }

    /**
     * Drops the current pick and, from two characters on, sends a suggestion query after 5 ms
     * unless one is in flight; in that case alaespera makes resultCitiesSuggest send another.
     * Example: "Ma" sends a query, and typing "Mad" before the reply queues one more query. A
     * single character sends nothing.
     */
    public void prepararConsultaCities() {
        c_seleccionada = null;
        s_city = "";
        s_province = "";
        s_country = "";
        if (localidad.getText().length() >= 2) {
            if (!consultando) {
                alaespera = false;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        consultando = true;
                        // The text is read when the runnable runs, not when it was posted.
                        suggestCities(localidad.getText().toString());
                    }
                }, 5);
            } else {
                alaespera = true;
            }
        }
    }

    /**
     * GestorRegistro interprets the reply text. MISSING opens account completion and closes this
     * screen, INACTIVE starts reactivation, and INCOMPLETE or no error moves to the second screen.
     * Other errors show their message, and an exception is shown as E: followed by its text.
     */
    public void procesar(Mresponse result) {
        try {
            Mresponse resultado = GestorRegistro.procesar(this, result.getResult().toString(), true);

            if (resultado.hasError()) {
                if (resultado.getOperation().equals("MISSING")) {
                    startActivity(new Intent(RegistroActivity.this, CompletarCuentaActivity.class));
                    finish();
                } else if (resultado.getOperation().equals("INACTIVE")) {
                    MRoute.call_reactivar_user(RegistroActivity.this, null);
                } else if (resultado.getOperation().equals("INCOMPLETE")) {
                    siguienteScreen();
                } else {
                    Utiles.showInformativeMessage(resultado.getErrorMessage(), getErrorToastServiceModel());
                }
            } else siguienteScreen();
        } catch (Exception e) {
            e.getStackTrace();
            Utiles.showInformativeMessage("E:" + e.toString(), getErrorToastServiceModel());
        }
    }

    /**
     * Passes every collected value as a string extra, with an empty title and button, then
     * finishes so back does not return here.
     */
    public void siguienteScreen() {
        Intent nuevoIntent = new Intent(RegistroActivity.this, Registro2Activity.class);
        nuevoIntent.putExtra("nombre", s_alias);
        nuevoIntent.putExtra("email", s_correo);
        nuevoIntent.putExtra("fecha_y", s_fecha_y);
        nuevoIntent.putExtra("fecha_m", s_fecha_m);
        nuevoIntent.putExtra("fecha_d", s_fecha_d);
        nuevoIntent.putExtra("sexo", s_genero);
        nuevoIntent.putExtra("city", s_city);
        nuevoIntent.putExtra("province", s_province);
        nuevoIntent.putExtra("country", s_country);
        nuevoIntent.putExtra("titulo", "");
        nuevoIntent.putExtra("boton", "");
        startActivity(nuevoIntent);
        finish();
    }

    /**
     * Validates email, alias, gender, birth date and city in that order, and stops at the first
     * failure with a message and a red label. Only when email and alias are both accepted does it
     * send the registration; otherwise it re-posts itself to wait for pending checks.
     */
    public void siguiente() {

        // All labels start neutral, so only the current failure ends up red.
        temail.setTextColor(-12566463);
        tedad.setTextColor(-12566463);
        tnombre.setTextColor(-12566463);
        tgenero.setTextColor(-12566463);
        tlocalidad.setTextColor(-12566463);
        s_correo = email.getText().toString();
        s_alias = nombre.getText().toString();
        boolean isValidator = false;

        if (s_correo.equals("")) {
            Utiles.showInformativeMessage(getString(R.string.rellenar_email), getErrorToastServiceModel());
            temail.setTextColor(Color.RED);
            return;
        } else if (isEmailChanged || primera_vez) {
            isValidator = true;
            if (!Utiles.isValidEmail(s_correo)) {
                Utiles.showInformativeMessage(getString(R.string.rellenar_email_formato), getErrorToastServiceModel());
                temail.setTextColor(Color.RED);
                return;
            }
        }
        if (s_alias.equals("")) {
            Utiles.showInformativeMessage(getString(R.string.rellene_alias), getErrorToastServiceModel());
            tnombre.setTextColor(Color.RED);
            return;
        } else if ((s_alias.length() < 3 && s_alias.length() > 0) || (s_alias.length() > 15)) {
            Utiles.showInformativeMessage(getResources().getString(R.string.aliascorto), getErrorToastServiceModel());
            tnombre.setTextColor(-65536);
            return;
        }
        // An accepted alias is not checked again until it is edited.
        if (!isAliasOK) {
            verificarNombre(s_alias);
        }
        // The email check is only sent here and answers later, so isEmailOK read further down is
        // not set by this call.
        if (isValidator) {
            if (!isEmailOK) {
                verificarEmail(s_correo);
            }
        }
        s_genero = "";
        // Gender is sent as 1 for hombre and 0 for mujer.
        if (hombre.isChecked()) s_genero = String.valueOf(1);
        else if (mujer.isChecked()) s_genero = String.valueOf(0);
        else {
            Utiles.showInformativeMessage(getString(R.string.rellenar_sexo), getErrorToastServiceModel());
            tgenero.setTextColor(Color.RED);
            return;
        }

        try {
            // Zero in any part means no date was picked.
            if (fecha_d == 0 || fecha_m == 0 || fecha_y == 0) {
                Utiles.showInformativeMessage(getString(R.string.fecha_nac), getErrorToastServiceModel());
                tedad.setTextColor(Color.RED);
                return;
            }
            @SuppressLint("SimpleDateFormat") DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date fechaSeleccionada = formatter.parse(fecha_d + "/" + fecha_m + "/" + fecha_y);
            Calendar calendarSeleccionado = Calendar.getInstance();
            calendarSeleccionado.setTime(fechaSeleccionada);

            Calendar calendar = Calendar.getInstance();
            int mayorEdad = 18;
            // The cutoff is today's day and month 18 years back. Someone who turns 18 today
            // passes; someone who turns 18 tomorrow is rejected.
            int anyo = calendar.get(Calendar.YEAR) - mayorEdad;
            // Calendar.MONTH empieza en 0
            int mes = calendar.get(Calendar.MONTH) + 1;
            int dia = calendar.get(Calendar.DAY_OF_MONTH);

            DateFormat dia_anyo_actual_formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date dia_anyo_actual = dia_anyo_actual_formatter.parse(dia + "/" + mes + "/" + anyo);
            calendar.setTime(dia_anyo_actual);

            // Date.compareTo gives -1 when the cutoff falls before the birth date, which means the
            // user is under 18; equal dates pass.
            if (dia_anyo_actual.compareTo(fechaSeleccionada) == -1) {
                Utiles.showInformativeMessage(getString(R.string.fecha_nac_valida), getErrorToastServiceModel());
                tedad.setTextColor(Color.RED);
                return;
            } else {
                s_fecha_y = String.valueOf(fecha_y);
                s_fecha_m = String.valueOf(fecha_m);
                s_fecha_d = String.valueOf(fecha_d);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error: " + e.toString());
        }

        s_city = "";
        s_province = "";
        s_country = "";
        // A picked city supplies numeric ids; typed text alone is never accepted.
        if (c_seleccionada != null) {
            s_city = String.valueOf(c_seleccionada.getId());
            s_province = String.valueOf(c_seleccionada.getProvinceId());
            s_country = String.valueOf(c_seleccionada.getCountryId());
        } else if (localidad.getText().length() == 0) {
            Utiles.showInformativeMessage(getString(R.string.rellenar_ciudad), getErrorToastServiceModel());
            return;
        } else if (!AppMelsavo.getInstance().getSinConexion()) {
            Bundle bundle = new Bundle();
            bundle.putString("error", "City");
            AppMelsavo.getInstance().getFirebaseAnalytics().logEvent("problem_with_sign_up", bundle);
            Utiles.showInformativeMessage(getString(R.string.rellenar_ciudad_error), getErrorToastServiceModel());
            prepararConsultaCities();
            return;
        } else {
            Utiles.showInformativeMessage(getString(R.string.sin_conexion), getErrorToastServiceModel());
            return;
        }

        try {
            // Both flags must be set; verificarNombre above has already set isAliasOK, so in
            // practice this waits on the email answer.
            if (isEmailOK) {
                if (isAliasOK) {
                    Map<String, String> parametro = Utiles.getCredential(false);
                    Map<String, Object> parametros = new HashMap<String, Object>();
                    {
                        parametros.put("nombre", s_alias);
                        parametros.put("email", s_correo);
                        parametros.put("fecha_y", s_fecha_y);
                        parametros.put("fecha_m", s_fecha_m);
                        parametros.put("fecha_d", s_fecha_d);
                        parametros.put("sexo", s_genero);
                        parametros.put("city", s_city);
                        parametros.put("province", s_province);
                        parametros.put("country", s_country);
                        parametros.put("credential", parametro.get("arg_credentials"));
                        parametros.put("tag", parametro.get("arg_aes_auth_tag"));
                        parametros.put("nonce", parametro.get("arg_aes_nonce"));
                        parametros.put("lang", Utiles.getLang());
                        // The first submit registers a new account along with the device id; after
                        // a first reply, the same fields go out as a profile update.
                        if (primera_vez) {
                            parametros.put("deviceId", Utiles.getDeviceId(this));
                            MRoute.call_register(contexto, parametros, Keys.accion_register_new);
                        } else {
                            MRoute.call_register(contexto, parametros, Keys.accion_myprofile);
                        }
                    }


                } else {
                    Log.e("NO ME HA RESPONDIDO EL SERVER ALIAS.");
                    // Retries once a second while the alias has no answer.
                    if (!isAliasConsultado) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> siguiente(), 1000);
                    }
                }
            } else if (isValidator) {
                // The email retry waits 3 seconds and runs only while a check can be pending: no
                // result has come back, the device is online (offline no check is sent) and the
                // screen is not finishing; once resultCheckEmail has set isEmailConsultado, a
                // rejected email stops the loop.
                if (!isEmailConsultado && !AppMelsavo.getInstance().getSinConexion() && !isFinishing()) {
                    Log.e("NO ME HA RESPONDIDO EL SERVER EMAIL.");
                    Handler handler = new Handler();
                    handler.postDelayed(() -> siguiente(), 3000);
                } else {
                    Log.e("SI ME HA RESPONDIDO EL SERVER EMAIL. PERO ES FALSE");
                }
            } else {
                Log.e("EMAIL Nunca deberia llegar aqu\u00ed.");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("ERRROR: " + e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new error-styled toast model on each call, rooted at this screen's
     * toast_layout_root view.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }

}
