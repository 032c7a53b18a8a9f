/*
 * Holds one province with a name and code read from JSON, plus an int id. The JSON constructor
 * never sets the id, so there it stays 0.
 */
package com.melsavo.app.modelos;

import org.json.JSONException;
import org.json.JSONObject;

public class Provincia implements Comparable<Provincia> {
    private int id;
    private String nombreProvincia;
    private String codigo;

    public Provincia() {
        super();
    }

    public Provincia(JSONObject provinicia) {
        try {
            this.nombreProvincia = provinicia.getString("PROV_DESC");
            this.codigo = provinicia.getString("PROV_CODIGO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNombreProvincia() {
        return nombreProvincia;
    }

    public void setNombreProvincia(String nombreProvincia) {
        this.nombreProvincia = nombreProvincia;
    }

    public String getCodigoCompleto() {
        return codigo;
    }

    /**
     * Always drops the first character with no length check. "028" gives "28", "" throws
     * StringIndexOutOfBoundsException, and a null code throws NullPointerException.
     */
    public String getCodigo() {
        return codigo.substring(1, codigo.length());
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    /**
     * Orders provinces by name in case-sensitive String order.
     */
    @Override
    public int compareTo(Provincia provincia2) {
        return (this.nombreProvincia.compareTo(provincia2.nombreProvincia));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
