/*
 * Tests the main driving screen Navegando once a session is open. It covers sending positions,
 * switching between free and busy, trip offers pushed through the host, the heat map built from
 * the central's events, panic, exit, logout and central messages. Most tests start from
 * Prueba.navegando(), act through buttons, menu items, pushes or location fixes, and then poll
 * ServidorCentral or Navegando's fields with anfitrion.esperar until the effect appears or the
 * timeout passes.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import servidor.ServidorCentral;

public class NavegandoTest extends Prueba {
	/**
	 * Trip-offer payload: the two %s take the comma-separated ids of nearby vehicles and their
	 * push tokens, in the same order. Delegating hands the trip to the id that follows VEHICULO
	 * (10). For example, "30,10,20,40" gives 20, while in "20,10" vehicle 10 is last and there is
	 * no next id.
	 */
	static final String PEDIDO = "{\"IdViaje\":500,\"Observaciones\":\"Pasajera con valija\",\"IdCercanos\":\"%s\","
			+ "\"IdGCMCercanos\":\"%s\",\"IdGCMPasajero\":\"\"}";

	@Test
	public void pantallaPrincipalMuestraElVehiculoYEnviaSuPosicion() throws Exception {
		Navegando n = navegando();
		// The label is built from Apellido, Nombre, NroRegistro and Patente in the session file
		// that sesionGuardada writes.
		assertEquals("Pérez, Juan\nRegistro: R-1010 - Patente: AB123CD", texto(n, R.id.textoSesion));
		// Before any heat-map data, the only marker is the vehicle's own.
		assertEquals(1, n.mapa.markers.size());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(Navegando.NOTIFICATION_ID) != null);
		// A GPS fix must both reach the central for VEHICULO and move the vehicle marker.
		anfitrion.posicion(LAT_SAN_MARTIN, LNG_SAN_MARTIN, "gps", 10);
		assertTrue(anfitrion.esperar(() -> ServidorCentral.posicion(VEHICULO) != null, 5000));
		assertEquals(LAT_SAN_MARTIN, ServidorCentral.posicion(VEHICULO)[0], 1e-9);
		assertEquals(LAT_SAN_MARTIN, n.posicionVehiculo.getPosition().latitude, 1e-9);
	}

	@Test
	public void sinRegistroDePushAvisaYCierra() throws Exception {
		sesionIniciada();
		((Config) app).setURL("http://servidor.invalid/ws/");
		Navegando n = anfitrion.iniciar(Navegando.class, null);
		assertTrue(esperarAviso(app.getString(R.string.error)));
		assertTrue(anfitrion.esperar(n::isFinishing, 5000));
	}

	@Test
	public void botonEstadoAlternaLibreYOcupado() throws Exception {
		Navegando n = navegando();
		ImageButton estado = (ImageButton) n.findViewById(R.id.BtnEstado);
		// The first click marks the vehicle busy: the central records it unavailable, noDisponible
		// turns true, the button shows boton_ocupado and trip entry is disabled. The second click
		// reverses each of these.
		estado.performClick();
		assertTrue(anfitrion.esperar(() -> Boolean.FALSE.equals(ServidorCentral.disponible(VEHICULO)), 5000));
		assertTrue(anfitrion.esperar(() -> n.noDisponible, 5000));
		assertEquals(R.drawable.boton_ocupado, shadowOf(estado.getDrawable()).getCreatedFromResId());
		assertFalse(n.findViewById(R.id.BtnIngresarViaje).isEnabled());
		estado.performClick();
		assertTrue(anfitrion.esperar(() -> !n.noDisponible, 5000));
		assertEquals(Boolean.TRUE, ServidorCentral.disponible(VEHICULO));
		assertEquals(R.drawable.boton_libre, shadowOf(estado.getDrawable()).getCreatedFromResId());
		assertTrue(n.findViewById(R.id.BtnIngresarViaje).isEnabled());
	}

	@Test
	public void viajeOfrecidoSeAceptaYPasaARecogerPasajero() throws Exception {
		Navegando n = navegando();
		anfitrion.push("NuevoViaje", String.format(PEDIDO, "10,20", "t10,t20"));
		// A condition that is never true simply lets 200 ms pass while the host delivers the push,
		// giving the offer dialog time to appear.
		anfitrion.esperar(() -> false, 200);
		assertTrue(n.dialogoViaje.isShowing());
		assertEquals("Pasajera con valija", texto(n.contenidoDialogo, R.id.textObservaciones));
		n.contenidoDialogo.findViewById(R.id.BtnAceptarViaje).performClick();
		RecogerPasajero r = esperarPantalla(RecogerPasajero.class);
		Bundle b = r.getIntent().getExtras();
		assertEquals(500, b.getInt("IdViaje"));
		assertEquals("San Martín 1200, Mendoza", texto(r, R.id.dirOrigen));
		// Accepting moves trip 500 to "asignado" on the central and passes its id and origin
		// address to RecogerPasajero.
		assertEquals("asignado", ServidorCentral.viaje(500).getString("estado"));
	}

	@Test
	public void viajeDelegadoPasaAlSiguienteVehiculoCercano() throws Exception {
		Navegando n = navegando();
		anfitrion.push("NuevoViaje", String.format(PEDIDO, "30,10,20,40", "t30,t10,t20,t40"));
		anfitrion.esperar(() -> false, 200);
		n.contenidoDialogo.findViewById(R.id.BtnDelegarViaje).performClick();
		// The trip moves to 20, the id after 10 in "30,10,20,40", and Navegando resets idViaje to
		// 0.
		assertTrue(anfitrion.esperar(() -> ServidorCentral.viaje(500).optInt("vehiculo_id") == 20 && n.idViaje == 0, 5000));
		JSONObject pedido = ServidorCentral.peticiones("delegar_viaje.php").get(0);
		assertEquals("20", pedido.getString("IdVehiculoCerca"));
	}

	@Test
	public void ultimoVehiculoCercanoNoTieneAQuienDelegar() throws Exception {
		Navegando n = navegando();
		anfitrion.push("NuevoViaje", String.format(PEDIDO, "20,10", "t20,t10"));
		anfitrion.esperar(() -> false, 200);
		n.contenidoDialogo.findViewById(R.id.BtnDelegarViaje).performClick();
		assertTrue(anfitrion.esperar(() -> ServidorCentral.peticiones("delegar_viaje.php").size() == 1, 5000));
		// In "20,10" vehicle 10 is last, so the delegation request carries no IdVehiculoCerca key
		// at all.
		assertFalse(ServidorCentral.peticiones("delegar_viaje.php").get(0).has("IdVehiculoCerca"));
	}

	@Test
	public void ofertaDesapareceAlTerminarLaCuentaOSiElPasajeroCancela() throws Exception {
		Navegando n = navegando();
		anfitrion.push("NuevoViaje", String.format(PEDIDO, "10,20", "t10,t20"));
		anfitrion.esperar(() -> false, 200);
		// Moving the main looper 16 s ahead lets the offer countdown run out without real waiting.
		// The outcome matches delegating: vehicle 20 gets trip 500, idViaje returns to 0 and the
		// procesar dialog closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertFalse(n.dialogoViaje.isShowing());
		assertEquals(0, n.idViaje);
		assertTrue(anfitrion.esperar(() -> ServidorCentral.viaje(500).optInt("vehiculo_id") == 20 && !n.procesar.isShowing(), 5000));

		// A fresh offer is then cancelled by a ViajeCanceladoPasajero push with an empty payload,
		// which closes the dialog and shows the cancel toast.
		anfitrion.push("NuevoViaje", String.format(PEDIDO, "10,20", "t10,t20"));
		anfitrion.esperar(() -> false, 200);
		assertTrue(n.dialogoViaje.isShowing());
		anfitrion.push("ViajeCanceladoPasajero", "");
		assertTrue(esperarAviso(app.getString(R.string.cancel_pasajero)));
		assertFalse(n.dialogoViaje.isShowing());
	}

	@Test
	public void viajeEnLaPosicionActualPasaALlevarPasajero() throws Exception {
		LlevarPasajero l = viajeEnPosicionActual();
		assertEquals("San Martín 1200", texto(l, R.id.dirOrigen));
		// The trip id comes from the intent LlevarPasajero was started with; the central stores
		// the locality apart from the street shown on screen.
		JSONObject viaje = ServidorCentral.viaje(l.getIntent().getIntExtra("IdViaje", 0));
		assertEquals("comenzado", viaje.getString("estado"));
		assertEquals("Mendoza", viaje.getString("localidad"));
	}

	@Test
	public void sinPosicionOAlVolverDelDialogoSigueEnviandoLaPosicion() throws Exception {
		Navegando n = navegando();
		// The first click comes before any location fix; position updates must still reach the
		// central afterwards.
		n.findViewById(R.id.BtnIngresarViaje).performClick();
		anfitrion.posicion(LAT_SAN_MARTIN, LNG_SAN_MARTIN, "gps", 10);
		assertTrue(anfitrion.esperar(() -> ServidorCentral.posicion(VEHICULO) != null, 5000));
		n.findViewById(R.id.BtnIngresarViaje).performClick();
		// The trip-entry dialog is dismissed with the negative button, and a later fix at -32.88
		// must still be sent.
		pulsar(DialogInterface.BUTTON_NEGATIVE);
		anfitrion.posicion(-32.8800, -68.8500, "gps", 10);
		assertTrue(anfitrion.esperar(() -> ServidorCentral.posicion(VEHICULO)[0] == -32.88, 5000));
	}

	private float tono(Marker m) {
		// Hue of the marker's icon, compared with BitmapDescriptorFactory's hue constants.
		return m.icon.hue;
	}

	@Test
	public void mapaTermicoMuestraEventosDeLaLocalidadYSeQuita() throws Exception {
		Navegando n = navegandoEn(LAT_SAN_MARTIN, LNG_SAN_MARTIN);
		menu(n, R.id.mapa);
		// Circle i pairs with marker i + 1, because marker 0 is the vehicle. The three events come
		// out green, yellow and red in that order, and the second event's snippet carries its
		// description.
		assertTrue(anfitrion.esperar(() -> n.mapa.circles.size() == 3, 10000));
		int[] colores = {R.color.green, R.color.yellow, R.color.red};
		float[] tonos = {BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_YELLOW, BitmapDescriptorFactory.HUE_RED};
		for (int i = 0; i < 3; i++) {
			assertEquals(app.getResources().getColor(colores[i]), n.mapa.circles.get(i).strokeColor);
			assertEquals(tonos[i], tono(n.mapa.markers.get(i + 1)), 0);
		}
		assertEquals("Partido de fútbol", n.mapa.markers.get(2).snippet);
		// Choosing the same item again turns the map off, leaving only the vehicle marker.
		menu(n, R.id.mapa);
		assertTrue(n.mapa.circles.isEmpty());
		assertEquals(1, n.mapa.markers.size());
	}

	@Test
	public void mapaTermicoPasaAAmarilloSobre200YARojoDesde300() throws Exception {
		// At this point the central has two events, on either side of the thresholds in the test
		// name: the first stays green and the second is red with a red_trans fill.
		Navegando n = navegandoEn(-32.9260, -68.8450);
		menu(n, R.id.mapa);
		assertTrue(anfitrion.esperar(() -> n.mapa.circles.size() == 2, 10000));
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, tono(n.mapa.markers.get(1)), 0);
		assertEquals(BitmapDescriptorFactory.HUE_RED, tono(n.mapa.markers.get(2)), 0);
		Circle rojo = n.mapa.circles.get(1);
		assertEquals(app.getResources().getColor(R.color.red_trans), rojo.fillColor);
	}

	@Test
	public void mapaTermicoSinEventosAvisaYSeDesmarca() throws Exception {
		// Far from every event, the central has nothing for the locality: a toast shows,
		// "checkbox" in the "menu" preferences is stored false, and no circles are drawn.
		Navegando n = navegandoEn(-33.5, -69.5);
		menu(n, R.id.mapa);
		assertTrue(esperarAviso(app.getString(R.string.mapatermico_localidad)));
		assertFalse(app.getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("checkbox", true));
		assertTrue(n.mapa.circles.isEmpty());
	}

	@Test
	public void botonDePanicoConfirmadoAvisaALaCentralYVibra() throws Exception {
		Navegando n = navegando();
		n.findViewById(R.id.BtnPanico).performClick();
		// Panic needs confirmation; after it, the vehicle appears in the central's panic list and
		// the vibrator starts.
		aceptarDialogo();
		assertTrue(anfitrion.esperar(() -> ServidorCentral.panicos().contains(VEHICULO), 5000));
		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(anfitrion.esperar(() -> shadowOf(v).isVibrating(), 5000));
	}

	@Test
	public void salirAvisaALaCentralYCierra() throws Exception {
		Navegando n = navegando();
		// Back plus confirmation finishes the screen, reports the vehicle unavailable and removes
		// the NOTIFICATION_ID notification.
		anfitrion.tecla(n, android.view.KeyEvent.KEYCODE_BACK);
		aceptarDialogo();
		assertTrue(anfitrion.esperar(n::isFinishing, 5000));
		assertEquals(Boolean.FALSE, ServidorCentral.disponible(VEHICULO));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(Navegando.NOTIFICATION_ID));
	}

	@Test
	public void cerrarSesionVaciaLosDatosYLaCentralLaCierra() throws Exception {
		Navegando n = navegando();
		menu(n, R.id.cerrar);
		aceptarDialogo();
		assertTrue(anfitrion.esperar(n::isFinishing, 5000));
		assertFalse(ServidorCentral.sesionAbierta(VEHICULO));
		// The session file is emptied rather than deleted: openFileInput would throw on a missing
		// file, and available() reads 0.
		assertEquals(0, app.openFileInput("datos_sesion.txt").available());
	}

	@Test
	public void mensajeDeLaCentralSeMuestraEnUnDialogo() throws Exception {
		navegando();
		// The push payload is URL-encoded; the assertion below gives the decoded text expected in
		// textoMje.
		anfitrion.push("NuevoMensaje", "Dir%EDjase+a+la+terminal");
		anfitrion.esperar(() -> false, 200);
		assertTrue(dialogo().isShowing());
		assertEquals("Diríjase a la terminal", texto(dialogo().getWindow().getDecorView(), R.id.textoMje));
		// The neutral button closes the message dialog.
		pulsar(DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void miEstadoNoDisponibleCambiaElEstadoEnNavegando() throws Exception {
		Navegando n = navegando();
		menu(n, R.id.miEstado);
		// Confirming "not available" in MiEstado must reach Navegando, which sets noDisponible and
		// disables trip entry, while location fixes are still sent.
		MiEstado m = esperarPantalla(MiEstado.class);
		m.findViewById(R.id.RadNoDisponible).performClick();
		m.findViewById(R.id.BtnConfirmar).performClick();
		assertTrue(anfitrion.esperar(() -> n.noDisponible && Boolean.FALSE.equals(ServidorCentral.disponible(VEHICULO)), 5000));
		assertFalse(n.findViewById(R.id.BtnIngresarViaje).isEnabled());
		anfitrion.posicion(LAT_SAN_MARTIN, LNG_SAN_MARTIN, "gps", 10);
		assertTrue(anfitrion.esperar(() -> ServidorCentral.posicion(VEHICULO) != null, 5000));
	}
}
