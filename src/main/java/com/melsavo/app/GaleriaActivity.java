/*
 * Shows the signed-in user's photos, leaving out those marked as main, in a grid so that one can
 * be picked. Tapping a validated photo sends its id through MRoute.call_photo_album. A successful
 * result() then returns that photo's id and URL to the caller with result code 100 and closes the
 * screen. A photo not yet validated shows an informative error toast instead, and an empty
 * selection shows the empty-state image.
 */
package com.melsavo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavo.app.adaptadores.GridGaleriaAdapter;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Fotografia;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GaleriaActivity extends MyActivityFragment implements View.OnClickListener, MDelegate{

    private GridGaleriaAdapter adapter = null;
    private GridView grid;
    private ArrayList<Fotografia> elementos = new ArrayList<Fotografia>();
    private Context contexto;
    private LinearLayout noelementos;
    private ImageView noimagen;
    /**
     * Last photo tapped; the click listener sets it, and result() reads it to fill the returned
     * intent.
     */
    private Fotografia aux = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        createActionBar();
        contexto = this;

        //NO ELEMENTOS
        noelementos = (LinearLayout)findViewById(R.id.layBackground);
        noimagen = (ImageView)findViewById(R.id.imgBackground);
        noimagen.setImageResource(R.drawable.vacio_imagenes);

        grid=(GridView)findViewById(R.id.gridview);

        ArrayList<Fotografia> elementos_enviar = new ArrayList<Fotografia>();
        // Keeps only photos whose getMain() is 0; the filtered list then replaces the field.
        elementos = AppMelsavo.getInstance().getUsuario().getFotografias();
        for(int i=0;i<elementos.size();++i){
            if(elementos.get(i).getMain() == 0){
                elementos_enviar.add(elementos.get(i));
            }
        }
        elementos = elementos_enviar;

        // The adapter is built even when the list is empty but is attached to the grid only when
        // there are photos.
        adapter = new GridGaleriaAdapter(this, elementos);

        if(elementos.size() == 0){
            grid.setVisibility(View.GONE);
            noelementos.setVisibility(View.VISIBLE);
        }else{
            grid.setVisibility(View.VISIBLE);
            noelementos.setVisibility(View.GONE);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((parent, v, position, id) -> {
                aux = (Fotografia) grid.getAdapter().getItem(position);

                // Any validity value other than 1 blocks the selection and shows a message.
                if (aux.getValida() != 1){
                    Utiles.showInformativeMessage(getString(R.string.fotonovalidada), getErrorToastServiceModel());
                }else{
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("id_fotografia", aux.getId());
                    MRoute.call_photo_album(contexto,data);
                }
            });
        }

        AppMelsavo.getInstance().notifyGAScreen("GALERIA_PHOTO");
    }

    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(),
                getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }

    /**
     * Puts a custom platform action bar in place with the gallery title. The back area closes the
     * activity, and the send and add icons are hidden.
     */
    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        TextView cabeceraText = (TextView) mCustomView.findViewById(R.id.titulo);
        cabeceraText.setText(getResources().getString(R.string.galeria));

        LinearLayout latras = (LinearLayout) mCustomView.findViewById(R.id.latras);
        latras.setOnClickListener(v -> finish());

        ImageView enviar = (ImageView) mCustomView.findViewById(R.id.enviar);
        enviar.setVisibility(View.GONE);

        ImageView addlista = (ImageView) mCustomView.findViewById(R.id.addlista);
        addlista.setVisibility(View.GONE);

        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void result(Mresponse mresponse) {
        // On an error reply, or if no photo has been tapped, nothing is returned and the screen
        // stays open.
        if(!mresponse.hasError()){
            Intent returnIntent = new Intent();
            if(aux != null){
                returnIntent.putExtra("id_fotografia", aux.getId());
                returnIntent.putExtra("url_fotografia", aux.getUrl());
                // The caller receives result code 100 with the id_fotografia and url_fotografia
                // extras.
                setResult(100, returnIntent);
                finish();
            }
        }
    }
}
