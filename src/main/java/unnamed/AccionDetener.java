package unnamed;

/** Qué hace una orden de detener: parar del todo o quedarse solo para el SOS. */
public enum AccionDetener {
  DETENER,
  PASAR_A_SOS
}
