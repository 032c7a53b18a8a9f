/*
 * Downloads a fixed set of density-specific GIF files into local storage when any of them is
 * missing. The URL list is built once, lazily, from the screen density. manageMobis checks whether
 * any file is absent and, if one is, launches a single IO coroutine that walks every URL in turn.
 * loadMobiFile skips files that already exist, so only the missing ones are fetched. Each file is
 * stored under the last path segment of its URL.
 */
package com.melsavo.app.managers

import android.content.Context

import com.melsavo.app.modelos.Mobi
import com.melsavo.app.utiles.Utiles
import com.melsavo.app.vistas.inicio.AppMelsavo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object MobiFileManager {

    /**
     * The list is built on first access, which needs AppMelsavo's instance to be ready; the
     * density is then fixed for the life of the process.
     */
    private val mobiUrls: List<String> by lazy {
        setUrlsMobis()
    }

    @JvmStatic
    fun manageMobis(context: Context) {
        if (isMobiFilesNotLoaded(context)) {
            // The coroutine is not tied to the caller's lifecycle. Per-file errors are caught
            // inside loadMobiFile, so one failed download does not stop the rest.
            GlobalScope.launch(Dispatchers.IO) {
                for (mobi_url in mobiUrls) {
                    loadMobiFile(mobi_url, context)
                }
            }
        }
    }


    /**
     * Stops at the first missing file; it returns false when every file exists.
     */
    private fun isMobiFilesNotLoaded(context: Context): Boolean {
        var notExists = false
        for (mobiUrl in mobiUrls) {
            val mobiUrlParts = Utiles.split(mobiUrl, "/")
            val fileName: String = mobiUrlParts.last()
            if (!Mobi.mobiFileExists(context, fileName)) {
                notExists = true
                break
            }
        }
        return notExists
    }

    private fun loadMobiFile(mobiUrl: String, context: Context) {
        try {
            val fileName = urlToFileName(mobiUrl)
            // Only download mobis that are not already stored locally
            if (!Mobi.mobiFileExists(context, fileName)) {
                val url = URL(mobiUrl)
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                // Connect and read timeouts are 180 seconds each.
                connection.connectTimeout = 180000
                connection.readTimeout = 180000
                connection.requestMethod = "GET"
                connection.connect()
                val mobiFile: File? = Mobi.getMobiFile(context, fileName)
                // With a non-200 status or no target file, nothing is written and the body is not
                // read.
                if (mobiFile != null && connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val output = FileOutputStream(mobiFile)
                    try {
                        val input: InputStream = connection.inputStream
                        val buffer = ByteArray(1024)
                        var byteCount = input.read(buffer)
                        // read returns -1 at the end of the stream, which ends the copy loop.
                        while (byteCount > 0) {
                            output.write(buffer, 0, byteCount)
                            byteCount = input.read(buffer)
                        }
                    } catch (e: IOException) {
                        output.close()
                        mobiFile.delete()
                        throw e
                    }
                    // A failed read or write closes and deletes the partial file before the
                    // error is rethrown, so it is downloaded again on a later pass.
                    output.close()
                }
            }
        } catch (e: MalformedURLException) {
            // Errors are only logged; the missing file is retried on the next manageMobis call.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }



    /**
     * esta funcion lee la url y nos devuelve el nombre del mobi.
     */
    private fun urlToFileName(mobiUrl: String): String {
        val mobiUrlParts = Utiles.split(mobiUrl, "/")
        return mobiUrlParts.last()
    }

    internal fun setUrlsMobis(): List<String> {

        val mobisList = mutableListOf<String>()
        val mobisBase = "https://static.example/images/mobis/"
        val densityName = Utiles.getDensityName(AppMelsavo.getInstance().applicationContext)
        val mobisDensity = "$mobisBase$densityName"
        // These 21 names each become one URL of the form base, density name, then /name.gif, so m4
        // ends in /<density>/m4.gif.
        val mobis = listOf("m1", "m4", "m5", "m7", "m8", "m9", "m10", "m11",
            "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m20", "m21", "m22", "m30", "m31", "m32")
        mobis.forEach {
            mobisList.add("$mobisDensity/$it.gif")
        }
        return mobisList
    }
}
