/*
 * Lets the user pick fifteen profile values, each from a resource list shown in a dialog, and
 * sends them to the server. The parallel tables below tie each field index to its request key,
 * clickable view, a view hidden once the field is set, label and id arrays, and dialog title.
 * seleccion holds one flag per label for each field and is the state that elegir, mostrar and
 * enviar share. A tap on a field opens elegir, which updates seleccion and calls mostrar.
 * continuar calls enviar, and result then shows the error or opens Alta_4_Activity.
 */
package com.melsavo.app.vistas.alta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-up step after the email check: the physical description (the fields of Alta_5_Fragment),
 * sent with MRoute.callDescription, then Alta_4_Activity.
 */
public class Alta_5_Activity extends MyActivityFragment implements View.OnClickListener, MDelegate {

    // Index i of every table is one field; IDIOMAS is the only multi-choice field.
    private static final String[] CLAVES = {"ALT", "PES", "CON", "APA", "OSX", "ORI", "IDI", "REG", "PRA", "EST", "TRA", "PAR", "HIJ", "FUM", "BEB"};
    /**
     * Index of the languages entry in every table. elegir and enviar branch on it, so it must move
     * with that entry if the tables are reordered.
     */
    private static final int IDIOMAS = 6;
    private static final int[] CAMPOS = {R.id.baltura, R.id.bpeso, R.id.bfisica, R.id.bapariencia, R.id.bsexo, R.id.betnico, R.id.bidiomas,
            R.id.breligion, R.id.bpracticante, R.id.bestudios, R.id.bprofesional, R.id.bpareja, R.id.bhijos, R.id.bfumador, R.id.bbebedor};
    private static final int[] VISTOS = {R.id.t1, R.id.t2, R.id.t3, R.id.t4, R.id.t5, R.id.t6, R.id.t7,
            R.id.t8, R.id.t10, R.id.t9, R.id.t11, R.id.t12, R.id.t13, R.id.t14, R.id.t15};
    private static final int[] ETIQUETAS = {R.array.tipo_altura, R.array.tipo_peso, R.array.tipo_constitucion, R.array.tipo_apariencia,
            R.array.tipo_orientacion, R.array.tipo_origen_etnico, R.array.tipo_idioma, R.array.tipo_religion, R.array.tipo_practicante,
            R.array.tipo_nivel_estudios, R.array.tipo_area_profesional, R.array.tipo_pareja, R.array.tipo_hijos, R.array.tipo_fumador, R.array.tipo_bebedor};
    /**
     * Each id array is read position by position against its label array in ETIQUETAS:
     * seleccion[i][j] marks label j and sends id j. Both arrays of a field therefore need the same
     * length and order.
     */
    private static final int[] IDS = {R.array.tipo_altura_id, R.array.tipo_peso_id, R.array.tipo_constitucion_id, R.array.tipo_apariencia_id,
            R.array.tipo_orientacion_id, R.array.tipo_origen_etnico_id, R.array.tipo_idioma_id, R.array.tipo_religion_id, R.array.tipo_practicante_id,
            R.array.tipo_nivel_estudios_id, R.array.tipo_area_profesional_id, R.array.tipo_pareja_id, R.array.tipo_hijos_id, R.array.tipo_fumador_id, R.array.tipo_bebedor_id};
    private static final int[] TITULOS = {R.string.altura, R.string.peso, R.string.fisica, R.string.apariencia, R.string.sexo, R.string.etnico,
            R.string.idiomas, R.string.religion, R.string.practicante, R.string.estudios, R.string.profesional, R.string.pareja, R.string.hijos,
            R.string.fumador, R.string.bebedor};

    private Context contexto;
    private Button continuar;
    /**
     * Rows stay null until onCreate sizes them. Row i gets one flag per label of field i, so a
     * four-label list gives four flags, all false until chosen.
     */
    private final boolean[][] seleccion = new boolean[CLAVES.length][];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_5);
        contexto = this;
        createActionBar();

        continuar = (Button) findViewById(R.id.continuar);
        continuar.setOnClickListener(this);
        // Sizing seleccion here, before any click can arrive, lets elegir, mostrar and enviar
        // index it without null checks. The loop relies on CAMPOS, ETIQUETAS and CLAVES having the
        // same length.
        for (int i = 0; i < CAMPOS.length; i++) {
            findViewById(CAMPOS[i]).setOnClickListener(this);
            seleccion[i] = new boolean[getResources().getStringArray(ETIQUETAS[i]).length];
        }
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_activity_alta_actionbar, null);
        ((TextView) customView.findViewById(R.id.titulo)).setText(getResources().getString(R.string.descripcion));

        // As in the other steps, the step number leaves the sign-up for the app.
        customView.findViewById(R.id.numero).setOnClickListener(v -> {
            // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back from
            // EmptyActivity cannot return into the sign-up. Nothing chosen on this step is sent.
            Intent intent = new Intent(contexto, EmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            overridePendingTransition(0, 0);
            startActivity(intent);
        });
        ((LinearLayout) customView.findViewById(R.id.latras)).setOnClickListener(v -> finish());

        getActionBar().setCustomView(customView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v == continuar) {
            enviar();
            return;
        }
        // Each id appears once in CAMPOS, so at most one dialog opens per tap.
        for (int i = 0; i < CAMPOS.length; i++) {
            if (v.getId() == CAMPOS[i]) elegir(i);
        }
    }

    /** Single choice closes on the first tap; the languages list is confirmed with OK. */
    private void elegir(final int i) {
        final String[] etiquetas = getResources().getStringArray(ETIQUETAS[i]);
        final boolean[] sel = seleccion[i];
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(TITULOS[i]);
        if (i == IDIOMAS) {
            // The multi-choice listener writes straight into seleccion, so this copy is what a
            // cancel (Back or a tap outside) restores. OK keeps the live flags and shows them.
            final boolean[] copia = sel.clone();
            builder.setMultiChoiceItems(etiquetas, sel, (dialog, which, marcado) -> sel[which] = marcado);
            builder.setOnCancelListener(dialog -> System.arraycopy(copia, 0, sel, 0, copia.length));
            builder.setPositiveButton("OK", (dialog, which) -> mostrar(i, etiquetas));
        } else {
            // The dialog takes a single checked index: the first set flag, or -1 so that none is
            // checked. For example, flags {false,true,false} open with item 1 checked.
            int marcado = -1;
            for (int j = 0; j < sel.length && marcado < 0; j++) if (sel[j]) marcado = j;
            builder.setSingleChoiceItems(etiquetas, marcado, (dialog, which) -> {
                // Clearing the row first keeps at most one flag set for a single-choice field, and
                // that row is what enviar passes to Utiles.crearValor.
                Arrays.fill(sel, false);
                sel[which] = true;
                mostrar(i, etiquetas);
                dialog.dismiss();
            });
        }
        builder.show();
    }

    /**
     * Joins the chosen labels in list order, so labels 0 and 2 of {A,B,C} give "A, C". With no
     * choice (OK on an empty languages list), the field becomes empty but still gets the orange
     * colour and background.
     */
    private void mostrar(int i, String[] etiquetas) {
        List<String> elegidas = new ArrayList<>();
        for (int j = 0; j < etiquetas.length; j++) if (seleccion[i][j]) elegidas.add(etiquetas[j]);
        EditText campo = (EditText) findViewById(CAMPOS[i]);
        campo.setText(TextUtils.join(", ", elegidas));
        campo.setTextColor(Color.parseColor("#ff4200"));
        campo.setBackgroundResource(R.drawable.edit_naranja);
        // After the first choice, the field's VISTOS view is hidden, and nothing in this class
        // shows it again.
        findViewById(VISTOS[i]).setVisibility(View.GONE);
    }

    /** Every key is sent; a field without a choice goes as "". */
    private void enviar() {
        Map<String, Object> datos = new HashMap<>();
        for (int i = 0; i < CLAVES.length; i++) {
            // Read as ints, index-aligned with the labels behind seleccion[i].
            int[] ids = getResources().getIntArray(IDS[i]);
            if (i == IDIOMAS) {
                // Languages can carry several flags, so they go through Utiles.procesarArrayPerfil
                // and are turned into one value by Utiles.createEstructuraString.
                datos.put(CLAVES[i], Utiles.createEstructuraString(Utiles.procesarArrayPerfil(ids, seleccion[i]).toArray(new String[0])));
            } else {
                datos.put(CLAVES[i], Utiles.crearValor(seleccion[i], ids));
            }
        }
        // This activity is passed as the MDelegate, and result handles the Mresponse.
        MRoute.callDescription(this, datos);
    }

    @Override
    public void result(Mresponse response) {
        // On error the user stays on this step, with the server's message in a toast. On success
        // Alta_4_Activity opens on top, and since this activity is not finished, Back returns
        // here.
        if (response.hasError()) {
            ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
            model.setIsErrorMessage(true);
            Utiles.showInformativeMessage(response.getErrorMessage(), model);
        } else {
            startActivity(new Intent(contexto, Alta_4_Activity.class));
        }
    }
}
