/*
 * Records acceptance of the terms as a file in private storage before handing control back to
 * Inicio.
 */
package com.alsarix.androidappconductorsono;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.OutputStreamWriter;

/**
 * Shows the terms of use. Accepting writes terminos.txt, whose existence Inicio checks, and goes
 * back to Inicio; declining or Back closes the screen.
 */
public class Terminos extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminos);

		Button btnAceptar = (Button) findViewById(R.id.BtnAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// MODE_PRIVATE replaces any earlier file. A write failure shows the error
					// notice and stays on this screen without opening Inicio.
					OutputStreamWriter archivo = new OutputStreamWriter(openFileOutput("terminos.txt", MODE_PRIVATE));
					archivo.write(getString(R.string.terminos));
					archivo.close();
				} catch (Exception e) {
					Log.e("Ficheros", "Error al escribir fichero a memoria interna");
					Toast.makeText(Terminos.this, getString(R.string.error), Toast.LENGTH_LONG).show();
					return;
				}
				startActivity(new Intent(Terminos.this, Inicio.class));
				// Finishing this screen keeps Back from returning to the terms.
				finish();
			}
		});

		Button btnRechazar = (Button) findViewById(R.id.BtnRechazar);
		btnRechazar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
