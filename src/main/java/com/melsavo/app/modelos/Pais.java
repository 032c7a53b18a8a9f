/*
 * Holds one country record with phone code, country code, ISO code and name. It is built empty or
 * from a JSON object, and it sorts by name.
 */
package com.melsavo.app.modelos;

import org.json.JSONException;
import org.json.JSONObject;

public class Pais implements Comparable<Pais> {
    private String codigoTelefono;
    private String codigoPais;
    private String codigoIso;
    private String nombrePais;

    public Pais() {
        super();
    }

    /**
     * Reads the four keys in order. If one is missing or not convertible, the JSONException is
     * printed and the fields after it stay null. For example, a missing PAI_ISO2 leaves codigoIso
     * and nombrePais null.
     */
    public Pais(JSONObject pais) {

        try {
            this.codigoTelefono = pais.getString("PAI_CODIGO_TELEFONO");
            this.codigoPais = pais.getString("PAI_CODIGO");
            this.codigoIso = pais.getString("PAI_ISO2");
            this.nombrePais = pais.getString("PAI_NOMBRE");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCodigoTelefono() {
        return codigoTelefono;
    }

    public void setCodigoTelefono(String codigoTelefono) {
        this.codigoTelefono = codigoTelefono;
    }

    public String getCodigoPaisCompleto() {
        return codigoPais;
    }

    public void setCodigoPaisFromUser(int codigoPais) {
        this.codigoPais = codigoPais + "";
    }

    public String getCodigoPaisFromUser() {
        return codigoPais;
    }

    /**
     * Drops the first character when the code has two or more, so "034" gives "34", while a
     * one-character code is returned whole. A null code throws NullPointerException.
     */
    public String getCodigoPais() {
        if (codigoPais.length() > 1)
            return codigoPais.substring(1, codigoPais.length());
        else
            return codigoPais;
    }

    public void setCodigoPais(String codigoPais) {
        this.codigoPais = codigoPais;
    }

    public String getCodigoIso() {
        return codigoIso;
    }

    public void setCodigoIso(String codigoIso) {
        this.codigoIso = codigoIso;
    }

    public String getNombrePais() {
        return nombrePais;
    }

    public void setNombrePais(String nombrePais) {
        this.nombrePais = nombrePais;
    }

    /**
     * Uses case-sensitive String order on nombrePais. A null name on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Pais pais2) {
        return nombrePais.compareTo(pais2.nombrePais);
    }
}
