/*
 * Sends a contact message: the user picks a topic from a single-choice dialog and types a message,
 * and the send icon in the custom action bar calls enviar. enviar checks both inputs, adds the
 * alias and email of AppMelsavo's current user when getUsuario is non-null, and passes the map to
 * MRoute.call_contactar with this activity as the MDelegate. result then shows the error, or shows
 * a success toast followed by finish.
 */
package com.melsavo.app.vistas.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.TitleGris;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.HashMap;
import java.util.Map;

public class ContactarSiActivity extends MyActivityFragment implements View.OnClickListener, MDelegate, View.OnKeyListener {
	private Context contexto;
	private CharSequence[] elements;
	private int[] tipo_elements_int;
	private LinearLayout lusuario;
	private LinearLayout lusuariono;
	private TextView mensaje;
	private ImageView enviar;
	private boolean[] tipo_selected;
	private TitleGris titulo;
	/**
	 * Holds -1 until a topic is chosen in the dialog, then the index of that topic in elements.
	 */
	private int n_tipo_selected = -1;
	private TextView tema;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_contactar_si);
       contexto=this;
       createActionBar();
       mensaje=(TextView)findViewById(R.id.texto);
       // The watcher writes to the enviar icon, which createActionBar has already assigned above.
       mensaje.addTextChangedListener(tcontador);
       tema=(TextView)findViewById(R.id.tema);
       elements = getResources().getStringArray(R.array.tipo_contactar);
       tipo_elements_int = getResources().getIntArray(R.array.tipo_contactar_id);
       // Parallel to elements: one flag per topic, all false at start.
       tipo_selected = new boolean[elements.length];
       tema.setOnClickListener(this);
	}
	public void createActionBar(){
		getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
		TextView tv=(TextView)mCustomView.findViewById(R.id.titulo);
		tv.setText(getResources().getString(R.string.contactar));
		RelativeLayout rl=(RelativeLayout)mCustomView.findViewById(R.id.loptions);
		rl.setVisibility(View.GONE);
		LinearLayout up=(LinearLayout)mCustomView.findViewById(R.id.latras);
		up.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		ABSpinner tl=(ABSpinner)mCustomView.findViewById(R.id.spinner1);
		tl.setVisibility(View.GONE);
		enviar=(ImageView)mCustomView.findViewById(R.id.enviar);
		enviar.setVisibility(View.VISIBLE); 
		// Unlike the no-account screen, all validation happens inside enviar.
		enviar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				enviar();				
			}			
		});
		getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);		
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction()!=KeyEvent.ACTION_DOWN){
			if(mensaje.getText().toString().length()>0){
	        	enviar.setImageResource(R.drawable.addlistaactiva);
	        }else{
	        	enviar.setImageResource(R.drawable.addlista);
	        }
		 }
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(v==tema){
			showDialog(elements,tipo_selected,getResources().getString(R.string.selecciona),false,tema,n_tipo_selected);
		}
	}
	
	public void enviar(){
		String topic=tema.getText().toString();
		String message=mensaje.getText().toString();
		// Both inputs missing gives the generic message; otherwise the topic is checked before the
		// message, so a missing topic is reported first.
		if(n_tipo_selected<0&&message.isEmpty()){
			Utiles.showInformativeMessage(getResources().getString(R.string.rellenartodoscampos),getErrorToastServiceModel());
		}else if(n_tipo_selected<0){
			Utiles.showInformativeMessage(getResources().getString(R.string.debe_seleccionar_tema),getErrorToastServiceModel());
		}else if(message.isEmpty()){
			Utiles.showInformativeMessage(getResources().getString(R.string.mensajevacio),getErrorToastServiceModel());
		}else{
			Map <String,Object> params=new HashMap<String,Object>();
			// form is sent as 5, together with the topic label rather than its index.
			params.put("form",5);
			params.put("topic",topic);
			// Without a current user, the map holds only form, topic and message; the alias and
			// email come from the stored user, not from anything typed on this screen.
			if(AppMelsavo.getInstance().getUsuario()!=null){
				params.put("alias",AppMelsavo.getInstance().getUsuario().getAlias());
				params.put("email",AppMelsavo.getInstance().getUsuario().getEmail());		
			}
			params.put("message",message);
			MRoute.call_contactar(ContactarSiActivity.this, params);
		}
	}

	/**
	 * An error keeps the screen open with the returned message; success shows a toast and closes
	 * the screen.
	 */
	@Override
	public void result(Mresponse response) {
		if (response.hasError()) {
			Utiles.showInformativeMessage(response.getErrorMessage(),getErrorToastServiceModel());
		} else{
			Utiles.showInformativeMessage(getResources().getString(R.string.contactado),getToastServiceModel());
			finish();
		}
	}
	
	/**
	 * Opens a choice dialog over valores whose checked state lives in seleccionados; onClick
	 * passes multipleSelection false, so the single-choice list is used.
	 */
	public void showDialog(final CharSequence[] valores,final boolean [] seleccionados,String titulo, final boolean multipleSelection,final TextView destino, int selected){
		AlertDialog.Builder builder=new AlertDialog.Builder(contexto);
		builder.setTitle(titulo);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which>-1){
						String salida="";
						for(int i=0;i<valores.length;i++){
							if(seleccionados[i]&&multipleSelection){
								salida+=String.valueOf(valores[i])+", ";
							}
						}
						if(salida.length()>2)
							salida=salida.substring(0,salida.length()-2);
						destino.setText(salida);
					}
				}
		});
		if(multipleSelection){
			builder.setMultiChoiceItems(valores, seleccionados,
	        		new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
	                    boolean isChecked) {
						seleccionados[which] = isChecked;
	        		}
	        	});
		}else{
			// The previous topic is pre-checked through getSelected; -1 leaves nothing checked.
			builder.setSingleChoiceItems(valores, getSelected(seleccionados),
	        		new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {	
					// Resetting first keeps exactly one flag true. Example: choosing index 1 sets
					// seleccionados[1], sets n_tipo_selected to 1, and writes valores[1] into
					// destino once the trailing ", " is removed; then the dialog closes.
					resetSeleccionados(seleccionados);
					seleccionados[which]=true;
					n_tipo_selected=which;
					String salida="";
					for(int i=0;i<valores.length;i++){
						if(seleccionados[i])
							salida+=String.valueOf(valores[i])+", ";
					}
					if(salida.length()>2)
						salida=salida.substring(0,salida.length()-2);
					destino.setText(salida);
					dialog.dismiss();
	        	}
	        });
		}
		builder.show();
	}
	/**
	 * Returns the index of the first true flag, or -1 if none is true.
	 */
	public int getSelected(boolean [] seleccionados){
		int selected=-1;
		for(int i=0;i<seleccionados.length;i++){
			if(seleccionados[i]){
				selected=i;
				break;
			}
		}
		return selected;
	}
	/**
	 * Clears all flags in the caller's array in place.
	 */
	public void resetSeleccionados(boolean [] seleccionados){
		for(int i=0;i<seleccionados.length;i++){
			seleccionados[i]=false;
		}
	}
	/**
	 * Switches the send icon by the latest edit: count is the number of inserted characters, so
	 * typing gives enviaractivo and a deletion, even a partial one, gives enviar.
	 */
	private final TextWatcher tcontador=new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(count>0)
				enviar.setImageResource(R.drawable.enviaractivo);
			else
				enviar.setImageResource(R.drawable.enviar);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}		
	};
	/**
	 * Each call builds a new toast model over the view with id toast_layout_root in this activity.
	 */
	private ToastServiceModel getToastServiceModel() {
		final ToastServiceModel tsModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
		return tsModel;
	}

	/**
	 * Same model as getToastServiceModel, but marked as an error.
	 */
	private ToastServiceModel getErrorToastServiceModel() {
		final ToastServiceModel tsModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
		tsModel.setIsErrorMessage(true);
		return tsModel;
	}

}
