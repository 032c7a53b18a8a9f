package com.melsavo.app.modelos;

/**
 * Chat emoji: rid is the grid image, rmid the small image put in the text, texto the markup sent.
 */
public class MEmoji {

    private int id;
    private int rid;
    /**
     * rmid, not rid, is the image inserted into the text.
     */
    private int rmid;
    /**
     * What is sent is texto, so the two images matter only on screen.
     */
    private String texto;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getRmid() {
        return rmid;
    }

    public void setRmid(int rmid) {
        this.rmid = rmid;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }
}
