/*
 * Runs the main screen: a navigation drawer whose row positions each pick a section fragment or an
 * action, a top bar whose title, spinner and action button depend on a numeric mode, and the
 * handling of replies to the server calls it starts. onCreate sends the user back to the start
 * path when no user is loaded. Otherwise it builds the drawer, registers this activity as main
 * delegate and, on a fresh start, handles push or profile extras. abrir maps a row to a fragment
 * and page name, and mostrar swaps that fragment in and records it in currentFragment and
 * lastPage, which the spinner, action button, undo, back key and result() consult.
 */
package com.melsavo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.componentes.UndoBarController;
import com.melsavo.app.componentes.UndoItem;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.delegates.MainDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MensajesEnviadosManager;
import com.melsavo.app.gestores.MensajesManager;
import com.melsavo.app.gestores.MensajesNoLeidosManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PerfilManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.XMPPServiceManager;
import com.melsavo.app.managers.MobiFileManager;
import com.melsavo.app.modelos.Info;
import com.melsavo.app.modelos.Mensaje;
import com.melsavo.app.modelos.Rating;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.base.UpdateActivity;
import com.melsavo.app.vistas.base.VotarActivity;
import com.melsavo.app.vistas.comunicaciones.DetalleMensajeActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.inicio.PreActivity;
import com.melsavo.app.vistas.menu.DrawerAdapter;
import com.melsavo.app.vistas.menu.ElementoMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Main screen after login: a drawer (DrawerAdapter rows) that swaps the main fragments in
 * R.id.main_contenido, and a bar whose title, spinner and action the shown fragment sets through
 * modifyActionBar. It is the app's MainDelegate while alive.
 */
public class MainActivity extends MyActivityFragment implements MainDelegate, MDelegate,
        UndoBarController.UndoListener, AdapterView.OnItemSelectedListener {

    /** Opens the user's profile or settings; both answer 1000 when the account was suspended or deleted. */
    private static final int REQUEST_CUENTA = 1000;
    /** ComunicacionesFragment.onActivityResult reads the message detail under this code. */
    private static final int REQUEST_DETALLE_MENSAJE = 10;
    /**
     * onActivityResult finishes the app for this code only when the result is 9 and the update was
     * marked mandatory.
     */
    private static final int REQUEST_UPDATE = 9;

    /**
     * ARGB colours given to the drawer rows; only the VIP row (position 6) uses COLOR_VIP.
     */
    private static final int COLOR_MENU = 0xFFFFFFFF;
    private static final int COLOR_VIP = 0xFFF8DA1B;

    /** Counter keys of the LISTS_COUNTERS reply in ListasFragment's view order 0..17. */
    private static final String[] CONTADORES_LISTAS = {"myFriends", "myFavourites", "myBlackList",
            "theirFriends", "theirFavourite", "visitsToThem", "visitsToMe", "likeMyProfile",
            "likeEachOther", "likeTheirProfile", "mayLikeTheirProfile", "chatWithMe", "sentMeMessages",
            "sentMeMobis", "sentMeChats", "sentThemMessages", "sentThemMobis", "sentThemChats"};

    private DrawerLayout drawer;
    private DrawerAdapter drawerAdapter;
    private List<ElementoMenu> menu;
    private TextView titulo, contador;
    private Spinner spinner;
    private ImageView accion;

    /**
     * mostrar sets both fields together; setCurrentFragment changes only currentFragment and
     * leaves lastPage as it was.
     */
    private Fragment currentFragment;
    private String lastPage = "HOME";
    /**
     * Holds the last mode passed to modifyActionBar. cargarSpinner, the action button and
     * onItemSelected all read it.
     */
    private int modo;
    /**
     * Holds the messages spinner position. onUndo also reads it to choose which message manager to
     * look in.
     */
    private int vistaMensajes = ComunicacionesFragment.VISTA_RECIBIDOS;
    /**
     * Null until the first counters reply arrives; until then the my-lists spinner shows names
     * without counts.
     */
    private int[] contadoresListas;
    private boolean actualizacionObligatoria;

    /**
     * These three fields hold the state of one rating dialog. votar replaces all three, and
     * votoEstrellas starts again at 0.
     */
    private Dialog votarDialog;
    private Rating rating;
    private int votoEstrellas;

    /**
     * DrawerAdapter gets this listener and calls it for the settings button and for row taps.
     */
    public interface BtnClickListener {
        void onClickAjustes();

        void onItemClick(int position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppMelsavo.getInstance().getUsuario() == null) {
            // With no user loaded, nothing else is built: requestAuth finishes this activity
            // before any view or field is set up.
            requestAuth();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.main_drawer);
        titulo = findViewById(R.id.main_titulo);
        contador = findViewById(R.id.main_contador);
        spinner = findViewById(R.id.main_spinner);
        spinner.setOnItemSelectedListener(this);
        accion = findViewById(R.id.main_accion);
        // The button is visible only in modes 16 and 18, so in practice mode 18 deletes the
        // selected chats and mode 16 clears all pending ones.
        accion.setOnClickListener(v -> {
            if (currentFragment instanceof ChatsFragment) {
                if (modo == 18) ((ChatsFragment) currentFragment).deleteChats();
                else ((ChatsFragment) currentFragment).deleteAllPending();
            }
        });
        findViewById(R.id.main_menu).setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));

        RecyclerView lista = findViewById(R.id.main_menu_lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        menu = crearMenu();
        drawerAdapter = new DrawerAdapter(this, menu, new BtnClickListener() {
            @Override
            public void onClickAjustes() {
                drawer.closeDrawers();
                startActivityForResult(new Intent(MainActivity.this, AjustesActivity.class), REQUEST_CUENTA);
            }

            @Override
            public void onItemClick(int position) {
                drawer.closeDrawers();
                abrir(position);
            }
        });
        lista.setAdapter(drawerAdapter);
        // From here on the app routes main-screen callbacks such as the counter updates to this
        // activity, until onDestroy clears the delegate.
        AppMelsavo.getInstance().setMainDelegate(this);
        MobiFileManager.manageMobis(this);
        XMPPServiceManager.getInstance(this);
        updateCounter();
        updateChatCounter();

        // Extras are handled only on a fresh start, so a recreation such as a rotation does not
        // replay a push or reopen a profile.
        if (savedInstanceState == null) {
            atenderExtras();
        }
    }

    /**
     * Reads what the start path forwarded: a push (typeForPush, id_persona; after a process rebirth
     * they come from AppMelsavo) and a public profile to open (from_indexing_profile).
     */
    private void atenderExtras() {
        Intent intent = getIntent();
        String typeForPush = intent.getStringExtra("typeForPush");
        String idPersona = intent.getStringExtra("id_persona");
        // When the intent has no push type but AppMelsavo flagged a pending push with "1", the
        // type and person come from AppMelsavo instead.
        if ((typeForPush == null || typeForPush.isEmpty()) && "1".equals(AppMelsavo.getInstance().getRequestPush())) {
            typeForPush = AppMelsavo.getInstance().getTypeForPush();
            idPersona = AppMelsavo.getInstance().getIdPersona();
        }
        // The flag is reset so a stored push is acted on only once.
        AppMelsavo.getInstance().setRequestPush("0");

        if ("chat".equals(typeForPush)) {
            modifyActionBar(getString(R.string.chats), 8);
            // A chat push opens the chat list, passing the person (an empty string when the person
            // is null) so ChatsFragment can open that chat.
            mostrar(ChatsFragment.newInstance(idPersona == null ? "" : idPersona), "CHATS");
        } else {
            // A push about a person opens its drawer section: messages, mobis, visits, likes.
            int fila = Arrays.asList("message", "mobi", "visit", "like").indexOf(typeForPush);
            // Example: "visit" is at index 2 and opens row 14, the visits section. Null or any
            // other type, including an "alert#" type, gives -1 and opens row 2, the online list.
            abrir(fila < 0 ? 2 : new int[]{11, 12, 14, 16}[fila]);
        }
        // Both calls run on every fresh start, and result() stores their replies in
        // PersonaManager.
        MRoute.call_homepage(null, this, null);
        MRoute.call_te_recomendamos(null, this, Collections.singletonMap("page", 1), false);
        if (typeForPush != null && typeForPush.startsWith("alert#")) {
            // The limit of 3 keeps any further "#" in the message. "alert#T#a#b" gives title "T"
            // and message "a#b"; "alert#T" has only two parts and so gets an empty message.
            String[] alerta = typeForPush.split("#", 3);
            new AlertDialog.Builder(this).setTitle(alerta[1]).setMessage(alerta.length > 2 ? alerta[2] : "")
                    .setPositiveButton(R.string.aceptar, null).show();
        }
        String perfil = intent.getStringExtra("from_indexing_profile");
        if (perfil != null && !perfil.isEmpty()) {
            // The profile opens as a separate screen on top of the section just chosen.
            mostrarDetallePersona(perfil, 0);
        }
    }

    /** Rows 10, 11, 12, 13, 14 and 16 carry the counters that DrawerAdapter.updateCounters fills. */
    private List<ElementoMenu> crearMenu() {
        // The list index of each row equals its first constructor argument, and abrir switches on
        // that index, so any reorder here must be matched in abrir.
        List<ElementoMenu> m = new ArrayList<>();
        m.add(new ElementoMenu(0, true));
        m.add(new ElementoMenu(1, true, getString(R.string.main_seccion_gente)));
        m.add(new ElementoMenu(2, getString(R.string.online), android.R.drawable.presence_online, COLOR_MENU, 0));
        m.add(new ElementoMenu(3, getString(R.string.ultimos_usuarios), android.R.drawable.ic_menu_recent_history, COLOR_MENU, 0));
        m.add(new ElementoMenu(4, getString(R.string.nuevos), android.R.drawable.ic_menu_add, COLOR_MENU, 0));
        m.add(new ElementoMenu(5, getString(R.string.main_recomendados), android.R.drawable.star_on, COLOR_MENU, 0));
        m.add(new ElementoMenu(6, getString(R.string.listado_vip), android.R.drawable.star_big_on, COLOR_VIP, 0));
        m.add(new ElementoMenu(7, getString(R.string.busqueda), android.R.drawable.ic_menu_search, COLOR_MENU, 0));
        m.add(new ElementoMenu(8, getString(R.string.main_hacerme_invisible), android.R.drawable.presence_invisible, COLOR_MENU, true));
        m.add(new ElementoMenu(9, true, getString(R.string.main_seccion_actividad)));
        m.add(new ElementoMenu(10, getString(R.string.friends), android.R.drawable.ic_menu_myplaces, COLOR_MENU, 0));
        m.add(new ElementoMenu(11, getString(R.string.mensajes), android.R.drawable.ic_dialog_email, COLOR_MENU, 0));
        m.add(new ElementoMenu(12, getString(R.string.main_mobis), R.drawable.e1_mini, COLOR_MENU, 0));
        m.add(new ElementoMenu(13, getString(R.string.chats), R.drawable.menu_10, COLOR_MENU, 0));
        m.add(new ElementoMenu(14, getString(R.string.visitas), android.R.drawable.ic_menu_view, COLOR_MENU, 0));
        m.add(new ElementoMenu(15, getString(R.string.encuentros_title), android.R.drawable.btn_star_big_on, COLOR_MENU, 0));
        m.add(new ElementoMenu(16, getString(R.string.les_gusto), android.R.drawable.btn_star, COLOR_MENU, 0));
        m.add(new ElementoMenu(17, getString(R.string.favoritos), android.R.drawable.star_off, COLOR_MENU, 0));
        m.add(new ElementoMenu(18, getString(R.string.mislistas), android.R.drawable.ic_menu_agenda, COLOR_MENU, 0));
        m.add(new ElementoMenu(19, getString(R.string.main_cerrar_sesion), android.R.drawable.ic_lock_power_off, COLOR_MENU, 0));
        return m;
    }

    /** Opens what the drawer row at this position stands for. */
    private void abrir(int posicion) {
        // The name is read before the switch because most cases use it as the bar title. Rows 1, 8
        // and 9 reach default and return with nothing changed.
        String texto = menu.get(posicion).getNombre();
        Fragment fragment;
        String pagina;
        switch (posicion) {
            case 0:
                startActivityForResult(new Intent(this, PerfilActivity.class), REQUEST_CUENTA);
                return;
            case 2: case 3: case 4: case 5: case 6:
                modifyActionBar(texto, 8);
                // Rows 2 to 6 map in order to list tipos 1, 2, 3, 11 and 15; for example, row 5
                // (recommended) gives index 3 and tipo 11.
                showListado(new int[]{1, 2, 3, 11, 15}[posicion - 2], false);
                return;
            case 7: fragment = BusquedaFragment.newInstance(texto); pagina = "SEARCH"; break;
            case 10: fragment = FriendsOnlineFragment.newInstance(texto); pagina = "FRIENDS_ONLINE"; break;
            case 11:
                // The messages view goes back to received on each opening, so the spinner and the
                // fragment start from the same view.
                vistaMensajes = ComunicacionesFragment.VISTA_RECIBIDOS;
                fragment = ComunicacionesFragment.newInstance(texto);
                pagina = "MESSAGES";
                break;
            case 12: fragment = MobisFragment.newInstance(texto); pagina = "MOBIS"; break;
            case 13: fragment = ChatsFragment.newInstance(""); pagina = "CHATS"; break;
            case 14: fragment = VisitasFragment.newInstance(texto); pagina = "VISITS"; break;
            case 15: fragment = EncuentrosFragment.newInstance(texto); pagina = "ENCOUNTERS"; break;
            case 16: fragment = LesGustoFragment.newInstance(texto); pagina = "LIKES"; break;
            case 17: fragment = FavoritosFragment.newInstance(texto); pagina = "FAVOURITES"; break;
            case 18: fragment = ListasFragment.newInstance(texto); pagina = "MY_LISTS"; break;
            case 19:
                // Logout sends the push token, when there is one, and the device id. The session
                // is cleared only when the LOGOUT reply reaches result().
                Map<String, Object> datos = new HashMap<>();
                String token = AppMelsavo.getInstance().getRegistrationId(this);
                if (token != null) datos.put("token", token);
                datos.put("deviceId", Utiles.getDeviceId(this));
                MRoute.call_logout(this, datos);
                return;
            default:
                return;
        }
        // Only cases that break out of the switch get here; mode 8 matches none of the bar modes,
        // so only the title shows.
        modifyActionBar(texto, 8);
        mostrar(fragment, pagina);
    }

    private void mostrar(Fragment fragment, String pagina) {
        // The leaving fragment is stopped before it is replaced, and only when it implements
        // MainMFInterface.
        if (currentFragment instanceof MainMFInterface) {
            ((MainMFInterface) currentFragment).stopTasks();
        }
        currentFragment = fragment;
        lastPage = pagina;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_contenido, fragment).commit();
    }

    public void showListado(int tipo, boolean fromHome) {
        ListadoFragment fragment = new ListadoFragment();
        Bundle args = new Bundle();
        args.putInt("tipo", tipo);
        args.putBoolean("from_home", fromHome);
        fragment.setArguments(args);
        // result() and onBackPressed compare lastPage with "LIST_ONLINE" to tell whether the
        // online list is shown.
        mostrar(fragment, "LIST_" + Utiles.getTipoListado(tipo));
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public String getLastPage() {
        return lastPage;
    }

    /**
     * Bar modes: 6 messages (inbox / unread / sent), 11, 13 and 14 people lists (photo / summary
     * view), 12 my lists (the 18 lists with counters), 16 chats (clear pending), 18 chats with a
     * selection (delete it); anything else shows the title only.
     */
    public void modifyActionBar(String texto, int modo) {
        this.modo = modo;
        titulo.setText(texto);
        cargarSpinner();
        // The action button shows a delete icon in mode 18 and a clear icon otherwise, but it is
        // visible only in modes 16 and 18.
        accion.setVisibility(modo == 16 || modo == 18 ? View.VISIBLE : View.GONE);
        accion.setImageResource(modo == 18 ? android.R.drawable.ic_menu_delete : android.R.drawable.ic_menu_close_clear_cancel);
    }

    private void cargarSpinner() {
        String[] opciones = null;
        int seleccion = 0;
        if (modo == 6) {
            opciones = getResources().getStringArray(R.array.main_vistas_mensajes);
            seleccion = vistaMensajes;
        } else if (modo == 11 || modo == 13 || modo == 14) {
            opciones = getResources().getStringArray(R.array.main_vistas_listado);
            seleccion = AppMelsavo.getInstance().getVistaFavorita();
        } else if (modo == 12) {
            // The array resource is read again on each call, so counts are never appended twice.
            // Example: a first entry "Friends" with count 4 becomes "Friends (4)".
            opciones = getResources().getStringArray(R.array.main_listas);
            for (int i = 0; contadoresListas != null && i < opciones.length; i++) {
                opciones[i] += " (" + contadoresListas[i] + ")";
            }
            seleccion = AppMelsavo.getInstance().getLastLista();
        }
        spinner.setVisibility(opciones == null ? View.GONE : View.VISIBLE);
        if (opciones != null) {
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, opciones));
            spinner.setSelection(seleccion, false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is passed on only to the fragment type that matches the current
        // mode; any ListadoFragment receives it in the other modes.
        if (modo == 6 && currentFragment instanceof ComunicacionesFragment) {
            vistaMensajes = position;
            ((ComunicacionesFragment) currentFragment).cambiarVista(position);
        } else if (modo == 12 && currentFragment instanceof ListasFragment) {
            ((ListasFragment) currentFragment).cambiarVista(position);
        } else if (currentFragment instanceof ListadoFragment) {
            ((ListadoFragment) currentFragment).cambiarVista(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** Parses the LISTS_COUNTERS reply (ListasFragment passes it on) for the my-lists spinner. */
    public void modificarContadoresListas(String respuesta) {
        try {
            // The "result" field holds JSON as a string, so it is parsed twice. optInt gives 0 for
            // any missing key.
            JSONObject result = new JSONObject(new JSONObject(respuesta).getString("result"));
            contadoresListas = new int[CONTADORES_LISTAS.length];
            for (int i = 0; i < CONTADORES_LISTAS.length; i++) {
                contadoresListas[i] = result.optInt(CONTADORES_LISTAS[i]);
            }
            // The spinner is rebuilt only while the my-lists bar is showing; otherwise the counts
            // wait for the next cargarSpinner.
            if (modo == 12) cargarSpinner();
        } catch (Exception e) {
            // A parse failure happens before contadoresListas is replaced, so the previous counts
            // stay in place.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** A list row was removed: asks for the counters again (the reply comes back above). */
    public void modificarContadoresListas() {
        if (currentFragment instanceof ListasFragment) {
            MRoute.call_information_list(currentFragment, this, null);
        }
    }

    public void updateSpinnerFromMyLists() {
        if (modo == 12) cargarSpinner();
    }

    @Override
    public void updateCounter() {
        // runOnUiThread lets callers on any thread use this method and updateChatCounter.
        runOnUiThread(() -> drawerAdapter.updateCounters());
    }

    /** The chat count is also shown as a badge on the drawer button. */
    @Override
    public void updateChatCounter() {
        runOnUiThread(() -> {
            Info info = AppMelsavo.getInstance().getInfo();
            // Without Info yet, the count is 0 and the badge is hidden.
            int chats = info == null ? 0 : info.getMy_list_chats();
            contador.setText(String.valueOf(chats));
            contador.setVisibility(chats > 0 ? View.VISIBLE : View.GONE);
        });
    }

    /** ChatsFragment opened the chat it was asked for: a rebuilt chat list must not reopen it. */
    public void clearWaitForChat() {
        // Both sources atenderExtras reads are cleared, the intent extra and the AppMelsavo copy.
        getIntent().removeExtra("id_persona");
        AppMelsavo.getInstance().setIdPersona("");
    }

    public void mostrarDetallePersona(String idPersona, int tipo) {
        Intent intent = new Intent(this, DetalleActivity.class);
        intent.putExtra("id_persona", idPersona);
        intent.putExtra("tipo", tipo);
        // While offline, AppMelsavo's no-connection path runs instead, and the detail screen is
        // not opened.
        if (AppMelsavo.getInstance().getSinConexion()) {
            AppMelsavo.getInstance().launchSinConn(this);
        } else {
            startActivity(intent);
        }
    }

    /** vista is ComunicacionesFragment's view; DetalleMensajeActivity's tipo is that view plus 1. */
    public void intentDetailMessage(Mensaje mensaje, int vista) {
        Intent intent = new Intent(this, DetalleMensajeActivity.class);
        intent.putExtra("idmensaje", mensaje.getId());
        // Example: view 0 gives tipo 1. recibido is false only for the sent view.
        intent.putExtra("tipo", vista + 1);
        intent.putExtra("recibido", vista != ComunicacionesFragment.VISTA_ENVIADOS);
        startActivityForResult(intent, REQUEST_DETALLE_MENSAJE);
    }

    /** Undo of a swipe-deleted message: puts it back in ComunicacionesFragment's list. */
    @Override
    public void onUndo(UndoItem item) {
        if (!(currentFragment instanceof ComunicacionesFragment) || item == null) {
            return;
        }
        // ids and posiciones are parallel arrays. Each message is looked up in the manager for the
        // current view, and ids no longer found are skipped.
        for (int i = 0; i < item.ids.length; i++) {
            int id = item.ids[i];
            Mensaje mensaje = vistaMensajes == ComunicacionesFragment.VISTA_ENVIADOS ? MensajesEnviadosManager.getInstance().getElementById(id)
                    : vistaMensajes == ComunicacionesFragment.VISTA_NOLEIDOS ? MensajesNoLeidosManager.getInstance().getElementById(id)
                    : MensajesManager.getInstance().getElementById(id);
            if (mensaje != null) {
                ((ComunicacionesFragment) currentFragment).reloadVista(mensaje, vistaMensajes, item.posiciones[i]);
            }
        }
    }

    public void showMensaje(String mensaje) {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        Utiles.showInformativeMessage(mensaje, toastServiceModel);
    }

    /** No user in memory: run the start path again (autologin or the welcome screen). */
    public void requestAuth() {
        Intent intent = new Intent(this, InicioActivity.class);
        // These flags start the start path on a new task and drop this one, so back cannot return
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void cierreSesion() {
        // The local session and the Facebook login are both cleared before the welcome screen
        // opens on a fresh task.
        AppMelsavo.getInstance().clearSession();
        LoginManager.getInstance().logOut();
        Intent intent = new Intent(this, PreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** The drawer's invisibility toggle: SET_INVISIBLE or UNSET_INVISIBLE, answered in result(). */
    public void control_visibilidad() {
        Usuario usuario = AppMelsavo.getInstance().getUsuario();
        // The request asks for the opposite of the current state. The local flag changes only when
        // result() gets a successful reply.
        if (usuario.isInvisible()) {
            MRoute.call_unset_visibilidad(this);
        } else {
            MRoute.call_set_visibilidad(this);
        }
    }

    /** Sends the profile tabs that PerfilAgrupadoActivity's fragments stored in PerfilManager. */
    public void manageProfile() {
        PerfilManager p = PerfilManager.getInstance();
        // Each section's flag is cleared before its request is sent, so a repeated call sends only
        // sections changed since.
        if (p.isP2Modificado()) {
            p.setP2Modificado(false);
            Map<String, Object> datos = new HashMap<>();
            datos.put("seek", p.getP2_1());
            datos.put("where", p.getP2_2());
            datos.put("to", p.getP2_3());
            datos.put("birthday", p.getP2_4());
            datos.put("gender", p.getP2_5());
            datos.put("minAge", p.getP2_6());
            datos.put("maxAge", p.getP2_7());
            datos.put("cityId", p.getP2_8());
            datos.put("provinceId", p.getP2_9());
            datos.put("countryId", p.getP2_10());
            datos.put("onlyMyLang", p.getP2_11());
            datos.put("lang", p.getP2_12());
            MRoute.call_update_personal_data(this, datos);
        }
        if (p.isP3Modificado()) {
            p.setP3Modificado(false);
            Map<String, Object> datos = new HashMap<>();
            datos.put("AFI", p.getP3_1());
            datos.put("MUS", p.getP3_2());
            datos.put("CIN", p.getP3_3());
            datos.put("FDE", p.getP3_4());
            datos.put("LFR", p.getP3_5());
            // PDE is added only when its value is nonzero.
            if (p.getP3_6() != 0) datos.put("PDE", p.getP3_6());
            MRoute.callInterest(this, datos);
        }
        if (p.isP4Modificado()) {
            p.setP4Modificado(false);
            String[] claves = {"COM", "REF", "IRR", "DET", "ESP", "OPT", "EDU", "ROM", "HUM", "CUL"};
            String[] valores = {p.getP4_1(), p.getP4_2(), p.getP4_3(), p.getP4_4(), p.getP4_5(),
                    p.getP4_6(), p.getP4_7(), p.getP4_8(), p.getP4_9(), p.getP4_10()};
            Map<String, String> datos = new HashMap<>();
            // claves and valores pair by index; for example, "COM" takes getP4_1 and "CUL" takes
            // getP4_10.
            for (int i = 0; i < claves.length; i++) datos.put(claves[i], valores[i]);
            MRoute.callPersonality(this, datos);
        }
        if (p.isP5Modificado()) {
            p.setP5Modificado(false);
            String[] claves = {"ALT", "PES", "CON", "APA", "OSX", "ORI", "REG", "PRA", "EST", "TRA", "PAR", "HIJ", "FUM", "BEB"};
            String[] valores = {p.getP5_1(), p.getP5_2(), p.getP5_3(), p.getP5_4(), p.getP5_5(), p.getP5_6(), p.getP5_7(),
                    p.getP5_8(), p.getP5_9(), p.getP5_10(), p.getP5_11(), p.getP5_12(), p.getP5_13(), p.getP5_14()};
            Map<String, Object> datos = new HashMap<>();
            for (int i = 0; i < claves.length; i++) datos.put(claves[i], valores[i]);
            // IDI is added after the 14 paired fields and is set from getP5_15.
            datos.put("IDI", p.getP5_15());
            MRoute.callDescription(this, datos);
        }
        if (p.isP6Modificado()) {
            p.setP6Modificado(false);
            Map<String, Object> datos = new HashMap<>();
            datos.put("presentation", p.getP6_1());
            MRoute.callPresentation(this, datos);
        }
    }

    @Override
    public void result(Mresponse r) {
        String op = r.getOperation();
        // The session is closed on any LOGOUT reply, error or not.
        if (op.equals(Keys.LOGOUT)) {
            cierreSesion();
        } else if (op.equals(Keys.HOMEPAGE) && !r.hasError()) {
            // Fills the online, recent, new and featured managers that the lists open with.
            PersonaManager.getInstance().procesar(r.getResult().toString());
            // When the online list is showing, it is reopened so it shows the new data.
            if (lastPage.equals("LIST_ONLINE")) abrir(2);
        } else if (op.equals(Keys.TE_RECOMENDAMOS) && !r.hasError()) {
            PersonaManager.getInstance().procesarTeRecomendamos(r.getResult().toString());
        } else if (op.equals(Keys.SET_INVISIBLE) || op.equals(Keys.UNSET_INVISIBLE)) {
            if (r.hasError()) {
                showMensaje(r.getErrorMessage());
            } else {
                AppMelsavo.getInstance().getUsuario().setInvisible(op.equals(Keys.SET_INVISIBLE));
            }
            // The drawer is redrawn after either outcome, so the invisibility toggle shows the
            // real state, including after a failure.
            drawerAdapter.notifyDataSetChanged();
        } else if (r.hasError()) {
            // Any other operation produces only an error message here.
            showMensaje(r.getErrorMessage());
        }
    }

    /** Asks for the app's rating; the stars and the button go through VotarClickListener. */
    public void votar(Rating r) {
        rating = r;
        votoEstrellas = 0;
        votarDialog = new Dialog(this, R.style.Theme_blanco);
        votarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        votarDialog.setContentView(R.layout.popup_votar);
        ImageView e1 = votarDialog.findViewById(R.id.estrella1);
        ImageView e2 = votarDialog.findViewById(R.id.estrella2);
        ImageView e3 = votarDialog.findViewById(R.id.estrella3);
        ImageView e4 = votarDialog.findViewById(R.id.estrella4);
        ImageView e5 = votarDialog.findViewById(R.id.estrella5);
        TextView texto = votarDialog.findViewById(R.id.texto);
        Button boton = votarDialog.findViewById(R.id.enviar);
        VotarClickListener listener = new VotarClickListener(this, e1, e2, e3, e4, e5, texto, boton);
        // The five stars and the button share one listener, which tells them apart by the clicked
        // view.
        for (View v : new View[]{e1, e2, e3, e4, e5, boton}) {
            v.setOnClickListener(listener);
        }
        votarDialog.show();
    }

    /**
     * A star marks the vote; the button sends it (RATING_VOTE; no stars means "later"). Votes of at
     * least rating.getStars() go to the store page, lower ones to the opinion form.
     */
    void _lambda$votar$32$com_melsavo_app_MainActivity(ImageView imagen1, ImageView imagen2, ImageView imagen3,
                                                       ImageView imagen4, ImageView imagen5, TextView texto, Button boton, View view) {
        ImageView[] estrellas = {imagen1, imagen2, imagen3, imagen4, imagen5};
        if (view == boton) {
            Map<String, Object> datos = new HashMap<>();
            // next is 1 only when no star was chosen, meaning the user asks to be reminded later.
            datos.put("next", votoEstrellas == 0 ? 1 : 0);
            datos.put("rating", votoEstrellas);
            datos.put("trigger", rating.getTrigger());
            MRoute.call_votar_server(this, datos);
            votarDialog.dismiss();
            // Example: with getStars() at 4, a vote of 4 or 5 opens the store, 1 to 3 opens the
            // opinion form, and 0 only closes the dialog. The extra check keeps a zero vote away
            // from the store even when getStars() is 0.
            if (votoEstrellas >= rating.getStars() && votoEstrellas > 0) {
                try {
                    // The market: scheme is tried first; if no app handles it, the web store page
                    // opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            } else if (votoEstrellas > 0) {
                startActivity(new Intent(this, VotarActivity.class));
            }
            return;
        }
        for (int i = 0; i < estrellas.length; i++) {
            // The star at index i means a vote of i + 1, and the next loop lights that many stars.
            // Tapping the third star gives 3, with stars one to three on.
            if (estrellas[i] == view) votoEstrellas = i + 1;
        }
        for (int i = 0; i < estrellas.length; i++) {
            estrellas[i].setImageResource(i < votoEstrellas ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
        // The text is taken from the array entry for the vote, at index vote minus 1.
        texto.setText(getResources().getStringArray(R.array.main_votar_estrellas)[votoEstrellas - 1]);
        boton.setText(R.string.main_votar_enviar);
    }

    /** The opinion form. */
    public void survey() {
        startActivity(new Intent(this, VotarActivity.class));
    }

    /** A mandatory update closes the app when the user backs out of UpdateActivity (result 9). */
    public void actualizarVersion(boolean obligatorio) {
        actualizacionObligatoria = obligatorio;
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("obligatorio", obligatorio);
        startActivityForResult(intent, REQUEST_UPDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A closed account ends the session before any other handling runs.
        if (requestCode == REQUEST_CUENTA && resultCode == 1000) {
            cierreSesion();
            return;
        }
        if (requestCode == REQUEST_DETALLE_MENSAJE && currentFragment != null) {
            // The message detail result is passed to the shown fragment, which reads it under the
            // same request code.
            currentFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_UPDATE && resultCode == 9 && actualizacionObligatoria) {
            finish();
        }
        // Photo, credits or VIP may have changed: redraw the drawer header.
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back closes the open drawer first, then returns from any other section to the online
        // list, and only on the online list leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (!lastPage.equals("LIST_ONLINE")) {
            // Back from another section (also ListadoFragment's after a VIP-only list) returns to the online list.
            abrir(2);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is cleared only if it is still this activity, so a newer MainActivity that
        // has already registered keeps its place.
        if (AppMelsavo.getInstance().getMainDelegate() == this) {
            AppMelsavo.getInstance().setMainDelegate(null);
        }
    }
}
