/*
 * Routes an incoming VIEW deep link to one app screen, starts that screen as the root of a fresh
 * task, then finishes itself. onCreate fills the profile-marker and help-URL lists and then passes
 * the launch intent to onNewIntent, because redirect reads both lists. redirect first matches the
 * whole URL by suffix, by exact help URL or by a "?code=" query. Otherwise it strips the query
 * from the last segment into lastNode and matches again, choosing between profile and listing by
 * marker substrings. lastNode is shared state: the listing branch of onNewIntent reads the value
 * that redirect last left in it.
 */
package com.melsavo.app.indexings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.AyudaActivity;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.inicio.RecuperarPasswordActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.util.ArrayList;
import java.util.List;

public class ScreenActivity extends FragmentActivity  {
    /**
     * Base address and the first suffix redirect tests (a match gives MODO_INICIO);
     * VerificationActivity also loads only URLs whose scheme and host equal this one's.
     */
    public static String URL                = "https://links.example/";
    /**
     * The path constants are compared with endsWith, so any host or prefix before them still
     * matches.
     */
    private static String LOGIN             = "web/access/login";
    private static String REMEMBER          = "web/access/remember";
    private static String CONDICIONES       = "web/legalext";
    private static String CONTACTAR         = "web/contactext";

    /**
     * Codes returned by redirect and switched on in onNewIntent; each one leads to exactly one
     * target screen.
     */
    private static final int MODO_PERFIL    = 1;
    private static final int MODO_INICIO    = 2;
    private static final int MODO_AYUDA     = 3;
    private static final int MODO_LOGIN     = 4;
    private static final int MODO_PASSWORD  = 5;
    private static final int MODO_CONDICIONES  = 6;
    private static final int MODO_CONTACTAR = 7;
    private static final int MODO_LISTADO   = 8;
    private static final int MODO_VERIFICAR_ACCOUNT  = 9;
    /**
     * Set only in redirect's fallback branch to the query-stripped node or URL, and read by the
     * MODO_LISTADO case, so it is meaningful only right after redirect reached that branch.
     */
    private String lastNode = "";

    /**
     * Substrings that mark a profile link; isProfile accepts a match anywhere in the node.
     */
    List<String> listProfile = new ArrayList<String>();
    /**
     * Compared by exact equality through contains, so a help URL with a trailing slash or query
     * misses the first pass and is retried on the stripped lastNode.
     */
    List<String> listAyuda = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_indexing);
        // Must run before onNewIntent; with empty lists, help links would fall through to the
        // profile or listing decision.
        initArrays();
        onNewIntent(getIntent());
    }

    private void initArrays () {
        listProfile.add("mujer_");
        listProfile.add("hombre_");

        listProfile.add("dona_");
        listProfile.add("home_");

        listProfile.add("woman_");
        listProfile.add("man_");

        listAyuda.add(URL+"app_ayuda_general.php");
        listAyuda.add(URL+"web/helpext");
        listAyuda.add(URL+"web/helpext/main");
    }

  @Override
  protected void onNewIntent(Intent intent) {
    String action = intent.getAction();
    Uri data = intent.getData();

      if (Intent.ACTION_VIEW.equals(action) && data != null) {
        int modo;
        String url = data.toString();
        // Removes ".amp" anywhere in the string, e.g. ".../web/legalext.amp" becomes
        // ".../web/legalext", so the AMP form of a page routes like the normal one.
        url = url.replace(".amp", "");
          modo =redirect(url);

        switch(modo) {
          case MODO_PERFIL:
              Intent intentPerfil = new Intent(this,PerfilActivity.class);
			  // NEW_TASK together with CLEAR_TASK makes the target the root of a new task,
			  // clearing that task's existing back stack.
			  intentPerfil.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              intentPerfil.putExtra("url", url);
              overridePendingTransition(0, 0);
              startActivity(intentPerfil);
              break;
          case MODO_INICIO:
              Intent intentBase = new Intent(this, EmptyActivity.class);
              intentBase.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              intentBase.putExtra("reset", true);
              overridePendingTransition(0, 0);
              startActivity(intentBase);
              break;
          case MODO_AYUDA:
              Intent intentAyuda = new Intent(this, AyudaActivity.class);
              intentAyuda.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              overridePendingTransition(0, 0);
              startActivity(intentAyuda);
              break;
          case MODO_LOGIN:
              Intent intentLogin = new Intent(this,LoginActivity.class);
              intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              overridePendingTransition(0, 0);
              startActivity(intentLogin);
              break;
          case MODO_PASSWORD:
              Intent intentPass = new Intent(this,RecuperarPasswordActivity.class);
              intentPass.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              overridePendingTransition(0, 0);
              startActivity(intentPass);
              break;
          case MODO_CONDICIONES:
              verificarAccount(url);
              break;
          case MODO_CONTACTAR:
              Intent intentContactar = new Intent(this,ContactarActivity.class);
              intentContactar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              overridePendingTransition(0, 0);
              startActivity(intentContactar);
              break;
          case MODO_LISTADO:
              Intent intentList = new Intent(this,ListadoActivity.class);
              intentList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              // Passes the stripped lastNode, not the full URL, so the listing screen receives the
              // link without its query string.
              intentList.putExtra("url", lastNode);
              overridePendingTransition(0, 0);
              startActivity(intentList);
              break;
          case MODO_VERIFICAR_ACCOUNT:
              verificarAccount(url);
              break;
        }

        // Every branch of redirect returns one of the nine modes, so exactly one screen has been
        // started before this activity closes.
        finish();

      } else {
          // Only this branch leaves the activity open, because finish is not called here.
          Log.e("Appindexing data null o action");
      }
  }

    /**
     * Passes the full link; VerificationActivity loads it only if its scheme and host match URL.
     */
    private void verificarAccount(String url) {
        Intent intentPerfil = new Intent(this, VerificationActivity.class);
        intentPerfil.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentPerfil.putExtra("url", url);
        overridePendingTransition(0, 0);
        startActivity(intentPerfil);
    }

    /**
     * Checks run in a fixed order and the first match wins, e.g. ".../web/access/remember" returns
     * MODO_PASSWORD before the help or "?code=" tests are reached.
     */
    public int redirect(String url) {
      // Repeated here because the method is public and may receive a URL that still carries
      // ".amp".
      url = url.replace(".amp", "");

      if (url.endsWith(URL)) {
        return MODO_INICIO;
      } else if (url.endsWith(LOGIN)) {
        return MODO_LOGIN;
      } else if (url.endsWith(REMEMBER)) {
        return MODO_PASSWORD;
      } else if (url.endsWith(CONDICIONES)) {
          return MODO_CONDICIONES;
      } else if (url.endsWith(CONTACTAR)) {
          return MODO_CONTACTAR;
      } else if (listAyuda.contains(url)) {
          return MODO_AYUDA;
      } else if (url.contains("?code=")) {
          return MODO_VERIFICAR_ACCOUNT;
      } else {
          // Strip the query string from the last path segment before matching again
          String[] turl = Utiles.split(url, "/");
          // Fallback value used when the split yields no segments.
          lastNode = url;
          if (turl.length > 0)
              lastNode = turl[turl.length - 1];
          // Example: for ".../web/access/login/?x=1" the last segment is "?x=1", so the result is
          // rebuilt from the earlier segments without the trailing "/", so LOGIN then matches.
          if (lastNode.startsWith("?")) {
              lastNode = "";
              for (int i=0;i<turl.length - 1;i++) {
                  lastNode = lastNode + turl[i] + "/";
              }
              // Keeps the trailing slash only when the rebuilt string is the base address, so it
              // still matches URL at the next check; other paths drop it so suffixes such as LOGIN
              // can match.
              if (lastNode.endsWith("/") && !lastNode.endsWith(URL)) {
                  lastNode = lastNode.substring(0, lastNode.length() - 1);
              }
          } else if (lastNode.indexOf('?') != -1) {
              String[] arrayQ = Utiles.split(lastNode, "?");
              if (arrayQ.length > 0) {
                  lastNode = "";
                  for (int i = 0; i < turl.length - 1; i++) {
                      lastNode = lastNode + turl[i] + "/";
                  }
                  lastNode = lastNode + arrayQ[0];
              }
          }else {
              // No query to strip, so the second pass can only add the profile-or-listing
              // decision.
              lastNode = url;
          }

          if (lastNode.endsWith(URL)) {
              return MODO_INICIO;
          } else if (lastNode.endsWith(LOGIN)) {
              return MODO_LOGIN;
          } else if (lastNode.endsWith(REMEMBER)) {
              return MODO_PASSWORD;
          } else if (lastNode.endsWith(CONDICIONES)) {
              return MODO_CONDICIONES;
          } else if (lastNode.endsWith(CONTACTAR)) {
              return MODO_CONTACTAR;
          } else if (listAyuda.contains(lastNode)) {
              return MODO_AYUDA;
          } else {
              // Anything still unmatched is a profile if lastNode contains one of the markers,
              // such as "mujer_", and a listing otherwise.
              return (isProfile(lastNode) ? MODO_PERFIL : MODO_LISTADO);
          }
      }
    }

    /**
     * Case-sensitive substring search that stops at the first marker found; an empty string
     * contains none of them.
     */
    private boolean isProfile(String url) {
      boolean prof = false;
      for (int i=0;i<listProfile.size();i++) {
        if (url.indexOf(listProfile.get(i)) != -1) {
          prof = true;
          break;
        }
      }
      return  prof;
    }


}
