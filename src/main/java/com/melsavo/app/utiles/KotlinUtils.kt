/*
 * Helpers for error-level logging under a fixed tag, running a block while discarding any
 * Exception, and checking an Activity's connectivity.
 */
package com.melsavo.app.utiles

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

fun toLog(text:String){
    Log.e("TAG", text)
}


fun safeCall(call:()-> Unit){
    try {
        call.invoke()
    }catch (e:Exception){
        // exceptions are intentionally ignored
    }
}

fun Activity.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    val activeNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
    // A missing service, no active network or a disconnected one each yield false.
    return activeNetwork?.isConnected == true
}
