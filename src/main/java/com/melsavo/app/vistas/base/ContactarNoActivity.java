/*
 * Collects a contact request made without an account: a topic picked from a single-choice dialog,
 * a message, an email and a name. Tapping the send icon in the custom action bar validates the
 * four inputs, then enviar builds a parameter map and passes it to MRoute.call_contactar_no with
 * this activity as the MDelegate. When result receives the Mresponse, it shows the error message,
 * or shows a success toast and closes the screen. n_tipo_selected and tipo_selected are the state
 * shared between the topic dialog and the validation.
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
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

public class ContactarNoActivity extends MyActivityFragment implements View.OnClickListener, View.OnKeyListener, MDelegate {
	
	private Context contexto;
	private CharSequence[] elements;
	private int[] tipo_elements_int;
	private EditText nombre;
	private EditText email;
	private LinearLayout lusuario;
	private LinearLayout lusuariono;
	private EditText mensaje;
	private ImageView enviar;
	private boolean[] tipo_selected;
	private TitleGris titulo;
	/**
	 * Index of the chosen topic in elements, or -1 while none has been picked; only the
	 * single-choice dialog changes it.
	 */
	private int n_tipo_selected = -1;
	private TextView tema;
	
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_contactar_no);
       // createActionBar must run before the watcher is attached, because tcontador sets the image
       // of the enviar icon that createActionBar assigns.
       createActionBar();
       contexto=this;
       mensaje=(EditText)findViewById(R.id.texto);
       mensaje.addTextChangedListener(tcontador);
       tema=(TextView)findViewById(R.id.tema);
       email = (EditText) findViewById(R.id.et_email);
       nombre = (EditText) findViewById(R.id.et_nombre);
       elements = getResources().getStringArray(R.array.tipo_contactar_no);
       tipo_elements_int = getResources().getIntArray(R.array.tipo_contactar_no_id);
       // One flag per topic label, so dialog indices and array indices line up; all start false,
       // meaning no topic is checked.
       tipo_selected = new boolean[elements.length];
       tema.setOnClickListener(this);
	}
	public void createActionBar(){
		getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
		RelativeLayout rl=(RelativeLayout)mCustomView.findViewById(R.id.loptions);
		rl.setVisibility(View.GONE);
		TextView tv=(TextView)mCustomView.findViewById(R.id.titulo);
		tv.setText(getResources().getString(R.string.contactar));
		ABSpinner tl=(ABSpinner)mCustomView.findViewById(R.id.spinner1);
		tl.setVisibility(View.GONE);
		LinearLayout up=(LinearLayout)mCustomView.findViewById(R.id.latras);
		up.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		enviar=(ImageView)mCustomView.findViewById(R.id.enviar);
		enviar.setVisibility(View.VISIBLE); 
		enviar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// nebores counts the missing inputs. Two or more get one generic message;
				// otherwise the first missing one, in the order topic, message, email, name, gets
				// its own message. Example: an empty email and an empty name give 2, so the
				// generic text shows, while an empty email alone gives 1 and the email message.
				int nebores=0;
				if(n_tipo_selected<0){
					nebores++;
				}
				if(mensaje.getText().toString().isEmpty()){
					nebores++;
				}
				if(email.getText().toString().isEmpty()){
					nebores++;	
				}
				if(nombre.getText().toString().isEmpty()){
					nebores++;	
				}
				if(nebores>=2){
					Utiles.showInformativeMessage(contexto.getResources().getString(R.string.rellenartodoscampos),getErrorToastServiceModel());
				}else{
					if(n_tipo_selected<0){
						Utiles.showInformativeMessage(getResources().getString(R.string.debe_seleccionar_tema),getErrorToastServiceModel());
					}else if(mensaje.getText().toString().isEmpty()){
						Utiles.showInformativeMessage(contexto.getResources().getString(R.string.mensajevacio),getErrorToastServiceModel());
					}else if(email.getText().toString().isEmpty()){
						Utiles.showInformativeMessage(getString(R.string.debe_selecionar_email),getErrorToastServiceModel());
					}else if(nombre.getText().toString().isEmpty()){
						Utiles.showInformativeMessage(getString(R.string.rellene_alias),getErrorToastServiceModel());
					}else{
						enviar();
					}
				}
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
		String alias=nombre.getText().toString();
		String email_s=email.getText().toString();
		// Checks the raw texts again, including the topic label, before anything is sent.
		if(topic.isEmpty()||message.isEmpty()||alias.isEmpty()||email_s.isEmpty()){
			Utiles.showInformativeMessage(getResources().getString(R.string.rellenartodoscampos),getErrorToastServiceModel());
		}else{
			Map <String,Object> params=new HashMap<String,Object>();
			// form is sent as 4 beside the four user values, which are all plain strings.
			params.put("form",4);
			params.put("topic",topic);
			params.put("message",message);
			params.put("alias",alias);
			params.put("email",email_s);			
			MRoute.call_contactar_no(ContactarNoActivity.this, params);
		}
	}	

	/**
	 * On error the screen stays open so the user can correct the input and resend; on success the
	 * toast is shown and then the screen closes.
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
	 * Builds and shows a choice dialog over valores, keeping the checked state in seleccionados;
	 * onClick passes multipleSelection false, so the single-choice branch is the one in use.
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
			// getSelected pre-checks the previously chosen topic, or checks no item when it
			// returns -1.
			builder.setSingleChoiceItems(valores, getSelected(seleccionados),
	        		new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {	
					// Clearing every flag first keeps at most one true, so the label built below
					// is just the picked value. Example: picking index 2 leaves only
					// seleccionados[2] true, sets n_tipo_selected to 2, and writes valores[2] into
					// destino after the trailing ", " is cut.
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
					// Dismissing here means one tap both selects a topic and closes the dialog.
					dialog.dismiss();
	        	}
	        });
		}
		builder.show();
	}
	/**
	 * Returns the index of the first true flag, or -1 when none is set or the array is empty.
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
	 * Sets every flag false in place, so the caller's array itself is changed.
	 */
	public void resetSeleccionados(boolean [] seleccionados){
		for(int i=0;i<seleccionados.length;i++){
			seleccionados[i]=false;
		}
	}
	/**
	 * count is the number of characters just inserted, so the icon follows the latest edit rather
	 * than the total length: an insertion shows enviaractivo and a pure deletion shows enviar.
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
	 * Builds a fresh toast model on each call, using the view with id toast_layout_root looked up
	 * in this activity.
	 */
	private ToastServiceModel getToastServiceModel() {
		final ToastServiceModel tsModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
		return tsModel;
	}

	/**
	 * Same as getToastServiceModel, but flagged as an error message.
	 */
	private ToastServiceModel getErrorToastServiceModel() {
		final ToastServiceModel tsModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
		tsModel.setIsErrorMessage(true);
		return tsModel;
	}
}
