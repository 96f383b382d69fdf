package unnamed;

import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Cliente del socket del back para un rider: su motor marca el WebSocket en {@code <apiUrl>/socket}
 * y las extensiones registradas dan forma a cada trama.
 */
public final class ClienteSocket {
  public final RegistroExtensiones extensiones = new RegistroExtensiones();
  public final Motor motor;

  public ClienteSocket(String apiUrl, long riderId) {
    motor = new Motor(apiUrl, riderId, extensiones);
  }

  public void cerrar() {
    motor.transporte.cerrar();
  }

  /** El cliente HTTP y la petición del WebSocket, con el transporte que los usa. */
  public static final class Motor {
    public final OkHttpClient http = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    public final Request peticion;
    public final Transporte transporte;

    Motor(String apiUrl, long riderId, RegistroExtensiones extensiones) {
      String base = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
      // OkHttp acepta http(s) y lo cambia por ws(s) al pedir el WebSocket.
      peticion = new Request.Builder().url(base.replaceFirst("^ws", "http") + "/socket").build();
      transporte = new Transporte(this, riderId, extensiones);
    }
  }
}
