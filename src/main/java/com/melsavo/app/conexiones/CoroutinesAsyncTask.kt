package com.melsavo.app.conexiones

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask-like base on coroutines: execute() runs onPreExecute on the main thread (at once when
 * called from it), doInBackground on Dispatchers.IO, then onPostExecute on the main thread. A task
 * runs only once.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {

    private var status = Constant.Status.PENDING

    abstract fun doInBackground(vararg params: Params): Result

    open fun onPreExecute() {}

    open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params) {
        // A second execute throws IllegalStateException, even after the first run finished.
        check(status == Constant.Status.PENDING) { "Cannot execute task $taskName: status is $status" }
        status = Constant.Status.RUNNING
        // Main.immediate runs onPreExecute inline when called on the main thread. GlobalScope ties
        // the task to no lifecycle.
        GlobalScope.launch(Dispatchers.Main.immediate + CoroutineName(taskName)) {
            onPreExecute()
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            // If doInBackground throws, neither this line nor onPostExecute runs.
            status = Constant.Status.FINISHED
            onPostExecute(result)
        }
    }
}
