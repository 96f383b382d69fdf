package unnamed;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** El sensor de movimiento significativo saca al servicio del reposo. */
public final class DisparadorMovimiento extends TriggerEventListener {
  private final ServicioGps servicio;

  public DisparadorMovimiento(ServicioGps servicio) {
    this.servicio = servicio;
  }

  @Override
  public void onTrigger(TriggerEvent event) {
    servicio.salirDeReposo();
  }
}
