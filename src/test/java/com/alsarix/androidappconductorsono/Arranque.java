package com.alsarix.androidappconductorsono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorCentral;

/**
 * The app's start (README): with the server stand-in running, Robolectric launches Inicio as the
 * launcher would and prints each screen it lands on. -Dpasos then goes on one step at a time (the
 * forms are in the README), printing the screen after each.
 */
@RunWith(Corredor.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorCentral.iniciar();
		Anfitrion anfitrion = new Anfitrion();
		abrir(anfitrion);
		anfitrion.esperar(() -> false, 5000);
		mostrar(anfitrion);
		// Inicio ends the app's process with System.exit after its debt notice; here that ends its
		// screens and the steps go on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permiso) {
			}

			@Override
			public void checkExit(int estado) {
				throw new ProcesoTerminado();
			}
		});
		try {
			pasos(anfitrion);
		} finally {
			System.setSecurityManager(null);
		}
	}

	private static class ProcesoTerminado extends SecurityException {
	}

	private static void pasos(Anfitrion anfitrion) throws Exception {
		for (String paso : System.getProperty("pasos", "").split(";")) {
			if (paso.isEmpty()) continue;
			System.out.println("> " + paso);
			Activity activity = anfitrion.actual();
			Dialog dialogo = ShadowDialog.getLatestDialog();
			if (dialogo != null && !dialogo.isShowing()) dialogo = null;
			View vista;
			AutoCompleteTextView abierta = activity == null ? null : sugerencias(activity);
			// Any touch but on a suggestion closes them, as on a phone.
			if (abierta != null && !paso.startsWith("elegir:")) abierta.dismissDropDown();
			AutoCompleteTextView sugiere = null;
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
			} else if (paso.equals("abrir")) {
				abrir(anfitrion);
			} else if (paso.startsWith("esperar:")) {
				for (int s = Integer.parseInt(paso.substring(8)); s > 0; s--) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
					anfitrion.esperar(() -> false, 0);
				}
			} else if (paso.startsWith("elegir:")) {
				elegir(activity, dialogo, paso.substring(7));
			} else if (paso.contains("=")) {
				String[] campo = paso.split("=", 2);
				vista = vista(activity, dialogo, campo[0]);
				vista.requestFocus();
				((TextView) vista).setText(campo[1]);
				if (vista instanceof AutoCompleteTextView) sugiere = (AutoCompleteTextView) vista;
			} else if ((vista = vista(activity, dialogo, paso)) != null) {
				vista.performClick();
			} else {
				((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id(activity, paso), 0);
			}
			try {
				// Keys follow each other quickly, so that five volume presses fall within the panic's two seconds.
				anfitrion.esperar(() -> false, paso.startsWith("tecla:") ? 500 : 4000);
			} catch (ProcesoTerminado fin) {
				anfitrion.terminar();
				ShadowDialog.reset();
			}
			// A phone drops the suggestions down under the field once they arrive; Robolectric's
			// windows never become visible to the field, so the start opens the list itself.
			if (sugiere != null && sugiere.enoughToFilter() && sugiere.getAdapter().getCount() > 0) sugiere.showDropDown();
			mostrar(anfitrion);
		}
	}

	/** Opens the app from the launcher. */
	private static void abrir(Anfitrion anfitrion) {
		anfitrion.iniciar(Inicio.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Taps the first row that shows that text: in the open dialog's list, else in the lists on the
	 * screen and the suggestions dropped down under the field being typed into.
	 */
	private static void elegir(Activity activity, Dialog dialogo, String texto) {
		List<ListView> listas = new ArrayList<ListView>();
		if (dialogo instanceof AlertDialog && ((AlertDialog) dialogo).getListView() != null) {
			listas.add(((AlertDialog) dialogo).getListView());
		} else {
			listas(activity.getWindow().getDecorView(), listas);
			AutoCompleteTextView campo = sugerencias(activity);
			if (campo != null) listas.add(((ListPopupWindow) ReflectionHelpers.getField(campo, "mPopup")).getListView());
		}
		for (ListView lista : listas) {
			for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
				View fila = lista.getAdapter().getView(i, null, lista);
				if (textos(fila).contains(texto)) {
					lista.performItemClick(fila, i, lista.getAdapter().getItemId(i));
					return;
				}
			}
		}
		System.out.println("  (ninguna fila muestra " + texto + ")");
	}

	private static void listas(View vista, List<ListView> listas) {
		if (vista.getVisibility() != View.VISIBLE) return;
		if (vista instanceof ListView) listas.add((ListView) vista);
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) listas(((ViewGroup) vista).getChildAt(i), listas);
		}
	}

	/** The field being typed into, when its suggestions are dropped down. */
	private static AutoCompleteTextView sugerencias(Activity activity) {
		View foco = activity.getWindow().getDecorView().findFocus();
		return foco instanceof AutoCompleteTextView && ((AutoCompleteTextView) foco).isPopupShowing() ? (AutoCompleteTextView) foco : null;
	}

	/** The view of that id in the open dialog, else on the screen. */
	private static View vista(Activity activity, Dialog dialogo, String nombre) {
		View vista = dialogo == null ? null : dialogo.findViewById(id(activity, nombre));
		return vista != null ? vista : activity.findViewById(id(activity, nombre));
	}

	private static int id(Activity activity, String nombre) {
		return activity.getResources().getIdentifier(nombre, "id", activity.getPackageName());
	}

	private static String textos(View vista) {
		StringBuilder sb = new StringBuilder();
		Anfitrion.textos(vista, sb);
		return sb.toString();
	}

	/** Prints the screen the app is on, or that it closed, and the last notice. */
	private static void mostrar(Anfitrion anfitrion) {
		Activity activity = anfitrion.actual();
		if (activity == null) {
			System.out.println("La aplicación se cerró.");
		} else {
			System.out.println(Anfitrion.pantalla(activity));
			Dialog dialogo = ShadowDialog.getLatestDialog();
			if (dialogo != null && dialogo.isShowing()) {
				System.out.println("  [diálogo]" + (dialogo.getWindow() != null ? textos(dialogo.getWindow().getDecorView()) : ""));
			}
			AutoCompleteTextView campo = sugerencias(activity);
			if (campo != null) {
				System.out.print("  [sugerencias]");
				for (int i = 0; i < campo.getAdapter().getCount(); i++) System.out.print(textos(campo.getAdapter().getView(i, null, null)));
				System.out.println();
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  [aviso] " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}
}
