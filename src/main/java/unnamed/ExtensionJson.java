package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Los datos de la trama viajan como JSON y llegan como mapas, listas y valores de Java. */
public final class ExtensionJson implements Extension {
  @Override
  public boolean alSalir(Transporte transporte, JSONObject trama) throws JSONException {
    trama.put("datos", JSONObject.wrap(trama.opt("datos")));
    return true;
  }

  @Override
  public void alEntrar(Transporte transporte, JSONObject trama) throws JSONException {
    trama.put("datos", aJava(trama.opt("datos")));
  }

  private static Object aJava(Object valor) throws JSONException {
    if (valor instanceof JSONObject) {
      JSONObject o = (JSONObject) valor;
      Map<String, Object> mapa = new LinkedHashMap<>();
      for (Iterator<String> it = o.keys(); it.hasNext(); ) {
        String k = it.next();
        mapa.put(k, aJava(o.get(k)));
      }
      return mapa;
    }
    if (valor instanceof JSONArray) {
      JSONArray a = (JSONArray) valor;
      List<Object> lista = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) lista.add(aJava(a.get(i)));
      return lista;
    }
    return valor == JSONObject.NULL ? null : valor;
  }
}
