package com.melsavo.app.componentes;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Utiles;

/**
 * Chip of one chosen search filter: its text (tap to edit the filter) and a close mark (tap to
 * remove it). It carries the filter's group, section, fragment and id; both taps hand the chip
 * itself to the ListenerTag.
 */
public class Pastilla extends LinearLayout {

    public interface ListenerTag {
        void clickCerrar(View view);

        void clickEditar(View view);
    }

    private final TextView texto;
    private final TextView cerrar;
    /**
     * grupo, idFragment and seccion stay 0, and idTag stays null, until set.
     */
    private int grupo;
    private int idFragment;
    private String idTag;
    private int seccion;

    public Pastilla(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.borde_redondeado_azul);
        int pad = Utiles.dpToPixel(8, context);
        // Horizontal padding is 8 dp and vertical padding is 4 dp.
        setPadding(pad, pad / 2, pad, pad / 2);
        texto = new TextView(context);
        cerrar = new TextView(context);
        // The close mark is plain text, so the chip needs no icon resource.
        cerrar.setText("\u2715");
        cerrar.setPadding(pad, 0, 0, 0);
        addView(texto);
        addView(cerrar);
    }

    /** Sets the chip text and its tag ("section#id"). */
    public void initComponent(String text, String tag) {
        texto.setText(text);
        // The tag is set on the chip itself, which is the view the listener receives. The listener
        // can therefore read it with getTag.
        setTag(tag);
    }

    /**
     * Calling this again replaces both handlers. The listener must not be null by the time a tap
     * arrives.
     */
    public void setListener(final ListenerTag listener) {
        // Hands over the chip, not the tapped TextView, so the listener can reach grupo, seccion,
        // idFragment and idTag.
        texto.setOnClickListener(v -> listener.clickEditar(this));
        cerrar.setOnClickListener(v -> listener.clickCerrar(this));
    }

    public int getGrupo() {
        return grupo;
    }

    public void setGrupo(int grupo) {
        this.grupo = grupo;
    }

    public int getIdFragment() {
        return idFragment;
    }

    public void setIdFragment(int idFragment) {
        this.idFragment = idFragment;
    }

    public String getIdTag() {
        return idTag;
    }

    public void setIdTag(String idTag) {
        this.idTag = idTag;
    }

    public int getSeccion() {
        return seccion;
    }

    public void setSeccion(int seccion) {
        this.seccion = seccion;
    }
}
