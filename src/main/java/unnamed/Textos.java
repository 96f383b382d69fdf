package unnamed;

public final class Textos {
  private Textos() {}

  /** Sin espacios al principio ni al final. */
  public static CharSequence recortar(String texto) {
    return texto.trim();
  }

  /** Rellena con ceros a la izquierda hasta {@code ancho}: (2, "5") da "05". */
  public static String rellenar(int ancho, String texto) {
    StringBuilder b = new StringBuilder();
    for (int i = texto.length(); i < ancho; i++) b.append('0');
    return b.append(texto).toString();
  }
}
