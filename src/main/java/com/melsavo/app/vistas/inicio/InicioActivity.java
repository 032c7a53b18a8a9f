/*
 * Splash screen that resumes a saved login when the app starts. It shows the splash image, keeps
 * the push-related launch extras, and shortly afterwards checks connectivity on a worker thread.
 * It then logs in again with the stored Facebook token or, if autologin is on, the stored
 * credentials; otherwise it opens the welcome screen. Credential logins answer in resultLogin,
 * while Facebook registration and account reactivation answer in result. Each answer routes to an
 * error screen, account completion, or EmptyActivity, which receives the saved extras. The three
 * fields are set in onCreate and read only when a login succeeds.
 */
package com.melsavo.app.vistas.inicio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.WebViewActivity;
import com.melsavo.app.componentes.dialog.Configuration;
import com.melsavo.app.componentes.dialog.Crouton;
import com.melsavo.app.componentes.dialog.Style;
import com.melsavo.app.conexiones.TareaLogin;
import com.melsavo.app.delegates.LoginDelegate;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.AESUtils;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.utiles.AccountErrorActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;
import com.melsavo.app.vistas.utiles.ErrorGenerico2Activity;
import com.melsavo.app.vistas.utiles.ErrorGenericoActivity;
import com.melsavo.app.vistas.utiles.ServidorActivity;
import com.melsavo.app.vistas.utiles.SinConexionActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * LoginDelegate supplies resultLogin for the TareaLogin answer, and MDelegate supplies result for
 * the MRoute operations. The click listener exists only so showMensaje can attach this activity to
 * its alert.
 */
public class InicioActivity extends Activity implements LoginDelegate, View.OnClickListener, MDelegate {


    /**
     * These default to empty strings and keep that value when the launch intent lacks the keys.
     * They are forwarded unchanged to EmptyActivity after a successful login.
     */
    private String typeForPush = "";
    private String idPersona = "";
    /**
     * This is assigned straight from getString without a containsKey check, so it can end up null.
     * That is why resultLogin checks it for null before forwarding it.
     */
    private String from_indexing_profile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inicio);
        loadImage();

        // getExtras returns null when the activity starts without extras. The containsKey call
        // below then throws, the empty catch absorbs it, and both fields keep their defaults.
        Bundle extras = getIntent().getExtras();
        try {
            if (extras.containsKey("typeForPush")) {
                typeForPush = extras.getString("typeForPush");
            }
            if (extras.containsKey("id_persona")) {
                idPersona = extras.getString("id_persona");
            }
        } catch (Exception e) {
        }
        // With null extras this throws as well, and the field keeps its empty default.
        try {
            from_indexing_profile = extras.getString("from_indexing_profile");
        } catch (Exception e) {
        }
        // The work is posted to the main looper with a 10 ms delay and then runs on a new thread,
        // so the connectivity check and login dispatch stay off the UI thread. With no connection,
        // SinConexionActivity opens and nothing else runs.
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> {
            if (!Utiles.verificarConexion(getApplicationContext())) {
                Intent intent = new Intent(new Intent(InicioActivity.this, SinConexionActivity.class));
                startActivity(intent);
                finish();
                return;
            }

            // A non-empty Facebook token takes priority over any stored session. A session with
            // autologin off, or no session at all, leads to the welcome screen.
            if (!AppMelsavo.getInstance().getTokenFB().isEmpty()) { // logeado por Facebook
                callLoginFB();
            } else {
                Sesion s = AppMelsavo.getInstance().getSesion();
                if (s != null) {
                    if (s.isAutologin()) {
                        callLogin();
                    } else {
                        reinicio();
                    }
                } else {
                    reinicio();
                }
            }
        }).start(), 10);
        // The screen name is reported right away, before the delayed login work has run.
        AppMelsavo.getInstance().notifyGAScreen("AUTOLOGIN");
    }

    /**
     * Glide loads the splash drawable centre-cropped. Any failure is recorded in Crashlytics
     * instead of aborting startup.
     */
    private void loadImage() {
        try {
            ImageView imagen = findViewById(R.id.image);
            Glide.with(imagen).load(R.drawable.app_splash).centerCrop().into(imagen);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Builds the Facebook re-login request from the token, version code and device id. It also
     * adds the encrypted credential triple from Utiles.getCredential(true), whose entries
     * arg_credentials, arg_aes_auth_tag and arg_aes_nonce become credential, tag and nonce. result
     * handles the FACEBOOK_REGISTER answer and calls this method again after a -224 clock
     * correction.
     */
    private void callLoginFB() {
        try {
            Map mapa = new HashMap<>();
            Map<String, String> mapaEncriptado = Utiles.getCredential(true);
            mapa.put("token", AppMelsavo.getInstance().getTokenFB());
            mapa.put("version", AppMelsavo.getInstance().getVersionCode());
            mapa.put("credential", mapaEncriptado.get("arg_credentials"));
            mapa.put("tag", mapaEncriptado.get("arg_aes_auth_tag"));
            mapa.put("nonce", mapaEncriptado.get("arg_aes_nonce"));
            mapa.put("deviceId", Utiles.getDeviceId(this));
            MRoute.call_register_facebook(this, mapa);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error al procesar el json de FB");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Only the request code is checked, so any result code coming back from request 100 leads to
     * the welcome screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the 403 page (request 100) with the login undone: the welcome screen opens.
        if (requestCode == 100) {
            reinicio();
        }
    }

    /**
     * Finishing after starting PreActivity removes the splash from the back stack.
     */
    public void reinicio() {
        startActivity(new Intent(new Intent(this, PreActivity.class)));
        finish();
    }

    /**
     * Autologin with stored credentials builds a JSON body of user, password, version, autologin=1
     * and the local date. It encrypts that body with AESUtils.encrypt and hands the CIPHER_TEXT,
     * AUTH_TAG and NONCE parts, plus the Firebase token, to TareaLogin. Any exception while
     * building the request sends the user to the welcome screen.
     */
    public void callLogin() {
        try {
            Log.e("TAG", "login");

            JSONObject json = new JSONObject();

            json.put("user", AppMelsavo.getInstance().getUserLogin());
            // The password is URL-encoded as UTF-8 before it goes into the JSON; for example "a
            // b&c" becomes "a+b%26c".
            json.put("password", URLEncoder.encode(AppMelsavo.getInstance().getPassLogin(), "utf-8"));
            json.put("version", AppMelsavo.getInstance().getVersionCode());
            json.put("autologin", 1);
            json.put("date", Utiles.getDate("yyyy-MM-dd HH:mm:ss"));
            //token Firebase
            String token = AppMelsavo.getInstance().getRegistrationId(this);

            if (token.isEmpty()) {
                token = "";
            }
            final Map<String, String> mapaEncriptado = AESUtils.encrypt(json.toString());
            TareaLogin tareaLogin = new TareaLogin(this, mapaEncriptado.get("CIPHER_TEXT"), mapaEncriptado.get("AUTH_TAG"), mapaEncriptado.get("NONCE"), false, token);
            tareaLogin.execute();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error: callLogin");
            startActivity(new Intent(new Intent(this, PreActivity.class)));
            finish();
        }

    }

    /**
     * On error, the codes are tested in this order. Because the "invalid" substring test comes
     * before the 5000, -219, -225, 503, 999998 and 403 checks, any message containing "invalid"
     * goes to the welcome screen whatever its code, unless the code is 999999, -113 or -15.
     */
    @Override
    public void resultLogin(Mresponse mresponse) {
        if (mresponse.hasError()) {
            if (mresponse.getErrorCode() == 999999) { // no hay respuesta del servidor
                Intent intent = new Intent(new Intent(this, ServidorActivity.class));
                intent.putExtra("error", -1);
                startActivity(intent);
                finish();

            } else if (mresponse.getErrorCode() == -113 || mresponse.getErrorCode() == -15) {
                // This branch does not call finish. The NEW_TASK | CLEAR_TASK flags replace the
                // whole task with AccountErrorActivity, which receives the localized message and
                // the code.
                Intent intent = new Intent(new Intent(InicioActivity.this, AccountErrorActivity.class));
                if (mresponse.getErrorCode() == -113) {
                    intent.putExtra("message", getString(R.string.blocked_user_113));
                } else {
                    intent.putExtra("message", getString(R.string.blocked_user_15));
                }
                intent.putExtra("code", mresponse.getErrorCode());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (mresponse.getErrorMessage().indexOf("invalid") != -1) {
                startActivity(new Intent(new Intent(this, PreActivity.class)));
                Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
                finish();
            } else if (mresponse.getErrorCode() == 5000) {
                /*
                 * se ha detectado un error con la fecha del movil
                 */
                Intent intent = new Intent(new Intent(this, ErrorGenerico2Activity.class));
                intent.putExtra("error", getString(R.string.error_fecha_ssl));
                startActivity(intent);
                finish();
            } else if (mresponse.getErrorCode() == -219) {
                startActivity(new Intent(new Intent(this, PreActivity.class)));
                Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
                finish();
            } else if (mresponse.getErrorCode() == -225) {
                startActivity(new Intent(new Intent(this, PreActivity.class)));
                Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
                finish();
            } else if (mresponse.getErrorCode() == 503) {
                // Unlike the 999999 case, no "error" extra is passed here.
                startActivity(new Intent(new Intent(this, ServidorActivity.class)));
                finish();
            } else if (mresponse.getErrorCode() == 999998) {
                startActivity(new Intent(new Intent(this, SinConexionActivity.class)));
                finish();
            } else if (mresponse.getErrorCode() == 403) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("html", mresponse.getErrorMessage());
                // The 403 page is shown and this activity stays alive waiting for request code 100.
                startActivityForResult(intent, 100);
            } else {
                // Any remaining code is split by sign. For example, -300 clears the task and opens
                // AccountErrorActivity with the server's message, while 404 opens
                // ErrorGenericoActivity with 404 as "error".
                if (mresponse.getErrorCode() < 0) {
                    Intent intent = new Intent(new Intent(InicioActivity.this, AccountErrorActivity.class));
                    intent.putExtra("message", mresponse.getErrorMessage());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(new Intent(this, ErrorGenericoActivity.class));
                    intent.putExtra("error", mresponse.getErrorCode());
                    startActivity(intent);
                    finish();
                }
            }

            // This runs after every error branch, including those that have already started
            // another screen or called finish.
            showMensaje(mresponse.getErrorMessage());
        } else {
            try {
                //se envia el verdadero result
                Mresponse mr = GestorRegistro.procesar(this, mresponse.getResult().toString(), true);
                if (mr.hasError()) {
                    if (mr.getOperation().equals("MISSING")) { // si esta en falta de datos obligatorios
                        startActivity(new Intent(new Intent(this, CompletarCuentaActivity.class)));
                        finish();
                    } else if (mr.getOperation().equals("INACTIVE")) {
                        MRoute.call_reactivar_user(this, null);
                    } else if (mr.getOperation().equals("INCOMPLETE")) {
                        /*
                         * ir a registro dos
                         */
                        startActivity(new Intent(new Intent(this, Registro2Activity.class)));
                        finish();
                    } else {
                        Utiles.showInformativeMessage(mr.getErrorMessage(), getErrorToastServiceModel());
                        reinicio();
                    }
                } else {
                    /*
                     * se esta logeado
                     * se envia a seccion INICIO
                     */
                    registerFirebase();

                    Intent intent = new Intent(InicioActivity.this, EmptyActivity.class);
                    intent.putExtra("typeForPush", typeForPush);
                    intent.putExtra("id_persona", idPersona);
                    // This guards against the null that onCreate can store when the launch extras
                    // lack the key.
                    if (from_indexing_profile != null) {
                        intent.putExtra("from_indexing_profile", from_indexing_profile);
                    }
                    startActivity(intent);
                    finish();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shows an ALERT-style Crouton for Keys.TIME_TO_SHOW_MESSAGE, using this activity's empty
     * onClick as its listener. Failures are recorded in Crashlytics.
     */
    private void showMensaje(String mensaje) {
        try {
            Crouton crouton = Crouton.makeText(this, mensaje, Style.ALERT);
            Configuration configuration = new Configuration.Builder().setDuration(Keys.TIME_TO_SHOW_MESSAGE).build();
            crouton.setOnClickListener(this).setConfiguration(configuration).show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("mensaje de inicio al mostrar mensaje tras login");
        }
    }

    /**
     * Only the REACTIVATE and FACEBOOK_REGISTER operations are handled, and any other operation is
     * ignored. The success paths do not call finish; the CLEAR_TASK flag removes this activity
     * instead.
     */
    @Override
    public void result(Mresponse mresponse) {
        if (mresponse.getOperation().equals(Keys.REACTIVATE)) {
            if (mresponse.hasError()) {
                Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
                reinicio();
            } else {
                Intent intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("typeForPush", typeForPush);
                intent.putExtra("id_persona", idPersona);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        } else if (mresponse.getOperation().equals(Keys.FACEBOOK_REGISTER)) {
            if (!mresponse.hasError()) {
                procesarRegistroFB(mresponse.getResult().toString());
                Log.e(mresponse.getResult().toString());
            } else {
                if (mresponse.getErrorCode() == -224) { // Problema en la fecha
                    // Here the error message carries the server time in seconds. Multiplying by
                    // 1000 gives milliseconds, and the local clock minus that value is stored as
                    // the offset before the Facebook login is retried. For example, server
                    // 1000000000 becomes 1000000000000 ms; with a local time of 1000000060000, the
                    // stored offset is 60000.
                    long fecha = Long.parseLong(mresponse.getErrorMessage()) * 1000;
                    long diferencia = System.currentTimeMillis() - fecha;
                    AppMelsavo.getInstance().setFechaServer(diferencia);
                    callLoginFB();
                } else if (mresponse.getErrorCode() == -208) {
                    Utiles.showInformativeMessage(getString(R.string.fecha_nac_no_valida), getErrorToastServiceModel());
                    LoginManager.getInstance().logOut();
                    AppMelsavo.getInstance().setTokenFB(null);
                    Intent intent = new Intent(this, PreActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                } else if (mresponse.getErrorCode() == 5000) {
                    /*
                     * se ha detectado un error con la fecha del movil
                     */
                    Intent intent = new Intent(new Intent(this, ErrorGenerico2Activity.class));
                    intent.putExtra("error", getString(R.string.error_fecha_ssl));
                    startActivity(intent);
                    finish();
                } else {
                    // Any other Facebook error goes to the welcome screen without a message.
                    Intent intent = new Intent(this, PreActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Processes a Facebook registration with the same GestorRegistro.procesar call as the email
     * path. FATAL clears the task to the welcome screen, and there is no INCOMPLETE branch. On
     * success it logs a "facebook" login and opens EmptyActivity with the push extras, but
     * from_indexing_profile is not forwarded here.
     */
    public void procesarRegistroFB(String mensaje) {
        Mresponse mresponse = GestorRegistro.procesar(this, mensaje, true);
        if (mresponse.hasError()) {
            if (mresponse.getOperation().equals("INACTIVE")) {
                MRoute.call_reactivar_user(this, null);
            } else if (mresponse.getOperation().equals("FATAL")) {
                Intent intent = new Intent(this, PreActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                overridePendingTransition(0, 0);
                startActivity(intent);
            } else if (mresponse.getOperation().equals("MISSING")) { // falta de datos obligatorios
                startActivity(new Intent(new Intent(this, CompletarCuentaActivity.class)));
                finish();
            } else {
                Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
                reinicio();
            }
        } else {
            registerFirebaseFB();

            Intent intent = new Intent(this, EmptyActivity.class);
            intent.putExtra("typeForPush", typeForPush);
            intent.putExtra("id_persona", idPersona);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }

    private void registerFirebase() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "email"); // metodo de login email
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    private void registerFirebaseFB() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook"); // metodo de login por facebook
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Each call builds a new toast model bound to toast_layout_root and marks it as an error, so
     * the message uses error styling.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }

}
