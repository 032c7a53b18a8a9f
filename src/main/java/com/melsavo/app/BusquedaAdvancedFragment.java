/*
 * Activity that shows one category of advanced search filters as swipeable tabs of checkable
 * options and hands the user's choices back to the activity that started it. The category comes
 * from the "tipo" extra, and any earlier choices come from the "checked" extra. onCreate reads the
 * extras and builds the action bar. prepareFragments then fills TabsPagerAdapter with one
 * BusquedaOpciones1Fragment per attribute, using getItems and prepareDefaultItems to get each
 * page's list, before the pager and tab strip are bound. Both back paths go through cerrar, so
 * saveResult always sets result code 100 with "items" and "totals" before the screen closes.
 * Tapping the header opens PremiumActivity, or the no-connection flow when offline.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.modelos.SearchItem;
import com.melsavo.app.scrolltab.SlidingTabLayout;
import com.melsavo.app.tags.BusquedaOpciones1Fragment;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BusquedaAdvancedFragment extends MyActivityFragment implements View.OnClickListener {

	public interface BtnClickListener{
		void onClickCheck(SearchItem item);
	}
	private TabsPagerAdapter adapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	private LinearLayout header;
	private TextView descripcionBusquedaAvanzada;
	/**
	 * Title shown in the custom action bar and appended to the analytics screen name; it stays
	 * null if the extras could not be read.
	 */
	private String stitulo;
	/**
	 * Category selector used by prepareFragments, and the first part of every default item id; it
	 * reads as 0 when the extra is absent.
	 */
	private int tipo;
	/**
	 * Index of the tab to open first; an absent extra reads as 0, which selects the first tab.
	 */
	private int subtipo;
	/**
	 * Earlier selections keyed by section number; null when nothing was passed, so every page
	 * starts from default items.
	 */
	private HashMap<Integer, ArrayList<SearchItem>> hashMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_busqueda_advanced);

		Bundle bundle = getIntent().getExtras();
		// If there are no extras, the first getString throws and all fields keep their defaults.
		// If "checked" is not a HashMap, the cast throws before subtipo is read, so subtipo stays
		// 0.
		try {
			stitulo = bundle.getString("titulo");
			tipo = bundle.getInt("tipo");
			hashMap = (HashMap<Integer, ArrayList<SearchItem>>) bundle.getSerializable("checked");
			subtipo = bundle.getInt("subtipo");
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		createActionBar();

		descripcionBusquedaAvanzada = (TextView) findViewById(R.id.descripcion_busqueda_avanzada);
		header = (LinearLayout) findViewById(R.id.header);

		// Only a VIP value of exactly 1 gets the VIP description; any other value gets the non-VIP
		// text.
		if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {

			descripcionBusquedaAvanzada.setText(R.string.criterios_de_busqueda_desc);
		} else {
			descripcionBusquedaAvanzada.setText(R.string.criterios_de_busqueda_desc_novip);
		}

		// Header taps are routed to onClick, which only reacts to this view.
		header.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new TabsPagerAdapter(getSupportFragmentManager());

		// Pages are added before setAdapter, so the pager sees the full count on its first layout
		// and needs no later data-change notification.
		prepareFragments();

		mViewPager.setAdapter(adapter);

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		// The tab strip reads its labels from getPageTitle, so it must be bound after the adapter
		// is set.
		mSlidingTabLayout.setViewPager(mViewPager);

		// Inflates and installs a fresh custom action bar view again, with the same title as
		// before.
		createActionBar();

		// Negative values leave the pager on page 0.
		if (subtipo >= 0) {
			mViewPager.setCurrentItem(subtipo);
		}
		// String concatenation turns a null title into the text "null" here rather than throwing.
		AppMelsavo.getInstance().notifyGAScreen("BUSQUEDA_AVANZADA - " + stitulo);
	}

	/**
	 * Replaces the default action bar content with a custom layout. The search section is hidden,
	 * and the back section calls cerrar, so it saves the selections exactly like the system back
	 * key.
	 */
	public void createActionBar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);

		View mCustomView = mInflater.inflate(
				R.layout.custom_activity_actionbar_indexing, null);

		TextView mTitleTextView = (TextView) mCustomView
				.findViewById(R.id.titulo);
		mTitleTextView.setText(stitulo);

		LinearLayout buscar = (LinearLayout) mCustomView
				.findViewById(R.id.lbuscar);
		buscar.setVisibility(View.GONE);
		LinearLayout atras = (LinearLayout) mCustomView
				.findViewById(R.id.latras);
		atras.setOnClickListener(arg0 -> cerrar());

		getActionBar().setCustomView(mCustomView);
		getActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onBackPressed() {
		cerrar();
	}

	/**
	 * saveResult must run before finish, because a result set after the activity finishes is not
	 * delivered to the caller.
	 */
	public void cerrar() {
		saveResult();
		finish();
	}

	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent result) {
		super.onActivityResult(requestcode, resultcode, result);
		// A child returning 1000 is passed upward as 1000 with no data, and the screen closes
		// without calling saveResult, so current selections are not returned.
		if (resultcode == 1000) {
			setResult(1000);
			finish();
		}
	}

	/**
	 * Each case adds one page per attribute. The first getItems argument is the page position
	 * inside the category, and the second is the section number, which is also passed to
	 * newInstance. Sections run 1 to 31 across the cases with no repeats. An unmatched tipo adds
	 * no pages, which leaves the pager empty and makes saveResult return an empty map with a total
	 * of 0.
	 */
	private void prepareFragments() {

		switch (tipo) {
			case BusquedaFragment.FISICA:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 1, getResources().getStringArray(R.array.tipo_altura), getResources().getIntArray(R.array.tipo_altura_id), getString(R.string.altura), "ALT"), 1), getString(R.string.altura));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 2, getResources().getStringArray(R.array.tipo_peso), getResources().getIntArray(R.array.tipo_peso_id), getString(R.string.peso), "PES"),2), getString(R.string.peso));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(2, 3, getResources().getStringArray(R.array.tipo_constitucion), getResources().getIntArray(R.array.tipo_constitucion_id), getString(R.string.fisica), "CON"),3), getString(R.string.fisica));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(3, 4, getResources().getStringArray(R.array.tipo_apariencia), getResources().getIntArray(R.array.tipo_apariencia_id), getString(R.string.apariencia), "APA"),4), getString(R.string.apariencia));

				break;
			case BusquedaFragment.DESCRIPCION:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 9, getResources().getStringArray(R.array.tipo_orientacion), getResources().getIntArray(R.array.tipo_orientacion_id), getString(R.string.sexo), "OSX"),9), getString(R.string.sexo));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 10, getResources().getStringArray(R.array.tipo_origen_etnico), getResources().getIntArray(R.array.tipo_origen_etnico_id), getString(R.string.etnico), "ORI"),10), getString(R.string.etnico));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(2, 11, getResources().getStringArray(R.array.tipo_idioma), getResources().getIntArray(R.array.tipo_idioma_id), getString(R.string.idiomas), "IDI"),11), getString(R.string.idiomas));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(3, 12, getResources().getStringArray(R.array.tipo_religion), getResources().getIntArray(R.array.tipo_religion_id), getString(R.string.religion), "REG"),12), getString(R.string.religion));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(4, 13, getResources().getStringArray(R.array.tipo_practicante), getResources().getIntArray(R.array.tipo_practicante_id), getString(R.string.practicante), "PRA"),13), getString(R.string.practicante));
				break;
			case BusquedaFragment.AREAPROF:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 5, getResources().getStringArray(R.array.tipo_nivel_estudios), getResources().getIntArray(R.array.tipo_nivel_estudios_id), getString(R.string.educacion), "EST"),5), getString(R.string.educacion));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 6, getResources().getStringArray(R.array.tipo_area_profesional), getResources().getIntArray(R.array.tipo_area_profesional_id), getString(R.string.profesion), "TRA"),6), getString(R.string.profesion));
				break;
			case BusquedaFragment.DEPORTES:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 7, getResources().getStringArray(R.array.tipo_deporte), getResources().getIntArray(R.array.tipo_deporte_id), getString(R.string.deportes), "PDE"),7), getString(R.string.deportes));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 8, getResources().getStringArray(R.array.tipo_deporte_fav), getResources().getIntArray(R.array.tipo_deporte_fav_id), getString(R.string.deportefav), "FDE"),8), getString(R.string.deportefav));
				break;
			case BusquedaFragment.PERSONALIDAD:
				// Pages for sections 14 to 22 all share the tipo_personalidad labels and ids, and
				// only section 23 uses the cultural arrays. The position argument runs 0 to 4 and
				// then starts again at 0, so it is not unique within this case.
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 14, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.comunicativo), "COM"),14), getString(R.string.comunicativo));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 15, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.reflexivo), "REF"),15), getString(R.string.reflexivo));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(2, 16, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.irritable), "IRR"),16), getString(R.string.irritable));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(3, 17, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.detallista), "DET"),17), getString(R.string.detallista));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(4, 18, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.espontaneo), "ESP"),18), getString(R.string.espontaneo));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 19, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.optimista), "OPT"),19), getString(R.string.optimista));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 20, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.educado), "EDU"),20), getString(R.string.educado));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(2, 21, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.romantico), "ROM"),21), getString(R.string.romantico));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(3, 22, getResources().getStringArray(R.array.tipo_personalidad), getResources().getIntArray(R.array.tipo_personalidad_id), getString(R.string.humor), "HUM"),22), getString(R.string.humor));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(4, 23, getResources().getStringArray(R.array.tipo_personalidad_cultural), getResources().getIntArray(R.array.tipo_personalidad_id_cultural), getString(R.string.cultural), "CUL"),23), getString(R.string.cultural));
				break;
			case BusquedaFragment.HABITOS:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 24, getResources().getStringArray(R.array.tipo_fumador), getResources().getIntArray(R.array.tipo_fumador_id), getString(R.string.fumador), "FUM"),24), getString(R.string.fumador));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 25, getResources().getStringArray(R.array.tipo_bebedor), getResources().getIntArray(R.array.tipo_bebedor_id), getString(R.string.bebedor), "BEB"),25), getString(R.string.bebedor));
				break;
			case BusquedaFragment.INTERESES:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 26, getResources().getStringArray(R.array.tipo_lugares), getResources().getIntArray(R.array.tipo_lugares_id), getString(R.string.lugares_frecuentes), "LFR"),26), getString(R.string.lugares_frecuentes));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 27, getResources().getStringArray(R.array.tipo_aficiones), getResources().getIntArray(R.array.tipo_aficiones_id), getString(R.string.aficiones), "AFI"),27), getString(R.string.aficiones));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(2, 28, getResources().getStringArray(R.array.tipo_musica), getResources().getIntArray(R.array.tipo_musica_id), getString(R.string.musica), "MUS"),28), getString(R.string.musica));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(3, 29, getResources().getStringArray(R.array.tipo_cine), getResources().getIntArray(R.array.tipo_cine_id), getString(R.string.cine), "CIN"),29), getString(R.string.cine));
				break;
			case BusquedaFragment.PERSONAL:
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(0, 30, getResources().getStringArray(R.array.tipo_pareja), getResources().getIntArray(R.array.tipo_pareja_id), getString(R.string.pareja), "PAR"),30), getString(R.string.pareja));
				adapter.addFragment(BusquedaOpciones1Fragment.newInstance(
						getItems(1, 31, getResources().getStringArray(R.array.tipo_hijos), getResources().getIntArray(R.array.tipo_hijos_id), getString(R.string.hijos), "HIJ"),31), getString(R.string.hijos));
				break;
			default:
				break;
		}

	}

	/**
	 * Prefers the saved list for this section and falls back to defaults. For example, with
	 * hashMap {9: saved} the call for section 9 returns saved, while section 10 (absent) builds
	 * defaults. A key mapped to null also gets defaults.
	 */
	private ArrayList<SearchItem> getItems(int idFragment, int section, CharSequence[] array, int[] arrayid, String descripcion, String mapKey) {
		ArrayList<SearchItem> ret = new ArrayList<>();
		boolean def = true;
		if (hashMap != null) {
			ret = hashMap.get(section);
			if (ret != null) {
				def = false;
			}
		}

		if (def) {
			ret = prepareDefaultItems(idFragment, section, array, arrayid, descripcion, mapKey);
		}

		return ret;
	}

	/**
	 * Builds one unchecked item per label, pairing array[i] with arrayid[i]. arrayid must be at
	 * least as long as array, or indexing throws, and any extra ids are ignored. The id joins
	 * tipo, section and value with "#", so tipo 3, section 5, value 2 gives "3#5#2". The value
	 * also becomes the item's map value under mapKey.
	 */
	public ArrayList<SearchItem> prepareDefaultItems(int idFragment, int section, CharSequence[] array, int[] arrayid, String descripcion, String mapKey) {

		ArrayList<SearchItem> ret = new ArrayList<>();
		SearchItem item = null;
		for (int i = 0; i < array.length; i++) {
			item = new SearchItem();
			item.setId(tipo + "#" + section + "#" + arrayid[i]);
			Log.e("SearchItem:" + item.getId());
			item.setName(array[i].toString());
			item.setMapKey(mapKey);
			item.setMapValue(arrayid[i]);
			item.setDescripcion(descripcion);
			item.setCheck(0);
			item.setSeccion(section);
			item.setIdFragment(idFragment);
			item.setGrupo(tipo);
			ret.add(item);
		}
		return ret;
	}

	/**
	 * Keeps fragments and tabTitles as parallel lists; addFragment appends to both, so a position
	 * indexes the matching page and title.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments = new ArrayList<Fragment>();
		private List<String> tabTitles = new ArrayList<String>();

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (CharSequence) tabTitles.get(position);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			tabTitles.add(title);
		}
	}

	/**
	 * Collects each page's item list into a map keyed by the page's getIdArray value, skipping
	 * pages that report -1. It adds up the size of each included page's checked list. For example,
	 * pages keyed 5 and 6 with 2 and 1 checked give totals 3 and map {5, 6}. Every page is cast to
	 * BusquedaOpciones1Fragment, which holds because prepareFragments adds only that type.
	 * Restoring through getItems looks lists up by section, so these keys must match sections for
	 * earlier choices to reappear.
	 */
	private void saveResult() {
		HashMap<Integer, ArrayList<SearchItem>> ret = new HashMap<>();
		int totals = 0;
		for(int i = 0;i<adapter.getCount();i++){
			ArrayList<SearchItem> items = ((BusquedaOpciones1Fragment)adapter.getItem(i)).getItems();
			int mapId = ((BusquedaOpciones1Fragment)adapter.getItem(i)).getIdArray();
			if(mapId>-1){
				ret.put(mapId,items);
				totals += ((BusquedaOpciones1Fragment) adapter.getItem(i)).getChecked().size();
			}
		}
		Intent result = new Intent();
		result.putExtra("totals",totals);
		result.putExtra("items",ret);
		// Result code 100 carries the map under "items" and the count under "totals"; the caller
		// sees these only if this runs before finish.
		setResult(100,result);
	}

	@Override
	public void onClick(View arg0) {
		// Only the header is handled; taps on other views are ignored.
		if(arg0 == header){
			Intent intent = new Intent(BusquedaAdvancedFragment.this,PremiumActivity.class);
			intent.putExtra("tipo", "VIP");
			intent.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
			intent.putExtra("opt", 13);
			// When the app's offline flag is set, the prepared intent is not started, and the
			// no-connection flow is launched from this activity instead.
			if (AppMelsavo.getInstance().getSinConexion()){
				AppMelsavo.getInstance().launchSinConn(BusquedaAdvancedFragment.this);
			}else{
				startActivity(intent);
			}
		}
	}

}
