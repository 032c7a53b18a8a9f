package com.melsavo.app.gestores;

import android.content.Context;

import com.melsavo.app.delegates.OnStateChanged;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.IOException;

/**
 * Background thread that owns the chat connection. While there is a session it keeps
 * <userId>@im.melsavo.com logged in with the account password, publishes the connection on
 * AppMelsavo and hands every incoming message to MensajesXMPPManager. A dropped connection, a
 * cleared handle (logout) or another user's session makes it disconnect and log in again.
 */
public class XMPPServiceManager extends Thread {

    private static final String DOMINIO = "im.melsavo.com";
    /**
     * Delay between checks, and so between login retries.
     */
    private static final long ESPERA_MS = 5000;

    private static XMPPServiceManager instance;

    private final Context context;
    /**
     * Set from other threads and read by run(), hence volatile.
     */
    private volatile boolean activo = true;
    private volatile OnStateChanged listener;
    /**
     * Used only on this thread, by run(), conectar() and desconectar().
     */
    private XMPPTCPConnection conexion;
    private String usuarioConectado;

    private XMPPServiceManager(Context context) {
        super("XMPPServiceManager");
        this.context = context.getApplicationContext();
        // Daemon, so this thread does not keep the process alive.
        setDaemon(true);
    }

    /** The running manager; the first call starts it. */
    public static synchronized XMPPServiceManager getInstance(Context context) {
        // Synchronized, so concurrent first calls start a single thread.
        if (instance == null) {
            instance = new XMPPServiceManager(context);
            instance.start();
        }
        return instance;
    }

    /** Called on this thread after every successful login. */
    public void setListener(OnStateChanged listener) {
        this.listener = listener;
    }

    /** Stops the thread, which closes its connection; the next getInstance starts a new one. */
    public void closeThread() {
        synchronized (XMPPServiceManager.class) {
            // Clears the slot only if it still holds this thread, so a newer manager stays
            // published.
            if (instance == this) {
                instance = null;
            }
        }
        activo = false;
        // Wakes the sleep, so run() ends now and its finally disconnects.
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (activo) {
                AppMelsavo app = AppMelsavo.getInstance();
                Sesion sesion = app.getSesion();
                String usuario = sesion == null ? null : sesion.getUserId();
                // Drop the link when it died, when the app's handle was cleared or replaced, or
                // when the session is gone or belongs to another user.
                if (conexion != null && (!conexion.isConnected() || app.getXmppConnection() != conexion
                        || usuario == null || !usuario.equals(usuarioConectado))) {
                    desconectar();
                }
                // Log in only with a session, a non-empty password and a network.
                if (conexion == null && usuario != null && !app.getPassLogin().isEmpty()
                        && Utiles.verificarConexion(context)) {
                    conectar(usuario, app.getPassLogin());
                }
                Thread.sleep(ESPERA_MS);
            }
        } catch (InterruptedException ignored) {
        } finally {
            desconectar();
        }
    }

    private void conectar(String usuario, String password) {
        XMPPTCPConnection nueva = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMINIO)
                .setUsernameAndPassword(usuario, password)
                .build());
        // Added before connecting, so messages that arrive right after login reach
        // MensajesXMPPManager.
        nueva.addAsyncStanzaListener(message -> MensajesXMPPManager.getInstance().setElement(message, true, false));
        try {
            nueva.connect();
            nueva.login();
        } catch (IOException | XMPPException e) {
            Log.e("XMPPServiceManager", "login " + usuario + "@" + DOMINIO + ": " + e);
            // A failed attempt is discarded; the loop tries again after the next wait.
            nueva.disconnect();
            return;
        }
        // closeThread may have run during login; the new connection is then not published.
        if (!activo) {
            nueva.disconnect();
            return;
        }
        conexion = nueva;
        usuarioConectado = usuario;
        // Published before the listener runs, so onReconnect can use the app's handle.
        AppMelsavo.getInstance().setXmppConnection(nueva);
        OnStateChanged actual = listener;
        if (actual != null) {
            actual.onReconnect();
        }
    }

    private void desconectar() {
        if (conexion == null) {
            return;
        }
        AppMelsavo app = AppMelsavo.getInstance();
        // The app's handle is cleared only while it is still this connection.
        if (app.getXmppConnection() == conexion) {
            app.setXmppConnection(null);
        }
        conexion.disconnect();
        conexion = null;
        usuarioConectado = null;
    }
}
