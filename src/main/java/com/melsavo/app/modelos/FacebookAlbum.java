/*
 * Parcelable lets lists of albums travel in intent extras. writeToParcel and the private Parcel
 * constructor must handle the same four fields in the same order. The public empty constructor and
 * the setters build instances from a reply.
 */
package com.melsavo.app.modelos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook album, or a photo of one, passed to GridActivity in the "albums" extra. grupo 1 marks
 * an album; for a photo, cover is the picture URL.
 */
public class FacebookAlbum implements Parcelable {

    private String id;
    private String cover;
    private String name;
    private int grupo;

    /**
     * Strings start as null and grupo as 0 until the setters run.
     */
    public FacebookAlbum() {
    }

    private FacebookAlbum(Parcel in) {
        // Same order as writeToParcel: id, cover, name, grupo; swapping two strings would silently
        // exchange their values.
        id = in.readString();
        cover = in.readString();
        name = in.readString();
        grupo = in.readInt();
    }

    /**
     * Android looks up this public static field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<FacebookAlbum> CREATOR = new Creator<FacebookAlbum>() {
        @Override
        public FacebookAlbum createFromParcel(Parcel in) {
            return new FacebookAlbum(in);
        }

        @Override
        public FacebookAlbum[] newArray(int size) {
            return new FacebookAlbum[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString gives null back for it.
        dest.writeString(id);
        dest.writeString(cover);
        dest.writeString(name);
        dest.writeInt(grupo);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGrupo() {
        return grupo;
    }

    public void setGrupo(int grupo) {
        this.grupo = grupo;
    }
}
