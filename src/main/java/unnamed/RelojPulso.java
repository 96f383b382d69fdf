package unnamed;

/** Último pulso terminado y cada cuánto toca el siguiente, en el reloj desde el arranque. */
public final class RelojPulso {
  public long ultimoMs;
  public long intervaloMs;
}
