/*
 * Robolectric tests for ServicioGps against a BackDizzy that each test instance creates and
 * starts. A test starts the service through iniciar, which builds it and calls onStartCommand by
 * hand, or through unido, which also grants location and waits for the join. Assertions read the
 * frames the back logged, the shared preferences, the foreground notification and the service's
 * public fields. The @After step destroys the service and the back and resets the static
 * ServicioGps.pedido and Caidas.ajustes so they do not carry into the next test.
 */
package ve.dizzy.dizzy_riders.gps

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import back.BackDizzy
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.Shadows.shadowOf
import unnamed.AjustesCaidas
import unnamed.AyudanteGps
import unnamed.Caidas
import unnamed.ModoGps

@RunWith(RobolectricTestRunner::class)
class ServicioGpsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own back.
     */
    private val back = BackDizzy().apply { iniciar(0) }
    private val prefs = AyudanteGps.preferencias(app)
    private lateinit var control: ServiceController<ServicioGps>
    /**
     * These are getters, so they re-read the current controller and system services after a test
     * starts the service a second time.
     */
    private val svc get() = control.get()
    private val lm get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val sensores get() = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * Tests that need motion add this sensor before starting the service.
     */
    private val acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @After
    fun cerrar() {
        control.destroy()
        back.cerrar()
        ServicioGps.pedido = null
        // Caidas.ajustes is static and a test can change it through the back, so it is restored
        // here.
        Caidas.ajustes = AjustesCaidas(true, 4.0, 20.0, 10_000L)
    }

    private fun accion(nombre: String) = Intent(app, ServicioGps::class.java).setAction("ve.dizzy.dizzy_riders.gps.$nombre")

    /**
     * By default the service starts as rider 7 in libre mode against this test's back; passing
     * null gives a start with no intent.
     */
    private fun iniciar(intent: Intent? = accion("INICIAR").putExtra("riderId", 7L)
        .putExtra("apiUrl", back.url()).putExtra("modo", "libre")): ServicioGps {
        control = Robolectric.buildService(ServicioGps::class.java, intent).create()
        control.get().onStartCommand(intent, 0, 1)
        return control.get()
    }

    private fun permiso() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Polls every 10 ms and idles the main looper each round, failing with "tiempo agotado" once
     * 10 s of wall time pass.
     */
    private fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "tiempo agotado" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Frames the back received, parsed as JSON and kept when their evento field matches.
     */
    private fun recibidos(evento: String) =
        back.recibido.map(::JSONObject).filter { it.optString("evento") == evento }

    private fun unido(): ServicioGps {
        permiso()
        iniciar()
        esperar { svc.conectado }
        return svc
    }

    /**
     * elapsedRealtimeNanos comes from the seconds argument, so the boot clock sees fixes that many
     * seconds apart; the wall time is simply now, and speed is set only when given.
     */
    private fun ubicacion(lat: Double, segundos: Long, velocidad: Float? = null) = Location("gps").apply {
        latitude = lat
        longitude = -66.9
        accuracy = 5f
        elapsedRealtimeNanos = segundos * 1_000_000_000L
        time = System.currentTimeMillis()
        velocidad?.let { speed = it }
    }

    private fun notificacion(): Notification = shadowOf(svc).lastForegroundNotification

    @Test
    fun elInicioGuardaLaSesionSeUneAlBackYMuestraLaNotificacion() {
        unido()
        // The session is saved so a later start with no intent can rebuild it.
        assertTrue(prefs.getBoolean("conectado", false))
        assertEquals(7L, prefs.getLong("rider_id", 0))
        assertEquals(back.url(), prefs.getString("api_url", null))
        esperar { recibidos("modo").isNotEmpty() }
        // single() also checks that exactly one unirse frame went out.
        assertEquals(7L, recibidos("unirse").single().getLong("rider"))
        assertEquals("libre", recibidos("modo").single().getString("datos"))
        assertEquals("Conectado · compartiendo tu ubicación", notificacion().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ic_notificacion", svc.resources.getResourceEntryName(notificacion().smallIcon.resId))
    }

    @Test
    fun sinUrlOSinPermisoAbortaYUnSosPendienteSeReprograma() {
        permiso()
        // With no apiUrl the service stops at once and clears the saved connected flag.
        iniciar(accion("INICIAR").putExtra("riderId", 7L))
        assertTrue(svc.detenido)
        assertFalse(prefs.getBoolean("conectado", true))
        control.destroy()

        prefs.edit().putBoolean("sos_pendiente", true).apply()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With an SOS pending and location denied, the stop leaves a retry alarm whose intent asks
        // for sos mode on the same back URL.
        iniciar(accion("INICIAR").putExtra("riderId", 7L).putExtra("apiUrl", back.url()))
        assertTrue(svc.detenido)
        val alarmas = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)
        val reintento = shadowOf(alarmas.nextScheduledAlarm!!.operation).savedIntent
        assertEquals("sos", reintento.getStringExtra("modo"))
        assertEquals(back.url(), reintento.getStringExtra("apiUrl"))
    }

    @Test
    fun tras_un_reinicio_recupera_la_sesion_guardada() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Saved session: rider 9 in SOS mode. A null intent makes the service rebuild from it,
        // mark itself revivido and join as rider 9.
        prefs.edit().putBoolean("conectado", true).putString("modo", "sos").putString("api_url", back.url())
            .putLong("rider_id", 9L).apply()
        iniciar(null)
        esperar { svc.conectado }
        assertTrue(svc.revivido)
        assertEquals(ModoGps.SOS, svc.modo)
        assertEquals(9L, recibidos("unirse").single().getLong("rider"))
    }

    @Test
    fun cambiarDeModoAvisaAlBackYCambiaElPulso() {
        unido()
        svc.onStartCommand(accion("MODO").putExtra("modo", "sos"), 0, 2)
        // The pulse interval follows the new mode's intervaloPulsoMs, and the mode is saved and
        // sent to the back.
        assertEquals(ModoGps.SOS.intervaloPulsoMs, svc.pulso.intervaloMs)
        assertEquals("sos", prefs.getString("modo", null))
        esperar { recibidos("modo").any { it.getString("datos") == "sos" } }
    }

    @Test
    fun detenerEsperaLaRespuestaDelBack() {
        unido()
        svc.onStartCommand(accion("DETENER"), 0, 2)
        // The saved flag clears at once, but detenido waits for the back's answer; exactly one
        // detener frame goes out.
        assertFalse(svc.detenido)
        assertFalse(prefs.getBoolean("conectado", true))
        esperar { svc.detenido }
        assertEquals(1, recibidos("detener").size)
    }

    @Test
    fun detenerDuranteUnSosPasaASoloSos() {
        unido()
        svc.onStartCommand(accion("MODO").putExtra("modo", "sos"), 0, 2)
        svc.onStartCommand(accion("DETENER"), 0, 3)
        // A stop during SOS keeps the service alive in soloSos with the SOS title, and the back is
        // told soloSos.
        assertTrue(svc.soloSos)
        assertFalse(svc.detenido)
        assertEquals("SOS activo · compartiendo tu ubicación", notificacion().extras.getString(Notification.EXTRA_TITLE))
        esperar { recibidos("soloSos").isNotEmpty() }
    }

    @Test
    fun laAlarmaDelPulsoLoMandaYLaRespuestaCierraElCiclo() {
        unido()
        // Sets the last pulse a million ms back on the boot clock, long before any pulse interval
        // would end.
        svc.pulso.ultimoMs = -1_000_000L
        PulsoReceiver().onReceive(app, Intent())
        // The receiver takes the shared wake lock before the service starts. The back's reply then
        // closes the cycle, releases the lock and stamps ultimoMs with the boot clock.
        assertTrue(ServicioGps.wakeLock.isHeld)
        val pulso = shadowOf(app).nextStartedService
        assertEquals("ve.dizzy.dizzy_riders.gps.PULSO", pulso.action)
        svc.onStartCommand(pulso, 0, 2)
        assertTrue(svc.pulsoPendiente)
        esperar { !svc.pulsoPendiente }
        assertFalse(ServicioGps.wakeLock.isHeld)
        assertEquals(1, recibidos("pulso").size)
        assertEquals(SystemClock.elapsedRealtime(), svc.pulso.ultimoMs)
    }

    @Test
    fun enReposoElPulsoPideUnFixSuelto() {
        unido()
        lm.setProviderEnabled("network", true)
        // Forcing enReposo makes the pulse ask for a one-off fix, and the pulse goes out only when
        // that fix arrives, carrying its latitude of 10.5.
        svc.enReposo = true
        svc.pulso.ultimoMs = -1_000_000L
        svc.onStartCommand(accion("PULSO"), 0, 2)
        assertNotNull(svc.fixUnico)
        // Sin alta precisión el fix suelto se pide a la red.
        lm.simulateLocation(ubicacion(10.5, 1).apply { provider = "network" })
        esperar { recibidos("pulso").isNotEmpty() }
        assertEquals(10.5, (recibidos("pulso").single().getJSONObject("datos")).getDouble("lat"), 0.0)
    }

    @Test
    fun lasUbicacionesCreiblesLleganAlBackYUnSaltoSoloTrasRepetirse() {
        unido()
        lm.simulateLocation(ubicacion(10.5, 1))
        // 0.1° son unos 11 km en 10 s: solo se acepta al tercer fix seguido que calza.
        for (s in listOf(11L, 12L, 13L)) lm.simulateLocation(ubicacion(10.6, s))
        shadowOf(Looper.getMainLooper()).idle()
        // The accepted jump is the current location, yet the back gets exactly two ubicacion
        // frames, 10.5 then 10.6, so the 10.6 position is sent once.
        assertEquals(10.6, svc.ultimaUbicacion.lat, 0.0)
        esperar { recibidos("ubicacion").size == 2 }
        assertEquals(listOf(10.5, 10.6), recibidos("ubicacion").map { it.getJSONObject("datos").getDouble("lat") })
    }

    @Test
    fun quietoDosMinutosEntraEnReposoYElMovimientoLoDespierta() {
        sensores.addSensor(acelerometro)
        unido()
        // The same spot at 1 s, 60 s and 121 s of boot time means more than two minutes without
        // moving.
        for (s in listOf(1L, 60L, 121L)) lm.simulateLocation(ubicacion(10.5, s))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(svc.enReposo)
        // The vector (0, 4, 14) has a magnitude of about 14.6 m/s², which is enough motion to
        // leave rest.
        sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acelerometro, floatArrayOf(0f, 4f, 14f)).build())
        assertFalse(svc.enReposo)
    }

    @Test
    fun unGolpeTrasIrRapidoPasaASosYElBackPuedeCambiarElUmbral() {
        sensores.addSensor(acelerometro)
        unido()
        assertTrue(svc.sensorRegistrado)
        // The back pushes umbralG 3.0 on the caidas channel; it arrives asynchronously, so the
        // test waits for umbralActual.
        back.empujar(7L, "caidas", JSONObject().put("umbralG", 3.0))
        esperar { svc.umbralActual.umbralG == 3.0 }
        // A fix at 10 m/s stamped with the current boot time counts as recent fast movement.
        lm.simulateLocation(ubicacion(10.5, SystemClock.elapsedRealtime() / 1000, velocidad = 10f))
        shadowOf(Looper.getMainLooper()).idle()
        // The vector (0, 20, 25) has a magnitude of about 32 m/s², about 3.3 g, which is above the
        // 3.0 threshold, so the service goes to SOS with soloSos.
        sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acelerometro, floatArrayOf(0f, 20f, 25f)).build())
        assertTrue(svc.soloSos)
        assertEquals(ModoGps.SOS, svc.modo)
    }

    @Test
    fun elPedidoDelBackSaleEnLaNotificacionYSuBotonSosPasaASos() {
        unido()
        val limite = System.currentTimeMillis() + 3_600_000
        // The comercio arrives padded with spaces, and the title shows it trimmed; the limit is
        // one hour ahead.
        back.empujar(7L, "pedido", JSONObject().put("comercio", " Arepera ").put("estado", "en_camino")
            .put("limiteMs", limite).put("hastaMs", limite))
        esperar { ServicioGps.pedido != null }
        assertEquals("Pedido en curso · Arepera", notificacion().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notificacion().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Entrega antes de "))
        // The SOS button's broadcast finds the service alive, so it switches to SOS in place.
        notificacion().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(svc.soloSos)
        assertEquals("SOS activo · compartiendo tu ubicación", notificacion().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun alConectarElCargadorSeMandaUnPulso() {
        unido()
        // The charger broadcast must give a pulse frame, and the pulse cycle must then close.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        esperar { recibidos("pulso").isNotEmpty() && !svc.pulsoPendiente }
    }

    @Test
    fun unaConexionPerdidaSeReintentaHastaUnirseOtraVez() {
        unido()
        // Closing the back drops the socket, so conectado turns false.
        back.cerrar()
        esperar { !svc.conectado }
        // El back vuelve en otra dirección: la reconexión la toma de apiUrl.
        val nuevo = BackDizzy().apply { iniciar(0) }
        svc.apiUrl = nuevo.url()
        try {
            // Two seconds of looper time let delayed work on the main looper run, including the
            // reconnection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            esperar { svc.conectado }
            // Once joined again the retry count reads 0, and the new back saw exactly one unirse.
            assertEquals(0, svc.reintentos)
            assertEquals(1, nuevo.recibido.map(::JSONObject).count { it.optString("evento") == "unirse" })
        } finally {
            // The @After step closes only the first back, so this one is closed here even when an
            // assertion fails.
            nuevo.cerrar()
        }
    }
}
