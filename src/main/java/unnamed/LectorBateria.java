package unnamed;

import android.content.Context;
import android.os.BatteryManager;

public final class LectorBateria {
  private final Context ctx;

  public LectorBateria(Context ctx) {
    this.ctx = ctx;
  }

  /** Nivel y carga de ahora, o null si el sistema no los da. */
  public EstadoBateria leer() {
    BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
    if (bm == null) return null;
    int nivel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    if (nivel == Integer.MIN_VALUE) return null;
    return new EstadoBateria(nivel, bm.isCharging());
  }
}
