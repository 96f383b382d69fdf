package unnamed;

import java.util.Objects;

/** Ajustes del detector de caídas que manda el back; iguales si todos sus campos lo son. */
public final class AjustesCaidas {
  public final boolean activo;
  public final double umbralG;
  public final double velocidadKmh;
  public final long ventanaMs;

  public AjustesCaidas(boolean activo, double umbralG, double velocidadKmh, long ventanaMs) {
    this.activo = activo;
    this.umbralG = umbralG;
    this.velocidadKmh = velocidadKmh;
    this.ventanaMs = ventanaMs;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AjustesCaidas)) return false;
    AjustesCaidas a = (AjustesCaidas) o;
    return activo == a.activo
        && umbralG == a.umbralG
        && velocidadKmh == a.velocidadKmh
        && ventanaMs == a.ventanaMs;
  }

  @Override
  public int hashCode() {
    return Objects.hash(activo, umbralG, velocidadKmh, ventanaMs);
  }
}
