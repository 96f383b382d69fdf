package unnamed;

/** Cierra lo que se le pasa; el código 3 es el cliente del socket. */
public final class AccionCierre implements Oyente {
  private final int codigo;

  public AccionCierre(int codigo) {
    this.codigo = codigo;
  }

  @Override
  public void invoke(Object valor) {
    if (valor instanceof ClienteSocket) ((ClienteSocket) valor).cerrar();
  }
}
