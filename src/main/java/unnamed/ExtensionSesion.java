package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Cada trama que sale lleva el rider, así el back sabe de quién es. */
public final class ExtensionSesion implements Extension {
  @Override
  public boolean alSalir(Transporte transporte, JSONObject trama) throws JSONException {
    trama.put("rider", transporte.riderId);
    return true;
  }
}
