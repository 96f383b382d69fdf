package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manda un latido cada 25 s; si en dos latidos no llegó nada del back, da la conexión por perdida.
 */
public final class ExtensionLatido implements Extension {
  private static final long INTERVALO_MS = 25_000L;
  private static final ScheduledExecutorService RELOJ =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "latido");
            t.setDaemon(true);
            return t;
          });

  private volatile long ultimaEntradaMs;
  private ScheduledFuture<?> tarea;

  @Override
  public synchronized void alAbrir(Transporte transporte) {
    ultimaEntradaMs = System.currentTimeMillis();
    tarea =
        RELOJ.scheduleWithFixedDelay(
            () -> {
              if (System.currentTimeMillis() - ultimaEntradaMs > 2 * INTERVALO_MS) {
                transporte.perder();
              } else {
                try {
                  transporte.enviar(new JSONObject().put("evento", "latido"));
                } catch (JSONException ignored) {
                }
              }
            },
            INTERVALO_MS,
            INTERVALO_MS,
            TimeUnit.MILLISECONDS);
  }

  @Override
  public void alEntrar(Transporte transporte, JSONObject trama) {
    ultimaEntradaMs = System.currentTimeMillis();
  }

  @Override
  public synchronized void alCerrar(Transporte transporte) {
    if (tarea != null) tarea.cancel(false);
  }
}
