/*
 * Runs a foreground Android service that streams the rider's location to a back end over a socket
 * channel and sends a periodic pulse scheduled with AlarmManager. onStartCommand dispatches on the
 * intent action: start or restore a session, change mode, stop (or switch to SOS-only), or handle
 * a pulse alarm. Accepted location fixes go through a plausibility filter, refresh the fall
 * detector and are pushed to static listeners. When the rider stays within 30 m for two minutes,
 * location updates are removed and a motion sensor is armed instead. State is shared through
 * public fields, a few static volatile flags, and timeouts posted to one main-looper handler.
 */
package ve.dizzy.dizzy_riders.gps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.AccionCierre;
import unnamed.AccionDetener;
import unnamed.AccionPulso;
import unnamed.AjustesCaidas;
import unnamed.AyudanteGps;
import unnamed.Caidas;
import unnamed.CallbackFixUnico;
import unnamed.CanalSocket;
import unnamed.ClienteSocket;
import unnamed.ConexionReiniciable;
import unnamed.Contenedor;
import unnamed.DetectorCaidas;
import unnamed.DetectorSimulada;
import unnamed.DisparadorMovimiento;
import unnamed.EjecutorServicioGps;
import unnamed.EstadoBateria;
import unnamed.ExtensionJson;
import unnamed.ExtensionLatido;
import unnamed.ExtensionReintentos;
import unnamed.ExtensionSesion;
import unnamed.FiltroUbicacion;
import unnamed.FixUbicacion;
import unnamed.FixUnico;
import unnamed.InfoRadio;
import unnamed.LectorBateria;
import unnamed.ModoGps;
import unnamed.ModoGpsBuscador;
import unnamed.Oyente;
import unnamed.OyenteCaidas;
import unnamed.OyenteCanal;
import unnamed.OyenteReposo;
import unnamed.Pedido;
import unnamed.ProgramadorSos;
import unnamed.ProveedorServicioGps;
import unnamed.ReceptorServicioGps;
import unnamed.RegistroExtensiones;
import unnamed.RelojMs;
import unnamed.RelojPulso;
import unnamed.RelojUbicacion;
import unnamed.RespuestaServicioGps;
import unnamed.TareaServicioGps;
import unnamed.Textos;
import unnamed.ValorPerezoso;
import unnamed.ZonaHoraria;

/**
 * Servicio en primer plano que comparte la ubicación del rider con el back y mantiene el pulso
 * periódico, el modo reposo y el detector de caídas.
 */
public final class ServicioGps extends Service implements LocationListener {

  private static final String TAG = "ServicioGps";

  private static final String CANAL_ID = "conexion";

  private static final int NOTIF_ID = 1001;
  /**
   * Delay before timeoutConexion runs; conectar posts it each time it builds a new client.
   */
  private static final int TIMEOUT_CONEXION_MS = 15_000;
  /**
   * How long a sent pulse may wait for its reply before timeoutPulso runs; terminarPulso removes
   * it.
   */
  private static final int ESPERA_PULSO_MS = 45_000;
  /**
   * Request code of the SOS broadcast PendingIntent, kept apart from the 0 used by the pulse alarm
   * and the content intent.
   */
  private static final int SOS_DESDE_NOTIFICACION = 7;
  /** Cuántos fixes seguidos y consistentes hacen falta para aceptar uno que el filtro rechazó. */
  private static final int MAX_CONSECUTIVOS = 3;

  /**
   * Set in onCreate; onDestroy clears it only while it still points to the same instance.
   */
  public static volatile ServicioGps instance;
  /**
   * Read by mostrarNotificacion, which treats the order as current only while relojMs is below
   * pedidoLimiteMs.
   */
  public static volatile Pedido pedido;
  public static volatile long pedidoLimiteMs;
  public static volatile long ultimoEnvioMs;
  /**
   * Set the first time the fall detector is built, so the sensor range line is logged once per
   * process.
   */
  public static volatile boolean sensorLogueado;
  /**
   * True from onCreate until onDestroy.
   */
  public static volatile boolean activo;
  public static PowerManager.WakeLock wakeLock;
  /**
   * liberar is called each time a pulse cycle ends, is skipped, or is cancelled.
   */
  public static final AyudanteGps gestorPulsos = new AyudanteGps(16);
  public static final RelojMs relojMs = RelojMs.INSTANCIA;
  /**
   * Each listener is invoked with the map from datosUbicacion for every accepted fix; the
   * copy-on-write set lets listeners be added or removed while it is iterated.
   */
  public static final CopyOnWriteArraySet oyentesUbicacion = new CopyOnWriteArraySet<>();
  /**
   * Each listener is invoked with Boolean.FALSE when detener runs.
   */
  public static final CopyOnWriteArraySet oyentesDetencion = new CopyOnWriteArraySet<>();

  /**
   * True while location updates are removed and the service waits on a motion sensor.
   */
  public boolean enReposo;
  /**
   * Set by detener; while true, actualizarDetectorCaidas drops the detector and the pulse is not
   * rescheduled.
   */
  public boolean detenido;
  public boolean enPrimerPlano;
  /**
   * Set by the stop action and cleared by the restart block in onStartCommand; blocks pulses and
   * fall listening in the meantime.
   */
  public boolean deteniendo;
  public boolean esperandoRespuesta;
  public int reintentos;
  public FixUbicacion ultimaUbicacion;
  /** Cuántos fixes seguidos han calzado sin pasar el filtro. */
  public int fixesConsecutivos;
  /**
   * Fix time of the last accepted fix from the gps provider, on the same clock as
   * FixUbicacion.tiempoMs.
   */
  public long ultimoGpsMs;
  public FixUnico fixUnico;
  /**
   * True from the moment a pulse or single fix starts until terminarPulso; blocks a second pulse
   * from starting.
   */
  public boolean pulsoPendiente;
  /**
   * Cleared when a pulse is sent and set on each accepted fix, so the next timed pulse knows
   * whether any fix arrived in between.
   */
  public boolean huboFix;
  /** Detector de caídas vivo. */
  public DetectorCaidas detectorCaidas;
  /** Con qué ajustes se armó el detector: si cambian, se rearma. */
  public AjustesCaidas umbralActual;
  /**
   * Mirrors the result of registerListener, so quitarOyenteCaidas only unregisters a listener that
   * was actually added.
   */
  public boolean sensorRegistrado;
  /**
   * Set when the service is started without the start action and has no client yet.
   */
  public boolean revivido;
  public LocationManager ubicaciones;
  public SensorManager sensores;
  public AlarmManager alarmas;
  public long riderId;
  public boolean soloSos;
  /** No hay sesión: el servicio sigue vivo solo para el SOS. */
  public boolean sinSesion;
  /**
   * Null before conectar and after a restart; every send checks it first.
   */
  public CanalSocket canal;
  public boolean conectado;
  /**
   * All timeouts are posted here, and removeCallbacksAndMessages(null) in the restart, detener and
   * onDestroy paths clears them together.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public ModoGps modo = ModoGps.LIBRE;
  /**
   * An empty value makes onStartCommand abort.
   */
  public String apiUrl = "";
  /**
   * conexion.actual holds the live client; onStartCommand treats null as not connected yet and
   * calls conectar.
   */
  public final ConexionReiniciable conexion =
      new ConexionReiniciable(3, new ProveedorServicioGps(this, 1), new AccionCierre(3));
  /** Punto desde el que se mide si el rider sigue quieto para entrar en reposo. */
  public final Contenedor referenciaQuieto = new Contenedor(12, false);
  public final RelojPulso pulso;
  public final ValorPerezoso infoRadio;
  public final ValorPerezoso lectorBateria;
  public final TareaServicioGps timeoutDetener;
  public final TareaServicioGps timeoutConexion;
  public final TareaServicioGps recordatorioPedido;
  public final TareaServicioGps timeoutPulso;
  public final ReceptorServicioGps cargadorConectado;
  public final DisparadorMovimiento disparadorMovimiento;
  public final OyenteReposo oyenteAcelerometro;
  public final ProveedorServicioGps alCambiarAjustesCaidas;
  public final OyenteCaidas oyenteCaidas;

  /**
   * The pulse clock starts at 180000 ms; cambiarModo later replaces the interval with the mode's
   * own value.
   */
  public ServicioGps() {
    pulso = new RelojPulso();
    pulso.intervaloMs = 180000L;
    infoRadio = new ValorPerezoso(new ProveedorServicioGps(this, 2));
    lectorBateria = new ValorPerezoso(new ProveedorServicioGps(this, 3));
    timeoutDetener = new TareaServicioGps(this, 1);
    timeoutConexion = new TareaServicioGps(this, 2);
    recordatorioPedido = new TareaServicioGps(this, 3);
    timeoutPulso = new TareaServicioGps(this, 4);
    cargadorConectado = new ReceptorServicioGps(this, 1);
    disparadorMovimiento = new DisparadorMovimiento(this);
    oyenteAcelerometro = new OyenteReposo(this);
    alCambiarAjustesCaidas = new ProveedorServicioGps(this, 0);
    oyenteCaidas = new OyenteCaidas(this);
  }

  /**
   * A missing accuracy becomes Float.MAX_VALUE, so the fix fails the 50 m test in
   * onLocationChanged, and missing speed or bearing stay null and are sent as null. The time comes
   * from RelojUbicacion and is later subtracted from SystemClock.elapsedRealtime().
   */
  public static FixUbicacion aFix(Location l) {
    return new FixUbicacion(
        l.getLatitude(),
        l.getLongitude(),
        l.hasAccuracy() ? l.getAccuracy() : Float.MAX_VALUE,
        RelojUbicacion.msDesdeArranque(l),
        l.hasSpeed() ? Float.valueOf(l.getSpeed()) : null,
        l.hasBearing() ? Float.valueOf(l.getBearing()) : null,
        DetectorSimulada.esSimulada(l));
  }

  // ───── Caídas ───────────────────────────────────────────────────────────

  /**
   * Prende el detector de caídas si los ajustes lo piden y el acelerómetro existe; lo apaga si
   * no. El umbral se recorta al rango máximo real del sensor.
   */
  public final void actualizarDetectorCaidas() {
    AjustesCaidas ajustes = Caidas.ajustes;
    Sensor acelerometro = sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (acelerometro != null && ajustes.activo && !detenido) {
      // The detector is only rebuilt when none exists or the settings are no longer equal;
      // otherwise its armed state is just refreshed.
      if (detectorCaidas == null || !Objects.equals(umbralActual, ajustes)) {
        // Removes the old listener before the detector it feeds is replaced.
        quitarOyenteCaidas();
        double umbral = ajustes.umbralG;
        float rangoMaximo = acelerometro.getMaximumRange();
        // Clips the threshold to the sensor: with a max range of 39.2 m/s² the ceiling is
        // 39.2/9.81 − 0.3 ≈ 3.70 g, so a requested 6 g becomes 3.70 g; with 19.6 m/s² the ceiling
        // would be 1.70 g but is raised to 2.5 g. A range of zero or less keeps the requested
        // value.
        if (!(rangoMaximo <= 0.0F)) {
          umbral = Math.min(umbral, Math.max(2.5, rangoMaximo / 9.81 - 0.3));
        }
        if (!sensorLogueado) {
          sensorLogueado = true;
          Log.i(
              TAG,
              "Caídas: rango del sensor " + acelerometro.getMaximumRange() + " m/s², umbral "
                  + ajustes.umbralG + " → " + umbral + " g, FIFO "
                  + acelerometro.getFifoMaxEventCount());
        }
        detectorCaidas = new DetectorCaidas(ajustes.velocidadKmh, ajustes.ventanaMs, umbral);
        umbralActual = ajustes;
      }
      DetectorCaidas detector = detectorCaidas;
      if (detector != null) {
        // The detector is kept but only armed in free mode while not resting.
        detector.armado = modo == ModoGps.LIBRE && !enReposo;
      }
      // Listening also needs a connection and no stop, rest, SOS-only state or SOS mode; any one
      // of these removes the listener below.
      boolean debeEscuchar =
          ajustes.activo
              && conectado
              && !detenido
              && !deteniendo
              && !enReposo
              && !soloSos
              && modo != ModoGps.SOS;
      if (debeEscuchar && !sensorRegistrado) {
        // Sampling period of 20000 µs (50 Hz), with events batched for up to 2 s.
        sensorRegistrado = sensores.registerListener(oyenteCaidas, acelerometro, 20000, 2000000);
        return;
      }
      if (!debeEscuchar) {
        quitarOyenteCaidas();
      }
      return;
    }
    // Without an accelerometer, with falls turned off, or once stopped, the detector and its
    // settings are dropped so the next call rebuilds from scratch.
    quitarOyenteCaidas();
    detectorCaidas = null;
    umbralActual = null;
  }

  /**
   * Cancels both possible wake sources of rest mode; used when rest ends and when location is
   * stopped.
   */
  public final void detenerSensoresReposo() {
    Sensor movimiento = sensores.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    if (movimiento != null) {
      sensores.cancelTriggerSensor(disparadorMovimiento, movimiento);
    }
    sensores.unregisterListener(oyenteAcelerometro);
  }

  // ───── Conexión ─────────────────────────────────────────────────────────

  public final void conectar() {
    // Closes any earlier client before the factory builds a new one.
    conexion.cerrar();
    ClienteSocket cliente = (ClienteSocket) (conexion.actual = conexion.fabrica.invoke());
    RegistroExtensiones extensiones = cliente.extensiones;
    // JSON, session, heartbeat and retry extensions are added in this order before the channel is
    // opened.
    extensiones.agregar(new ExtensionJson());
    extensiones.agregar(new ExtensionSesion());
    extensiones.agregar(new ExtensionLatido());
    extensiones.agregar(new ExtensionReintentos());
    CanalSocket nuevoCanal = new CanalSocket(cliente.motor.transporte, "dizzy/gps/servicio");
    nuevoCanal.escuchar(new OyenteCanal(this, 22));
    canal = nuevoCanal;
    // Clears any wait left over from a previous connection and arms the connection timeout.
    esperandoRespuesta = false;
    handler.postDelayed(timeoutConexion, TIMEOUT_CONEXION_MS);
  }

  /**
   * Cambia el modo: se guarda, se avisa al back y se ajusta el intervalo del pulso y de la
   * ubicación.
   */
  public final void cambiarModo(ModoGps nuevo) {
    modo = nuevo;
    // Saved under "modo" so a restart without the start action restores it.
    AyudanteGps.preferencias(this).edit().putString("modo", nuevo.clave).apply();
    CanalSocket c = canal;
    // Without a channel the change stays local.
    if (c != null) c.enviar("modo", nuevo.clave, null);
    pulso.intervaloMs = nuevo.intervaloPulsoMs;
    // Ends rest if the new mode does not allow it; when not resting, updates are requested again
    // so the new interval and quality apply. A resting rider in a mode that allows rest stays at
    // rest.
    if (conectado && enReposo && !nuevo.permiteReposo) salirDeReposo();
    else if (conectado && !enReposo) pedirUbicaciones();
    // Reschedules from the last pulse with the new interval, unless a pulse is already in flight.
    if (conectado && !pulsoPendiente) programarPulso();
    actualizarDetectorCaidas();
  }

  // ───── Pulso ────────────────────────────────────────────────────────────

  public final void cancelarPulso() {
    // Must match the PendingIntent built in programarPulso (same receiver, request code 0, same
    // flags) for cancel to find the alarm.
    PendingIntent pi =
        PendingIntent.getBroadcast(
            this,
            0,
            new Intent(this, PulsoReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    alarmas.cancel(pi);
    FixUnico fix = fixUnico;
    // Also abandons a single fix requested by a resting pulse.
    if (fix != null) fix.cancelar();
    fixUnico = null;
    pulsoPendiente = false;
    gestorPulsos.liberar();
  }

  /**
   * Clearing conectado makes actualizarDetectorCaidas remove the fall listener and keeps
   * revisarAlarmaPulso and terminarPulso from scheduling again.
   */
  public final void detenerUbicacion() {
    conectado = false;
    ubicaciones.removeUpdates(this);
    detenerSensoresReposo();
    actualizarDetectorCaidas();
  }

  public final void salirDeReposo() {
    if (enReposo && !detenido) {
      // Checks the pulse alarm before rest is cleared.
      revisarAlarmaPulso();
      enReposo = false;
      detenerSensoresReposo();
      // Dropping the reference makes the first fix after waking the new still point, so the
      // two-minute count starts over.
      referenciaQuieto.valor = null;
      pedirUbicaciones();
      actualizarDetectorCaidas();
    }
  }

  /** Sin fix se manda igual el pulso; con {@code conRadio} viaja al menos el estado de la radio. */
  public final void enviarPulso(FixUbicacion fix, boolean conRadio) {
    // Marked pending before anything else so a pulse alarm that arrives meanwhile does not start a
    // second pulse.
    pulsoPendiente = true;
    huboFix = false;
    CanalSocket c = canal;
    if (c == null) {
      // Without a channel the cycle ends at once, which reschedules the next pulse.
      terminarPulso();
      return;
    }
    RespuestaServicioGps alResponder = new RespuestaServicioGps(this, 1);
    Map datos;
    if (fix != null) {
      datos = datosUbicacion(fix);
    } else {
      // Without a fix the payload is null, unless conRadio asks for radio data and some is
      // available.
      datos = null;
      if (conRadio) {
        Map radio = ((InfoRadio) infoRadio.getValue()).datos();
        if (radio != null) {
          datos = Collections.singletonMap("radio", radio);
        }
      }
    }
    c.enviar("pulso", datos, alResponder);
    // If no reply ends the cycle within 45 s, timeoutPulso runs.
    handler.postDelayed(timeoutPulso, ESPERA_PULSO_MS);
  }

  public final LinkedHashMap datosUbicacion(FixUbicacion fix) {
    // Age is measured on the boot clock and clamped at zero if the fix time is ahead.
    long edadMs = SystemClock.elapsedRealtime() - fix.tiempoMs;
    if (edadMs < 0L) {
      edadMs = 0L;
    }
    long ahora = System.currentTimeMillis();
    EstadoBateria bateria = ((LectorBateria) lectorBateria.getValue()).leer();
    Map radio = ((InfoRadio) infoRadio.getValue()).datos();
    LinkedHashMap<String, Object> datos = new LinkedHashMap<>();
    datos.put("lat", fix.lat);
    datos.put("lng", fix.lng);
    datos.put("precision", (double) fix.precision);
    Float velocidad = fix.velocidad;
    datos.put("velocidad", velocidad != null ? Double.valueOf(velocidad.floatValue()) : null);
    Float rumbo = fix.rumbo;
    datos.put("rumbo", rumbo != null ? Double.valueOf(rumbo.floatValue()) : null);
    datos.put("bateria", bateria != null ? bateria.nivel : null);
    datos.put("cargando", bateria != null ? Boolean.valueOf(bateria.cargando) : null);
    // Turns the age into a wall-clock time: wall clock 1,000,000 ms with age 3,000 ms gives
    // 997,000 ms.
    datos.put("tiempoMs", ahora - edadMs);
    datos.put("edadMs", edadMs);
    // The radio and simulated keys are only present when they apply; the LinkedHashMap keeps keys
    // in insertion order.
    if (radio != null) {
      datos.put("radio", radio);
    }
    if (fix.simulada) {
      datos.put("simulada", Boolean.TRUE);
    }
    return datos;
  }

  // ───── Notificación ─────────────────────────────────────────────────────

  public final boolean mostrarNotificacion() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel canalNotificacion =
        new NotificationChannel(CANAL_ID, "Conexión", NotificationManager.IMPORTANCE_DEFAULT);
    canalNotificacion.setSound(null, null);
    canalNotificacion.enableVibration(false);
    canalNotificacion.setShowBadge(false);
    // The channel is created on every call, which also makes repeated calls harmless.
    nm.createNotificationChannel(canalNotificacion);
    try {
      // Removes the channel with the "gps" id; a failure is only logged.
      nm.deleteNotificationChannel("gps");
    } catch (Exception e) {
      Log.w(TAG, "No se pudo borrar el canal viejo", e);
    }

    PendingIntent contenido = null;
    // The launch intent may be null, in which case the notification has no tap action and no open
    // button.
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      contenido =
          PendingIntent.getActivity(
              this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Pedido vigente = no es solo SOS, hay sesión, hay pedido y no venció su ventana.
    long ahoraMs = relojMs.invoke();
    Pedido p = pedido;
    long limite = pedidoLimiteMs;
    if (soloSos || sinSesion || p == null || ahoraMs >= limite) {
      p = null;
    }

    // Al vencer el pedido la notificación se vuelve a dibujar sin él.
    handler.removeCallbacks(recordatorioPedido);
    if (p != null) {
      // Schedules a redraw at the order deadline: a deadline 300,000 ms away posts the reminder
      // 300,000 ms later.
      handler.postDelayed(recordatorioPedido, Math.max(0L, pedidoLimiteMs - ahoraMs));
    }
    // Title priority is no session, then SOS-only, then connected; a current order overrides it
    // below, which can only happen when neither of the first two holds.
    String titulo =
        sinSesion
            ? "Inicia sesión para enviar tu alerta"
            : soloSos ? "SOS activo · compartiendo tu ubicación" : "Conectado · compartiendo tu ubicación";
    PendingIntent accionSos =
        PendingIntent.getBroadcast(
            this,
            SOS_DESDE_NOTIFICACION,
            new Intent(this, SosDesdeLaNotificacion.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    ZoneId zona = ZonaHoraria.local;
    Notification.Builder b = new Notification.Builder(this, CANAL_ID);
    if (p != null) {
      String comercio = p.comercio;
      String recortado = comercio != null ? Textos.recortar(comercio).toString() : null;
      titulo =
          recortado != null && recortado.length() > 0
              ? "Pedido en curso · ".concat(recortado)
              : "Pedido en curso";
    }
    b.setContentTitle(titulo)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setSmallIcon(2131165301)
        .setColor(-1690742)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentIntent(contenido);

    // El pedido vive en la segunda línea: a qué hora hay que recoger o entregar.
    if (p != null) {
      // "Recoge" while the order state is "hacia_comercio" or "en_comercio"; any other state gives
      // "Entrega".
      String accionEntrega =
          !p.estado.equals("hacia_comercio") && !p.estado.equals("en_comercio")
              ? "Entrega"
              : "Recoge";
      Number limitePedido = p.limiteMs;
      String desc;
      if (limitePedido != null) {
        ZonedDateTime hora = Instant.ofEpochMilli(limitePedido.longValue()).atZone(zona);
        // Converts to 12-hour time: hour 0 gives 12 a. m., hour 13 gives 1 p. m., and hour 12
        // gives 12 p. m.
        int hora12 = hora.getHour() % 12 == 0 ? 12 : hora.getHour() % 12;
        String minuto = Textos.rellenar(2, String.valueOf(hora.getMinute()));
        // Non-breaking spaces keep the meridiem marker on one line.
        String mer = hora.getHour() < 12 ? "a.\u00a0m." : "p.\u00a0m.";
        desc = accionEntrega + " antes de " + (hora12 + ":" + minuto + " " + mer);
      } else {
        desc = accionEntrega.concat(" el pedido");
      }
      b.setContentText(desc);
    }

    // The SOS action is always added; the open action only when a launch intent exists, with a
    // shorter label while an order is shown.
    b.addAction(
        new Notification.Action.Builder(
                Icon.createWithResource(this, 2131165301), "SOS", accionSos)
            .build());
    if (contenido != null) {
      String nombreAbrir = p != null ? "Abrir" : "Abrir Veloz Reparto";
      b.addAction(
          new Notification.Action.Builder(
                  Icon.createWithResource(this, 2131165301), nombreAbrir, contenido)
              .build());
    }
    Notification notificacion = b.build();
    try {
      // From Android Q the overload with a foreground service type argument is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIF_ID, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIF_ID, notificacion);
      }
      // Only set on success; a false return makes onStartCommand abort.
      enPrimerPlano = true;
      return true;
    } catch (Exception e) {
      Log.w(TAG, "startForeground falló", e);
      return false;
    }
  }

  /**
   * Persists both flags so a restart without the start action comes back SOS-only, then switches
   * mode if needed and redraws the notification with the SOS title.
   */
  public final void pasarASos() {
    soloSos = true;
    SharedPreferences prefs = AyudanteGps.preferencias(this);
    prefs.edit().putBoolean("conectado", true).putBoolean("solo_sos", true).apply();
    CanalSocket c = canal;
    if (c != null) c.enviar("soloSos", Boolean.TRUE, null);
    if (modo != ModoGps.SOS) cambiarModo(ModoGps.SOS);
    mostrarNotificacion();
  }

  // ───── Ubicación: proveedores ───────────────────────────────────────────

  public final void pedirUbicaciones() {
    // Removes the earlier registration first so repeated calls do not stack updates.
    ubicaciones.removeUpdates(this);
    for (String proveedor : Arrays.asList("gps", "network")) {
      // Providers missing on the device are skipped.
      if (!ubicaciones.getAllProviders().contains(proveedor)) continue;
      try {
        // From Android S a LocationRequest carries the mode's interval and quality, and updates
        // arrive through EjecutorServicioGps; older versions use a minimum distance of 0 on the
        // main looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          long intervalo = modo.intervaloMs;
          int calidad =
              modo.altaPrecision
                  ? LocationRequest.QUALITY_HIGH_ACCURACY
                  : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
          LocationRequest request = new LocationRequest.Builder(intervalo).setQuality(calidad).build();
          ubicaciones.requestLocationUpdates(proveedor, request, new EjecutorServicioGps(this, 2), this);
          continue;
        }
        ubicaciones.requestLocationUpdates(proveedor, modo.intervaloMs, 0f, this, Looper.getMainLooper());
      } catch (SecurityException e) {
        Log.w(TAG, "Sin permiso para " + proveedor, e);
      }
    }
  }

  public final void programarPulso() {
    // Due time on the elapsed-realtime clock: last pulse at 1,000,000 ms plus a 180,000 ms
    // interval gives 1,180,000 ms. The same PendingIntent is reused, so a new alarm replaces the
    // pending one.
    long vence = pulso.ultimoMs + pulso.intervaloMs;
    PendingIntent pi =
        PendingIntent.getBroadcast(
            this,
            0,
            new Intent(this, PulsoReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    boolean exactaPermitida;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) exactaPermitida = true;
    else {
      exactaPermitida = alarmas.canScheduleExactAlarms();
    }
    // Uses an exact alarm when allowed; a SecurityException or a missing permission falls through
    // to the inexact alarm.
    if (exactaPermitida || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      try {
        alarmas.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, vence, pi);
        return;
      } catch (SecurityException e) {
        Log.w(TAG, "Sin permiso para la alarma exacta; se usa la inexacta", e);
      }
    } else {
      Log.w(TAG, "Pulso con alarma inexacta: falta la exención de optimización de batería");
    }
    alarmas.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, vence, pi);
  }

  /** Si la alarma del pulso lleva más de un minuto de atraso, se vuelve a armar. */
  public final void revisarAlarmaPulso() {
    // Only while connected and not stopping; a pending pulse reschedules itself when it ends.
    if (!conectado || detenido || deteniendo) return;
    long ahoraMs = SystemClock.elapsedRealtime();
    if (!pulsoPendiente) {
      // One minute of slack: with the last pulse at 1,000,000 ms and a 180,000 ms interval, the
      // alarm is re-armed only after 1,240,000 ms.
      if (ahoraMs > pulso.ultimoMs + pulso.intervaloMs + 60000L) {
        Log.w(TAG, "La alarma del pulso se perdió; se vuelve a armar");
        programarPulso();
      }
    }
  }

  // ───── Ciclo de vida ────────────────────────────────────────────────────

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null, so the service can only be started, not bound.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The system services are fetched here, before any path that uses them.
    ubicaciones = (LocationManager) getSystemService(LOCATION_SERVICE);
    sensores = (SensorManager) getSystemService(SENSOR_SERVICE);
    alarmas = (AlarmManager) getSystemService(ALARM_SERVICE);
    activo = true;
    instance = this;
    // Routes fall-settings changes to this instance; onDestroy only unhooks it if it is still this
    // one.
    Caidas.oyente = alCambiarAjustesCaidas;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            cargadorConectado,
            new IntentFilter(Intent.ACTION_POWER_CONNECTED),
            RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(cargadorConectado, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
      }
    } catch (Exception e) {
      // A failed registration is only logged, and the later unregister may throw, which onDestroy
      // ignores.
      Log.w(TAG, "No se pudo escuchar el cargador; la batería se relee en el pulso", e);
    }
  }

  @Override
  public void onDestroy() {
    // Clears every pending timeout first so none runs during or after teardown.
    handler.removeCallbacksAndMessages(null);
    cancelarPulso();
    detenerUbicacion();
    conexion.cerrar();
    activo = false;
    // Leaves a newer instance in place if one has already replaced this one.
    if (instance == this) instance = null;
    if (Caidas.oyente == alCambiarAjustesCaidas) {
      Caidas.oyente = null;
    }
    try {
      unregisterReceiver(cargadorConectado);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    // Each incoming fix also checks whether the pulse alarm went missing.
    revisarAlarmaPulso();

    FixUbicacion fix = aFix(location);
    // Fix time on the boot clock, not the wall clock.
    long ahora = fix.tiempoMs;

    boolean esGps = Objects.equals(location.getProvider(), "gps");
    // Gps fixes are always evaluated; network fixes only when no gps fix was accepted for two mode
    // intervals, for example after 10,000 ms with a 5,000 ms interval.
    if (esGps || ahora - ultimoGpsMs >= 2L * modo.intervaloMs) {
      FixUbicacion ubiAnterior = this.ultimaUbicacion;
      boolean calza = FiltroUbicacion.esCreible(ubiAnterior, fix);
      if (!calza) {
        // Un fix rechazado se acepta si se repite de forma consistente.
        if (ubiAnterior != null
            && fix.precision <= 50.0F
            && ahora - ubiAnterior.tiempoMs >= 1000L
            && FiltroUbicacion.esConsistente(ubiAnterior, fix)) {
          // The counter is compared against an unchanged previous fix, so the third consecutive
          // consistent fix is accepted.
          if (++fixesConsecutivos >= MAX_CONSECUTIVOS) {
            calza = true;
          }
        } else {
          fixesConsecutivos = 0;
        }
      }
      if (calza) {
        fixesConsecutivos = 0;
        ultimaUbicacion = fix;
        huboFix = true;
        if (esGps) ultimoGpsMs = ahora;
        DetectorCaidas detector = detectorCaidas;
        if (detector != null) {
          Float vel = fix.velocidad;
          // Converts m/s to km/h, for example 5 m/s gives 18 km/h, and records the time of the
          // last fix at or above the detector's speed.
          Double kmh = vel != null ? Double.valueOf(vel.floatValue() * 3.6) : null;
          if (kmh != null && kmh >= detector.velocidadMinimaKmh) detector.ultimoRapidoMs = ahora;
        }
        // The map is built once and shared by every listener.
        LinkedHashMap punto = datosUbicacion(fix);
        for (Iterator it = oyentesUbicacion.iterator(); it.hasNext(); ) {
          ((Oyente) it.next()).invoke(punto);
        }
        if (modo.permiteReposo) {
          FixUbicacion ref = (FixUbicacion) referenciaQuieto.valor;
          boolean seFijoRef = false;
          // A move beyond 30 m resets the reference; a fix within 30 m leaves it untouched, so the
          // two minutes run from the first fix at that spot.
          if (ref == null || FiltroUbicacion.distanciaM(ref, fix) > 30.0) {
            // Se movió: la referencia pasa a ser este fix.
            referenciaQuieto.valor = fix;
          } else if (ahora - ref.tiempoMs >= 120_000L) {
            seFijoRef = true;
          }
          if (seFijoRef) {
            // Rest is only entered if at least one wake sensor exists; without one, location
            // updates simply continue.
            boolean haySensorParaDespertar =
                sensores.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null
                    || sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;

            if (haySensorParaDespertar) {
              enReposo = true;
              // Location updates stop; pulses continue through the alarm and take a single fix
              // while resting.
              ubicaciones.removeUpdates(this);
              actualizarDetectorCaidas();

              Sensor motion = sensores.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
              if (motion != null) {
                // A one-shot trigger; detenerSensoresReposo cancels it if rest ends another way.
                sensores.requestTriggerSensor(disparadorMovimiento, motion);
              } else {
                // Sin sensor de movimiento significativo se escucha el acelerómetro.
                sensores.registerListener(
                    oyenteAcelerometro,
                    sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Provider changes are ignored; updates are only requested again through pedirUbicaciones.
   */
  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent yields a null action and falls through to the branch that restores the saved
    // session.
    String action = intent != null ? intent.getAction() : null;
    if (Objects.equals(action, "ve.dizzy.dizzy_riders.gps.DETENER")) {
      // AyudanteGps.debePasarASos decides whether a stop request turns into SOS-only mode instead
      // of stopping.
      AccionDetener alDetener =
          AyudanteGps.debePasarASos(this) ? AccionDetener.PASAR_A_SOS : AccionDetener.DETENER;
      if (alDetener == AccionDetener.PASAR_A_SOS) {
        pasarASos();
        return START_STICKY;
      }
      // Saving conectado as false makes a later restart without the start action abort.
      deteniendo = true;
      AyudanteGps.preferencias(this).edit().putBoolean("conectado", false).apply();
      detenerUbicacion();
      CanalSocket c = canal;
      // With no channel there is no one to tell, so the service stops at once.
      if (c == null) {
        detener();
        return START_NOT_STICKY;
      }
      c.enviar("detener", null, new RespuestaServicioGps(this, 0));
      // Waits up to 8000 ms for the reply before timeoutDetener runs.
      handler.postDelayed(timeoutDetener, 8000L);
      return START_NOT_STICKY;
    }

    if (Objects.equals(action, "ve.dizzy.dizzy_riders.gps.MODO")) {
      String nombre = intent.getStringExtra("modo");
      cambiarModo(ModoGpsBuscador.desdeClave(nombre));
      return START_STICKY;
    }

    if (Objects.equals(action, "ve.dizzy.dizzy_riders.gps.PULSO")) {
      // A pulse is only handled while connected, not stopping and with no pulse already in flight.
      if (conectado && !detenido && !deteniendo && !pulsoPendiente) {
        long ahora = SystemClock.elapsedRealtime();
        boolean ignorando =
            ((PowerManager) getSystemService(POWER_SERVICE))
                .isIgnoringBatteryOptimizations(getPackageName());
        Log.i(
            TAG,
            "Pulso: " + (ahora - (pulso.ultimoMs + pulso.intervaloMs)) / 1000L
                + " s tarde; exención de batería: " + ignorando);
        long ahoraDecision = SystemClock.elapsedRealtime();
        // Before the due time the alarm is only re-armed; while resting a single fix is requested;
        // otherwise the pulse is sent without a fix.
        AccionPulso accion =
            ahoraDecision < pulso.ultimoMs + pulso.intervaloMs
                ? AccionPulso.NINGUNA
                : enReposo ? AccionPulso.FIX_UNICO : AccionPulso.ENVIAR;
        switch (accion) {
          case NINGUNA:
            programarPulso();
            gestorPulsos.liberar();
            return START_STICKY;
          case FIX_UNICO:
            {
              // En reposo no hay actualizaciones de ubicación: se pide un fix suelto.
              pulsoPendiente = true;
              boolean sinAltaPrecision = !modo.altaPrecision;
              CallbackFixUnico alObtener = new CallbackFixUnico(this, 0);
              FixUnico fix = new FixUnico(ubicaciones, sinAltaPrecision, alObtener);
              fixUnico = fix;
              // The single fix gets 30000 ms, with a second callback for when that time runs out.
              fix.iniciar(30000L, new CallbackFixUnico(this, 1));
              return START_STICKY;
            }
          default:
            // Radio data is attached only when no fix was accepted since the previous pulse.
            enviarPulso(null, !huboFix);
            return START_STICKY;
        }
      }
      // An ignored pulse alarm still balances gestorPulsos, unless a pulse is in flight and will
      // release it itself.
      if (!pulsoPendiente) gestorPulsos.liberar();
      return START_STICKY;
    }

    boolean iniciar = Objects.equals(action, "ve.dizzy.dizzy_riders.gps.INICIAR");
    SharedPreferences prefs = AyudanteGps.preferencias(this);
    // A stop in progress forces the reset block even when the session is only being restored.
    boolean reiniciar = deteniendo;
    ModoGps modoSos = ModoGps.SOS;
    if (iniciar) {
      long nuevoRiderId = intent.getLongExtra("riderId", 0L);
      boolean hayCliente = conexion.actual != null;
      // A start also resets everything when a client exists for a different rider.
      reiniciar = deteniendo || hayCliente && riderId != nuevoRiderId;
      modo = ModoGpsBuscador.desdeClave(intent.getStringExtra("modo"));
      String url = intent.getStringExtra("apiUrl");
      apiUrl = url == null ? "" : url;
      riderId = nuevoRiderId;
      boolean nuevoSoloSos = intent.getBooleanExtra("soloSos", false);
      // The back is told about an SOS-only change only on an existing connection; a new connection
      // carries it some other way or not at all.
      if (conexion.actual != null && nuevoSoloSos != soloSos) {
        CanalSocket c = canal;
        if (c != null) c.enviar("soloSos", nuevoSoloSos, null);
      }
      soloSos = nuevoSoloSos;
      // A pending SOS overrides the requested mode.
      if (prefs.getBoolean("sos_pendiente", false)) {
        modo = modoSos;
      }
    } else {
      // Reinicio del sistema: se recupera la sesión guardada.
      if (!prefs.getBoolean("conectado", false)) {
        abortar("El rider no estaba conectado");
        return START_NOT_STICKY;
      }
      String guardado = prefs.getString("modo", null);
      // The saved mode is used unless an SOS is pending, which keeps SOS mode.
      if (!prefs.getBoolean("sos_pendiente", false)) {
        modoSos = ModoGpsBuscador.desdeClave(guardado);
      }
      modo = modoSos;
      String url = prefs.getString("api_url", "");
      apiUrl = url == null ? "" : url;
      riderId = prefs.getLong("rider_id", 0L);
      soloSos = prefs.getBoolean("solo_sos", false);
    }
    // Fine location is always required; background location only when the service was not started
    // explicitly.
    if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
            == PackageManager.PERMISSION_GRANTED
        && (iniciar
            || checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION")
                == PackageManager.PERMISSION_GRANTED)) {
      if (apiUrl.length() == 0 || riderId == 0L) {
        abortar("Falta la URL del back o el rider");
        return START_NOT_STICKY;
      }
      if (!mostrarNotificacion()) {
        abortar("Android no permitió el servicio en primer plano");
        return START_NOT_STICKY;
      }
      if (iniciar) {
        // Saved only on an explicit start; the restore path just read these same values.
        prefs
            .edit()
            .putBoolean("conectado", true)
            .putString("modo", modo.clave)
            .putString("api_url", apiUrl)
            .putLong("rider_id", riderId)
            .putBoolean("solo_sos", soloSos)
            .apply();
      }
      // Resets every piece of session state before connecting again, ending with location and fall
      // listening turned off.
      if (reiniciar) {
        handler.removeCallbacksAndMessages(null);
        cancelarPulso();
        conexion.cerrar();
        canal = null;
        deteniendo = false;
        conectado = false;
        enReposo = false;
        esperandoRespuesta = false;
        reintentos = 0;
        ultimaUbicacion = null;
        fixesConsecutivos = 0;
        huboFix = false;
        referenciaQuieto.valor = null;
        detenerUbicacion();
      }
      // Marks a start that restores a saved session with no live client.
      if (!iniciar && conexion.actual == null) {
        revivido = true;
      }
      // Without a client the service connects and returns; the mode is applied later, not here.
      if (conexion.actual == null) {
        conectar();
        return START_STICKY;
      }
      // With a live client only the mode, intervals and listeners are refreshed.
      cambiarModo(modo);
      return START_STICKY;
    }
    // Even without permission, a pending SOS is handed to ProgramadorSos before aborting.
    if (prefs.getBoolean("sos_pendiente", false)) {
      ProgramadorSos.programar(this, riderId, apiUrl);
    }
    abortar("Falta el permiso de ubicación (o el de segundo plano)");
    return START_NOT_STICKY;
  }

  /**
   * Logs the reason, clears the saved connection through AyudanteGps, then stops.
   */
  public final void abortar(String motivo) {
    Log.w(TAG, motivo);
    AyudanteGps.desconectar(AyudanteGps.preferencias(this));
    detener();
  }

  /**
   * Idempotent: does nothing unless the listener is registered.
   */
  public final void quitarOyenteCaidas() {
    if (!sensorRegistrado) {
      return;
    }
    sensores.unregisterListener(oyenteCaidas);
    sensorRegistrado = false;
  }

  /** Detiene el servicio y avisa a los oyentes de detención. */
  public final void detener() {
    // Runs only once; timeouts, pulse and location are cleared before the notification is removed
    // and the service stops, then stop listeners are told.
    if (!detenido) {
      detenido = true;
      enPrimerPlano = false;
      handler.removeCallbacksAndMessages(null);
      cancelarPulso();
      detenerUbicacion();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      for (Iterator it = oyentesDetencion.iterator(); it.hasNext(); ) {
        ((Oyente) it.next()).invoke(Boolean.FALSE);
      }
    }
  }

  /**
   * The timeout is removed even when no pulse is pending, so a late reply cannot leave it armed.
   */
  public final void terminarPulso() {
    handler.removeCallbacks(timeoutPulso);
    if (!pulsoPendiente) {
      return;
    }
    pulsoPendiente = false;
    long ahora = SystemClock.elapsedRealtime();
    // The pulse clock only moves forward, so the next due time is measured from when this cycle
    // ended.
    if (ahora > pulso.ultimoMs) {
      pulso.ultimoMs = ahora;
    }
    // Reschedules only while the session is still live; gestorPulsos is released in either case.
    if (conectado && !detenido && !deteniendo) {
      programarPulso();
    }
    gestorPulsos.liberar();
  }
}
