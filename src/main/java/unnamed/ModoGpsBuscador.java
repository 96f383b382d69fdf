package unnamed;

public final class ModoGpsBuscador {
  private ModoGpsBuscador() {}

  /** El modo con esa clave; una clave nula o desconocida da LIBRE. */
  public static ModoGps desdeClave(String clave) {
    for (ModoGps modo : ModoGps.values()) {
      if (modo.clave.equals(clave)) return modo;
    }
    return ModoGps.LIBRE;
  }
}
