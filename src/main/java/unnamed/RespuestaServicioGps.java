package unnamed;

import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Respuesta del back a lo que mandó el servicio: 0 a detener (se para), 1 a un pulso. */
public final class RespuestaServicioGps implements Oyente {
  private final ServicioGps servicio;
  private final int codigo;

  public RespuestaServicioGps(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public void invoke(Object respuesta) {
    if (codigo == 0) servicio.detener();
    else servicio.terminarPulso();
  }
}
