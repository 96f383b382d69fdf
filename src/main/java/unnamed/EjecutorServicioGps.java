package unnamed;

import java.util.concurrent.Executor;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Corre las ubicaciones en el hilo principal del servicio, donde vive todo su estado. */
public final class EjecutorServicioGps implements Executor {
  private final ServicioGps servicio;
  private final int codigo;

  public EjecutorServicioGps(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public void execute(Runnable tarea) {
    servicio.handler.post(tarea);
  }
}
