/*
 * Builds a payment slide with fixed content: the eslogan_vip_11 pair of strings over the iconos_11
 * drawable. newInstance still records the type and page in the arguments and overwrites this
 * class's static copies on every call. onCreateView reads neither, so any type, including null,
 * gives the same view.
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

public class PagoSlide_11 extends Fragment {

    private TextView texto, subtexto;
    private ImageView imagen;

    private static int pagina;
    private static String tipo = "";

    public static PagoSlide_11 newInstance(String texto, int pagina) {

        PagoSlide_11 fragment = new PagoSlide_11();

        Bundle args = new Bundle();
        args.putString("texto", texto);
        args.putInt("pagina", pagina);

        tipo = texto;
        PagoSlide_11.pagina = pagina;

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shared fragment_pago_slide_1 layout is inflated with attachToRoot false. The
        // container adds it, and it is the view returned below, so the three lookups must match
        // ids in that file.
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);

        texto       = v.findViewById(R.id.texto);
        subtexto    = v.findViewById(R.id.texto2);
        imagen      = v.findViewById(R.id.imagen);

        texto.setText( getResources().getString(R.string.eslogan_vip_11) );
        subtexto.setText( getResources().getString(R.string.eslogan_vip_11_1) );
        imagen.setImageResource(R.drawable.iconos_11);

        return v;
    }
}
