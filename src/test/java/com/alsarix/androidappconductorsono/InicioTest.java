/*
 * Tests the start-up flow. Inicio is launched with or without a terms file and a session file in
 * app storage, and it must route to Terminos, Login or Navegando, or show a toast and finish,
 * according to those files and the replies from ServidorCentral. Terminos and Login are also
 * driven directly through their buttons and fields. Each test prepares files through Prueba's
 * helpers before starting a screen, then waits for the resulting screen or toast and reads back
 * the requests ServidorCentral recorded.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import servidor.ServidorCentral;

public class InicioTest extends Prueba {

	/**
	 * Launches Inicio with a MAIN intent, as a launcher would; callers first write whatever files
	 * the scenario needs.
	 */
	Inicio inicio() {
		return anfitrion.iniciar(Inicio.class, new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void sesionHabilitadaLlegaANavegandoConLaTarifaDeLaCentral() throws Exception {
		sesionIniciada();
		inicio();
		esperarPantalla(Navegando.class);
		// The asserted 200.0 and 9.0 differ from the 150.0 Bajada and 8.0 CostoTiempo that
		// sesionGuardada writes, so they must come from the central's reply.
		Config config = (Config) app;
		assertEquals("key=CLAVE_GOOGLE_PLACEHOLDER&", config.getKey());
		assertEquals(200.0, config.getCostoMinimo(), 0);
		assertEquals(9.0, config.getCostoMinuto(), 0);
		assertEquals(sesion, config.getIdSesion());
	}

	@Test
	public void enHorizontalLaVerificacionSeHaceUnaSolaVez() throws Exception {
		sesionIniciada();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("horizontal", true).commit();
		inicio();
		esperarPantalla(Navegando.class);
		// esperar gives false when the condition never holds within 4000 ms, so this passes only
		// if no second verifica_habilitacion.php request shows up in landscape.
		assertFalse(anfitrion.esperar(() -> ServidorCentral.peticiones("verifica_habilitacion.php").size() > 1, 4000));
	}

	@Test
	public void sinTerminosAceptadosVaATerminos() {
		inicio();
		esperarPantalla(Terminos.class);
	}

	@Test
	public void sinSesionGuardadaVaALogin() throws Exception {
		escribir("terminos.txt", "ok");
		inicio();
		esperarPantalla(Login.class);
	}

	@Test
	public void sesionCerradaEnLaCentralVaALogin() throws Exception {
		escribir("terminos.txt", "ok");
		// Unlike sesionIniciada, no session is opened on the central here; the file just names
		// session 1.
		sesionGuardada(VEHICULO, 7, 1);
		inicio();
		esperarPantalla(Login.class);
	}

	@Test
	public void conductorInhabilitadoVeElMotivoYSeCierra() throws Exception {
		escribir("terminos.txt", "ok");
		// Vehicle 30's session is open on the central, and the toast text is the reason the
		// central gives for that vehicle.
		sesionGuardada(30, 9, ServidorCentral.abrirSesion(30));
		Inicio i = inicio();
		assertTrue(esperarAviso("Licencia de conducir vencida"));
		assertTrue(i.isFinishing());
	}

	@Test
	public void deudaMuestraLaAlertaDeMora() throws Exception {
		escribir("terminos.txt", "ok");
		sesionGuardada(20, 8, ServidorCentral.abrirSesion(20));
		inicio();
		// Waits up to 10 s for any alert dialog, then checks the message of the latest one.
		assertTrue(anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertEquals("Usted posee una deuda de $1500.5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void centralInalcanzableDaElErrorGeneralYSeCierra() throws Exception {
		sesionIniciada();
		((Config) app).setURL("http://servidor.invalid/ws/");
		Inicio i = inicio();
		assertTrue(esperarAviso(app.getString(R.string.error)));
		assertTrue(i.isFinishing());
	}

	@Test
	public void aceptarTerminosGuardaElArchivoYVuelveAInicio() throws Exception {
		Terminos t = anfitrion.iniciar(Terminos.class, null);
		t.findViewById(R.id.BtnAceptar).performClick();
		esperarPantalla(Inicio.class);
		// openFileInput throws if the file is missing, so this line checks that accepting wrote
		// terminos.txt; with no session file, Inicio then goes on to Login.
		app.openFileInput("terminos.txt").close();
		esperarPantalla(Login.class);
	}

	@Test
	public void rechazarTerminosCierraSinGuardar() {
		Terminos t = anfitrion.iniciar(Terminos.class, null);
		t.findViewById(R.id.BtnRechazar).performClick();
		assertTrue(t.isFinishing());
		assertFalse(app.getFileStreamPath("terminos.txt").exists());
	}

	/**
	 * Writes the terms file, fills Login's three fields and presses Ingresar, then returns without
	 * waiting, so callers wait for the toast or screen themselves.
	 */
	Login login(String usuario, String contrasena, String patente) throws Exception {
		escribir("terminos.txt", "ok");
		Login l = anfitrion.iniciar(Login.class, null);
		escribirCampo(l, R.id.TextUsuario, usuario);
		escribirCampo(l, R.id.TextContrasena, contrasena);
		escribirCampo(l, R.id.TextPatente, patente);
		l.findViewById(R.id.BtnIngresar).performClick();
		return l;
	}

	@Test
	public void loginGuardaLaSesionYAbreNavegando() throws Exception {
		login("jperez", "taxi123", "AB123CD");
		assertTrue(esperarAviso("Bienvenido, Juan Pérez"));
		esperarPantalla(Navegando.class);
		// The session file is read as a single JSON line.
		JSONObject datos = new JSONObject(new BufferedReader(new InputStreamReader(app.openFileInput("datos_sesion.txt"))).readLine());
		assertEquals(VEHICULO, datos.getInt("IdVehiculo"));
		assertTrue(ServidorCentral.sesionAbierta(VEHICULO));
		assertEquals("AB123CD", ((Config) app).getPatente());
		assertEquals(100, ((Config) app).getMetros());
	}

	@Test
	public void loginConUnCampoVacioAvisaSinLlamarALaCentral() throws Exception {
		// The empty password must be caught before any request, which is why ingresar.php must
		// have no requests recorded.
		login("jperez", "", "AB123CD");
		assertTrue(esperarAviso(app.getString(R.string.ingrese_param_pass)));
		assertTrue(ServidorCentral.peticiones("ingresar.php").isEmpty());
	}

	@Test
	public void loginRechazadoMuestraElMensajeDeLaCentral() throws Exception {
		Login l = login("jperez", "otra", "AB123CD");
		assertTrue(esperarAviso("Usuario, contraseña o patente incorrectos"));
		assertFalse(l.isFinishing());
		assertFalse(app.getFileStreamPath("datos_sesion.txt").exists());
	}

	@Test
	public void atrasEnLoginPreguntaAntesDeSalir() throws Exception {
		escribir("terminos.txt", "ok");
		Login l = anfitrion.iniciar(Login.class, null);
		// Back only opens a confirmation, and the positive button is what finishes Login.
		anfitrion.tecla(l, KeyEvent.KEYCODE_BACK);
		assertFalse(l.isFinishing());
		aceptarDialogo();
		assertTrue(l.isFinishing());
	}
}
