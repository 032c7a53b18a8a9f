/*
 * Profile editor shown as five swipeable tabs, each one a fragment from the sign-up flow. onCreate
 * wires a ViewPager with PerfilPagerAdapter to the SlidingTabLayout and opens the page named by
 * the "pagina" extra. Leaving a page, or closing through back, the action-bar back area or salir,
 * runs verificarCambios. It saves the page being left if its fragment reports changes and asks the
 * main activity to refresh the profile. Closing finishes with result 100 only when the page-1 age
 * check passes.
 */
package com.melsavo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.scrolltab.SlidingTabLayout;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.alta.Alta_2_Fragment;
import com.melsavo.app.vistas.alta.Alta_3_Fragment;
import com.melsavo.app.vistas.alta.Alta_4_Fragment;
import com.melsavo.app.vistas.alta.Alta_5_Fragment;
import com.melsavo.app.vistas.alta.Alta_6_Fragment;
import com.melsavo.app.vistas.inicio.AppMelsavo;

public class PerfilAgrupadoActivity extends MyActivityFragment {

	private PerfilPagerAdapter adapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;

	private Alta_2_Fragment alta2;
	private Alta_3_Fragment alta3;
	private Alta_4_Fragment alta4;
	private Alta_5_Fragment alta5;
	private Alta_6_Fragment alta6;
	private TextView titulo;			// título
	/**
	 * Page the user is on; verificarCambios uses it to pick which fragment to save.
	 */
	private int f_seleccionado = 0;		// fragmento seleccionado

	private int pagina = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_perfil_agrupado);

		Bundle extras = getIntent().getExtras();
		try {
			// Bundle.getInt gives 0 for a missing key; with no extras at all, the null dereference
			// is recorded and page 0 is kept.
			pagina = extras.getInt("pagina");
		} catch(Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);

		}

		// Get the ViewPager and set it's PagerAdapter so that it can display items
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new PerfilPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);

		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
		// it's PagerAdapter set.
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(mViewPager);
		mSlidingTabLayout.setOnPageChangeListener(mPageChangeListener);

		createActionBar();

		mViewPager.setCurrentItem(pagina, true);

		AppMelsavo.getInstance().notifyGAScreen("EDIT_PROFILE");

	}

	private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Comprobar cambios
			verificarCambios();
			// Updated only after verificarCambios, so the save targets the page being left; a
			// failed age check shows its toast but does not block the page change.
			f_seleccionado = position;
		}
	};

	public void salir() {
		cerrar();
	}

	/**
	 * Función que valida el campo de edad inferior y el de edad superior (Para que la edad mínima sea inferior o igual a la máxima)
	 *
	 * @param txt_edad_inferior Texto que contiene la edad mínima
	 * @param txt_edad_superior Texto que contiene la edad máxima
	 * @return <b>true</b> Si todo correcto, <b>false</b> Si la edad mínima está fuera de 18-99 o es superior a la máxima
	 */
	public boolean checkEdadInferior(String txt_edad_inferior, String txt_edad_superior) {
		int edad_superior, edad_inferior;
		boolean ok = true;

		if (!txt_edad_inferior.isEmpty()) {

			// Non-numeric text throws NumberFormatException here; from verificarCambios it ends in
			// that method's catch, which still returns true.
			edad_inferior = Integer.parseInt(txt_edad_inferior);

			// Si la edad máxima está vacía le ponemos 0.
			edad_superior = (!txt_edad_superior.isEmpty()) ? Integer.parseInt(txt_edad_superior) : 0;

			// Each failed rule shows its own toast, so min "100" with max "50" shows both the
			// over-99 and the range error and returns false.
			if (edad_inferior < 18) {

				Utiles.showInformativeMessage(getString(R.string.edad_inferior), getErrorToastServiceModel());

				ok = false;
			}

			if (edad_inferior > 99) {
				Utiles.showInformativeMessage(getString(R.string.edad_superior), getErrorToastServiceModel());
				ok = false;
			}

			// Verificar rango de edad
			if (edad_superior != 0) {
				if (edad_inferior > edad_superior) {
					Utiles.showInformativeMessage(getString(R.string.error_rango_edades), getErrorToastServiceModel());
					ok = false;
				}
			}



			if(ok) alta2.setModificacion(true);
		} else {

			alta2.setModificacion(true);

		}

		return ok;
	}

	public boolean verificarCambios() {
		try {
			// The delegate may be null; saves still happen then, but no profile refresh is
			// requested.
			MainActivity main = (MainActivity)AppMelsavo.getInstance().getMainDelegate();
			// Positions follow getItem, not fragment numbers: 0 Alta_6, 1 Alta_2, 2 Alta_5, 3
			// Alta_4, 4 Alta_3. A null field means that page was never created, so nothing is
			// saved.
			switch (f_seleccionado) {
				case 1:
					if (alta2 != null) {

						if (!checkEdadInferior(alta2.getEdadMin(), alta2.getEdadMax())) {
							// The only false result: invalid ages on page 1 skip the save and stop
							// cerrar from finishing.
							return false;
						}

						if(alta2.isModificado()) {
                            alta2.guardarValores();
                            if(main!=null)main.manageProfile();
						}
					}
					break;
				case 2:
					if (alta5 != null) {

						if(alta5.isModificado()) {
                            alta5.guardarValores();
							if(main!=null)main.manageProfile();
						}
					}
					break;
				case 3:
					if (alta4 != null) {
						if(alta4.isModificado()) {
                            alta4.guardarValores();
							if(main!=null)main.manageProfile();
						}
					}
					break;
				case 0:
					if (alta6 != null) {

						if(alta6.isModificado()) {
							alta6.guardarValores();
							if(main!=null)main.manageProfile();
						}
					}
					break;
				case 4:
					if (alta3 != null) {

						if(alta3.isModificado()) {
                            alta3.guardarValores();
							if(main!=null)main.manageProfile();
						}
					}
					break;
			}
		}catch(Exception ex){

            FirebaseCrashlytics.getInstance().recordException(ex);
            FirebaseCrashlytics.getInstance().recordException(ex);

			// Save errors are logged and swallowed, so true is returned and closing proceeds.
			com.melsavo.app.utiles.Log.e("Error al guardar datos: " + ex.toString());
		}
		return true;
	}

	public void cerrar() {
		// Comprobar cambios
		if(verificarCambios()) {
			setResult(100);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		cerrar();
	}


	public void createActionBar() {
		// Swaps the default bar for custom_activity_alta_actionbar, with the profile title, the
		// step number and save icon hidden, and the back area routed through cerrar.
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.custom_activity_alta_actionbar, null);

		// título
		titulo = (TextView) view.findViewById(R.id.titulo);
		titulo.setText(getResources().getString(R.string.perfil));

		((TextView)view.findViewById(R.id.numero)).setVisibility(View.GONE);

		// botón atrás
		((LinearLayout)view.findViewById(R.id.latras)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cerrar();
			}
		});

		((ImageView)view.findViewById(R.id.guardar)).setVisibility(View.GONE);

		getActionBar().setCustomView(view);
		getActionBar().setDisplayShowCustomEnabled(true);
	}


	private ToastServiceModel getErrorToastServiceModel() {
		// generar toast
		ToastServiceModel errormessage = new ToastServiceModel(getApplicationContext(),
				getLayoutInflater(),
				(ViewGroup) findViewById(R.id.toast_layout_root));
		errormessage.setIsErrorMessage(true);
		return errormessage;
	}

	class PerfilPagerAdapter extends FragmentPagerAdapter {
		public PerfilPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String titulo = "";
			switch (position) {
				case 0:
					titulo = getResources().getString(R.string.mipresentacion);
					break;
				case 1:
					titulo = getResources().getString(R.string.misdatos);
					break;
				case 2:
					titulo = getResources().getString(R.string.paso4);
					break;
				case 3:
					titulo = getResources().getString(R.string.paso2);
					break;
				case 4:
					titulo = getResources().getString(R.string.paso3);
					break;
			}
			return titulo;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when its FragmentManager has no fragment for
			// the position yet.
			Fragment fragment = null;
			switch (position) {
				case 0:
					alta6 = Alta_6_Fragment.newInstance(position);
					fragment = alta6;
					break;
				case 1:
					alta2 = Alta_2_Fragment.newInstance(position);
					fragment = alta2;
					break;
				case 2:
					alta5 = Alta_5_Fragment.newInstance(position);
					fragment = alta5;
					break;
				case 3:
					alta4 = Alta_4_Fragment.newInstance(position);
					fragment = alta4;
					break;
				case 4:
					alta3 = Alta_3_Fragment.newInstance(position);
					fragment = alta3;
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Positions 0 to 4 are the only ones handled by getItem, getPageTitle and
			// instantiateItem.
			return 5;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Keep the fields pointing at the fragment actually shown, also when restored.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
				case 0:
					alta6 = (Alta_6_Fragment) fragment;
					break;
				case 1:
					alta2 = (Alta_2_Fragment) fragment;
					break;
				case 2:
					alta5 = (Alta_5_Fragment) fragment;
					break;
				case 3:
					alta4 = (Alta_4_Fragment) fragment;
					break;
				case 4:
					alta3 = (Alta_3_Fragment) fragment;
					break;
			}
			return fragment;
		}
	}


}
