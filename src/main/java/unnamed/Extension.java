package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Un paso por el que pasa cada trama del socket, en el orden en que se registró. */
public interface Extension {
  default void alAbrir(Transporte transporte) {}

  /** Cambia la trama que sale; false la retiene y las extensiones siguientes no la ven. */
  default boolean alSalir(Transporte transporte, JSONObject trama) throws JSONException {
    return true;
  }

  default void alEntrar(Transporte transporte, JSONObject trama) throws JSONException {}

  default void alCerrar(Transporte transporte) {}
}
