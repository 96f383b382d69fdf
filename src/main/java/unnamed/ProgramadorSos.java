/*
 * Schedules one later retry of an SOS start. It builds a foreground-service PendingIntent that
 * starts ServicioGps with the rider, the API URL, SOS mode and the soloSos flag. An alarm fires it
 * one minute ahead and may go off while the device idles.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Un SOS que no pudo salir vuelve a intentar arrancar el servicio en modo SOS más tarde. */
public final class ProgramadorSos {
  private static final long ESPERA_MS = 60_000L;
  private static final int CODIGO = 3;

  private ProgramadorSos() {}

  public static void programar(Context ctx, long riderId, String apiUrl) {
    Intent intent =
        new Intent(ctx, ServicioGps.class)
            .setAction("ve.dizzy.dizzy_riders.gps.INICIAR")
            .putExtra("riderId", riderId)
            .putExtra("apiUrl", apiUrl)
            .putExtra("modo", ModoGps.SOS.clave)
            .putExtra("soloSos", true);
    // The fixed request code with FLAG_UPDATE_CURRENT makes a repeat call update the same
    // PendingIntent, and the alarm set with it replaces the earlier one.
    PendingIntent pi =
        PendingIntent.getForegroundService(
            ctx, CODIGO, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmas = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    alarmas.setAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ESPERA_MS, pi);
  }
}
