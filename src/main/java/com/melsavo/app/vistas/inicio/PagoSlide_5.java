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
 * The fifth payment slide switches between VIP and credits content using the type from its own
 * arguments.
 */
public class PagoSlide_5 extends Fragment {
	
	private TextView texto, subtexto;
	private ImageView imagen;
	
	private static int pagina;
	private static String tipo = "";
	
	public static  PagoSlide_5 newInstance(String texto, int pagina) {
		
		PagoSlide_5 fragment = new PagoSlide_5();
		
		Bundle args = new Bundle();
		args.putString("texto", texto);
		args.putInt("pagina", pagina);
		
		// The static field is shared across instances; each view reads its type from its own
		// arguments when it is built.
		tipo = texto;
		PagoSlide_5.pagina = pagina;
	
		fragment.setArguments(args);
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);

	    texto = v.findViewById(R.id.texto);
	    subtexto = v.findViewById(R.id.texto2);
	    imagen = v.findViewById(R.id.imagen);
	    
	    // Only the exact string "VIP" picks VIP content. A fragment without arguments falls through to
	    // credits, and a null type throws here.
	    String tipo = getArguments() != null ? getArguments().getString("texto") : "";
	    if( tipo.equals("VIP") ) {
	    	
		    texto.setText( getResources().getString(R.string.eslogan_vip_5) );
		    subtexto.setText( getResources().getString(R.string.eslogan_vip_5_1) );
		    imagen.setImageResource(R.drawable.vip_5);
		    
	    } else {
		    
	    	texto.setText( getResources().getString(R.string.eslogan_creditos_5) );
		    subtexto.setText( getResources().getString(R.string.eslogan_creditos_5_1) );
	    	imagen.setImageResource(R.drawable.creditos_5);
	    	
	    }
	    
	    return v;
	}
	
}
