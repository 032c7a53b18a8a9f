/*
 * Fragment that builds a payment slide from slide_ponme_aqui and fills its two text views only
 * when the type is CREDITOS and the page is 101 or 102. newInstance writes both values to static
 * fields and to the fragment arguments. onCreateView reads the arguments first and falls back to
 * the statics only when there are none.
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

/**
 * tipo and pagina are static, so every instance shares them. Each slide reads its own values
 * from its arguments, set by newInstance.
 */
public class PagoSlide extends Fragment {

    private static String tipo;
    private TextView texto;
    private TextView subtexto;

    private ImageView imagen;

    /**
     * Shared by every instance, so the last newInstance call wins: creating page 101 and then page
     * 102 leaves this at 102 for both.
     */
    private static int pagina;


    public static PagoSlide newInstance(String texto, int pagina) {

        PagoSlide pagoslide = new PagoSlide();

        // These values are also stored in arguments, so they survive if the process is recreated.
        tipo = texto;

        PagoSlide.pagina = pagina;

        Bundle args = new Bundle();
        args.putString("tipo", texto);
        args.putInt("pagina", pagina);
        pagoslide.setArguments(args);

        return pagoslide;

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.slide_ponme_aqui, container, false);

        texto = root.findViewById(R.id.texto);
        subtexto = root.findViewById(R.id.texto2);
        imagen = root.findViewById(R.id.imagen);

        Bundle args = getArguments();
        // Arguments take priority, so each instance made by newInstance keeps its own type and
        // page even after later calls overwrite the statics.
        String tipo = args != null ? args.getString("tipo") : PagoSlide.tipo;
        int pagina = args != null ? args.getInt("pagina") : PagoSlide.pagina;



        // Calling equals on the constant tolerates a null type. Example: ("CREDITOS", 102) sets
        // the mobis headline with the same second line as 101, while any other type or page leaves
        // the layout's own text.
        if("CREDITOS".equals(tipo)){
            if(pagina == 101){
                texto.setText(getResources().getString(R.string.creditos_por_busqueda));
                subtexto.setText(getResources().getString(R.string.creditos_por_busqueda_dos));
            }
            else if (pagina==102){
                texto.setText(getResources().getString(R.string.creditos_por_mobis));
                subtexto.setText(getResources().getString(R.string.creditos_por_busqueda_dos));
            }
        }

        return root;
    }
}
