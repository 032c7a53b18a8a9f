/*
 * Builds the second payment slide and chooses between two sets of strings and images. newInstance
 * writes the type into this fragment's arguments and into a static field shared by the class.
 * onCreateView prefers the argument, falls back to the static value, and then compares the result
 * with "VIP".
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
 * The second payment slide switches between VIP and credits content using the type passed in its
 * own arguments.
 */
public class PagoSlide_2 extends Fragment {
	
	private TextView texto, subtexto;
	private ImageView imagen;
	
	private static int pagina;
	private static String tipo = "";
	
	public static  PagoSlide_2 newInstance(String texto, int pagina) {
		
		PagoSlide_2 fragment = new PagoSlide_2();
		
		Bundle args = new Bundle();
		args.putString("texto", texto);
		args.putInt("pagina", pagina);
		
		// The static field is shared and only used when an instance has no type argument of its own.
		tipo = texto;
		PagoSlide_2.pagina = pagina;
	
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
	    // Bundle.getString with a default also returns that default when the key holds null.
	    // Example: newInstance(null, 2) sets tipo to null as well, so tipoActual is null and the
	    // equals call below throws. If a later call had set tipo to "VIP", this slide would
	    // instead show VIP content.
	    String tipoActual = args != null ? args.getString("texto", tipo) : tipo;
	    // The match is exact and case-sensitive. An empty static default or any other string
	    // selects the credits branch.
	    if( tipoActual.equals("VIP") ) {
	    	
		    texto.setText( getResources().getString(R.string.eslogan_vip_2) );
		    subtexto.setText( getResources().getString(R.string.eslogan_vip_2_1) );
		    imagen.setImageResource(R.drawable.vip_2);
		    
	    } else {
		    
	    	texto.setText( getResources().getString(R.string.eslogan_creditos_2) );
		    subtexto.setText( getResources().getString(R.string.eslogan_creditos_2_1) );
	    	imagen.setImageResource(R.drawable.creditos_2);
	    	
	    }
	    
	    return v;
	}
	
}
