/*
 * Plain data holder for twenty-one free-text profile fields. All of them are Strings, and each is
 * reached only through its own getter and setter. There is no constructor and no default value, so
 * every getter returns null until its setter has run. No setter validates, trims or converts its
 * input. The fields share no state, so they can be set in any order, or only some of them.
 */
package com.melsavo.app.modelos;

public class ExtendedProfile {

    /**
     * These four short string fields come first. Like the rest, they hold whatever text the caller
     * passes in, and no set of allowed values is checked here.
     */
    private String de;
    private String busco;
    private String para;
    private String soy;

    private String aficiones;
    private String musica;
    private String cine;
    private String practico_deporte;
    private String deportes_favoritos;

    /**
     * presentation stands alone. Like every field here, this class applies no length limit to it.
     */
    private String presentation;

    private String apariencia;
    private String constitucion;
    /**
     * peso and altura are kept as Strings, so no unit, number format or range is enforced here.
     * Any parsing is left to callers.
     */
    private String peso;
    private String altura;
    private String descripcion_soy;
    private String hablo;
    private String tengo;

    private String personality;
    private String lugares_que_frecuento;
    private String trabajo_en;
    /**
     * tengo2 is a separate field from tengo, and setting one never changes the other.
     */
    private String tengo2;

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public String getSoy() {
        return soy;
    }

    public void setSoy(String soy) {
        this.soy = soy;
    }

    public String getPara() {
        return para;
    }

    public void setPara(String para) {
        this.para = para;
    }

    public String getBusco() {
        return busco;
    }

    public void setBusco(String busco) {
        this.busco = busco;
    }

    public String getPersonality() {
        return personality;
    }

    public void setPersonality(String personality) {
        this.personality = personality;
    }

    /**
     * Accessor names keep the field's underscores, so the bean property name is exactly
     * lugares_que_frecuento and not a camel-case form.
     */
    public String getLugares_que_frecuento() {
        return lugares_que_frecuento;
    }

    public void setLugares_que_frecuento(String lugares_que_frecuento) {
        this.lugares_que_frecuento = lugares_que_frecuento;
    }

    public String getAficiones() {
        return aficiones;
    }

    public void setAficiones(String aficiones) {
        this.aficiones = aficiones;
    }

    public String getMusica() {
        return musica;
    }

    public void setMusica(String musica) {
        this.musica = musica;
    }

    public String getCine() {
        return cine;
    }

    public void setCine(String cine) {
        this.cine = cine;
    }

    /**
     * practico_deporte is a String, not a boolean, so it holds any text and not a true/false
     * value.
     */
    public String getPractico_deporte() {
        return practico_deporte;
    }

    public void setPractico_deporte(String practico_deporte) {
        this.practico_deporte = practico_deporte;
    }

    public String getDeportes_favoritos() {
        return deportes_favoritos;
    }

    public void setDeportes_favoritos(String deportes_favoritos) {
        this.deportes_favoritos = deportes_favoritos;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public String getApariencia() {
        return apariencia;
    }

    public void setApariencia(String apariencia) {
        this.apariencia = apariencia;
    }

    public String getConstitucion() {
        return constitucion;
    }

    public void setConstitucion(String constitucion) {
        this.constitucion = constitucion;
    }

    public String getPeso() {
        return peso;
    }

    public void setPeso(String peso) {
        this.peso = peso;
    }

    public String getAltura() {
        return altura;
    }

    public void setAltura(String altura) {
        this.altura = altura;
    }

    public String getDescripcion_soy() {
        return descripcion_soy;
    }

    public void setDescripcion_soy(String descripcion_soy) {
        this.descripcion_soy = descripcion_soy;
    }

    public String getHablo() {
        return hablo;
    }

    public void setHablo(String hablo) {
        this.hablo = hablo;
    }

    public String getTengo() {
        return tengo;
    }

    public void setTengo(String tengo) {
        this.tengo = tengo;
    }

    public String getTrabajo_en() {
        return trabajo_en;
    }

    public void setTrabajo_en(String trabajo_en) {
        this.trabajo_en = trabajo_en;
    }

    /**
     * Like every getter here, this returns the stored reference as is, which is null if setTengo2
     * was never called.
     */
    public String getTengo2() {
        return tengo2;
    }

    public void setTengo2(String tengo2) {
        this.tengo2 = tengo2;
    }
}
