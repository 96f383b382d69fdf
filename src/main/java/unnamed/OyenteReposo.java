package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** En reposo sin sensor de movimiento significativo: un tirón del acelerómetro lo despierta. */
public final class OyenteReposo implements SensorEventListener {
  /** Cuánto se aparta la aceleración de la gravedad para contar como movimiento, en m/s². */
  private static final double UMBRAL_MS2 = 1.5;

  private final ServicioGps servicio;

  public OyenteReposo(ServicioGps servicio) {
    this.servicio = servicio;
  }

  @Override
  public void onSensorChanged(SensorEvent e) {
    float x = e.values[0], y = e.values[1], z = e.values[2];
    if (Math.abs(Math.sqrt(x * x + y * y + z * z) - 9.81) > UMBRAL_MS2) servicio.salirDeReposo();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
