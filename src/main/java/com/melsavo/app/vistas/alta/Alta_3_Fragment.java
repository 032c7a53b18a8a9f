/*
 * Shows and edits the current user's interests in six categories: favourite sports, practised
 * sport, cinema, music, frequented places and hobbies. Each category is tapped through an EditText
 * that opens a choice dialog. onCreateView binds the views and calls loadValores, which reads
 * labels and ids from resources and flags the user's current choices. Dialogs edit the boolean
 * flag arrays in place and set the static modificado flag. procesarValores turns the flags into id
 * arrays and maps for PerfilManager. On a successful MDelegate response, result calls
 * guardarValores, which writes the lists back to the user and then reprocesses them.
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
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Clicks from the button and all six EditTexts arrive in this fragment's onClick, and it receives
 * server responses through result.
 */
public class Alta_3_Fragment extends Fragment implements View.OnClickListener, MDelegate {
    private Context contexto;
    private Button continuar;
    private ImageView t1, t2, t3, t4, t5, t6;
    private EditText bdeportefav, bdeporte, bcine, bmusica, blugares, baficiones;
    private Title title;
    View view;
    /**
     * For each category, the *_elements labels, *_elements_int ids and *_selected flags line up by
     * index, so entry i of one describes entry i of the others.
     */
    private boolean[] aficiones_selected, deporte_favorito_selected;
    private CharSequence[] aficiones_elements, deporte_favorito_elements, cine_elements, lugares_elements, deporte_elements, musica_elements;
    private int[] aficiones_elements_int, deporte_elements_int, deporte_favorito_elements_int, cine_elements_int, lugares_elements_int, musica_elements_int;
    private boolean[] lugares_selected, deporte_selected, cine_selected, musica_selected;
    /**
     * Index last tapped in the single-choice (practised sport) dialog, or -1 before any tap.
     */
    private int n_deporte_selected = -1;
    /**
     * Id of the practised sport. procesarValores overwrites it only when some entry is flagged, so
     * with no flag it keeps its previous value.
     */
    int id_deporte_valor = 0; //El valor por defecto es cero.
    /**
     * Static, so it is shared by every instance of this fragment and outlives recreation. Any
     * dialog choice sets it; a successful response clears it.
     */
    private static boolean modificado = false;

    /**
     * Stores the page number in the arguments bundle; the framework restores it if the fragment is
     * recreated.
     */
    public static Alta_3_Fragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        Alta_3_Fragment fragment = new Alta_3_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_alta_3, container, false);
        contexto = container.getContext();

        t1 = view.findViewById(R.id.t1);
        t2 = view.findViewById(R.id.t2);
        t3 = view.findViewById(R.id.t3);
        t4 = view.findViewById(R.id.t4);
        t5 = view.findViewById(R.id.t5);
        t6 = view.findViewById(R.id.t6);

        bdeportefav = (EditText) view.findViewById(R.id.bdeportefav);
        bdeporte = (EditText) view.findViewById(R.id.bdeporte);
        bcine = (EditText) view.findViewById(R.id.bcine);
        bmusica = (EditText) view.findViewById(R.id.bmusica);
        blugares = (EditText) view.findViewById(R.id.blugares);
        baficiones = (EditText) view.findViewById(R.id.baficiones);

        continuar = (Button) view.findViewById(R.id.continuar);
        // The button starts hidden but is still wired to onClick, where it triggers
        // procesarValores.
        continuar.setVisibility(View.GONE);
        continuar.setOnClickListener(this);
        bdeportefav.setOnClickListener(this);
        bdeporte.setOnClickListener(this);
        bcine.setOnClickListener(this);
        blugares.setOnClickListener(this);
        bmusica.setOnClickListener(this);
        baficiones.setOnClickListener(this);

        // Must run after the EditTexts are bound, because it writes the user's current choices
        // into them.
        loadValores();

        return view;
    }

    public void setModificacion(boolean mod) {
        modificado = mod;
    }

    public boolean isModificado() {
        return modificado;
    }

    /**
     * Rebuilds every flag array from scratch (all false) and then marks the user's stored ids, so
     * unsaved dialog edits are discarded each time it runs.
     */
    public void loadValores() {

        /**
         * Se obtienen los datos a partir de los arrays que se utilizan para mostrar la lista
         */

        deporte_favorito_elements = getResources().getStringArray(R.array.tipo_deporte_fav);
        deporte_elements = getResources().getStringArray(R.array.tipo_deporte);
        cine_elements = getResources().getStringArray(R.array.tipo_cine);
        musica_elements = getResources().getStringArray(R.array.tipo_musica);
        lugares_elements = getResources().getStringArray(R.array.tipo_lugares);
        aficiones_elements = getResources().getStringArray(R.array.tipo_aficiones);

        aficiones_elements_int = getResources().getIntArray(R.array.tipo_aficiones_id);
        deporte_elements_int = getResources().getIntArray(R.array.tipo_deporte_id);
        deporte_favorito_elements_int = getResources().getIntArray(R.array.tipo_deporte_fav_id);
        cine_elements_int = getResources().getIntArray(R.array.tipo_cine_id);
        musica_elements_int = getResources().getIntArray(R.array.tipo_musica_id);
        lugares_elements_int = getResources().getIntArray(R.array.tipo_lugares_id);

        // Each flag array is sized to its label array, not its id array.
        deporte_favorito_selected = new boolean[deporte_favorito_elements.length];
        deporte_selected = new boolean[deporte_elements.length];
        cine_selected = new boolean[cine_elements.length];
        lugares_selected = new boolean[lugares_elements.length];
        aficiones_selected = new boolean[aficiones_elements.length];
        musica_selected = new boolean[musica_elements.length];

        /**
         * Obtenemos los valores del usuario sobre las listas.
         */

        Usuario user = AppMelsavo.getInstance().getUsuario();
        String texto_mostrar;

        // Each category sits in its own try block, so a null list or a non-numeric id only stops
        // that category. Flags set before the failure stay, but its text is not updated.
        try {
            Iterator<String> iter_fde = user.getListaFDEInterests().iterator();
            texto_mostrar = "";
            while (iter_fde.hasNext()) {
                String val_iterator = iter_fde.next();
                for (int i = 0; i < deporte_favorito_elements_int.length; i++) {
                    // Integer.valueOf gives an Integer that is unboxed for a numeric comparison,
                    // and it throws on text that is not a number. An id matching no entry is
                    // simply ignored.
                    if (deporte_favorito_elements_int[i] == Integer.valueOf(val_iterator)) {
                        deporte_favorito_selected[i] = true;
                        // Example: ids {3, 7} and stored list {"7"} set flag 1 and build "B, ",
                        // where B is label 1. A duplicate id in the list appends the label twice.
                        texto_mostrar = texto_mostrar + deporte_favorito_elements[i] + ", ";
                    }
                }
            }
            bdeportefav.setTextColor(Color.parseColor("#ff4200"));
            // Drops the trailing ", " left by the last label; an empty result stays empty.
            if (texto_mostrar.length() > 2)
                texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
            bdeportefav.setText(texto_mostrar);
        } catch (Exception e) {
        }

        /*
            PDE: Practica de un deporte
         */

        try {
            // The practised sport is single-choice in the dialog, but every matching id stored
            // here is flagged; the dialog later preselects the first one.
            Iterator<String> iter_pde = user.getListaPDEInterests().iterator();
            texto_mostrar = "";
            while (iter_pde.hasNext()) {
                String val_iterator = iter_pde.next();
                for (int i = 0; i < deporte_elements_int.length; i++) {
                    if (deporte_elements_int[i] == Integer.valueOf(val_iterator)) {
                        deporte_selected[i] = true;
                        texto_mostrar = texto_mostrar + deporte_elements[i] + ", ";
                    }
                }
            }
            bdeporte.setTextColor(Color.parseColor("#ff4200"));
            if (texto_mostrar.length() > 2)
                texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
            bdeporte.setText(texto_mostrar);
        } catch (Exception e) {
        }

        /*
            CIN: Peliculas-> 1-n
         */

        try {
            Iterator<String> iter_cin = user.getListaCINInterests().iterator();
            texto_mostrar = "";
            while (iter_cin.hasNext()) {
                String val_iterator = iter_cin.next();
                for (int i = 0; i < cine_elements_int.length; i++) {
                    if (cine_elements_int[i] == Integer.valueOf(val_iterator)) {
                        cine_selected[i] = true;
                        texto_mostrar = texto_mostrar + cine_elements[i] + ", ";
                    }
                }
            }
            bcine.setTextColor(Color.parseColor("#ff4200"));
            if (texto_mostrar.length() > 2)
                texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
            bcine.setText(texto_mostrar);
        } catch (Exception e) {
        }


        /*
            MUS: Musica-> 1-n
         */

        try {
            Iterator<String> iter_mus = user.getListaMUSInterests().iterator();
            texto_mostrar = "";
            while (iter_mus.hasNext()) {
                String val_iterator = iter_mus.next();
                for (int i = 0; i < musica_elements_int.length; i++) {
                    if (musica_elements_int[i] == Integer.valueOf(val_iterator)) {
                        musica_selected[i] = true;
                        texto_mostrar = texto_mostrar + musica_elements[i] + ", ";
                    }
                }
            }
            bmusica.setTextColor(Color.parseColor("#ff4200"));
            if (texto_mostrar.length() > 2)
                texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
            bmusica.setText(texto_mostrar);
        } catch (Exception e) {
        }

        /*
            LFR: Lugares frecuentados-> 1-n
         */

        try {
            Iterator<String> iter_lfr = user.getListaLFRInterests().iterator();
            texto_mostrar = "";
            while (iter_lfr.hasNext()) {
                String val_iterator = iter_lfr.next();
                for (int i = 0; i < lugares_elements_int.length; i++) {
                    if (lugares_elements_int[i] == Integer.valueOf(val_iterator)) {
                        lugares_selected[i] = true;
                        texto_mostrar = texto_mostrar + lugares_elements[i] + ", ";
                    }
                }
            }
            blugares.setTextColor(Color.parseColor("#ff4200"));
            if (texto_mostrar.length() > 2)
                texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
            blugares.setText(texto_mostrar);
        } catch (Exception e) {
        }
        /*
            AFI: Aficiones-> 1-n
         */

        try {
            Iterator<String> iter_afi = user.getListaAFIInterests().iterator();
            texto_mostrar = "";
            while (iter_afi.hasNext()) {
                String val_iterator = iter_afi.next();
                for (int i = 0; i < aficiones_elements_int.length; i++) {
                    if (aficiones_elements_int[i] == Integer.valueOf(val_iterator)) {
                        aficiones_selected[i] = true;
                        texto_mostrar = texto_mostrar + aficiones_elements[i] + ", ";
                    }
                }
            }
            baficiones.setTextColor(Color.parseColor("#ff4200"));
            if (texto_mostrar.length() > 2)
                texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
            baficiones.setText(texto_mostrar);
        } catch (Exception e) {
        }
    }

    /**
     * Opens a list dialog bound to the given selection array, which is edited in place; in
     * multiseleccion mode a cancel restores the flags it opened with. With multiseleccion the
     * choices are applied on OK; otherwise a tap applies the choice and closes the dialog at once.
     */
    public void showDialog(final CharSequence[] array_elementos, final boolean[] array_comprobacion, String titulo_dialogo, final boolean multiseleccion, final EditText boton_ref, final ImageView tic) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titulo_dialogo);
        // Only multiseleccion dialogs do anything on OK. In single-choice mode the tap handler
        // below has already applied the choice.
        builder.setPositiveButton("OK", (dialog, which) -> {
            int n_opciones;
            String texto_mostrar = "";
            for (n_opciones = 0; n_opciones < array_elementos.length; n_opciones++) {
                // Builds a comma-separated list of the checked labels in array order.
                if (array_comprobacion[n_opciones] && multiseleccion) {
                    texto_mostrar = texto_mostrar + array_elementos[n_opciones] + ", ";
                }
            }

            if (multiseleccion) {
                if (texto_mostrar.length() > 2)
                    texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
                // With nothing checked this clears the field's text; the field still turns orange
                // and the tick is hidden.
                boton_ref.setText(texto_mostrar);
                boton_ref.setTextColor(Color.parseColor("#ff4200"));
                boton_ref.setBackgroundResource(R.drawable.edit_naranja);
                tic.setVisibility(View.GONE);
                modificado = true;
            }
        });

        if (multiseleccion) {
            // para el multicheck
            final boolean[] copia = array_comprobacion.clone();
            // The dialog uses the same array for its initial check marks, so previously saved
            // choices appear ticked.
            builder.setMultiChoiceItems(array_elementos, array_comprobacion,
                    (dialog, which, isChecked) -> array_comprobacion[which] = isChecked);
            builder.setOnCancelListener(dialog -> System.arraycopy(copia, 0, array_comprobacion, 0, copia.length));

        } else {
            //Solo seleccionamos uno. Funcion similar al RadioButton
            builder.setSingleChoiceItems(array_elementos, getSelected(array_comprobacion), (dialog, which) -> {
                // Clears every flag first so that only the tapped entry is flagged, matching
                // single-choice behaviour.
                resetSeleccionados(array_comprobacion); // reseteamos el resto de seleccionados
                array_comprobacion[which] = true;
                n_deporte_selected = which;
                // Appending ", " and trimming it again leaves just the label, e.g. "X, " (length
                // 3) becomes "X".
                String texto_mostrar = array_elementos[which] + ", ";
                if (texto_mostrar.length() > 2)
                    texto_mostrar = texto_mostrar.substring(0, texto_mostrar.length() - 2);
                boton_ref.setText(texto_mostrar);
                boton_ref.setTextColor(Color.parseColor("#ff4200"));
                boton_ref.setBackgroundResource(R.drawable.edit_naranja);
                tic.setVisibility(View.GONE);
                modificado = true;
                // Closing here applies the choice immediately, without waiting for OK.
                dialog.dismiss();
            });
        }
        builder.show();
    }

    /**
     * Returns the index of the first true flag, or -1 if none is set or the array is empty.
     */
    public int getSelected(boolean[] afi_sel) {
        for (int i = 0; i < afi_sel.length; i++) {
            if (afi_sel[i])
                return i;
        }
        return -1;
    }

    public void resetSeleccionados(boolean[] afi_sel) {
        for (int i = 0; i < afi_sel.length; i++) {
            afi_sel[i] = false;
        }
    }

    /**
     * Counts the true flags; procesarValores uses the count to size each category's id array.
     */
    public int checkActivos(boolean[] aficiones_selected_param) {
        int counter = 0;
        for (int i = 0; i < aficiones_selected_param.length; i++) {
            if (aficiones_selected_param[i]) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Writes five category lists back into the user via Utiles.procesarArrayPerfil. The practised
     * sport is written separately inside procesarValores, which runs last.
     */
    public void guardarValores() {
        //Procedemos a actualizar los arrays de datos del usuario
        AppMelsavo.getInstance().getUsuario().setListaFDEInterests(Utiles.procesarArrayPerfil(deporte_favorito_elements_int, deporte_favorito_selected));
        AppMelsavo.getInstance().getUsuario().setListaCINInterests(Utiles.procesarArrayPerfil(cine_elements_int, cine_selected));
        AppMelsavo.getInstance().getUsuario().setListaMUSInterests(Utiles.procesarArrayPerfil(musica_elements_int, musica_selected));
        AppMelsavo.getInstance().getUsuario().setListaLFRInterests(Utiles.procesarArrayPerfil(lugares_elements_int, lugares_selected));
        AppMelsavo.getInstance().getUsuario().setListaAFIInterests(Utiles.procesarArrayPerfil(aficiones_elements_int, aficiones_selected));

        procesarValores();
    }

    /**
     * Sizes one int array per multi-choice category to its number of flags, then hands flags,
     * array and ids to Utiles.crearArrays. Its results feed Utiles.createEstructura, and the maps
     * go to PerfilManager.
     */
    public void procesarValores() {
        //Obtenemos los array de int separados para cada dato

        int[] fdeIntArray = new int[checkActivos(deporte_favorito_selected)];
        int[] cinIntArray = new int[checkActivos(cine_selected)];
        int[] musIntArray = new int[checkActivos(musica_selected)];
        int[] lfrIntArray = new int[checkActivos(lugares_selected)];
        int[] afiIntArray = new int[checkActivos(aficiones_selected)];

        int[] fdeIntArray_valores = Utiles.crearArrays(deporte_favorito_selected, fdeIntArray, deporte_favorito_elements_int);
        int[] cinIntArray_valores = Utiles.crearArrays(cine_selected, cinIntArray, cine_elements_int);
        int[] musIntArray_valores = Utiles.crearArrays(musica_selected, musIntArray, musica_elements_int);
        int[] lfrIntArray_valores = Utiles.crearArrays(lugares_selected, lfrIntArray, lugares_elements_int);
        int[] afiIntArray_valores = Utiles.crearArrays(aficiones_selected, afiIntArray, aficiones_elements_int);

        // If several flags were set, the last one wins. Example: flags {false, true, false} with
        // ids {4, 9, 12} give 9.
        for (int i = 0; i < deporte_selected.length; i++) {
            if (deporte_selected[i])
                id_deporte_valor = deporte_elements_int[i];
        }

        HashMap<Integer, String> hmapAFI = new HashMap<Integer, String>();
        hmapAFI = Utiles.createEstructura(afiIntArray_valores);

        HashMap<Integer, String> hmapMUS = new HashMap<Integer, String>();
        hmapMUS = Utiles.createEstructura(musIntArray_valores);

        HashMap<Integer, String> hmapCIN = new HashMap<Integer, String>();
        hmapCIN = Utiles.createEstructura(cinIntArray_valores);

        HashMap<Integer, String> hmapFDE = new HashMap<Integer, String>();
        hmapFDE = Utiles.createEstructura(fdeIntArray_valores);

        HashMap<Integer, String> hmapLFR = new HashMap<Integer, String>();
        hmapLFR = Utiles.createEstructura(lfrIntArray_valores);

        // Marks this page as modified before passing the five maps and the sport id.
        PerfilManager.getInstance().setP3Modificado(true);
        PerfilManager.getInstance().setP3(hmapAFI, hmapMUS, hmapCIN, hmapFDE, hmapLFR, id_deporte_valor);

        // El deporte practicado se guarda como lista de un solo elemento
        LinkedList<String> interests = new LinkedList<String>();
        // Stored as a one-element string list, e.g. "9". If no sport was ever flagged it holds the
        // field's starting value, "0".
        interests.add(id_deporte_valor + "");
        AppMelsavo.getInstance().getUsuario().setListaPDEInterests(interests);
    }

    /**
     * Views are matched by reference. Each field opens the dialog with its own label and flag
     * arrays and its own tick image; only the practised sport (bdeporte) uses single-choice mode.
     */
    @Override
    public void onClick(View v) {
        if (v == continuar) {
            procesarValores();
        } else if (v == bdeportefav) {
            String titulo = getResources().getString(R.string.deportefav);
            showDialog(deporte_favorito_elements, deporte_favorito_selected, titulo, true, bdeportefav, t6);
        } else if (v == bdeporte) {
            String titulo = getResources().getString(R.string.deportepractica);
            showDialog(deporte_elements, deporte_selected, titulo, false, bdeporte, t5);
        } else if (v == baficiones) {
            String titulo = getResources().getString(R.string.aficiones);
            showDialog(aficiones_elements, aficiones_selected, titulo, true, baficiones, t2);
        } else if (v == bmusica) {
            String titulo = getResources().getString(R.string.musica);
            showDialog(musica_elements, musica_selected, titulo, true, bmusica, t3);
        } else if (v == bcine) {
            String titulo = getResources().getString(R.string.cine);
            showDialog(cine_elements, cine_selected, titulo, true, bcine, t4);
        } else if (v == blugares) {
            String titulo = getResources().getString(R.string.lugares_frecuentes);
            showDialog(lugares_elements, lugares_selected, titulo, true, blugares, t1);
        }
    }

    /**
     * On error, shows the server message as an error toast and leaves modificado and the user's
     * lists untouched. On success, clears the flag before saving the values.
     */
    @Override
    public void result(Mresponse mResponse) {
        if (mResponse.hasError()) {
            String mensaje_error = mResponse.getErrorMessage();

            ToastServiceModel errorToastServiceModel = getErrorToastServiceModel();
            Utiles.showInformativeMessage(mensaje_error, errorToastServiceModel);
        } else {
            modificado = false;
            guardarValores();
        }

    }


    /**
     * requireActivity throws IllegalStateException if the fragment is not attached, so this must
     * only run while it is attached. The model is marked as an error so the toast is styled as
     * one.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(requireActivity().getApplicationContext(), getLayoutInflater(), (ViewGroup) requireActivity().findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
