/*
 * Stand-in for the Dizzy back end, a server outside this project, built on OkHttp's
 * MockWebServer. On one port it serves:
 * - /socket: the WebSocket of the GPS channel. "unirse" registers the rider and is answered with
 *   "unido" (session open, and the last order pushed to that rider); "latido" is echoed; every
 *   other event is answered with "respuesta" to its ref, and "detener" ends the rider's session.
 * - POST /subidas: a multipart upload with a Bearer token, answered with JSON of what arrived.
 * - POST /empujar/{rider}/{evento}: pushes the JSON body as that event to the rider's sockets.
 * - GET /recibido: every frame and upload received, as a JSON array.
 * Start: main() with -Dpuerto=<port> (8090 if unset), listening on this machine only.
 */
package back

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class BackDizzy {
    val recibido = CopyOnWriteArrayList<String>()
    private val sockets = ConcurrentHashMap<Long, MutableSet<WebSocket>>()
    private val pedidos = ConcurrentHashMap<Long, JSONObject>()
    private val servidor = MockWebServer()

    init {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val partes = request.url.pathSegments
                return when {
                    partes == listOf("socket") ->
                        MockResponse.Builder().webSocketUpgrade(Conexion()).build()
                    request.method == "POST" && partes == listOf("subidas") -> subida(request)
                    request.method == "POST" && partes.size == 3 && partes[0] == "empujar" -> {
                        val rider = partes[1].toLong()
                        val datos = JSONObject(request.body?.utf8() ?: "{}")
                        if (partes[2] == "pedido") pedidos[rider] = datos
                        json(200, JSONObject().put("entregado", empujar(rider, partes[2], datos)))
                    }
                    partes == listOf("recibido") ->
                        MockResponse.Builder().body(JSONArray(recibido.map(::JSONObject)).toString()).build()
                    else -> json(404, JSONObject().put("error", "no_existe"))
                }
            }
        }
    }

    fun iniciar(puerto: Int) = servidor.start(InetAddress.getLoopbackAddress(), puerto)

    fun url(): String = servidor.url("/").toString().removeSuffix("/")

    fun cerrar() = servidor.close()

    /** Manda el evento a cada socket unido del rider; dice a cuántos llegó. */
    fun empujar(rider: Long, evento: String, datos: Any?): Int {
        val trama = JSONObject().put("canal", CANAL).put("evento", evento).put("datos", datos ?: JSONObject.NULL)
        return sockets[rider].orEmpty().count { it.send(trama.toString()) }
    }

    private fun subida(request: RecordedRequest): MockResponse {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ").orEmpty()
        val limite = request.headers["Content-Type"]?.toMediaTypeOrNull()?.parameter("boundary")
        if (token.isEmpty()) return json(401, JSONObject().put("error", "sin_token"))
        if (limite == null) return json(400, JSONObject().put("error", "no_es_multipart"))
        val campos = JSONObject()
        var archivo: JSONObject? = null
        MultipartReader(Buffer().write(request.body ?: okio.ByteString.EMPTY), limite).use { lector ->
            while (true) {
                val parte = lector.nextPart() ?: break
                val disposicion = parte.headers["Content-Disposition"].orEmpty()
                val nombre = Regex("name=\"([^\"]*)\"").find(disposicion)?.groupValues?.get(1) ?: continue
                val nombreArchivo = Regex("filename=\"([^\"]*)\"").find(disposicion)?.groupValues?.get(1)
                val bytes = parte.body.readByteString()
                if (nombreArchivo != null) {
                    archivo = JSONObject().put("campo", nombre).put("nombre", nombreArchivo).put("bytes", bytes.size)
                } else {
                    campos.put(nombre, bytes.utf8())
                }
            }
        }
        val registro = JSONObject().put("subida", campos).put("archivo", archivo ?: JSONObject.NULL)
        recibido.add(registro.toString())
        if (archivo == null) return json(422, JSONObject().put("error", "sin_archivo"))
        return json(200, registro.put("token", token))
    }

    private fun json(codigo: Int, cuerpo: JSONObject) =
        MockResponse.Builder().code(codigo).addHeader("Content-Type", "application/json").body(cuerpo.toString()).build()

    /** Una conexión de un rider al canal. */
    private inner class Conexion : WebSocketListener() {
        private var rider = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            val trama = JSONObject(text)
            val evento = trama.optString("evento")
            if (evento == "latido") {
                webSocket.send(JSONObject().put("evento", "latido").toString())
                return
            }
            recibido.add(text)
            rider = trama.optLong("rider")
            val canal = trama.optString("canal")
            when (evento) {
                "unirse" -> {
                    sockets.getOrPut(rider) { ConcurrentHashMap.newKeySet() }.add(webSocket)
                    val datos = JSONObject().put("sesion", true).putOpt("pedido", pedidos[rider])
                    webSocket.send(JSONObject().put("canal", canal).put("evento", "unido").put("datos", datos).toString())
                }
                else -> {
                    if (evento == "detener") {
                        sockets[rider]?.remove(webSocket)
                        pedidos.remove(rider)
                    }
                    val datos = JSONObject().put("ok", true).put("evento", evento)
                    webSocket.send(
                        JSONObject().put("canal", canal).put("evento", "respuesta")
                            .put("ref", trama.optInt("ref")).put("datos", datos).toString(),
                    )
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            sockets[rider]?.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets[rider]?.remove(webSocket)
        }
    }

    companion object {
        const val CANAL = "dizzy/gps/servicio"
    }
}

fun main() {
    val back = BackDizzy()
    back.iniciar(System.getProperty("puerto")?.toInt() ?: 8090)
    println("Back de Dizzy en ${back.url()}")
    Thread.currentThread().join()
}
