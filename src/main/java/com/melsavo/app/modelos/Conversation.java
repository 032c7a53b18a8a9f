package com.melsavo.app.modelos;

import org.jivesoftware.smack.packet.Message;

/**
 * Row of the chat list. tipo 1 is a date separator (fecha), 2 a chat message (message) and 3 the
 * become-VIP button (texto).
 */
public class Conversation {

    /**
     * Defaults to 0, which is none of the three row types.
     */
    private int tipo;
    /**
     * Only tipo 2 rows carry a message; on the other types it stays null.
     */
    private Message message;
    private String fecha;
    private String texto;

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }
}
