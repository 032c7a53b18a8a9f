/*
 * Lets the user pick a Facebook image, starting from an album list and an access token that arrive
 * in the launching intent as "albums" and "access_token". Tapping an entry whose getGrupo() is 1
 * fetches that album's photos from the Graph API and replaces the grid's adapter with them.
 * Tapping any other entry returns its cover URL and id with result code 7 and finishes. The item
 * click listener stays on the grid across adapter swaps, so the same code handles taps on albums
 * and on photos.
 */
package com.melsavo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.GridAlbumAdapter;
import com.melsavo.app.modelos.FacebookAlbum;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridActivity extends MyActivityFragment implements View.OnClickListener {

    private GridAlbumAdapter adapter = null;
    private GridView grid;
    private ArrayList<FacebookAlbum> albums;
    private Context contexto;
    private LinearLayout noelementos;
    private ImageView noimagen;
    private String access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        createActionBar();
        contexto = this;

        Bundle bundle = getIntent().getExtras();
        // With no extras, the bundle is null and the exception is caught, so albums stays null and
        // the empty state is shown.
        try{
            albums = bundle.getParcelableArrayList("albums");
            access_token = bundle.getString("access_token");
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error en grid: " + e.toString());
        }

        //NO ELEMENTOS
        noelementos = (LinearLayout)findViewById(R.id.layBackground);
        noimagen = (ImageView)findViewById(R.id.imgBackground);
        noimagen.setImageResource(R.drawable.vacio_imagenes);

        grid=(GridView)findViewById(R.id.gridview);
        // A null list and an empty list both show the empty-state image and hide the grid.
        if(albums == null){
            noelementos.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }else{
            if(albums.size() == 0){
                noelementos.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            }else{
                noelementos.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);

                // The token from the extras is handed only to the adapter; the Graph request below
                // uses the SDK's current access token.
                adapter = new GridAlbumAdapter(this, albums,access_token);
                grid.setAdapter(adapter);
                grid.setOnItemClickListener((parent, v, position, id) -> {
                    FacebookAlbum fa = (FacebookAlbum) grid.getAdapter().getItem(position);
                    if(fa.getGrupo() == 1){
                        mostrarImagenes(fa);
                    }else{
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("URL_IMAGEN_FACEBOOK",fa.getCover());
                        returnIntent.putExtra("ID_IMAGEN_FACEBOOK",fa.getId());
                        // The caller receives result code 7 with URL_IMAGEN_FACEBOOK and
                        // ID_IMAGEN_FACEBOOK.
                        setResult(7, returnIntent);
                        finish();
                    }
                });
            }
        }

        AppMelsavo.getInstance().notifyGAScreen("FACEBOOK_GALLERY");
    }

    /**
     * Reads the raw Graph reply's "data" array and turns each entry into a FacebookAlbum whose id
     * is the photo id and whose cover is its "picture" URL. Any parse error is recorded and null
     * is returned.
     */
    public ArrayList<FacebookAlbum> procesarPhotosFromAlbumById(FacebookAlbum fa, String a){
        String data;
        ArrayList<FacebookAlbum> fas=null;

        try {
            JSONObject objResponse = new JSONObject(a);
            data = objResponse.getString("data");

            fas = new ArrayList<FacebookAlbum>();
            FacebookAlbum aux_fa;
            JSONObject json;

            JSONArray arr = new JSONArray(data);
            for(int i=0;i<arr.length();++i){
                json = arr.getJSONObject(i);
                aux_fa = new FacebookAlbum();

                aux_fa.setId(json.getString("id"));
                aux_fa.setCover(json.getString("picture"));

                fas.add(aux_fa);
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("ERROR procesarPhotosFromAlbumById: " + e.toString());
            return null;
        }
        return fas;
    }

    public void mostrarImagenes(FacebookAlbum fa){
        Bundle params = new Bundle();
        // Asks only for id and picture, the two keys read by procesarPhotosFromAlbumById.
        params.putString("fields", "id, picture");

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + fa.getId() + "/photos",
                params,
                HttpMethod.GET,
                (GraphResponse response) -> {
                    // The callback builds a new adapter from the parsed photos and sets it on the
                    // grid, replacing the album list shown before.
                    ArrayList<FacebookAlbum> arr_fa = procesarPhotosFromAlbumById(fa,response.getRawResponse());
                    adapter = new GridAlbumAdapter(contexto, arr_fa,access_token);
                    grid.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
        ).executeAsync();
    }

    /**
     * Puts the same custom action bar in place as the gallery screen, titled with the Facebook
     * albums string. The back area finishes the activity, and the send and add icons are hidden.
     */
    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        TextView cabeceraText = (TextView) mCustomView.findViewById(R.id.titulo);
        cabeceraText.setText(getResources().getString(R.string.albums_facebook));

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
}
