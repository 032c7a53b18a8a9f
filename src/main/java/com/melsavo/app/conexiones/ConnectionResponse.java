package com.melsavo.app.conexiones;

/**
 * What a Connector call returns: the HTTP status (or a local code such as 100) and the body as
 * one string.
 */
public class ConnectionResponse {

    private int code;
    /**
     * Starts as "", so getCadena returns null only after setCadena(null).
     */
    private String cadena = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCadena() {
        return cadena;
    }

    public void setCadena(String cadena) {
        this.cadena = cadena;
    }
}
