/*
 * One OkHttp WebSocket shared by channels keyed by topic. Outgoing frames pass through each
 * extension's alSalir. Incoming frames pass through alEntrar and then go to the channel named in
 * their canal field. A close, a server close and a failure all end in perder, which a flag lets
 * run once per instance.
 */
package unnamed;

import android.util.Log;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * El WebSocket vivo: abre al registrar el primer canal, une cada canal al abrir, pasa cada trama
 * por las extensiones y reparte lo que llega según su canal. Una conexión perdida, y no cerrada
 * adrede, se avisa a cada canal.
 */
public final class Transporte extends WebSocketListener {
  private static final String TAG = "Transporte";

  public final long riderId;
  private final ClienteSocket.Motor motor;
  private final RegistroExtensiones extensiones;
  private final Map<String, CanalSocket> canales = new ConcurrentHashMap<>();
  /**
   * Set once by perder and never cleared, and socket is never reset, so after a loss registrar
   * opens no new socket and reconnecting needs a new Transporte.
   */
  private final AtomicBoolean terminado = new AtomicBoolean();
  private volatile WebSocket socket;
  private volatile boolean cerradoAdrede;
  public volatile boolean abierto;

  Transporte(ClienteSocket.Motor motor, long riderId, RegistroExtensiones extensiones) {
    this.motor = motor;
    this.riderId = riderId;
    this.extensiones = extensiones;
  }

  /**
   * Synchronized so two first registrations cannot open two sockets. A channel added before onOpen
   * is joined there; one added after the socket is open joins at once.
   */
  synchronized void registrar(CanalSocket canal) {
    canales.put(canal.topic, canal);
    if (socket == null) socket = motor.http.newWebSocket(motor.peticion, this);
    else if (abierto) canal.unirse();
  }

  public void enviar(JSONObject trama) {
    try {
      for (Extension e : extensiones.lista) {
        // The first extension that returns false drops the frame, and the rest never see it.
        if (!e.alSalir(this, trama)) return;
      }
    } catch (JSONException e) {
      Log.w(TAG, "Trama que no se pudo armar", e);
      return;
    }
    enviarTexto(trama.toString());
  }

  public void enviarTexto(String texto) {
    WebSocket s = socket;
    if (s != null) s.send(texto);
  }

  public void cerrar() {
    cerradoAdrede = true;
    WebSocket s = socket;
    if (s != null) s.close(1000, null);
    perder();
  }

  /** Da la conexión por terminada, una sola vez. */
  public void perder() {
    if (!terminado.compareAndSet(false, true)) return;
    abierto = false;
    WebSocket s = socket;
    // An unplanned loss cancels the socket outright; after cerrar it was already closed with code
    // 1000.
    if (s != null && !cerradoAdrede) s.cancel();
    for (Extension e : extensiones.lista) e.alCerrar(this);
    // After cerrar the channels are not told, so their perdido handling runs only for unplanned
    // losses.
    if (!cerradoAdrede) {
      for (CanalSocket c : canales.values()) c.perdido();
    }
  }

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    // Puede abrir antes de que registrar guarde el socket.
    socket = webSocket;
    abierto = true;
    for (CanalSocket c : canales.values()) c.unirse();
    for (Extension e : extensiones.lista) e.alAbrir(this);
  }

  @Override
  public void onMessage(WebSocket webSocket, String texto) {
    try {
      JSONObject trama = new JSONObject(texto);
      for (Extension e : extensiones.lista) e.alEntrar(this, trama);
      CanalSocket canal = canales.get(trama.optString("canal"));
      // A frame whose canal matches no registered channel has still reached every extension and is
      // then dropped.
      if (canal != null) canal.recibir(trama);
    } catch (JSONException e) {
      Log.w(TAG, "Trama ilegible del back", e);
    }
  }

  @Override
  public void onClosing(WebSocket webSocket, int code, String reason) {
    webSocket.close(1000, null);
    perder();
  }

  @Override
  public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    Log.w(TAG, "Conexión perdida: " + t);
    perder();
  }
}
