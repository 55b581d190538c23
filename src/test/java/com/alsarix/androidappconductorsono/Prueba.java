/*
 * Base class for every test here. Tests run under Corredor, and before each one preparar resets
 * ServidorCentral, creates a fresh Anfitrion and takes the Robolectric application. The helpers
 * write app files, put a driver's session in place, bring Navegando to a known state, and drive
 * menus, dialogs, toasts and text fields. All waits go through anfitrion.esperar with timeouts in
 * milliseconds.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStreamWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCentral;

/** What every test shares: the server stand-in in its first state, the host, and a driver's session. */
@RunWith(Corredor.class)
public abstract class Prueba {
	/**
	 * VEHICULO is the vehicle used by every session from sesionIniciada; the San Martín
	 * coordinates are the usual location fix.
	 */
	static final int VEHICULO = 10;
	static final double LAT_SAN_MARTIN = -32.8895, LNG_SAN_MARTIN = -68.8440;

	Anfitrion anfitrion;
	Context app;
	int sesion;

	@Before
	public void preparar() throws Exception {
		// ServidorCentral is used through static calls, so iniciar runs before every test so each
		// one starts from the same data.
		ServidorCentral.iniciar();
		anfitrion = new Anfitrion();
		app = RuntimeEnvironment.getApplication();
	}

	void escribir(String archivo, String texto) throws Exception {
		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStreamWriter out = new OutputStreamWriter(app.openFileOutput(archivo, Context.MODE_PRIVATE));
		out.write(texto);
		out.close();
	}

	/** Terms accepted and jperez logged in, as Terminos and Login leave them. */
	void sesionIniciada() throws Exception {
		escribir("terminos.txt", "ok");
		// The session is opened on the central first, so the saved id is one the central knows;
		// the field sesion keeps it for assertions.
		sesion = ServidorCentral.abrirSesion(VEHICULO);
		sesionGuardada(VEHICULO, 7, sesion);
	}

	void sesionGuardada(int vehiculo, int conductor, int sesion) throws Exception {
		// Written as one JSON line, which is how the tests read it back with readLine.
		escribir("datos_sesion.txt", new JSONObject().put("IdVehiculo", vehiculo).put("IdConductor", conductor).put("IdSesion", sesion)
				.put("Bajada", 150.0).put("Ficha", 12.5).put("Metros", 100).put("CostoTiempo", 8.0).put("Patente", "AB123CD")
				.put("NroRegistro", "R-1010").put("Apellido", "Pérez").put("Nombre", "Juan").toString());
	}

	/** Navegando after a login, its map ready and the push registration done. */
	Navegando navegando() throws Exception {
		sesionIniciada();
		Navegando n = anfitrion.iniciar(Navegando.class, new Intent(app, Navegando.class));
		// Waits up to 10 s for both the map and a push token stored for VEHICULO.
		assertTrue(anfitrion.esperar(() -> n.mapa != null && ServidorCentral.token("Vehiculo", VEHICULO) != null, 10000));
		return n;
	}

	/** Navegando after a first location fix at that place. */
	Navegando navegandoEn(double lat, double lng) throws Exception {
		Navegando n = navegando();
		anfitrion.posicion(lat, lng, "gps", 10);
		// Returns only once Navegando has taken in the fix.
		assertTrue(anfitrion.esperar(() -> n.LatitudVehiculo == lat, 5000));
		return n;
	}

	/** A trip entered at the current position, as Navegando's button does. */
	LlevarPasajero viajeEnPosicionActual() throws Exception {
		Navegando n = navegandoEn(LAT_SAN_MARTIN, LNG_SAN_MARTIN);
		n.findViewById(R.id.BtnIngresarViaje).performClick();
		aceptarDialogo();
		LlevarPasajero l = esperarPantalla(LlevarPasajero.class);
		assertTrue(anfitrion.esperar(() -> l.mapa != null, 5000));
		return l;
	}

	void menu(Activity activity, int id) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void pulsar(int boton) {
		dialogo().getButton(boton).performClick();
		// Runs the pending main-looper tasks so the click's effects have happened before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void aceptarDialogo() {
		pulsar(DialogInterface.BUTTON_POSITIVE);
	}

	boolean esperarAviso(String texto) {
		return anfitrion.esperar(() -> ShadowToast.showedToast(texto), 10000);
	}

	String texto(Activity activity, int id) {
		return texto(activity.getWindow().getDecorView(), id);
	}

	String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	void escribirCampo(Activity activity, int id, String texto) {
		((TextView) activity.findViewById(id)).setText(texto);
	}

	<T extends Activity> T esperarPantalla(Class<T> clase) {
		// On failure, the message names the expected screen and the one actually in front.
		assertTrue("no llegó a " + clase.getSimpleName() + ", está en " + anfitrion.actual(), anfitrion.esperarPantalla(clase));
		return clase.cast(anfitrion.actual());
	}
}
