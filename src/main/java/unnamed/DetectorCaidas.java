package unnamed;

/**
 * Una caída es un golpe de al menos {@code umbralG} poco después de ir rápido: a
 * {@code velocidadMinimaKmh} o más en los últimos {@code ventanaMs}.
 */
public final class DetectorCaidas {
  public final double velocidadMinimaKmh;
  public final long ventanaMs;
  public final double umbralG;
  public boolean armado;
  /** Hora (desde el arranque) del último fix rápido; cero si aún no hubo ninguno. */
  public long ultimoRapidoMs;

  public DetectorCaidas(double velocidadMinimaKmh, long ventanaMs, double umbralG) {
    this.velocidadMinimaKmh = velocidadMinimaKmh;
    this.ventanaMs = ventanaMs;
    this.umbralG = umbralG;
  }

  /** True una sola vez por caída: al detectarla se desarma. */
  public boolean esCaida(float x, float y, float z, long ahoraMs) {
    if (!armado || ultimoRapidoMs == 0L || ahoraMs - ultimoRapidoMs > ventanaMs) return false;
    double g = Math.sqrt(x * x + y * y + z * z) / 9.81;
    if (g < umbralG) return false;
    armado = false;
    return true;
  }
}
