/*
 * Fragment for one of three credit slides: newInstance stores the position in the arguments, and
 * onCreateView picks an image, headline and slogan for it from resources. Positions 0, 1 and 2 map
 * to the drawables creditos_3, creditos_1 and creditos_2 with their matching slogans. Any other
 * position leaves the slide_creditos_1 layout as inflated.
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

public class PagoSlideCreditos extends Fragment {

    /**
     * Static, so it holds the position of whichever instance built its view last; each
     * onCreateView reloads it from its own arguments before the switch reads it.
     */
    private static int posicion = 0;
    private TextView texto;
    private TextView subtexto;

    private ImageView imagen;

    private static int especifico;
    private static String texto1;
    private static String texto2;

    private String texto1_op1;
    private String texto1_op2;
    private String texto1_op3;

    private String texto2_op1;
    private String texto2_op2;
    private String texto2_op3;

	private String texto1_op1_100;
	private String texto1_op2_100;
	private String texto1_op3_100;

	private String texto2_op1_100;
	private String texto2_op2_100;
	private String texto2_op3_100;

    public static PagoSlideCreditos newInstance(int position) {

        PagoSlideCreditos pagoslidecreditos = new PagoSlideCreditos();

        Bundle bun = new Bundle();
        bun.putInt("posicion", position);
        pagoslidecreditos.setArguments(bun);

        return pagoslidecreditos;

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.slide_creditos_1, container, false);

        texto = root.findViewById(R.id.texto);
        subtexto = root.findViewById(R.id.texto2);
        imagen = root.findViewById(R.id.imagen);
		
		
		// Needs arguments, so instances must come from newInstance; without them getArguments()
		// returns null and this line throws.
		posicion = this.getArguments().getInt("posicion");

		texto1_op1=getString(R.string.ponteaquiporcantidad);
		texto1_op2=getString(R.string.creditos_por_busqueda);
		texto1_op3=getString(R.string.creditos_por_mobis);

        texto2_op1=getString(R.string.eslogan_creditos_3_1);
		texto2_op2=getString(R.string.eslogan_creditos_1_1);
		texto2_op3=getString(R.string.eslogan_creditos_2_1);

		
		// Example: newInstance(1) shows creditos_1 with the creditos_por_busqueda headline and the
		// eslogan_creditos_1_1 slogan.
		switch(posicion){
			case 0:
				imagen.setImageResource(R.drawable.creditos_3);
				texto.setText(texto1_op1);
				subtexto.setText(texto2_op1);
				break;
			case 1:
				imagen.setImageResource(R.drawable.creditos_1);
				texto.setText(texto1_op2);
				subtexto.setText(texto2_op2);
				break;
			case 2:
				imagen.setImageResource(R.drawable.creditos_2);
				texto.setText(texto1_op3);
				subtexto.setText(texto2_op3);
				break;
		}
		


        return root;
    }
}
