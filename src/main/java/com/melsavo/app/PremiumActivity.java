/*
 * Sells VIP subscriptions or credit packs through Google Play. onCreate reads the mode from the
 * intent, shows the intro slides, asks the server for its packs and connects to Play at the same
 * time. The server reply fills packs and PriceManager and adds one button per price, while Play's
 * reply fills productos; a button works only once both have arrived. A completed Play purchase
 * goes to confirmar, the server confirmation then acknowledges or consumes it, and the final
 * premium profile reply updates the stored user and closes the screen with RESULT_OK.
 */
package com.melsavo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PriceManager;
import com.melsavo.app.modelos.GPlayPremium;
import com.melsavo.app.modelos.PayModel;
import com.melsavo.app.modelos.Price;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.SubscriptionUtilsKt;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.PagoSlide;
import com.melsavo.app.vistas.inicio.PagoSlideCreditos;
import com.melsavo.app.vistas.inicio.PagoSlide_0;
import com.melsavo.app.vistas.inicio.PagoSlide_1;
import com.melsavo.app.vistas.inicio.PagoSlide_10;
import com.melsavo.app.vistas.inicio.PagoSlide_11;
import com.melsavo.app.vistas.inicio.PagoSlide_12;
import com.melsavo.app.vistas.inicio.PagoSlide_13;
import com.melsavo.app.vistas.inicio.PagoSlide_2;
import com.melsavo.app.vistas.inicio.PagoSlide_3;
import com.melsavo.app.vistas.inicio.PagoSlide_4;
import com.melsavo.app.vistas.inicio.PagoSlide_5;
import com.melsavo.app.vistas.inicio.PagoSlide_6;
import com.melsavo.app.vistas.inicio.PagoSlide_7;
import com.melsavo.app.vistas.inicio.PagoSlide_8;
import com.melsavo.app.vistas.inicio.PagoSlide_9;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store for VIP (Play subscriptions) or credits (Play one-time products). The slides start at
 * "opt" (the feature that sent the user here); "especifico" shows only the credits slide of that
 * use (1 search, 2 mobis). The packs and prices come from the server; Play takes the payment and
 * the server confirms it, and only the server's premium state is then stored in the user.
 */
public class PremiumActivity extends MyActivityFragment implements MDelegate, PurchasesUpdatedListener {

    /** Payment method of the prices kept in PriceManager. */
    private static final String GOOGLE = "GOOGLE";
    /**
     * "VIP" selects subscriptions and any other value, null included, selects credits; the slides
     * also receive it.
     */
    private String tipo;
    private boolean vip;
    /**
     * Above 0 only the credits slide for that use is shown.
     */
    private int especifico;
    private TextView estado;
    private LinearLayout precios;
    /**
     * Connected in onCreate and released in onDestroy.
     */
    private BillingClient billingClient;
    /** Play's products by id; filled from Play's thread. */
    private final Map<String, ProductDetails> productos = new ConcurrentHashMap<>();
    /** Server pack id by Play product id, sent back in the confirmation. */
    private final Map<String, String> packs = new HashMap<>();
    /**
     * Purchase whose confirmation is in flight; the confirmation reply reads its token to
     * acknowledge or consume it.
     */
    private Purchase compra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        Intent intent = getIntent();
        tipo = intent.getStringExtra("tipo");
        vip = "VIP".equals(tipo);
        especifico = intent.getIntExtra("especifico", 0);
        // Used both as the starting slide and as the "cid" sent to the server.
        int opt = intent.getIntExtra("opt", 0);
        createActionBar(intent.getStringExtra("titulo"));
        mostrarTexto(R.id.titulo_accion, intent.getStringExtra("titulo_accion"));
        mostrarTexto(R.id.desc_accion, intent.getStringExtra("desc_accion"));
        estado = (TextView) findViewById(R.id.estado);
        precios = (LinearLayout) findViewById(R.id.precios);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new SlidesAdapter(getSupportFragmentManager()));
        // ViewPager clamps the index to the slide count, so with one credits slide any opt lands
        // on slide 0.
        pager.setCurrentItem(opt);

        Map<String, Object> datos = new HashMap<>();
        datos.put("cid", opt);
        // The server packs and the Play products are fetched in parallel; neither waits for the
        // other.
        if (vip) MRoute.call_premium_vip(this, datos);
        else MRoute.call_premium_credits(this, datos);

        // Pending purchases must be enabled for one-time products; purchases that stay pending are
        // not confirmed here.
        billingClient = BillingClient.newBuilder(this).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult resultado) {
                // Only a successful setup queries products; any other code leaves the store marked
                // unavailable.
                if (resultado.getResponseCode() == BillingClient.BillingResponseCode.OK) consultarProductos();
                else noDisponible();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the products makes every later buy attempt report the store
                // unavailable.
                noDisponible();
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }

    public void createActionBar(String titulo) {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_activity_actionbar, null);
        ((TextView) view.findViewById(R.id.titulo)).setText(titulo);
        view.findViewById(R.id.latras).setOnClickListener(v -> finish());
        view.findViewById(R.id.loptions).setVisibility(View.GONE);
        getActionBar().setCustomView(view);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    private void mostrarTexto(int id, String texto) {
        if (texto != null && !texto.isEmpty()) {
            TextView vista = (TextView) findViewById(id);
            vista.setText(texto);
            vista.setVisibility(View.VISIBLE);
        }
    }

    private void noDisponible() {
        productos.clear();
        // Posted to the UI thread because Play callbacks may arrive off it.
        runOnUiThread(() -> estado.setText(R.string.premium_no_disponible));
    }

    private void consultarProductos() {
        // Four subscription ids for VIP or four credit ids otherwise; the server's productId
        // values must match these for a button to work.
        List<String> ids = vip
                ? Arrays.asList(GPlayPremium.SKU_SUSCRIPCION_1M, GPlayPremium.SKU_SUSCRIPCION_3M, GPlayPremium.SKU_SUSCRIPCION_6M, GPlayPremium.SKU_SUSCRIPCION_12M)
                : Arrays.asList(GPlayPremium.SKU_100, GPlayPremium.SKU_550, GPlayPremium.SKU_1250, GPlayPremium.SKU_2750);
        // The product type must match the ids: SUBS for subscriptions, INAPP for credit packs.
        String tipoProducto = vip ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(SubscriptionUtilsKt.toProductList(ids, tipoProducto)).build(),
                (resultado, lista) -> {
                    // On failure the map stays as it was, and ids Play does not return are simply
                    // absent.
                    if (resultado.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails d : lista) productos.put(d.getProductId(), d);
                    }
                });
    }

    private void comprar(String productId) {
        ProductDetails detalles = productos.get(productId);
        // Reached when Play has not answered yet, failed, or does not know this product.
        if (detalles == null) {
            error(getString(R.string.premium_no_disponible));
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder producto = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detalles);
        // Subscriptions need an offer token in the flow; one-time products do not.
        if (vip) producto.setOfferToken(SubscriptionUtilsKt.getOfferToken(detalles));
        BillingResult resultado = billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(producto.build())).build());
        // OK here only means the Play sheet opened; the purchase outcome arrives in
        // onPurchasesUpdated.
        if (resultado.getResponseCode() != BillingClient.BillingResponseCode.OK) error(getString(R.string.error_compra));
    }

    @Override
    public void onPurchasesUpdated(BillingResult resultado, List<Purchase> compras) {
        int codigo = resultado.getResponseCode();
        if (codigo == BillingClient.BillingResponseCode.OK && compras != null) {
            for (Purchase c : compras) {
                // Only purchases in PURCHASED state are confirmed, each on the UI thread.
                if (c.getPurchaseState() == Purchase.PurchaseState.PURCHASED) runOnUiThread(() -> confirmar(c));
            }
        } else if (codigo != BillingClient.BillingResponseCode.USER_CANCELED) {
            runOnUiThread(() -> error(getString(R.string.error_compra)));
        }
    }

    /** The server checks the Play purchase and grants it. */
    private void confirmar(Purchase c) {
        compra = c;
        // Flows from comprar carry one product, so the first id is the bought one.
        String productId = c.getProducts().get(0);
        Map<String, Object> datos = new HashMap<>();
        datos.put("purchaseId", c.getPurchaseToken());
        datos.put("productId", productId);
        // Pack id that mostrarPrecios stored for this product id.
        datos.put("packId", String.valueOf(packs.get(productId)));
        datos.put("orderId", String.valueOf(c.getOrderId()));
        if (vip) MRoute.call_confirm_payment_google_vip(this, datos);
        else MRoute.call_confirm_payment_google_credits(this, datos);
    }

    @Override
    public void result(Mresponse response) {
        // An error from any operation only shows a toast; the screen stays open.
        if (response.hasError()) {
            error(response.getErrorMessage());
            return;
        }
        String op = response.getOperation();
        try {
            // Same double parse as every reply: the outer "result" holds the JSON text of the
            // body.
            JSONObject body = new JSONObject(new JSONObject(response.getResult().toString()).getString("result"));
            if (op.equals(Keys.PREMIUM_VIP) || op.equals(Keys.PREMIUM_CREDITS)) {
                mostrarPrecios(body.getJSONArray("items"));
            } else if (op.equals(Keys.PAYMENT_CONFIRM_PREMIUM_GOOGLE_VIP) || op.equals(Keys.PAYMENT_CONFIRM_PREMIUM_GOOGLE_CREDITS)) {
                // Confirmed: subscriptions are acknowledged, credit packs consumed so they can be bought again.
                if (vip) {
                    // The acknowledge and consume callbacks are empty, so their outcome is not
                    // reported.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(compra.getPurchaseToken()).build(), r -> { });
                } else {
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(compra.getPurchaseToken()).build(), (r, t) -> { });
                }
                // After confirming, the user's premium state is reloaded from the server; that
                // reply closes the screen.
                MRoute.call_get_profile_premium(this, null);
            } else if (op.equals(Keys.PROFILE_PREMIUM)) {
                // S-PREMIUM, read as PerfilActivity.procesarPremium does.
                JSONObject items = body.getJSONObject("items");
                Usuario usuario = AppMelsavo.getInstance().getUsuario();
                // Any non-null vip counts as VIP: {"vip":null} gives 0, {"vip":"x"} gives 1.
                usuario.setVip(items.isNull("vip") ? 0 : 1);
                usuario.setCredits(items.getInt("credits"));
                AppMelsavo.getInstance().setUsuario(usuario);
                // RESULT_OK tells the caller the user's premium state was refreshed.
                setResult(RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            // A malformed reply is only logged and the screen stays open.
            Log.e("Error premium " + op + ": " + e.toString());
        }
    }

    /**
     * The server's packs (items:[{id, productId, name, price, and for VIP pricePerWeek and
     * discount}]) go to PriceManager as Play prices; one button per price.
     */
    private void mostrarPrecios(JSONArray items) throws Exception {
        // For example {"id":7,"productId":"p","name":"Pack","price":"1,99"} maps p to "7" in packs
        // and becomes Price(7, GOOGLE, "p", "Pack", "1,99", null) for credits.
        ArrayList<Price> lista = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject pack = items.getJSONObject(i);
            String productId = pack.getString("productId");
            packs.put(productId, pack.getString("id"));
            // Only VIP packs carry a weekly price and discount; credit packs get no PayModel and a
            // plain label.
            PayModel pago = vip ? new PayModel(productId, (float) pack.getDouble("pricePerWeek"), (float) pack.getDouble("discount")) : null;
            lista.add(new Price(pack.getInt("id"), GOOGLE, productId, pack.getString("name"), pack.getString("price"), pago));
        }
        PriceManager manager = PriceManager.getInstance();
        // VIP and credit prices are kept in separate lists of PriceManager.
        if (vip) manager.SetElements(lista);
        else manager.SetElementsC(lista);
        // The buttons come back out of PriceManager filtered to Play prices rather than from lista
        // directly.
        for (Price p : vip ? manager.getAllFromTipo(GOOGLE) : manager.getAllFromTipoC(GOOGLE)) {
            PayModel pago = p.getPago();
            Button boton = new Button(this);
            // A credit pack reads "Pack - 1,99"; a VIP pack adds the weekly price, and the
            // discount text only when the discount is above 0.
            boton.setText(pago == null ? p.getName() + " - " + p.getPrice() : getString(R.string.premium_pack_vip, p.getName(), p.getPrice(),
                    pago.getWeek(), pago.getDiscount() > 0 ? getString(R.string.premium_descuento, pago.getDiscount()) : ""));
            // The button buys by product id, so it works only if Play returned that id.
            boton.setOnClickListener(v -> comprar(p.getProductId()));
            precios.addView(boton);
        }
    }

    private void error(String mensaje) {
        // The error shows as a toast inflated into toast_layout_root.
        ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        model.setIsErrorMessage(true);
        Utiles.showInformativeMessage(mensaje, model);
    }

    class SlidesAdapter extends FragmentPagerAdapter {
        SlidesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // VIP always has 14 slides; credits have 1 when especifico is set and 3 otherwise.
            return vip ? 14 : (especifico > 0 ? 1 : 3);
        }

        @Override
        public Fragment getItem(int position) {
            if (!vip) {
                // The specific credits slide gets 100 plus the use, so especifico 2 gives 102;
                // otherwise each position gets its own credits slide.
                return especifico > 0 ? PagoSlide.newInstance(tipo, 100 + especifico) : PagoSlideCreditos.newInstance(position);
            }
            switch (position) {
                case 0: return PagoSlide_0.newInstance(tipo, position);
                case 1: return PagoSlide_1.newInstance(tipo, position);
                case 2: return PagoSlide_2.newInstance(tipo, position);
                case 3: return PagoSlide_3.newInstance(tipo, position);
                case 4: return PagoSlide_4.newInstance(tipo, position);
                case 5: return PagoSlide_5.newInstance(tipo, position);
                case 6: return PagoSlide_6.newInstance(tipo, position);
                case 7: return PagoSlide_7.newInstance(tipo, position);
                case 8: return PagoSlide_8.newInstance(tipo, position);
                case 9: return PagoSlide_9.newInstance(tipo, position);
                case 10: return PagoSlide_10.newInstance(tipo, position);
                case 11: return PagoSlide_11.newInstance(tipo, position);
                case 12: return PagoSlide_12.newInstance(tipo, position);
                // Position 13, the last of the 14 VIP slides, falls here.
                default: return PagoSlide_13.newInstance(tipo, position);
            }
        }
    }
}
