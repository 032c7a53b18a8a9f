/*
 * Smoke test: the runtime application is an AppMelsavo, LoginActivity goes through setup and has
 * its entrar button, and the label the package manager reports for the application equals the
 * app_name string.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;


import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application class starts and a screen (LoginActivity) inflates its compiled layout. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void manifestAndResourcesLoad() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppMelsavo);
        // setup runs create, start and resume, so the layout is inflated before findViewById is
        // called.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button entrar = login.findViewById(R.id.entrar);
        assertNotNull(entrar);
        assertEquals(login.getString(R.string.app_name), login.getApplicationInfo().loadLabel(login.getPackageManager()).toString());
    }
}
