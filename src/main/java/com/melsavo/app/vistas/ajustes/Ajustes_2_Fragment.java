/*
 * Shows a settings page of newsletters fetched from the server, each with one checked flag that
 * the user toggles from the list. onCreateView builds the adapter over the newsletters list and
 * asks for the data only while that list is empty. result passes the reply to procesar, which
 * appends the entries and refreshes the adapter. Taps reach check through BtnClickListener2, and
 * guardarValores hands the list to SettingsManager as page 2.
 */
package com.melsavo.app.vistas.ajustes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.adaptadores.ListadoNewslettersAdapter;
import com.melsavo.app.componentes.Title;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.SettingNewsletter;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ajustes_2_Fragment extends Fragment  implements View.OnClickListener, MDelegate {

    /**
     * Static, so every instance of this fragment shares one modified flag; only setModificacion
     * clears it.
     */
    private static boolean modificado = false;
    private Context contexto;
    private Title title;
    private Usuario usuario;
    private ListadoNewslettersAdapter adapter;
    private BtnClickListener2 btncl;
    private ListView lista;
    private ArrayList<SettingNewsletter> newsletters = new ArrayList<>();

    View view;

    /**
     * Stores the page number under "page" in the arguments bundle.
     */
    public static Ajustes_2_Fragment newInstance(int numero) {
        Bundle args = new Bundle();
        args.putInt("page", numero);
        Ajustes_2_Fragment fragment = new Ajustes_2_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ajustes_2, container, false);
        contexto = container.getContext();
        usuario = AppMelsavo.getInstance().getUsuario();

        lista=(ListView) view.findViewById(R.id.list);

        btncl = new BtnClickListener2() {
            @Override
            public void onClickCheck(SettingNewsletter item) {
                check(item);
            }
        };
        adapter=new ListadoNewslettersAdapter(getActivity(),newsletters,btncl);
        lista.setAdapter(adapter);

        // procesar appends rather than replaces, so loading only while the list is empty keeps
        // entries from doubling when the view is rebuilt.
        if(newsletters.size()==0) loadData();

        return view;
    }


    /**
     * Toggles the passed item's flag: 1 becomes 0 and any other value becomes 1, e.g. check 0
     * gives 1. The loop stops at the first alert with the same id. The modified flag is set even
     * when no id matches.
     */
    private void check(SettingNewsletter item) {
        modificado = true;
        for(int i=0;i<newsletters.size();i++){
            if (newsletters.get(i).getId()== item.getId() ){
                if ( item.getCheck()==1){
                    item.setCheck(0);
                    adapter.updateEstado(0,item.getId());
                } else {
                    item.setCheck(1);
                    adapter.updateEstado(1,item.getId());
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void loadData(){
        // Asynchronous; the reply is delivered to result because this fragment is passed as
        // delegate.
        MRoute.call_settings_newsletters(this,getActivity(),null);
    }

    public void setModificacion(boolean modif){
        modificado=modif;
    }

    public boolean isModificado(){
        return modificado;
    }

    /**
     * Only marks page 2 as modified and hands over the list; unlike page 1 it sets no push
     * preferences.
     */
    public void guardarValores(){
        SettingsManager.getInstance().setP2Modificado(true);
        SettingsManager.getInstance().setP2(this.newsletters);
    }

    private void procesar(String sresponse) {

        try {
            // "items" is fetched as a string and parsed again into an array.
            String result = new JSONObject(sresponse).getJSONObject("result").getString("items");
            JSONArray response = new JSONArray(result);
            for (int i = 0; i < response.length(); i++) {
                JSONObject resp = response.getJSONObject(i);
                SettingNewsletter item = new SettingNewsletter();
                item.setId(resp.getInt("id"));
                item.setName(resp.getString("name"));
                item.setCheck(resp.getInt("checked"));
                newsletters.add(item);
            }
            // actualiza interfaz
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any missing field or malformed entry ends parsing here. Entries already added stay
            // in the list without an adapter refresh.
            FirebaseCrashlytics.getInstance().recordException( e);
            Log.e("Error:" + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void result(Mresponse oRespuesta) {

        // Failed responses and other operations are ignored, so the list stays as it was.
        if (!oRespuesta.hasError() && oRespuesta.getOperation().equals(Keys.SETTINGS_NEWS)) {
            procesar(oRespuesta.getResult().toString());

        }
    }


    /**
     * Implemented in onCreateView and given to the adapter, which calls it when a row's checkbox
     * is tapped.
     */
    public interface BtnClickListener2 {
        void onClickCheck(SettingNewsletter item);
    }
}
