/*
 * onCreate sets up the views and action bar, then requests the profile named by the "url" extra.
 * The reply comes back through the MDelegate callback result. result parses it and fills the
 * title, city, picture and presentation, and keeps persona for the Entrar button. Until a reply
 * parses, persona is null and Entrar opens the login with no extra.
 */
package com.melsavo.app.indexings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.inicio.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public profile of a deep link or of indexings.ListadoActivity ("url" extra, unsigned
 * MRoute.call_indexing_profile). "Entrar" opens the login, after which the app opens this person
 * (from_indexing_profile).
 */
public class PerfilActivity extends FragmentActivity implements MDelegate {

    private TextView titulo, ciudad, presentacion;
    private ImageView imagen;
    /**
     * Set by result; read by the Entrar button.
     */
    private Persona persona;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexing_perfil);
        // Must come before the request, because it assigns titulo, which result writes to.
        createActionBar();
        imagen = (ImageView) findViewById(R.id.imagen);
        ciudad = (TextView) findViewById(R.id.ciudad);
        presentacion = (TextView) findViewById(R.id.presentacion);
        findViewById(R.id.entrar).setOnClickListener(v -> {
            Intent i = new Intent(this, LoginActivity.class);
            // The new, cleared task leaves the login as its only screen, so back does not return
            // to this page.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Only added once a profile has loaded.
            if (persona != null) i.putExtra("from_indexing_profile", persona.getId());
            startActivity(i);
            finish();
        });

        Map<String, Object> datos = new HashMap<>();
        // The extra is passed through as is, null if the link carried none.
        datos.put("url", getIntent().getStringExtra("url"));
        MRoute.call_indexing_profile(this, datos);
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_activity_actionbar_indexing, null);
        view.findViewById(R.id.lbuscar).setVisibility(View.GONE);
        titulo = (TextView) view.findViewById(R.id.titulo);
        titulo.setText("Melsavo");
        // Opened alone from a link, back goes to the app's start like ListadoActivity's.
        view.findViewById(R.id.atras).setOnClickListener(v -> {
            // isTaskRoot is true when nothing lies under this page in its task, as when a link
            // opened it directly.
            if (isTaskRoot()) {
                Intent i = new Intent(this, InicioActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
            finish();
        });
        getActionBar().setCustomView(view);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /** Reads items.user (a person) and items.presentation (a list of texts), as DetalleActivity. */
    @Override
    public void result(Mresponse response) {
        try {
            // The body is held as text under "result", so it is parsed a second time to reach
            // items.
            JSONObject items = new JSONObject(new JSONObject(response.getResult().toString()).getString("result")).getJSONObject("items");
            persona = PersonaManager.getInstance().procesarPersona(items.getJSONObject("user"), false);
            titulo.setText(persona.getNombre() + persona.getEdad());
            ciudad.setText(persona.getCiudad());
            // Shows loading_profile until the picture arrives, cropped to fill the view.
            Glide.with(this).load(persona.getImagen()).centerCrop().placeholder(R.drawable.loading_profile).into(imagen);
            // Fields already set stay on screen if a later read fails; without "presentation",
            // title, city and picture still show.
            JSONArray textos = items.getJSONArray("presentation");
            List<String> partes = new ArrayList<>();
            for (int i = 0; i < textos.length(); i++) partes.add(textos.getString(i));
            // Joined with no separator, so any spacing must come from the texts themselves.
            presentacion.setText(TextUtils.join("", partes));
        } catch (Exception e) {
            // Like ListadoActivity: an invalid or failed reply leaves the page empty.
            Log.e("Error indexing profile: " + e.toString());
        }
    }
}
