/*
 * Plain holder for one photo record: an int id, two URL strings, an owner id string and two int
 * fields, each with a plain getter and setter.
 */
package com.melsavo.app.modelos;

public class Fotografia {

    private int id;
    private String url;
    private String url_limpia;
    private String idpersona;
    /**
     * main and valida are ints, not booleans. This class gives their values no meaning and checks
     * no range, so any int is kept as given.
     */
    private int main;
    private int valida;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIdpersona() {
        return idpersona;
    }

    public void setIdpersona(String idpersona) {
        this.idpersona = idpersona;
    }

    public int getMain() {
        return main;
    }

    public void setMain(int main) {
        this.main = main;
    }

    public String getUrl_limpia() {
        return url_limpia;
    }

    public void setUrl_limpia(String url_limpia) {
        this.url_limpia = url_limpia;
    }

    public void setValida(int valida) {
        this.valida = valida;
    }

    public int getValida() {
        return valida;
    }
}
