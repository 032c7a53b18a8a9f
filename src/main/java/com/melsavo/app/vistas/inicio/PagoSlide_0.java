/*
 * Fragment for a fixed VIP slide: onCreateView always fills fragment_pago_slide_1 with the
 * eslogan_vip_0 texts and the vip_0 image.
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

public class PagoSlide_0 extends Fragment {
	private static String tipo = "";
	private TextView texto;
    private TextView subtexto;

	private ImageView imagen;
	
	private static int pagina;
	

	
	/**
	 * Stores the type under the key "texto" and the page both in the arguments and in static
	 * fields that every instance shares. onCreateView builds the same view whatever values are
	 * passed.
	 */
	public static PagoSlide_0 newInstance(String tipo, int pagina){
        
        PagoSlide_0 pagoslide_0 = new PagoSlide_0();
                
        Bundle bun = new Bundle();
        bun.putString("texto", tipo);
        bun.putInt("pagina", pagina);
        
        PagoSlide_0.tipo = tipo;
        PagoSlide_0.pagina = pagina;
        pagoslide_0.setArguments(bun);
        
        return pagoslide_0;
        
        
    }
	
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_pago_slide_1, container, false);
		
		texto = root.findViewById(R.id.texto);
		subtexto = root.findViewById(R.id.texto2);
        imagen = root.findViewById(R.id.imagen);
		
		texto.setText(this.getResources().getString(R.string.eslogan_vip_0));
		subtexto.setText(this.getResources().getString(R.string.eslogan_vip_0_1));
		imagen.setImageResource(R.drawable.vip_0);

        
        return root;
    }
}
