/*
 * Shows two independent pairs of radio buttons: a privacy value (128 or anything else) and a
 * who-contacts-me value (2 or anything else). On the first view creation it asks MRoute for the
 * privacy settings, passing itself as delegate; result() then receives the reply and procesar()
 * parses it into the two fields and checks the radios. Each click writes the new value into its
 * field and straight into SettingsManager, and raises the static modificado flag that callers read
 * through isModificado(). guardarValores() re-pushes only vprivado and marks page 4 as modified.
 */
package com.melsavo.app.vistas.ajustes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.componentes.Title;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.json.JSONObject;

public class Ajustes_4_Fragment extends Fragment implements MDelegate{

    View view;

    /**
     * -1 means not yet loaded from the server; a loaded value of 128 checks radio2 and any other
     * value checks radio1.
     */
    private int vprivado = -1;
    /**
     * -1 means not yet loaded; 2 checks radio3 and any other value checks radio4.
     */
    private int whoContactMe = -1;

    private Usuario usuario;
    private Title title;
    /**
     * Static, so it is shared by every instance of this fragment and outlives re-creation; set by
     * any radio click and by setModificacion().
     */
    private static boolean modificado=false;
    private Context contexto;

    private RadioButton radio1, radio2, radio3, radio4;

    public Ajustes_4_Fragment() {
    }

    /**
     * The page number is only stored in the arguments under "page"; nothing shown here reads it
     * back.
     */
    public static Ajustes_4_Fragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        Ajustes_4_Fragment fragment = new Ajustes_4_Fragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ajustes_4, container, false);
        // The container must be non-null here, since its context is read.
        contexto = container.getContext();

        usuario = AppMelsavo.getInstance().getUsuario();

        radio1 = (RadioButton)view.findViewById(R.id.p1);
        radio2 = (RadioButton)view.findViewById(R.id.p2);

        radio3 = (RadioButton)view.findViewById(R.id.p3);
        radio4 = (RadioButton)view.findViewById(R.id.p4);

        // Listeners are attached before the data arrives, so a click made while loading already
        // updates the fields and SettingsManager.
        checkListener();

        // The server values are fetched only while one of them is still -1. A re-created view
        // keeps the field values it already has, and the radios are re-checked from those
        // values.
        if(vprivado==-1 || whoContactMe==-1) {
            loadData();
        } else {
            radio1.setChecked(vprivado!=128);
            radio2.setChecked(vprivado==128);
            radio3.setChecked(whoContactMe==2);
            radio4.setChecked(whoContactMe!=2);
        }

        return view;
    }

    private void loadData() {
         // Asynchronous; the reply comes back through result() because this fragment is passed as
         // the delegate.
         MRoute.call_settings_privacy(this, getActivity(), null);
    }

    public void setModificacion(boolean modificacion) {
        modificado = modificacion;
    }

    public boolean isModificado() {
        return modificado;
    }

    /**
     * whoContactMe is not stored here; only the radio3 and radio4 handlers store it, through
     * setP4_2.
     */
    public void guardarValores() {
        SettingsManager.getInstance().setP4Modificado(true);
        SettingsManager.getInstance().setP4(vprivado);
    }

    /**
     * Each handler checks its own radio and unchecks its partner by hand, so the two pairs change
     * independently.
     */
    public void checkListener() {
        radio1.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                modificado = true;
                // Any non-128 server value displays as radio1, but clicking it always stores 0.
                vprivado = 0;
                SettingsManager.getInstance().setP4(vprivado);

                radio1.setChecked(true);
                radio2.setChecked(false);
            }
        });

        radio2.setOnClickListener((v)->{
            modificado = true;
            vprivado = 128;
            SettingsManager.getInstance().setP4(vprivado);

            radio2.setChecked(true);
            radio1.setChecked(false);

        });

        radio3.setOnClickListener((v)->{
            modificado = true;
            whoContactMe = 2;
            SettingsManager.getInstance().setP4_2(whoContactMe);

            radio3.setChecked(true);
            radio4.setChecked(false);
        });

        radio4.setOnClickListener((v)->{
            modificado = true;
            // Clicking radio4 always stores 1, although any non-2 server value displays as radio4.
            whoContactMe = 1;
            SettingsManager.getInstance().setP4_2(whoContactMe);

            radio3.setChecked(false);
            radio4.setChecked(true);

        });
    }

    @Override
    public void result(Mresponse mResponse) {
        // Errors and other operations are ignored, so the fields stay -1 and the next onCreateView
        // calls loadData() again.
        if(mResponse.hasError()==false&&mResponse.getOperation().equals(Keys.SETTINGS_PRIVACY)) {
            procesar(mResponse.getResult().toString());
        }
    }

    private void procesar(String result){
        try {
            JSONObject r = new JSONObject(result);
            // Expects {"result":{"items":int,"whoContactMe":int}}. If "items" parses but
            // "whoContactMe" is missing, vprivado is set, whoContactMe stays -1, and the next view
            // creation reloads.
            JSONObject rr = r.getJSONObject("result");

            vprivado = rr.getInt("items");
            whoContactMe = rr.getInt("whoContactMe");

            // Example: items 128 checks radio2; items 0 or 64 checks radio1.
            if(vprivado==128) {
                radio1.setChecked(false);
                radio2.setChecked(true);
            } else {
                radio1.setChecked(true);
                radio2.setChecked(false);
            }

            if(whoContactMe==2) {
                radio3.setChecked(true);
                radio4.setChecked(false);
            } else {
                radio3.setChecked(false);
                radio4.setChecked(true);
            }

        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error:"+e.toString());
        }
    }
}
