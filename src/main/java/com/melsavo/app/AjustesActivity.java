/*
 * Hosts five settings tabs in a ViewPager and sends changed settings to the server. The pager
 * adapter keeps references to the alerts, newsletters and privacy fragments. guardar asks each
 * modified fragment to store its values in SettingsManager, then builds name-value fields for
 * every section flagged there and calls the matching MRoute request. guardar runs on each page
 * change and before the screen closes, from the back arrow or the back key. Replies come back to
 * result(), which only shows errors. guardar handles only the alerts, newsletters and privacy
 * sections.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.SettingAlert;
import com.melsavo.app.modelos.SettingNewsletter;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.scrolltab.SlidingTabLayout;
import com.melsavo.app.utiles.BasicNameValuePair;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.ajustes.Ajustes_1_Fragment;
import com.melsavo.app.vistas.ajustes.Ajustes_2_Fragment;
import com.melsavo.app.vistas.ajustes.Ajustes_3_Fragment;
import com.melsavo.app.vistas.ajustes.Ajustes_4_Fragment;
import com.melsavo.app.vistas.ajustes.Ajustes_5_Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings tabs Ajustes_1..5. As in PerfilAgrupadoActivity, a changed tab is saved when it is left
 * or the screen closes: the fragment stores it in SettingsManager and this sends it. Answers 1000
 * when Ajustes_5's suspend or delete screen did (the caller closes the session).
 */
public class AjustesActivity extends MyActivityFragment implements MDelegate {

    /**
     * The array order is the page order, and its length is the page count returned by getCount.
     */
    private static final int[] TITULOS = {R.string.ajustes_alertas, R.string.ajustes_newsletters,
            R.string.ajustes_creditos, R.string.ajustes_privacidad, R.string.ajustes_cuenta};

    /**
     * These stay null until the pager first builds or restores each page, which is why guardar
     * checks them before use.
     */
    private Ajustes_1_Fragment alertas;
    private Ajustes_2_Fragment newsletters;
    private Ajustes_4_Fragment privacidad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_perfil_agrupado);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new AjustesPagerAdapter(getSupportFragmentManager()));
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabs.setViewPager(viewPager);
        // onPageSelected fires once the new page is selected, so guardar saves any tab still
        // flagged, including the one just left.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                guardar();
            }
        });
        createActionBar();
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_activity_alta_actionbar, null);
        ((TextView) view.findViewById(R.id.titulo)).setText(getString(R.string.ajustes_titulo));
        view.findViewById(R.id.numero).setVisibility(View.GONE);
        view.findViewById(R.id.latras).setOnClickListener(v -> cerrar());
        getActionBar().setCustomView(view);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onBackPressed() {
        cerrar();
    }

    private void cerrar() {
        // Saving comes before finish, so changes on the visible tab still go out when the screen
        // is closed.
        guardar();
        finish();
    }

    /** Only the changed tabs are stored and sent; each flag is cleared when its data goes out. */
    private void guardar() {
        SettingsManager ajustes = SettingsManager.getInstance();
        // The fragments store their values first, so the SettingsManager sends below use what was
        // just stored.
        if (alertas != null && alertas.isModificado()) {
            alertas.guardarValores();
            alertas.setModificacion(false);
        }
        if (newsletters != null && newsletters.isModificado()) {
            newsletters.guardarValores();
            newsletters.setModificacion(false);
        }
        if (privacidad != null && privacidad.isModificado()) {
            privacidad.guardarValores();
            privacidad.setModificacion(false);
        }
        if (ajustes.isP1Modificado()) {
            // The flag is cleared before sending, so a later guardar, for example on close after a
            // page change, does not send the same section twice.
            ajustes.setP1Modificado(false);
            List<NameValuePair> campos = new ArrayList<>();
            for (SettingAlert a : ajustes.getP1()) {
                // Each alert adds two fields keyed by its id. For an alert with id 7, that is
                // onlineChecked[7] and offlineChecked[7], each holding String.valueOf of the
                // matching value.
                campos.add(new BasicNameValuePair("onlineChecked[" + a.getId() + "]", String.valueOf(a.getOnline())));
                campos.add(new BasicNameValuePair("offlineChecked[" + a.getId() + "]", String.valueOf(a.getOffline())));
            }
            MRoute.call_settings_alerts_set(this, campos);
        }
        if (ajustes.isP2Modificado()) {
            ajustes.setP2Modificado(false);
            List<NameValuePair> campos = new ArrayList<>();
            for (SettingNewsletter n : ajustes.getP2()) {
                campos.add(new BasicNameValuePair("checked[" + n.getId() + "]", String.valueOf(n.getCheck())));
            }
            MRoute.call_settings_newsletters_set(this, campos);
        }
        if (ajustes.isP4Modificado()) {
            ajustes.setP4Modificado(false);
            List<NameValuePair> campos = new ArrayList<>();
            // Privacy always goes as exactly two fields, both taken from SettingsManager.
            campos.add(new BasicNameValuePair("items", String.valueOf(ajustes.getP4())));
            campos.add(new BasicNameValuePair("whoContactMe", String.valueOf(ajustes.getP4_2())));
            MRoute.call_settings_privacy_set(this, campos);
        }
    }

    /** Ajustes_5 starts the suspend and delete screens; their 1000 passes through here first. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code qualifies; only the result 1000 is passed up, and this screen closes
        // with it.
        if (resultCode == 1000) {
            setResult(1000);
            finish();
        }
    }

    @Override
    public void result(Mresponse response) {
        // Successful replies need no action here; only errors are shown, as a toast.
        if (response.hasError()) {
            ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
            model.setIsErrorMessage(true);
            Utiles.showInformativeMessage(response.getErrorMessage(), model);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for a
     * position. After a recreation, restored fragments arrive only through instantiateItem, so
     * both methods set the fields.
     */
    class AjustesPagerAdapter extends FragmentPagerAdapter {
        AjustesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITULOS[position]);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // The field is assigned and returned in one step, keeping the reference guardar
                // uses.
                case 0: return alertas = Ajustes_1_Fragment.newInstance(position);
                case 1: return newsletters = Ajustes_2_Fragment.newInstance(position);
                // The credits and account tabs are not kept, since guardar never reads them.
                case 2: return Ajustes_3_Fragment.newInstance(position);
                case 3: return privacidad = Ajustes_4_Fragment.newInstance(position);
                default: return Ajustes_5_Fragment.newInstance(position);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // This runs for new and restored pages alike, so the fields point at the fragments
            // actually shown.
            if (item instanceof Ajustes_1_Fragment) alertas = (Ajustes_1_Fragment) item;
            else if (item instanceof Ajustes_2_Fragment) newsletters = (Ajustes_2_Fragment) item;
            else if (item instanceof Ajustes_4_Fragment) privacidad = (Ajustes_4_Fragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return TITULOS.length;
        }
    }
}
