/*
 * Holds the data for one drawer row, which the adapters render as one of five kinds depending on
 * which fields are set. The four-string constructor fills only the profile lines. The id-based
 * constructors either set a name, icon and colour plus a counter or an invisibility flag, or
 * delegate to the five-argument form with a null name and zeros. That delegating form then sets a
 * header, separator-title or section marker.
 */
package com.melsavo.app.vistas.menu;

public class ElementoMenu {

    // ----- Elementos generales -----
    private int id;

    // ----- Elementos para un menu item -----
    private String nombre;
    /**
     * Drawable resource id for the row icon, used by the adapters for both plain and invisibility
     * rows. It is 0 when the delegating constructors build the item.
     */
    private int img;
    /**
     * Any non-null value makes the adapters draw the row as a section header.
     */
    private String seccion;


    // color del título del menú
    private int color;

    // -----  Elementos para la cabecera -----
    private boolean isCabecera;

    // -----  Elemento de invisibilidad -----
    private boolean isInvisible;

    // ----- para titulo -----
    private boolean isTituloCabecera;
    /**
     * Text of a separator title row. It is also used as the invisibility row's initial label.
     */
    private String titulo_cabecera;


    // contador del elemento
    private int contador;

    // ----- Elementos para el header -----
    private String linea1;
    /**
     * Second part of the first header line, shown unbolded after linea1.
     */
    private String linea1_1;
    private String linea2;
    private String profile;


    // -----  Constructores -----
    // Cabecera

    public ElementoMenu(String linea1, String linea1_1, String linea2, String profile) {
        // Builds profile header content only, so id, flags, colour and counter keep their
        // defaults.
        this.linea1 = linea1;
        this.linea1_1 = linea1_1;
        this.linea2 = linea2;
        this.profile = profile;
    }

    /**
     * Plain entry with a badge count; counts of 0 or less show no badge.
     */
    public ElementoMenu(int id, String nombre, int imagen, int color, int contador) {
        this.nombre = nombre;
        img = imagen;
        this.color = color;
        this.contador = contador;
        this.id = id;
    }

    /**
     * When invisible is true, this entry is drawn as the toggle row, and its counter stays 0.
     */
    public ElementoMenu(int id, String nombre, int imagen, int color, boolean invisible) {
        this.nombre = nombre;
        img = imagen;
        this.color = color;
        isInvisible = invisible;
        this.id = id;
    }

    /**
     * The name is null and the icon, colour and counter are 0, so only the title text matters when
     * rendering.
     */
    public ElementoMenu(int id, boolean isTituloCabecera, String titulo_cabecera) {
        this(id, null, 0, 0, 0);
        this.isTituloCabecera = isTituloCabecera;
        this.titulo_cabecera = titulo_cabecera;
    }

    // cabecera con los datos del usuario
    public ElementoMenu(int id, boolean isCabecera) {
        // Only the flag is meaningful; the adapters fill the header from the current user rather
        // than from this item.
        this(id, null, 0, 0, 0);
        this.isCabecera = isCabecera;
    }

    // sección
    public ElementoMenu(int id, String seccion) {
        // Only the non-null check on seccion is used when rendering.
        this(id, null, 0, 0, 0);
        this.seccion = seccion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getImagen() {
        return img;
    }

    public void setImagen(int img) {
        this.img = img;
    }

    public String getSeccion() {
        return seccion;
    }

    public void setSeccion(String seccion) {
        this.seccion = seccion;
    }

    public boolean isCabecera() {
        return isCabecera;
    }

    public String getLinea1() {
        return linea1;
    }

    public void setLinea1(String linea1) {
        this.linea1 = linea1;
    }

    public String getLinea1_1() {
        return linea1_1;
    }

    public void setLinea1_1(String linea1_1) {
        this.linea1_1 = linea1_1;
    }

    public String getLinea2() {
        return linea2;
    }

    public void setLinea2(String linea2) {
        this.linea2 = linea2;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getTitulo_cabecera() {
        return titulo_cabecera;
    }

    public void setTitulo_cabecera(String titulo_cabecera) {
        this.titulo_cabecera = titulo_cabecera;
    }

    public boolean isTituloCabecera() {
        return isTituloCabecera;
    }

    public void setTituloCabecera(boolean tituloCabecera) {
        isTituloCabecera = tituloCabecera;
    }

    public int getContador() {
        return contador;
    }

    /**
     * updateCounters writes fresh counts here, and they appear only after the adapter rebinds.
     */
    public void setContador(int contador) {
        this.contador = contador;
    }

    public boolean isInvisible() {
        return isInvisible;
    }

    public void setInvisible(boolean invisible) {
        isInvisible = invisible;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
