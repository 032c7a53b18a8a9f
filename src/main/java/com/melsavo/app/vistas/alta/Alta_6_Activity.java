/*
 * Shows a free-text box and sends its content as the "presentation" entry with
 * MRoute.callPresentation, passing this activity as the delegate. result shows an error message in
 * a toast, or on success calls entrar. The step number takes that same entrar path without sending
 * anything, and the back arrow just finishes.
 */
package com.melsavo.app.vistas.alta;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Last sign-up step: the presentation text, sent with MRoute.callPresentation; then the app opens
 * in a new task, as the step number does in every step.
 */
public class Alta_6_Activity extends MyActivityFragment implements MDelegate {

    private EditText presentacion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_6);
        presentacion = (EditText) findViewById(R.id.presentacion);
        // The text is sent exactly as typed, including an empty string.
        findViewById(R.id.continuar).setOnClickListener(v -> {
            Map<String, Object> datos = new HashMap<>();
            datos.put("presentation", presentacion.getText().toString());
            MRoute.callPresentation(this, datos);
        });
        createActionBar();
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_activity_alta_actionbar, null);
        ((TextView) customView.findViewById(R.id.titulo)).setText(getResources().getString(R.string.mipresentacion));
        // Skips straight into the app without sending the presentation.
        customView.findViewById(R.id.numero).setOnClickListener(v -> entrar());
        customView.findViewById(R.id.latras).setOnClickListener(v -> finish());
        getActionBar().setCustomView(customView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every activity of the current task, so Back from
     * EmptyActivity cannot return to the sign-up steps.
     */
    private void entrar() {
        Intent intent = new Intent(this, EmptyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * On error nothing is cleared, so the typed text stays in the box for another try.
     */
    @Override
    public void result(Mresponse response) {
        if (response.hasError()) {
            ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
            model.setIsErrorMessage(true);
            Utiles.showInformativeMessage(response.getErrorMessage(), model);
        } else {
            entrar();
        }
    }
}
