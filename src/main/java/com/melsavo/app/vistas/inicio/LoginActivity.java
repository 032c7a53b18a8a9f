/*
 * Email-and-password login screen: it checks the typed address, encrypts the credentials and hands
 * them to TareaLogin, then acts on the returned Mresponse in resultLogin. On success it clears
 * cached state, lets GestorRegistro.procesar read the account data, and then does one of two
 * things. It routes the user to an account-completion or reactivation step, or it clears the task
 * and opens EmptyActivity with the launch extras. The redirect and from_indexing_profile values
 * read in onCreate are the only state carried from launch to that last step. A spinner opens
 * contact, legal and help screens, and an eye button toggles password visibility.
 */
package com.melsavo.app.vistas.inicio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.WebViewActivity;
import com.melsavo.app.adaptadores.OptionsAdapter;
import com.melsavo.app.componentes.NDSpinner;
import com.melsavo.app.conexiones.TareaLogin;
import com.melsavo.app.delegates.LoginDelegate;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MensajesXMPPManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PriceManager;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.AESUtils;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.AyudaActivity;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.base.LegalActivity;
import com.melsavo.app.vistas.utiles.AccountErrorActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;
import com.melsavo.app.vistas.utiles.ErrorGenerico2Activity;
import com.melsavo.app.vistas.utiles.ServidorActivity;
import com.melsavo.app.vistas.utiles.SinConexionActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener for its own buttons, LoginDelegate for the login reply
 * (resultLogin) and MDelegate for other replies (result).
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener, LoginDelegate, MDelegate {

    private Context contexto;

    private Button entrar;
    private AutoCompleteTextView registro_nombre;
    private EditText registro_pass;

    private Button seeButton;
    private ImageView seeImage;
    /**
     * Starts false to match the masked input type set in onCreate; onClick flips it together with
     * the icon and the input type.
     */
    private boolean showingPassword = false;

    /**
     * Both start as "", and onCreate overwrites them from the launch extras; a bundle without the
     * key yields null, which resultLogin checks before forwarding.
     */
    private String redirect= "";
    private String from_indexing_profile = "";

    private ImageView atras;

    private TextView forgot;

    /**
     * Stays false until the user touches the spinner, so the selection callback Android fires when
     * the adapter is first attached opens no screen; once set to true it is never reset.
     */
    private boolean spinnerEnabled = false;

    /**
     * Returns false so the spinner still handles the touch itself and opens its dropdown.
     */
    private final View.OnTouchListener Spinner_OnTouch = (arg0, arg1) -> {

        spinnerEnabled = true;
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is why it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);

        contexto= this;



        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);


        // getExtras returns null when the activity is started without extras; the try blocks then
        // swallow the NullPointerException and the fields keep their "" defaults.
        Bundle bundle = this.getIntent().getExtras();
        try{
            redirect  = bundle.getString("redirect");
        }
        catch (Exception e){

        }


        try{
            from_indexing_profile  = bundle.getString("from_indexing_profile");
        }
        catch (Exception e){

        }


        seeButton = findViewById(R.id.see_password_button);
        seeImage = findViewById(R.id.see_password_image);
        seeButton.setOnClickListener(this);

        registro_pass = findViewById(R.id.registro_pass);
        registro_pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        entrar = findViewById(R.id.entrar);

        atras = findViewById(R.id.atras);

        registro_nombre = findViewById(R.id.registro_nombre);
        // Suggestions come from getFrecEmails; resultLogin passes the address of each successful
        // login to setFrecEmail. The loop copies the list into the array form this ArrayAdapter
        // takes.
        ArrayList<String> lista_emails = AppMelsavo.getInstance().getFrecEmails();
        String emails[] = new String[lista_emails.size()];
        for (int i=0; i<lista_emails.size(); i++) {
            emails[i] = lista_emails.get(i);

        }
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, emails);
        registro_nombre.setAdapter(adapter);

        registro_pass = findViewById(R.id.registro_pass);

        forgot = findViewById(R.id.forgot);
        forgot.setOnClickListener(this);

        entrar.setOnClickListener(this);

        atras.setOnClickListener(this);

        AppMelsavo.getInstance().notifyGAScreen("LOGIN");


        RelativeLayout lopciones = findViewById(R.id.loptions);
        lopciones.setVisibility(View.VISIBLE);
        NDSpinner s1 = findViewById(R.id.spinner1);
        // The order here fixes the indices onItemSelected tests: 0 is contact, 1 legal and 2 help;
        // the tabs only pad each label.
        String[] opciones_set = new String[]{
                "\t" + getResources().getString(R.string.contactar)+ "\t",
                "\t" + getResources().getString(R.string.legal) + "\t",
                "\t" + getResources().getString(R.string.ayuda) + "\t"};

        s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Ignores any selection made before the user has touched the spinner, as explained
                // at spinnerEnabled.
                if (spinnerEnabled) {
                    if (arg2 == 0) {
                        Intent intent = new Intent(LoginActivity.this, ContactarActivity.class);
                        startActivity(intent);
                    } else if (arg2 == 1) {
                        Intent intent = new Intent(LoginActivity.this, LegalActivity.class);
                        startActivity(intent);
                    } else if (arg2 == 2) {
                        Intent intent = new Intent(LoginActivity.this, AyudaActivity.class);
                        intent.putExtra("showmenu", false);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        OptionsAdapter optiadap = new OptionsAdapter(this, R.layout.actionbar_spinner_options, opciones_set, "");
        s1.setAdapter(optiadap);
        s1.setOnTouchListener(Spinner_OnTouch);


    }


    @Override
    protected void onResume() {

        super.onResume();
        // The email field gets focus on every resume, and the keyboard is requested 200 ms later,
        // after the window has had time to take focus, so the request is not dropped.
        registro_nombre.requestFocus();

        registro_nombre.postDelayed(() -> {

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(registro_nombre, 0);


        }, 200);
    }


    @Override
    protected void onPause() {

        super.onPause();
        // Sets the animation for whichever transition leaves this screen, whether it finishes or
        // starts another activity.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
    
    
    /**
     * Builds the login request and starts TareaLogin. onClick calls it only after both fields are
     * filled, the trimmed email passes Utiles.isValidEmail and the app is not flagged offline. Any
     * exception from building the JSON, encoding or encrypting is recorded in Crashlytics and
     * logged, and the method then returns.
     */
    public void callLogin () { 
        
        try {

            JSONObject json = new JSONObject();



            registro_nombre.getText().toString();
            // The user is trimmed. The password is URL-encoded as UTF-8, so "a b&c" becomes
            // "a+b%26c", and is otherwise kept as typed.
            json.put("user", registro_nombre.getText().toString().trim());
            json.put("password", URLEncoder.encode(registro_pass.getText().toString(), "utf-8"));
            json.put("version", AppMelsavo.getInstance().getVersionCode());
            json.put("date", Utiles.getDate("yyyy-MM-dd HH:mm:ss"));
            json.put("autologin", 0);

            
            String register_id = AppMelsavo.getInstance().getRegistrationId(LoginActivity.this);

            if (register_id.isEmpty()){
                register_id = "";
            }


            // The app object keeps the raw typed user and password (untrimmed, not URL-encoded),
            // stored before the request is sent.
            AppMelsavo.getInstance().setUserLogin(registro_nombre.getText().toString());
            AppMelsavo.getInstance().setPassLogin(registro_pass.getText().toString());

            // Encrypt the login payload before sending it
            Map<String, String> fields = AESUtils.encrypt(json.toString());

            // The ciphertext, authentication tag and nonce from AESUtils.encrypt go to TareaLogin
            // as separate arguments; all three are needed together to decrypt the payload.
            TareaLogin tl = new TareaLogin(contexto, fields.get("CIPHER_TEXT"),fields.get("AUTH_TAG"),fields.get("NONCE"), true, register_id);

            // The reply is handled later in resultLogin, so this method returns at once.
            tl.execute();
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error: callLogin");
        }

    }
    
    
    /**
     * Tells the four views that registered this listener in onCreate apart by identity: entrar,
     * atras, forgot and seeButton.
     */
    @Override
    public void onClick(View v) {
        
        if(v == entrar){
            
            // Tests the untrimmed text, so an email of only spaces passes here and is then
            // rejected by isValidEmail on the trimmed value.
            if (registro_nombre.getText().toString().equals("") || registro_pass.getText().toString().equals("")){
                Utiles.showInformativeMessage(getResources().getString(R.string.rellenartodoscampos), getErrorToastServiceModel());
            }
            else{

                String email = registro_nombre.getText().toString().trim();
                if(Utiles.isValidEmail(email)){
                    // When the app is flagged offline, launchSinConn takes over and no request is
                    // built.
                    if(AppMelsavo.getInstance().getSinConexion()) {
                        AppMelsavo.getInstance().launchSinConn(contexto);
                    }
                    else
                        callLogin();
                }
                else{
                    Utiles.showInformativeMessage(getResources().getString(R.string.incluye_arroba_mail), getErrorToastServiceModel());
                }
            }


        }
        else if (v == atras){

            // Returns result code 5 to the activity that started this one for a result.
            setResult(5);
            finish();
        }
        else if (v == forgot){
            // Opens password recovery and closes this screen so it is not left underneath.
            Intent intperfil = new Intent(new Intent(this, RecuperarPasswordActivity.class));
            startActivity(intperfil);
            finish();
        }
        else if (v == seeButton){

            // Each branch changes the icon and the input type together, and setSelection keeps the
            // cursor at the end of the text after the change.
            if (showingPassword ){
                showingPassword = false;
                seeImage.setImageResource(R.drawable.invisible);
                registro_pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                registro_pass.setSelection(registro_pass.length());
            }
            else {
                showingPassword = true;
                seeImage.setImageResource(R.drawable.visible);
                registro_pass.setInputType(InputType.TYPE_CLASS_TEXT);
                registro_pass.setSelection(registro_pass.length());
            }
        }
    }



    /**
     * Handles the reply to callLogin. On an error it first shows the server message and then
     * branches on the code. Branch order matters because -113, -15, -219 and -225 are tested
     * before the catch-all for any negative code. Example: code -40 opens AccountErrorActivity
     * with the server message and no code extra, clearing the task.
     */
    @Override
    public void resultLogin(Mresponse r) {

        //Si hay error mostramos el error
        if (r.hasError()) {
            //Mostramos el error
            Utiles.showInformativeMessage(r.getErrorMessage(), getErrorToastServiceModel());

            // For 999999, PreActivity is started with ServidorActivity on top of it, then this
            // screen closes.
            if (r.getErrorCode() == 999999) {

                Intent intlogin = new Intent(new Intent(this, PreActivity.class));
                startActivity(intlogin);

                Intent intservidor = new Intent(new Intent(this, ServidorActivity.class));
                startActivity(intservidor);
                finish();

            } else if (r.getErrorCode() == -113 || r.getErrorCode() == -15) {

                // Blocked accounts get a fixed message per code plus the code itself, and the task
                // flags empty the back stack so this screen is discarded.
                Intent intlogin = new Intent(new Intent(this, AccountErrorActivity.class));
                if (r.getErrorCode() == -113)
                    intlogin.putExtra("message", this.getString(R.string.blocked_user_113));
                else
                    intlogin.putExtra("message", this.getString(R.string.blocked_user_15));
                intlogin.putExtra("code", r.getErrorCode());
                intlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intlogin);

            } else if (r.getErrorCode() == -219 || r.getErrorCode() == -225) {

                // Solo se muestra el mensaje de error
            } else if(r.getErrorCode()==5000){
                // Code 5000 opens the generic error screen with the SSL date message and closes
                // this one.
                Intent caducado = new Intent(new Intent(this, ErrorGenerico2Activity.class));
                caducado.putExtra("error", this.getString(R.string.error_fecha_ssl));
                startActivity(caducado);
                finish();
            } else if (r.getErrorCode() < 0) {

                Intent intlogin = new Intent(new Intent(this, AccountErrorActivity.class));
                intlogin.putExtra("message", r.getErrorMessage());
                intlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intlogin);
            }

            else if (r.getErrorCode() == 403){

                // Code 403 renders the error message as HTML in WebViewActivity, started for
                // result with request code 100; this screen stays open.
                Intent i = new Intent(this, WebViewActivity.class);
                i.putExtra("html", r.getErrorMessage());
                startActivityForResult(i, 100);
            }
            else if (r.getErrorCode() == 503 || r.getErrorCode() == 500) {

                // Codes 500 and 503 go to the server screen; 999998 and every code not matched
                // above go to the no-connection screen, and each case closes this one.
                Intent intservidor = new Intent(new Intent(this, ServidorActivity.class));
                startActivity(intservidor);
                finish();
            } else if (r.getErrorCode() == 999998) {

                Intent intsinc = new Intent(new Intent(this, SinConexionActivity.class));
                startActivity(intsinc);
                finish();

            } else {

                //Cualquier otro error se trata como falta de conexión
                Intent intsinc = new Intent(new Intent(this, SinConexionActivity.class));
                startActivity(intsinc);
                finish();
            }

        } else {

            // The login has succeeded. The analytics event is logged, then cached XMPP messages,
            // prices, app variables, stored notifications, the Facebook session and the Facebook
            // token are cleared before the reply reaches GestorRegistro.
            registerFirebase();

            MensajesXMPPManager.getInstance().clean();
            PriceManager.getInstance().clean();
            AppMelsavo.getInstance().clearVars();

            AppMelsavo.getInstance().getDataBaseHelper().deleteNotif();

            LoginManager.getInstance().logOut();
            AppMelsavo.getInstance().setTokenFB(null);

            // procesar receives the result as a JSON string, and its operation names the account
            // step still needed.
            Mresponse r_login = GestorRegistro.procesar(LoginActivity.this, r.getResult().toString(), true);

            if (r_login.hasError()) {

                // MISSING and INCOMPLETE open account-completion screens and close this one.
                // INACTIVE asks MRoute to reactivate without leaving, and result() handles a
                // REACTIVATE reply. Any other error shows its message and stays.
                if (r_login.getOperation().equals("MISSING")) {


                    Intent intmissing = new Intent(new Intent(this, CompletarCuentaActivity.class));
                    startActivity(intmissing);
                    finish();
                }
                else if (r_login.getOperation().equals("INACTIVE")) {

                    MRoute.call_reactivar_user(LoginActivity.this, null);



                }
                else if (r_login.getOperation().equals("INCOMPLETE")) {

                    Intent intmissing = new Intent(new Intent(this, Registro2Activity.class));
                    startActivity(intmissing);
                    finish();
                }

                else{
                    //Mostramos el error
                    Utiles.showInformativeMessage(r_login.getErrorMessage(), getErrorToastServiceModel());
                }



            } else {



                // Saves the address as typed, untrimmed, for later autocomplete suggestions.
                AppMelsavo.getInstance().setFrecEmail(registro_nombre.getText().toString());

                Intent intinicio2 = new Intent(contexto, EmptyActivity.class);

                // Null extras are skipped, but the "" defaults kept when no extras bundle arrived
                // are still forwarded.
                if (redirect != null)
                    intinicio2.putExtra("redirect", redirect);
                if (from_indexing_profile != null)
                    intinicio2.putExtra("from_indexing_profile", from_indexing_profile);

                // Clearing the task removes this screen, so back never returns to login; no
                // transition animation is requested.
                intinicio2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK); //borramos el activity del historial

                overridePendingTransition(0, 0);
                startActivity(intinicio2);
            }
        }


        // Runs after every branch, error or success, including those that leave the screen.
        entrar.setEnabled(true);



    }


    /**
     * Logs the standard Firebase Analytics LOGIN event with method "email"; called only on the
     * success path of resultLogin.
     */
    private void registerFirebase() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Handles only REACTIVATE replies and ignores other operations. On success it clears the task
     * and opens EmptyActivity without the redirect extras that resultLogin forwards; on failure it
     * shows the message and stays.
     */
    @Override
    public void result(Mresponse r) {


    	if (r.getOperation().equals(Keys.REACTIVATE)) {
    		
    		if(r.hasError()){
    			//Mostramos el error
    			Utiles.showInformativeMessage(r.getErrorMessage(), getErrorToastServiceModel());
    		} else {
    			Intent intinicio2 = new Intent(this, EmptyActivity.class);
    	        intinicio2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    	                | Intent.FLAG_ACTIVITY_CLEAR_TASK); //borramos el activity del historial
    	        
    	        overridePendingTransition(0, 0);
				startActivity(intinicio2); 
    		}
    	}
    }

    /**
     * A new error-styled toast model is built for every message, using this layout's
     * toast_layout_root view.
     */
    private ToastServiceModel getErrorToastServiceModel(){
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
