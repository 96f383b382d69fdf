package unnamed;

import kotlin.jvm.functions.Function0;

/** Crea su valor la primera vez que se pide. */
public final class ValorPerezoso {
  private Function0<?> fabrica;
  private Object valor;

  public ValorPerezoso(Function0<?> fabrica) {
    this.fabrica = fabrica;
  }

  public synchronized Object getValue() {
    if (fabrica != null) {
      valor = fabrica.invoke();
      fabrica = null;
    }
    return valor;
  }
}
