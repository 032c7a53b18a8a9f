/*
 * Shows legal text and the user's VIP subscription state, with buttons to cancel or re-enable
 * auto-renewal or to become VIP. A caller may pass its own text in the "texto" extra; otherwise
 * two HTML legal strings are shown. On start it requests the premium profile, and procesar parses
 * the reply from result(), updates the shared Usuario and then refreshes the VIP views. Cancel and
 * renew requests also answer in result(), which changes the user's renewal flag and reloads the
 * profile.
 */
package com.melsavo.app.vistas.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.PremiumActivity;
import com.melsavo.app.R;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalActivity extends MyActivityFragment implements MDelegate {
    private TextView texto, texto2, texto_estado_vip, texto_cuando_vip;
    private Button cancelarvip, renovarvip;

    private String stexto;
    /**
     * The signed-in user from AppMelsavo; it is changed here and stored back with setUsuario after
     * each reply.
     */
    private Usuario usuario;
    private LinearLayout layoutVipInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        createActionBar();
        texto = findViewById(R.id.texto_legal);
        texto2 = findViewById(R.id.texto_legal2);
        cancelarvip = findViewById(R.id.cancelar_vip);
        renovarvip = findViewById(R.id.renovar_vip);
        texto_estado_vip = findViewById(R.id.texto_estado_vip);
        texto_cuando_vip = findViewById(R.id.texto_cuando_vip);
        layoutVipInfo = findViewById(R.id.layout_vip_info);

        stexto = "";
        usuario = AppMelsavo.getInstance().getUsuario();
        // A caller's text replaces the default; if reading it fails, stexto is reset so the
        // default legal text is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                stexto = extras.getString("texto", "");
                texto.setText(stexto);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                stexto = "";
            }
        }
        // Both legal strings are parsed as HTML; any failure is swallowed and leaves the views as
        // they are.
        if (stexto.isEmpty()) {
            try {
                texto.setText(Html.fromHtml(getResources().getString(R.string.texto_legal)));
                texto2.setVisibility(View.VISIBLE);
                texto2.setText(Html.fromHtml(getResources().getString(R.string.texto_legal2)));

            } catch (Exception ex) {
            }
        }
        // The VIP area becomes visible only when procesar handles the profile reply.
        loadSubscriptionData();
        initListeners();
    }

    private void initListeners() {
        cancelarvip.setOnClickListener(view -> callCancelar());
        renovarvip.setOnClickListener(view -> callRenew());
    }

    /**
     * A VIP user is asked to confirm before auto-renewal is turned back on. Other users are sent
     * to the VIP purchase screen, or to the offline screen when the app has no connection.
     */
    private void callRenew() {
        if (usuario.getVip() == 1) {
            Dialog dialog = new Dialog(this, R.style.Theme_blanco);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_mensaje);
            dialog.setCancelable(true);
            TextView textsolicitado = (TextView) dialog.findViewById(R.id.texto);
            textsolicitado.setText(getString(R.string.activar_renovacion_vip));
            // The ccancel button is labeled NO and only closes the dialog; the ook button is
            // labeled yes and sends the renewal request.
            Button si = dialog.findViewById(R.id.ccancel);
            si.setText("NO");
            si.setOnClickListener(view -> {
                dialog.dismiss();
            });
            Button no = dialog.findViewById(R.id.ook);
            no.setText(getString(R.string.si_mayuscula));
            no.setOnClickListener(view -> {
                callRenovar();
                dialog.dismiss();
            });

            dialog.show();
        } else {
            Intent intent = new Intent(LegalActivity.this, PremiumActivity.class);
            intent.putExtra("tipo", "VIP");
            intent.putExtra("titulo", getResources().getString(R.string.usuarios_vip));
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(LegalActivity.this);
            } else {
                startActivity(intent);
            }
        }
    }

    public void callRenovar() {
        MRoute.call_renovar_vip(null, this);
    }

    /**
     * Logs a cancel_subscription analytics event with an empty bundle before asking the server to
     * cancel.
     */
    public void callCancelar() {
        Bundle bundle = new Bundle();
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(
                "cancel_subscription",
                bundle
        );
        MRoute.call_cancel_vip(null, this);
    }

    public void createActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.custom_activity_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.titulo);
        mTitleTextView.setText(getResources().getString(R.string.legal));
        // define el listener
        LinearLayout latras = mCustomView.findViewById(R.id.latras);
        latras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    private void loadSubscriptionData() {
        MRoute.call_get_profile_premium(this, null);
    }

    /**
     * Profile replies are parsed; any other successful reply first reloads the profile. A cancel
     * turns auto-renewal off locally, hides the cancel button and requests the profile again. A
     * renewal turns it on, shows cancel and hides renew.
     */
    @Override
    public void result(Mresponse response) {
        getErrorToastServiceModel();
        if (response.hasError()) {
            Utiles.showInformativeMessage(
                    response.getErrorMessage(),
                    getErrorToastServiceModel()
            );
        } else if (response.getOperation().equals(Keys.PROFILE_PREMIUM)) {
            procesar(response.getResult().toString());
        } else {
            loadSubscriptionData();
            if (response.getOperation().equals(Keys.CANCEL_VIP)) {
                Utiles.showInformativeMessage(
                        getString(R.string.suscripcion_vip_cancelada),
                        getToastServiceModel()
                );
                usuario.setRenewvip(0);
                AppMelsavo.getInstance().setUsuario(usuario);
                cancelarvip.setVisibility(View.GONE);
                loadSubscriptionData();
            } else if (response.getOperation().equals(Keys.RENOVAR_VIP)) {
                Utiles.showInformativeMessage(
                        getString(R.string.suscripcion_vip_renovada),
                        getToastServiceModel()
                );
                usuario.setRenewvip(1);
                AppMelsavo.getInstance().setUsuario(usuario);
                cancelarvip.setVisibility(View.VISIBLE);
                renovarvip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects an object whose result.items holds an optional vip object and a required credits
     * integer. A missing or non-numeric credits value, or a bad vip object, throws; the error is
     * reported and logged, and the VIP views keep their previous state although the layout is
     * already visible.
     */
    public void procesar(String result) {
        layoutVipInfo.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonarray = new JSONObject(result);
            JSONObject premiums = jsonarray.getJSONObject("result").getJSONObject("items");
            // isNull is true both for a missing key and for an explicit null, so profiles without
            // a VIP entry skip the renewal details.
            if (!premiums.isNull("vip")) {
                JSONObject vip = premiums.getJSONObject("vip");
                updateVipUser(vip);
            }

            usuario.setCredits(premiums.getInt("credits"));
            AppMelsavo.getInstance().setUsuario(usuario);
            updateVipStatus();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("Error processing premium: " + ex.toString());
        }
    }

    /**
     * Copies the subscription fields into the user; every key is required, so one missing key
     * aborts procesar before credits are stored.
     */
    private void updateVipUser(JSONObject jsonVipUser) throws JSONException {
        usuario.setRenewvip(jsonVipUser.getInt("autoRenew"));
        usuario.setRenewdate(jsonVipUser.getString("renewDate"));
        usuario.setRenewenddate(jsonVipUser.getString("endDate"));
        usuario.setRenewCuanto(jsonVipUser.getString("pricePerWeek"));
        usuario.setRenewDuracionTipo(jsonVipUser.getString("durationType"));
        usuario.setRenewDuracion(jsonVipUser.getString("duration"));
        usuario.setRenewPrice(jsonVipUser.getString("price"));
        usuario.setRenewSuscripcion(jsonVipUser.getString("subscriptionId"));
    }

    /**
     * A VIP user with auto-renewal off sees only the renew button, and with it on only the cancel
     * button. A non-VIP user sees the renew button relabeled as become VIP.
     */
    private void updateVipStatus() {
        if (usuario.getVip() == 1) {
            texto_estado_vip.setText(getString(R.string.eresusuariovip));
            renovarvip.setVisibility(((usuario.getRenewvip() == 0) ? View.VISIBLE : View.GONE));
            cancelarvip.setVisibility(((usuario.getRenewvip() == 0) ? View.GONE : View.VISIBLE));
        } else {
            texto_estado_vip.setText(getString(R.string.noeresvip));
            texto_cuando_vip.setText("");
            renovarvip.setText(getString(R.string.hazteusuariovip));
            renovarvip.setVisibility(View.VISIBLE);
            cancelarvip.setVisibility(View.GONE);
        }
        updateVipRenewalDate();
    }

    /**
     * The date line is shown only for VIP users. It is labeled as the renewal date when
     * auto-renewal is on and as the end date otherwise, and formatted as day, full month name and
     * year joined by the localized R.string.de word, which the quotes keep as literal text. The
     * bold (?) marks the line as tappable, and a tap opens the VIP info popup.
     */
    private void updateVipRenewalDate() {
        texto_cuando_vip.setVisibility((usuario.getVip() == 1) ? View.VISIBLE : View.GONE);
        long dateCuando = Utiles.processDateFromInicio(usuario.getRenewdate());
        String dateRenewal = Utiles.getDateFormattedExtended(
                "dd '" + getString(R.string.de) + "' MMMM '" + getString(R.string.de) + "' yyyy", dateCuando);
        String strOption = getString(usuario.getRenewvip() == 1 ? R.string.renovacion : R.string.finalizacion);
        texto_cuando_vip.setText(Html.fromHtml(strOption + " " + dateRenewal + " <b>(?)</b>"));
        texto_cuando_vip.setOnClickListener(view -> showDialogCreditosInformativo());
    }

    /**
     * Info popup about VIP users with text from Utiles.CrearDialogInformativoVIP; the conditions
     * line is hidden and the accept button only closes the popup.
     */
    public void showDialogCreditosInformativo() {
        Dialog dialog = new Dialog(LegalActivity.this, R.style.Theme_blanco);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_creditos_informativo);
        dialog.setCancelable(true);
        TextView titulo = (TextView) dialog.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.usuariosvip));
        TextView mensaje = dialog.findViewById(R.id.texto);
        mensaje.setText(Utiles.CrearDialogInformativoVIP(this));
        TextView condiciones = dialog.findViewById(R.id.condiciones);
        condiciones.setVisibility(View.GONE);

        Button aceptar = (Button) dialog.findViewById(R.id.aceptar);
        aceptar.setTextColor(Color.WHITE);
        aceptar.setBackgroundColor(0xff3da8f3);
        aceptar.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e("Error: " + ex.toString());
            }
        });
        dialog.show();
    }

    /**
     * Both toast helpers target toast_layout_root; the error variant also sets the error flag.
     */
    private ToastServiceModel getToastServiceModel() {
        return new ToastServiceModel(
                getApplicationContext(),
                getLayoutInflater(),
                (ViewGroup) findViewById(R.id.toast_layout_root)
        );
    }

    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(
                getApplicationContext(),
                getLayoutInflater(),
                (ViewGroup) findViewById(R.id.toast_layout_root)
        );
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
