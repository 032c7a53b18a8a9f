/*
 * Second step of a sign-up flow that collects the user's interests and sends them as numeric ids.
 * Six pick fields each open a dialog built from a resource string array. The checked flags are
 * kept in boolean arrays that run parallel to those labels and to matching id arrays. Pressing
 * continue turns the flags into id lists, packs them into a map under short keys and passes it to
 * MRoute.callInterest with this activity as the delegate. result() then shows an error toast or
 * starts Alta_6_Activity, so loadValores must have run in onCreate before any click reaches the
 * dialog or submit code.
 */
package com.melsavo.app.vistas.alta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * The activity is its own click listener and its own MDelegate, which lets MRoute.callInterest
 * report back through result().
 */
public class Alta_3_Activity extends MyActivityFragment implements View.OnClickListener, MDelegate {
    private Context contexto;
    private Title title;
    private Button continuar;
    /**
     * Each image sits beside one pick field and is hidden once that field gets a value; the
     * pairing is set in onClick (t6 with favourite sport, t5 with practised sport, t2 hobbies, t3
     * music, t4 cinema, t1 places).
     */
    private ImageView t1, t2, t3, t4, t5, t6;
    private EditText bdeportefav, bdeporte, bcine, bmusica, blugares, baficiones;
    /**
     * Index i means the same option in a category's label array, its id array and its selected
     * array; the selected arrays are sized from the label arrays, so each id array must be at
     * least as long.
     */
    private CharSequence[] deporte_favorito_elements, deporte_elements, cine_elements, musica_elements, lugares_elements, aficiones_elements;
    private int[] aficiones_elements_int, deporte_elements_int, deporte_favorito_elements_int, cine_elements_int, musica_elements_int, lugares_elements_int;
    private boolean[] deporte_favorito_selected, deporte_selected, cine_selected, lugares_selected, aficiones_selected, musica_selected;
    /**
     * -1 means no row is preselected in the single-choice dialog; only the single-choice branch of
     * showDialog updates it.
     */
    private int n_deporte_selected = -1;
    /**
     * Becomes true the first time the practised-sport field is clicked and is never reset, so PDE
     * is sent even if that dialog was cancelled, carrying 0 when nothing was picked.
     */
    private boolean consultaDeporte = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_3);
        contexto = this;
        createActionBar();


        t1 = (ImageView) findViewById(R.id.t1);
        t2 = (ImageView) findViewById(R.id.t2);
        t3 = (ImageView) findViewById(R.id.t3);
        t4 = (ImageView) findViewById(R.id.t4);
        t5 = (ImageView) findViewById(R.id.t5);
        t6 = (ImageView) findViewById(R.id.t6);

        bdeportefav = (EditText) findViewById(R.id.bdeportefav);
        bdeporte = (EditText) findViewById(R.id.bdeporte);
        bcine = (EditText) findViewById(R.id.bcine);
        bmusica = (EditText) findViewById(R.id.bmusica);
        blugares = (EditText) findViewById(R.id.blugares);
        baficiones = (EditText) findViewById(R.id.baficiones);
        continuar = (Button) findViewById(R.id.continuar);


        // All seven views share this listener, and onClick tells them apart by reference.
        continuar.setOnClickListener(this);
        bdeportefav.setOnClickListener(this);
        bdeporte.setOnClickListener(this);
        bcine.setOnClickListener(this);
        blugares.setOnClickListener(this);
        bmusica.setOnClickListener(this);
        baficiones.setOnClickListener(this);

        //añadimos los datos
        loadValores();
    }

    /**
     * Replaces the default action bar title with a custom view that has two exits: the numero text
     * jumps to EmptyActivity, while the latras area just finishes this step.
     */
    public void createActionBar(){
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater=LayoutInflater.from(this);
        View mCustomView = inflater.inflate(R.layout.custom_activity_alta_actionbar, null);

        TextView titulo=(TextView)mCustomView.findViewById(R.id.titulo);
        titulo.setText(getResources().getString(R.string.alta_paso2));

        TextView salir=(TextView)mCustomView.findViewById(R.id.numero);
        salir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(contexto,EmptyActivity.class);
                // Clearing the task removes every sign-up screen from the back stack, so Back
                // cannot return into the flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                overridePendingTransition(0,0);
                startActivity(intent);

            }
        });

        LinearLayout salirlay=(LinearLayout)mCustomView.findViewById(R.id.latras);
        salirlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    //Inicializamos valores
    public void loadValores(){
        //cargamos los array
        deporte_favorito_elements=getResources().getStringArray(R.array.tipo_deporte_fav);
        deporte_elements=getResources().getStringArray(R.array.tipo_deporte);
        cine_elements=getResources().getStringArray(R.array.tipo_cine);
        musica_elements=getResources().getStringArray(R.array.tipo_musica);
        lugares_elements=getResources().getStringArray(R.array.tipo_lugares);
        aficiones_elements=getResources().getStringArray(R.array.tipo_aficiones);

        aficiones_elements_int=getResources().getIntArray(R.array.tipo_aficiones_id);
        deporte_elements_int=getResources().getIntArray(R.array.tipo_deporte_id);
        deporte_favorito_elements_int=getResources().getIntArray(R.array.tipo_deporte_fav_id);
        cine_elements_int=getResources().getIntArray(R.array.tipo_cine_id);
        musica_elements_int=getResources().getIntArray(R.array.tipo_musica_id);
        lugares_elements_int=getResources().getIntArray(R.array.tipo_lugares_id);

        //cargamos los boolean
        deporte_favorito_selected=new boolean[deporte_favorito_elements.length];
        deporte_selected=new boolean[deporte_elements.length];
        cine_selected=new boolean[cine_elements.length];
        lugares_selected=new boolean[lugares_elements.length];
        aficiones_selected=new boolean[aficiones_elements.length];
        musica_selected=new boolean[musica_elements.length];
    }


    /**
     * barra selects the mode: true gives a multi-choice list applied on OK, false gives a
     * single-choice list applied on tap. edittext shows the chosen labels and timagen is hidden
     * once a value is shown.
     */
    public void showDialog(final CharSequence[] items, final boolean[] booleans_elements, String title, final boolean barra, final EditText edittext, final ImageView timagen) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Alta_3_Activity.this);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For the single-choice mode this loop adds nothing, because the barra check
                // fails, so OK leaves the field as the tap already set it.
                String valores="";
                for (int i = 0; i < items.length; i++) {
                    // In multi-choice mode the text is rebuilt from the checked flags only when OK
                    // is pressed. Ticks change booleans_elements at once; cancelling the dialog
                    // restores the flags it opened with.
                    if (booleans_elements[i] && barra==true) {
                        valores+=items[i]+", ";
                    }
                }
                if(barra==true){
                    // Strips the trailing separator, e.g. labels A and C checked gives "A, C, "
                    // and then "A, C". With nothing checked the field is set to an empty string
                    // but still turned orange.
                    valores=valores.length()>2 ? valores.substring(0, valores.length()-2) : valores;
                    edittext.setText(valores);
                    edittext.setTextColor(Color.parseColor("#ff4200"));
                    edittext.setBackgroundResource(R.drawable.edit_naranja);
                    timagen.setVisibility(View.GONE);
                }
            }
        });
        if(barra==true){
            // Snapshot of the flags at open time, needed because ticks write straight into the
            // shared array before OK or cancel is known.
            final boolean[] copia = booleans_elements.clone();
            // Passing the live flags as the checked state makes the dialog reopen with the earlier
            // choices ticked.
            builder.setMultiChoiceItems(items, booleans_elements, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                    booleans_elements[which] = isChecked;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.arraycopy(copia, 0, booleans_elements, 0, copia.length);
                }
            });
        }else{
            // Only the practised-sport field calls this mode, so the single n_deporte_selected
            // index is not shared with any other category.
            builder.setSingleChoiceItems(items, this.n_deporte_selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Clearing first keeps at most one flag true, which procesarValores relies on
                    // when it reads the practised sport.
                    resetSeleccionados(booleans_elements);
                    booleans_elements[item] = true;
                    Alta_3_Activity.this.n_deporte_selected = item;
                    // Same append-then-trim as the multi-choice path, so a lone label X comes out
                    // as plain X.
                    String valores=items[item]+", ";
                    valores=valores.length()>2 ? valores.substring(0, valores.length()-2) : valores;
                    edittext.setText(valores);
                    edittext.setTextColor(Color.parseColor("#ff4200"));
                    edittext.setBackgroundResource(R.drawable.edit_naranja);
                    timagen.setVisibility(View.GONE);
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    //metodo que funcionara si es single, sirve para poner todos los selected a falso
    public void resetSeleccionados(final boolean[] booleans_elements){
        for (int j=0; j<booleans_elements.length; j++) {
            booleans_elements[j] = false;
        }
    }

    //cuenta los elementos seleccionados
    public int checkActivos(final boolean[] n_array){
        int counter=0;
        for (int j=0; j<n_array.length; j++) {
            if (n_array[j]) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Collects every category, converts flags to ids through the parallel id arrays, and starts
     * the network call; nothing here checks that any option was picked.
     */
    public void procesarValores(){
        int[] fav_deporte = null;
        int practica_deporte = 0;
        int[] cine = null;
        int[] musica = null;
        int[] lugares_frecuentes = null;
        int[] aficiones = null;

        //Calculamos el tamano del array que necesitamos para cada uno de las selecciones
        fav_deporte = new int[checkActivos(deporte_favorito_selected)];
        cine = new int[checkActivos(cine_selected)];
        musica = new int[checkActivos(musica_selected)];
        lugares_frecuentes = new int[checkActivos(lugares_selected)];
        aficiones = new int[checkActivos(aficiones_selected)];
        //creamos los array de enteros que tendremos que enviar
        fav_deporte = Utiles.crearArrays(deporte_favorito_selected,fav_deporte,deporte_favorito_elements_int);
        cine = Utiles.crearArrays(cine_selected,cine,cine_elements_int);
        musica = Utiles.crearArrays(musica_selected,musica,musica_elements_int);
        lugares_frecuentes = Utiles.crearArrays(lugares_selected,lugares_frecuentes,lugares_elements_int);
        aficiones = Utiles.crearArrays(aficiones_selected,aficiones,aficiones_elements_int);
        //Para el deporte tenemos que hacerlo diferente, hay que sacar el deporte practica en entero
        for(int g=0;g<deporte_selected.length;g++){
            if (deporte_selected[g]) {
                practica_deporte = deporte_elements_int[g];
            }
        }

        // Left raw because values mix HashMap structures with the PDE string.
        Map ar = new HashMap<>();
        HashMap<Integer,String> _aficiones = Utiles.createEstructura(aficiones);
        HashMap<Integer,String> _musica = Utiles.createEstructura(musica);
        HashMap<Integer,String> _cine = Utiles.createEstructura(cine);
        HashMap<Integer,String> _fav_deporte = Utiles.createEstructura(fav_deporte);
        HashMap<Integer,String> _lugares_frecuentes = Utiles.createEstructura(lugares_frecuentes);

        ar.put("AFI",_aficiones);
        ar.put("MUS",_musica);
        ar.put("CIN",_cine);
        // PDE is included only after the practised-sport field has been opened at least once in
        // this activity instance.
        if(consultaDeporte==true){
            ar.put("PDE", practica_deporte+"");
        }
        ar.put("FDE",_fav_deporte);
        ar.put("LFR",_lugares_frecuentes);
        // The call receives this activity as its delegate, and its outcome arrives later through
        // result().
        MRoute.callInterest(this,ar);
    }

    @Override
    public void onClick(View v) {
        if(v==continuar){
            procesarValores();
        }else if(v==bdeportefav){
            //cargamos chec
            showDialog(deporte_favorito_elements,deporte_favorito_selected,getResources().getString(R.string.deportefav),true,bdeportefav,t6);
        }else if(v==bdeporte){
            //cargamos radiobuton
            consultaDeporte = true;
            showDialog(deporte_elements,deporte_selected,getResources().getString(R.string.deportepractica),false,bdeporte,t5);
        }else if(v==baficiones){
            showDialog(aficiones_elements,aficiones_selected,getResources().getString(R.string.aficiones),true,baficiones,t2);
        }else if(v==bmusica){
            showDialog(musica_elements,musica_selected,getResources().getString(R.string.musica),true,bmusica,t3);
        }else if(v==bcine){
            showDialog(cine_elements,cine_selected,getResources().getString(R.string.cine),true,bcine,t4);
        }else if(v==blugares){
            showDialog(lugares_elements,lugares_selected,getResources().getString(R.string.lugares_frecuentes),true,blugares,t1);
        }
    }

    @Override
    public void result(Mresponse mRes) {
        //comprobamos el error y luego cambiamos de activity
        if(mRes.hasError())
            Utiles.showInformativeMessage(mRes.getErrorMessage(), getErrorToastServiceModel());
        else {
            // This activity is not finished here, so Back from the next step returns to it with
            // its selections intact.
            startActivity(new Intent(contexto, Alta_6_Activity.class));
        }
    }

    /**
     * Builds a toast model inflated into the toast_layout_root view of this activity and flagged
     * as an error, for use by Utiles.showInformativeMessage.
     */
    private ToastServiceModel getErrorToastServiceModel(){
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup)findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
