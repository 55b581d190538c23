package com.alsarix.androidappconductorsono;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays the part of Android for the app under Robolectric, on a phone with location on and granted:
 * starts the activities and services the app asks for, in the orientation the manifest gives them;
 * brings back the screen below a finished one; turns the screen when an activity asks for landscape;
 * answers the text-to-speech check and starts the speech engine; gives location fixes, Firebase's
 * pushes and key presses; and runs the main thread while the app's background tasks finish.
 */
public class Anfitrion {

	private final List<ActivityController<? extends Activity>> pila = new ArrayList<ActivityController<? extends Activity>>();
	private final Application app = RuntimeEnvironment.getApplication();
	private TextToSpeech motorDeVoz;

	public Anfitrion() {
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	public Activity actual() {
		return pila.isEmpty() ? null : pila.get(pila.size() - 1).get();
	}

	public <T extends Activity> T iniciar(Class<T> clase, Intent intent) {
		if (!pila.isEmpty()) pila.get(pila.size() - 1).pause().stop();
		ActivityController<T> nueva = Robolectric.buildActivity(clase, intent);
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(nueva.get().getComponentName(), 0);
			nueva.get().setRequestedOrientation(info.screenOrientation);
			// A screen held in portrait opens in portrait, even over one that turned to landscape.
			if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) RuntimeEnvironment.setQualifiers("+port");
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		nueva.setup();
		pila.add(nueva);
		return nueva.get();
	}

	/** The app's process ended: its screens are gone, without being told. */
	public void terminar() {
		pila.clear();
	}

	/** A location fix from that provider, once the time the app asks between updates has passed. */
	public void posicion(double lat, double lng, String proveedor, float precision) {
		Location l = new Location(proveedor);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(precision);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** A Firebase data message, handed to the app's messaging service as Firebase does. */
	public void push(String titulo, String mensaje) {
		Map<String, String> datos = new LinkedHashMap<String, String>();
		datos.put("titulo", titulo);
		datos.put("mensaje", mensaje);
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(datos));
	}

	/** That key pressed and released on the activity. */
	public void tecla(Activity activity, int codigo) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
	}

	/** Runs the app until the condition holds or the time is up; tells which. */
	public boolean esperar(BooleanSupplier condicion, long milisegundos) {
		long fin = System.currentTimeMillis() + milisegundos;
		while (true) {
			paso();
			if (condicion.getAsBoolean()) return true;
			if (System.currentTimeMillis() > fin) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public boolean esperarPantalla(Class<? extends Activity> clase) {
		return esperar(() -> clase.isInstance(actual()) && !actual().isFinishing(), 15000);
	}

	@SuppressWarnings("unchecked")
	private void paso() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent servicio;
		while ((servicio = shadowOf(app).getNextStartedService()) != null) {
			if (RegistrationIntentService.class.getName().equals(servicio.getComponent().getClassName())) {
				Robolectric.buildIntentService(RegistrationIntentService.class, servicio).create().get().onHandleIntent(servicio);
			}
		}
		Activity activa = actual();
		if (activa != null) {
			org.robolectric.shadows.ShadowActivity.IntentForResult pedido = shadowOf(activa).getNextStartedActivityForResult();
			if (pedido != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(pedido.intent.getAction())) {
				shadowOf(activa).receiveResult(pedido.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
			}
		}
		TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (voz != null && voz != motorDeVoz) {
			motorDeVoz = voz;
			shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
		Intent siguiente;
		while ((siguiente = shadowOf(app).getNextStartedActivity()) != null) {
			if (siguiente.getComponent() != null) iniciarIntent(siguiente);
		}
		if (activa != null && activa.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				&& activa.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			RuntimeEnvironment.setQualifiers("+land");
			pila.get(pila.size() - 1).configurationChange();
		}
		while (!pila.isEmpty() && pila.get(pila.size() - 1).get().isFinishing()) {
			pila.remove(pila.size() - 1).pause().stop().destroy();
			if (!pila.isEmpty()) pila.get(pila.size() - 1).restart().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void iniciarIntent(Intent intent) {
		try {
			iniciar((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity's name and the texts a person sees on it, one a line. */
	public static String pantalla(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
		textos(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void textos(View vista, StringBuilder sb) {
		if (vista.getVisibility() != View.VISIBLE) return;
		if (vista instanceof TextView) {
			TextView t = (TextView) vista;
			CharSequence texto = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (texto != null && texto.length() > 0) sb.append("\n  ").append(texto);
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) textos(((ViewGroup) vista).getChildAt(i), sb);
		}
	}
}
