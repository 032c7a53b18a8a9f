/*
 * Welcome screen for a user who is not logged in: a pager of four slides plus buttons for email
 * login, sign-up and Facebook login. Every button first checks for a network connection. The
 * Facebook path runs through LoginManager. onActivityResult passes each result to the
 * CallbackManager, whose callback stores the access token in AppMelsavo and starts InicioActivity
 * in a fresh task. Email login opens LoginActivity for a result, and sign-up opens
 * RegistroActivity.
 */
package com.melsavo.app.vistas.inicio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melsavo.app.R;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Utiles;

import java.util.Arrays;

/**
 * Welcome screen: the LoginSlide_1..4 slides and the ways in (email login, sign-up, Facebook).
 * With the extra auto_facebook the Facebook login starts at once.
 */
public class PreActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request code for the LoginActivity launch; its result also passes through onActivityResult
     * on its way to the CallbackManager.
     */
    private static final int REQUEST_LOGIN = 5;

    private CallbackManager callbackManager;
    private View entrar, registro, facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pre);

        ViewPager pager = findViewById(R.id.pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible slide reaches RESUMED; the
        // others stay at most STARTED.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new LoginSlide_1();
                    case 1: return new LoginSlide_2();
                    case 2: return new LoginSlide_3();
                    // Positions run from 0 to 3 because getCount returns 4, so default always
                    // means the fourth slide.
                    default: return new LoginSlide_4();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

        entrar = findViewById(R.id.entrar);
        registro = findViewById(R.id.registro);
        facebook = findViewById(R.id.facebook);
        entrar.setOnClickListener(this);
        registro.setOnClickListener(this);
        facebook.setOnClickListener(this);

        // InicioActivity registers the stored token with the server (FACEBOOK_REGISTER).
        callbackManager = CallbackManager.Factory.create();
        // Registered before either login path can start, including the automatic one at the end of
        // onCreate.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppMelsavo.getInstance().setTokenFB(loginResult.getAccessToken().getToken());
                Intent intent = new Intent(PreActivity.this, InicioActivity.class);
                // NEW_TASK with CLEAR_TASK drops this screen and everything below it, so Back from
                // InicioActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Utiles.showInformativeMessage(getString(R.string.error_acceso_fb), getErrorToastServiceModel());
            }
        });

        AppMelsavo.getInstance().notifyGAScreen("PRE_LOGIN");

        // Runs only on first creation. After a recreation such as a rotation, savedInstanceState
        // is non-null and the login does not start again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("auto_facebook", false)) {
            loginFacebook();
        }
    }

    private void loginFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
    }

    @Override
    public void onClick(View v) {
        // When offline, every button only opens the no-connection screen.
        if (AppMelsavo.getInstance().getSinConexion()) {
            AppMelsavo.getInstance().launchSinConn(this);
        } else if (v == entrar) {
            // LoginActivity answers 5 when the user backs out; this screen then simply shows again.
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        } else if (v == registro) {
            startActivity(new Intent(this, RegistroActivity.class));
        } else if (v == facebook) {
            loginFacebook();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded here; the Facebook login result reaches the callback
        // registered in onCreate only through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }
}
