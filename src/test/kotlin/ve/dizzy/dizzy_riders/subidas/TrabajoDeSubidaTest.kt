/*
 * Runs TrabajoDeSubida under Robolectric and checks its result, the response it stores in
 * AlmacenDeRespuestas and the notices it sends to its listeners. Each test builds the worker with
 * hand-made WorkerParameters and runs doWork directly, since no scheduler retries it. The
 * constructor installs the in-memory key provider before any token is encrypted, and opens the
 * session of rider 5 that every upload claims. The listener list on TrabajoDeSubida is shared, so
 * each test adds its own listener and removes it afterwards.
 */
package ve.dizzy.dizzy_riders.subidas

import almacenandroid.ProveedorAlmacenAndroid
import android.app.Application
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import back.BackDizzy
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AlmacenDeRespuestas
import unnamed.LlavesDelAlmacen

@RunWith(RobolectricTestRunner::class)
class TrabajoDeSubidaTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * "imagen" is 6 ASCII bytes, the size the successful upload test expects the back end to
     * report.
     */
    private val archivo = File.createTempFile("foto", ".jpg").apply { writeText("imagen") }
    private val almacen = AlmacenDeRespuestas(app)
    private val avisos = mutableListOf<Map<String, Any>>()
    private val oyente: (Map<String, Any>) -> Unit = { avisos.add(it) }

    /**
     * The provider must be registered before cifrar asks LlavesDelAlmacen for its key, and the "5"
     * entry must match the riderId 5L passed in subir.
     */
    init {
        ProveedorAlmacenAndroid.instalar()
        app.getSharedPreferences("dizzy_subidas_sesiones", Context.MODE_PRIVATE).edit().putBoolean("5", true).commit()
        TrabajoDeSubida.oyentes.add(oyente)
    }

    /**
     * oyentes belongs to TrabajoDeSubida, not to this instance, so a listener left there would
     * keep collecting notices from later tests.
     */
    @After
    fun limpiar() {
        TrabajoDeSubida.oyentes.remove(oyente)
        archivo.delete()
    }

    /**
     * Builds the stored token format: a random 12-byte IV followed by the ciphertext and its
     * 128-bit GCM tag, all in Base64.
     */
    private fun cifrar(token: String): String {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, LlavesDelAlmacen().llaveAes(), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(token.toByteArray()))
    }

    /**
     * riderId is a Long because Data.getLong reads only numbers, and intento becomes
     * runAttemptCount.
     */
    private fun subir(url: String, intento: Int = 0, token: String? = cifrar("secreto-123"), ruta: String = archivo.path): Result {
        val datos = mapOf(
            "clave" to "k1", "url" to url, "archivo" to ruta, "campoArchivo" to "foto",
            "campos" to "{\"pedido\":\"12\"}", "riderId" to 5L, "token" to token,
        )
        // doWork is a suspend function, so runBlocking waits for it to finish.
        return runBlocking { TrabajoDeSubida(app, WorkerParameters(Data(datos), intento)).doWork() }
    }

    @Test
    fun subeElArchivoAlBackYGuardaSuRespuestaSinElToken() {
        // Port 0 lets the system pick a free port, and url() then reports it.
        val back = BackDizzy().apply { iniciar(0) }
        try {
            assertTrue(subir(back.url() + "/subidas") is Result.Success)
        } finally {
            back.cerrar()
        }
        val guardada = almacen.leer("k1")!!
        assertEquals(200, guardada.http)
        val cuerpo = JSONObject(guardada.cuerpo)
        // The back end echoes the token, so "[token]" shows that the stored body has it replaced.
        assertEquals("[token]", cuerpo.getString("token"))
        assertEquals("12", cuerpo.getJSONObject("subida").getString("pedido"))
        assertTrue(cuerpo.getJSONObject("subida").has("enviada_at"))
        assertEquals(6, cuerpo.getJSONObject("archivo").getInt("bytes"))
        assertEquals("final", avisos.single()["estado"])
    }

    @Test
    fun reintentaSinRespuestaO408O429O5xxYTerminaConLos4xxYAlIntento20() {
        val servidor = MockWebServer().apply { start() }
        val url = servidor.url("/subidas").toString()
        fun con(codigo: Int, cuerpo: String = "{}", intento: Int = 0): Result {
            servidor.enqueue(MockResponse.Builder().code(codigo).body(cuerpo).build())
            return subir(url, intento)
        }
        assertTrue(con(503) is Result.Retry)
        // OkHttp repite un 408 una vez por su cuenta.
        servidor.enqueue(MockResponse.Builder().code(408).build())
        assertTrue(con(408) is Result.Retry)
        assertTrue(con(429) is Result.Retry)
        // A 200 whose body is a JSON array rather than an object is still expected to retry.
        assertTrue(con(200, "[1]") is Result.Retry)
        assertTrue(con(200, "{}\n") is Result.Success)
        assertEquals(200, almacen.leer("k1")!!.http)
        // With intento 19 this is the twentieth run, so a 503 is expected to end with Success and
        // stored http 0.
        assertTrue(con(503, intento = 19) is Result.Success)
        assertEquals(0, almacen.leer("k1")!!.http)
        assertTrue(con(404, "{\"error\":\"no\"}") is Result.Success)
        assertEquals(404, almacen.leer("k1")!!.http)
        // Nothing answers once the server is closed, nor on port 1, and a request with no response
        // is expected to retry.
        servidor.close()
        assertTrue(subir("http://localhost:1/subidas") is Result.Retry)
    }

    @Test
    fun unArchivoPerdidoEsUn422Final() {
        // The path does not exist, so the 422 is expected before any request; port 1 is never
        // reached.
        assertTrue(subir("http://localhost:1/subidas", ruta = archivo.path + ".no") is Result.Success)
        assertEquals(422, almacen.leer("k1")!!.http)
    }

    @Test
    fun sesionCerradaOTokenIlegibleSonFalloLocal() {
        assertTrue(subir("http://localhost:1/subidas", token = "no-es-base64!") is Result.Failure)
        assertTrue(almacen.prefs.contains("fallo:k1"))
        // Replacing the last 4 Base64 characters changes bytes of the GCM tag, so decryption fails
        // its check.
        assertTrue(subir("http://localhost:1/subidas", token = cifrar("x").dropLast(4) + "AAAA") is Result.Failure)
        app.getSharedPreferences("dizzy_subidas_sesiones", Context.MODE_PRIVATE).edit().putBoolean("5", false).commit()
        assertTrue(subir("http://localhost:1/subidas") is Result.Failure)
        assertEquals(listOf("fallo_local"), avisos.map { it["estado"] }.distinct())
    }

    @Test
    fun lasRespuestasVencidasSeBorranYNoSeLeen() {
        // One millisecond past VIGENCIA_MS makes the entry expired.
        val vieja = almacen.reloj() - AlmacenDeRespuestas.VIGENCIA_MS - 1
        almacen.prefs.edit().putString("vieja", JSONObject().put("http", 200).put("cuerpo", "{}").put("ms", vieja).toString())
            .putString("basura", "no es json").commit()
        assertNull(almacen.leer("vieja"))
        // A run that stores "k1" is expected to also purge both the expired entry and the one that
        // is not JSON.
        subir("http://localhost:1/subidas", ruta = archivo.path + ".no")
        assertFalse(almacen.prefs.contains("vieja"))
        assertFalse(almacen.prefs.contains("basura"))
        assertEquals(422, almacen.leer("k1")!!.http)
    }
}
