package com.alsarix.androidappconductorsono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCentral;

/**
 * The app's start (README): with the server stand-in running, Robolectric launches Inicio as the
 * launcher would and prints each screen it lands on. -Dpasos then goes on one step at a time (the
 * forms are in the README), printing the screen after each, until the app closes.
 */
@RunWith(Corredor.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorCentral.iniciar();
		Anfitrion anfitrion = new Anfitrion();
		anfitrion.iniciar(Inicio.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		if (!mostrar(anfitrion, 5000)) return;
		for (String paso : System.getProperty("pasos", "").split(";")) {
			if (paso.isEmpty()) continue;
			Activity activity = anfitrion.actual();
			Dialog dialogo = ShadowDialog.getLatestDialog();
			if (dialogo != null && !dialogo.isShowing()) dialogo = null;
			View vista;
			if (paso.equals("aceptar") && dialogo instanceof AlertDialog) {
				((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (paso.equals("cancelar") && dialogo instanceof AlertDialog) {
				((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (paso.startsWith("gps:")) {
				String[] punto = paso.substring(4).split(",");
				anfitrion.posicion(Double.parseDouble(punto[0]), Double.parseDouble(punto[1]), LocationManager.GPS_PROVIDER, 10);
			} else if (paso.startsWith("push:")) {
				String[] datos = paso.split(":", 3);
				anfitrion.push(datos[1], datos.length > 2 ? datos[2] : "");
			} else if (paso.startsWith("tecla:")) {
				anfitrion.tecla(activity, KeyEvent.class.getField("KEYCODE_" + paso.substring(6)).getInt(null));
			} else if (paso.contains("=")) {
				String[] campo = paso.split("=", 2);
				((TextView) vista(activity, dialogo, campo[0])).setText(campo[1]);
			} else if ((vista = vista(activity, dialogo, paso)) != null) {
				vista.performClick();
			} else {
				((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id(activity, paso), 0);
			}
			System.out.println("> " + paso);
			// Keys follow each other quickly, so that five volume presses fall within the panic's two seconds.
			if (!mostrar(anfitrion, paso.startsWith("tecla:") ? 500 : 4000)) return;
		}
	}

	/** The view of that id in the open dialog, else on the screen. */
	private static View vista(Activity activity, Dialog dialogo, String nombre) {
		View vista = dialogo == null ? null : dialogo.findViewById(id(activity, nombre));
		return vista != null ? vista : activity.findViewById(id(activity, nombre));
	}

	private static int id(Activity activity, String nombre) {
		return activity.getResources().getIdentifier(nombre, "id", activity.getPackageName());
	}

	/** Prints the screen the app is on; false once no screen is left. */
	private static boolean mostrar(Anfitrion anfitrion, long milisegundos) {
		anfitrion.esperar(() -> false, milisegundos);
		if (anfitrion.actual() == null) {
			System.out.println("La aplicación se cerró.");
			return false;
		}
		System.out.println(Anfitrion.pantalla(anfitrion.actual()));
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			StringBuilder sb = new StringBuilder("  [diálogo]");
			if (dialogo.getWindow() != null) Anfitrion.textos(dialogo.getWindow().getDecorView(), sb);
			System.out.println(sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  [aviso] " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		return true;
	}
}
