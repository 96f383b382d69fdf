package ve.dizzy.dizzy_riders.subidas

import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import unnamed.SubidaPendiente

private val http = OkHttpClient()

/**
 * POST multipart/form-data a enviada.url: cada campo y el archivo bajo campoArchivo, con el token
 * como Bearer. Da el código HTTP y el cuerpo, o null si no llegó respuesta.
 */
fun subirMultipart(enviada: SubidaPendiente, archivo: File, token: String): Pair<Int, String>? {
    val cuerpo = MultipartBody.Builder().setType(MultipartBody.FORM)
    for ((campo, valor) in enviada.campos) cuerpo.addFormDataPart(campo, valor)
    cuerpo.addFormDataPart(
        enviada.campoArchivo,
        archivo.name,
        archivo.asRequestBody("application/octet-stream".toMediaType()),
    )
    val peticion = Request.Builder()
        .url(enviada.url)
        .header("Authorization", "Bearer $token")
        .post(cuerpo.build())
        .build()
    return try {
        http.newCall(peticion).execute().use { it.code to it.body.string() }
    } catch (e: IOException) {
        null
    }
}
