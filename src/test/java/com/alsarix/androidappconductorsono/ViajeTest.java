/*
 * Runs the driver's trip screens end to end through Prueba's helpers, then checks both the screens
 * and what ServidorCentral recorded. IngresarViaje takes addresses that were searched or suggested
 * by Places, shows the distance and fare, and starts LlevarPasajero. RecogerPasajero opens after a
 * pushed trip request is accepted; it reports position, arrival, delegation and absence, answers
 * passenger pushes, and keeps these actions pending when the central can't be reached.
 * LlevarPasajero meters the fare from GPS fixes, and DetallePago shows the payment. Background
 * work is awaited with anfitrion.esperar polls, each bounded by a timeout.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCentral;

public class ViajeTest extends Prueba {

	/** IngresarViaje from Navegando's menu, before any location fix. */
	IngresarViaje ingresarViaje() throws Exception {
		menu(navegando(), R.id.ingresarViaje);
		IngresarViaje iv = esperarPantalla(IngresarViaje.class);
		// Confirming with no address chosen relies on this zero latitude to get the no-position
		// warning.
		assertEquals(0, iv.latitud, 0);
		return iv;
	}

	/**
	 * Switches to typed addresses, empties the field and types the text, presses search, then
	 * picks the first result in the list dialog.
	 */
	void buscarYElegir(IngresarViaje iv, int campo, int boton, String texto) {
		iv.findViewById(R.id.RadPosDeterminada).performClick();
		escribirCampo(iv, campo, "");
		escribirCampo(iv, campo, texto);
		iv.findViewById(boton).performClick();
		// ProgressDialog extends AlertDialog, so the wait skips the spinner shown during the
		// search and stops at the results list.
		assertTrue(anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	@Test
	public void viajeConDireccionesBuscadasCalculaLaTarifaYEmpieza() throws Exception {
		IngresarViaje iv = ingresarViaje();
		buscarYElegir(iv, R.id.TextPosOrigen, R.id.BtnBuscarOrigen, "san martin 1200");
		assertEquals("San Martín 1200", texto(iv, R.id.TextPosOrigen));
		// Reset so that the next wait sees only the destination's results, not the origin's dialog
		// that is already open.
		ShadowAlertDialog.reset();
		buscarYElegir(iv, R.id.TextPosDestino, R.id.BtnBuscarDestino, "Belgrano 850");
		// Distances of 1000 m and above show in kms with two decimals: 4059 m shows as 4.06. The
		// expected fares in this file all fit 150 plus 12.50 per whole 100 m, so 40 steps give
		// 650.00.
		assertEquals(4059, iv.distancia);
		assertEquals("Distancia: 4.06 kms", texto(iv, R.id.TextDistancia));
		assertEquals("Costo aproximado: $650.00", texto(iv, R.id.TextCosto));
		iv.findViewById(R.id.BtnConfirmar).performClick();
		LlevarPasajero l = esperarPantalla(LlevarPasajero.class);
		assertEquals("Belgrano 850", texto(l, R.id.dirDestino));
		// The new trip's id reaches LlevarPasajero as the IdViaje extra, and the stored trip is
		// looked up by it.
		JSONObject viaje = ServidorCentral.viaje(l.getIntent().getIntExtra("IdViaje", 0));
		assertEquals("San Martín 1200", viaje.getString("dirOrigen"));
		assertEquals(-32.926, viaje.getDouble("latitudDestino"), 1e-9);
	}

	@Test
	public void confirmarRechazaPosicionFaltanteMarcadorYDireccionSinConfirmar() throws Exception {
		IngresarViaje iv = ingresarViaje();
		// With neither the current position (latitud is 0) nor typed addresses, confirming warns
		// no_get_pos.
		iv.findViewById(R.id.BtnConfirmar).performClick();
		assertTrue(esperarAviso(app.getString(R.string.no_get_pos)));
		iv.findViewById(R.id.RadPosDeterminada).performClick();
		iv.findViewById(R.id.BtnConfirmar).performClick();
		// Typed addresses are selected but both fields are empty, so the warning is
		// ingrese_dir_valida.
		assertTrue(esperarAviso(app.getString(R.string.ingrese_dir_valida)));
		escribirCampo(iv, R.id.TextPosOrigen, "");
		escribirCampo(iv, R.id.TextPosOrigen, "Perú 1500");
		iv.findViewById(R.id.BtnConfirmar).performClick();
		// Text that was typed but never searched and picked stays unconfirmed, which gives
		// check_dir.
		assertTrue(esperarAviso(app.getString(R.string.check_dir)));
		// None of the three refused confirmations may reach ingresar.php.
		assertTrue(ServidorCentral.peticiones("ingresar_viaje/ingresar.php").isEmpty());
	}

	@Test
	public void direccionSugeridaPorPlacesQuedaComoOrigen() throws Exception {
		IngresarViaje iv = ingresarViaje();
		iv.findViewById(R.id.RadPosDeterminada).performClick();
		AutoCompleteTextView origen = (AutoCompleteTextView) iv.findViewById(R.id.TextPosOrigen);
		origen.setText("");
		origen.setText("colon");
		// Suggestions arrive in the background from the Places autocomplete request, so the
		// adapter count is polled.
		assertTrue(anfitrion.esperar(() -> origen.getAdapter().getCount() == 1, 10000));
		assertEquals("Avenida Colón 300, Mendoza, Mendoza, Argentina", iv.mAdapter.getItem(0).getFullText(null));
		// Calls the item listener directly, standing for a tap on the first suggestion. The place
		// lookup that follows is asynchronous, so EstadoOrigen is awaited.
		origen.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertTrue(anfitrion.esperar(() -> iv.EstadoOrigen == 1, 10000));
		// DirOrigen holds the short street form, not the full suggestion text shown in the list.
		assertEquals("Avenida Colón 300", iv.DirOrigen);
		assertEquals(-32.893, iv.LatitudOrigen, 1e-9);
	}

	@Test
	public void destinoSugeridoPorPlacesCalculaLaTarifaYConservaLaLocalidad() throws Exception {
		IngresarViaje iv = ingresarViaje();
		buscarYElegir(iv, R.id.TextPosOrigen, R.id.BtnBuscarOrigen, "san martin 1200");
		AutoCompleteTextView destino = (AutoCompleteTextView) iv.findViewById(R.id.TextPosDestino);
		destino.setText("");
		destino.setText("colon");
		assertTrue(anfitrion.esperar(() -> destino.getAdapter().getCount() == 1, 10000));
		destino.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertTrue(anfitrion.esperar(() -> iv.EstadoDestino == 1, 10000));
		// 539 m is under a kilometre, so it shows in mts; 150 plus five 12.50 steps gives 212.50.
		assertEquals("Distancia: 539 mts", texto(iv, R.id.TextDistancia));
		assertEquals("Costo aproximado: $212.50", texto(iv, R.id.TextCosto));
		iv.findViewById(R.id.BtnConfirmar).performClick();
		LlevarPasajero l = esperarPantalla(LlevarPasajero.class);
		assertEquals("Mendoza", ServidorCentral.viaje(l.getIntent().getIntExtra("IdViaje", 0)).getString("localidad"));
	}

	@Test
	public void enHorizontalIngresarViajeSeArmaConSugerencias() throws Exception {
		// The horizontal preference builds the screen in its landscape form, which must still
		// attach suggestions to both fields.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("horizontal", true).commit();
		// A Latitud of 0.0 stands for no location fix, as when the screen is opened from the menu.
		IngresarViaje iv = anfitrion.iniciar(IngresarViaje.class, new Intent().putExtra("Latitud", 0.0));
		assertTrue(anfitrion.esperar(() -> iv.findViewById(R.id.TextPosOrigen) != null, 5000));
		AutoCompleteTextView origen = (AutoCompleteTextView) iv.findViewById(R.id.TextPosOrigen);
		origen.setText("");
		origen.setText("colon");
		assertTrue(anfitrion.esperar(() -> origen.getAdapter() != null && origen.getAdapter().getCount() == 1, 10000));
		assertTrue(((AutoCompleteTextView) iv.findViewById(R.id.TextPosDestino)).getOnItemClickListener() != null);
	}

	/**
	 * Puts Navegando at a position, pushes a trip request built from NavegandoTest.PEDIDO with
	 * vehicles 10 and 20, and accepts it from the offer dialog. r.mapa is only set once the map
	 * has been handed over, so it is awaited before returning.
	 */
	RecogerPasajero recogerPasajero() throws Exception {
		Navegando n = navegandoEn(-32.8800, -68.8500);
		anfitrion.push("NuevoViaje", String.format(NavegandoTest.PEDIDO, "10,20", "t10,t20"));
		// A condition that is never true just lets 200 ms pass, so the push is handled and its
		// dialog shows.
		anfitrion.esperar(() -> false, 200);
		n.contenidoDialogo.findViewById(R.id.BtnAceptarViaje).performClick();
		RecogerPasajero r = esperarPantalla(RecogerPasajero.class);
		assertTrue(anfitrion.esperar(() -> r.mapa != null, 5000));
		return r;
	}

	@Test
	public void recogerMuestraMarcadoresYRutaEnviaPosicionYAvisaLlegada() throws Exception {
		RecogerPasajero r = recogerPasajero();
		assertEquals(2, r.mapa.markers.size());
		// The route polyline arrives after the markers, from a separate request.
		assertTrue(anfitrion.esperar(() -> r.mapa.polylines.size() == 1, 5000));
		assertEquals(4, r.mapa.polylines.get(0).points.size());
		assertEquals("Pasajera con valija", texto(r, R.id.TextObsRP));
		anfitrion.posicion(-32.8850, -68.8450, "gps", 10);
		// The GPS fix has to be forwarded to the central as this vehicle's position.
		assertTrue(anfitrion.esperar(() -> ServidorCentral.posicion(VEHICULO)[0] == -32.885, 5000));
		r.findViewById(R.id.BtnHeLlegado).performClick();
		assertTrue(esperarAviso(app.getString(R.string.message_passenger_sent)));
		assertEquals("He llegado.", ServidorCentral.viaje(500).getJSONArray("mensajes_pasajero").getString(0));
	}

	@Test
	public void comenzarViajeAbreLlevarPasajero() throws Exception {
		RecogerPasajero r = recogerPasajero();
		r.findViewById(R.id.BtnComenzarViaje).performClick();
		aceptarDialogo();
		LlevarPasajero l = esperarPantalla(LlevarPasajero.class);
		assertEquals(500, l.getIntent().getIntExtra("IdViaje", 0));
		assertEquals("Belgrano 850, Godoy Cruz", texto(l, R.id.dirDestino));
		assertEquals("comenzado", ServidorCentral.viaje(500).getString("estado"));
	}

	@Test
	public void delegarDesdeRecogerPasaElViajeYVuelveANavegando() throws Exception {
		RecogerPasajero r = recogerPasajero();
		r.findViewById(R.id.BtnDelegarViaje).performClick();
		aceptarDialogo();
		esperarPantalla(Navegando.class);
		// Delegating hands trip 500 to vehicle 20, the other id in the pushed request.
		assertEquals(20, ServidorCentral.viaje(500).getInt("vehiculo_id"));
	}

	@Test
	public void sinRespuestaDeLaCentralRecogerNoDaPorHechoLlegadaDelegacionNiAusencia() throws Exception {
		RecogerPasajero r = recogerPasajero();
		// The URL is saved so it can be restored later, which lets the pending report go through.
		String central = ((Config) app).getURL();
		((Config) app).setURL("http://servidor.invalid/ws/");
		r.findViewById(R.id.BtnHeLlegado).performClick();
		assertTrue(esperarAviso(app.getString(R.string.error)));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.message_passenger_sent)));
		r.findViewById(R.id.BtnDelegarViaje).performClick();
		aceptarDialogo();
		// Waits for the progress dialog to close, so that a missing toast means a failure and not
		// just a late message.
		anfitrion.esperar(() -> !r.procesar.isShowing(), 5000);
		assertFalse(ShadowToast.showedToast(app.getString(R.string.delegated_trip_ok)));
		assertFalse(r.isFinishing());
		r.findViewById(R.id.BtnPasajeroAusente).performClick();
		aceptarDialogo();
		// The absent-passenger report is retried rather than dropped. Restoring the URL lets a
		// retry succeed, which closes the trip and returns to Navegando.
		assertTrue(esperarAviso("Reintentando..."));
		assertFalse(r.isFinishing());
		((Config) app).setURL(central);
		esperarPantalla(Navegando.class);
		assertEquals("pasajero ausente", ServidorCentral.viaje(500).getString("motivo"));
	}

	@Test
	public void pasajeroAusenteCierraElViaje() throws Exception {
		RecogerPasajero r = recogerPasajero();
		r.findViewById(R.id.BtnPasajeroAusente).performClick();
		aceptarDialogo();
		esperarPantalla(Navegando.class);
		assertEquals("pasajero ausente", ServidorCentral.viaje(500).getString("motivo"));
	}

	@Test
	public void avisosDelPasajeroSeRespondenYLaCancelacionVuelveANavegando() throws Exception {
		RecogerPasajero r = recogerPasajero();
		// Push values are form-encoded, so "Ya+bajo" is shown as "Ya bajo".
		anfitrion.push("MensajeYaVoy", "{\"msj\":\"Ya+bajo\"}");
		anfitrion.esperar(() -> false, 200);
		assertEquals("Ya bajo", shadowOf(dialogo()).getMessage().toString());
		// Accepting the notice opens a reply dialog, whose text is sent to the passenger of trip
		// 500.
		aceptarDialogo();
		((EditText) dialogo().findViewById(R.id.TextContenido)).setText("Lo espero");
		aceptarDialogo();
		assertTrue(esperarAviso(app.getString(R.string.message_passenger_sent)));
		assertEquals("Lo espero", ServidorCentral.viaje(500).getJSONArray("mensajes_pasajero").getString(0));
		anfitrion.push("NuevoMensaje", "Pasajero+en+la+esquina");
		anfitrion.esperar(() -> false, 200);
		assertEquals("Pasajero en la esquina", texto(dialogo().getWindow().getDecorView(), R.id.textoMje));
		anfitrion.push("ViajeCanceladoPasajero", "");
		anfitrion.esperar(() -> false, 200);
		aceptarDialogo();
		esperarPantalla(Navegando.class);
		// The passenger's cancellation, once acknowledged, finishes RecogerPasajero.
		assertTrue(r.isFinishing());
	}

	@Test
	public void mensajeALaCentralDesdeElMenuDeRecoger() throws Exception {
		RecogerPasajero r = recogerPasajero();
		menu(r, R.id.mensajes);
		// The message dialog is built asynchronously, so the wait lasts until its spinner holds
		// three predefined messages.
		assertTrue(anfitrion.esperar(() -> r.viewMensaje != null
				&& ((android.widget.Spinner) r.viewMensaje.findViewById(R.id.MensajePredefinido)).getCount() == 3, 5000));
		((EditText) r.viewMensaje.findViewById(R.id.TextContenido)).setText("Voy demorado");
		aceptarDialogo();
		assertTrue(esperarAviso(app.getString(R.string.message_sent_ok)));
		// The text sent is the selected predefined message, then " - ", then the typed text.
		assertEquals("Estoy en camino - Voy demorado", ServidorCentral.peticiones("enviar.php").get(0).getString("Texto"));
	}

	@Test
	public void conTtsLeeLaDireccionYNoPermiteVolver() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts", true).commit();
		RecogerPasajero r = recogerPasajero();
		assertTrue(anfitrion.esperar(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size() == 2, 10000));
		assertEquals("San Martín 1200, Mendoza",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
		// Back is refused while a trip is in progress; the screen stays open.
		anfitrion.tecla(r, KeyEvent.KEYCODE_BACK);
		assertTrue(esperarAviso(app.getString(R.string.can_not_comeback)));
		assertFalse(r.isFinishing());
	}

	@Test
	public void taximetroCobraPorCuadraYFinalizarMuestraElPago() throws Exception {
		LlevarPasajero l = viajeEnPosicionActual();
		anfitrion.posicion(LAT_SAN_MARTIN, LNG_SAN_MARTIN, "gps", 10);
		// 0.0025° of latitude is about 277 m, which is two whole 100 m steps: 150 + 2 × 12.50 =
		// 175.
		anfitrion.posicion(LAT_SAN_MARTIN + 0.0025, LNG_SAN_MARTIN, "gps", 10);
		anfitrion.esperar(() -> l.recorrido > 0, 5000);
		assertEquals(277, l.recorrido);
		assertEquals("Distancia: 277 mts", texto(l, R.id.TextDistancia));
		assertEquals("Costo: $175.00", texto(l, R.id.TextCosto));
		l.findViewById(R.id.BtnFinalizar).performClick();
		aceptarDialogo();
		DetallePago d = esperarPantalla(DetallePago.class);
		JSONObject fin = ServidorCentral.peticiones("finalizar_viaje2.php").get(0);
		assertEquals(277, fin.getInt("Recorrido"));
		assertEquals(175.0, fin.getDouble("Costo"), 0);
		// The total shown, 200.00, is not the 175 that was metered and posted.
		assertEquals("$200.00", texto(d, R.id.total));
		assertEquals("TX-" + l.idViaje, texto(d, R.id.transaccion));
	}

	@Test
	public void taximetroIgnoraFijacionesImprecisasYLaRedTrasElGps() throws Exception {
		LlevarPasajero l = viajeEnPosicionActual();
		anfitrion.posicion(LAT_SAN_MARTIN, LNG_SAN_MARTIN, "gps", 10);
		// The 500 m accuracy fix is left out of the distance.
		anfitrion.posicion(LAT_SAN_MARTIN + 0.01, LNG_SAN_MARTIN, "gps", 500);
		// A network fix that arrives after GPS is left out as well.
		anfitrion.posicion(LAT_SAN_MARTIN + 0.02, LNG_SAN_MARTIN, "network", 20);
		anfitrion.posicion(LAT_SAN_MARTIN + 0.0018, LNG_SAN_MARTIN, "gps", 10);
		anfitrion.esperar(() -> l.recorrido > 0, 5000);
		// Only the two precise GPS fixes count: 0.0018° is about 199 m, which is one step, so the
		// fare is 150 + 12.50.
		assertEquals(199, l.recorrido);
		assertEquals(150 + 12.5, l.tarifa, 0);
		anfitrion.tecla(l, KeyEvent.KEYCODE_BACK);
		assertTrue(esperarAviso(app.getString(R.string.can_not_comeback)));
		assertFalse(l.isFinishing());
	}

	@Test
	public void detalleDePagoMuestraFechasYTotalYVuelveANavegando() throws Exception {
		sesionIniciada();
		DetallePago d = anfitrion.iniciar(DetallePago.class, new Intent().putExtra("Fecha_ini", "2026-12-18 10:05:00")
				.putExtra("Fecha_fin", "2026-12-18 10:25:00").putExtra("Transaccion", "TX-9").putExtra("Costo", "250.00")
				.putExtra("Descuento", "50.00").putExtra("Total", "200.00").putExtra("Det1", "Origen: Perú 1500"));
		// Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as dd/MM/yyyy HH:mm:ss.
		assertEquals("18/12/2026 10:05:00", texto(d, R.id.fechaini));
		assertEquals("$200.00", texto(d, R.id.total));
		assertEquals("Origen: Perú 1500", texto(d, R.id.Det1));
		assertEquals(app.getString(R.string.pago_info_ok), texto(d, R.id.info));
		assertEquals(R.drawable.img_success, shadowOf(((android.widget.ImageView) d.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		d.findViewById(R.id.BtnConfirmar).performClick();
		esperarPantalla(Navegando.class);
	}

	@Test
	public void detalleSinTransaccionAvisaQueNoHayPago() {
		DetallePago d = anfitrion.iniciar(DetallePago.class, new Intent().putExtra("Fecha_ini", "2026-01-02 03:04:05")
				.putExtra("Transaccion", ""));
		assertEquals("02/01/2026 03:04:05", texto(d, R.id.fechaini));
		assertEquals(app.getString(R.string.pago_info_error), texto(d, R.id.info));
		assertEquals(null, ((android.widget.ImageView) d.findViewById(R.id.image)).getDrawable());
	}
}
