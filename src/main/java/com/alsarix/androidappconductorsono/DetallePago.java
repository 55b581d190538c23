/*
 * Shows the result of a payment from values passed as Intent extras, then sends the user back to
 * Navegando. onCreate and landscape configuration changes both run inicializaUI, which applies the
 * horizontal and fullscreen preferences, fills the text views and picks a success or error
 * message. The paused flag is set in onPause and cleared in inicializaUI, and it stops rebuilding
 * while the screen is in the background. The back key and the confirm button both leave through
 * finalizar.
 */
package com.alsarix.androidappconductorsono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DetallePago extends AppCompatActivity {
	private boolean paused = false;

	/**
	 * Reorders a year-month-day date-time string by splitting on the space and then on hyphens, so
	 * "a-b-c t" becomes "c/b/a t". Input with no space or fewer than three hyphen parts throws
	 * ArrayIndexOutOfBoundsException, and anything after a second space is dropped.
	 */
	public String formatoFecha(String fechain)
	{
		String[] fecha = fechain.split(" ");
		String[] fechaf = fecha[0].split("-");
		String dev =""+fechaf[2]+"/"+ fechaf[1]+"/"+ fechaf[0]+" "+fecha[1];
		return dev;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back goes to Navegando, and the method returns false for every key without calling
		// super.
		if ( keyCode == KeyEvent.KEYCODE_BACK  ) {
			finalizar();

			return false;
		}

		return false;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Portrait changes, and any change that arrives after onPause, are ignored, so the layout
		// is rebuilt only for landscape while in the foreground.
		if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			inicializaUI();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inicializaUI();
	}

	private void inicializaUI()
	{
		paused = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DetallePago.this);
		// With the horizontal preference on and portrait requested, this only requests landscape
		// and returns before setContentView. The layout is built on a later call, once the
		// requested orientation is no longer portrait.
		if(prefs.getBoolean("horizontal",  false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		}

		if(prefs.getBoolean("fullscreen",  false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_detalles_pago);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_launcher);


		Bundle extra;
		String mensaje = getString(R.string.pago_info_error);

		String fechaini ="";
		String fechafin ="";
		String transaccion = "";
		String costo = "";
		String descuento = "";
		String total = "";
		String Det1 = "";
		String Det2 = "";
		String Det3 = "";
		String Det4 = "";
		String Det5 = "";
		String Det6 = "";

		// A failure here, such as a missing extras bundle or a date that formatoFecha cannot
		// split, is only logged. Fields read before the failure keep their values, later ones stay
		// empty, and fechaini keeps its raw text if formatting fails.
		try {
			extra = getIntent().getExtras();

			fechaini = extra.getString("Fecha_ini");
			fechaini = formatoFecha(fechaini);
			fechafin = extra.getString("Fecha_fin");
			transaccion = extra.getString("Transaccion");
			costo = extra.getString("Costo");
			descuento = extra.getString("Descuento");
			total = extra.getString("Total");

			Det1 = extra.getString("Det1");
			Det2 = extra.getString("Det2");
			Det3 = extra.getString("Det3");
			Det4 = extra.getString("Det4");
			Det5 = extra.getString("Det5");
			Det6 = extra.getString("Det6");
		}
		catch(Exception e)
		{
			Log.e("DetallesPago", e.toString());
		}
		TextView info = (TextView)findViewById(R.id.info);
		TextView totalt = (TextView)findViewById(R.id.total);
		TextView costot = (TextView)findViewById(R.id.costo);
		TextView descuentot = (TextView)findViewById(R.id.descuento);
		TextView fechainit = (TextView)findViewById(R.id.fechaini);
		TextView fechafint = (TextView)findViewById(R.id.fechafin);
		TextView transacciont = (TextView)findViewById(R.id.transaccion);

		TextView Det1t = (TextView)findViewById(R.id.Det1);
		TextView Det2t = (TextView)findViewById(R.id.Det2);
		TextView Det3t = (TextView)findViewById(R.id.Det3);
		TextView Det4t = (TextView)findViewById(R.id.Det4);
		TextView Det5t = (TextView)findViewById(R.id.Det5);
		TextView Det6t = (TextView)findViewById(R.id.Det6);

		ImageView imagen = (ImageView)findViewById(R.id.image);
		ImageButton btnConfirmar = (ImageButton)findViewById(R.id.BtnConfirmar);

		// An empty transaccion keeps the error message and the layout's default image.
		if(!transaccion.equals(""))
		{
			imagen.setImageResource(R.drawable.img_success);
			mensaje = getString(R.string.pago_info_ok);
		}
		info.setText(mensaje);
		totalt.setText("$"+total);
		costot.setText(costo);
		descuentot.setText(descuento);
		fechainit.setText(fechaini);
		fechafint.setText(fechafin);
		transacciont.setText(transaccion);

		Det1t.setText(Det1);
		Det2t.setText(Det2);
		Det3t.setText(Det3);
		Det4t.setText(Det4);
		Det5t.setText(Det5);
		Det6t.setText(Det6);
		btnConfirmar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finalizar();
			}
		});
	}
	public void finalizar()
	{
		Intent i = new Intent(DetallePago.this, Navegando.class);
		startActivity(i);
		DetallePago.this.finish();
	}
}
