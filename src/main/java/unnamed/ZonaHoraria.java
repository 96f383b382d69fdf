package unnamed;

import java.time.ZoneId;

public final class ZonaHoraria {
  /** Zona del teléfono, en la que se muestran las horas del pedido. */
  public static final ZoneId local = ZoneId.systemDefault();

  private ZonaHoraria() {}
}
