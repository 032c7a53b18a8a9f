package com.melsavo.app.modelos;

/**
 * City suggestion from the cities-suggest reply: ids of the city, its province and country, and the
 * label shown to the user.
 */
public class City {

    /**
     * The three ids are plain ints, so an id that is never set reads as 0.
     */
    private int id;
    private int provinceId;
    private int countryId;
    /**
     * The text shown in the suggestion list; null until set.
     */
    private String label;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
