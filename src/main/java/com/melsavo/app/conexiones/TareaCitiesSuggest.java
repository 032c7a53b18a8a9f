/*
 * Fetches city suggestions for the text in valores off the main thread and passes the parsed list
 * to a CitiesSuggestDelegate. doInBackground calls Connector.call_get with an empty token, and
 * onPostExecute runs on the UI thread to deliver either the parsed cities or an empty list.
 */
package com.melsavo.app.conexiones;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.melsavo.app.delegates.CitiesSuggestDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.modelos.City;
import com.melsavo.app.utiles.Keys;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Clase che realiza la comprobacion de la ciudad
 *
 */
public class TareaCitiesSuggest extends AsyncTask<Void, Void, ConnectionResponse> {

	/**Atributo delegado*/
    public CitiesSuggestDelegate delegate = null;
    private Context contexto = null;
    private String valores;
    
    
    /**
     * The context must implement CitiesSuggestDelegate; if it does not, the cast throws
     * ClassCastException during construction.
     */
    public TareaCitiesSuggest(Context context, String values) {
        super();
        delegate = (CitiesSuggestDelegate) context;
        contexto = context;
        valores = values;
    }

    /**
     * Here the fragment receives the result, while the context is stored separately.
     */
    public TareaCitiesSuggest(Fragment parent, Context context, String values) {
        super();
        delegate = (CitiesSuggestDelegate) parent;
        contexto = context;
        valores = values;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
    }
    
    /**@desc Se envia la tarea
     *
     * @param params 
     * @return ConnectionResponse
     */
    @Override
    protected ConnectionResponse doInBackground(Void... params) {
    	ConnectionResponse oRespuesta = Connector.call_get(Keys.accion_cities_suggest,valores, "");
        return oRespuesta;
    }
    
    /**@desc Se sugieren la ciudad que ha escrito luego de la comprobacíón
     *
     * @param cR conexion
     */
    @Override
    protected void onPostExecute(ConnectionResponse cR) {
        
    	
    	// Any code other than 200, including the 100 that Connector returns on failure, produces
    	// an empty list rather than null.
    	if (cR.getCode() != HttpURLConnection.HTTP_OK)
        {
            delegate.resultCitiesSuggest(new ArrayList<City>());
        }
        else
        {
        	ArrayList<City> ciudades = GestorRegistro.getSuggestCities(cR.getCadena());
        	
            delegate.resultCitiesSuggest(ciudades);
        }        
    }
}
