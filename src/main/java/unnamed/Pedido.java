package unnamed;

/** Pedido en curso que el back empuja: comercio, estado y hora límite (ms de pared, o nula). */
public final class Pedido {
  public final String comercio;
  public final String estado;
  public final Number limiteMs;

  public Pedido(String comercio, String estado, Number limiteMs) {
    this.comercio = comercio;
    this.estado = estado;
    this.limiteMs = limiteMs;
  }
}
