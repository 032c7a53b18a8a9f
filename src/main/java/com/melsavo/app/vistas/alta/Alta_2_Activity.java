/*
 * Runs the second sign-up screen. From here the user either continues to Alta_5_Activity, leaves
 * for now, or asks the server to resend the confirmation email. Leaving starts EmptyActivity in a
 * new task that clears the current one. Server replies arrive in result(), which shows errors and,
 * for any operation other than push registration, a resend confirmation.
 */
package com.melsavo.app.vistas.alta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.componentes.dialog.Configuration;
import com.melsavo.app.componentes.dialog.Crouton;
import com.melsavo.app.componentes.dialog.Style;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.util.HashMap;
import java.util.Map;

public class Alta_2_Activity extends MyActivityFragment implements OnClickListener, MDelegate {
	
	private Context contexto;
	/**
	 * onClick sets this just before nextActivity reads it: true for continuar, false for
	 * mas_tarde.
	 */
	private boolean bContinuar;
	private String regid;
	private Button continuar;
	private TextView reenviar_mail_confirmacion, mas_tarde;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_2);
        contexto = this;
        
        createActionBar();

        continuar = (Button) findViewById(R.id.continuar);
        reenviar_mail_confirmacion = (TextView) findViewById(R.id.reenviar_mail_confirmacion);
        mas_tarde = (TextView) findViewById(R.id.mas_tarde);
        
        continuar.setOnClickListener(this);
        mas_tarde.setOnClickListener(this);
        reenviar_mail_confirmacion.setOnClickListener(this);

    }
    
    /**
     * Same custom action bar as the first step, but it shows the step-zero title.
     */
    public void createActionBar(){
    	
    	getActionBar().setDisplayShowHomeEnabled(false);
    	getActionBar().setDisplayShowTitleEnabled(false);
         
    	LayoutInflater vi = LayoutInflater.from(this);
        View v = vi.inflate(R.layout.custom_activity_alta_actionbar, null);
        
        TextView titulo = (TextView) v.findViewById(R.id.titulo);
        TextView numeroPaso =  (TextView) v.findViewById(R.id.numero);
        LinearLayout volver_atras =  (LinearLayout) v.findViewById(R.id.latras);
        
        titulo.setText(getResources().getString(R.string.alta_paso0));
        numeroPaso.setVisibility(View.GONE);
        
        volver_atras.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
       
        getActionBar().setCustomView(v);
   
        getActionBar().setDisplayShowCustomEnabled(true);	
    }
    
    /**
     * Sends the resend request without parameters. A successful reply shows the confirmation
     * message in result().
     */
    public void accionReenviarMail(){
    	
    	MRoute.call_reenviar_activacion(this, null);    	
    }
    
	@Override
	public void onClick(View v) {

		if(v == continuar) {
			
			bContinuar=true;
			nextActivity();
		}else if(v == mas_tarde) {

			bContinuar=false;
			nextActivity();
		}
		
		if (v==reenviar_mail_confirmacion){
			
			accionReenviarMail();
		}

	}
	
	private void nextActivity(){
		
		if(bContinuar){
			
			Intent i = new Intent(contexto, Alta_5_Activity.class);
	        startActivity(i);
		 
		} else {
			
			Intent intent = new Intent(contexto, EmptyActivity.class );
		    // Clearing the task removes the sign-up screens from the back stack, so Back does not
		    // return to them.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    overridePendingTransition(0, 0);
		    startActivity(intent);
		}

    }
	
    /**
     * Sends the stored registration token together with the device id and the language. result()
     * does not announce a success reply for this operation.
     */
    private void sendPush(){

    	Map<String, Object> parametros = new HashMap<String, Object>();
    	parametros.put("token", AppMelsavo.getInstance().getRegistrationId(this));
    	parametros.put("deviceId", Utiles.getDeviceId(this));
    	parametros.put("lang", Utiles.getLang());
    	MRoute.call_set_push(this, parametros);
    }
    
	/**
	 * Shows a crouton in the given style for Keys.TIME_TO_SHOW_MESSAGE, with this activity as its
	 * click listener.
	 */
	private void showMensaje(String mensaje, Style style) {

		Crouton croutonMassage = Crouton.makeText(this, mensaje, style);
		Configuration configuration = new Configuration.Builder().setDuration(Keys.TIME_TO_SHOW_MESSAGE).build();
		croutonMassage.setOnClickListener(this)
		.setConfiguration(configuration)
		.show();
	}
	
	@Override
	public void result(Mresponse mResponse) {

		if(mResponse.hasError()){
			
			showMensaje(mResponse.getErrorMessage(), Style.CONFIRM);

		} else {

			// Every successful reply other than the push registration is treated as a successful
			// resend of the confirmation email.
			if (!mResponse.getOperation().equals(Keys.SET_PUSH)){		
				
				showMensaje("Correo reenviado correctamente", Style.CONFIRM);
			
			}	
		}
	}
	
}
