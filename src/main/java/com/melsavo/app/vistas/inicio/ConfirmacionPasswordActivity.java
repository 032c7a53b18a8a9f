/*
 * Shows a fixed password-confirmation screen with no title bar and reports it to analytics as
 * CONFIRM_PASSWORD. The screen closes when its back arrow is tapped, and it plays the same scale
 * animations on opening and pausing.
 */
package com.melsavo.app.vistas.inicio;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.melsavo.app.R;

public class ConfirmacionPasswordActivity extends FragmentActivity
	implements android.view.View.OnClickListener{

	
	private Context contexto;
	private ImageView atras;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_confirmacion_pass);
		contexto = this;
		overridePendingTransition(R.anim.scale_from_corner, R.anim.scale_to_corner);
		
		atras = (ImageView) findViewById(R.id.atras);
		atras.setOnClickListener(this);
		
		AppMelsavo.getInstance().notifyGAScreen("CONFIRM_PASSWORD");
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	@Override
	public void onClick(View v) {
		if(v==atras){
			finish();
		}
		
	}
}
