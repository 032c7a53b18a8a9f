/*
 * Shows ten personality-trait fields, each backed by a label array, a parallel id array and a
 * boolean selection array that share the same indexes. When the view is created, loadValores reads
 * the current user's stored id lists from the AppMelsavo singleton, marks the matching entries and
 * writes their labels into the fields. Tapping a field opens a single-choice dialog that updates
 * its selection array, its text and the shared modified flag. procesarValores turns each selection
 * array into an id string and hands ten of them to PerfilManager. On a successful result(),
 * guardarValores first writes every selection back to the user and then calls procesarValores.
 */
package com.melsavo.app.vistas.alta;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melsavo.app.R;
import com.melsavo.app.componentes.Title;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PerfilManager;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.HashMap;

public class Alta_4_Fragment extends Fragment  implements View.OnClickListener, MDelegate {

    private Context contexto;
    /**
     * Static, so one flag is shared by every instance of this fragment; any dialog pick sets it, a
     * successful result clears it, and setModificacion/isModificado read and write it.
     */
    private static boolean modificado=false;
    /**
     * Labels per trait, filled in loadValores; index i here lines up with index i of the matching
     * _int array and _selected array.
     */
    private CharSequence[] cultural_elements,humor_elements,romantico_elements,educado_elements,espontaneo_elements,detallista_elements,
    irritable_elements, reflexivo_elements,comunicativo_elements,optimista_elements;

    /**
     * Ids per trait from integer resources; these ids, not the labels, are what is matched against
     * the user's stored lists and sent on.
     */
    private int[] cultural_elements_int,humor_elements_int,romantico_elements_int,educado_elements_int,espontaneo_elements_int,
            detallista_elements_int,irritable_elements_int, reflexivo_elements_int,comunicativo_elements_int,optimista_elements_int;
    private int n_cultura_selected = -1;
    private int n_humor_selected = -1;
    private int n_romantico_selected = -1;
    private int n_educado_selected = -1;
    private int n_espontaneo_selected = -1;
    private int n_detallista_selected = -1;
    private int n_irritable_selected = -1;
    private int n_reflexivo_selected = -1;
    private int n_comunicativo_selected = -1;
    private int n_optimista_selected = -1;
    /**
     * Null until loadValores sizes them to the label arrays; dialogs change them in place, so
     * guardarValores and procesarValores read the very arrays the dialogs edited.
     */
    private boolean[] cultural_selected = null;
    private boolean[] humor_selected = null;
    private boolean[] romantico_selected = null;
    private boolean[] educado_selected = null;
    private boolean[] espontaneo_selected = null;
    private boolean[] detallista_selected = null;
    private boolean[] irritable_selected = null;
    private boolean[] reflexivo_selected = null;
    private boolean[] comunicativo_selected = null;
    private boolean[] optimista_selected = null;
    private Button continuar;
    private EditText bcultural,bhumor,bromantico,beducado,bespontaneo,bdetallista,birritable,breflexivo,bcomunicativo,boptimista;
    private Title title;
    /**
     * Each image is hidden once its field gets a value from a dialog; which image goes with which
     * field is fixed by the arguments in onClick.
     */
    private ImageView t1,t2,t3,t4,t5,t6,t7,t8,t9,t10;
    View view;
    // newInstance constructor for creating fragment with arguments
    public static Alta_4_Fragment newInstance(int page) {
        // The argument bundle carries the page number under the key "page".
        Bundle args = new Bundle();
        args.putInt("page", page);
        Alta_4_Fragment fragment = new Alta_4_Fragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        view = inflater.inflate(R.layout.activity_alta_4, container, false);
        // The context is taken from the container, so this expects the fragment to be placed
        // inside a parent view; a null container would throw here.
        contexto = container.getContext();


        continuar = (Button)view.findViewById(R.id.continuar);
        // Hidden button, but it still gets this listener, and a click on it routes to
        // procesarValores.
        continuar.setVisibility(View.GONE);
        t1 =  (ImageView)view.findViewById(R.id.t1);
        t2 =  (ImageView)view.findViewById(R.id.t2);
        t3 =  (ImageView)view.findViewById(R.id.t3);
        t4 =  (ImageView)view.findViewById(R.id.t4);
        t5 =  (ImageView)view.findViewById(R.id.t5);
        t6 =  (ImageView)view.findViewById(R.id.t6);
        t7 =  (ImageView)view.findViewById(R.id.t7);
        t8 =  (ImageView)view.findViewById(R.id.t8);
        t9 =  (ImageView)view.findViewById(R.id.t9);
        t10 =  (ImageView)view.findViewById(R.id.t10);

        bcultural = (EditText)view.findViewById(R.id.bcultural);
        bhumor = (EditText)view.findViewById(R.id.bhumor);
        bromantico = (EditText)view.findViewById(R.id.bromantico);
        beducado = (EditText)view.findViewById(R.id.beducado);
        bespontaneo = (EditText)view.findViewById(R.id.bespontaneo);
        bdetallista = (EditText)view.findViewById(R.id.bdetallista);
        birritable = (EditText)view.findViewById(R.id.birritable);
        breflexivo = (EditText)view.findViewById(R.id.breflexivo);
        bcomunicativo = (EditText)view.findViewById(R.id.bcomunicativo);
        boptimista = (EditText)view.findViewById(R.id.boptimista);

        // The button and all ten fields share one listener; onClick tells them apart by comparing
        // view identity.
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

        // Must run after the fields are looked up, since it writes text and colour into them.
        loadValores();

        return view;
    }

    /**
     * Writes the static field, so the change is seen by every instance.
     */
    public void setModificacion(boolean modificado){
        Alta_4_Fragment.modificado=modificado;
    }

    public boolean isModificado(){
        return modificado;
    }

    public void  loadValores(){
        // The cultural trait uses its own label and id resources; the other nine load the same
        // shared list separately, so each gets its own array object and its own selection state.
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

        // Fresh arrays start all false, so selections are rebuilt from the stored user data each
        // time the view is created, not kept from an earlier view.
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
        String aux="";
        // If the user or one of its lists is null, the loop below throws and the empty catch
        // leaves that field without text; each trait has its own try, so later traits are still
        // loaded.
        Usuario user = AppMelsavo.getInstance().getUsuario();
    try {
        // For each stored id string, scan the id array and mark every index whose id equals it.
        // Example: stored "3" with ids {1,3,5} marks index 1 and appends its label. A non-numeric
        // string throws NumberFormatException, which ends this trait's block early.
        for (String p:user.getListaCULPersonality()) {
            for(int i=0;i<cultural_elements_int.length;i++){
                if(cultural_elements_int[i] == Integer.valueOf(p)){
                    cultural_selected[i] = true;
                    aux+=cultural_elements[i]+", ";
                }
            }
        }
        // Drops the trailing ", " left by the loop; "A, B, " becomes "A, B". With no match aux
        // stays empty and is set as empty text.
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        bcultural.setText(aux);
        // The colour is applied even when the text ends up empty.
        bcultural.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    // Reset so the next trait does not inherit this trait's labels.
    aux = "";

    try {
        for (String p:user.getListaHUMPersonality()) {
            for(int i=0;i<humor_elements_int.length;i++){
                if(humor_elements_int[i] == Integer.valueOf(p)){
                    humor_selected[i] = true;
                    aux+=humor_elements[i]+", ";
                }
            }
        }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        bhumor.setText(aux);
        bhumor.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    // Same match-and-join pattern as above, for the next trait's stored list and arrays.
    for (String p:user.getListaROMPersonality()) {
        for(int i=0;i<romantico_elements_int.length;i++){
            if(romantico_elements_int[i] == Integer.valueOf(p)){
                romantico_selected[i] = true;
                aux+=romantico_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        bromantico.setText(aux);
        bromantico.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaEDUPersonality()) {
        for(int i=0;i<educado_elements_int.length;i++){
            if(educado_elements_int[i] == Integer.valueOf(p)){
                educado_selected[i] = true;
                aux+=educado_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        beducado.setText(aux);
        beducado.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaESPPersonality()) {
        for(int i=0;i<espontaneo_elements_int.length;i++){
            if(espontaneo_elements_int[i] == Integer.valueOf(p)){
                espontaneo_selected[i] = true;
                aux+=espontaneo_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        bespontaneo.setText(aux);
        bespontaneo.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaDETPersonality()) {
        for(int i=0;i<detallista_elements_int.length;i++){
            if(detallista_elements_int[i] == Integer.valueOf(p)){
                detallista_selected[i] = true;
                aux+=espontaneo_elements[i]+", ";//columna erronea
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        bdetallista.setText(aux);
        bdetallista.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaIRRPersonality()) {
        for(int i=0;i<irritable_elements_int.length;i++){
            if(irritable_elements_int[i] == Integer.valueOf(p)){
                irritable_selected[i] = true;
                aux+=irritable_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        birritable.setText(aux);
        birritable.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaREFPersonality()) {
        for(int i=0;i<reflexivo_elements_int.length;i++){
            if(reflexivo_elements_int[i] == Integer.valueOf(p)){
                reflexivo_selected[i] = true;
                aux+=reflexivo_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        breflexivo.setText(aux);
        breflexivo.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaCOMPersonality()) {
        for(int i=0;i<comunicativo_elements_int.length;i++){
            if(reflexivo_elements_int[i] == Integer.valueOf(p)){
                comunicativo_selected[i] = true;
                aux+=comunicativo_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        bcomunicativo.setText(aux);
        bcomunicativo.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    aux = "";
    try {
    for (String p:user.getListaOPTPersonality()) {
        for(int i=0;i<optimista_elements_int.length;i++){
            if(optimista_elements_int[i] == Integer.valueOf(p)){
                optimista_selected[i] = true;
                aux+=optimista_elements[i]+", ";
            }
        }
    }
        if(aux.length()>2)
            aux =aux.substring(0, aux.length() - 2);
        boptimista.setText(aux);
        boptimista.setTextColor(Color.parseColor("#ff4200"));
    }catch (Exception e){}
    }

    /**
     * Builds and shows a choice dialog over vec. In multiple mode the OK button joins the checked
     * labels into the field. In single mode a tap commits at once and closes the dialog, and OK
     * only closes it. Every call in onClick passes multiple as false.
     */
    public void showDialog(final CharSequence[] vec, final boolean[] vec_ok, final String label, final boolean multiple, final EditText boton, final ImageView a, final int seleccionado)
    {
        // Se crea el Builder para el diálogo
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Se establece un título
        builder.setTitle(label);

        // Se establece el botón positivo (aceptar)
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Collects the labels whose flag is true, each followed by ", ".
            String aux="";
            for (int i=0;i<vec.length;i++) {
                if (vec_ok[i] && multiple) {
                    aux += vec[i]+", ";
                }
            }
            if(multiple) {
                if (aux.length() > 2) {
                    aux = aux.substring(0, aux.length() - 2);
                }
                boton.setText(aux);
                boton.setTextColor(Color.parseColor("#ff4200"));
                boton.setBackgroundResource(R.drawable.edit_naranja);
                // Hides the image paired with this field once it has a value.
                a.setVisibility(View.GONE);
                modificado = true;
            }
        });

        // Se carga la lista de selección múltiple o única en el diálogo
        if(multiple) {
            // The checkboxes write straight into vec_ok as they toggle, so the array already holds
            // the changes even if the dialog is closed without OK.
            builder.setMultiChoiceItems(vec, vec_ok,
                    (dialog, which, isChecked) -> vec_ok[which] = isChecked);
        }else {
            // getSelected returns the first checked index, or -1, which shows the list with
            // nothing preselected.
            builder.setSingleChoiceItems(vec, getSelected(vec_ok), (dialog, which) -> {
                // Clearing before setting keeps at most one true entry in vec_ok, which crearValor
                // and getSelected rely on to read one value.
                resetSeleccionados(vec_ok);
                vec_ok[which] = true;
                // Appending ", " and then stripping it leaves just the label. An empty label gives
                // ", " of length 2, which is not stripped.
                String aux=vec[which]+", ";
                if(aux.length()>2)
                    aux =aux.substring(0, aux.length() - 2);
                boton.setText(aux);
                boton.setTextColor(Color.parseColor("#ff4200"));
                boton.setBackgroundResource(R.drawable.edit_naranja);
                a.setVisibility(View.GONE);
                modificado=true;
                // Closes on the first tap, so one tap both stores the choice and ends the dialog.
                dialog.dismiss();

            });
        }

        // Se crea el AlertDialog y se muestra
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Returns the index of the first true entry, or -1 if none; {false,true,true} gives 1.
     */
    public int getSelected(boolean[] vec_ok) {
        int selected = -1;
        for (int i=0;i<vec_ok.length;i++)
            if(vec_ok[i])
                return i;
        return selected;
    }
    public void resetSeleccionados(final boolean[] vec_ok){
        for (int i=0;i<vec_ok.length;i++)
            vec_ok[i] = false;
    }

    /**
     * Counts the true entries; {true,false,true} gives 2.
     */
    public int checkActivos(boolean[] vec_ok) {
        int cont = 0;
        for (int i=0;i<vec_ok.length;i++)
            if(vec_ok[i]) cont++;
        return cont;
    }

    /**
     * Copies the ids of the checked entries into v_aux in order. Example: vec_ok
     * {true,false,true}, valores {10,20,30} gives v_aux[0]=10 and v_aux[1]=30. v_aux must have at
     * least checkActivos(vec_ok) slots, or the copy throws ArrayIndexOutOfBoundsException.
     */
    public int[] crearArrays(boolean []vec_ok, int []v_aux,int []valores){
        int index=0;
        for(int i=0; i<vec_ok.length ;i++) {
            if (vec_ok[i]) {
                v_aux[index] = valores[i];
                index++;
            }
        }
        return v_aux;
    }

    public void almacenar(int indice, int tipo){
    }

    /**
     * Writes each trait's selection back onto the shared user through Utiles.procesarArrayPerfil,
     * pairing each id array with its own selection array, and then forwards values to
     * PerfilManager.
     */
    public void guardarValores(){


        AppMelsavo.getInstance().getUsuario().setListaCOMPersonality(Utiles.procesarArrayPerfil(comunicativo_elements_int, comunicativo_selected));
        AppMelsavo.getInstance().getUsuario().setListaREFPersonality(Utiles.procesarArrayPerfil(reflexivo_elements_int, reflexivo_selected));
        AppMelsavo.getInstance().getUsuario().setListaIRRPersonality(Utiles.procesarArrayPerfil(irritable_elements_int, irritable_selected));
        AppMelsavo.getInstance().getUsuario().setListaDETPersonality(Utiles.procesarArrayPerfil(detallista_elements_int, detallista_selected));
        AppMelsavo.getInstance().getUsuario().setListaESPPersonality(Utiles.procesarArrayPerfil(espontaneo_elements_int, espontaneo_selected));
        AppMelsavo.getInstance().getUsuario().setListaOPTPersonality(Utiles.procesarArrayPerfil(optimista_elements_int, optimista_selected));
        AppMelsavo.getInstance().getUsuario().setListaEDUPersonality(Utiles.procesarArrayPerfil(educado_elements_int, educado_selected));
        AppMelsavo.getInstance().getUsuario().setListaROMPersonality(Utiles.procesarArrayPerfil(romantico_elements_int, romantico_selected));
        AppMelsavo.getInstance().getUsuario().setListaHUMPersonality(Utiles.procesarArrayPerfil(humor_elements_int, humor_selected));
        AppMelsavo.getInstance().getUsuario().setListaCULPersonality(Utiles.procesarArrayPerfil(cultural_elements_int, cultural_selected));

        procesarValores();
    }

    public void procesarValores(){
        // Registers the same listeners as onCreateView again.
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
        HashMap<String, String> datos = new HashMap<String, String>();
        // crearValor gives each selection array's first chosen id as a string, or "" when nothing
        // is chosen; the ten results are passed to setP4 in the order listed.
        String cultural = crearValor(comunicativo_selected, comunicativo_elements_int);
        String humor = crearValor(reflexivo_selected,   reflexivo_elements_int );
        String romantico = crearValor(irritable_selected,   irritable_elements_int );
        String educado = crearValor(detallista_selected,   detallista_elements_int );
        String espontaneo = crearValor(espontaneo_selected,   espontaneo_elements_int );
        String detallista = crearValor(optimista_selected,   optimista_elements_int );
        String irritable = crearValor(educado_selected,   educado_elements_int );
        String reflexivo = crearValor(romantico_selected,   romantico_elements_int );
        String comunicativo = crearValor(humor_selected,   humor_elements_int );
        String optimista = crearValor(cultural_selected,   cultural_elements_int );
        // The page is marked modified before its values are handed over.
        PerfilManager.getInstance().setP4Modificado(true);
        PerfilManager.getInstance().setP4(cultural,humor,romantico,educado,espontaneo,detallista,irritable,reflexivo,comunicativo,optimista);

    }

    // Devuelve el id del primer elemento seleccionado, o "" si no hay ninguno
    public String crearValor(boolean[] n_selected,int[] indexes){
        // Example: n_selected {false,true} with indexes {7,9} returns "9"; all false returns "".
        String aux="";
        for(int i = 0; i<n_selected.length; i++)
            if(n_selected[i]) {
                aux = indexes[i] + "";
                return aux;
            }
        return aux;
    }

    @Override
    public void onClick(View v) {
        // The button forwards values. Each field opens a single-choice dialog with its own labels,
        // selection array, title string, field and paired image.
        if (v == continuar) {
            procesarValores();
        } else if (v==bcultural){
            showDialog(cultural_elements,cultural_selected,getResources().getString(R.string.cultural),false,bcultural,t10,n_cultura_selected);
        } else if(v==bhumor) {
            showDialog(humor_elements,humor_selected,getResources().getString(R.string.humor),false, bhumor, t9,n_humor_selected);
        } else if(v==bromantico) {
            showDialog(romantico_elements,romantico_selected,getResources().getString(R.string.romantico),false, bromantico,t8,n_romantico_selected);
        }else if(v==beducado) {
            showDialog(educado_elements,educado_selected, getResources().getString(R.string.educado),false, beducado,t7,n_educado_selected);
        } else if(v==bespontaneo) {
            showDialog(espontaneo_elements,espontaneo_selected, getResources().getString(R.string.espontaneo),false, bespontaneo,t5,n_espontaneo_selected);
        }else if(v==bdetallista) {
            showDialog(detallista_elements,detallista_selected, getResources().getString(R.string.detallista),false, bdetallista,t4,n_detallista_selected);
        } else if(v==birritable) {
            showDialog(irritable_elements,irritable_selected, getResources().getString(R.string.irritable),false, birritable,t3,n_irritable_selected);
        } else if(v==breflexivo) {
            showDialog(reflexivo_elements,reflexivo_selected, getResources().getString(R.string.reflexivo),false, breflexivo,t2,n_reflexivo_selected);
        } else if(v==bcomunicativo) {
            showDialog(comunicativo_elements,comunicativo_selected, getResources().getString(R.string.comunicativo),false, bcomunicativo,t1,n_comunicativo_selected);
        } else if(v==boptimista) {
            showDialog(optimista_elements,optimista_selected, getResources().getString(R.string.optimista),false, boptimista,t6,n_optimista_selected);
        }
    }


    @Override
    public void result(Mresponse response) {
        // On error only a toast is shown, and the flag and the user data stay as they are.
        if (response.hasError()) {
            Utiles.showInformativeMessage(response.getErrorMessage(), getErrorToastServiceModel());
        } else {
            // The flag is cleared before guardarValores runs.
            modificado=false;
            guardarValores();
        }
    }

    private ToastServiceModel getErrorToastServiceModel() {
        // requireActivity throws if the fragment is no longer attached, so this must be called
        // while attached.
        ToastServiceModel model = new ToastServiceModel(requireActivity().getApplicationContext(), getLayoutInflater(), (ViewGroup) requireActivity().findViewById(R.id.toast_layout_root));
        // Flags the toast as an error message.
        model.setIsErrorMessage(true);
        return model;
    }

}
