/*
 * Shows and edits the current user's profile data from the AppMelsavo singleton: alias, birth
 * date, gender, age range, city, the seek, where, for and language choices, plus email and
 * password changes. onCreateView binds the views and fills them through loadValores, then
 * checkLocalidadListener wires a city autocomplete that calls suggestCities and gets its answer in
 * resultCitiesSuggest. Each choice category is a set of parallel label, id and selected-flag
 * arrays that showDialog edits in place; procesarValores turns them into the step-two payload for
 * PerfilManager and guardarValores copies them onto the singleton user. Static fields carry the
 * modified flag and the chosen birth date, so the nested DatePickerFragment can set them through
 * establecerFecha. Email, password and profile replies arrive in result, and gender and birth date
 * can only be changed within seven days of usuario.getInicio().
 */
package com.melsavo.app.vistas.alta;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.CitiesAdapter;
import com.melsavo.app.conexiones.TareaCitiesSuggest;
import com.melsavo.app.delegates.CitiesSuggestDelegate;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PerfilManager;
import com.melsavo.app.modelos.City;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as click listener for all of its own views, as MDelegate for MRoute replies routed to
 * result, and as CitiesSuggestDelegate for the city lookup answer.
 */
public class Alta_2_Fragment extends Fragment implements View.OnClickListener, MDelegate, CitiesSuggestDelegate {

    /**
     * Static, so they are shared by every instance and by DatePickerFragment; modificado is raised
     * by any edit and cleared by a MYPROFILE reply or setModificacion, while fechamodif tells
     * procesarValores and guardarValores to use fecha_y, fecha_m and fecha_d instead of the stored
     * birthday parts.
     */
    private static boolean fechamodif, modificado;
    /**
     * Static so that the static establecerFecha, called from DatePickerFragment, can write the
     * chosen date into it.
     */
    private static EditText fechanac;
    /**
     * For each category, index i in the labels, ids and selected arrays refers to the same option;
     * loadValores reads labels by the index found in the id array, so each label array and its id
     * array must have the same length.
     */
    private int[] busco_elements_int, donde_elements_int, para_elements_int, idioma_elements_int;
    private CharSequence[] busco_elements, donde_elements, para_elements, idioma_elements;
    private boolean[] busco_selected, donde_selected, para_selected, idioma_selected;
    private EditText et_donde, et_busco, et_para, et_idioma;
    View view;
    private Context contexto;
    private EditText et_edadentre1, et_edadentre2, et_genero, et_email, et_nuevo_email, alias;
    private LinearLayout lestadomail;
    private TextView cambiar_mail, change_word_action, eliminar_nuevo_email, reenviar_nuevo_email;
    private static boolean isFechaEstablecida;
    /**
     * Hold the address or password sent in the last change request, so result can apply them once
     * the server accepts the change.
     */
    private String nuevomail = "";
    private String passnueva = "";
    private Usuario usuario;
    private CheckBox mismoidioma; //Esta para especificar si quieres el mismo idioma de pantalla físico de otros usuarios o todos.
    private LinearLayout idiomaLeyenda;

    private RadioButton hombre, mujer;

    /**
     * fecha_m is kept 1-based because onDateSet adds one; DatePickerFragment subtracts one again
     * when reopening the picker.
     */
    private static int fecha_d, fecha_m, fecha_y;

    private TextView tlocalidad;
    private AutoCompleteTextView localidad;
    /**
     * Last non-empty suggestion list; an empty lookup result leaves it unchanged, and onItemClick
     * indexes into it by dropdown position.
     */
    private ArrayList<City> localidades = new ArrayList<>();
    /**
     * City picked from the dropdown; null means no valid pick, and every text change resets it
     * through prepararConsultaCities.
     */
    private City c_seleccionada = null;
    /**
     * Text length after the previous change, used to detect deletions.
     */
    private int ciudad_escrita = 0;
    /**
     * consultando is true while a lookup is running, alaespera records that the text changed
     * meanwhile so a new lookup follows the reply, and enter_pulsado gates the no-match message.
     */
    private boolean consultando = false, alaespera = false, enter_pulsado = false;
    /**
     * City, province and country ids as strings for the PerfilManager payload; procesarValores
     * fills them from c_seleccionada and they stay empty when nothing was picked.
     */
    String s_city = "", s_province = "", s_country = "";

    /**
     * Builds the fragment with the page number stored under "page" in its arguments bundle.
     */
    public static Alta_2_Fragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        Alta_2_Fragment fragment = new Alta_2_Fragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Pantalla 2 de alta
        view = inflater.inflate(R.layout.fragment_alta_2, container, false);

        // The container's context is used later for dialogs, the keyboard service and the
        // suggestion adapter.
        contexto = container.getContext();

        usuario = AppMelsavo.getInstance().getUsuario();

        alias = (EditText) view.findViewById(R.id.et_alias);
        et_nuevo_email = (EditText) view.findViewById(R.id.et_nuevo_email);
        et_email = (EditText) view.findViewById(R.id.et_email);
        et_edadentre1 = (EditText) view.findViewById(R.id.et_edadentre1);
        et_genero = (EditText) view.findViewById(R.id.et_genero);
        et_edadentre2 = (EditText) view.findViewById(R.id.et_edadentre2);
        localidad = (AutoCompleteTextView) view.findViewById(R.id.et_localidad);
        RelativeLayout generoNoEditable = (RelativeLayout) view.findViewById(R.id.generonoeditable);
        LinearLayout generoEditable = (LinearLayout) view.findViewById(R.id.generoeditable);

        cambiar_mail = (TextView) view.findViewById(R.id.cambiar_mail);
        change_word_action = (TextView) view.findViewById(R.id.change_word_action);

        eliminar_nuevo_email = (TextView) view.findViewById(R.id.eliminar_nuevo_email);
        reenviar_nuevo_email = (TextView) view.findViewById(R.id.reenviar_nuevo_email);

        lestadomail = (LinearLayout) view.findViewById(R.id.lestadomail);

        tlocalidad = (TextView) view.findViewById(R.id.t_localidad);

        hombre = (RadioButton) view.findViewById(R.id.hombre);
        mujer = (RadioButton) view.findViewById(R.id.mujer);

        mismoidioma = (CheckBox) view.findViewById(R.id.mismoidioma);
        mismoidioma.setOnClickListener(this);
        idiomaLeyenda = (LinearLayout) view.findViewById(R.id.idioma_leyenda);

        // Gender editing is offered only inside the seven-day window; otherwise a read-only field
        // is shown, where gender 0 reads as mujer and any other value as hombre, and tapping it
        // only shows a message.
        if (puedoEditar()) {
            generoNoEditable.setVisibility(View.GONE);
            generoEditable.setVisibility(View.VISIBLE);
            // The radio listeners are attached only when editing is allowed at creation time, so
            // their not-allowed branches in onClick run only if the window closes while the screen
            // is open.
            hombre.setOnClickListener(this);
            mujer.setOnClickListener(this);
        } else {
            et_genero.setOnClickListener(this);
            generoNoEditable.setVisibility(View.VISIBLE);
            generoEditable.setVisibility(View.GONE);
            if (usuario.getGender() == 0) {
                et_genero.setText(getString(R.string.mujer));
            } else {
                et_genero.setText(getString(R.string.hombre));
            }
        }

        // The label, flag and id arrays must exist before loadValores, which searches them to
        // restore the saved choices.
        para_elements = getResources().getStringArray(R.array.tipo_para);
        donde_elements = getResources().getStringArray(R.array.tipo_donde);
        busco_elements = getResources().getStringArray(R.array.tipo_busco_busqueda);

        idioma_elements = getResources().getStringArray(R.array.tipo_idioma_device);

        idioma_selected = new boolean[idioma_elements.length];
        para_selected = new boolean[para_elements.length];
        donde_selected = new boolean[donde_elements.length];
        busco_selected = new boolean[busco_elements.length];

        idioma_elements_int = getResources().getIntArray(R.array.tipo_idioma_device_id);
        busco_elements_int = getResources().getIntArray(R.array.tipo_busco_busqueda_id);
        para_elements_int = getResources().getIntArray(R.array.tipo_para_id);
        donde_elements_int = getResources().getIntArray(R.array.tipo_donde_id);

        change_word_action.setOnClickListener(this);
        cambiar_mail.setOnClickListener(this);

        eliminar_nuevo_email.setOnClickListener(this);
        reenviar_nuevo_email.setOnClickListener(this);

        fechanac = (EditText) view.findViewById(R.id.et_fecha);
        fechanac.setOnClickListener(this);

        et_busco = (EditText) view.findViewById(R.id.et_busco);
        et_donde = (EditText) view.findViewById(R.id.et_donde);
        et_para = (EditText) view.findViewById(R.id.et_para);
        et_idioma = (EditText) view.findViewById(R.id.et_idioma);

        et_donde.setOnClickListener(this);
        et_busco.setOnClickListener(this);
        et_para.setOnClickListener(this);
        et_idioma.setOnClickListener(this);

        loadValores();

        // The listeners are attached after loadValores, so putting the stored location into the
        // field does not start a lookup.
        checkLocalidadListener();

        return view;
    }

    /***
     * Chequear el valor de la edad inferior introducida
     */
    public String checkEdadInferior() {


        // An empty lower bound counts as valid and marks the form modified; otherwise the value
        // must be 18 to 99 and not above the upper bound, where an empty upper bound becomes 0 and
        // skips the range check. Each failing check shows its own message, so lower 17 with upper
        // 16 shows two; lower 20 with upper 30 sets modificado and returns "20".
        if (!et_edadentre1.getText().toString().isEmpty()) {
            int edad1, edad2;
            boolean correcto = false;
            edad1 = Integer.parseInt(et_edadentre1.getText()
                    .toString());
            if (!et_edadentre2.getText().toString().isEmpty()) {
                edad2 = Integer.parseInt(et_edadentre2.getText().toString());
            } else {
                edad2 = 0;
            }
            //Menor de edad
            correcto = true;
            if (edad1 < 18) {
                Utiles.showInformativeMessage(getString(R.string.edad_inferior), getErrorToastServiceModel());
                correcto = false;
            }
            //Mayor de 99
            if (edad1 > 99) {
                Utiles.showInformativeMessage(getString(R.string.edad_superior), getErrorToastServiceModel());
                correcto = false;
            }
            //Error rango edades.
            if (edad2 != 0 && edad1 > edad2) {
                Utiles.showInformativeMessage(getString(R.string.error_rango_edades), getErrorToastServiceModel());
                correcto = false;
            }
            if (correcto) {
                modificado = true;
            }
        } else {
            modificado = true;
        }
        // The raw field text is returned whether or not the checks passed.
        return et_edadentre1.getText().toString();
    }

    /***
     * Chequear el valor de la edad superior introducida
     */
    public void checkEdadSuperior() {
        // Mirror of checkEdadInferior for the upper bound; an empty lower bound becomes 0 and
        // skips the range check, so upper 25 with lower 30 gives the range message, while upper 25
        // alone passes.
        if (!et_edadentre2.getText().toString().isEmpty()) {
            int edad1, edad2;
            boolean correcto = false;
            edad2 = Integer.parseInt(et_edadentre2.getText()
                    .toString());
            if (!et_edadentre1.getText().toString().isEmpty()) {
                edad1 = Integer.parseInt(et_edadentre1.getText().toString());
            } else {
                edad1 = 0;
            }
            correcto = true;
            //Menor de edad
            if (edad2 < 18) {
                // A failure while showing the message is swallowed so the check still marks the
                // value as wrong.
                try {
                    Utiles.showInformativeMessage( getString(R.string.edad_inferior), getErrorToastServiceModel());
                } catch (Exception e) {

                }
                correcto = false;
            }
            //Mayor de 99
            if (edad2 > 99) {
                try {
                    Utiles.showInformativeMessage(getString(R.string.edad_superior), getErrorToastServiceModel());
                } catch (Exception e) {

                }
                correcto = false;
            }
            //Error rango edades.
            if (edad1 != 0 && edad1 > edad2) {
                try {
                    Utiles.showInformativeMessage( getString(R.string.error_rango_edades), getErrorToastServiceModel());
                } catch (Exception e) {

                }
                correcto = false;
            }
            if (correcto) {
                modificado = true;
            }
        } else {
            modificado = true;
        }
    }

    /***
     * Listener para la caja de texto de la localidad
     */
    public void checkLocalidadListener() {
        localidad.setHorizontallyScrolling(false);
        localidad.setImeActionLabel("OK", 0);
        // Any editor action just hides the keyboard and is consumed by returning true, so it never
        // starts a lookup on its own.
        localidad.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(localidad.getWindowToken(), 0);
                return true;
            }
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
                // A shorter text than before means characters were deleted, e.g. "Mad" to "Ma"
                // compares 2 with 3, and any picked city no longer matches the text.
                if (s.length() < ciudad_escrita) {
                    c_seleccionada = null;
                    s_city = "";
                    s_province = "";
                    s_country = "";
                }
                prepararConsultaCities();
                // Stored after the lookup call so the next change is compared against this length.
                ciudad_escrita = s.length();
            }
        });

        localidad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes localidades, the list the current adapter was built from;
                // with no suggestions the pick is dropped and the field cleared, and that clear
                // leaves fewer than two characters so no lookup follows.
                if (localidades.size() > 0) {
                    c_seleccionada = localidades.get(position);
                    tlocalidad.setTextColor(0xff404041);
                    modificado = true;
                } else {
                    c_seleccionada = null;
                    s_city = "";
                    s_province = "";
                    s_country = "";
                    localidad.setText("");
                }
            }

        });
    }

    /***
     * Ejecutar la consulta para sugerir ciudades
     */
    public void prepararConsultaCities() {
        // Every text change discards the picked city, so only a dropdown selection after the last
        // edit counts as a valid location.
        c_seleccionada = null;
        s_city = "";
        s_province = "";
        s_country = "";
        // Fewer than two characters never starts a lookup.
        if (localidad.getText().length() >= 2) {
            // Only one lookup runs at a time; a change during one is remembered in alaespera and
            // replayed when the reply arrives.
            if (!consultando) {
                alaespera = false;
                // The text is read when the posted runnable runs, not when it is scheduled, so the
                // lookup uses the latest text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        consultando = true;
                        suggestCities(localidad.getText().toString());
                    }
                }, 5);

            } else {
                alaespera = true;
            }
        }
    }

    @Override
    public void resultCitiesSuggest(ArrayList<City> destinations) {
        try {
            consultando = false;
            if (destinations != null) {
                if (destinations.size() > 0) {
                    // An empty result keeps the previous suggestions, so the dropdown may still
                    // show the earlier list.
                    localidades = destinations;
                }
                if (localidades.size() > 0) {
                    CitiesAdapter adapter = new CitiesAdapter(contexto, localidades);
                    localidad.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // The dropdown is reopened only while no city is picked, so a reply arriving
                    // after a pick does not pop it up again.
                    if (c_seleccionada == null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The post runs later, when the fragment may already be detached;
                                // showing the dropdown then is skipped.
                                if(isAdded()) {
                                    localidad.showDropDown();
                                }
                            }
                        });
                    }
                } else if (enter_pulsado) {
                    Utiles.showInformativeMessage(getString(R.string.nohayciudadesquecoincidan), getErrorToastServiceModel());
                    tlocalidad.setTextColor(0xFFFF0000);
                    enter_pulsado = false;
                }
                // A change made while this lookup ran triggers a new one with the current text.
                if (alaespera) {
                    prepararConsultaCities();
                }
            } else if (alaespera) {
                // A null result retries with the current text only if the text changed while the
                // lookup was pending.
                prepararConsultaCities();
            }
        } catch (Exception ex) {
            // Any failure while handling suggestions is reported to Crashlytics and logged rather
            // than thrown.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("refer: " + ex.toString() + " https://crashes.example/issues/5a06351f61b02d480d2b759e");
        }
    }

    /***
     * Ejecuta la consulta para seleccionar ciudades por autocompletar.
     */
    public void suggestCities(String valor) {
        try {
            //Utilizamos un utf-8 fijo
            valor = URLEncoder.encode(valor, "utf-8");
            Map datos = Utiles.getCredential(true);
            new TareaCitiesSuggest(this, contexto, valor + (String) datos.get("arg_credentials") +
                    "&tag=" + (String) datos.get("arg_aes_auth_tag") +
                    "&nonce=" + (String) datos.get("arg_aes_nonce")).execute();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("suggestCities: " + ex.toString());
        }
    }

    /**
     * Writes the static flag, so it affects every instance and the date picker's view of it.
     */
    public void setModificacion(boolean valor) {
        modificado = valor;
    }

    public boolean isModificado() {
        return modificado;
    }

    private void loadValores() {
        alias.setText(usuario.getAlias());
        fechanac.setText(usuario.getBirthday());
        et_email.setText(usuario.getEmail());
        localidad.setText(usuario.getLocalizacion());

        String minimo = usuario.getMinAge();
        String maximo = usuario.getMaxAge();

        // "_" marks an unset age and is shown as an empty field.
        if (minimo.equals("_")) minimo = "";
        if (maximo.equals("_")) maximo = "";

        et_edadentre1.setText(minimo);
        et_edadentre2.setText(maximo);

        // Gender 1 checks hombre; any other value checks mujer.
        if (usuario.getGender() == 1) {
            hombre.setChecked(true);
            mujer.setChecked(false);
        } else {
            mujer.setChecked(true);
            hombre.setChecked(false);
        }

        // The first option whose id equals the stored value is shown and flagged; with no match
        // the field stays empty and no flag is set.
        for (int i = 0; i < busco_elements_int.length; i++) {
            if (busco_elements_int[i] == usuario.getSeek()) {
                et_busco.setText("" + busco_elements[i]);
                busco_selected[i] = true;
                break;
            }
        }

        if (usuario.getOnlyLanguage() == 0) {
            mismoidioma.setChecked(false);
        } else {
            mismoidioma.setChecked(true);
        }

        // Stored ids may match several options; matching labels are joined with ", " and the
        // trailing separator removed, so matches A and B give "A, B". A non-numeric id jumps to
        // the catch, leaving the field empty but keeping the flags already set.
        try {
            String dato_para = "";
            for (String value : usuario.getListaToPersonalData()) {
                for (int j = 0; j < para_elements_int.length; j++) {
                    if (para_elements_int[j] == Integer.valueOf(value)) {
                        para_selected[j] = true;
                        dato_para += para_elements[j] + ", ";
                    }
                }
            }

            if (dato_para.length() > 2) {
                dato_para = dato_para.substring(0, dato_para.length() - 2);
            }
            et_para.setText(dato_para);
        } catch (Exception ex) {

        }

        for (int i = 0; i < donde_elements_int.length; i++) {
            if (donde_elements_int[i] == usuario.getWhere()) {
                et_donde.setText("" + donde_elements[i]);
                donde_selected[i] = true;
                break;
            }
        }

        // Loops over the label array but indexes the id array, so both must have the same length.
        for (int i = 0; i < idioma_elements.length; i++) {
            if (idioma_elements_int[i] == usuario.getLanguage()) {
                et_idioma.setText("" + idioma_elements[i]);
                idioma_selected[i] = true;
                break;
            }
        }

        // A pending address equal to the current email means the change has taken effect, so the
        // pending state is cleared; any other pending address is shown with its resend and delete
        // actions.
        if (!AppMelsavo.getInstance().getNuevoMail().isEmpty()) {
            if (usuario.getEmail().equals(AppMelsavo.getInstance().getNuevoMail())) {
                borrarNuevoEmail();
                lestadomail.setVisibility(View.GONE);
                et_nuevo_email.setText("");
                cambiar_mail.setVisibility(View.VISIBLE);
                et_email.setTextColor(0xff000000);
            } else {
                lestadomail.setVisibility(View.VISIBLE);
                et_nuevo_email.setText(AppMelsavo.getInstance().getNuevoMail());
                cambiar_mail.setVisibility(View.GONE);
                et_email.setTextColor(0xff00FF00);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        alias.requestFocus();
        // The keyboard is requested 200 ms later, after focus has settled; the activity check
        // skips it if the fragment was detached meanwhile.
        alias.postDelayed(() -> {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(alias, 0);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity, so each listener registered in onCreateView must have a
        // branch here.
        if (v == fechanac) {
            loadFecha();
        } else if (v == cambiar_mail) {
            callCambiarMail();
        } else if (v == et_genero) {
            Utiles.showInformativeMessage(getString(R.string.fueraplazo_sexo), getErrorToastServiceModel());
        } else if (v == reenviar_nuevo_email) {
            reenviarMail();
        } else if (v == change_word_action) {
            callCambiarPass();
        } else if (v == hombre) {
            if (puedoEditar()) {
                hombre.setChecked(true);
                mujer.setChecked(false);
                modificado = true;
            } else {
                Utiles.showInformativeMessage(getString(R.string.fueraplazo), getErrorToastServiceModel());
                if (hombre.isChecked()) {
                    hombre.setChecked(true);
                    mujer.setChecked(false);
                } else {
                    mujer.setChecked(true);
                    hombre.setChecked(false);
                }
            }
        } else if (v == mujer) {
            if (puedoEditar()) {
                mujer.setChecked(true);
                hombre.setChecked(false);
                modificado = true;
            } else {
                Utiles.showInformativeMessage(getString(R.string.fueraplazo), getErrorToastServiceModel());
                if (mujer.isChecked()) {
                    mujer.setChecked(true);
                    hombre.setChecked(false);
                } else {
                    hombre.setChecked(true);
                    mujer.setChecked(false);
                }
            }
        } else if (v == et_para) {
            // Opening a picker marks the form modified even if the dialog is then cancelled.
            modificado = true;
            showDialog(para_elements, para_selected, getResources().getString(R.string.para), true, et_para);
        } else if (v == et_donde) {
            modificado = true;
            showDialog(donde_elements, donde_selected, getResources().getString(R.string.donde), false, et_donde);
        } else if (v == et_idioma) {
            modificado = true;
            showDialog(idioma_elements, idioma_selected, getResources().getString(R.string.idioma), false, et_idioma);
        } else if (v == et_busco) {
            modificado = true;
            showDialog(busco_elements, busco_selected, getResources().getString(R.string.busco), false, et_busco);
        } else if (v == mismoidioma) {
            modificado = true;
            if (mismoidioma.isChecked()) {
                idiomaLeyenda.setVisibility(View.VISIBLE);
            } else {
                idiomaLeyenda.setVisibility(View.GONE);
            }
        } else if (v == eliminar_nuevo_email) {
            // Drops the pending address only on the screen and in the singleton; no request is
            // made here.
            lestadomail.setVisibility(View.GONE);
            et_nuevo_email.setText("");
            cambiar_mail.setVisibility(View.VISIBLE);
            et_email.setTextColor(0xff000000);
            borrarNuevoEmail();
        }
    }

    /**
     * This is a multi-choice or single-choice picker that writes straight into the shared selected
     * array. In multi mode, ticks are written as made, a cancelled dialog restores the flags it
     * opened with, and the text field only updates on OK. In single mode, the choice is applied
     * and the dialog closes as soon as an item is tapped, so OK does nothing.
     */
    public void showDialog(final CharSequence[] valores, final boolean[] seleccionados, final String title, final boolean multiple, final EditText destino) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String cadena = "";

                // Only multi mode builds a list here; it joins checked labels in option order,
                // e.g. checks on options 0 and 2 give "label0, label2".
                for (int i = 0; i < valores.length; i++) {
                    if (seleccionados[i] && multiple) {
                        cadena += String.valueOf(valores[i]) + ", ";
                    }
                }

                if (multiple) {
                    if (cadena.length() > 2) {
                        cadena = cadena.substring(0, cadena.length() - 2);
                    }
                    destino.setText(cadena);
                }
            }
        });
        if (multiple) {
            // The snapshot is taken before the dialog starts writing ticks into the shared array,
            // so a cancel can restore it.
            final boolean[] copia = seleccionados.clone();
            builder.setMultiChoiceItems(valores, seleccionados, (dialog, which, isChecked) -> seleccionados[which] = isChecked);
            builder.setOnCancelListener(dialog -> System.arraycopy(copia, 0, seleccionados, 0, copia.length));
        } else {
            // getSelected gives -1 when nothing is flagged, which opens the list with no item
            // checked.
            builder.setSingleChoiceItems(valores, getSelected(seleccionados), (dialog, which) -> {
                resetSeleccionados(seleccionados);
                seleccionados[which] = true;
                // Appending ", " and stripping it again leaves just the label, e.g. "Madrid"
                // becomes "Madrid, " and then "Madrid".
                String cadena = valores[which] + ", ";
                if (cadena.length() > 2) {
                    cadena = cadena.substring(0, cadena.length() - 2);
                }
                destino.setText(cadena);
                dialog.dismiss();
            });
        }
        builder.show();
    }

    /***
     * Obtengo el indice seleccionado en un array
     */
    public int getSelected(boolean[] array) {
        // Returns the first flagged index, or -1 for an empty or all-false array.
        for (int x = 0; x < array.length; x++) {
            if (array[x]) {
                return x;
            }
        }
        return -1;
    }

    /***
     * Reseteo el array
     */
    public void resetSeleccionados(boolean[] array) {
        for (int j = 0; j < array.length; j++) {
            array[j] = false;
        }
    }

    /***
     * Guardar los valores seleccionados en el singleton
     */
    public void guardarValores() {
        // procesarValores sends the step-two payload first; the singleton is then updated with the
        // same selections.
        procesarValores();

        boolean genero;
        int genero_ = 0;

        genero = hombre.isChecked();
        // The birthday is rebuilt as d-m-y, while procesarValores sends y-m-d, so 5 March 1990
        // becomes "5-3-1990" here and "1990-3-5" there.
        String y = usuario.getBirthdayY(), m = usuario.getBirthdayM(), d = usuario.getBirthdayD();

        if (fechamodif) {
            y = String.valueOf(fecha_y);
            m = String.valueOf(fecha_m);
            d = String.valueOf(fecha_d);
        }

        AppMelsavo.getInstance().getUsuario().setBirthday(d + "-" + m + "-" + y);

        if (genero) genero_ = 1;
        else genero_ = 0;
        AppMelsavo.getInstance().getUsuario().setGender(genero_);
        AppMelsavo.getInstance().getUsuario().setListaToPersonalData(Utiles.procesarArrayPerfil(para_elements_int, para_selected));

        String busco = Utiles.crearValor(busco_selected, busco_elements_int);
        String donde = Utiles.crearValor(donde_selected, donde_elements_int);

        AppMelsavo.getInstance().getUsuario().setSeek(Integer.parseInt(busco));
        AppMelsavo.getInstance().getUsuario().setWhere(Integer.parseInt(donde));

        // An empty or non-numeric age leaves the stored bound unchanged here, while
        // procesarValores sends 18 or 99 for empty fields.
        try {
            AppMelsavo.getInstance().getUsuario().setMinAge(Integer.parseInt(et_edadentre1.getText().toString()));
        } catch (Exception ex) {

        }
        try {
            AppMelsavo.getInstance().getUsuario().setMaxAge(Integer.parseInt(et_edadentre2.getText().toString()));
        } catch (Exception ex) {

        }
        if (mismoidioma.isChecked()) {
            AppMelsavo.getInstance().getUsuario().setOnlyLanguage(1);
        } else {
            AppMelsavo.getInstance().getUsuario().setOnlyLanguage(0);
        }

        String idioma = Utiles.crearValor(idioma_selected, idioma_elements_int);
        AppMelsavo.getInstance().getUsuario().setLanguage(Integer.parseInt(idioma));

        // La localidad solo se actualiza si hay una ciudad seleccionada.
        if (c_seleccionada != null) {
            AppMelsavo.getInstance().getUsuario().setCity_id(c_seleccionada.getId());
            AppMelsavo.getInstance().getUsuario().setProvince_id(c_seleccionada.getProvinceId());
            AppMelsavo.getInstance().getUsuario().setCountry_id(c_seleccionada.getCountryId());
            AppMelsavo.getInstance().getUsuario().setCity(c_seleccionada.getLabel());
            // The province label is cleared, leaving the picked city's label as the stored
            // location text.
            AppMelsavo.getInstance().getUsuario().setProvince("");
        }
    }

    public void procesarValores() {
        String y, m, d;
        // Falls back to the stored gender only if neither radio is checked.
        String genero = String.valueOf(usuario.getGender());
        if (hombre.isChecked()) {
            genero = String.valueOf(1);
        } else if (mujer.isChecked()) {
            genero = String.valueOf(0);
        }

        if (!fechamodif) {
            y = usuario.getBirthdayY();
            m = usuario.getBirthdayM();
            d = usuario.getBirthdayD();
        } else {
            //Chequeos.
            Calendar c = Calendar.getInstance();
            int year_ = c.get(Calendar.YEAR);
            // A birthday newer than 18 years ago, or an unset year of 0, aborts the whole step.
            // Nothing is sent to PerfilManager and the P2 modified flag is left unchanged.
            // guardarValores still writes that date to the user, because it ignores this early
            // return.
            if (fecha_y > year_ - 18) {
                return;
            }
            if (fecha_y == 0) {
                return;
            }
            y = String.valueOf(fecha_y);
            m = String.valueOf(fecha_m);
            d = String.valueOf(fecha_d);
        }

        String edad1 = et_edadentre1.getText().toString();
        String edad2 = et_edadentre2.getText().toString();

        // Empty age fields are sent as the full range of 18 to 99.
        if (edad1.isEmpty()) {
            edad1 = "18";
        }
        if (edad2.isEmpty()) {
            edad2 = "99";
        }

        String busco = Utiles.crearValor(busco_selected, busco_elements_int);
        String donde = Utiles.crearValor(donde_selected, donde_elements_int);
        String idioma = Utiles.crearValor(idioma_selected, idioma_elements_int);

        int[] para;
        //Valores seleccionados de para
        HashMap<Integer, String> para_array_select = null;
        // The count sizes the array exactly; crearArrays then fills it with the ids of checked
        // options in option order, and createEstructura keys them by position. Flags [true, false,
        // true] with ids [3, 5, 7] give [3, 7] and then {0: "3", 1: "7"}.
        int checkeados = checkActivos(para_selected);
        para = new int[checkeados];
        para_array_select = createEstructura(crearArrays(para_selected, para, para_elements_int));

        // Without a pick the location strings stay as last cleared, which is empty unless an
        // earlier call filled them from a pick.
        if (c_seleccionada != null) { //Existe selección
            s_city = String.valueOf(c_seleccionada.getId());
            s_province = String.valueOf(c_seleccionada.getProvinceId());
            s_country = String.valueOf(c_seleccionada.getCountryId());
        }
        int mismoIdioma = 0;
        if (mismoidioma.isChecked()) {
            mismoIdioma = 1;
        }

        // The flag is raised together with the data, so PerfilManager sees step two as changed
        // only after a complete payload was built.
        PerfilManager.getInstance().setP2Modificado(true);
        PerfilManager.getInstance().setp2(busco, donde, para_array_select, y + "-" + m + "-" + d, genero, edad1, edad2, s_city, s_province, s_country, mismoIdioma, idioma);
    }

    /**
     * Maps each array position to its value as a string; an empty array gives an empty map.
     */
    public HashMap<Integer, String> createEstructura(int[] datos) {
        HashMap<Integer, String> estructura = new HashMap<Integer, String>();
        for (int i = 0; i < datos.length; i++) {
            estructura.put(i, "" + datos[i]);
        }
        return estructura;
    }

    public int checkActivos(boolean[] array) {
        int activos = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i]) {
                activos++;
            }
        }
        return activos;
    }

    /**
     * destino must have room for every true flag; checkActivos supplies exactly that size, so no
     * slot is left unused.
     */
    public int[] crearArrays(boolean[] array, int[] destino, int[] valores) {
        int destino_i = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i]) {
                destino[destino_i] = valores[i];
                destino_i++;
            }
        }
        return destino;
    }

    public void callCambiarPass() {
        final Dialog pop;

        pop = new Dialog(contexto, R.style.Theme_blanco);
        pop.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Cargamos el layout del popup
        pop.setContentView(R.layout.pop_up_pass);

        pop.setCancelable(true);

        final EditText et_passa = (EditText) pop.findViewById(R.id.et_passa);
        final EditText et_pass = (EditText) pop.findViewById(R.id.et_pass);
        final EditText et_pass2 = (EditText) pop.findViewById(R.id.et_pass2);

        Button aceptar = (Button) pop.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    String passa = et_passa.getText().toString();
                    String pass = et_pass.getText().toString();
                    String pass2 = et_pass2.getText().toString();

                    // If any of the three fields is empty, the press does nothing and the dialog
                    // stays open.
                    if (!passa.equals("") && !pass.equals("") && !pass2.equals("")) {
                        // The current password is checked locally against the one kept from login
                        // before any request is made.
                        if (passa.equals(AppMelsavo.getInstance().getPassLogin())) {
                            if (pass.equals(pass2)) {
                                // The dialog closes as soon as the request is started; the outcome
                                // is reported later through result.
                                serverCambiarPass(pass);
                                pop.dismiss();
                            } else {
                                Utiles.showInformativeMessage(getString(R.string.passdiferente), getErrorToastServiceModel());
                            }
                        } else {
                            Utiles.showInformativeMessage(getString(R.string.passactualno), getErrorToastServiceModel());
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Error: " + ex.toString());
                }
            }
        });

        Button cancelar = (Button) pop.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    pop.dismiss();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Error: " + ex.toString());
                }
            }
        });

        pop.show();
    }

    private void serverCambiarPass(String pass) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldPassword", AppMelsavo.getInstance().getPassLogin());
            json.put("newPassword", pass);
            // Kept so that result can store it as the login password only after the server accepts
            // the change.
            passnueva = pass;
            MRoute.call_change_password(this, getActivity(), json);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("Error:" + ex.toString());
        }
    }

    public void reenviarMail() {
        // No parameters are sent; the reply goes to result, which shows any error message.
        MRoute.call_reenviar_activacion(this, getActivity(), null);
    }

    public void callCambiarMail() {
        final Dialog pop;

        pop = new Dialog(contexto, R.style.Theme_blanco);
        pop.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Cargamos el layout del popup
        pop.setContentView(R.layout.pop_up_email);

        pop.setCancelable(true);

        final EditText textoemail = (EditText) pop.findViewById(R.id.et_email);
        Button aceptar = (Button) pop.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    // Saved before the request so result can show and store this address on
                    // success; an empty address is ignored and the dialog stays open.
                    nuevomail = textoemail.getText().toString();
                    if (!nuevomail.equals("")) {
                        serverCambiarMail(nuevomail);
                        pop.dismiss();
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Error: " + ex.toString());
                }
            }
        });

        Button cancelar = (Button) pop.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    pop.dismiss();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Error: " + ex.toString());
                }
            }
        });

        pop.show();
    }

    private void serverCambiarMail(String mail) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("email", mail);
            MRoute.call_change_email(this, getActivity(), params);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("Error:" + ex.toString());
        }
    }

    public boolean puedoEditar() {
        // Elapsed milliseconds since usuario.getInicio(); under seven days (604,800,000 ms)
        // editing is allowed, so three days gives true and eight gives false.
        long hora_ = System.currentTimeMillis() - usuario.getInicio();
        boolean edicion = false;
        if (hora_ < (TimeUnit.DAYS.toMillis(7))) { // Si el tiempo es inferior a una semana.
            edicion = true;
        }
        return edicion;
    }

    public void loadFecha() {
        // The picker is hosted by the activity's fragment manager, so it needs the fragment to be
        // attached.
        if (puedoEditar()) {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        } else {
            Utiles.showInformativeMessage(getString(R.string.fueraplazo), getErrorToastServiceModel());
        }
    }

    public String getEdadMin() {
        return et_edadentre1.getText().toString();
    }

    public String getEdadMax() {
        return et_edadentre2.getText().toString();
    }

    /**
     * month must already be 1-based; year 1990, month 3, day 5 displays "5/3/1990" and stores the
     * same parts for later saves.
     */
    public static void establecerFecha(int year, int month, int day) {
        isFechaEstablecida = true;
        modificado = true;
        fechanac.setText(day + "/" + month + "/" + year);
        fecha_y = year;
        fecha_m = month;
        fecha_d = day;
    }

    @Override
    public void result(Mresponse response) {
        // Any failed operation just shows the server's error message, leaving the screen
        // unchanged.
        if (response.hasError()) {
            Utiles.showInformativeMessage( response.getErrorMessage(), getErrorToastServiceModel());
        } else {
            if (response.getOperation().equals(Keys.CAMBIAR_MAIL)) {
                lestadomail.setVisibility(View.VISIBLE);
                et_nuevo_email.setText(nuevomail);
                cambiar_mail.setVisibility(View.GONE);
                et_email.setTextColor(0xff00FF00);
                // Persisting the pending address lets loadValores show it again the next time this
                // screen is built.
                guardarNuevoEmail(nuevomail);
            } else if (response.getOperation().equals(Keys.CHANGE_PASSWORD)) {
                AppMelsavo.getInstance().setPassLogin(passnueva);
                Utiles.showInformativeMessage( getString(R.string.passactualizada), getToastServiceModel());
            } else if (response.getOperation().equals(Keys.MYPROFILE)) {
                // A profile reply clears both flags, so the next save sends the stored birthday
                // unless a new date is picked.
                modificado = false;
                fechamodif = false;
            }
        }
    }

    private void guardarNuevoEmail(String email) {
        AppMelsavo.getInstance().setNuevoMail(email);
    }

    private void borrarNuevoEmail() {
        AppMelsavo.getInstance().setNuevoMail("");
    }

    private ToastServiceModel getToastServiceModel() {
        return new ToastServiceModel(requireActivity().getApplicationContext(), getLayoutInflater(), requireActivity().findViewById(R.id.toast_layout_root));
    }

    private ToastServiceModel getErrorToastServiceModel(){
        // Same as getToastServiceModel but flagged as an error; both need an attached activity
        // because requireActivity is used.
        ToastServiceModel toastServiceModel = new ToastServiceModel(requireActivity().getApplicationContext(), getLayoutInflater(), requireActivity().findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }

    /**
     * Static nested so it can be created by the fragment manager, reaching the outer fragment only
     * through its static fields and establecerFecha.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens 25 years back from today. procesarValores also rejects any chosen
            // year later than the current year minus 18.
            int year = c.get(Calendar.YEAR) - 25;
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog ddatePickerDialog;
            if (isFechaEstablecida) {
                // Reopens at the date chosen before, converting the 1-based fecha_m back to the
                // picker's 0-based month.
                ddatePickerDialog = new DatePickerDialog(getActivity(), this, fecha_y, fecha_m - 1, fecha_d);
            } else {
                ddatePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            }

            //Establecer el techo de las fechas: mínimo 18 años
            try {
                // The latest selectable date is today's day and month eighteen years back at
                // midnight; parsing is strict, so on 29 February, with the year eighteen back not
                // a leap year, parsing fails and no limit is set.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                format.setLenient(false);
                Date date = format.parse(day + "." + (month + 1) + "." + (c.get(Calendar.YEAR) - 18) + ", 00:00");
                ddatePickerDialog.getDatePicker().setMaxDate(date.getTime());
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return ddatePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker gives a 0-based month, so it is shifted to 1-based before it is stored.
            month = month + 1;
            establecerFecha(year, month, day);
            modificado = true;
            fechamodif = true;
        }
    }
}
