package unnamed;

public final class EstadoBateria {
  /** Porcentaje de carga. */
  public final Integer nivel;
  public final boolean cargando;

  public EstadoBateria(Integer nivel, boolean cargando) {
    this.nivel = nivel;
    this.cargando = cargando;
  }
}
