package com.melsavo.app.modelos;

/**
 * Numbered entry of the extended profile: id is the numeric key that orders the entries
 * (Utiles.orderArrayList), valor the raw "{label:value}" JSON text.
 */
public class ClaveValor {

    private int id;
    /**
     * Still JSON text; callers parse it to get the label and the value.
     */
    private String valor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
