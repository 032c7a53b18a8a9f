/*
 * Shows one photo with zoom and, when opened from the user's own profile, lets the user delete it.
 * From the profile, it first requests the image's metadata, and once result() gets the answer,
 * procesarThumbor loads a URL sized to the screen; otherwise the given URL is loaded directly.
 * Pressing delete sends either the main-photo request or the album request. The matching answer
 * updates the stored user, sets result code 5 (album) or 6 (main) for the caller and closes the
 * screen.
 */
package com.melsavo.app;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.photoeditor.PhotoView;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Fotografia;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DetalleImagenPerfil extends MyActivityFragment implements MDelegate {
	
	private String url;
	private PhotoView photoView;
	private String titulo_head;
	/**
	 * Album photo id sent with the album delete request and matched against the user's photos when
	 * that request succeeds.
	 */
	private int id_imagen ;
	/**
	 * The value 1 marks the main photo, which is deleted through its own request.
	 */
	private int main_photo;
	/**
	 * True when opened from the profile; it turns on both the metadata request and the delete
	 * control.
	 */
	private boolean fromPerfil = false;
	private LinearLayout leliminar;
	private Context contexto;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_detalle_imagen_perfil);
		
		contexto = this;
		photoView = (PhotoView) findViewById(R.id.iv_photo);
		photoView.setScaleType(ImageView.ScaleType.FIT_START);
		
		// Recogemos datos de la intent.
		Bundle bundle = getIntent().getExtras();
		// A missing bundle throws here; the failure is recorded and nothing is loaded into the
		// view.
		try {
			
			url = bundle.getString("url");
			fromPerfil = bundle.getBoolean("perfil");
			id_imagen = bundle.getInt("id_imagen");
			main_photo = bundle.getInt("main_photo");
			titulo_head = bundle.getString("titulo");
			
			if (fromPerfil) {
				
				// The image appears later, from the metadata answer handled in result().
				MRoute.call_image_unsafe(contexto, url, Utiles.getMetaFromImagen(url, 10, 10));
			} else {
				Glide.with(this)
					.load(url)
					.centerCrop()
					.placeholder(AppMelsavo.getInstance().getUsuario().getDefaultPhotoResId())
					.into(photoView);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		//Action Bar Propia
		createActionBar();

		AppMelsavo.getInstance().notifyGAScreen("IMAGE_DETAILS");
	}
	
	public void createActionBar() {

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
		// Set up the text view
		TextView titulo = (TextView) mCustomView.findViewById(R.id.titulo);
		titulo.setText(titulo_head + " (zoom)");

		LinearLayout latras = (LinearLayout) mCustomView.findViewById(R.id.latras);
		latras.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		ABSpinner spinner = (ABSpinner) mCustomView.findViewById(R.id.spinner1);
		spinner.setVisibility(View.GONE);

		leliminar = (LinearLayout) mCustomView.findViewById(R.id.leliminar);
		leliminar.setVisibility(View.VISIBLE);
		
		leliminar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The background is animated between two reds over one second as feedback; the
				// delete request is sent at once, without waiting for the animation.
				int fromColor = Color.argb(255, 187, 50, 2);
				int toColor =  0xffff4200;
				ObjectAnimator colorAnimation = ObjectAnimator.ofObject(leliminar, "backgroundColor", new ArgbEvaluator(),fromColor, toColor);
				colorAnimation.setDuration(1000);
				colorAnimation.start();	
				eliminarImagen();
			}
		});
		
		// Outside the profile the delete control is hidden, so eliminarImagen cannot be reached
		// from it.
		if (!fromPerfil) {
			leliminar.setVisibility(View.GONE);
		}
		
		ImageView menu = (ImageView) mCustomView.findViewById(R.id.enviar);
		menu.setVisibility(View.GONE);

		ImageView addlista = (ImageView) mCustomView.findViewById(R.id.addlista);
		addlista.setVisibility(View.GONE);

		getActionBar().setCustomView(mCustomView);
		getActionBar().setDisplayShowCustomEnabled(true);
	}
	
	public void eliminarImagen() {
		
		// main_photo decides which delete request is sent; only album photos need the id.
		if (main_photo == 1) {
			
			MRoute.call_imagen_delete_mainphoto(contexto);
		} else {
			Map<String, Object> data_envio = new HashMap<String, Object>();
			data_envio.put("id_fotografia", id_imagen);
			
			MRoute.call_imagen_delete_album(contexto, data_envio);
		}
	}
	
	@Override
	public void result(Mresponse mResponse) {
		
		if (mResponse.getOperation().equals(Keys.GENERIC_URL)) {
		
			this.procesarThumbor(mResponse.getService());
		} else if (mResponse.getOperation().equals(Keys.IMAGES_ALBUM_DELETE)) {
			
			ArrayList<Fotografia> fotos_antes = AppMelsavo.getInstance().getUsuario().getFotografias();
			ArrayList<Fotografia> fotos_despues = AppMelsavo.getInstance().getUsuario().getFotografias();
			// Removes the first photo with the deleted id; the loop stops right after the removal,
			// so no index is read once the list has shifted.
			for (int i = 0; i < fotos_antes.size(); i++) {
				
				if (fotos_antes.get(i).getId() == id_imagen) {
					fotos_despues.remove(i);
					break;
				}
			}

			// The updated list is stored back on the user before the screen closes.
			AppMelsavo.getInstance().getUsuario().setFotografias(fotos_despues);
			
			// Result code 5 tells the caller an album photo was deleted; 6 below means the main
			// photo.
			this.setResult(5);
			this.finish();
		} else if (mResponse.getOperation().equals(Keys.IMAGES_MAIN_DELETE)) {
			
			AppMelsavo.getInstance().eliminarFotografiaPrincipal();
			this.setResult(6);
			this.finish();
		}
	}
	
	public void procesarThumbor(String url) {
		
		// A null answer leaves the view as it is.
		if (url != null) {
			
			try {
				JSONObject root = new JSONObject(url);
				JSONObject root_thumbor = new JSONObject(root.getString("thumbor"));
				JSONObject root_source = new JSONObject(root_thumbor.getString("source"));
				int width = root_source.getInt("width");
				int height = root_source.getInt("height");
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Wider images are requested at the screen width.
				if (metrics.widthPixels < width) {
					int width_orig = width;
					width = metrics.widthPixels;
					height = height * (metrics.widthPixels/width_orig);
				}
				String url_thumb_new = Utiles.generaFromCleanImagen("https://sti.mfstat.net/" + root_source.getString("url"), 
																		root_source.getString("url"), width, height);
				
				Glide.with(this)
				.load(url_thumb_new)
				.centerCrop()
				.placeholder(AppMelsavo.getInstance().getUsuario().getDefaultPhotoResId())
				.into(photoView);
			
			} catch (Exception e) {
				// Parse or load failures are recorded and logged, and the view keeps whatever it
				// already had.
				FirebaseCrashlytics.getInstance().recordException(e);
				Log.e("Error: " + e.toString());
			}
		}
	}
}
