/*
 * Uploads one file per job as a multipart request and records the outcome for listeners. doWork
 * rebuilds the pending upload from input data and hands it to subir. subir checks the rider's
 * session, decrypts the token, sends the file and sorts the HTTP reply into final, retry or local
 * failure. finalizar and falloLocal write their result to SharedPreferences synchronously before
 * they notify every callback in oyentes with a map.
 */
package ve.dizzy.dizzy_riders.subidas

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.security.GeneralSecurityException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import unnamed.AlmacenDeRespuestas
import unnamed.LlavesDelAlmacen
import unnamed.SubidaPendiente

/**
 * Worker que sube UN archivo por multipart.
 *
 * Es final un 2xx con cuerpo JSON-objeto, o un 4xx que no sea 408 ni 429: se guarda la respuesta
 * (con el token tapado y recortada) y se avisa a los oyentes. Lo demás (sin respuesta, 408, 429,
 * 5xx, 2xx sin JSON-objeto) se reintenta hasta 20 intentos y luego deja constancia.
 * Sesión cerrada o token ilegible son fallo local.
 */
class TrabajoDeSubida(
    contexto: Context,
    parametros: WorkerParameters,
) : CoroutineWorker(contexto, parametros) {

    companion object {
        /**
         * Callbacks run synchronously on the worker's thread; the copy-on-write set lets callers
         * add or remove callbacks while a notification loop is running.
         */
        val oyentes = CopyOnWriteArraySet<(Map<String, Any>) -> Unit>()

        val proveedorDeLlaves: () -> LlavesDelAlmacen = { LlavesDelAlmacen() }

        val relojStamp: () -> Long = { System.currentTimeMillis() }

        private const val PREFS = "dizzy_subidas"
        private const val PREFS_SESIONES = "dizzy_subidas_sesiones"
        private const val TOPE_INTENTOS = 20

        /** Recorta a 4096 bytes UTF-8 sin partir un carácter multibyte. */
        private fun recortar(texto: String): String {
            val bytes = texto.toByteArray(Charsets.UTF_8)
            if (bytes.size <= 4096) return texto
            var fin = 4096
            // Backs up while bytes[fin] is a UTF-8 continuation byte (10xxxxxx), so the cut falls
            // before a lead byte. Example: 4095 ASCII bytes followed by a 3-byte character:
            // bytes[4096] is a continuation byte, so fin becomes 4095 and 4095 bytes are kept.
            while (fin > 0 && (bytes[fin].toInt() and 0xC0) == 0x80) fin--
            return String(bytes, 0, fin, Charsets.UTF_8)
        }
    }

    override suspend fun doWork(): Result {
        // Missing or malformed JSON leaves campos null, which makes the job fail without a retry.
        val campos = inputData.getString("campos")
            ?.let {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    null
                }
            }
        val clave = inputData.getString("clave")
        val url = inputData.getString("url")
        val archivo = inputData.getString("archivo")
        val campoArchivo = inputData.getString("campoArchivo")
        val trabajo =
            if (campos != null && clave != null && url != null && archivo != null
                && campoArchivo != null
            ) {
                SubidaPendiente(
                    clave = clave,
                    url = url,
                    campos = campos.keys().asSequence()
                        .associateWith { key -> campos.optString(key) },
                    ruta = archivo,
                    campoArchivo = campoArchivo,
                    rider = inputData.getLong("riderId", 0L),
                )
            } else null
        if (trabajo == null) return Result.failure()
        return try {
            subir(trabajo)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation of the work is not recorded as a local failure.
            throw e
        } catch (e: Exception) {
            Log.w("TrabajoDeSubida", "fallo local (${e.javaClass.simpleName})")
            falloLocal(trabajo.clave)
        }
    }

    /** Marca la subida como fallida en este dispositivo y avisa a los oyentes. */
    fun falloLocal(clave: String): Result {
        // commit() writes synchronously, so the "fallo:" record exists before the listeners are
        // called.
        applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("fallo:$clave", JSONObject().put("ms", System.currentTimeMillis()).toString())
            .remove("desde:$clave")
            .commit()
        for (oyente in oyentes) {
            oyente(mapOf("clave" to clave, "estado" to "fallo_local"))
        }
        return Result.failure()
    }

    suspend fun subir(trabajo: SubidaPendiente): Result {
        // The session flag is keyed by the rider id as text. A missing flag counts as a closed
        // session.
        if (!applicationContext.getSharedPreferences(PREFS_SESIONES, Context.MODE_PRIVATE)
                .getBoolean(trabajo.rider.toString(), false)
        ) {
            Log.w("TrabajoDeSubida", "sesión cerrada")
            return falloLocal(trabajo.clave)
        }
        val tokenCifrado = inputData.getString("token")
        var token: String? = null
        if (tokenCifrado != null) {
            val llaves = proveedorDeLlaves()
            try {
                // IV de 12 bytes delante del texto cifrado con AES-GCM.
                val bytes = Base64.getDecoder().decode(tokenCifrado)
                // Twelve bytes or fewer cannot hold an IV plus ciphertext, so token stays null.
                // Example: 40 decoded bytes give a 12-byte IV and 28 bytes of ciphertext. With the
                // 128-bit tag removed, that leaves 12 bytes of plaintext.
                if (bytes.size > 12) {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, llaves.llaveAes(), GCMParameterSpec(128, bytes, 0, 12))
                    token = String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
                }
            } catch (e: GeneralSecurityException) {
                // Token ilegible: se trata como ausente.
            } catch (e: IllegalArgumentException) {
                // Base64 inválido: se trata como ausente.
            }
        }
        if (token.isNullOrEmpty()) {
            Log.w("TrabajoDeSubida", "token ilegible")
            return falloLocal(trabajo.clave)
        }
        val archivo = File(trabajo.ruta)
        if (!archivo.exists()) {
            // A missing file cannot succeed on a later attempt, so it is recorded as a final 422
            // with no retry.
            return finalizar(422, trabajo.clave, "{\"error\":\"archivo_perdido\"}")
        }
        // The send time is an ISO-8601 UTC instant with at most millisecond precision, taken from
        // relojStamp. It is added as the extra field enviada_at.
        val enviadaAt = Instant.ofEpochMilli(relojStamp()).truncatedTo(ChronoUnit.MILLIS).toString()
        val enviada = SubidaPendiente(
            trabajo.clave,
            trabajo.url,
            trabajo.campos + ("enviada_at" to enviadaAt),
            trabajo.ruta,
            trabajo.campoArchivo,
            trabajo.rider,
        )
        val respuesta = withContext(Dispatchers.IO) { subirMultipart(enviada, archivo, token) }
        if (respuesta != null) {
            val (http, cuerpoCrudo) = respuesta
            val esFinal = if (http in 200..299) {
                try {
                    val tokener = JSONTokener(cuerpoCrudo)
                    // The body must be exactly one JSON object with only whitespace after it.
                    // "{}" and "{}\n" are final, while "[1]" or "{} x" lead to a retry.
                    tokener.nextValue() is JSONObject && tokener.nextClean() == '\u0000'
                } catch (e: JSONException) {
                    false
                }
            } else {
                // Final only for 4xx other than 408 and 429. Example: 404 is final, while 302, 429
                // and 503 go to a retry.
                !(http == 408 || http == 429 || http < 400 || http >= 500)
            }
            if (esFinal) {
                var cuerpo = cuerpoCrudo
                if (token.isNotEmpty()) {
                    // The token is masked before trimming, so a cut cannot leave part of it in the
                    // stored body.
                    cuerpo = cuerpo.replace(token, "[token]")
                }
                return finalizar(http, trabajo.clave, recortar(cuerpo))
            }
        }
        // runAttemptCount starts at 0, so the 20th attempt (count 19) records a final result with
        // http 0 and an empty body instead of retrying.
        if (runAttemptCount + 1 >= TOPE_INTENTOS) {
            Log.w("TrabajoDeSubida", "sin respuesta tras 20 intentos")
            return finalizar(0, trabajo.clave, "")
        }
        return Result.retry()
    }

    /** Guarda la respuesta final, limpia las vencidas y avisa a los oyentes. */
    fun finalizar(http: Int, clave: String, cuerpo: String): Result {
        val almacen = AlmacenDeRespuestas(applicationContext)
        val prefs = almacen.prefs
        val registro = JSONObject().put("http", http)
            .put("cuerpo", recortar(cuerpo))
            .put("ms", almacen.reloj())
        val editor = prefs.edit().putString(clave, registro.toString())
        // Se borran las entradas vencidas o que no son un registro JSON, salvo la recién guardada.
        val sobrantes = prefs.all.mapNotNull { (key, value) ->
            val ms = (value as? String)
                ?.let {
                    try {
                        JSONObject(it)
                    } catch (e: JSONException) {
                        null
                    }
                }
                ?.optLong("ms")
            // Keeps entries whose value parses as a JSON object and whose ms is not vencida. Every
            // other entry is listed for removal.
            if (ms != null && !almacen.vencida(ms)) null else key
        }.filter { it != clave }
        for (sobrante in sobrantes) {
            editor.remove(sobrante)
        }
        editor.commit()
        // Runs as a second commit after the record is saved.
        prefs.edit().remove("desde:$clave").commit()
        val guardada = almacen.leer(clave)
        val aviso = mapOf(
            "clave" to clave,
            "estado" to "final",
            "http" to http,
            "cuerpo" to (guardada?.cuerpo ?: cuerpo),
        )
        for (oyente in oyentes) {
            oyente(aviso)
        }
        return Result.success()
    }
}
