/*
 * Shows the user's credits and VIP subscription state, and offers buying credits, becoming VIP or
 * renewing, cancelling renewal, and reading legal text. onCreateView shows the cached credit count
 * and then requests the premium profile. result routes that reply to procesar, which updates the
 * shared user and picks which buttons and date text to show. result also handles the replies to
 * the cancel and renew requests by flipping the local renewal flag and swapping the two buttons.
 * Replies are handled only while the fragment is attached to an activity.
 */
package com.melsavo.app.vistas.ajustes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.LegalActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.json.JSONObject;

public class Ajustes_3_Fragment extends Fragment  implements View.OnClickListener, MDelegate {

    private Context contexto;
    private Usuario usuario;
    private TextView cr_count_title;
    private TextView texto_estado_vip;
    private TextView texto_cuando_vip;
    private TextView legal;
    private Button recargarcreditos;
    private Button renovarvip;
    private Button cancelarvip;

    /**
     * Stores the page number under "page" in the arguments bundle.
     */
    public static Ajustes_3_Fragment newInstance(int numero) {
        Bundle args = new Bundle();
        args.putInt("page", numero);
        Ajustes_3_Fragment fragment = new Ajustes_3_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ajustes_3, container, false);
        contexto = container.getContext();
        usuario = AppMelsavo.getInstance().getUsuario();

        recargarcreditos = (Button) view.findViewById(R.id.recargar_creditos);
        renovarvip = (Button) view.findViewById(R.id.renovar_vip);
        cancelarvip = (Button) view.findViewById(R.id.cancelar_vip);
        recargarcreditos.setOnClickListener(this);
        renovarvip.setOnClickListener(this);
        cancelarvip.setOnClickListener(this);

        cr_count_title = (TextView) view.findViewById(R.id.cr_count_title);
        texto_estado_vip = (TextView) view.findViewById(R.id.texto_estado_vip);
        texto_cuando_vip = (TextView) view.findViewById(R.id.texto_cuando_vip);
        legal = (TextView) view.findViewById(R.id.legal);
        legal.setOnClickListener(this);

        // Uses the cached user's credits straight away; procesar overwrites them when the profile
        // reply arrives.
        cr_count_title.setText(getString(R.string.tienexcreditos, usuario.getCredits()));

        // Called every time the view is created, so the premium data is fetched again each time
        // this page is rebuilt.
        loadData();

        return view;
    }

    public void loadData(){
        MRoute.call_get_profile_premium(this,getActivity(),null);
    }

    public void callLegal(){
        Intent intent = new Intent(getActivity(), LegalActivity.class);
        intent.putExtra("texto",getString(R.string.texto_legal_ajustes));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // With no connection the app's offline screen is shown instead. Otherwise the purchase
        // screen starts with request code 2000, which onActivityResult checks in order to refresh
        // the count.
        if (v==recargarcreditos){
            String title = getResources().getString(R.string.usuarios_creditos_comprar);
            Intent intent = new Intent(contexto, PremiumActivity.class);
            intent.putExtra("tipo","CREDITOS");
            intent.putExtra("titulo",title);
            if (AppMelsavo.getInstance().getSinConexion()){
                AppMelsavo.getInstance().launchSinConn(contexto);
            }else startActivityForResult(intent,2000);

        }else if (v==renovarvip){
            // A VIP user first gets a confirmation dialog. A non-VIP user is sent straight to the
            // VIP purchase screen, with no result expected.
            if (usuario.getVip()==1){
                final Dialog dialog = new Dialog(getActivity(), R.style.Theme_blanco);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_mensaje);
                dialog.setCancelable(true);
                //titulo
                TextView titulo = (TextView) dialog.findViewById(R.id.texto);
                titulo.setText(getString(R.string.activar_renovacion_vip));
                // The view with id ccancel is labelled NO and only closes the dialog; the view
                // with id ook is labelled as the yes answer and triggers the renewal request.
                Button aceptar = (Button) dialog.findViewById(R.id.ccancel);
                aceptar.setText("NO");
                aceptar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button cancel =(Button) dialog.findViewById(R.id.ook);
                cancel.setText(getString(R.string.si_mayuscula));
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callRenovar();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else{
                Intent intent = new Intent(contexto, PremiumActivity.class);
                intent.putExtra("tipo","VIP");
                intent.putExtra("titulo",getResources().getString(R.string.usuarios_vip));;
                if (AppMelsavo.getInstance().getSinConexion()){
                    AppMelsavo.getInstance().launchSinConn(contexto);
                }else startActivity(intent);
            }
        }else if (v==cancelarvip){
            callCancelar();
        }else if (v==legal){
            callLegal();
        }else if (v==texto_cuando_vip){
            showDialogCreditosInformativo();
        }

    }

    public void callCancelar(){
        Bundle params = new Bundle();
        // The analytics event is logged with an empty bundle before the request is sent, so it is
        // recorded even if the cancellation then fails.
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent("cancel_subscription", params);
        MRoute.call_cancel_vip(this, getActivity());
    }

    public void callRenovar(){
        MRoute.call_renovar_vip(this, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000){
            // Runs for any result code of request 2000. The user is read again from the app
            // singleton, so the count shows whatever was stored while the purchase screen was
            // open.
            usuario = AppMelsavo.getInstance().getUsuario();
            cr_count_title.setText(String.format(getString(R.string.tienexcreditos), usuario.getCredits()));
        }
    }

    public void procesar(String sresponse){
        try {
            JSONObject response = new JSONObject(sresponse);
            // "result" is read as a string and parsed again into an object; "items" must be an
            // object.
            JSONObject oresult = new JSONObject(response.getString("result"));
            JSONObject respuesta = oresult.getJSONObject("items");
            // When "vip" is missing or null, the user's earlier renewal fields are kept. If "vip"
            // is present, every listed field is required; one missing field throws and skips the
            // rest of the update.
            if (!respuesta.isNull("vip")){
                JSONObject premium = respuesta.getJSONObject("vip");

                usuario.setRenewvip(premium.getInt("autoRenew"));
                usuario.setRenewdate(premium.getString("renewDate"));
                usuario.setRenewenddate(premium.getString("endDate"));
                usuario.setRenewCuanto(premium.getString("pricePerWeek"));
                usuario.setRenewDuracionTipo(premium.getString("durationType"));
                usuario.setRenewDuracion(premium.getString("duration"));
                usuario.setRenewPrice(premium.getString("price"));
                usuario.setRenewSuscripcion(premium.getString("subscriptionId"));
            }
            // Credits are required. If the field is absent, the user is not stored and none of the
            // views change.
            usuario.setCredits(respuesta.getInt("credits"));
            AppMelsavo.getInstance().setUsuario(usuario);

            // getActivity is null once the fragment is detached, so the application context is
            // used to read the strings.
            contexto = getActivity();
            if (contexto == null)
                contexto = AppMelsavo.getInstance().getApplicationContext();

            // VIP status comes from the cached user's getVip, which this method does not set.
            // autoRenew 0 shows the renew button and hides cancel; autoRenew 1 shows cancel and
            // hides renew.
            if (usuario.getVip()==1){
                texto_estado_vip.setText(contexto.getString(R.string.eresusuariovip));

                if (usuario.getRenewvip()==0){
                    renovarvip.setText(contexto.getString(R.string.mrenovar));
                    renovarvip.setVisibility(View.VISIBLE);
                    cancelarvip.setVisibility(View.GONE);

                }else{
                    renovarvip.setVisibility(View.GONE);
                    cancelarvip.setVisibility(View.VISIBLE);
                }

                texto_cuando_vip.setVisibility(View.VISIBLE);

                // Both labels below use the renewal date; only the prefix changes with autoRenew.
                // The localized connector word is placed in single quotes so the date formatter
                // treats it as literal text. The bold "(?)" marks the line that opens the
                // information dialog when tapped.
                long date = Utiles.processDateFromInicio(usuario.getRenewdate());

                if (usuario.getRenewvip() == 1) {
                    texto_cuando_vip.setText(Html.fromHtml(contexto.getString(R.string.renovacion) + " " + Utiles.getDateFormattedExtended("dd '" + contexto.getString(R.string.de) + "' MMMM '" + contexto.getString(R.string.de) + "' yyyy", date) +  " <b>(?)</b>"));
                }else{
                    texto_cuando_vip.setText(Html.fromHtml(contexto.getString(R.string.finalizacion) + " " + Utiles.getDateFormattedExtended("dd '" + contexto.getString(R.string.de) + "' MMMM '" + contexto.getString(R.string.de) + "' yyyy", date) + " <b>(?)</b>"));
                }

                texto_cuando_vip.setOnClickListener(this);

            }else{
                // A non-VIP user sees the renew button relabelled as an invitation to become VIP.
                // Pressing it reaches the non-VIP branch of onClick.
                texto_estado_vip.setText(contexto.getString(R.string.noeresvip));
                texto_cuando_vip.setText("");
                renovarvip.setText(contexto.getString(R.string.hazteusuariovip));
                renovarvip.setVisibility(View.VISIBLE);
                cancelarvip.setVisibility(View.GONE);
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException( e);
            Log.e("Error procesarpremium: " + e.toString());
        }
    }

    public void showDialogCreditosInformativo(){
        // Skipped when detached, since a Dialog needs an activity.
        if (getActivity() != null) {
            final android.app.Dialog dialog = new Dialog(getActivity(), R.style.Theme_blanco);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_creditos_informativo);
            dialog.setCancelable(true);
            TextView titulo1 = (TextView) dialog.findViewById(R.id.titulo);
            titulo1.setText(contexto.getString(R.string.usuariosvip));
            // text
            TextView mensaje = (TextView) dialog.findViewById(R.id.texto);
            mensaje.setText(Utiles.CrearDialogInformativoVIP(getActivity()));
            TextView condiciones = (TextView) dialog.findViewById(R.id.condiciones);
            condiciones.setVisibility(View.GONE);
            // ok action
            Button aceptar = (Button) dialog.findViewById(R.id.aceptar);
            aceptar.setTextColor(Color.WHITE);
            aceptar.setBackgroundColor(0xFF3DA8F3);
            aceptar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("Error: " + e.toString());
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void result(Mresponse oRespuesta) {
        // Nothing is handled while the fragment is not added or has no activity, because
        // getErrorToastServiceModel returns null without one. In that case success replies are
        // dropped too.
        if (isAdded() && getErrorToastServiceModel() != null) {
            if (oRespuesta.hasError()) {
                if (isAdded()) {
                    Utiles.showInformativeMessage(oRespuesta.getErrorMessage(), getErrorToastServiceModel());
                }
            } else {
                if (oRespuesta.getOperation().equals(Keys.PROFILE_PREMIUM)) {
                    procesar(oRespuesta.getResult().toString());

                } else if (oRespuesta.getOperation().equals(Keys.CANCEL_VIP)) {
                    Utiles.showInformativeMessage(getString(R.string.suscripcion_vip_cancelada), getToastServiceModel());
                    usuario.setRenewvip(0);
                    AppMelsavo.getInstance().setUsuario(usuario);
                    renovarvip.setVisibility(View.VISIBLE);
                    cancelarvip.setVisibility(View.GONE);

                } else if (oRespuesta.getOperation().equals(Keys.RENOVAR_VIP)) {
                    Utiles.showInformativeMessage(getString(R.string.suscripcion_vip_renovada), getToastServiceModel());

                    usuario.setRenewvip(1);
                    AppMelsavo.getInstance().setUsuario(usuario);
                    cancelarvip.setVisibility(View.VISIBLE);
                    renovarvip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * requireActivity throws when the fragment is detached, so this is called only after result
     * has checked isAdded.
     */
    private ToastServiceModel getToastServiceModel() {
        return new ToastServiceModel(requireActivity().getApplicationContext(), getLayoutInflater(), (ViewGroup) requireActivity().findViewById(R.id.toast_layout_root));
    }

    /**
     * Returns null instead of throwing when there is no activity, which lets result use it as an
     * attachment check.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        if (getActivity() == null) {
            return null;
        }
        else {
            ToastServiceModel toastServiceModel = new ToastServiceModel(requireActivity().getApplicationContext(), getLayoutInflater(), (ViewGroup) requireActivity().findViewById(R.id.toast_layout_root));
            toastServiceModel.setIsErrorMessage(true);
            return toastServiceModel;
        }
    }
}
