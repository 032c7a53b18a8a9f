/*
 * Plain mutable holder for one other user's profile. Each field is written through its own setter
 * and read back by its getter, with no checks on the way in. Only a few getters shape the raw
 * value: the age comes back as a suffix for the name, the online state as a boolean, and the
 * placeholder test reads the id. Place names and place ids are stored side by side and set
 * separately. Nothing here ties them together.
 */
package com.melsavo.app.basemodelos;

import java.util.ArrayList;

/**
 * Another user as shown in lists, chats and detail screens, filled by
 * PersonaManager.procesarPersona. A person with id "-1" is a placeholder for an ad slot.
 */
public class Persona {

    /**
     * Compared as exact text, so only the string "-1" marks an ad slot; "-01" or " -1" would count
     * as a real person.
     */
    private String id;
    private String nombre;
    private String imagen;
    private String imagen_real;
    private int genero;
    private int edad;
    private String presentacion;
    private int busco;
    /**
     * Kept as the text received; nothing in this class parses or formats it.
     */
    private String offlineWhen;
    private int compatible;
    private String ciudad;
    private String provincia;
    private String country;
    /**
     * Numeric ids of the place named in ciudad, provincia and country; each is set on its own, and
     * nothing here checks that an id matches its name.
     */
    private int id_ciudad;
    private int id_provincia;
    private int id_country;
    private boolean vip;
    /**
     * Raw server value rather than a boolean: isIsconectado reads only 1 as online, so 0, 2 or any
     * other number all read as offline.
     */
    private int isconectado;
    private String zodiac;
    /**
     * Boxed so it can hold null, which it does until setZodiacImgResId is called; unboxing a null
     * into an int would throw.
     */
    private Integer zodiacImgResId;
    /**
     * Which list or view the person was loaded for; adapters pick row content from it.
     */
    private int subtipo;
    /**
     * Public profile URL, from "profileUrl" in the indexing replies.
     */
    private String url;
    /**
     * Null until setFotos is called.
     */
    private ArrayList<String> fotos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Calls equals on the literal, so a null id returns false instead of throwing.
     */
    public boolean isDummy() {
        return "-1".equals(id);
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getImagen_real() {
        return imagen_real;
    }

    public void setImagen_real(String imagen_real) {
        this.imagen_real = imagen_real;
    }

    public int getGenero() {
        return genero;
    }

    public void setGenero(int genero) {
        this.genero = genero;
    }

    /**
     * Meant to follow the name, as Usuario.getAge does: age 27 gives ", 27", and 0 (unknown)
     * gives "".
     */
    public String getEdad() {
        return edad == 0 ? "" : ", " + edad;
    }

    public void setEdad(int edad) {
        this.edad = edad;
    }

    public String getPresentacion() {
        return presentacion;
    }

    public void setPresentacion(String presentacion) {
        this.presentacion = presentacion;
    }

    public void setBusco(int busco) {
        this.busco = busco;
    }

    public String getOfflineWhen() {
        return offlineWhen;
    }

    public void setOfflineWhen(String offlineWhen) {
        this.offlineWhen = offlineWhen;
    }

    /**
     * The server's compatible.errorCode; 0 (also when absent) means the user may contact this
     * person.
     */
    public int getCompatible() {
        return compatible;
    }

    public void setCompatible(int compatible) {
        this.compatible = compatible;
    }

    public String getCiudad() {
        return ciudad;
    }

    public void setCiudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getId_ciudad() {
        return id_ciudad;
    }

    public void setId_ciudad(int id_ciudad) {
        this.id_ciudad = id_ciudad;
    }

    public int getId_provincia() {
        return id_provincia;
    }

    public void setId_provincia(int id_provincia) {
        this.id_provincia = id_provincia;
    }

    public int getId_country() {
        return id_country;
    }

    public void setId_country(int id_country) {
        this.id_country = id_country;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /**
     * Online only for the server value 1.
     */
    public boolean isIsconectado() {
        return isconectado == 1;
    }

    public void setIsconectado(int isconectado) {
        this.isconectado = isconectado;
    }

    public String getZodiac() {
        return zodiac;
    }

    public void setZodiac(String zodiac) {
        this.zodiac = zodiac;
    }

    public Integer getZodiacImgResId() {
        return zodiacImgResId;
    }

    public void setZodiacImgResId(Integer zodiacImgResId) {
        this.zodiacImgResId = zodiacImgResId;
    }

    public int getSubtipo() {
        return subtipo;
    }

    public void setSubtipo(int subtipo) {
        this.subtipo = subtipo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list are seen here
     * too.
     */
    public void setFotos(ArrayList<String> fotos) {
        this.fotos = fotos;
    }
}
