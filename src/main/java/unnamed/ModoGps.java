package unnamed;

/** Modos del servicio: cada uno fija el intervalo de ubicación, el del pulso, el reposo y la calidad. */
public enum ModoGps {
  LIBRE("libre", 5_000L, 180_000L, true, false),
  SOS("sos", 2_000L, 60_000L, false, true);

  public final String clave;
  public final long intervaloMs;
  public final long intervaloPulsoMs;
  public final boolean permiteReposo;
  public final boolean altaPrecision;

  ModoGps(
      String clave,
      long intervaloMs,
      long intervaloPulsoMs,
      boolean permiteReposo,
      boolean altaPrecision) {
    this.clave = clave;
    this.intervaloMs = intervaloMs;
    this.intervaloPulsoMs = intervaloPulsoMs;
    this.permiteReposo = permiteReposo;
    this.altaPrecision = altaPrecision;
  }
}
