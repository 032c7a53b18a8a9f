/*
 * Shows the splash layout and checks connectivity once in onCreate. A background thread then waits
 * about one second in 100 ms steps. After the wait it starts PreActivity if a connection was
 * found, or SinConexionActivity if not, and finishes the splash.
 */
package com.melsavo.app.vistas.inicio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.utiles.SinConexionActivity;

public class SplashActivity extends Activity {

    private Context contexto;
    private boolean activo = true;
    private int tiempo = 1000;
    private boolean conexion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        contexto = this;
        conexion = Utiles.verificarConexion(this);
        lanzarTimer();
    }

    public void lanzarTimer() {

        Thread timerThread = new Thread() {

            public void run() {

                try {
                    int acum = 0;

                    // Time only accumulates while activo is true. With tiempo at 1000, the loop
                    // takes ten 100 ms sleeps.
                    while (activo && (acum < tiempo)) {
                        sleep(100);
                        if (activo) {
                            acum += 100;
                        }
                    }

                } catch (Exception e) {

                    Intent aintro = new Intent(new Intent(contexto, PreActivity.class));
                    startActivity(aintro);
                    finish();

                } finally {
                    // The finally block runs after the wait. It uses the connectivity captured in
                    // onCreate and does not check again.
                    if (conexion) {
                        Intent aintro = new Intent(new Intent(contexto, PreActivity.class));
                        startActivity(aintro);
                        finish();
                    } else {

                        Intent aintro = new Intent(new Intent(contexto, SinConexionActivity.class));
                        startActivity(aintro);
                        finish();
                    }
                }
            }
        };
        timerThread.start();
    }
}
