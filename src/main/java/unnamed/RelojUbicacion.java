package unnamed;

import android.location.Location;
import android.os.SystemClock;

public final class RelojUbicacion {
  private RelojUbicacion() {}

  /**
   * Hora del fix en el reloj desde el arranque; sin ella se deduce de su hora de pared y su edad.
   */
  public static long msDesdeArranque(Location l) {
    long nanos = l.getElapsedRealtimeNanos();
    if (nanos > 0L) return nanos / 1_000_000L;
    return SystemClock.elapsedRealtime() - (System.currentTimeMillis() - l.getTime());
  }
}
