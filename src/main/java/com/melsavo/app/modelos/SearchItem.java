/*
 * Advanced-search option that moves between screens in two ways: as a Parcel, written field by
 * field and rebuilt by CREATOR, and through Java serialization. The private Parcel constructor and
 * writeToParcel must handle the fields in the same order and with the same types, or the rebuilt
 * item gets shifted values.
 */
package com.melsavo.app.modelos;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Option of the advanced search. It is Parcelable for the options fragment's arguments and
 * Serializable for the section-to-items map passed between BusquedaFragment and
 * BusquedaAdvancedFragment. id is "grupo#seccion#mapValue"; a checked item (check 1) is sent as
 * mapKey[]=mapValue.
 */
public class SearchItem implements Parcelable, Serializable {

    /**
     * Fixed at 1 so that serialized items still read back after the class is rebuilt; changing the
     * fields in an incompatible way calls for a new value.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String mapKey;
    private int mapValue;
    private String descripcion;
    private int check;
    private int seccion;
    private int idFragment;
    private int grupo;

    public SearchItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: strings and ints alternate as id, name,
     * mapKey, mapValue, descripcion, check, seccion, idFragment, grupo.
     */
    private SearchItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        mapKey = in.readString();
        mapValue = in.readInt();
        descripcion = in.readString();
        check = in.readInt();
        seccion = in.readInt();
        idFragment = in.readInt();
        grupo = in.readInt();
    }

    /**
     * Required by Parcelable; the Parcel and Bundle machinery use it to rebuild items and typed
     * arrays.
     */
    public static final Creator<SearchItem> CREATOR = new Creator<SearchItem>() {
        @Override
        public SearchItem createFromParcel(Parcel in) {
            return new SearchItem(in);
        }

        @Override
        public SearchItem[] newArray(int size) {
            return new SearchItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed, since Parcel writes and reads back null. Any new field must be
        // added here and in the Parcel constructor at the same position.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(mapKey);
        dest.writeInt(mapValue);
        dest.writeString(descripcion);
        dest.writeInt(check);
        dest.writeInt(seccion);
        dest.writeInt(idFragment);
        dest.writeInt(grupo);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public int getMapValue() {
        return mapValue;
    }

    public void setMapValue(int mapValue) {
        this.mapValue = mapValue;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public int getSeccion() {
        return seccion;
    }

    public void setSeccion(int seccion) {
        this.seccion = seccion;
    }

    public int getIdFragment() {
        return idFragment;
    }

    public void setIdFragment(int idFragment) {
        this.idFragment = idFragment;
    }

    public int getGrupo() {
        return grupo;
    }

    public void setGrupo(int grupo) {
        this.grupo = grupo;
    }
}
