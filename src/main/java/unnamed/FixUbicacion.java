package unnamed;

/** Un fix de ubicación; tiempoMs está en el reloj desde el arranque. */
public final class FixUbicacion {
  public final double lat;
  public final double lng;
  public final float precision;
  public final long tiempoMs;
  public final Float velocidad;
  public final Float rumbo;
  public final boolean simulada;

  public FixUbicacion(
      double lat,
      double lng,
      float precision,
      long tiempoMs,
      Float velocidad,
      Float rumbo,
      boolean simulada) {
    this.lat = lat;
    this.lng = lng;
    this.precision = precision;
    this.tiempoMs = tiempoMs;
    this.velocidad = velocidad;
    this.rumbo = rumbo;
    this.simulada = simulada;
  }
}
