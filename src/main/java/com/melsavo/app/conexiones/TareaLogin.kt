/*
 * Sends a login request on a background coroutine task and turns the server reply into an
 * Mresponse that is handed to a LoginDelegate. The init block builds the form fields from the
 * credential, the optional token, the language, the device id, the tag and the nonce. onPreExecute
 * may show a rotating progress dialog, and doInBackground posts the fields to the login action.
 * onPostExecute closes the dialog and then passes the result of processResult to the delegate. The
 * context passed in must implement LoginDelegate, because the init block casts it.
 */
package com.melsavo.app.conexiones

import android.app.Dialog
import android.content.Context
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melsavo.app.R
import com.melsavo.app.delegates.LoginDelegate
import com.melsavo.app.gestores.Mresponse
import com.melsavo.app.utiles.BasicNameValuePair
import com.melsavo.app.utiles.Keys
import com.melsavo.app.utiles.NameValuePair
import com.melsavo.app.utiles.Utiles
import com.melsavo.app.vistas.inicio.AppMelsavo

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class TareaLogin(context: Context?, credential: String?, authTag: String?, nonce: String?,
                 _mostrar_spinner: Boolean, token: String) : CoroutinesAsyncTask<Void?, Void?, ConnectionResponse?>("") {
    private val contexto: Context?
    private val valores: MutableList<NameValuePair>
    /**
     * Taken from the context cast in init; onPostExecute dereferences it with !!, so it must not
     * be cleared before the task finishes.
     */
    var delegate: LoginDelegate?
    private var dialog: Dialog? = null
    private var mostrar_spinner = false
    override fun onPreExecute() {
        if (mostrar_spinner) {
            // A spinner requires a non-null context, because contexto is forced with !! here.
            dialog = Dialog(contexto!!, R.style.FullHeightDialog)
            dialog!!.setContentView(R.layout.custom_progressbar)
            val logo = dialog!!.findViewById<ImageView>(R.id.image)
            logo.startAnimation(
                AnimationUtils.loadAnimation(contexto, R.anim.rotate_image)
            )
            dialog!!.show()
        }
    }

    override fun doInBackground(vararg params: Void?): ConnectionResponse {
        return Connector.call_postOff(
            Keys.accion_login_user,
            valores, ""
        )
    }

    override fun onPostExecute(result: ConnectionResponse?) {
        // Failures while closing the dialog are swallowed so that the delegate is still called.
        try {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        } catch (ie: Exception) {
        }
        delegate!!.resultLogin(processResult(result))
    }

    /**
     * Maps every outcome to an Mresponse. A null response gives errorCode 999998 with an empty
     * message. Any HTTP code other than 200 becomes the errorCode, and the message is the raw
     * body, except for 403, which gets a fixed address built from the login action. For a 200
     * response, the "status" field is read as text and parsed again as an object. An errorCode of
     * 0 counts as success and stores the whole body under "result". Any exception gives 999999
     * with the raw body as the message.
     */
    fun processResult(c: ConnectionResponse?): Mresponse {
        val result: JSONObject
        val status: JSONObject
        val result_mobis: MutableMap<String, Any?> = HashMap()
        var dato: String
        val response = Mresponse()
        try {
            if (c == null) {
                response.isError = true
                response.errorCode=999998
                response.errorMessage=""
            } else {
                if (c.code != 200) {
                    response.isError = true
                    response.errorCode=(c.code)

                    if (c.code == 403) {
                        response.errorMessage=("https://www.app.example/" + Keys.accion_login_user)
                    } else {
                        response.errorMessage=(c.cadena)
                    }
                } else {
                    result = JSONObject(c.cadena)
                    dato = result.getString("status")
                    status = JSONObject(dato)
                    response.errorCode=(status.getInt("errorCode"))
                    response.errorMessage=(status.getString("errorMessage"))
                    if (response.errorCode !=0) {
                        response.isError = true
                    } else {
                        dato = result.toString()
                        result_mobis["result"] = dato
                    }
                    // Set on both branches, so a server-side error still carries an empty map
                    // rather than null.
                    response.result=(result_mobis)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            com.melsavo.app.utiles.Log.e("parsejson", "Ex: $e")
            response.isError = true
            response.errorCode=(999999)
            response.errorMessage=(c!!.cadena)
        }
        return response
    }

    init {
        contexto = context

        // Throws if the context is non-null but does not implement LoginDelegate.
        delegate = context as LoginDelegate?
        valores = ArrayList<NameValuePair>()
        var idioma = Utiles.getLang()
        valores.add(BasicNameValuePair("credential", credential))
        // The token field is only sent when the token is non-empty, and only then is pushEnviado
        // recorded.
        if (!token.isEmpty()) {
            valores.add(BasicNameValuePair("token", token))
            AppMelsavo.getInstance().pushEnviado()
        }
        valores.add(BasicNameValuePair("lang", idioma))
        valores.add(BasicNameValuePair("deviceId", Utiles.getDeviceId(context)))
        valores.add(BasicNameValuePair("tag", authTag))
        valores.add(BasicNameValuePair("nonce", nonce))
        mostrar_spinner = _mostrar_spinner
    }
}
