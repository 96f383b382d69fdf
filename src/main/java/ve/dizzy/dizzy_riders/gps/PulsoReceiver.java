package ve.dizzy.dizzy_riders.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * La alarma del pulso: mantiene el teléfono despierto y le pasa el pulso al servicio. El candado
 * lo suelta ServicioGps.gestorPulsos al terminar el ciclo.
 */
public final class PulsoReceiver extends BroadcastReceiver {
  /** Lo más que puede durar un ciclo: el fix suelto y la espera de la respuesta. */
  private static final long CANDADO_MS = 120_000L;

  @Override
  public void onReceive(Context context, Intent intent) {
    synchronized (PulsoReceiver.class) {
      if (ServicioGps.wakeLock == null) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ServicioGps.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dizzy:pulso");
        ServicioGps.wakeLock.setReferenceCounted(false);
      }
      ServicioGps.wakeLock.acquire(CANDADO_MS);
    }
    context.startService(
        new Intent(context, ServicioGps.class).setAction("ve.dizzy.dizzy_riders.gps.PULSO"));
  }
}
