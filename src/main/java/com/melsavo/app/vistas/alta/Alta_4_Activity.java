/*
 * Collects a personality profile on one registration screen, where ten text fields each open a
 * single-choice dialog over a list of labels loaded from resources. Each trait keeps a label
 * array, a parallel id array and a boolean flag array, and the flags are changed in place by the
 * dialog callbacks. On continue, the first chosen id per trait is put into a map under a
 * three-letter key and sent through MRoute.callPersonality with this activity as the delegate. The
 * response comes back in result, which shows an error message or moves to the next screen.
 * loadValores must fill the arrays before any field is tapped.
 */
package com.melsavo.app.vistas.alta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.componentes.Title;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the button and all ten fields, and as the delegate that
 * receives the network response.
 */
public class Alta_4_Activity extends MyActivityFragment implements View.OnClickListener, MDelegate {

    private Title title;
    private Button continuar;
    private Context contexto;

    /**
     * Each image is hidden once its paired field gets a value; the pairing is fixed in onClick and
     * does not follow the numbering, so bespontaneo uses t5 while boptimista uses t6.
     */
    private ImageView t1, t2, t3, t4, t5, t6, t7, t8, t9, t10;
    private EditText bcultural, bhumor, bromantico, beducado, bespontaneo, bdetallista, birritable, breflexivo, bcomunicativo, boptimista;

    /**
     * Labels shown in each dialog; the cultural trait reads its own resource, and the other nine
     * share one list.
     */
    private CharSequence[] cultural_elements, humor_elements, romantico_elements, educado_elements, espontaneo_elements, detallista_elements, irritable_elements, reflexivo_elements, comunicativo_elements, optimista_elements;
    /**
     * Ids matched to the labels by index, so crearValor can turn a chosen label position into the
     * id that is sent.
     */
    private int[] cultural_elements_int, humor_elements_int, romantico_elements_int, educado_elements_int, espontaneo_elements_int, detallista_elements_int, irritable_elements_int, reflexivo_elements_int, comunicativo_elements_int, optimista_elements_int;

    /**
     * Selection flags where index i marks elements[i] as chosen; they are sized in loadValores and
     * start all false, meaning nothing is chosen.
     */
    private boolean[] cultural_selected, humor_selected, romantico_selected, educado_selected, espontaneo_selected, detallista_selected, irritable_selected, reflexivo_selected, comunicativo_selected, optimista_selected;
    /**
     * Each starts at -1 and is passed to showDialog as selected_int.
     */
    private int n_cultura_selected = -1, n_humor_selected = -1, n_romantico_selected = -1, n_educado_selected = -1, n_espontaneo_selected = -1, n_detallista_selected = -1, n_irritable_selected = -1, n_reflexivo_selected = -1, n_comunicativo_selected = -1, n_optimista_selected = -1;

    /** ON CREATE. **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call, or the lookups find nothing.
        setContentView(R.layout.activity_alta_4);

        // Stored so the action bar lambdas can build an Intent with this activity as the Context.
        contexto = this;

        continuar = (Button) findViewById(R.id.continuar);

        createActionBar();


        t1 = (ImageView) findViewById(R.id.t1);
        t2 = (ImageView) findViewById(R.id.t2);
        t3 = (ImageView) findViewById(R.id.t3);
        t4 = (ImageView) findViewById(R.id.t4);
        t5 = (ImageView) findViewById(R.id.t5);
        t6 = (ImageView) findViewById(R.id.t6);
        t7 = (ImageView) findViewById(R.id.t7);
        t8 = (ImageView) findViewById(R.id.t8);
        t9 = (ImageView) findViewById(R.id.t9);
        t10 = (ImageView) findViewById(R.id.t10);

        bcultural = (EditText) findViewById(R.id.bcultural);
        bhumor = (EditText) findViewById(R.id.bhumor);
        bromantico = (EditText) findViewById(R.id.bromantico);
        beducado = (EditText) findViewById(R.id.beducado);
        bespontaneo = (EditText) findViewById(R.id.bespontaneo);
        bdetallista = (EditText) findViewById(R.id.bdetallista);
        birritable = (EditText) findViewById(R.id.birritable);
        breflexivo = (EditText) findViewById(R.id.breflexivo);
        bcomunicativo = (EditText) findViewById(R.id.bcomunicativo);
        boptimista = (EditText) findViewById(R.id.boptimista);

        // Every field and the continue button send their taps to onClick, which tells them apart
        // by reference.
        continuar.setOnClickListener(this);
        bcultural.setOnClickListener(this);
        bhumor.setOnClickListener(this);
        bromantico.setOnClickListener(this);
        beducado.setOnClickListener(this);
        bespontaneo.setOnClickListener(this);
        bdetallista.setOnClickListener(this);
        birritable.setOnClickListener(this);
        breflexivo.setOnClickListener(this);
        bcomunicativo.setOnClickListener(this);
        boptimista.setOnClickListener(this);

        // Fills the label, id and flag arrays that onClick and procesarValores read; until this
        // runs they are null.
        loadValores();
    }

    public void createActionBar() {
        // Hides the default home icon and title so the inflated custom view is the only content of
        // the bar.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.custom_activity_alta_actionbar, null);

        // Titulo
        TextView titulo = (TextView) customView.findViewById(R.id.titulo);
        titulo.setText(getResources().getString(R.string.alta_paso3));

        // Numero
        TextView numero = (TextView) customView.findViewById(R.id.numero);
        // Starts EmptyActivity with NEW_TASK and CLEAR_TASK, which ends every activity in the
        // current task, so the registration flow is dropped rather than stepped back through.
        numero.setOnClickListener((View.OnClickListener) v -> {
            Intent intent = new Intent(contexto, EmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            overridePendingTransition(0, 0);
            startActivity(intent);
        });

        // Atras
        LinearLayout latras = (LinearLayout) customView.findViewById(R.id.latras);
        // Only finishes this activity, going back to whatever screen started it.
        latras.setOnClickListener((View.OnClickListener) v -> finish());

        getActionBar().setCustomView(customView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /***** LOADS *****/
    public void loadValores() {
        cultural_elements = getResources().getStringArray(R.array.tipo_personalidad_cultural);
        humor_elements = getResources().getStringArray(R.array.tipo_personalidad);
        romantico_elements = getResources().getStringArray(R.array.tipo_personalidad);
        educado_elements = getResources().getStringArray(R.array.tipo_personalidad);
        espontaneo_elements = getResources().getStringArray(R.array.tipo_personalidad);
        detallista_elements = getResources().getStringArray(R.array.tipo_personalidad);
        irritable_elements = getResources().getStringArray(R.array.tipo_personalidad);
        reflexivo_elements = getResources().getStringArray(R.array.tipo_personalidad);
        comunicativo_elements = getResources().getStringArray(R.array.tipo_personalidad);
        optimista_elements = getResources().getStringArray(R.array.tipo_personalidad);

        // These arrays must be at least as long as their label arrays, because crearValor reads
        // values at the index of the chosen label.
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

        // Sizing each flag array from its label array keeps the dialog's item positions and the
        // flag indices in step.
        cultural_selected = new boolean[cultural_elements.length];
        humor_selected = new boolean[humor_elements.length];
        romantico_selected = new boolean[romantico_elements.length];
        educado_selected = new boolean[educado_elements.length];
        espontaneo_selected = new boolean[espontaneo_elements.length];
        detallista_selected = new boolean[detallista_elements.length];
        irritable_selected = new boolean[irritable_elements.length];
        reflexivo_selected = new boolean[reflexivo_elements.length];
        comunicativo_selected = new boolean[comunicativo_elements.length];
        optimista_selected = new boolean[optimista_elements.length];
    }

    /***** UTILIDADES *****/
    public void showDialog(final CharSequence[] elements, final boolean[] selected, String title, final boolean multi, final EditText emitir, final ImageView visto, final int selected_int) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        // In single mode OK only hides itself, because the text was already written when the item
        // was tapped.
        builder.setPositiveButton("OK", (dialog, id) -> {
            ((AlertDialog) dialog).getButton(id).setVisibility(View.INVISIBLE);

            String texto_emitir = "";

            for(int i=0; i<elements.length; i++){
                if(selected[i] && multi)
                    texto_emitir += elements[i]+", ";
            }

            // Joins the checked labels and cuts the trailing comma and space: with A and B checked
            // the text becomes "A, B, " and then "A, B"; with nothing checked it stays empty
            // because its length is not above 2.
            if(multi) {
                if(texto_emitir.length() > 2) texto_emitir = texto_emitir.substring(0, texto_emitir.length()-2);
                emitir.setText(texto_emitir);
                emitir.setTextColor(Color.parseColor("#ff4200"));
                emitir.setBackgroundResource(R.drawable.edit_naranja);
                visto.setVisibility(View.GONE);
            }
        });

        if(multi){
            // The listener writes straight into the caller's flag array, so the checks persist
            // after the dialog closes.
            builder.setMultiChoiceItems(elements, selected, (dialog, which, isChecked) -> selected[which] = isChecked);
        } else {
            // Pre-checks the first flagged item, or none when getSelected returns -1, so reopening
            // a field shows the earlier choice.
            int n_selected = getSelected(selected);
            builder.setSingleChoiceItems(elements, n_selected, (dialog, which) -> {
                // Clearing every flag first keeps at most one true per trait, which is what
                // getSelected and crearValor expect.
                resetSeleccionados(selected);
                selected[which] = true;
                int max_string = 2;

                // Appending ", " and then removing two characters leaves just the label: "X"
                // becomes "X, " and then "X" again.
                String texto_emitir = elements[which]+", ";
                if(texto_emitir.length() > max_string) texto_emitir = texto_emitir.substring(0, texto_emitir.length()-max_string);

                emitir.setText(texto_emitir);

                emitir.setTextColor(Color.parseColor("#ff4200"));
                emitir.setBackgroundResource(R.drawable.edit_naranja);
                visto.setVisibility(View.GONE);
                // The dialog closes on the tap itself, so OK is not needed to confirm a single
                // choice.
                dialog.dismiss();
            });
        }

        builder.show();
    }

    /***** UTILIDADES *****/
    public int getSelected(boolean[] selected){
        for(int i=0; i<selected.length; i++){
            if(selected[i]) return i;
        }
        return -1;
    }

    /***** UTILIDADES *****/
    public void resetSeleccionados(boolean[] selected){
        // Changes the given array in place, and since callers pass the activity's own flag arrays,
        // the stored selection is cleared.
        for(int i=0; i<selected.length; i++){
            selected[i] = false;
        }
    }

    /***** UTILIDADES *****/
    public int checkActivos(boolean[] selected){
        // Counts the true flags; [true, false, true] gives 2, and an empty array gives 0.
        int activos = 0;

        for(int i=0; i<selected.length; i++){
            if(selected[i]) activos++;
        }

        return activos;
    }

    /***** UTILIDADES *****/
    public int[] crearArrays(boolean[] selected, int[] target, int[] all){
        // Packs all[i] for each true selected[i] into target from index 0: with selected [false,
        // true, true] and all [4, 7, 9], target starts 7, 9. target needs room for every true
        // flag, and slots after those keep their old values.
        int count = 0;

        for(int i=0; i<selected.length; i++){
            if(selected[i]){
                target[count] = all[i];
                count++;
            }
        }

        return target;
    }

    /***** PROCESO *****/
    public void procesarValores(){
        bcultural.setOnClickListener(this);
        bhumor.setOnClickListener(this);
        bromantico.setOnClickListener(this);
        beducado.setOnClickListener(this);
        bespontaneo.setOnClickListener(this);
        bdetallista.setOnClickListener(this);
        birritable.setOnClickListener(this);
        breflexivo.setOnClickListener(this);
        bcomunicativo.setOnClickListener(this);
        boptimista.setOnClickListener(this);

        // Every trait key is always present; a trait with nothing chosen is sent as an empty
        // string.
        Map<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("COM", crearValor(comunicativo_selected, comunicativo_elements_int));
        extraParams.put("REF", crearValor(reflexivo_selected, reflexivo_elements_int));
        extraParams.put("IRR", crearValor(irritable_selected, irritable_elements_int));
        extraParams.put("DET", crearValor(detallista_selected, detallista_elements_int));
        extraParams.put("ESP", crearValor(espontaneo_selected, espontaneo_elements_int));
        extraParams.put("OPT", crearValor(optimista_selected, optimista_elements_int));
        extraParams.put("EDU", crearValor(educado_selected, educado_elements_int));
        extraParams.put("ROM", crearValor(romantico_selected, romantico_elements_int));
        extraParams.put("HUM", crearValor(humor_selected, humor_elements_int));
        extraParams.put("CUL", crearValor(cultural_selected, cultural_elements_int));
        // Passing this as the delegate is what routes the reply back into result.
        MRoute.callPersonality(this, extraParams);
    }

    /***** PROCESO *****/
    /**
     * Returns the id of the first selected item as text, or an empty string if none is selected.
     */
    public String crearValor(boolean[] selected, int[] values) {
        int sel = -1;
        // Stops at the first true flag; with selected [false, true, false] and values [10, 20, 30]
        // it returns "20".
        for(int i=0; i<selected.length; i++){
            if(selected[i]) { sel = i; break; }
        }

        String tipoPerso = "";

        if(sel>=0)
            tipoPerso = ""+values[sel];

        return tipoPerso;
    }

    @Override
    public void onClick(View arg0) {
        //Button
        if(arg0 == continuar){
            // This is a separate if rather than part of the chain below, because the button is
            // never one of the fields.
            procesarValores();
        }

        //Edit
        if(arg0 == bcultural){
            // Every field opens in single-choice mode, and each passes its own label array, flag
            // array, title string, target field and image.
            showDialog(cultural_elements, cultural_selected, getResources().getString(R.string.cultural), false, bcultural, t10, n_cultura_selected);
        } else if(arg0 == bhumor){
            showDialog(humor_elements, humor_selected, getResources().getString(R.string.humor), false, bhumor, t9, n_humor_selected);
        } else if(arg0 == bromantico){
            showDialog(romantico_elements, romantico_selected, getResources().getString(R.string.romantico), false, bromantico, t8, n_romantico_selected);
        } else if(arg0 == beducado){
            showDialog(educado_elements, educado_selected, getResources().getString(R.string.educado), false, beducado, t7, n_educado_selected);
        } else if(arg0 == bespontaneo){
            showDialog(espontaneo_elements, espontaneo_selected, getResources().getString(R.string.espontaneo), false, bespontaneo, t5, n_espontaneo_selected);
        } else if(arg0 == bdetallista){
            showDialog(detallista_elements, detallista_selected, getResources().getString(R.string.detallista), false, bdetallista, t4, n_detallista_selected);
        } else if(arg0 == birritable){
            showDialog(irritable_elements, irritable_selected, getResources().getString(R.string.irritable), false, birritable, t3, n_irritable_selected);
        } else if(arg0 == breflexivo){
            showDialog(reflexivo_elements, reflexivo_selected, getResources().getString(R.string.reflexivo), false, breflexivo, t2, n_reflexivo_selected);
        } else if(arg0 == bcomunicativo){
            showDialog(comunicativo_elements, comunicativo_selected, getResources().getString(R.string.comunicativo), false, bcomunicativo, t1, n_comunicativo_selected);
        } else if(arg0 == boptimista){
            showDialog(optimista_elements, optimista_selected, getResources().getString(R.string.optimista), false, boptimista, t6, n_optimista_selected);
        }
    }


    @Override
    public void result(Mresponse response) {
        // On error the message is shown and the user stays on this screen to change their answers.
        if(response.hasError()) {
            Utiles.showInformativeMessage(response.getErrorMessage(), getErrorToastServiceModel());
        } else {
            // On success this activity is not finished, so it stays on the back stack beneath
            // Alta_3_Activity.
            startActivity(new Intent(contexto, Alta_3_Activity.class));
        }
    }

    private ToastServiceModel getErrorToastServiceModel() {
        // Uses the toast_layout_root view from this activity's layout as the root for the message,
        // flagged as an error so it is shown in error style.
        ViewGroup root = (ViewGroup) findViewById(R.id.toast_layout_root);
        ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), root);
        model.setIsErrorMessage(true);
        return model;
    }

    public void almacenar(int key, int value) {
    }
}
