/*
 * Tests the app's background services and their effect on ServidorCentral. A received push message
 * must come back out as a "GCM" broadcast that carries its title and message. A refreshed
 * messaging token must be registered for the configured vehicle. MyGeocoder must turn coordinates
 * into a street and locality, and a street name into matching addresses, whether or not the name
 * has accents.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorCentral;

public class ServiciosTest extends Prueba {

	@Test
	public void pushLlegaALaAppComoDifusionGcmConTituloYMensaje() {
		Map<String, String> datos = new LinkedHashMap<String, String>();
		datos.put("mensaje", "Hola");
		datos.put("titulo", "NuevoMensaje");
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(datos));
		List<Intent> difusiones = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast is the one that handling this message sent.
		Intent gcm = difusiones.get(difusiones.size() - 1);
		assertEquals("GCM", gcm.getAction());
		assertEquals("NuevoMensaje", gcm.getStringExtra("titulo"));
		assertEquals("Hola", gcm.getStringExtra("mensaje"));
	}

	@Test
	public void tokenNuevoSeRegistraEnLaCentral() throws Exception {
		((Config) app).setIdVehiculo(VEHICULO);
		// Deleting the instance id forces a new token, so the check can't pass on a token that was
		// registered earlier.
		FirebaseInstanceId.getInstance().deleteInstanceId();
		Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), ServidorCentral.token("Vehiculo", VEHICULO));
	}

	@Test
	public void geocoderInversoDaCalleYLocalidadONadaLejosDeToda() {
		MyGeocoder geo = new MyGeocoder(app);
		Address a = geo.ObtenerDireccion(LAT_SAN_MARTIN, LNG_SAN_MARTIN);
		assertEquals("San Martín 1200", a.getAddressLine(0));
		assertEquals("Mendoza", a.getLocality());
		// Coordinates far from every known address give null, not an empty Address.
		assertNull(geo.ObtenerDireccion(-33.5, -69.5));
	}

	@Test
	public void geocoderDirectoBuscaSinAcentosYDevuelveLasCoincidencias() throws Exception {
		MyGeocoder geo = new MyGeocoder(app);
		List<Address> dirs = geo.ObtenerLatLng("Perú 1500");
		assertEquals(1, dirs.size());
		assertEquals("Perú 1500, Mendoza, Mendoza, Argentina", dirs.get(0).getAddressLine(0));
		assertEquals(-32.88, dirs.get(0).getLatitude(), 1e-9);
		// The query is lower case and has an accent, and it still gives both San Martín matches.
		assertEquals(2, geo.ObtenerLatLng("san martín").size());
		assertTrue(geo.ObtenerLatLng("Calle Inexistente 1").isEmpty());
		// remove strips the accents and turns Ñ into N, keeping letter case and spaces.
		assertEquals("Nandu Avila cafe", MyGeocoder.remove("Ñandú Ávila café"));
		// The address sent to geocode/json has had its accent stripped; the assertion lower-cases
		// it before comparing.
		assertEquals("peru 1500", ServidorCentral.peticiones("geocode/json").get(0).getString("address").toLowerCase());
	}
}
