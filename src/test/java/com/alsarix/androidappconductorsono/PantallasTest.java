/*
 * Tests the secondary screens. It covers the five-press volume panic shortcut on each screen, the
 * Mensajes history and sending, validation when changing the password, and how Opciones
 * preferences change another screen. Tests build on Prueba's navegando(). Several point Config's
 * URL at an unreachable host to show that a step makes no request or leaves the screen as it was.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import servidor.ServidorCentral;

public class PantallasTest extends Prueba {

	/**
	 * Five volume-up presses in a row, the series that sends a panic.
	 */
	void cincoTeclas(Activity activity) {
		for (int i = 0; i < 5; i++) anfitrion.tecla(activity, KeyEvent.KEYCODE_VOLUME_UP);
	}

	@Test
	public void cincoTeclasDeVolumenEnvianPanicoDesdeCadaPantalla() throws Exception {
		Navegando n = navegando();
		Intent viaje = new Intent().putExtra("IdViaje", 500).putExtra("DirOrigen", "Per%FA+1500").putExtra("Observaciones", "")
				.putExtra("DirDestino", "").putExtra("Latitud", LAT_SAN_MARTIN).putExtra("Longitud", LNG_SAN_MARTIN);
		Activity[] pantallas = {n, anfitrion.iniciar(RecogerPasajero.class, viaje), anfitrion.iniciar(IngresarViaje.class, viaje),
				anfitrion.iniciar(Mensajes.class, viaje), anfitrion.iniciar(MiEstado.class, viaje), anfitrion.iniciar(CambiarPass.class, viaje)};
		Vibrator vibrador = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		String central = ((Config) app).getURL();
		// For each screen, five presses with the central unreachable must not vibrate. With the
		// real URL restored, five more must raise the central's panic count to i + 1 and start the
		// vibrator, which is cancelled before the next screen.
		for (int i = 0; i < pantallas.length; i++) {
			((Config) app).setURL("http://servidor.invalid/ws/");
			cincoTeclas(pantallas[i]);
			anfitrion.esperar(() -> false, 300);
			assertFalse(pantallas[i].getClass().getSimpleName(), shadowOf(vibrador).isVibrating());
			((Config) app).setURL(central);
			cincoTeclas(pantallas[i]);
			// Lambdas can capture only effectively final locals, hence the copy of i + 1.
			int avisos = i + 1;
			assertTrue(pantallas[i].getClass().getSimpleName(), anfitrion.esperar(() -> ServidorCentral.panicos().size() == avisos, 5000));
			assertTrue(anfitrion.esperar(() -> shadowOf(vibrador).isVibrating(), 5000));
			vibrador.cancel();
		}
	}

	@Test
	public void panicoPideCincoTeclasCadaUnaAMenosDeDosSegundos() throws Exception {
		navegando();
		CambiarPass c = anfitrion.iniciar(CambiarPass.class, null);
		for (int i = 0; i < 4; i++) anfitrion.tecla(c, KeyEvent.KEYCODE_VOLUME_UP);
		// Both the wall clock (sleep) and the main looper's clock move 2.1 s ahead, past the
		// two-second gap in the test name, so the first four presses stop counting.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		for (int i = 0; i < 4; i++) anfitrion.tecla(c, KeyEvent.KEYCODE_VOLUME_UP);
		anfitrion.esperar(() -> false, 500);
		// Four fresh presses alone send nothing; the fifth completes the series and sends exactly
		// one panic.
		assertTrue(ServidorCentral.panicos().isEmpty());
		anfitrion.tecla(c, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(anfitrion.esperar(() -> ServidorCentral.panicos().size() == 1, 5000));
	}

	/** The message history of Mensajes, opened from Navegando's menu, once it shows that many rows. */
	ListView historial(int filas) throws Exception {
		// Opens Mensajes from Navegando's menu and waits until its adapter holds exactly filas
		// rows.
		menu(navegando(), R.id.mensajes);
		ListView lista = (ListView) esperarPantalla(Mensajes.class).findViewById(R.id.listViewHistorial);
		assertTrue(anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == filas, 5000));
		// A ListView creates no child rows until it is measured and laid out; at 480x800,
		// getChildAt can then return the visible rows.
		lista.measure(0, 0);
		lista.layout(0, 0, 480, 800);
		return lista;
	}

	@Test
	public void mensajesMuestraElHistorialYEnviaUnPredefinido() throws Exception {
		ListView lista = historial(1);
		// historial leaves Mensajes in front, so actual() returns it.
		Mensajes m = (Mensajes) anfitrion.actual();
		ImageView icono = (ImageView) lista.getChildAt(0).findViewById(R.id.imgOperador);
		// Row 0 is an incoming message, so its icon is mje_entrante.
		assertEquals(R.drawable.mje_entrante, shadowOf(icono.getDrawable()).getCreatedFromResId());
		lista.performItemClick(lista.getChildAt(0), 0, 0);
		assertTrue(shadowOf(dialogo()).getMessage().toString().contains("Buenos días, recuerde cargar combustible"));
		pulsar(DialogInterface.BUTTON_POSITIVE);

		// The send dialog's spinner loads three predefined messages. Choosing index 1 and
		// accepting sends "Llegando a destino" as Texto to enviar.php, and Mensajes reopens
		// showing two rows.
		m.findViewById(R.id.BtnEnviar).performClick();
		Spinner predefinidos = (Spinner) m.viewMensaje.findViewById(R.id.MensajePredefinido);
		assertTrue(anfitrion.esperar(() -> predefinidos.getCount() == 3, 5000));
		predefinidos.setSelection(1);
		aceptarDialogo();
		assertTrue(esperarAviso(app.getString(R.string.message_sent_ok)));
		assertEquals("Llegando a destino", ServidorCentral.peticiones("enviar.php").get(0).getString("Texto"));
		Mensajes recargada = esperarPantalla(Mensajes.class);
		ListView nueva = (ListView) recargada.findViewById(R.id.listViewHistorial);
		assertTrue(anfitrion.esperar(() -> nueva.getAdapter() != null && nueva.getAdapter().getCount() == 2, 5000));
	}

	@Test
	public void mensajeConPorcentajeYMasSeMuestraTalCual() throws Exception {
		// A second message containing % and + becomes row 1, and its text must reach the detail
		// dialog unchanged.
		ServidorCentral.mensajes().put(new JSONObject().put("vehiculo_id", VEHICULO).put("texto", "Descuento 10% + propina")
				.put("fecha", "2026-12-17 09:00:00").put("operador", 1));
		ListView lista = historial(2);
		lista.performItemClick(lista.getChildAt(1), 1, 0);
		assertTrue(shadowOf(dialogo()).getMessage().toString().contains("Descuento 10% + propina"));
	}

	@Test
	public void mensajeSinElegirNiEscribirAvisa() throws Exception {
		menu(navegando(), R.id.mensajes);
		Mensajes m = esperarPantalla(Mensajes.class);
		anfitrion.esperar(() -> false, 300);
		((Config) app).setURL("http://servidor.invalid/ws/");
		m.findViewById(R.id.BtnEnviar).performClick();
		anfitrion.esperar(() -> false, 300);
		aceptarDialogo();
		assertTrue(esperarAviso(app.getString(R.string.put_content_message)));
		assertTrue(ServidorCentral.peticiones("enviar.php").isEmpty());
	}

	CambiarPass cambiarPass(String actual, String nueva, String repetida) throws Exception {
		// Reuses an already open CambiarPass, so one test can submit several times without going
		// back through the menu.
		if (!(anfitrion.actual() instanceof CambiarPass)) {
			menu(navegando(), R.id.cambiarPass);
		}
		CambiarPass c = esperarPantalla(CambiarPass.class);
		escribirCampo(c, R.id.TextContrasenaAntigua, actual);
		escribirCampo(c, R.id.TextContrasenaNueva, nueva);
		escribirCampo(c, R.id.TextContrasenaNueva2, repetida);
		c.findViewById(R.id.BtnConfirmar).performClick();
		return c;
	}

	@Test
	public void cambiarContrasenaGuardaLaNuevaYVuelveANavegando() throws Exception {
		cambiarPass("taxi123", "nueva12", "nueva12");
		assertTrue(esperarAviso("Contraseña cambiada"));
		esperarPantalla(Navegando.class);
		assertEquals("nueva12", ServidorCentral.peticiones("cambiar_contrasena/confirmar.php").get(0).getString("ContrasenaNueva"));
	}

	@Test
	public void cambiarContrasenaRechazaVaciaMalFormadaDistintaYActualErronea() throws Exception {
		// Empty, malformed (five characters, or containing a hyphen) and mismatched inputs are
		// each rejected with their own toast, and none reaches confirmar.php.
		cambiarPass("taxi123", "", "");
		assertTrue(esperarAviso(app.getString(R.string.ingrese_param_pass)));
		for (String mala : Arrays.asList("abc12", "abc-123")) {
			cambiarPass("taxi123", mala, mala);
			assertTrue(esperarAviso(app.getString(R.string.verifique_password)));
		}
		cambiarPass("taxi123", "nueva12", "nueva13");
		assertTrue(esperarAviso(app.getString(R.string.pass_no_coinciden)));
		assertTrue(ServidorCentral.peticiones("cambiar_contrasena/confirmar.php").isEmpty());
		// A wrong current password passes the local checks, and the central rejects it with its
		// own message while the screen stays open; with the central unreachable, the screen also
		// stays open.
		CambiarPass c = cambiarPass("otra123", "nueva12", "nueva12");
		assertTrue(esperarAviso("La contraseña actual no es correcta"));
		assertFalse(c.isFinishing());
		((Config) app).setURL("http://servidor.invalid/ws/");
		cambiarPass("taxi123", "nueva12", "nueva12");
		anfitrion.esperar(() -> false, 500);
		assertFalse(c.isFinishing());
	}

	@Test
	public void opcionesGuardanLoQueLeenLasPantallas() throws Exception {
		Opciones o = anfitrion.iniciar(Opciones.class, null);
		ListPreference letra = (ListPreference) o.findPreference("letra");
		// Stored entry values for text size; GRA yields 30 px text on RecogerPasajero and PEQ
		// yields 18.
		assertEquals(Arrays.asList("PEQ", "MED", "GRA"), Arrays.asList(letra.getEntryValues()));
		letra.setValue("GRA");
		((CheckBoxPreference) o.findPreference("fullscreen")).setChecked(true);
		((CheckBoxPreference) o.findPreference("horizontal")).setChecked(true);
		assertEquals("GRA", PreferenceManager.getDefaultSharedPreferences(app).getString("letra", null));

		// The new preferences show when RecogerPasajero is started: landscape orientation, larger
		// text and the fullscreen window flag.
		Activity r = anfitrion.iniciar(RecogerPasajero.class, new Intent().putExtra("DirOrigen", "Per%FA+1500"));
		anfitrion.esperar(() -> r.findViewById(R.id.dirOrigen) != null, 5000);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.getRequestedOrientation());
		assertEquals(30f, ((TextView) r.findViewById(R.id.dirOrigen)).getTextSize(), 0.01f);
		assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		letra.setValue("PEQ");
		// tamanoLetra is static and reads the preferences passed to it, so it reflects PEQ without
		// a new screen.
		assertEquals(18f, RecogerPasajero.tamanoLetra(PreferenceManager.getDefaultSharedPreferences(app)), 0);

		r.finish();
		anfitrion.esperar(() -> false, 200);
		// Once finished, RecogerPasajero must have no location listener left registered.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}
}
