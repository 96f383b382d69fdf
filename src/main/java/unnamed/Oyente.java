package unnamed;

/** Recibe un valor: un punto de ubicación, una trama del canal, una respuesta o un aviso. */
public interface Oyente {
  void invoke(Object valor);
}
