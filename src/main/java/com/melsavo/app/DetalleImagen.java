/*
 * Shows a user's photo album as a swipeable pager, built a page at a time from the image entries
 * passed in the intent. For each slice, addImagenes sends one metadata request per real image, and
 * result() passes each answer to procesarThumbor. That method adds a resized URL to
 * imagenes_actuales and bumps contador_imgs. When that running count reaches
 * numero_imagenes_paginado, procesarFlipperImagenes turns the collected URLs into views in
 * SamplePagerAdapter and advances pagina. Selecting the last built view asks for the next slice,
 * but only once the previous slice has been fully answered.
 */
package com.melsavo.app;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.componentes.PhotoViewPager;
import com.melsavo.app.componentes.photoeditor.PhotoView;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Álbum de fotos de usuario.
 */
public class DetalleImagen extends MyActivityFragment implements MDelegate {

	// Forma de presentación del álbum.
	private PhotoViewPager flipper;
	private String titulo_head;
	private int miposicion = 0;
	/**
	 * Total number of entries in the album, used as the denominator of the counter text.
	 */
	private int imagen_flipper_fin = 0;
	/**
	 * Exclusive end index of the slice last requested, not the size of that slice; contador_imgs
	 * is never reset, so the two match once every entry up to that index has been answered or
	 * skipped.
	 */
	private int numero_imagenes_paginado = 0;
	/**
	 * The string "nophoto" marks an entry without a real photo.
	 */
	private ArrayList<String> imagenes_agrupado = new ArrayList<String>();
	/**
	 * URLs collected for the slice in progress; addImagenes replaces it with a new list each time
	 * it runs.
	 */
	private ArrayList<String> imagenes_actuales = new ArrayList<String>();
	/**
	 * Page size; onCreate may enlarge it once so the first page reaches the start position.
	 */
	private int NUM_IMAGENES = 5;
	/**
	 * Index of the next slice to request; it only advances after a slice has been turned into
	 * views.
	 */
	private int pagina = 0;
	private int contador_imgs = 0;

	private SamplePagerAdapter spadapter;
	private TextView contador_fotos;
	// Usuario al que pertenecen las imágenes.
	private Persona persona = null;
	private String idPersona = "0";
	private int positionFromProfile = 0;
	/**
	 * Makes procesarFlipperImagenes jump to positionFromProfile only for the first page it builds.
	 */
	private boolean newPage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detalle_imagen);

		// Recogemos datos de la intent.
		Bundle bundle = getIntent().getExtras();
		// A missing bundle or extra throws here; the failure is recorded and any field not yet
		// read keeps its default.
		try {
			titulo_head = bundle.getString("titulo");
			positionFromProfile = bundle.getInt("position");
			idPersona = bundle.getString("id_persona");
			imagenes_agrupado = bundle.getStringArrayList("arr_imagenes");
			// getStringArrayList gives null when the extra is absent, and the total then stays 0.
			if (imagenes_agrupado != null) {
				imagen_flipper_fin = imagenes_agrupado.size();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		//Action Bar Propia
		createActionBar();

		AppMelsavo.getInstance().notifyGAScreen("IMAGE_DETAILS");

		// Its gender picks the placeholder drawable shown for "nophoto" entries.
		persona = PersonaManager.getInstance().getFromAllByElement(idPersona);

		flipper = (PhotoViewPager) this.findViewById(R.id.flipper);

		spadapter = new SamplePagerAdapter();
		flipper.setAdapter(spadapter);
		flipper.setOnPageChangeListener(mPageChangeListener);

		contador_fotos = (TextView) this.findViewById(R.id.contador_fotos);
		contador_fotos.setText("1/" + imagen_flipper_fin);

		// Example: starting at position 7 with page size 5 gives 5 * (1 + 7 / 5) = 10, so the
		// first page covers indices 0-9 and the jump to 7 lands on a built view; with only 8
		// images the size is capped to 8.
		if (NUM_IMAGENES <= positionFromProfile) {
			NUM_IMAGENES = NUM_IMAGENES * (1 + (positionFromProfile / NUM_IMAGENES));
			if (NUM_IMAGENES > imagen_flipper_fin) {
				NUM_IMAGENES = imagen_flipper_fin;
			}
		}
		// Se añaden las nuevas imagenes al adaptador, se añaden solo las siguientes.
		addImagenes();
	}


	/**
	 * Replaces the title with a custom bar showing the album title plus " (zoom)"; its back area
	 * closes the screen, and the spinner, send and add-to-list controls are hidden.
	 */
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

		ImageView menu = (ImageView) mCustomView.findViewById(R.id.enviar);
		menu.setVisibility(View.GONE);

		ImageView addlista = (ImageView) mCustomView.findViewById(R.id.addlista);
		addlista.setVisibility(View.GONE);

		getActionBar().setCustomView(mCustomView);
		getActionBar().setDisplayShowCustomEnabled(true);
	}

	
	@Override
	public void result(Mresponse mResponse) {

		// Only answers to the image metadata request are handled; the empty string is the fallback
		// URL used if parsing fails.
		if (mResponse.getOperation().equals(Keys.GENERIC_URL)) {
			
			this.procesarThumbor(mResponse.getService(),"");
		}
	}

	/**
	 * Keeps miposicion as the previously selected page, so onTabChanged gets both the old and the
	 * new position.
	 */
	private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			onTabChanged(spadapter, miposicion, position);
			miposicion = position;
		}
	};

	protected void onTabChanged(PagerAdapter pagerAdapter, int oldPosition, int newPosition) {

		int currentItem = newPosition + 1;
		contador_fotos.setText(currentItem + "/" + imagen_flipper_fin);

		// Si llegamos al final de la paginación, cargamos más imágenes si
		// existen.
		if (currentItem == spadapter.getCount() && contador_imgs == numero_imagenes_paginado) {
			addImagenes();
		}
	}

	public void addImagenes() {
		
		imagenes_actuales = new ArrayList<String>();
		// Past the end, start exceeds the list: with 12 images, pagina 3 gives start 15, sw
		// becomes 12, the loop is skipped and start < sw stops a rebuild.
		int start = pagina * NUM_IMAGENES;
		//Metodo intermedio, uno por miniatura y conforme cumple numero que lance adicionales
		if (imagenes_agrupado != null) {

			int sw = 0;
			if (imagenes_agrupado.size() >= start + NUM_IMAGENES) {
				int end = start + NUM_IMAGENES;
				sw = end;
				numero_imagenes_paginado = sw;
			} else {
				int end = imagenes_agrupado.size();
				sw = end;
				numero_imagenes_paginado = sw;
			}
			for (int i = start; i < sw; i++) {

				// Each real entry sends a request whose answer comes back through result();
				// "nophoto" entries send none and are counted here at once.
				if (!imagenes_agrupado.get(i).equals("nophoto")) {
					MRoute.call_image_unsafe(this, imagenes_agrupado.get(i),
							Utiles.getMetaFromImagen(imagenes_agrupado.get(i), 10, 10));
				} else {
					contador_imgs++;
				}
			}
			// A slice of only "nophoto" entries sends no request, so it is shown here.
			if (start < sw && contador_imgs == numero_imagenes_paginado) {
				procesarFlipperImagenes();
			}
		}
	}
	
	public void procesarFlipperImagenes() {
		
		// Builds one view per collected URL, in the order the URLs were added to
		// imagenes_actuales.
		if (imagenes_actuales.size() > 0) {

			for (int i = 0; i < imagenes_actuales.size(); i++) {
				try {
					String url = imagenes_actuales.get(i);
					
					PhotoView imageView = new PhotoView (this);
					
					if (!url.equals("nophoto")) {
						Glide.with(getApplicationContext())
			            .load(url)
						.centerCrop()
						.placeholder(R.drawable.loading_profile)
			            .into(imageView);
						imageView.setScaleType(ImageView.ScaleType.FIT_START);
					} else {
						if (persona.getGenero() == 1) {
							imageView.setImageResource(R.drawable.detalle_persona_big);
						} else {
							imageView.setImageResource(R.drawable.detalle_mujer_big);
						}
						imageView.setScaleType(ImageView.ScaleType.FIT_START);
					}
					// Views are appended, so each page extends the pager after the views already
					// built.
					spadapter.addView(imageView);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.e("Proceso de imagenes recibidas no valido. No coincide el server");
				}
			}
			spadapter.notifyDataSetChanged();
			// Advanced before the jump: setCurrentItem calls onTabChanged at once, and a jump to
			// the last view must ask for the next page, not this one again.
			pagina++;
			// Only the first built page jumps to the start position; later pages leave the user
			// where they are.
			if (!newPage) {
				flipper.setCurrentItem(positionFromProfile);
				newPage = true;
			}
			
		} else if (imagenes_agrupado.size() == 1 && imagenes_agrupado.get(0).equals("nophoto")) {

			ImageView imageView = new ImageView(this);
			if (persona.getGenero() == 1) {
				imageView.setImageResource(R.drawable.detalle_persona_big);
			} else {
				imageView.setImageResource(R.drawable.detalle_mujer_big);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			spadapter.addView(imageView);
			spadapter.notifyDataSetChanged();
		}
	}

	/**
	 * The thumbor and source values are JSON strings nested inside the answer, so each one is
	 * parsed again before width, height and url are read.
	 */
	public void procesarThumbor(String response, String url) {

		try {
			JSONObject root = new JSONObject(response);
			JSONObject root_thumbor = new JSONObject(root.getString("thumbor"));
			JSONObject root_source = new JSONObject(root_thumbor.getString("source"));
			int width = root_source.getInt("width");
			int height = root_source.getInt("height");
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Images wider than the screen are requested at the screen width.
			if (metrics.widthPixels < width) {
				int width_orig = width;
				width = metrics.widthPixels;
				height = height * (metrics.widthPixels / width_orig);
			}
			contador_imgs++;
			String url_thumb_new = Utiles.generaFromCleanImagen("https://sti.mfstat.net/" + root_source.getString("url"),
					root_source.getString("url"), width, height);
			imagenes_actuales.add(url_thumb_new);
			
		} catch (Exception ex) {
			// A failed parse still counts toward the slice so the page can complete; the fallback
			// url is added in place of a resized one.
			contador_imgs++;
			if (url != null) {
				imagenes_actuales.add(url);
				Log.e("Procesar THUMBOR Error: " + ex);
			}
		}
		// Whichever answer completes the slice builds its views.
		if (contador_imgs == numero_imagenes_paginado) {
			procesarFlipperImagenes();
		}
	}

	/**
	 * Views are kept in its own list and never removed, so getCount grows with each page.
	 */
	public static class SamplePagerAdapter extends PagerAdapter {

		private ArrayList<View> views = new ArrayList<View>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			View v = views.get(position);
            // destroyItem leaves views attached to the container, so a view coming back into range
            // may already have a parent, and adding it again would throw.
            if (v.getParent() == null)
                container.addView(v);
            return v;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		public int addView(View v) {
            return addView(v, views.size());
        }
		
		/**
		 * Inserts at the given index, shifting later views; this class only appends through
		 * addView(View).
		 */
		public int addView(View v, int position) {
            views.add(position, v);
            return position;
        }
		
		public View getView(int position) {
            return views.get(position);
        }
	}
}
