/*
 * Holds settings state shared across the app: two lists of alert and newsletter settings, two int
 * preferences, and five flags that record which groups were modified. It also processes server
 * data: a rating block is stored in AppMelsavo and shown by MainActivity after the delay it gives,
 * and version info sets the ad rate and may schedule an update prompt that becomes mandatory once
 * the expiration time has passed. The delayed steps run through Android Handlers and check that
 * the main delegate exists before casting it to MainActivity.
 */
package com.melsavo.app.gestores;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.MainActivity;
import com.melsavo.app.modelos.Rating;
import com.melsavo.app.modelos.SettingAlert;
import com.melsavo.app.modelos.SettingNewsletter;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsManager {
    private static SettingsManager manager;

    private ArrayList<SettingAlert> alerts;
    private ArrayList<SettingNewsletter> newsletters;

    /**
     * Lists start null and both int settings start at -1, so getP1, getP2, getP4 and getP4_2
     * return those values until a setter is called.
     */
    public SettingsManager () {
        alerts = null;
        newsletters = null;
        privacy = -1;
        whoContactMe = -1;

        manager = this;
    }

    public static SettingsManager getInstance () {
        if (manager == null) {
            manager = new SettingsManager();
        }
        return manager;
    }

    /**
     * All five flags start false, because the constructor does not set them.
     */
    private boolean p1Modificado;
    private boolean p2Modificado;
    private boolean p3Modificado;
    private boolean p4Modificado;
    private boolean p5Modificado;

    public void setP1 (ArrayList<SettingAlert> p1) {
        alerts = p1;
    }

    public ArrayList<SettingAlert> getP1 () {
        return alerts;
    }

    public void setP2 (ArrayList<SettingNewsletter> p2) {
        newsletters = p2;
    }

    public ArrayList<SettingNewsletter> getP2 () {
        return newsletters;
    }

    private int privacy;

    public void setP4 (int p4) {
        privacy = p4;
    }

    public int getP4 () { return privacy; }

    private int whoContactMe;
    public void setP4_2 (int p4_2) { whoContactMe = p4_2; }
    public int getP4_2 () { return whoContactMe; }

    public boolean isP1Modificado() {
        return p1Modificado;
    }

    public void setP1Modificado(boolean p1Modificado) {
        this.p1Modificado = p1Modificado;
    }

    public boolean isP2Modificado() {
        return p2Modificado;
    }

    public void setP2Modificado(boolean p2Modificado) {
        this.p2Modificado = p2Modificado;
    }

    public boolean isP3Modificado() {
        return p3Modificado;
    }

    public void setP3Modificado(boolean p3Modificado) {
        this.p3Modificado = p3Modificado;
    }

    public boolean isP4Modificado() {
        return p4Modificado;
    }

    public void setP4Modificado(boolean p4Modificado) {
        this.p4Modificado = p4Modificado;
    }

    public boolean isP5Modificado() {
        return p5Modificado;
    }

    public void setP5Modificado(boolean p5Modificado) {
        this.p5Modificado = p5Modificado;
    }

    /**
     * The response's "result" field holds JSON as a string, so it is read with getString and
     * parsed a second time. Without a "rating" key nothing happens; a missing stars, trigger or
     * delay value throws, and the exception is reported to Crashlytics.
     */
    public void procesarRating(Mresponse response) {
        try {
            Rating r = new Rating();
            JSONObject objJson = new JSONObject(response.getResult().toString());
            JSONObject res = new JSONObject(objJson.getString("result"));
            if (res.has("rating")) {
                JSONObject vot = res.getJSONObject("rating");
                r.setStars(vot.getInt("stars"));
                r.setTrigger(vot.getInt("trigger"));
                r.setDelay(vot.getInt("delay"));

                AppMelsavo.getInstance().setRating(r);

                launchVotacion(r);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void launchSurvey() {
        try {
            Handler handlerSurvey = new Handler();
            handlerSurvey.postDelayed(new Runnable() {
                public void run() {
                    if (AppMelsavo.getInstance().getMainDelegate() != null) {
                        MainActivity mainDelegado = (MainActivity) AppMelsavo.getInstance().getMainDelegate();
                        if (!mainDelegado.isFinishing())
                            mainDelegado.survey();
                    }
                }
            }, 5000);
        } catch (Exception e) {
            Log.e("eeeeee:" + e.toString());
        }
    }

    /**
     * Marks the rating as pending right away, before the delayed task runs. The task fires after
     * r.getDelay() milliseconds and calls votar only if a main delegate exists and is not
     * finishing. Handler() binds to the calling thread's Looper, so this must run on a thread that
     * has one.
     */
    public void launchVotacion(final Rating r) {
        try {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (AppMelsavo.getInstance().getMainDelegate() != null) {
                    MainActivity mainDelegado = (MainActivity) AppMelsavo.getInstance().getMainDelegate();
                    if (!mainDelegado.isFinishing())
                        mainDelegado.votar(r);
                }
            }, r.getDelay());
            AppMelsavo.getInstance().setWillShowRating(true);
        } catch (Exception e) {}
    }

    /**
     * adRate is read first and is required: if it is missing, getInt throws and the version check
     * is skipped. An update is offered only when the server id is greater than the installed
     * version code.
     */
    public void procesarVersion(Context context, JSONObject versionJSON) {
        try {
            int adrate = versionJSON.getInt("adRate");
            AppMelsavo.getInstance().setAdRate(adrate);
            if (versionJSON.has("id")) {
                int newV = versionJSON.getInt("id");
                AppMelsavo.getInstance().setVersion(newV + "");
                if (AppMelsavo.getInstance().getVersionCode() < newV) {
                    if (versionJSON.isNull("expiration")) {
                        launchUpdate(context, false);
                    } else {
                        // expiration is in seconds and is multiplied by 1000 to compare with
                        // milliseconds: 1000 becomes 1,000,000 ms. Once that moment has passed,
                        // the update is mandatory; a null expiration or a future one gives an
                        // optional update.
                        if (versionJSON.getLong("expiration") * 1000 < System.currentTimeMillis()) {
                            Log.e("Me he pasado de fecha.");
                            launchUpdate(context, true);
                        } else {
                            Log.e("Hay fecha y ojo, muestro pantalla pero le dejo no actualizar.");
                            launchUpdate(context, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error procesarVersion: " + e.toString());
        }
    }

    /**
     * Waits 1000 ms, then asks MainActivity to show the update screen with the given mandatory
     * flag; if no main delegate is set at that point, nothing is shown.
     */
    public void launchUpdate(final Context context, final boolean mandatory) {
        Handler handlerUpdate = new Handler();
        try {
            handlerUpdate.postDelayed(() -> {
                MainActivity mainDelegado = (MainActivity) AppMelsavo.getInstance().getMainDelegate();
                if (mainDelegado == null) {
                    return;
                }
                mainDelegado.actualizarVersion(mandatory);
            }, 1000);
        } catch (Exception e) {}
    }
}
