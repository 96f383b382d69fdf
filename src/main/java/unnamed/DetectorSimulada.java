package unnamed;

import android.location.Location;
import android.os.Build;

public final class DetectorSimulada {
  private DetectorSimulada() {}

  /** True para un fix que viene de un proveedor de ubicaciones falsas. */
  @SuppressWarnings("deprecation")
  public static boolean esSimulada(Location l) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider();
  }
}
