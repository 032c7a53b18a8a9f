package com.melsavo.app.conexiones;

import android.content.Context;
import android.os.AsyncTask;

import com.melsavo.app.delegates.ProvinceDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.utiles.Keys;

import java.net.HttpURLConnection;

/**
 * Calse que obtiene la provincia de la ciudad que desea buscar el usuario
 *
 */
public class TareaGetProvince extends AsyncTask<Void, Void, ConnectionResponse> {

    public ProvinceDelegate delegate = null;/** Atributo delegado*/
    private Context contexto = null;

    /**
     * The context must implement ProvinceDelegate, or the cast throws at construction.
     */
    public TareaGetProvince(Context context) {
        super();
        delegate = (ProvinceDelegate) context;
        contexto = context;
    }

    /**@desc Se solicita la lista de provincias
     *
     * @param arg0 sin uso
     * @return ConnectionResponse
     */
    @Override
    protected ConnectionResponse doInBackground(Void... arg0) {

        ConnectionResponse oRespuesta = Connector.call_get(Keys.accion_list_province,"","");

        return oRespuesta;
    }
    
    /**@desc Se envian las provincias recibidas al delegado
     *
     * @param oRespuesta conexion
     */
    @Override
    protected void onPostExecute(ConnectionResponse oRespuesta) {
    	// This stays null unless the response is 200, so the delegate has to handle null as the
    	// failure case.
    	String[] curProvinces = null;

        // This assumes a non-null response. call_get always returns a non-null object, so on
        // failure the code is 100 and the delegate gets null.
        if (oRespuesta.getCode() == HttpURLConnection.HTTP_OK)
        {
        	curProvinces = GestorRegistro.getProvinces(oRespuesta.getCadena());
        }        
        
        delegate.resultProvince(curProvinces);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
