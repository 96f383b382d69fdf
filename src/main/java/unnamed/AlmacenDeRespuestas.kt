package unnamed

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/** Respuestas finales de las subidas, guardadas por clave durante siete días. */
class AlmacenDeRespuestas(contexto: Context) {
    val prefs: SharedPreferences =
        contexto.applicationContext.getSharedPreferences("dizzy_subidas", Context.MODE_PRIVATE)

    data class Registro(val http: Int, val cuerpo: String, val ms: Long)

    fun reloj(): Long = System.currentTimeMillis()

    fun vencida(ms: Long): Boolean = reloj() - ms > VIGENCIA_MS

    /** El registro guardado bajo la clave, o null si no hay, no se lee o ya venció. */
    fun leer(clave: String): Registro? {
        val texto = prefs.getString(clave, null) ?: return null
        return try {
            val o = JSONObject(texto)
            val registro = Registro(o.getInt("http"), o.getString("cuerpo"), o.getLong("ms"))
            if (vencida(registro.ms)) null else registro
        } catch (e: JSONException) {
            null
        }
    }

    companion object {
        const val VIGENCIA_MS = 7L * 24 * 60 * 60 * 1000
    }
}
