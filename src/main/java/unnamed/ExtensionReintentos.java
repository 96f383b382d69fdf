package unnamed;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** Lo que se manda antes de que el socket abra se guarda y sale en cuanto abre. */
public final class ExtensionReintentos implements Extension {
  private final List<String> pendientes = new ArrayList<>();

  @Override
  public synchronized boolean alSalir(Transporte transporte, JSONObject trama) {
    if (transporte.abierto) return true;
    pendientes.add(trama.toString());
    return false;
  }

  @Override
  public synchronized void alAbrir(Transporte transporte) {
    for (String texto : pendientes) transporte.enviarTexto(texto);
    pendientes.clear();
  }
}
