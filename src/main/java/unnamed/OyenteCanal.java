package unnamed;

import android.content.SharedPreferences;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/**
 * Código 22: lo que trae el canal del servicio. "unido" marca el servicio conectado y arranca la
 * ubicación, el pulso y las caídas; "pedido", "sesion" y "caidas" guardan lo que empuja el back;
 * "cerrado" programa la reconexión. Código 23: manda al back cada punto aceptado.
 */
public final class OyenteCanal implements Oyente {
  /** Espera máxima entre reconexiones. */
  private static final long ESPERA_MAXIMA_MS = 30_000L;

  private final ServicioGps servicio;
  private final int codigo;

  public OyenteCanal(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public void invoke(Object valor) {
    if (codigo == 23) {
      CanalSocket c = servicio.canal;
      if (c != null && servicio.conectado) c.enviar("ubicacion", valor, null);
      return;
    }
    if (servicio.detenido || servicio.deteniendo) return;
    JSONObject trama = (JSONObject) valor;
    Object d = trama.opt("datos");
    Map<?, ?> datos = d instanceof Map ? (Map<?, ?>) d : null;
    switch (trama.optString("evento")) {
      case "unido":
        unido(datos);
        break;
      case "pedido":
        pedido(datos);
        servicio.mostrarNotificacion();
        break;
      case "sesion":
        sesion(datos);
        servicio.mostrarNotificacion();
        break;
      case "caidas":
        caidas(datos);
        break;
      case "cerrado":
        perdido();
        break;
      default:
    }
  }

  private void unido(Map<?, ?> datos) {
    servicio.handler.removeCallbacks(servicio.timeoutConexion);
    servicio.reintentos = 0;
    servicio.conectado = true;
    if (datos != null) {
      sesion(datos);
      if (datos.containsKey("pedido")) pedido((Map<?, ?>) datos.get("pedido"));
      if (datos.get("caidas") instanceof Map) caidas((Map<?, ?>) datos.get("caidas"));
    }
    ServicioGps.oyentesUbicacion.add(new OyenteCanal(servicio, 23));
    // Aplica el modo: lo avisa al back, pide ubicaciones, programa el pulso y arma las caídas.
    servicio.cambiarModo(servicio.modo);
    SharedPreferences prefs = AyudanteGps.preferencias(servicio);
    if (prefs.getBoolean("sos_pendiente", false)) {
      servicio.pasarASos();
      prefs.edit().remove("sos_pendiente").apply();
    } else {
      servicio.mostrarNotificacion();
    }
  }

  private void sesion(Map<?, ?> datos) {
    if (datos != null && datos.get("sesion") instanceof Boolean) {
      servicio.sinSesion = !(Boolean) datos.get("sesion");
    }
  }

  private void pedido(Map<?, ?> datos) {
    if (datos == null) {
      ServicioGps.pedido = null;
      return;
    }
    Object hasta = datos.get("hastaMs");
    ServicioGps.pedidoLimiteMs = hasta instanceof Number ? ((Number) hasta).longValue() : Long.MAX_VALUE;
    Object limite = datos.get("limiteMs");
    ServicioGps.pedido =
        new Pedido(
            (String) datos.get("comercio"),
            String.valueOf(datos.get("estado")),
            limite instanceof Number ? (Number) limite : null);
  }

  private void caidas(Map<?, ?> datos) {
    AjustesCaidas a = Caidas.ajustes;
    Caidas.ajustes =
        new AjustesCaidas(
            !Boolean.FALSE.equals(datos.get("activo")),
            numero(datos.get("umbralG"), a.umbralG),
            numero(datos.get("velocidadKmh"), a.velocidadKmh),
            (long) numero(datos.get("ventanaMs"), a.ventanaMs));
    ProveedorServicioGps oyente = Caidas.oyente;
    if (oyente != null) oyente.invoke();
  }

  private static double numero(Object valor, double siFalta) {
    return valor instanceof Number ? ((Number) valor).doubleValue() : siFalta;
  }

  /** Reintenta con una espera que se dobla en cada intento, hasta 30 s. */
  private void perdido() {
    servicio.conectado = false;
    servicio.actualizarDetectorCaidas();
    servicio.handler.removeCallbacks(servicio.timeoutConexion);
    long espera = Math.min(ESPERA_MAXIMA_MS, 1000L << Math.min(servicio.reintentos, 5));
    servicio.handler.postDelayed(servicio.timeoutConexion, espera);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OyenteCanal
        && ((OyenteCanal) o).servicio == servicio
        && ((OyenteCanal) o).codigo == codigo;
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(servicio), codigo);
  }
}
