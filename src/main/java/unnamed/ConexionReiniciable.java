package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * La conexión viva y cómo rehacerla: {@code fabrica} crea una nueva, {@code cierre} cierra la que
 * se deja.
 */
public final class ConexionReiniciable {
  public final int codigo;
  public final Function0<?> fabrica;
  private final Oyente cierre;
  public volatile Object actual;

  public ConexionReiniciable(int codigo, Function0<?> fabrica, Oyente cierre) {
    this.codigo = codigo;
    this.fabrica = fabrica;
    this.cierre = cierre;
  }

  public void cerrar() {
    Object vieja = actual;
    actual = null;
    if (vieja != null) cierre.invoke(vieja);
  }
}
