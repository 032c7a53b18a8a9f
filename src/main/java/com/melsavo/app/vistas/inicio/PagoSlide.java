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
 * tipo and pagina are static, so every instance shares them. The values set by the latest
 * newInstance call apply to all slides created afterwards.
 */
public class PagoSlide extends Fragment {

    private static String tipo;
    private TextView texto;
    private TextView subtexto;

    private ImageView imagen;

    private static int pagina;


    public static PagoSlide newInstance(String texto, int pagina) {

        PagoSlide pagoslide = new PagoSlide();

        // These values are not stored in arguments, so they are lost if the process is recreated.
        // onCreateView would then call equals on a null tipo.
        tipo = texto;

        PagoSlide.pagina = pagina;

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



        // Only "CREDITOS" with page 101 or 102 changes the text. Any other combination leaves the
        // layout's default texts.
        if(tipo.equals("CREDITOS")){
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
