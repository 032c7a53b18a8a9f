package com.melsavo.app.conexiones;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.melsavo.app.delegates.CheckEmailDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.vistas.utiles.ServidorActivity;

import java.net.HttpURLConnection;

/**
 * Clase che realiza la conexion para el email
 *
 */
public class TareaCheckEmail extends AsyncTask<Void, Void, ConnectionResponse> {

    public CheckEmailDelegate delegate = null; /** Atributo del delegado*/
    private Activity activity = null;
    private String valores = "";

    /**
     * The activity must implement CheckEmailDelegate, otherwise the cast throws ClassCastException
     * at construction.
     */
    public TareaCheckEmail(Activity oActivity, String emailToCheck) {
        super();

        delegate = (CheckEmailDelegate) oActivity;
        activity = oActivity;
        valores = emailToCheck;

    }

    /**@desc Se envia la tarea de comprobación del email
     *
     * @param arg0 sin uso
     * @return ConnectionResponse
     */
    @Override
    protected ConnectionResponse doInBackground(Void... arg0) {

        // The email string is appended straight after the action path. It must already carry its
        // separator and encoding.
        ConnectionResponse oRespuesta = Connector.call_get(Keys.accion_check_email,valores, "");
        return oRespuesta;

    }
    
    /**@desc Se envia los datos recibido de la comprobación de email
     *
     * @param oRespuesta conexion 
     */
    @Override
    protected void onPostExecute(ConnectionResponse oRespuesta) {
    	
    	int res = 0;

    	// The null branch calls the delegate once here and again with res = 0 below, so the
    	// delegate receives 0 twice.
    	if (oRespuesta == null)
        {
            delegate.resultCheckEmail(0);
        }
    	else if (oRespuesta.getCode() != HttpURLConnection.HTTP_OK)
        {
			// Any status other than 200, including the failure code 100, opens the server error
			// screen and reports 1.
			Intent i = new Intent(new Intent(activity, ServidorActivity.class));
			activity.startActivity(i);
			
			res = 1;
        }
        else
        {
            res = GestorRegistro.check(oRespuesta.getCadena());
        } 
        
        delegate.resultCheckEmail(res);
    }
}
