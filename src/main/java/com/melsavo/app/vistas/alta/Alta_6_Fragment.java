/*
 * Reuses the sign-up presentation layout as a profile tab. It hides the continue button, preloads
 * the user's current presentation and tracks whether the user has typed since creation or the last
 * save. guardarValores copies the text to the user object and to PerfilManager, and sets the P6
 * modified flag there.
 */
package com.melsavo.app.vistas.alta;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melsavo.app.R;
import com.melsavo.app.gestores.PerfilManager;
import com.melsavo.app.vistas.inicio.AppMelsavo;

/**
 * "Mi presentación" tab of PerfilAgrupadoActivity. guardarValores hands the text to PerfilManager,
 * which MainActivity.manageProfile sends.
 */
public class Alta_6_Fragment extends Fragment {

    private EditText presentacion;
    private boolean modificado;

    /**
     * Stores the page number in the arguments under "page".
     */
    public static Alta_6_Fragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        Alta_6_Fragment fragment = new Alta_6_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_alta_6, container, false);
        view.findViewById(R.id.continuar).setVisibility(View.GONE);
        presentacion = (EditText) view.findViewById(R.id.presentacion);
        presentacion.setText(AppMelsavo.getInstance().getUsuario().getPresentacion());
        // Added after the preload, so only the user's typing marks the tab modified.
        presentacion.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { modificado = true; }
        });
        return view;
    }

    /**
     * True after any edit since the view was built or since the last guardarValores.
     */
    public boolean isModificado() {
        return modificado;
    }

    /**
     * Must run after onCreateView, since presentacion is set there. The local flag is reset, so
     * isModificado reports false until the user types again, while PerfilManager keeps its own
     * flag set.
     */
    public void guardarValores() {
        String texto = presentacion.getText().toString();
        AppMelsavo.getInstance().getUsuario().setPresentacion(texto);
        PerfilManager.getInstance().setP6(texto);
        PerfilManager.getInstance().setP6Modificado(true);
        modificado = false;
    }
}
