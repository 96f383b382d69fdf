/*
 * Start of TrabajoDeSubida in its host. Robolectric plays Android and the WorkManager stand-in
 * builds the worker: the start makes a file (or takes -Darchivo), opens the rider's session,
 * encrypts the token with LlavesDelAlmacen's key and runs doWork once against -Dapi's upload
 * endpoint. Not part of the default test run: see the README.
 */
package arranque

import almacenandroid.ProveedorAlmacenAndroid
import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AlmacenDeRespuestas
import unnamed.LlavesDelAlmacen
import ve.dizzy.dizzy_riders.subidas.TrabajoDeSubida

@RunWith(RobolectricTestRunner::class)
class ArranqueSubida {
    @Test
    fun subir() {
        val app = RuntimeEnvironment.getApplication()
        val api = System.getProperty("api") ?: "http://127.0.0.1:8090"
        val rider = System.getProperty("rider") ?: "7"
        val archivo = System.getProperty("archivo")?.let(::File)
            ?: File.createTempFile("entrega", ".txt").apply { writeText("foto de la entrega") }
        ProveedorAlmacenAndroid.instalar()
        app.getSharedPreferences("dizzy_subidas_sesiones", Context.MODE_PRIVATE).edit().putBoolean(rider, true).commit()
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        cifra.init(Cipher.ENCRYPT_MODE, LlavesDelAlmacen().llaveAes(), GCMParameterSpec(128, iv))
        val token = Base64.getEncoder().encodeToString(iv + cifra.doFinal((System.getProperty("token") ?: "token-del-rider").toByteArray()))
        val datos = Data(mapOf(
            "clave" to "entrega-1", "url" to "$api/subidas", "archivo" to archivo.path, "campoArchivo" to "foto",
            "campos" to "{\"pedido\":\"42\"}", "riderId" to rider.toLong(), "token" to token,
        ))
        val resultado = runBlocking { TrabajoDeSubida(app, WorkerParameters(datos, 0)).doWork() }
        println("Resultado: ${resultado.javaClass.simpleName}")
        println("Respuesta guardada: ${AlmacenDeRespuestas(app).leer("entrega-1")}")
    }
}
