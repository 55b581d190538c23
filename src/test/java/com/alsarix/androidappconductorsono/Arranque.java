package com.alsarix.androidappconductorsono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCentral;

/**
 * The app's start (README): with the server stand-in running, Robolectric launches Inicio as the
 * launcher would and prints each screen it lands on. -Dpasos="id=texto;id;aceptar" then types into
 * a view, clicks a view or menu item, or presses a dialog's positive button, printing the screen
 * after each step.
 */
@RunWith(Corredor.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorCentral.iniciar();
		Anfitrion anfitrion = new Anfitrion();
		anfitrion.iniciar(Inicio.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		mostrar(anfitrion, 5000);
		for (String paso : System.getProperty("pasos", "").split(";")) {
			if (paso.isEmpty()) continue;
			Activity activity = anfitrion.actual();
			Dialog dialogo = ShadowDialog.getLatestDialog();
			if (paso.equals("aceptar") && dialogo instanceof AlertDialog) {
				((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (paso.contains("=")) {
				String[] campo = paso.split("=", 2);
				((TextView) activity.findViewById(id(activity, campo[0]))).setText(campo[1]);
			} else if (activity.findViewById(id(activity, paso)) != null) {
				activity.findViewById(id(activity, paso)).performClick();
			} else {
				((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id(activity, paso), 0);
			}
			System.out.println("> " + paso);
			mostrar(anfitrion, 4000);
		}
	}

	private static int id(Activity activity, String nombre) {
		return activity.getResources().getIdentifier(nombre, "id", activity.getPackageName());
	}

	private static void mostrar(Anfitrion anfitrion, long milisegundos) {
		anfitrion.esperar(() -> false, milisegundos);
		System.out.println(Anfitrion.pantalla(anfitrion.actual()));
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			StringBuilder sb = new StringBuilder("  [diálogo]");
			if (dialogo.getWindow() != null) Anfitrion.textos(dialogo.getWindow().getDecorView(), sb);
			System.out.println(sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  [aviso] " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}
}
