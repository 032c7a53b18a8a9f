/*
 * Second signup screen: it collects "seek", "where" and "to" choices through option dialogs bound
 * to three text fields, then sends them with MRoute.call_update_register. onCreate reads profile
 * extras from the launching intent, builds the custom action bar and seeds defaults. Each field
 * keeps a boolean flag array and an id array that line up by index with its option labels.
 * showDialog changes those flags in place; onResume and crearNuevoUsuario read them later.
 * result() handles the Mresponse given to this MDelegate, showing an error toast or moving on to
 * Alta_1_Activity.
 */
package com.melsavo.app.vistas.inicio;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.OptionsAdapter;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.dialog.Crouton;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.alta.Alta_1_Activity;
import com.melsavo.app.vistas.base.AyudaActivity;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.base.LegalActivity;

import java.util.HashMap;
import java.util.Map;

public class Registro2Activity extends FragmentActivity implements View.OnClickListener, MDelegate {

    /**
     * Action labels sent through notifyEvent when the busco, donde and para fields are tapped.
     */
    private final String BUSCA = "click_busca";
    private final String BUSCAEN = "click_buscaen";
    private final String PARA = "click_para";
    private RelativeLayout loptions, rprincipal;
    private String stitulo = "", sboton = "";
    private String sopciones[];
    Crouton crouton;
    private EditText donde, busco, para;
    private Context contexto;
    /**
     * Numeric ids from resource arrays; entry i is the id of the option label at index i in the
     * matching *_elements array.
     */
    private int[] para_elements_int, donde_elements_int, busco_elements_int;
    private Button entrar;
    private String nombre, email, fecha_d, fecha_m, fecha_y, genero, city, province, country;
    private ImageView atras;
    private CharSequence[] donde_elements, busco_elements, para_elements;
    /**
     * One flag per option label; true marks a chosen option. For donde and busco, showDialog keeps
     * exactly one flag set; para may have any number set.
     */
    private boolean[] donde_selected, busco_selected, para_selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro2);

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        // Bundle
        Bundle bundle = getIntent().getExtras();

        // Each extra is read in its own try. If the bundle is null, every read throws and is
        // logged to Crashlytics; genero, stitulo and sboton fall back to their defaults and the
        // other fields stay null.
        try {
            this.nombre = bundle.getString("nombre");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.email = bundle.getString("email");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.fecha_y = bundle.getString("fecha_y");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.fecha_m = bundle.getString("fecha_m");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.fecha_d = bundle.getString("fecha_d");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            // Bundle.getString with a default also returns "1" when the key is missing or maps to
            // null. With the catch fallback, genero is never null at the equals check below.
            this.genero = bundle.getString("sexo", "1");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            this.genero = "1";
        }
        try {
            this.city = bundle.getString("city");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.province = bundle.getString("province");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.country = bundle.getString("country");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            this.stitulo = bundle.getString("titulo", "");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            this.stitulo = "";
        }
        try {
            this.sboton = bundle.getString("boton", "");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            this.sboton = "";
        }

        // Must be built before createActionBar, which hands this array to the spinner adapter.
        // Positions 0 to 3 here match the branches in the spinner's selection listener.
        sopciones = new String[4];
        sopciones[0] = "\t" + getResources().getString(R.string.contactar) + "\t";
        sopciones[1] = "\t" + getResources().getString(R.string.legal) + "\t";
        sopciones[2] = "\t" + getResources().getString(R.string.ayuda) + "\t";
        sopciones[3] = "\t" + getResources().getString(R.string.cerrar) + "\t";
        createActionBar();

        // Kept for result() and the MRoute call, which need this activity as the Context.
        this.contexto = (Context) this;
        this.atras = (ImageView) findViewById(R.id.atras);
        this.atras.setOnClickListener(this);
        donde = (EditText) findViewById(R.id.et_donde);
        busco = (EditText) findViewById(R.id.et_busco);
        para = (EditText) findViewById(R.id.et_para);

        entrar = (Button) findViewById(R.id.entrar);
        // An empty "boton" extra keeps the button text from the layout.
        if (!sboton.equals("")) {
            entrar.setText(sboton);
        }
        entrar.setOnClickListener(this);
        donde.setOnClickListener(this);
        busco.setOnClickListener(this);
        para.setOnClickListener(this);

        para_elements = getResources().getStringArray(R.array.tipo_para);
        donde_elements = getResources().getStringArray(R.array.tipo_donde);
        busco_elements = getResources().getStringArray(R.array.tipo_busco_busqueda);

        // The flag arrays are sized from the label arrays so all three stay index-aligned.
        para_selected = new boolean[para_elements.length];
        donde_selected = new boolean[donde_elements.length];
        busco_selected = new boolean[busco_elements.length];

        donde_selected[0] = true;

        // Example: genero "1" selects busco option 0 and shows its label; any other value selects
        // option 1. This needs at least two busco options.
        if (genero.equals("1")) {
            busco_selected[0] = true;
            busco.setText(busco_elements[0] + "");
        } else {
            busco_selected[1] = true;
            busco.setText(busco_elements[1] + "");
        }

        // Read after the labels; Utiles.crearValor and crearValorMultiple pair these ids with the
        // flag arrays.
        busco_elements_int = getResources().getIntArray(R.array.tipo_busco_busqueda_id);
        para_elements_int = getResources().getIntArray(R.array.tipo_para_id);
        donde_elements_int = getResources().getIntArray(R.array.tipo_donde_id);

        donde.setText(donde_elements[0] + "");
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it opens the confirmation popup from salir().
        salir();
    }

    /**
     * The popup's ook button finishes the activity and ccancel only dismisses. Being cancelable,
     * the back key also dismisses it.
     */
    public void salir() {

        final Dialog pop = new Dialog(this, R.style.Theme_blanco);
        pop.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pop.setContentView(R.layout.popup_mensaje);
        pop.setCancelable(true);
        Button ccancel = (Button) pop.findViewById(R.id.ccancel);
        ccancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        Button ook = (Button) pop.findViewById(R.id.ook);
        ook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
                pop.dismiss();
            }
        });
        pop.show();
    }

    /**
     * Sends two hits: an event in category "signup" with the given label as its action and
     * "signup_secondpage" as its label, then a screen view under the screen name set just before.
     */
    public void notifyEvent(String label) {

        Tracker t = AppMelsavo.getInstance().getTracker();
        // Set screen name.
        t.setScreenName("Registro2Activity");

        t.send(new HitBuilders.EventBuilder().setCategory("signup").setAction(label).setLabel("signup_secondpage").build());

        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Swaps the standard action bar title for an inflated custom view that holds a title, an
     * options spinner and a back arrow.
     */
    public void createActionBar() {

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_activity_actionbar, null);

        loptions = (RelativeLayout) v.findViewById(R.id.loptions);
        rprincipal = (RelativeLayout) v.findViewById(R.id.rprincipal);

        loptions.setVisibility(View.VISIBLE);

        TextView titulo = (TextView) v.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.registrate_may));
        ABSpinner spinner = (ABSpinner) v.findViewById(R.id.spinner1);

        OptionsAdapter adaptador = new OptionsAdapter(this, R.layout.actionbar_spinner_options, sopciones, "");
        spinner.setAdapter(adaptador);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int posicion, long arg3) {

                // Positions follow sopciones: 0 contact, 1 legal, 2 help opened with showmenu
                // false, and 3 goes to PreActivity and finishes this screen.
                if (posicion == 0) {
                    Intent ainfo = new Intent(Registro2Activity.this, ContactarActivity.class);
                    startActivity(ainfo);
                } else if (posicion == 1) {
                    Intent ainfo = new Intent(Registro2Activity.this, LegalActivity.class);
                    startActivity(ainfo);
                } else if (posicion == 2) {
                    Intent ainfo = new Intent(Registro2Activity.this, AyudaActivity.class);
                    ainfo.putExtra("showmenu", false);
                    startActivity(ainfo);
                } else if (posicion == 3) {
                    Intent aopciones = new Intent(new Intent(Registro2Activity.this, PreActivity.class));
                    startActivity(aopciones);
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinner.setOnTouchListener(Spinner_OnTouch);

        ImageView atras = (ImageView) v.findViewById(R.id.atras);
        atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the arrow shows the same exit confirmation as
                // the back key.
                Registro2Activity.this.onBackPressed();
            }
        });

        getActionBar().setCustomView(v);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * When the finger lifts, animates the loptions background between the two opaque colours over
     * 1000 ms. It returns false so the spinner still gets the touch and opens.
     */
    private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {

                ObjectAnimator colorAnim = ObjectAnimator.ofObject(loptions, "backgroundColor", new ArgbEvaluator(), Color.argb(
                        255, 187, 50, 2), Color.argb(255, 255, 66, 0));
                colorAnim.setDuration(1000);
                colorAnim.start();
            }
            return false;
        }
    };

    @Override
    protected void onPause() {

        super.onPause();
        // Sets the transition used when this screen leaves the foreground.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    protected void onResume() {

        // This also runs right after onCreate, before any para option has been chosen.
        super.onResume();

        // En el caso de que vaya a la vista de "Para", y luego regrese, si no se ha modificado nada "Para", dejamos el hint

        String para_s = Utiles.crearValorMultiple(para_selected, para_elements_int);
        if (para_s.equals("")) {
            para.setText("");
        }
    }

    public void crearNuevoUsuario() {

        // The map is built before validation, but it is only sent when all three derived strings
        // are non-empty.
        String busco_s = Utiles.crearValor(busco_selected, busco_elements_int);
        String para_s = Utiles.crearValorMultiple(para_selected, para_elements_int);
        String donde_s = Utiles.crearValor(donde_selected, donde_elements_int);

        // Sizing by the count of set flags lets crearArrays fill the array exactly. Example: flags
        // [false,true,true] with ids [10,20,30] give array_ids [20,30], and then the map
        // {0:"20",1:"30"}.
        int array_ids[] = new int[checkActivos(para_selected)];
        array_ids = crearArrays(para_selected, array_ids, para_elements_int);
        HashMap<Integer, String> estructura_para = createEstructura(array_ids);

        Map map = new HashMap<String, Object>();
        map.put("seek", busco_s);
        map.put("where", donde_s);
        map.put("to", estructura_para);
        map.put("confirmation", 1);
        map.put("lang", Utiles.getLang());

        if (busco_s.equals("") || para_s.equals("") || donde_s.equals("")) {

            Utiles.showInformativeMessage(getResources().getString(R.string.error_campos_obligatorios),
                    getErrorToastServiceModel());
            return;
        }

        MRoute.call_update_register(Registro2Activity.this.contexto, map);
    }

    ;

    /**
     * Keys are 0-based positions and values are decimal strings of the ids. An empty input gives
     * an empty map.
     */
    public HashMap<Integer, String> createEstructura(int values[]) {
        HashMap<Integer, String> estructura = new HashMap<Integer, String>();
        for (int cont = 0; cont < values.length; cont++) {
            estructura.put(cont, values[cont] + "");
        }
        return estructura;
    }

    ;

    /**
     * Counts the true flags; used to size the id array in crearNuevoUsuario.
     */
    public int checkActivos(boolean array[]) {
        int acum = 0;
        for (int cont = 0; cont < array.length; cont++) {
            if (array[cont]) {
                acum++;
            }
        }
        return acum;
    }

    ;

    /**
     * Copies the ids of the set flags, in order, into array_ids and returns that same array.
     * array_ids must hold at least as many slots as there are set flags, and real_id must be at
     * least as long as array.
     */
    public int[] crearArrays(boolean array[], int array_ids[], int real_id[]) {
        int cont_array = 0;
        for (int cont = 0; cont < array.length; cont++) {
            if (array[cont]) {
                array_ids[cont_array] = real_id[cont];
                cont_array++;
            }
        }
        return array_ids;
    }

    ;

    @Override
    public void onClick(View v) {

        // Dispatch is by view identity. Field taps log an analytics event and then open a dialog:
        // para allows many choices, while donde and busco allow one.
        if (v instanceof FrameLayout) {

            crouton.cancel();
            crouton.hide();

        } else if (v == entrar) {

            crearNuevoUsuario();

        } else if (v == para) {

            notifyEvent(PARA);

            showDialog(para_elements, para_selected, getResources().getString(R.string.para), true, para);
        } else if (v == donde) {

            notifyEvent(BUSCAEN);

            showDialog(donde_elements, donde_selected, getResources().getString(R.string.donde), false, donde);
        } else if (v == busco) {

            notifyEvent(BUSCA);

            showDialog(busco_elements, busco_selected, getResources().getString(R.string.busco), false, busco);
        } else if (v == atras) {

            onBackPressed();
        }
    }

    ;

    /**
     * Mutates the caller's selected array in place, so choices persist between dialog openings;
     * a cancelled multi-choice dialog restores the flags it opened with.
     * Multi-choice updates the text only on OK, as labels joined by ", " with the trailing
     * separator removed; single-choice writes the text and closes as soon as an item is tapped.
     */
    public void showDialog(final CharSequence[] elements, final boolean[] selected, String title, final boolean multiple,
                           final EditText edittext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton("OK", (dialog, id) -> {

            String seleccionados = "";

            // Labels are only gathered in multi-choice mode. In single-choice mode, OK leaves the
            // text as written when the item was tapped.
            for (int i = 0; i < elements.length; i++) {
                if (selected[i]) {
                    if (multiple) seleccionados += elements[i] + ", ";
                }
            }

            if (multiple) {

                // With nothing checked the string stays empty, so OK clears the field. Example:
                // checking A and C gives "A, C, ", which is trimmed to "A, C".
                if (seleccionados.length() > 2) {
                    seleccionados = seleccionados.substring(0, seleccionados.length() - 2);
                }
                edittext.setText(seleccionados);
            }
        });

        if (multiple) {
            // The copy must be taken before the list is shown, because the listener writes
            // straight into selected.
            final boolean[] copia = selected.clone();
            builder.setMultiChoiceItems(elements, selected, (dialog, item, isChecked) -> selected[item] = isChecked);
            builder.setOnCancelListener(dialog -> System.arraycopy(copia, 0, selected, 0, copia.length));
        } else builder.setSingleChoiceItems(elements, getSelected(selected), (dialog, item) -> {

            // Clearing first keeps exactly one flag set, even when the user switches choices.
            resetSeleccionados(selected);
            selected[item] = true;

            String seleccion = "";

            // Appending ", " and trimming it again leaves just the tapped label.
            seleccion = elements[item] + ", ";
            if (seleccion.length() > 2) {
                seleccion = seleccion.substring(0, seleccion.length() - 2);
            }
            edittext.setText(seleccion);

            dialog.dismiss();
        });

        builder.show();
    }

    ;

    /**
     * Returns the index of the first set flag, or -1 if none is set. Setting i to the length ends
     * the loop early. Example: [false,true,true] gives 1.
     */
    public int getSelected(boolean array[]) {
        int select = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i]) {
                select = i;
                i = array.length;
            }
        }
        return select;
    }

    ;

    public void resetSeleccionados(boolean array[]) {
        for (int i = 0; i < array.length; i++) {
            array[i] = false;
        }
    }

    ;

    /**
     * On success, NEW_TASK together with CLEAR_TASK clears the existing task, so back from
     * Alta_1_Activity cannot return to the signup screens.
     */
    @Override
    public void result(Mresponse response) {

        if (response.hasError()) {
            Utiles.showInformativeMessage(response.getErrorMessage(), getErrorToastServiceModel());
        } else {

            Intent iRegistro = new Intent(contexto, Alta_1_Activity.class);
            iRegistro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(iRegistro);
        }
    }

    /**
     * Builds a new error-styled toast model on each call, bound to the toast_layout_root view
     * looked up in this activity.
     */
    private ToastServiceModel getErrorToastServiceModel() {

        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(),
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
