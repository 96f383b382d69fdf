package unnamed;

import kotlin.jvm.functions.Function0;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/**
 * Lo que el servicio crea o rehace a pedido, según el código: 0 rearma el detector de caídas
 * cuando cambian sus ajustes, 1 crea el cliente del socket, 2 la radio y 3 la batería.
 */
public final class ProveedorServicioGps implements Function0<Object> {
  private final ServicioGps servicio;
  private final int codigo;

  public ProveedorServicioGps(ServicioGps servicio, int codigo) {
    this.servicio = servicio;
    this.codigo = codigo;
  }

  @Override
  public Object invoke() {
    switch (codigo) {
      case 0:
        servicio.actualizarDetectorCaidas();
        return null;
      case 1:
        return new ClienteSocket(servicio.apiUrl, servicio.riderId);
      case 2:
        return new InfoRadio(servicio);
      default:
        return new LectorBateria(servicio);
    }
  }
}
