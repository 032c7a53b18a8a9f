/*
 * Builds the third payment slide with VIP or credits strings and image. The type comes from this
 * fragment's arguments when the "texto" key is present. Otherwise it comes from a static field
 * that starts as "CREDITOS" and then holds whatever the latest newInstance call passed.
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

public class PagoSlide_3 extends Fragment {
	
	private TextView texto, subtexto;
	private ImageView imagen;
	
	private static int pagina;
	private static String tipo = "CREDITOS";
	
	public static  PagoSlide_3 newInstance(String texto, int pagina) {
		
		PagoSlide_3 fragment = new PagoSlide_3();
		
		Bundle args = new Bundle();
		args.putString("texto", texto);
		args.putInt("pagina", pagina);
		
		// This replaces the "CREDITOS" default used by instances without arguments. Passing null
		// makes the check in onCreateView throw.
		tipo = texto;
		PagoSlide_3.pagina = pagina;
	
		fragment.setArguments(args);
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);

	    texto = v.findViewById(R.id.texto);
	    subtexto = v.findViewById(R.id.texto2);
	    imagen = v.findViewById(R.id.imagen);
	    
	    Bundle args = getArguments();
	    // containsKey decides the source, so a key mapped to null is still taken from the
	    // arguments and not from the static field. A fragment without arguments, created before
	    // any newInstance call, reads "CREDITOS" and shows credits.
	    String tipoSlide = args != null && args.containsKey("texto") ? args.getString("texto") : tipo;
	    // Only the exact string "VIP" selects VIP content. "vip", "CREDITOS" or any other text
	    // falls to the else branch.
	    if( tipoSlide.equals("VIP") ) {
	    	
		    texto.setText( getResources().getString(R.string.eslogan_vip_3) );
		    subtexto.setText( getResources().getString(R.string.eslogan_vip_3_1) );
		    imagen.setImageResource(R.drawable.vip_3);
		    
	    } else {
		    
	    	texto.setText( getResources().getString(R.string.eslogan_creditos_3) );
		    subtexto.setText( getResources().getString(R.string.eslogan_creditos_3_1) );
	    	imagen.setImageResource(R.drawable.creditos_3);
	    	
	    }
	    
	    return v;
	}
	
}
