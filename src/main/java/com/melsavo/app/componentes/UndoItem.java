package com.melsavo.app.componentes;

/** What an undo bar can restore: parallel arrays of titles, ids and list positions of removed rows. */
public class UndoItem {

    public final String[] titulos;
    public final int[] ids;
    public final int[] posiciones;

    /**
     * The arrays are stored as given, not copied. Index i of each one describes the same row, so
     * their lengths must match.
     */
    public UndoItem(String[] titulos, int[] ids, int[] posiciones) {
        this.titulos = titulos;
        this.ids = ids;
        this.posiciones = posiciones;
    }
}
