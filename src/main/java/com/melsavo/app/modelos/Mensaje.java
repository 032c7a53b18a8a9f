/*
 * Plain mutable holder for one message, filled and read through its getters and setters, with no
 * checks or conversions of its own; only visible has a starting value, so the other fields stay at
 * zero or null until they are set.
 */
package com.melsavo.app.modelos;

/**
 * Message from the inbox or sent lists. Times are epoch milliseconds; leido is 0 while unread.
 * from is the list (view) the message was loaded for.
 */
public class Mensaje {

    private int id;
    private String titulo;
    private String descripcion;
    private long leido;
    private long tiempo;
    /**
     * The person's id is kept as text, unlike the numeric id of the message itself.
     */
    private String idPersona;
    private int from;
    /**
     * Starts true, so a message counts as visible until setVisible(false) is called; this class
     * offers no reader for it.
     */
    private boolean visible = true;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public long getLeido() {
        return leido;
    }

    public void setLeido(long leido) {
        this.leido = leido;
    }

    public long getTiempo() {
        return tiempo;
    }

    public void setTiempo(long tiempo) {
        this.tiempo = tiempo;
    }

    public String getIdPersona() {
        return idPersona;
    }

    public void setIdPersona(String idPersona) {
        this.idPersona = idPersona;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
