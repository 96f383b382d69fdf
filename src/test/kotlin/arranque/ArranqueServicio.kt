/*
 * Start of ServicioGps in its host. Robolectric plays Android: it builds the service with the
 * INICIAR intent, grants location, feeds locations, fires the pulse alarm and presses the
 * notification's SOS action; the service's own classes do the rest against the back at -Dapi.
 * Not part of the default test run: see the README.
 */
package arranque

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ve.dizzy.dizzy_riders.gps.ServicioGps

@RunWith(RobolectricTestRunner::class)
class ArranqueServicio {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Back address comes from the -Dapi system property, with a local default; -Drider picks the
     * rider the same way, 7 by default.
     */
    private val api = System.getProperty("api") ?: "http://127.0.0.1:8090"

    /**
     * Polls every 20 ms for up to 15 s of wall time and idles the main looper each round so posted
     * work runs. It fails with a message naming the back if the condition still does not hold.
     */
    private fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (!condicion() && System.currentTimeMillis() < fin) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(condicion()) { "el back en $api no contestó" }
    }

    private fun accion(nombre: String) = Intent(app, ServicioGps::class.java).setAction("ve.dizzy.dizzy_riders.gps.$nombre")

    private fun mostrar(svc: ServicioGps, momento: String) {
        // Title and text of the notification the service last put in the foreground; a missing
        // text prints as blank.
        val extras = shadowOf(svc).lastForegroundNotification.extras
        println("Notificación ($momento): ${extras.getString(Notification.EXTRA_TITLE)} | ${extras.getString(Notification.EXTRA_TEXT) ?: ""}")
    }

    @Test
    fun arrancar() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val inicio = accion("INICIAR").putExtra("riderId", (System.getProperty("rider") ?: "7").toLong())
            .putExtra("apiUrl", api).putExtra("modo", "libre")
        // create() runs only onCreate, so the INICIAR intent is also delivered by hand through
        // onStartCommand; the start ids go up by one with each call.
        val control = Robolectric.buildService(ServicioGps::class.java, inicio).create()
        val svc = control.get()
        svc.onStartCommand(inicio, 0, 1)
        esperar { svc.conectado }
        mostrar(svc, "conectado")

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (i in 1..3) {
            // Three fixes 0.0005° of latitude apart, about 55 m each, stamped with the current
            // clocks, with 5 s of looper time after each one.
            shadowOf(lm).simulateLocation(Location("gps").apply {
                latitude = 10.49 + i * 0.0005
                longitude = -66.88
                accuracy = 8f
                speed = 6f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                time = System.currentTimeMillis()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }

        // Llega la hora del pulso: Android dispara la alarma y PulsoReceiver arranca el servicio.
        val alarmas = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Advancing the looper by the service's pulse interval makes the alarm due; its
        // PendingIntent is then fired the way Android would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(svc.pulso.intervaloMs))
        alarmas.nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records the start that PulsoReceiver asks for instead of running it, so the
        // test hands that intent to onStartCommand.
        svc.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        esperar { !svc.pulsoPendiente }

        svc.onStartCommand(accion("MODO").putExtra("modo", "sos"), 0, 3)
        // The first notification action is the SOS button, and idling the looper delivers its
        // broadcast.
        shadowOf(svc).lastForegroundNotification.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        mostrar(svc, "tras el SOS")

        svc.onStartCommand(accion("DETENER"), 0, 4)
        // DETENER sets detenido only after the back answers or its wait runs out, so the service
        // is destroyed after that.
        esperar { svc.detenido }
        control.destroy()
        // Fetches what the back logged from its /recibido endpoint and prints it.
        val recibido = OkHttpClient().newCall(Request.Builder().url("$api/recibido").build()).execute().body.string()
        println("El back recibió: $recibido")
    }
}
