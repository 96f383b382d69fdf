package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Pasa el acelerómetro al detector de caídas; una caída pone el servicio en SOS. */
public final class OyenteCaidas implements SensorEventListener {
  private final ServicioGps servicio;

  public OyenteCaidas(ServicioGps servicio) {
    this.servicio = servicio;
  }

  @Override
  public void onSensorChanged(SensorEvent e) {
    DetectorCaidas detector = servicio.detectorCaidas;
    if (detector != null
        && detector.esCaida(e.values[0], e.values[1], e.values[2], SystemClock.elapsedRealtime())) {
      servicio.pasarASos();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
