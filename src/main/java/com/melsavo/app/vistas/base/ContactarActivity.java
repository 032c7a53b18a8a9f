/*
 * Offers a contact screen with two paths: tapping the registered-user row or its label opens
 * LoginActivity with a redirect extra, and tapping the other row or its label opens
 * ContactarNoActivity. The action bar is replaced by a custom view whose back row closes the
 * screen.
 */
package com.melsavo.app.vistas.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.componentes.TitleGris;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.vistas.inicio.LoginActivity;

public class ContactarActivity extends MyActivityFragment implements View.OnClickListener {
	private Context contexto;
	private LinearLayout lusuario;
	private LinearLayout lusuariono;
	private TextView usuario;
	private TextView nousuario;
	private TitleGris titulo;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_contactar);
       contexto=this;
       createActionBar();
       lusuario=(LinearLayout)findViewById(R.id.lusuario);
       lusuariono=(LinearLayout)findViewById(R.id.lusuariono);
       usuario=(TextView)findViewById(R.id.tusuario);
       nousuario=(TextView)findViewById(R.id.tusuariono);
       usuario.setOnClickListener(this);
       nousuario.setOnClickListener(this);
       lusuario.setOnClickListener(this);
       lusuariono.setOnClickListener(this);
	}
	/**
	 * Hides the default home icon and title so only the inflated custom view shows; its back row
	 * simply finishes this activity.
	 */
	public void createActionBar(){
		getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
		TextView tv=(TextView)mCustomView.findViewById(R.id.titulo);
		tv.setText(getResources().getString(R.string.contactar));
		LinearLayout up=(LinearLayout)mCustomView.findViewById(R.id.latras);
		up.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);		
	}
	@Override
	public void onClick(View v) {
		// Each choice is wired on both its row and its text, so either view leads to the same
		// screen.
		if(v==lusuario||v==usuario){
			Intent inten=new Intent(contexto,LoginActivity.class);
			// LoginActivity receives redirect set to contacto; no other data is passed.
			inten.putExtra("redirect", "contacto");
			startActivity(inten);
			// Zero animations make the switch to the login screen immediate.
			overridePendingTransition(0, 0);
		}else if(v==lusuariono||v==nousuario){
			Intent i=new Intent(contexto,ContactarNoActivity.class);
			startActivity(i);
		}
	}
}
