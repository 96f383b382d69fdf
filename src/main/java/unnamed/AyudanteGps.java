package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Preferencias de la sesión del GPS y el candado que mantiene despierto un pulso. */
public final class AyudanteGps {
  public final int codigo;

  public AyudanteGps(int codigo) {
    this.codigo = codigo;
  }

  /** Suelta el candado que tomó PulsoReceiver, si sigue tomado. */
  public void liberar() {
    PowerManager.WakeLock candado = ServicioGps.wakeLock;
    if (candado != null && candado.isHeld()) candado.release();
  }

  public static SharedPreferences preferencias(Context ctx) {
    return ctx.getSharedPreferences("dizzy_gps", Context.MODE_PRIVATE);
  }

  /** Olvida la sesión guardada, así un reinicio sin la acción de inicio no se reconecta. */
  public static void desconectar(SharedPreferences prefs) {
    prefs
        .edit()
        .putBoolean("conectado", false)
        .remove("api_url")
        .remove("rider_id")
        .remove("solo_sos")
        .apply();
  }

  /** Detener durante un SOS deja el servicio solo para el SOS; detener otra vez sí lo para. */
  public static boolean debePasarASos(Context ctx) {
    SharedPreferences prefs = preferencias(ctx);
    boolean enSos =
        ModoGps.SOS.clave.equals(prefs.getString("modo", null))
            || prefs.getBoolean("sos_pendiente", false);
    return enSos && !prefs.getBoolean("solo_sos", false);
  }
}
