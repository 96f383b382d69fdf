package unnamed;

import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import ve.dizzy.dizzy_riders.gps.ServicioGps;

/** Pide una sola ubicación con tiempo límite; llama a uno solo de sus dos oyentes. */
public final class FixUnico {
  private final LocationManager ubicaciones;
  private final boolean sinAltaPrecision;
  private final Oyente alObtener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CancellationSignal cancelacion = new CancellationSignal();
  private Runnable alVencer;
  private boolean terminado;

  public FixUnico(LocationManager ubicaciones, boolean sinAltaPrecision, Oyente alObtener) {
    this.ubicaciones = ubicaciones;
    this.sinAltaPrecision = sinAltaPrecision;
    this.alObtener = alObtener;
  }

  public void iniciar(long esperaMs, Oyente alTerminarElTiempo) {
    alVencer =
        () -> {
          if (terminar()) alTerminarElTiempo.invoke(null);
        };
    handler.postDelayed(alVencer, esperaMs);
    // Sin alta precisión basta la red; si ese proveedor no existe se usa el otro.
    String proveedor = sinAltaPrecision ? "network" : "gps";
    if (!ubicaciones.getAllProviders().contains(proveedor)) {
      proveedor = sinAltaPrecision ? "gps" : "network";
    }
    try {
      ubicaciones.getCurrentLocation(
          proveedor,
          cancelacion,
          handler::post,
          l -> {
            if (l != null && terminar()) alObtener.invoke(ServicioGps.aFix(l));
          });
    } catch (SecurityException | IllegalArgumentException e) {
      // Sin permiso o sin proveedor queda el tiempo límite.
    }
  }

  public void cancelar() {
    terminar();
  }

  private boolean terminar() {
    if (terminado) return false;
    terminado = true;
    if (alVencer != null) handler.removeCallbacks(alVencer);
    cancelacion.cancel();
    return true;
  }
}
