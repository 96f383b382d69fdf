package unnamed;

/** Ajustes vigentes del detector de caídas y quién se entera cuando cambian. */
public final class Caidas {
  /** Hasta que el back mande otros: 4 g tras ir a 20 km/h o más en los últimos 10 s. */
  public static volatile AjustesCaidas ajustes = new AjustesCaidas(true, 4.0, 20.0, 10_000L);
  /** El servicio vivo se engancha aquí; se llama después de cambiar {@link #ajustes}. */
  public static volatile ProveedorServicioGps oyente;

  private Caidas() {}
}
