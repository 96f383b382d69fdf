package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import java.util.LinkedHashMap;
import java.util.Map;

/** Por qué red sale el teléfono, para el back cuando no hay fix. */
public final class InfoRadio {
  private final Context ctx;

  public InfoRadio(Context ctx) {
    this.ctx = ctx;
  }

  /** Tipo de red y operador, o null sin red. */
  public Map<String, Object> datos() {
    ConnectivityManager cm =
        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities red = cm.getNetworkCapabilities(cm.getActiveNetwork());
    if (red == null) return null;
    Map<String, Object> datos = new LinkedHashMap<>();
    datos.put(
        "tipo",
        red.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            ? "wifi"
            : red.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "celular" : "otra");
    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    String operador = tm != null ? tm.getNetworkOperatorName() : null;
    if (operador != null && !operador.isEmpty()) datos.put("operador", operador);
    return datos;
  }
}
