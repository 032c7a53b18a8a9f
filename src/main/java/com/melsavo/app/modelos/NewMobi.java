package com.melsavo.app.modelos;

/**
 * Mobi offered on the new-mobi screen: imagen is a file in the assets folder, type 1 marks the
 * full-width header row and 0 a mobi cell.
 */
public class NewMobi {

    /**
     * All fields are final, so a NewMobi is built once and never changes.
     */
    private final int id;
    private final String imagen;
    private final String name;
    private final boolean premium;
    /**
     * 1 for the header row and 0 for a cell; no other values are defined.
     */
    private final int type;

    public NewMobi(int id, String imagen, String name, boolean premium, int type) {
        this.id = id;
        this.imagen = imagen;
        this.name = name;
        this.premium = premium;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getImagen() {
        return imagen;
    }

    public String getName() {
        return name;
    }

    public boolean isPremium() {
        return premium;
    }

    public int getType() {
        return type;
    }
}
