/*
 * Plain mutable holder for one stored notification; Utiles.notificar fills titulo, mensaje,
 * subtipo and cantidad (always 1 there) and passes it to the database helper's createNotif.
 */
package com.melsavo.app.modelos;

/**
 * Received push notification as stored by NotificacionDbHelper; fecha is epoch milliseconds.
 */
public class Notificacion {

    /**
     * id and fecha can only be written through this class, so whatever reads them back does so
     * outside it.
     */
    private int id;
    private String titulo;
    private String mensaje;
    private String tipo;
    private String subtipo;
    /**
     * notificar never sets id, tipo or fecha, so they stay at 0, null and 0 for the notifications
     * it creates.
     */
    private int cantidad;
    private long fecha;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getSubtipo() {
        return subtipo;
    }

    public void setSubtipo(String subtipo) {
        this.subtipo = subtipo;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }
}
