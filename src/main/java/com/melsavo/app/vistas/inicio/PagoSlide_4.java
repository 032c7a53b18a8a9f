/*
 * Builds the fourth payment slide. Unlike the other switching slides, onCreateView first reads the
 * static tipo, which the latest newInstance call of this class set. It consults its own arguments
 * only when that value is empty.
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
 * The fourth payment slide shows VIP or credits content for a non-empty type, taken from
 * newInstance or, after a restore, from its arguments.
 */
public class PagoSlide_4 extends Fragment {
	
	private TextView texto, subtexto;
	private ImageView imagen;
	
	private static int pagina;
	private static String tipo = "";
	
	public static  PagoSlide_4 newInstance(String texto, int pagina) {
		
		PagoSlide_4 fragment = new PagoSlide_4();
		
		Bundle args = new Bundle();
		args.putString("texto", texto);
		args.putInt("pagina", pagina);
		
		tipo = texto;
		PagoSlide_4.pagina = pagina;
	
		fragment.setArguments(args);
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);

	    texto = v.findViewById(R.id.texto);
	    subtexto = v.findViewById(R.id.texto2);
	    imagen = v.findViewById(R.id.imagen);

	    // The argument value is written back into the static field, so it then applies to later
	    // instances too. Example: newInstance("VIP", 4) followed by newInstance("CREDITOS", 4)
	    // leaves tipo as "CREDITOS", and both views built after that show credits.
	    if (tipo.isEmpty() && getArguments() != null) {
	        tipo = getArguments().getString("texto", "");
	    }


	         // If both sources are empty, nothing is set here, and the layout's own text and image
	         // stay as they are.
	         if( !tipo.isEmpty()){


					if( tipo.equals("VIP") ){
						texto.setText( getResources().getString(R.string.eslogan_vip_4) );
						subtexto.setText( getResources().getString(R.string.eslogan_vip_4_1) );
						imagen.setImageResource(R.drawable.vip_4);
					}else {
						texto.setText( getResources().getString(R.string.eslogan_creditos_4) );
						subtexto.setText( getResources().getString(R.string.eslogan_creditos_4_1) );
						imagen.setImageResource(R.drawable.creditos_4);
					}

			}
	    
	    return v;
	}
	
}
