/*
 * Shows one fixed payment slide. newInstance stores the type and page in the fragment's arguments
 * and in static fields shared by the class. onCreateView then inflates the shared slide layout and
 * fills its two texts and image from the eslogan_vip_10 strings and the creditos_10 drawable. The
 * type and page passed in never change what this slide shows.
 */
package com.melsavo.app.vistas.inicio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsavo.app.R;

public class PagoSlide_10 extends Fragment {

    private TextView texto, subtexto;
    private ImageView imagen;

    private static int pagina;
    private static String tipo = "";

    public static PagoSlide_10 newInstance(String texto, int pagina) {

        PagoSlide_10 fragment = new PagoSlide_10();

        Bundle args = new Bundle();
        args.putString("texto", texto);
        args.putInt("pagina", pagina);

        // Each call overwrites these static values for every instance of this class, while the
        // bundle keeps this fragment's own copy.
        tipo = texto;
        PagoSlide_10.pagina = pagina;

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This inflates the layout that PagoSlide_1 also uses, without attaching it, so that
        // layout must keep the ids texto, texto2 and imagen.
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);

        texto       = v.findViewById(R.id.texto);
        subtexto    = v.findViewById(R.id.texto2);
        imagen      = v.findViewById(R.id.imagen);

        texto.setText( getResources().getString(R.string.eslogan_vip_10) );
        subtexto.setText( getResources().getString(R.string.eslogan_vip_10_1) );
        imagen.setImageResource(R.drawable.creditos_10);

        return v;
    }
}
