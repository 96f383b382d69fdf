/*
 * Stand-in for androidx.work (WorkManager), which the registries here do not serve: only the
 * members that TrabajoDeSubida calls. WorkManager itself, the host that schedules and retries
 * workers, is not rebuilt; a caller builds the worker with its WorkerParameters and runs doWork.
 */
package androidx.work

import android.content.Context

/** Input of a job: the values given by key. */
class Data(private val valores: Map<String, Any?>) {
    fun getString(key: String): String? = valores[key] as? String

    fun getLong(key: String, defaultValue: Long): Long =
        (valores[key] as? Number)?.toLong() ?: defaultValue
}

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class ListenableWorker(context: Context, parametros: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData: Data = parametros.inputData
    val runAttemptCount: Int = parametros.runAttemptCount

    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

abstract class CoroutineWorker(context: Context, parametros: WorkerParameters) :
    ListenableWorker(context, parametros) {
    abstract suspend fun doWork(): Result
}
