/*
 * Gives any Context a coroutine scope that is bound to its lifecycle when it has one.
 */
package com.melsavo.app.utiles

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

fun Context.getLifecycleScope(): CoroutineScope {
    // Other contexts get GlobalScope, whose jobs are not cancelled with them.
    return if (this is LifecycleOwner)
        this.lifecycleScope
    else
        GlobalScope
}
