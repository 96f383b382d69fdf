package unnamed;

/** Guarda un valor que se cambia en su sitio; el servicio lo crea con (12, false). */
public final class Contenedor {
  public final int codigo;
  public final boolean compartido;
  public Object valor;

  public Contenedor(int codigo, boolean compartido) {
    this.codigo = codigo;
    this.compartido = compartido;
  }
}
