/*
 * A click listener that captures five ImageViews, a TextView, a Button and the MainActivity when
 * it is built. On each click it passes all of them, plus the clicked view, to one MainActivity
 * method. The fields are final, so every click uses the same views.
 */
package com.melsavo.app;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class VotarClickListener implements View.OnClickListener {
    public final ImageView imagen1;
    public final ImageView imagen2;
    public final ImageView imagen3;
    public final ImageView imagen4;
    public final ImageView imagen5;
    public final TextView texto;
    public final Button boton;
    public final MainActivity mainActivity;


    public VotarClickListener(MainActivity mainActivity, ImageView imagen1, ImageView imagen2, ImageView imagen3, ImageView imagen4, ImageView imagen5, TextView texto,  Button boton) {
        this.mainActivity = mainActivity;
        this.imagen1 = imagen1;
        this.imagen2 = imagen2;
        this.imagen3 = imagen3;
        this.imagen4 = imagen4;
        this.imagen5 = imagen5;
        this.texto = texto;
        this.boton = boton;
    }

    @Override
    public final void onClick(View view) {
        // The arguments keep the constructor's order, with the clicked view last.
        mainActivity._lambda$votar$32$com_melsavo_app_MainActivity(this.imagen1, this.imagen2, this.imagen3, this.imagen4, this.imagen5, this.texto, this.boton, view);
    }
}
