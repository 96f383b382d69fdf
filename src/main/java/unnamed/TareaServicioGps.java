package unnamed;

import ve.dizzy.dizzy_riders.gps.ServicioGps;

/**
 * Tiempos de espera del servicio, según el código: 1 el back no contestó al detener, 2 la conexión
 * no se unió a tiempo, 3 venció el pedido de la notificación, 4 el pulso no tuvo respuesta.
 */
public final class TareaServicioGps implements Runnable {
  private final ServicioGps servicio;
  private final int codigo;

  public TareaServicioGps(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public void run() {
    switch (codigo) {
      case 1:
        servicio.detener();
        break;
      case 2:
        // Se reconecta mientras la sesión siga viva y no se haya unido.
        if (!servicio.conectado && !servicio.detenido && !servicio.deteniendo) {
          servicio.reintentos++;
          servicio.conectar();
        }
        break;
      case 3:
        servicio.mostrarNotificacion();
        break;
      default:
        servicio.terminarPulso();
    }
  }
}
