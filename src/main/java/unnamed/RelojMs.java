/*
 * Stateless singleton Function0 that gives the current wall-clock time in milliseconds as a boxed
 * Long.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/** Hora de pared en milisegundos. */
public final class RelojMs implements Function0<Long> {
  public static final RelojMs INSTANCIA = new RelojMs();

  private RelojMs() {}

  @Override
  public Long invoke() {
    return System.currentTimeMillis();
  }
}
