/*
 * Stores received notifications in a single SQLite table through Android's SQLiteOpenHelper, which
 * creates the table on first open and recreates it when the schema version rises. createNotif
 * inserts one row per Notificacion. The two deleteNotif overloads remove one row or all rows.
 * getAllNotifs and getNoticacionesByType rebuild Notificacion objects from the stored rows. The
 * creation script and every query take their column names from the nested ColumnNotificacion
 * constants. Renaming a column therefore means changing that constant, plus raising
 * DATABASE_VERSION so existing databases are rebuilt.
 */
package com.melsavo.app.gestores;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsavo.app.modelos.Notificacion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Esta clase sirve para crear una base de datos local y almacenar las notificaciones
 * Recibidas.
 */
public class NotificacionDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mbfrs.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
     * the table and loses every stored notification.
     */
    public static final int DATABASE_VERSION = 9;
    public static final String NOTIFICACION_TABLE_NAME = "notificacion";
    //DataTypes
    public final static String STRING_TYPE = "text";
    public final static String INT_TYPE = "integer";
    public static final String DATETIME_TYPE = "datetime";

    /**
     * SQLite assigns the _id key with AUTOINCREMENT, so ids of deleted rows are not handed out
     * again. The fecha default applies only when an insert omits that column. createNotif always
     * supplies epoch milliseconds, so stored values are integers despite the datetime declaration,
     * which SQLite's flexible column typing accepts.
     */
    public static final String CREATE_NOTIFICACION_SCRIPT = "create table " + NOTIFICACION_TABLE_NAME + "(" +
            ColumnNotificacion.ID_NOTIFICACION + " integer primary key autoincrement," +
            ColumnNotificacion.BODY_NOTIFICACION + " " + STRING_TYPE + "," +
            ColumnNotificacion.CANTIDAD_NOTIFICACION + " " + INT_TYPE + "," +
            ColumnNotificacion.TITLE_NOTIFICACION + " " + STRING_TYPE + "," +
            ColumnNotificacion.TIPO_NOTIFICACION + " " + STRING_TYPE + "," +
            ColumnNotificacion.SUBTIPO_NOTIFICACION + " " + STRING_TYPE + "," +
            ColumnNotificacion.FECHA_NOTIFICACION + " " + DATETIME_TYPE + " DEFAULT CURRENT_TIMESTAMP" +
            ")";


    /**
     * Formats the current moment as a year-month-day hours:minutes:seconds string, using the
     * device's default locale.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public NotificacionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_NOTIFICACION_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The comparison keeps the drop-and-recreate from running unless the version number
        // actually increases.
        if (newVersion > oldVersion) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + NotificacionDbHelper.NOTIFICACION_TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }


    // Add new notification
    public void createNotif(Notificacion notif) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(ColumnNotificacion.BODY_NOTIFICACION, notif.getMensaje()); // get message
        values.put(ColumnNotificacion.CANTIDAD_NOTIFICACION, notif.getCantidad());
        values.put(ColumnNotificacion.TIPO_NOTIFICACION, notif.getTipo());
        values.put(ColumnNotificacion.SUBTIPO_NOTIFICACION, notif.getSubtipo());
        values.put(ColumnNotificacion.TITLE_NOTIFICACION, notif.getTitulo());
        // Epoch milliseconds, matching the getLong read in both query methods.
        values.put(ColumnNotificacion.FECHA_NOTIFICACION, System.currentTimeMillis());

        // 3. insert
        db.insert(NOTIFICACION_TABLE_NAME, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

    }

    // Deleting notification
    public void deleteNotif(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The int id is concatenated straight into the statement; an id with no row deletes
        // nothing and raises no error.
        db.execSQL("delete from " + NOTIFICACION_TABLE_NAME + " where " + ColumnNotificacion.ID_NOTIFICACION + " = " + id);
    }

    public void deleteNotif() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the table but keeps it. Because of AUTOINCREMENT, rows inserted afterwards still
        // receive ids above the largest one ever used.
        db.execSQL("delete from " + NOTIFICACION_TABLE_NAME);
    }

    // Get data of all notifications
    public List<Notificacion> getAllNotifs() {
        // No ORDER BY is given, so rows come back in SQLite's default order.
        List<Notificacion> notificacions = new ArrayList<>();
        // 1. build the query
        // Select All Query
        String query = "SELECT  * FROM " + NotificacionDbHelper.NOTIFICACION_TABLE_NAME;
        // 2. get reference to readable DB
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // 3. go over each row, build notification and add it to list
            if (cursor.moveToFirst()) {
                do {
                    Notificacion notificacion = new Notificacion();
                    // Each column index is looked up by name, so reading does not depend on the
                    // column order in the creation script.
                    notificacion.setId(cursor.getInt(cursor.getColumnIndex(ColumnNotificacion.ID_NOTIFICACION)));
                    notificacion.setMensaje(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.BODY_NOTIFICACION)));
                    notificacion.setTipo(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.TIPO_NOTIFICACION)));
                    notificacion.setSubtipo(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.SUBTIPO_NOTIFICACION)));
                    notificacion.setCantidad(cursor.getInt(cursor.getColumnIndex(ColumnNotificacion.CANTIDAD_NOTIFICACION)));
                    notificacion.setTitulo(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.TITLE_NOTIFICACION)));
                    notificacion.setFecha(cursor.getLong(cursor.getColumnIndex(ColumnNotificacion.FECHA_NOTIFICACION)));
                    notificacions.add(notificacion);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {

        }

        // return notificacions
        return notificacions;
    }

    /**
     * Selects rows whose body column matches the argument as a LIKE pattern. Without % or _ in it,
     * this acts as an equality test that ignores ASCII letter case. Unlike getAllNotifs, errors
     * here reach the caller.
     */
    public List<Notificacion> getNoticacionesByType(String tipo) {
        List<Notificacion> notis = new ArrayList<>();
        String query = "SELECT  * FROM " + NotificacionDbHelper.NOTIFICACION_TABLE_NAME
                + " WHERE " + ColumnNotificacion.BODY_NOTIFICACION + " LIKE ?;";
        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null argument into the text null, so the bound argument is never
        // null.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(tipo)});
        // 3. go over each row, build notification and add it to list
        if (cursor.moveToFirst()) {
            do {
                Notificacion notificacion = new Notificacion();
                notificacion.setId(cursor.getInt(cursor.getColumnIndex(ColumnNotificacion.ID_NOTIFICACION)));
                notificacion.setMensaje(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.BODY_NOTIFICACION)));
                notificacion.setTipo(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.TIPO_NOTIFICACION)));
                notificacion.setSubtipo(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.SUBTIPO_NOTIFICACION)));
                notificacion.setCantidad(cursor.getInt(cursor.getColumnIndex(ColumnNotificacion.CANTIDAD_NOTIFICACION)));
                notificacion.setTitulo(cursor.getString(cursor.getColumnIndex(ColumnNotificacion.TITLE_NOTIFICACION)));
                notificacion.setFecha(cursor.getLong(cursor.getColumnIndex(ColumnNotificacion.FECHA_NOTIFICACION)));
                notis.add(notificacion);
            } while (cursor.moveToNext());
        }
        return notis;
    }


    /**
     * Single source of the column names used by the creation script, the inserts and the cursor
     * reads.
     */
    public static class ColumnNotificacion {
        public static final String BODY_NOTIFICACION = "body";
        public static final String TIPO_NOTIFICACION = "tipo";
        public static final String SUBTIPO_NOTIFICACION = "subtipo";
        public static final String CANTIDAD_NOTIFICACION = "cantidad";
        public static final String TITLE_NOTIFICACION = "titulo";
        public static final String ID_NOTIFICACION = "_id";
        public static final String FECHA_NOTIFICACION = "fecha";

        /**
         * The private constructor keeps this holder of constants from being instantiated.
         */
        private ColumnNotificacion() {

        }
    }

}
