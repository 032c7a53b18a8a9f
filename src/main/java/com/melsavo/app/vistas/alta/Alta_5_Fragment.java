/*
 * Lets the user choose profile attributes in fifteen categories, each backed by a label array and
 * an id array loaded from resources, a flags array, and a text field that shows the chosen labels.
 * loadValores sets the flags from the current user's stored id strings and fills the fields.
 * Tapping a field opens a dialog that edits the flags and the field text and sets the static
 * modificado flag. Languages use a multi-choice dialog and every other category a single-choice
 * one. On a response without error, result calls guardarValores, which writes the flags back to
 * the user and then hands the ids to PerfilManager through procesarValores. loadValores must run
 * before any dialog or save, because every later method indexes the arrays it creates.
 */
package com.melsavo.app.vistas.alta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.LinkedList;

/**
 * Handles clicks for the continue button and all fifteen fields, and receives service responses
 * through result as an MDelegate.
 */
public class Alta_5_Fragment extends Fragment implements android.view.View.OnClickListener, MDelegate {

	/**
	 * Ids per category, loaded in loadValores; index i matches index i of the label and flag
	 * arrays of the same category.
	 */
	private int[] altura_elements_int;
	private int[] peso_elements_int;
	private int[] fisica_elements_int;
	private int[] apariencia_elements_int;
	private int[] sexo_elements_int;
	private int[] etnico_elements_int;
	private int[] idiomas_elements_int;
	private int[] religion_elements_int;
	private int[] practicante_elements_int;
	private int[] estudios_elements_int;
	private int[] profesional_elements_int;
	private int[] pareja_elements_int;
	private int[] hijos_elements_int;
	private int[] fumador_elements_int;
	private int[] bebedor_elements_int;

	/**
	 * Display labels per category, shown in the dialogs and joined with ", " into the fields.
	 */
	private CharSequence[] altura_elements;
	private CharSequence[] peso_elements;
	private CharSequence[] fisica_elements;
	private CharSequence[] apariencia_elements;
	private CharSequence[] sexo_elements;
	private CharSequence[] etnico_elements;
	private CharSequence[] idiomas_elements;
	private CharSequence[] religion_elements;
	private CharSequence[] practicante_elements;
	private CharSequence[] estudios_elements;
	private CharSequence[] profesional_elements;
	private CharSequence[] pareja_elements;
	private CharSequence[] hijos_elements;
	private CharSequence[] fumador_elements;
	private CharSequence[] bebedor_elements;

	/**
	 * Selection flags per category, created all false in loadValores with the label array's
	 * length; a true entry marks the id at the same index as chosen.
	 */
	private boolean[] altura_selected;
	private boolean[] peso_selected;
	private boolean[] fisica_selected;
	private boolean[] apariencia_selected;
	private boolean[] sexo_selected;
	private boolean[] etnico_selected;
	private boolean[] idiomas_selected;
	private boolean[] religion_selected;
	private boolean[] practicante_selected;
	private boolean[] estudios_selected;
	private boolean[] profesional_selected;
	private boolean[] pareja_selected;
	private boolean[] hijos_selected;
	private boolean[] fumador_selected;
	private boolean[] bebedor_selected;

	/**
	 * Passed as the last argument of showDialog; they keep the -1 they start with.
	 */
	private int n_altura_selected = -1;
	private int n_peso_selected = -1;
	private int n_fisica_selected = -1;
	private int n_apariencia_selected = -1;
	private int n_sexo_selected = -1;
	private int n_etnico_selected = -1;
	private int n_idiomas_selected = -1;
	private int n_religion_selected = -1;
	private int n_practicante_selected = -1;
	private int n_estudios_selected = -1;
	private int n_profesional_selected = -1;
	private int n_pareja_selected = -1;
	private int n_hijos_selected = -1;
	private int n_fumador_selected = -1;
	private int n_bebedor_selected = -1;


	/**
	 * Each image is paired with one field in onClick and hidden by showDialog once a value for
	 * that field is picked.
	 */
	private ImageView t1;
	private ImageView t2;
	private ImageView t3;
	private ImageView t4;
	private ImageView t5;
	private ImageView t6;
	private ImageView t7;
	private ImageView t8;
	private ImageView t9;
	private ImageView t10;
	private ImageView t11;
	private ImageView t12;
	private ImageView t13;
	private ImageView t14;
	private ImageView t15;

	/**
	 * Fields that display the chosen labels; clicking one opens its category's dialog.
	 */
	private EditText baltura;
	private EditText bpeso;
	private EditText bfisica;
	private EditText bapariencia;
	private EditText bsexo;
	private EditText betnico;
	private EditText bidiomas;
	private EditText breligion;
	private EditText bpracticante;
	private EditText bestudios;
	private EditText bprofesional;
	private EditText bpareja;
	private EditText bhijos;
	private EditText bfumador;
	private EditText bbebedor;

	/**
	 * Static, so one flag is shared by every instance: any pick in a dialog sets it and a
	 * successful result clears it.
	 */
	private static boolean modificado;
	
	private Title title;
	private Context contexto;
	
	View view;
	private Button continuar;

	/**
	 * Create a new instance of Alta_5_Fragment, providing the page number
	 * as an argument.
	 */
	public static Alta_5_Fragment newInstance(int num) {
		Alta_5_Fragment f = new Alta_5_Fragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("page", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them;
	 * newInstance builds on it.
	 */
	public Alta_5_Fragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_alta_5, container, false);
		// The container's context is kept in contexto.
		contexto = container.getContext();

		continuar = view.findViewById(R.id.continuar);
		// The continue button starts hidden, though it still gets this fragment as its click
		// listener below.
		continuar.setVisibility(View.GONE);

		t1 = view.findViewById(R.id.t1);
		t2 = view.findViewById(R.id.t2);
		t3 = view.findViewById(R.id.t3);
		t4 = view.findViewById(R.id.t4);
		t5 = view.findViewById(R.id.t5);
		t6 = view.findViewById(R.id.t6);
		t7 = view.findViewById(R.id.t7);
		t8 = view.findViewById(R.id.t8);
		t9 = view.findViewById(R.id.t9);
		t10 = view.findViewById(R.id.t10);
		t11 = view.findViewById(R.id.t11);
		t12 = view.findViewById(R.id.t12);
		t13 = view.findViewById(R.id.t13);
		t14 = view.findViewById(R.id.t14);
		t15 = view.findViewById(R.id.t15);

		baltura = view.findViewById(R.id.baltura);
		bpeso = view.findViewById(R.id.bpeso);
		bfisica = view.findViewById(R.id.bfisica);
		bapariencia = view.findViewById(R.id.bapariencia);
		bsexo = view.findViewById(R.id.bsexo);
		betnico = view.findViewById(R.id.betnico);
		bidiomas = view.findViewById(R.id.bidiomas);
		breligion = view.findViewById(R.id.breligion);
		bpracticante = view.findViewById(R.id.bpracticante);
		bestudios = view.findViewById(R.id.bestudios);
		bprofesional = view.findViewById(R.id.bprofesional);
		bpareja = view.findViewById(R.id.bpareja);
		bhijos = view.findViewById(R.id.bhijos);
		bfumador = view.findViewById(R.id.bfumador);
		bbebedor = view.findViewById(R.id.bbebedor);

		// Every field and the button share this fragment's onClick, which tells them apart by
		// identity.
		continuar.setOnClickListener(this);

		bpeso.setOnClickListener(this);
		bfisica.setOnClickListener(this);
		bapariencia.setOnClickListener(this);
		bsexo.setOnClickListener(this);
		betnico.setOnClickListener(this);
		bidiomas.setOnClickListener(this);
		breligion.setOnClickListener(this);
		bpracticante.setOnClickListener(this);
		bestudios.setOnClickListener(this);
		bprofesional.setOnClickListener(this);
		bpareja.setOnClickListener(this);
		bhijos.setOnClickListener(this);
		bfumador.setOnClickListener(this);
		bbebedor.setOnClickListener(this);

		baltura.setOnClickListener(this);

		// Runs after every field is found, because loadValores writes text into them.
		loadValores();

		return view;
	}

	public void almacenar(int t, int x){
	}

	/**
	 * The assignment goes through this but sets the static field, so it changes the flag for all
	 * instances.
	 */
	public void setModificacion(boolean b){
		this.modificado = b;
	}

	public boolean isModificado(){
		return modificado;
	}


	public void loadValores(){

		// Label arrays; each must line up with the id array of the same category loaded just
		// below.
		altura_elements = getResources().getStringArray(R.array.tipo_altura);
		peso_elements = getResources().getStringArray(R.array.tipo_peso);
		fisica_elements = getResources().getStringArray(R.array.tipo_constitucion);
		apariencia_elements = getResources().getStringArray(R.array.tipo_apariencia);
		sexo_elements = getResources().getStringArray(R.array.tipo_orientacion);
		etnico_elements = getResources().getStringArray(R.array.tipo_origen_etnico);
		idiomas_elements = getResources().getStringArray(R.array.tipo_idioma);
		religion_elements = getResources().getStringArray(R.array.tipo_religion);
		practicante_elements = getResources().getStringArray(R.array.tipo_practicante);
		estudios_elements = getResources().getStringArray(R.array.tipo_nivel_estudios);
		profesional_elements = getResources().getStringArray(R.array.tipo_area_profesional);
		pareja_elements = getResources().getStringArray(R.array.tipo_pareja);
		hijos_elements = getResources().getStringArray(R.array.tipo_hijos);
		fumador_elements = getResources().getStringArray(R.array.tipo_fumador);
		bebedor_elements = getResources().getStringArray(R.array.tipo_bebedor);

		// If an id array is longer than its label array, matching an id past the label array's end
		// throws, and the surrounding catch swallows it.
		altura_elements_int = getResources().getIntArray(R.array.tipo_altura_id);
		peso_elements_int = getResources().getIntArray(R.array.tipo_peso_id);
		fisica_elements_int = getResources().getIntArray(R.array.tipo_constitucion_id);
		apariencia_elements_int = getResources().getIntArray(R.array.tipo_apariencia_id);
		sexo_elements_int = getResources().getIntArray(R.array.tipo_orientacion_id);
		etnico_elements_int = getResources().getIntArray(R.array.tipo_origen_etnico_id);
		idiomas_elements_int = getResources().getIntArray(R.array.tipo_idioma_id);
		religion_elements_int = getResources().getIntArray(R.array.tipo_religion_id);
		practicante_elements_int = getResources().getIntArray(R.array.tipo_practicante_id);
		estudios_elements_int = getResources().getIntArray(R.array.tipo_nivel_estudios_id);
		profesional_elements_int = getResources().getIntArray(R.array.tipo_area_profesional_id);
		pareja_elements_int = getResources().getIntArray(R.array.tipo_pareja_id);
		hijos_elements_int = getResources().getIntArray(R.array.tipo_hijos_id);
		fumador_elements_int = getResources().getIntArray(R.array.tipo_fumador_id);
		bebedor_elements_int = getResources().getIntArray(R.array.tipo_bebedor_id);

		// Flags are sized from the labels and start all false, so a category with no stored ids
		// shows nothing selected.
		altura_selected = new boolean[altura_elements.length];
		peso_selected = new boolean[peso_elements.length];
		fisica_selected = new boolean[fisica_elements.length];
		apariencia_selected = new boolean[apariencia_elements.length];
		sexo_selected = new boolean[sexo_elements.length];
		etnico_selected = new boolean[etnico_elements.length];
		idiomas_selected = new boolean[idiomas_elements.length];
		religion_selected = new boolean[religion_elements.length];
		practicante_selected = new boolean[practicante_elements.length];
		estudios_selected = new boolean[estudios_elements.length];
		profesional_selected = new boolean[profesional_elements.length];
		pareja_selected = new boolean[pareja_elements.length];
		hijos_selected = new boolean[hijos_elements.length];
		fumador_selected = new boolean[fumador_elements.length];
		bebedor_selected = new boolean[bebedor_elements.length];

		// The stored selections come from the user held by the AppMelsavo singleton.
		Usuario u = AppMelsavo.getInstance().getUsuario();

		// Height repeats preCargarValores inline; any exception, such as a null list or a
		// non-numeric id, is swallowed and leaves the field text unchanged.
		try{
			String cadena = "";
			for(String s: u.getListaALTDescription()){
				for(int i=0; i<altura_elements_int.length; i++){
					// The Integer from valueOf is unboxed, so this compares numeric values rather
					// than references.
					if(altura_elements_int[i]==Integer.valueOf(s)){
						altura_selected[i] = true;
						cadena += (altura_elements[i] + ", ");
					}
				}
			}
			// Removes the trailing ", " left by the last label; an empty string (no matches) is
			// left as is.
			if(cadena.length()>2){
				cadena = cadena.substring(0,cadena.length()-2);
			}
			baltura.setText(cadena);
			baltura.setTextColor(Color.parseColor("#ff4200"));
		}catch(Exception e){}


		// The other fourteen categories go through preCargarValores with their own lists, flags,
		// labels, ids and field.
		preCargarValores(u.getListaPESDescription(),
				peso_selected,
				peso_elements,
				peso_elements_int,
				bpeso);

		preCargarValores(u.getListaCONDescription(),
				fisica_selected,
				fisica_elements,
				fisica_elements_int,
				bfisica);

		preCargarValores(u.getListaAPADescription(),
				apariencia_selected,
				apariencia_elements,
				apariencia_elements_int,
				bapariencia);

		preCargarValores(u.getListaOSXDescription(),
				sexo_selected,
				sexo_elements,
				sexo_elements_int,
				bsexo);

		preCargarValores(u.getListaORIDescription(),
				etnico_selected,
				etnico_elements,
				etnico_elements_int,
				betnico);

		preCargarValores(u.getListaIDIDescription(),
				idiomas_selected,
				idiomas_elements,
				idiomas_elements_int,
				bidiomas);

		preCargarValores(u.getListaREGDescription(),
				religion_selected,
				religion_elements,
				religion_elements_int,
				breligion);

		preCargarValores(u.getListaPRADescription(),
				practicante_selected,
				practicante_elements,
				practicante_elements_int,
				bpracticante);

		preCargarValores(u.getListaESTDescription(),
				estudios_selected,
				estudios_elements,
				estudios_elements_int,
				bestudios);

		preCargarValores(u.getListaTRADescription(),
				profesional_selected,
				profesional_elements,
				profesional_elements_int,
				bprofesional);

		preCargarValores(u.getListaPARDescription(),
				pareja_selected,
				pareja_elements,
				pareja_elements_int,
				bpareja);

		preCargarValores(u.getListaHIJDescription(),
				hijos_selected,
				hijos_elements,
				hijos_elements_int,
				bhijos);

		preCargarValores(u.getListaFUMDescription(),
				fumador_selected,
				fumador_elements,
				fumador_elements_int,
				bfumador);

		preCargarValores(u.getListaBEBDescription(),
				bebedor_selected,
				bebedor_elements,
				bebedor_elements_int,
				bbebedor);
	}



	/**
	 * Marks each stored id's position in array_selected and writes the matching labels, joined
	 * with ", ", to bajax. Example: ls ["3","7"], ids [1,3,5,7], labels [A,B,C,D] sets flags 1 and
	 * 3 and shows "B, D". A stored id that repeats sets its flag once but adds its label twice. A
	 * null list or non-numeric entry throws, caught below: flags already set stay set and the
	 * field keeps its old text.
	 */
	public void preCargarValores(LinkedList<String> ls, boolean[] array_selected, CharSequence[] array_elements, int[] array_int, EditText bajax){

		try{
			String cadena = "";
			for(String s: ls){
				for(int i=0; i<array_int.length; i++){
					// Integer.valueOf throws NumberFormatException for a non-numeric string, which
					// ends the whole category at the catch.
					if(array_int[i]==Integer.valueOf(s)){
						array_selected[i] = true;
						cadena += array_elements[i] + ", ";
					}
				}
			}
			// Strips the final ", "; with no matches cadena stays empty and the field is cleared.
			if(cadena.length()>2){
				cadena = cadena.substring(0,cadena.length()-2);
			}
			// Reached only if every entry parsed, so the orange text color marks a category that
			// loaded fully.
			bajax.setText(cadena);
			bajax.setTextColor(Color.parseColor("#ff4200"));
		}catch(Exception e){}

	}


	/**
	 * Opens a picker for one category. In single mode the checked flags passed in are edited in
	 * place. In multi mode a copy is edited and written back on OK. In multi mode the field updates only
	 * when OK is pressed. In single mode the field updates as soon as an item is tapped. x is
	 * accepted but not read here.
	 */
	public void showDialog(final CharSequence[] t, final boolean[] array, final String tipo, final boolean multi, final EditText bajax, final ImageView bimage, final int x){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The copy is taken in both modes but is only read and written in multi mode.
		final boolean[] pendiente = array.clone();
		builder.setTitle(tipo);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(multi){
					// Writes every toggle made in the dialog back into the caller's flags at once;
					// leaving without OK skips this, so the flags stay as they were.
					System.arraycopy(pendiente, 0, array, 0, array.length);
				}
				String cadena = "";

				for(int i=0; i<t.length; i++){
					// In single mode cadena stays empty, because that mode updates the field when
					// an item is tapped.
					if(array[i] && multi){
						cadena += t[i] + ", ";
					}
				}

				// In single mode OK changes nothing: no flags, no text, and modificado is not set.
				if(multi){
					if(cadena.length()>2){
						cadena = cadena.substring(0,cadena.length()-2);
					}
					bajax.setText(cadena);
					bajax.setTextColor(Color.parseColor("#ff4200"));
					bajax.setBackgroundResource(R.drawable.edit_naranja);
					bimage.setVisibility(View.GONE);
					modificado=true;
				}

			}
		});

		if(multi){
			// The dialog starts from a copy of the current flags and records each toggle in that
			// copy, which is written back only when OK is pressed.
			builder.setMultiChoiceItems(t, pendiente, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					pendiente[which] = isChecked;
				}
			});
		}else{

			// getSelected returns -1 when nothing is flagged, which the single-choice list takes
			// as no preselected item; only the first true flag is preselected.
			builder.setSingleChoiceItems(t, getSelected(array), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing first keeps at most one flag true, even if loading had set several.
					resetSeleccionados(array);
					array[which] = true;
					// The ", " appended here is removed just below for a non-empty label, so the
					// field shows only that label, e.g. "B".
					String cadena = t[which] + ", ";

					if(cadena.length()>2){
						cadena = cadena.substring(0,cadena.length()-2);
					}
					bajax.setText(cadena);
					bajax.setTextColor(Color.parseColor("#ff4200"));
					bajax.setBackgroundResource(R.drawable.edit_naranja);
					bimage.setVisibility(View.GONE);
					modificado=true;
					// Closing on tap makes a pick final without pressing OK.
					dialog.dismiss();
				}
			});
		}

		builder.show();

	}

	/**
	 * Index of the first true flag, or -1 for an empty or all-false array. Example: [F,T,T] gives
	 * 1.
	 */
	public int getSelected(boolean[] array){
		int result = -1;
		for(int i=0; i<array.length; i++){
			if(array[i]){
				result = i;
				break;
			}
		}
		return result;
	}

	public void resetSeleccionados(boolean [] array){
		for(int i=0; i<array.length; i++){
			array[i] = false;
		}
	}

	/**
	 * Counts the true flags; procesarValores uses it to size the array crearArrays fills.
	 */
	public int checkActivos(boolean[] array){

		int sw = 0;
		for(int i=0; i<array.length; i++){
			if(array[i]){
				sw++;
			}
		}
		return sw;
	}

	/**
	 * Copies, in order, the ids at flagged positions of array into array2 and returns array2.
	 * array2 must be at least as long as the count of true flags, or the write throws. Example:
	 * flags [F,T,F,T], ids [10,20,30,40] gives [20,40].
	 */
	public int[] crearArrays(boolean[] array, int[] array2, int[] array3){
		int sw = 0;
		for(int i=0; i<array.length; i++){
			if(array[i]){
				array2[sw] = array3[i];
				sw++;
			}
		}
		return array2;
	}

	/**
	 * Stores each category's ids and flags back on the user through Utiles.procesarArrayPerfil,
	 * then passes the same selections to PerfilManager.
	 */
	public void guardarValores(){

		AppMelsavo.getInstance().getUsuario().setListaALTDescription(Utiles.procesarArrayPerfil(
				altura_elements_int,
				altura_selected));

		AppMelsavo.getInstance().getUsuario().setListaPESDescription(Utiles.procesarArrayPerfil(
				peso_elements_int,
				peso_selected));

		AppMelsavo.getInstance().getUsuario().setListaCONDescription(Utiles.procesarArrayPerfil(
				fisica_elements_int,
				fisica_selected));

		AppMelsavo.getInstance().getUsuario().setListaAPADescription(Utiles.procesarArrayPerfil(
				apariencia_elements_int,
				apariencia_selected));

		AppMelsavo.getInstance().getUsuario().setListaOSXDescription(Utiles.procesarArrayPerfil(
				sexo_elements_int,
				sexo_selected));

		AppMelsavo.getInstance().getUsuario().setListaORIDescription(Utiles.procesarArrayPerfil(
				etnico_elements_int,
				etnico_selected));

		AppMelsavo.getInstance().getUsuario().setListaREGDescription(Utiles.procesarArrayPerfil(
				religion_elements_int,
				religion_selected));

		AppMelsavo.getInstance().getUsuario().setListaPRADescription(Utiles.procesarArrayPerfil(
				practicante_elements_int,
				practicante_selected));
		AppMelsavo.getInstance().getUsuario().setListaESTDescription(Utiles.procesarArrayPerfil(
				estudios_elements_int,
				estudios_selected));

		AppMelsavo.getInstance().getUsuario().setListaTRADescription(Utiles.procesarArrayPerfil(
				profesional_elements_int,
				profesional_selected));

		AppMelsavo.getInstance().getUsuario().setListaPARDescription(Utiles.procesarArrayPerfil(
				pareja_elements_int,
				pareja_selected));

		AppMelsavo.getInstance().getUsuario().setListaHIJDescription(Utiles.procesarArrayPerfil(
				hijos_elements_int,
				hijos_selected));

		AppMelsavo.getInstance().getUsuario().setListaFUMDescription(Utiles.procesarArrayPerfil(
				fumador_elements_int,
				fumador_selected));

		AppMelsavo.getInstance().getUsuario().setListaBEBDescription(Utiles.procesarArrayPerfil(
				bebedor_elements_int,
				bebedor_selected));

		AppMelsavo.getInstance().getUsuario().setListaIDIDescription(Utiles.procesarArrayPerfil(
				idiomas_elements_int,
				idiomas_selected));

		// Runs after the user is updated, so both the user and PerfilManager get the same flags.
		procesarValores();
	}


	/**
	 * Turns the flags into the values PerfilManager.setP5 takes: the ids of every selected
	 * language, and one id string for each other category.
	 */
	public void procesarValores(){

		int total1 = checkActivos(idiomas_selected);
		int[] idiomas_selected_int = new int[total1];
		// Sized by checkActivos, so crearArrays fills it exactly; no languages gives an empty
		// array.
		idiomas_selected_int = crearArrays(idiomas_selected, idiomas_selected_int, idiomas_elements_int);


		// Each single-choice category yields only its first flagged id, or "" when none is
		// flagged.
		String cadena_altura_selected = crearValor(altura_selected,altura_elements_int);
		String cadena_peso_selected = crearValor(peso_selected,peso_elements_int);
		String cadena_fisica_selected = crearValor(fisica_selected,fisica_elements_int);
		String cadena_apariencia_selected = crearValor(apariencia_selected,apariencia_elements_int);
		String cadena_sexo_selected = crearValor(sexo_selected,sexo_elements_int);
		String cadena_etnico_selected = crearValor(etnico_selected,etnico_elements_int);
		String cadena_religion_selected = crearValor(religion_selected,religion_elements_int);
		String cadena_practicante_selected = crearValor(practicante_selected,practicante_elements_int);
		String cadena_estudios_selected = crearValor(estudios_selected,estudios_elements_int);
		String cadena_profesional_selected = crearValor(profesional_selected,profesional_elements_int);
		String cadena_pareja_selected = crearValor(pareja_selected,pareja_elements_int);
		String cadena_hijos_selected = crearValor(hijos_selected,hijos_elements_int);
		String cadena_fumador_selected = crearValor(fumador_selected,fumador_elements_int);
		String cadena_bebedor_selected = crearValor(bebedor_selected,bebedor_elements_int);

		// Languages are keyed by position in the selection, not by id.
		HashMap<Integer, String> lista_idiomas = createEstructura(idiomas_selected_int);

		// The modified mark is set before the values are stored, every time this runs.
		PerfilManager.getInstance().setP5Modificado(true);
		PerfilManager.getInstance().setP5(  cadena_altura_selected,
				cadena_peso_selected,
				cadena_fisica_selected,
				cadena_apariencia_selected,
				cadena_sexo_selected,
				cadena_etnico_selected,
				cadena_religion_selected,
				cadena_practicante_selected,
				cadena_estudios_selected,
				cadena_profesional_selected,
				cadena_pareja_selected,
				cadena_hijos_selected,
				cadena_fumador_selected,
				cadena_bebedor_selected,
				lista_idiomas);
	}

	/**
	 * Returns the id at the first true flag as a string, or "" if none is true. Example: flags
	 * [F,T,T], ids [5,8,9] gives "8", dropping 9.
	 */
	public String crearValor(boolean[] array1, int[] array2){

		String cadena="";
		for(int i=0; i<array1.length; i++){
			if(array1[i]){
				cadena += array2[i];
				break;
			}
		}
		return cadena;
	}

	/**
	 * Maps positions 0 to n-1 to the ids as strings. Example: [20,40] gives {0:"20", 1:"40"}; an
	 * empty array gives an empty map.
	 */
	public HashMap<Integer, String> createEstructura(int[] array2){

		HashMap<Integer, String> lista = new HashMap<Integer, String>();
		for(int i=0; i<array2.length; i++){
			lista.put(i, ""+array2[i]);
		}
		return lista;
	}


	/**
	 * Picks the dialog for the clicked view by identity; the continue button instead pushes the
	 * current flags to PerfilManager without touching the user.
	 */
	@Override
	public void onClick(View v) {

		if(v == continuar){
			procesarValores();
		}else if(v == baltura){
			showDialog(altura_elements,altura_selected,getResources().getString(R.string.altura),false,baltura, t1, n_altura_selected);
		}else if(v == bpeso){
			showDialog(peso_elements,peso_selected,getResources().getString(R.string.peso),false,bpeso, t2, n_peso_selected);
		}else if(v == bfisica){
			showDialog(fisica_elements,fisica_selected,getResources().getString(R.string.fisica),false,bfisica, t3, n_fisica_selected);
		}else if(v == bapariencia){
			showDialog(apariencia_elements,apariencia_selected,getResources().getString(R.string.apariencia),false,bapariencia, t4, n_apariencia_selected);
		}else if(v == bsexo){
			showDialog(sexo_elements,sexo_selected,getResources().getString(R.string.sexo),false,bsexo, t5, n_sexo_selected);
		}else if(v == betnico){
			showDialog(etnico_elements,etnico_selected,getResources().getString(R.string.etnico),false,betnico, t6, n_etnico_selected);
		}else if(v == bidiomas){
			// Languages are the only category opened in multi-choice mode, so their flags can hold
			// several true entries.
			showDialog(idiomas_elements,idiomas_selected,getResources().getString(R.string.idiomas),true,bidiomas, t7, n_idiomas_selected);
		}else if(v == breligion){
			showDialog(religion_elements,religion_selected,getResources().getString(R.string.religion),false,breligion, t8, n_religion_selected);
		}else if(v == bestudios){
			showDialog(estudios_elements,estudios_selected,getResources().getString(R.string.estudios),false,bestudios, t9, n_estudios_selected);
		}else if(v == bpracticante){
			showDialog(practicante_elements,practicante_selected,getResources().getString(R.string.practicante),false,bpracticante, t10, n_practicante_selected);
		}else if(v == bprofesional){
			showDialog(profesional_elements,profesional_selected,getResources().getString(R.string.profesional),false,bprofesional, t11, n_profesional_selected);
		}else if(v == bpareja){
			showDialog(pareja_elements,pareja_selected,getResources().getString(R.string.pareja),false,bpareja, t12, n_pareja_selected);
		}else if(v == bhijos){
			showDialog(hijos_elements,hijos_selected,getResources().getString(R.string.hijos),false,bhijos, t13, n_hijos_selected);
		}else if(v == bfumador){
			showDialog(fumador_elements,fumador_selected,getResources().getString(R.string.fumador),false,bfumador, t14, n_fumador_selected);
		}else if(v == bbebedor){
			showDialog(bebedor_elements,bebedor_selected,getResources().getString(R.string.bebedor),false,bbebedor, t15, n_bebedor_selected);
		}
	}

	/**
	 * On error, shows the service's message in an error toast, leaving the flags, user and
	 * modificado as they were. On success, saves the selections and clears modificado.
	 */
	@Override
	public void result(Mresponse response) {
		ToastServiceModel toast;

		if (response.hasError()) {
			toast = getErrorToastServiceModel();
			Utiles.showInformativeMessage(response.getErrorMessage(), toast);
		}else{
			// guardarValores also runs procesarValores, so PerfilManager is updated here too.
			guardarValores();
			modificado=false;
		}

	}

	/**
	 * Builds a toast from the application context, this fragment's inflater and the activity's
	 * toast_layout_root view, and marks it as an error. requireActivity throws
	 * IllegalStateException if the fragment is no longer attached.
	 */
	private ToastServiceModel getErrorToastServiceModel() {

		ToastServiceModel toast;

		toast = new ToastServiceModel(
				requireActivity().getApplicationContext(),
				getLayoutInflater(),
				(ViewGroup) requireActivity().findViewById(R.id.toast_layout_root));
		toast.setIsErrorMessage(true);

		return toast;
	}
}
