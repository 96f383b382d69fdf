/*
 * Broadcast receiver bound to a ServicioGps that sends a pulse with the service's last fix, or
 * with null and the flag set when there is no fix yet.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Al conectar el cargador se manda un pulso, que lleva la batería al día. */
public final class ReceptorServicioGps extends BroadcastReceiver {
  private final ServicioGps servicio;
  private final int codigo;

  public ReceptorServicioGps(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Runs only while the service is joined and not stopping, and never on top of a pulse still in
    // flight.
    if (servicio.conectado
        && !servicio.detenido
        && !servicio.deteniendo
        && !servicio.pulsoPendiente) {
      FixUbicacion fix = servicio.ultimaUbicacion;
      servicio.enviarPulso(fix, fix == null);
    }
  }
}
