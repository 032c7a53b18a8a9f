/*
 * Shows a settings page of alert types fetched from the server, each with an online and an offline
 * flag that the user toggles in the list, plus a switch for app sounds. onCreateView builds the
 * adapter over the alerts list and asks for the data once. The reply comes back through result,
 * which hands the JSON to procesar to fill that same list. Row taps reach clickOnline or
 * clickOffline through BtnClickListener and flip the flags in place. guardarValores later passes
 * the list to SettingsManager and copies the online flags of up to six alerts into the app's push
 * preferences.
 */
package com.melsavo.app.vistas.ajustes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.ListadoAlertsAdapter;
import com.melsavo.app.componentes.Title;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.SettingAlert;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ajustes_1_Fragment extends Fragment  implements View.OnClickListener, MDelegate {

    /**
     * Static, so one modified flag is shared by every instance of this fragment and outlives any
     * single instance; only setModificacion clears it.
     */
    private static boolean modificado = false;
    private Context contexto;
    private Title title;
    private Usuario usuario;
    private ListadoAlertsAdapter adapter;
    private ListView lista;
    /**
     * Held by this fragment and given by reference to the adapter, so procesar and the toggles
     * change the rows the adapter shows once notifyDataSetChanged runs.
     */
    private ArrayList<SettingAlert> alerts = new ArrayList<>();
    private Switch switchSonidos;
    private BtnClickListener btncl;
    View view;

    /**
     * Stores the page number under "page" in the arguments bundle.
     */
    public static Ajustes_1_Fragment newInstance(int numero) {
        Bundle args = new Bundle();
        args.putInt("page", numero);
        Ajustes_1_Fragment fragment = new Ajustes_1_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ajustes_1, container, false);
        contexto = container.getContext();
        usuario = AppMelsavo.getInstance().getUsuario();

        lista=(ListView) view.findViewById(R.id.list);
        switchSonidos = (Switch) view.findViewById(R.id.switch_sonidos);
        // The switch is checked before its listener is attached, so restoring the saved state does
        // not call setSound again.
        if(AppMelsavo.getInstance().getSound()){
            switchSonidos.setChecked(true);
        }

        switchSonidos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    AppMelsavo.getInstance().setSound(true);
                }else{
                    AppMelsavo.getInstance().setSound(false);
                }
            }
        });

        // Handed to the adapter so taps on a row's online or offline control call back into this
        // fragment.
        btncl = new BtnClickListener() {
            @Override
            public void onClickOnline(SettingAlert item) {
                clickOnline(item);
            }

            @Override
            public void onClickOffline(SettingAlert item) {
                clickOffline(item);
            }
        };

        adapter=new ListadoAlertsAdapter(getActivity(),alerts,btncl);
        lista.setAdapter(adapter);

        // procesar appends to alerts, so loading only while the list is empty keeps rows from
        // doubling when the view is rebuilt for the same fragment instance.
        if(alerts.size()==0) loadData();

        return view;
    }

    /**
     * Toggles the online flag of the passed item: 1 becomes 0 and any other value becomes 1, e.g.
     * online 0 gives 1. The loop only checks that an alert with that id is in the list and stops
     * at the first match. The flag is changed on the passed object and mirrored in the adapter by
     * id.
     */
    private void clickOnline(SettingAlert item) {

        modificado = true;
        for(int i=0;i<alerts.size();i++){
            if (alerts.get(i).getId()== item.getId() ){
                if ( item.getOnline()==1){
                    item.setOnline(0);
                    adapter.updateOnline(0, item.getId());
                }else {
                    item.setOnline(1);
                    adapter.updateOnline(1,item.getId());
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void clickOffline(SettingAlert item) {
        // Set even when no alert matches the id, just as in clickOnline.
        modificado = true;
        for(int i=0;i<alerts.size();i++){
            if (alerts.get(i).getId()== item.getId() ){
                if ( item.getOffline()==1){
                    item.setOffline(0);
                    adapter.updateOffline(0, item.getId());
                }else {
                    item.setOffline(1);
                    adapter.updateOffline(1,item.getId());
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The request runs asynchronously with this fragment as delegate, so the data arrives later
     * through result.
     */
    public void loadData(){
        MRoute.call_settings_alerts(this,getActivity(),null);
    }

    public void setModificacion(boolean modif){
        modificado=modif;
    }

    public boolean isModificado(){
        return modificado;
    }

    public void guardarValores(){
        SettingsManager.getInstance().setP1Modificado(true);
        SettingsManager.getInstance().setP1(this.alerts);


        // push
        try {
            // Each push preference is set only if the alert at that position has the expected id,
            // e.g. position 0 must hold id 1. A list shorter than six throws
            // IndexOutOfBoundsException, which the empty catch swallows, so those preferences keep
            // their earlier value.
            SettingAlert item = alerts.get(0);
            if (item.getId()==1){
                AppMelsavo.getInstance().setPushMensajes(item.getOnline());
            }
        }catch (Exception e){}
        try {
            SettingAlert item = alerts.get(1);
            if (item.getId()==2){
                AppMelsavo.getInstance().setPushMobis(item.getOnline());
            }
        }catch (Exception e){}
        try {
            SettingAlert item = alerts.get(2);
            if (item.getId()==3){
                AppMelsavo.getInstance().setPushChat(item.getOnline());
            }
        }catch (Exception e){}
        try {
            SettingAlert item = alerts.get(3);
            if (item.getId()==4){
                AppMelsavo.getInstance().setPushVisita(item.getOnline());
            }
        }catch (Exception e){}
        try {
            SettingAlert item = alerts.get(4);
            if (item.getId()==5){
                AppMelsavo.getInstance().setPushFriendsOnline(item.getOnline());
            }
        }catch (Exception e){}
        try {
            SettingAlert item = alerts.get(5);
            if (item.getId()==6){
                AppMelsavo.getInstance().setPushAddFriend(item.getOnline());
            }
        }catch (Exception e){}

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void result(Mresponse oRespuesta) {

        // Error responses and other operations are ignored, which leaves the list as it was.
        if (!oRespuesta.hasError() && oRespuesta.getOperation().equals(Keys.SETTINGS_ALERTS)) {
            procesar(oRespuesta.getResult().toString());

        }
    }

    private void procesar(String sresponse) {

        try {
            // "items" is read as a string and then parsed again into an array.
            String result = new JSONObject(sresponse).getJSONObject("result").getString("items");
            JSONArray response = new JSONArray(result);
            for (int i = 0; i < response.length(); i++) {
                JSONObject resp = response.getJSONObject(i);
                SettingAlert item = new SettingAlert();
                item.setId(resp.getInt("id"));
                item.setName(resp.getString("name"));
                item.setOnline(resp.getInt("onlineChecked"));
                item.setOffline(resp.getInt("offlineChecked"));
                // The keys are built from the id, e.g. id 3 gives "online3" and "offline3".
                item.setClave1("online"+item.getId());
                item.setClave2("offline"+item.getId());
                alerts.add(item);
            }
            // actualiza interfaz
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // A parse failure, such as a missing field, is recorded here. Alerts added before the
            // bad entry stay in the list, but the adapter is not notified of them.
            FirebaseCrashlytics.getInstance().recordException( e);
            Log.e("Error:" + e.toString());
        }
    }

    public interface BtnClickListener {
        void onClickOnline(SettingAlert item);
        void onClickOffline(SettingAlert item);
    }
}
