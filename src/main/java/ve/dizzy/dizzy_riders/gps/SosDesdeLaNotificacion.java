package ve.dizzy.dizzy_riders.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import unnamed.AyudanteGps;

/**
 * El botón SOS de la notificación. Con el servicio vivo pasa a SOS ya; si no, deja el SOS
 * pendiente y arranca el servicio, que retoma la sesión guardada en modo SOS.
 */
public final class SosDesdeLaNotificacion extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ServicioGps servicio = ServicioGps.instance;
    if (servicio != null && !servicio.detenido) {
      servicio.pasarASos();
      return;
    }
    AyudanteGps.preferencias(context).edit().putBoolean("sos_pendiente", true).apply();
    context.startForegroundService(new Intent(context, ServicioGps.class));
  }
}
