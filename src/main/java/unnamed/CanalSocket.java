package unnamed;

import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un tema del socket. Cada envío lleva una referencia; la respuesta del back con esa referencia va
 * a su oyente. Lo demás que llega, y el aviso "cerrado" de una conexión perdida, va al oyente del
 * canal. Todo se entrega en el hilo principal.
 */
public final class CanalSocket {
  public final String topic;
  private final Transporte transporte;
  private final Handler principal = new Handler(Looper.getMainLooper());
  private final AtomicInteger refs = new AtomicInteger();
  private final Map<Integer, Oyente> respuestas = new ConcurrentHashMap<>();
  private volatile Oyente oyente;

  public CanalSocket(Transporte transporte, String topic) {
    this.transporte = transporte;
    this.topic = topic;
  }

  /** Engancha el oyente y abre la conexión si hace falta; al abrir, el canal se une. */
  public void escuchar(Oyente oyente) {
    this.oyente = oyente;
    transporte.registrar(this);
  }

  public void enviar(String evento, Object datos, Oyente respuesta) {
    int ref = refs.incrementAndGet();
    if (respuesta != null) respuestas.put(ref, respuesta);
    try {
      JSONObject trama =
          new JSONObject().put("canal", topic).put("evento", evento).put("ref", ref);
      trama.put("datos", datos);
      transporte.enviar(trama);
    } catch (JSONException e) {
      respuestas.remove(ref);
      throw new IllegalArgumentException(e);
    }
  }

  void unirse() {
    enviar("unirse", null, null);
  }

  void recibir(JSONObject trama) {
    Oyente destino =
        "respuesta".equals(trama.optString("evento"))
            ? respuestas.remove(trama.optInt("ref"))
            : oyente;
    if (destino == null) return;
    Object entrega = destino == oyente ? trama : trama.opt("datos");
    principal.post(() -> destino.invoke(entrega));
  }

  void perdido() {
    Oyente o = oyente;
    if (o == null) return;
    try {
      JSONObject aviso = new JSONObject().put("canal", topic).put("evento", "cerrado");
      principal.post(() -> o.invoke(aviso));
    } catch (JSONException ignored) {
    }
  }
}
