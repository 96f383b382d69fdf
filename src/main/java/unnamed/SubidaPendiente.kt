package unnamed

/** Una subida por hacer: a qué url, con qué campos y qué archivo va bajo campoArchivo. */
data class SubidaPendiente(
    val clave: String,
    val url: String,
    val campos: Map<String, String>,
    val ruta: String,
    val campoArchivo: String,
    val rider: Long,
)
