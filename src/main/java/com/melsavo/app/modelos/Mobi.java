package com.melsavo.app.modelos;

import android.content.Context;
import android.os.Environment;

import com.melsavo.app.utiles.Utiles;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Received mobi. setTitulo splits the raw title into a type and a title.
 */
public class Mobi {

    private int id;
    private String idPersona;
    private int from;
    private long tiempo;
    private String titulo;
    private long leido;
    private String tipoMobi;
    /**
     * Starts as "" rather than null, though setBody can still store null.
     */
    private String body = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTiempo() {
        return tiempo;
    }

    public void setTiempo(long tiempo) {
        this.tiempo = tiempo;
    }

    public String getTitulo() {
        return titulo;
    }

    /**
     * The raw value is expected as "type;title". For example "foto;Hi" sets the type to "foto" and
     * the title to "Hi". With no ';', or with more than one, only the first part is used as the
     * type and the current title is left as it was. A null argument throws NullPointerException.
     */
    public void setTitulo(String titulo) {

        String[] tmp = titulo.split(";");
        if(tmp.length == 2) {
            setTipoMobi(tmp[0]);
            this.titulo = tmp[1];
        } else {
            setTipoMobi(tmp[0]);
        }
    }

    public long getLeido() {
        return leido;
    }

    public void setLeido(long leido) {
        this.leido = leido;
    }

    public String getTipoMobi() {
        return tipoMobi;
    }

    public void setTipoMobi(String tipoMobi) {
        this.tipoMobi = tipoMobi;
    }

    public String getIdPersona() {
        return idPersona;
    }

    public void setIdPersona(String idPersona) {
        this.idPersona = idPersona;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() { return body; }

    /**
     * Return the unique file location for a received mobi
     * Used to check the file existence / download / directly show
     */
    @Nullable
    public static File getMobiFile(Context context, String filename) {
        // Returns null when there is no external files directory, so every caller must check for
        // null before using the result.
        final String directory = Environment.DIRECTORY_PICTURES;
        if (directory == null) return null;

        File baseDir = context.getExternalFilesDir(directory);
        if (baseDir == null) return null;

        // The filename is appended after a '/', so it must be a bare name with no leading
        // separator.
        String path = baseDir.getAbsolutePath() + '/' + filename;
        return new File(path);
    }

    /**
     * Return the old public location for a received mobi
     * Used to check if exists and move to appFiles
     */
    @Deprecated
    private static File getDeprecatedMobiFile(String filename) {
        // As in getMobiFile, the filename is appended after a '/'.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + '/' + filename;
        return new File(path);
    }

    /**
     * Check whether the mobi file exists
     * If the file exists in the old location, move it to the app folder and delete the old one
     */
    public static boolean mobiFileExists(Context context, String filename) {
        // Checks for the new location before migrating; if none is available this returns false
        // and the old file is left in place.
        File mobiFile = getMobiFile(context, filename);
        if (mobiFile == null) return false;

        // Check & move if needed for no deprecation
        moveDeprecatedMobiFile(context, filename);

        return mobiFile.exists();
    }

    private static void moveDeprecatedMobiFile(Context context, String filename) {
        // Check if the file exists
        File deprecated = getDeprecatedMobiFile(filename);
        // The old file is deleted only after it was copied to the new location.
        if (deprecated.exists()) {
            // Try to copy the new location file
            try {
                File copy = getMobiFile(context, filename);
                if (copy != null) {
                    Utiles.copyFile(deprecated, copy);
                    // Delete the old one location file
                    deprecated.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return "Mobi{" +
                "id=" + id +
                ", idPersona='" + idPersona + '\'' +
                ", from=" + from +
                ", tiempo=" + tiempo +
                ", titulo='" + titulo + '\'' +
                ", leido=" + leido +
                ", tipoMobi='" + tipoMobi + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
