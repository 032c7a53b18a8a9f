package com.melsavo.app.modelos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * City entry of the cities-by-province reply, read like Provincia. Unlike Provincia, getCodigo
 * returns the full code, which the search sends as "in".
 */
public class Ciudad {
    private String nombre;
    private String codigo;

    /**
     * A missing key leaves the remaining fields null; the exception is only printed.
     */
    public Ciudad(JSONObject ciudad) {
        try {
            this.nombre = ciudad.getString("CIU_DESC");
            // Read after nombre, so a missing CIU_DESC leaves codigo null even when CIU_CODIGO is
            // present.
            this.codigo = ciudad.getString("CIU_CODIGO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNombre() {
        return nombre;
    }

    public String getCodigo() {
        return codigo;
    }
}
