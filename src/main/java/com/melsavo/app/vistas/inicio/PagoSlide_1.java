package com.melsavo.app.vistas.inicio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melsavo.app.R;

/**
 * One page of the payment slides. It shows VIP or credits slogans and image depending on the type
 * in its own arguments, and loads a background with Glide.
 */
public class PagoSlide_1 extends Fragment {
	
	private TextView texto, subtexto;
	private ImageView fondo, imagen;
	
	/**
	 * These are static, so they hold the values from the most recent newInstance call; the type
	 * shown is read from each instance's own arguments.
	 */
	private static int pagina;
	private static String tipo = "";
	
	public static  PagoSlide_1 newInstance(String texto, int pagina) {
		
		PagoSlide_1 fragment = new PagoSlide_1();
		
		Bundle args = new Bundle();
		args.putString("texto", texto);
		args.putInt("pagina", pagina);
		
		// This overwrites the shared static type for all existing instances. A null texto shows
		// the credits content.
		tipo = texto;
		PagoSlide_1.pagina = pagina;
	
		fragment.setArguments(args);
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);

	    texto = v.findViewById(R.id.texto);
	    subtexto = v.findViewById(R.id.texto2);
	    imagen = v.findViewById(R.id.imagen);
	    fondo  = v.findViewById(R.id.fondo_pago);
	    
	    RequestOptions options = new RequestOptions().centerInside();
        // The background is loaded through Glide using the activity, so getActivity() must not be
        // null when the view is created.
        Glide.with(getActivity()).load(R.drawable.fondo_pago_slide).into(fondo);
        
	    // Only the exact, case-sensitive string "VIP" selects the VIP content. Any other value,
	    // including the initial empty string, shows the credits content.
	    if( "VIP".equals( getArguments() != null ? getArguments().getString("texto") : tipo ) ) {
	    	
		    texto.setText( getResources().getString(R.string.eslogan_vip_1) );
		    subtexto.setText( getResources().getString(R.string.eslogan_vip_1_1) );
		    imagen.setImageResource(R.drawable.vip_1);
		    
	    } else {
		    
	    	texto.setText( getResources().getString(R.string.eslogan_creditos_1) );
		    subtexto.setText( getResources().getString(R.string.eslogan_creditos_1_1) );
	    	imagen.setImageResource(R.drawable.creditos_1);
	    	
	    }
	    
	    return v;
	}
	
}
