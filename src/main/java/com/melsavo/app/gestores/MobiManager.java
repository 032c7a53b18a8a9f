/*
 * Holds a fixed catalogue of fourteen MEmoji entries in one process-wide list and looks them up by
 * numeric id. The constructor builds the catalogue through addEmojis and then registers itself as
 * the shared instance. getInstance therefore returns whichever object was constructed most
 * recently, and creates one on first use. SetElements appends further entries to that same list,
 * while getAll and getElementById read it. Callers of getAll receive the live list, so any change
 * they make is seen by every other user of the manager.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.R;
import com.melsavo.app.modelos.MEmoji;
import com.melsavo.app.utiles.Keys;

import java.util.ArrayList;

public class MobiManager {
    /**
     * Catalogue kept in insertion order (ids 2, 1, 3, 4, 5, 6, 9, 14, 10, 7, 8, 11, 12, 13), not
     * sorted by id.
     */
    private ArrayList<MEmoji> elements;
    /**
     * Shared instance; because the constructor is public, every direct construction overwrites it
     * as well.
     */
    private static MobiManager manager;

    public MobiManager() {
        addEmojis();
        // The reference is stored only after addEmojis has filled the list.
        manager = this;
    }
    public static MobiManager getInstance() {
        if (manager == null) {
            manager = new MobiManager();
        }
        return manager;
    }

    /**
     * Appends each item of the given list in order, after the built-in entries. Items whose ids
     * already exist are kept, and getElementById then returns the earlier entry. The direct
     * assignment happens only while no list exists; in that case the caller's own list object
     * becomes the catalogue.
     */
    public void SetElements(ArrayList<MEmoji> elements) {
        if (this.elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                this.elements.add(elements.get(i));
            }
        } else {
            this.elements = elements;
        }
    }

    public ArrayList<MEmoji> getAll() {
        return this.elements;
    }


    /**
     * Linear scan that returns the first entry whose id matches, or null when none does. For
     * example, id 14 sits at index 7 and is found after eight comparisons.
     */
    public MEmoji getElementById(int id) {
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getId() == id) {
                return this.elements.get(i);
            }
        }
        return null;

    }

    /**
     * Replaces the list with a new one, so calling it again drops any entries added through
     * SetElements. Each entry pairs an id with a full-size drawable through setRid and a mini
     * drawable through setRmid. It also gets an HTML em element whose class names the emoji and
     * whose content is the matching Keys constant.
     */
    public void addEmojis() {
        this.elements  = new ArrayList<>();
        MEmoji mentmp = new MEmoji();

        mentmp.setId(2);
        mentmp.setRid(R.drawable.e2);
        mentmp.setRmid(R.drawable.e2_mini);
        mentmp.setTexto("<em class=\"em em-smile\">" + Keys.EMO2 + "</em>");
        this.elements.add(mentmp);

        // A fresh MEmoji is needed before each block because the list holds references. Reusing
        // the previous object would overwrite the entry already added.
        mentmp = new MEmoji();
        mentmp.setId(1);
        mentmp.setRid(R.drawable.e1);
        mentmp.setRmid(R.drawable.e1_mini);
        mentmp.setTexto("<em class=\"em em-laugth\">" + Keys.EMO1 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();


        mentmp.setId(3);
        mentmp.setRid(R.drawable.e3);
        mentmp.setRmid(R.drawable.e3_mini);
        mentmp.setTexto("<em class=\"em em-wink\">" + Keys.EMO3 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(4);
        mentmp.setRid(R.drawable.e4);
        mentmp.setRmid(R.drawable.e4_mini);
        mentmp.setTexto("<em class=\"em em-tongue\">" + Keys.EMO4 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(5);
        mentmp.setRid(R.drawable.e5);
        mentmp.setRmid(R.drawable.e5_mini);
        mentmp.setTexto("<em class=\"em em-glasses\">" + Keys.EMO5 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();


        mentmp.setId(6);
        mentmp.setTexto("<em class=\"em em-surprise\">" + Keys.EMO6 + "</em>");
        mentmp.setRid(R.drawable.e6);
        mentmp.setRmid(R.drawable.e6_mini);
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(9);
        mentmp.setTexto("<em class=\"em em-flirty\">" + Keys.EMO9 + "</em>");
        mentmp.setRmid(R.drawable.e9_mini);
        mentmp.setRid(R.drawable.e9);
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(14);
        mentmp.setRid(R.drawable.e14);
        mentmp.setRmid(R.drawable.e14_mini);
        mentmp.setTexto("<em class=\"em em-love\">" + Keys.EMO14 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(10);
        mentmp.setRid(R.drawable.e10);
        mentmp.setRmid(R.drawable.e10_mini);
        mentmp.setTexto("<em class=\"em em-blush\">" + Keys.EMO10 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setTexto("<em class=\"em em-sad\">" + Keys.EMO7 + "</em>");
        mentmp.setId(7);
        mentmp.setRid(R.drawable.e7);
        mentmp.setRmid(R.drawable.e7_mini);
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(8);
        mentmp.setTexto("<em class=\"em em-cry\">" + Keys.EMO8 + "</em>");
        mentmp.setRid(R.drawable.e8);
        mentmp.setRmid(R.drawable.e8_mini);
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(11);
        mentmp.setRid(R.drawable.e11);
        mentmp.setRmid(R.drawable.e11_mini);
        mentmp.setTexto("<em class=\"em em-dizzy\">" + Keys.EMO11 + "</em>");
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(12);
        mentmp.setTexto("<em class=\"em em-angry\">" + Keys.EMO12 + "</em>");
        mentmp.setRmid(R.drawable.e12_mini);
        mentmp.setRid(R.drawable.e12);
        this.elements.add(mentmp);
        mentmp = new MEmoji();

        mentmp.setId(13);
        mentmp.setRid(R.drawable.e13);
        mentmp.setRmid(R.drawable.e13_mini);
        mentmp.setTexto("<em class=\"em em-skeptic\">" + Keys.EMO13 + "</em>");
        this.elements.add(mentmp);

    }
}
