package unnamed;

import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Final del fix suelto de un pulso en reposo: 0 llegó el fix, 1 se acabó el tiempo. */
public final class CallbackFixUnico implements Oyente {
  private final ServicioGps servicio;
  private final int codigo;

  public CallbackFixUnico(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public void invoke(Object fix) {
    servicio.fixUnico = null;
    // El pulso sale igual; sin fix, lleva al menos la radio.
    if (codigo == 0) servicio.enviarPulso((FixUbicacion) fix, false);
    else servicio.enviarPulso(null, true);
  }
}
