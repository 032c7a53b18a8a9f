/*
 * Runs one HTTP request in the background through Connector and turns the reply into an Mresponse
 * for a weakly held MDelegate. onPreExecute may show a spinner dialog after a short delay.
 * doInBackground picks the Connector call from metodo and header, and handles two special replies:
 * a 403 challenge page, which opens a web view, and errorCode -220, which runs callAutoLogin and
 * then repeats the request. onPostExecute closes the spinner, sets isCompleted and passes the
 * output of processResult to the delegate. processResult reads the HTTP code and the nested status
 * JSON, and may open a server-unavailable screen or a logout popup.
 */
package com.melsavo.app.conexiones

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melsavo.app.MainActivity
import com.melsavo.app.R
import com.melsavo.app.WebViewActivity
import com.melsavo.app.delegates.MDelegate
import com.melsavo.app.gestores.GestorRegistro
import com.melsavo.app.gestores.MRoute
import com.melsavo.app.gestores.Mresponse
import com.melsavo.app.utiles.AESUtils
import com.melsavo.app.utiles.BasicNameValuePair
import com.melsavo.app.utiles.Keys
import com.melsavo.app.utiles.Log
import com.melsavo.app.utiles.NameValuePair
import com.melsavo.app.utiles.Utiles
import com.melsavo.app.utiles.safeCall
import com.melsavo.app.vistas.inicio.AppMelsavo
import com.melsavo.app.vistas.utiles.ServidorActivity

import java.io.File
import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Each constructor fills a different subset of the request fields. Any that are left alone keep
 * their defaults: an empty valores, an empty header, a null file, a null valores_l and show set to
 * true.
 */
class MTarea : CoroutinesAsyncTask<Void?, Void?, ConnectionResponse?> {
    /**
     * Request path or URL. It is logged, sent to Connector, and in callAutoLogin its query string
     * is stripped to look up a fresh header.
     */
    private lateinit var accion: String
    /**
     * Compared against Keys.POST, PUT, DELETE and FILE. Any other value is sent as a GET.
     */
    private lateinit var metodo: String
    /**
     * String payload, sent only with GET calls that have a header.
     */
    private var valores = ""
    /**
     * Copied into the response's operation. The value Keys.GENERIC_URL skips all status-JSON
     * parsing and returns the raw body.
     */
    private lateinit var operacion: String
    /**
     * An empty header on a GET chooses call_get_unsafe or call_get_unsafe_secure instead of
     * call_get. callAutoLogin replaces this header before it repeats the request.
     */
    private var header = ""
    /**
     * Receives result() in onPostExecute. It is held weakly, so a delegate that has been collected
     * gets no callback. When the field is null, processResult clears the session on any parsed
     * non-generic reply.
     */
    var delegate: WeakReference<MDelegate?>? = null
    private var show = true
    /**
     * Assigned in onPreExecute before it is shown, so closeDialog can dismiss it even if the
     * delayed show has not run yet.
     */
    private var dialog: Dialog? = null
    /**
     * Weak reference so the task does not keep an Activity alive. The dialogs, intents and
     * auto-login all give up when it has been cleared.
     */
    internal var contexto: WeakReference<Context?>? = null
    /**
     * Set in onPostExecute and read by the delayed show in onPreExecute. If the request finishes
     * within 100 ms, the spinner is never displayed.
     */
    private var isCompleted = false
    private var file: File? = null
    /**
     * Only affects a GET with an empty header: true chooses call_get_unsafe_secure.
     */
    var isSafeCall = false
    /**
     * Passed through unchanged to the response so the delegate can match the reply with its
     * request.
     */
    var complemento = ""
    /**
     * Set only by the GET constructor that takes idf. It is copied into GENERIC_URL responses.
     */
    private var identificador = 0
    /**
     * Form parameters for POST, PUT and DELETE. A non-null list is also what doInBackground logs
     * first.
     */
    private var valores_l: List<NameValuePair>? = null
    /**
     * Holds the encrypted login parameters that callAutoLogin builds for the password login.
     */
    private var valores_login: List<NameValuePair>? = null

    /**
     * GET request that carries an identifier. The context must implement MDelegate or the cast
     * throws.
     */
    constructor(c: Context?, url: String, operacion: String, idf: Int) : super("") {
        delegate = WeakReference(c as MDelegate?)
        contexto = WeakReference(c)
        accion = url
        metodo = Keys.GET
        this.operacion = operacion
        identificador = idf
    }

    /**
     * GET request where urlOriginal is kept as complemento. The call is made to url.
     */
    constructor(c: Context?, urlOriginal: String, url: String, operacion: String) : super("") {
        delegate = WeakReference(c as MDelegate?)
        contexto = WeakReference(c)
        accion = url
        metodo = Keys.GET
        complemento = urlOriginal
        this.operacion = operacion
    }

    /**
     * File-upload form, used with metodo Keys.FILE. The file is passed to Connector.call_file.
     */
    constructor(c: Context?, accion: String, operacion: String, header: String, metodo: String, f: File?) : super("") {
        delegate = WeakReference(c as MDelegate?)
        contexto = WeakReference(c)
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
        file = f
    }

    /**
     * Request with a string payload. That payload only reaches the server on a GET with a header.
     */
    constructor(
        c: Context?,
        accion: String,
        operacion: String,
        valores: String,
        header: String,
        metodo: String
    ) : super("") {
        delegate = WeakReference(c as MDelegate?)
        contexto = WeakReference(c)
        this.valores = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
    }

    /**
     * Request with name/value parameters. The context acts as both delegate and UI context.
     */
    constructor(
        c: Context?,
        accion: String,
        operacion: String,
        header: String,
        metodo: String,
        valores: List<NameValuePair>?
    ) : super("") {
        delegate = WeakReference(c as MDelegate?)
        contexto = WeakReference(c)
        valores_l = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
    }

    /**
     * From here on, the fragment is the delegate when it is non-null, and otherwise the context
     * is. The context is still used for dialogs and intents.
     */
    constructor(
        f: Fragment?,
        c: Context?,
        accion: String,
        operacion: String,
        valores: String,
        header: String,
        metodo: String
    ) : super("") {
        delegate = WeakReference((f ?: c) as MDelegate?)
        contexto = WeakReference(c)
        this.valores = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
    }

    /**
     * Same as the fragment constructor above, but also sets complemento for the response.
     */
    constructor(
        f: Fragment?,
        c: Context?,
        accion: String,
        operacion: String,
        valores: String,
        header: String,
        metodo: String,
        complemento: String
    ) : super("") {
        delegate = WeakReference((f ?: c) as MDelegate?)
        contexto = WeakReference(c)
        this.valores = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
        this.complemento = complemento
    }

    constructor(
        f: Fragment?,
        c: Context?,
        accion: String,
        operacion: String,
        header: String,
        metodo: String,
        valores: List<NameValuePair>?
    ) : super("") {
        delegate = WeakReference((f ?: c) as MDelegate?)
        contexto = WeakReference(c)
        valores_l = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
    }

    /**
     * Also lets the caller turn off the spinner through show.
     */
    constructor(
        f: Fragment?,
        c: Context?,
        accion: String,
        operacion: String,
        header: String,
        metodo: String,
        valores: List<NameValuePair>?,
        show: Boolean
    ) : super("") {
        delegate = WeakReference((f ?: c) as MDelegate?)
        contexto = WeakReference(c)
        valores_l = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
        this.show = show
    }

    /**
     * No context and no delegate. onPreExecute falls back to the application instance for the
     * context, and processResult then takes its session-clearing path.
     */
    constructor(
        accion: String,
        operacion: String,
        header: String,
        metodo: String,
        valores: List<NameValuePair>?
    ) : super("") {
        valores_l = valores
        this.operacion = operacion
        this.header = header
        this.accion = accion
        this.metodo = metodo
    }

    /**
     * Must be called before execution to have any effect, because onPreExecute reads show only
     * once.
     */
    fun showLoader(show: Boolean) {
        this.show = show
    }

    /**
     * Replaces whichever delegate a constructor chose. Call it before the task completes.
     */
    fun setFragment(f: Fragment?) {
        delegate = WeakReference(f as MDelegate?)
    }

    override fun onPreExecute() {
        safeCall {
            // Fallback for the context-free constructor, so later steps have a context.
            if (contexto == null) {
                contexto =
                    WeakReference(AppMelsavo.getInstance())
            }
            if (show && contexto != null) {
                contexto?.get()?.let {context ->
                    val tarea = this@MTarea
                    val dialog = Dialog(
                        context,
                        R.style.FullHeightDialog
                    )
                    // Layout, animation and show all run 100 ms later on the main thread. A quick
                    // request therefore never flashes the spinner.
                    Handler(Looper.getMainLooper()).postDelayed({
                        dialog.setContentView(R.layout.custom_progressbar)
                        val image = dialog.findViewById<ImageView>(R.id.image)
                        val rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_image)
                        image.startAnimation(rotation)

                        // A Dialog needs a live Activity window. An application context fails this
                        // check, so no spinner appears for context-free tasks.
                        val activity = context as? Activity
                        if (activity != null &&
                            !activity.isFinishing &&
                            !activity.isDestroyed &&
                            !tarea.isCompleted
                        ) {
                            safeCall { dialog.show() }
                        }
                    }, 100)
                    tarea.dialog = dialog
                }
            }
        }
    }

    override fun doInBackground(vararg params: Void?): ConnectionResponse? {
        var c: ConnectionResponse? = null
        // Crashlytics breadcrumbs record the request inputs before the call, so a later crash
        // report shows what was being sent.
        if (valores_l != null) {
            FirebaseCrashlytics.getInstance().log("Accion: $accion - header: $header - valores: ${this.valores_l}")
        } else if (valores != null && !valores.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("Accion: $accion - header: $header - valores: $valores")
        } else if (file != null) {
            FirebaseCrashlytics.getInstance().log("Accion: $accion - header: $header - valores: $file")
        }
        FirebaseCrashlytics.getInstance().log("ACCION: $accion")
        // The same method-to-Connector mapping is repeated in callAutoLogin for the replay, so a
        // change here must be mirrored there.
        if (metodo == Keys.POST) {
            c = Connector.call_post(accion, header, valores_l)
        } else if (metodo == Keys.PUT) {
            c = Connector.call_put(accion, header, valores_l)
        } else if (metodo == Keys.DELETE) {
            c = Connector.call_delete(accion, header, valores_l)
        } else if (metodo == Keys.FILE) {
            c = Connector.call_file(accion, header, file)
        } else {
            if (header == "") {
                c = if (isSafeCall) {
                    Connector.call_get_unsafe_secure(accion)
                } else {
                    Connector.call_get_unsafe(accion)
                }
            } else {
                c = Connector.call_get(accion, valores, header)
            }
        }
        try {
            // GENERIC_URL replies are returned as they are, with no challenge or session handling.
            if (operacion != Keys.GENERIC_URL) {
                if (c!!.code == 403) {
                    val htmlPage = c!!.cadena
                    // A 403 whose body contains the marker text is treated as a challenge page.
                    // After 100 ms the page is opened in WebViewActivity, using a fixed host
                    // followed by accion.
                    if (htmlPage.indexOf("Cloudflare") != -1) {
                        val context = contexto!!.get()
                        if (context != null) {
                            //abrir la web view
                            Handler(Looper.getMainLooper()).postDelayed({
                                val intent =
                                    Intent(context, WebViewActivity::class.java)
                                intent.putExtra("html", "https://www.app-host.example/$accion")
                                if (context !is Activity) {
                                    // Starting an Activity from a non-Activity context requires a
                                    // new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                context.startActivity(intent)
                            }, 100)
                        }
                        // Rewrites the reply so processResult reports an error with code -1000 and
                        // an empty message instead of parsing the HTML.
                        c!!.code = -1000
                        c!!.cadena = ""
                    }
                } else {
                    safeCall {
                        // The status value is read as a string and parsed again as JSON. For
                        // example, {"status":"{\"errorCode\":-220}"} gives err = -220.
                        val json = JSONObject(c!!.cadena)
                        val st = json.getString("status")
                        val j = JSONObject(st)
                        val err = j.getInt("errorCode")
                        // -220 triggers a blocking re-login on this background thread. The reply
                        // from repeating the original request then replaces c.
                        if (err == -220) {
                            contexto?.get()?.let {
                                c = callAutoLogin(it)!!
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException (e)
        }
        return c
    }

    /**
     * Runs on the main thread. It closes the spinner, then hands the processed result to the
     * delegate.
     */
    override fun onPostExecute(c: ConnectionResponse?) {
        safeCall {
            FirebaseCrashlytics.getInstance().log("Accion: $accion - Resultado: ${c?.code} ${c?.cadena}")
        }
        safeCall {
            if (show)  {
                // Posted with the same 100 ms delay as the show in onPreExecute, so it is queued
                // after that show when both are pending.
                Handler(Looper.getMainLooper()).postDelayed({ safeCall {  closeDialog() } }, 100)
            }
        }
        // Set before the delegate callback so the pending show in onPreExecute sees that the task
        // is done.
        isCompleted = true
        // With no delegate at all, processResult still runs for its side effects: the session
        // handling and any error popups.
        if (delegate == null) {
            processResult(c)
        } else if (delegate!!.get() != null) {
            delegate!!.get()!!.result(processResult(c))
        }
    }

    internal fun closeDialog() {
        if (this.dialog != null) {
            this.dialog!!.dismiss()
        }
    }

    /**
     * Builds the Mresponse. A non-200 code becomes an error carrying that code, with the body as
     * its message. A 200 is either passed through raw (GENERIC_URL) or split using the nested
     * status JSON. Any exception, including a null reply, gives errorCode 999999.
     */
    private fun processResult(c: ConnectionResponse?): Mresponse {
        val resul: MutableMap<String, Any> = HashMap()
        val response = Mresponse()
        try {
            if (c!!.code != 200) {
                response.error = true
                response.errorCode = c.code
                response.complemento = complemento
                response.errorMessage = c.cadena
                response.operation = operacion
                // 503 opens ServidorActivity, in a new task if the context is not an Activity.
                if (response.errorCode == 503) {
                    val context = contexto!!.get()
                    if (context != null) {
                        val intent = Intent(context, ServidorActivity::class.java)
                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    }
                }
            } else {
                val result = c.cadena
                var errorCode = 0
                var errorMessage: String
                // Raw-body path: the body goes into service and result stays an empty map.
                if (operacion == Keys.GENERIC_URL) {
                    response.operation = operacion
                    response.service = result
                    response.setIdentificador(identificador)
                    response.complemento = complemento
                    response.result = resul
                } else {
                    val json = JSONObject(result)
                    val st = json.getString("status")
                    val j = JSONObject(st)
                    errorCode = j.getInt("errorCode")
                    errorMessage = j.getString("errorMessage")
                    response.errorCode = errorCode
                    response.errorMessage = errorMessage
                    response.complemento = complemento
                    // result["result"] holds the full JSON on success (errorCode 0), and also for
                    // errors -104 and -105. Any other error leaves the map empty.
                    if (errorCode != 0) {
                        response.error = true
                        if (errorCode == -104 || errorCode == -105) {
                            resul["result"] = json.toString()
                        }
                    } else {
                        resul["result"] = json.toString()
                    }
                    response.operation = operacion
                    response.result = resul
                    // Reached only when no delegate was ever set. It clears the session and calls
                    // cierreSesion on the main activity, if one is registered.
                    if (delegate == null) {
                        AppMelsavo.getInstance().clearSession()
                        if (AppMelsavo.getInstance().mainDelegate != null) {
                            val delegate: MainActivity =
                                AppMelsavo.getInstance().mainDelegate as MainActivity
                            delegate.cierreSesion()
                        }
                    }

                    // Runs for every parsed status, including 0. Only the codes listed in
                    // checkErrorCode open a popup.
                    checkErrorCode(response.errorCode, response.errorMessage)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e("parsejson", "Ex: $e")
            response.error = true
            // Marks a parse or transport failure that is separate from the server's own codes.
            response.errorCode = 999999
            response.operation = operacion
            response.errorMessage = "Error al recibir del servidor: $c"
        }
        return response
    }

    //Para estos errorCode se muestra el pop up de error que hace logout
    fun checkErrorCode(err: Int, mensaje: String?): Boolean {
        // The codes -104, -105, -106, -107, -103, -113 and -15 open the logout popup. The method
        // returns true in every case.
        when (err) {
            -104, -105,-106,-107,-103,-113,-15   -> {
                showPopUpLogout(err, mensaje)
            }
        }

        return true

    }
    fun showPopUpLogout(err: Int, mensaje: String?) {
        // -113 and -15 are also stored on the application as blockedError before the popup opens.
        if (err == -113) {
            AppMelsavo.getInstance().blockedError = err
        }
        if (err == -15) {
            AppMelsavo.getInstance().blockedError = err
        }
        // With no live context, blockedError is still set but nothing is shown.
        val ctxt = contexto!!.get() ?: return
        val dialog = Dialog(ctxt, R.style.Theme_blanco)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup_creditos_informativo)
        dialog.setCancelable(true)
        val titulo = dialog.findViewById<TextView>(R.id.titulo)
        titulo.text = "Amistapp"
        val texto2 = dialog.findViewById<TextView>(R.id.texto)
        texto2.text = mensaje
        val condiciones = dialog.findViewById<TextView>(R.id.condiciones)
        condiciones.visibility = View.GONE
        val cerrar = dialog.findViewById<Button>(R.id.aceptar)
        // Accepting the popup closes it and starts the unexpected-logout call. The push
        // registration token is included when one is available. Errors are only logged.
        cerrar.setOnClickListener {
            try {

                dialog.dismiss()

                val postParameters: MutableMap<String, Any> = HashMap()

                val token = AppMelsavo.getInstance().getRegistrationId(ctxt)
                if (token != null) {
                    postParameters["token"] = token
                }
                MRoute.call_logout_unexpected(postParameters)

            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("Error: $e")
            }
        }
        dialog.show()
    }

    /**
     * Logs in again on the calling thread, then repeats this task's request with a new header.
     * With a stored tokenFB it registers using an encrypted credential. Otherwise it posts the
     * stored user, password, version and timestamp, encrypted with AESUtils. It returns the login
     * reply when login fails, the replayed reply when it succeeds, or null on exception.
     */
    internal fun callAutoLogin(ctx: Context): ConnectionResponse? {
        var cr: ConnectionResponse? = null
        try {
            val tokenFb = AppMelsavo.getInstance().tokenFB
            // The credential map supplies the AES tag, the nonce and the encrypted credentials,
            // which are appended to the register path.
            if (!tokenFb.isEmpty()) {
                //creo la credencial
                val cifrado = Utiles.getCredential(true)
                val postParameters: MutableList<NameValuePair?> =
                    ArrayList()
                postParameters.add(
                    BasicNameValuePair(
                        "token",
                        AppMelsavo.getInstance().tokenFB
                    )
                )
                postParameters.add(BasicNameValuePair("deviceId", Utiles.getDeviceId(ctx)))
                postParameters.add(BasicNameValuePair("tag", cifrado["arg_aes_auth_tag"] as String?))
                postParameters.add(BasicNameValuePair("nonce", cifrado["arg_aes_nonce"] as String?))
                cr = Connector.call_post(
                    Keys.accion_register_new_fb + cifrado["arg_credentials"] as String,
                    "",
                    postParameters
                )
            } else {
                // The login JSON is encrypted as a whole. The cipher text, tag and nonce travel as
                // separate form fields, along with the device id.
                val nameValuePairs = JSONObject()
                nameValuePairs.put("user", AppMelsavo.getInstance().userLogin)
                nameValuePairs.put("password", AppMelsavo.getInstance().passLogin)
                nameValuePairs.put("version", AppMelsavo.getInstance().versionCode)
                nameValuePairs.put("date", Utiles.getDate("yyyy-MM-dd HH:mm:ss"))
                val cifrado = AESUtils.encrypt(nameValuePairs.toString())
                val postParameters: MutableList<NameValuePair> =
                    ArrayList()
                postParameters.add(BasicNameValuePair("credential", cifrado["CIPHER_TEXT"]))
                postParameters.add(BasicNameValuePair("deviceId", Utiles.getDeviceId(ctx)))
                postParameters.add(BasicNameValuePair("tag", cifrado["AUTH_TAG"]))
                postParameters.add(BasicNameValuePair("nonce", cifrado["NONCE"]))
                valores_login = postParameters
                cr = Connector.call_postOff(Keys.accion_login_user, valores_login, "")
            }
            if (cr!!.code == 200) {
                //Tengo en result todos los datos
                //Proceso el result
                val context = contexto!!.get()
                // GestorRegistro processes the login body. A missing context, or errors in the
                // result, skip the replay and return the login reply as it is.
                val mensajes =
                    context?.let { GestorRegistro.procesar(it, cr!!.cadena, true) }
                if (mensajes != null && !mensajes.hasError()) {
                    //proceso todo
                    var url = accion
                    // The header is looked up by path only. For example, "users/list?page=2"
                    // becomes "users/list" for MRoute.getHeader.
                    if (accion.indexOf("?") != -1) {
                        url = accion.substring(0, accion.indexOf("?"))
                    }
                    // Overwrites the task's header field, so the replay uses the fresh value.
                    header = MRoute.getHeader(url)
                    if (this.metodo == Keys.POST) {
                        cr =
                            Connector.call_post(accion, header, this.valores_l)
                    } else if (this.metodo == Keys.PUT) {
                        cr = Connector.call_put(accion, header, this.valores_l)
                    } else if (this.metodo == Keys.DELETE) {
                        cr = Connector.call_delete(accion, header, this.valores_l)
                    } else if (this.metodo == Keys.FILE) {
                        cr = Connector.call_file(accion, header, file)
                    } else {
                        // An empty header after re-login makes the replay use call_get_unsafe.
                        if (header == "") {
                            cr = Connector.call_get_unsafe(accion)
                        } else {
                            cr = Connector.call_get(accion, valores, header)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            try {
                FirebaseCrashlytics.getInstance().recordException ( e)
                Log.e("resultado parsejson", "Ex: $e")
            } catch (e1: Exception) {
                FirebaseCrashlytics.getInstance().recordException (e1)
                Log.e("resultado parsejson", "Ex: $e1")
            }
        }
        return cr
    }


}
