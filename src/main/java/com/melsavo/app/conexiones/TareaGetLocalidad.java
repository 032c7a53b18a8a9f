package com.melsavo.app.conexiones;

import android.content.Context;
import android.os.AsyncTask;

import com.melsavo.app.delegates.LocalidadDelegate;

/**
 * Clase que realiza la comprobación de la ciudad antes de la busqueda
 *
 */
public class TareaGetLocalidad extends AsyncTask<Void, Void, ConnectionResponse> {
	/**Atributo delegado*/
    public LocalidadDelegate delegate = null;
    private Context contexto = null;
    private String valores;

    /**
     * The context must implement LocalidadDelegate, or the cast throws at construction.
     */
    public TareaGetLocalidad(Context context, String values) {
        super();
        delegate = (LocalidadDelegate) context;
        valores = values;
        contexto = context;
    }


    /**@desc Se envia la tarea de comprobación de la ciudad antes de la busqueda
     *
     * @param arg0 sin uso
     * @return ConnectionResponse
     */
    @Override
    protected ConnectionResponse doInBackground(Void... arg0) {

        // This GET targets the bare base URL with an empty token, and its response is never read.
        ConnectionResponse cR = Connector.call_get("","", "");

        return cR;

    }
    
    /**@desc Se avisa al delegado sin localidad
     *
     * @param cR conexion
     */
    @Override
    protected void onPostExecute(ConnectionResponse cR) {

        // The delegate always gets null, whatever the request returned.
        delegate.resultLocalidad(null);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
