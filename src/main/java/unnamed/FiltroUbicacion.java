package unnamed;

/** Decide si un fix nuevo es creíble frente al último aceptado. */
public final class FiltroUbicacion {
  /** Precisión peor que esta no se acepta. */
  private static final float PRECISION_MAXIMA_M = 50f;
  /** Velocidad que una moto alcanza de verdad (200 km/h). */
  private static final double VELOCIDAD_CREIBLE_MS = 55.0;

  private FiltroUbicacion() {}

  public static boolean esCreible(FixUbicacion anterior, FixUbicacion fix) {
    if (fix.precision > PRECISION_MAXIMA_M) return false;
    if (anterior == null) return true;
    return velocidadMs(anterior, fix) <= VELOCIDAD_CREIBLE_MS;
  }

  /**
   * Un fix rechazado por el salto cuenta como repetición si es posterior al anterior y no viene de
   * un proveedor falso: varios seguidos dicen que el equivocado era el anterior.
   */
  public static boolean esConsistente(FixUbicacion anterior, FixUbicacion fix) {
    return fix.tiempoMs > anterior.tiempoMs && !fix.simulada;
  }

  /** Velocidad que haría falta para ir de uno al otro; infinita si no pasó tiempo y se movió. */
  private static double velocidadMs(FixUbicacion a, FixUbicacion b) {
    double d = distanciaM(a, b);
    double s = (b.tiempoMs - a.tiempoMs) / 1000.0;
    if (s <= 0) return d < 1.0 ? 0.0 : Double.POSITIVE_INFINITY;
    return d / s;
  }

  /** Distancia sobre la Tierra en metros (haversine). */
  public static double distanciaM(FixUbicacion a, FixUbicacion b) {
    double dLat = Math.toRadians(b.lat - a.lat);
    double dLng = Math.toRadians(b.lng - a.lng);
    double h =
        Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(a.lat))
                * Math.cos(Math.toRadians(b.lat))
                * Math.sin(dLng / 2)
                * Math.sin(dLng / 2);
    return 2 * 6_371_000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
  }
}
