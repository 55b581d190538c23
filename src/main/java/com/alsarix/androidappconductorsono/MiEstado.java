/*
 * Lets the driver switch between available and not available, and watches the volume keys for a
 * panic gesture. inicializaUI builds the screen from preferences and the shared Config application
 * object, and reads the current state from the launching intent. Both onCreate and a landscape
 * configuration change run it. Confirming a changed state sends a "GCM" broadcast instead of
 * calling the server itself. Five quick volume-key releases start a Panico task, which PUTs the
 * vehicle id to the server off the main thread, and the back key and toolbar icon return to
 * Navegando.
 */
package com.alsarix.androidappconductorsono;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MiEstado extends AppCompatActivity {

	ProgressDialog procesar;	
	/**
	 * Copied from Config in inicializaUI; idVehiculo is the id that the panic request sends.
	 */
	int idVehiculo, idConductor;
	double bajada,ficha;
	int metros;	
	/**
	 * noDisponible holds the state shown when the screen opened and, after Confirm, the chosen
	 * one. paused is set by onPause and cleared by onResume and inicializaUI; while it is set,
	 * rotation does not rebuild the screen.
	 */
	boolean noDisponible, paused =false;

	public boolean onKeyUp(int key, KeyEvent ev) {
		// Each volume key release within 2000 ms of the previous one adds to contadorPanico, and a
		// longer gap starts a new count at 1. For example, releases at 0, 1500, 3000, 4500 and
		// 6000 ms reach 5 and fire, while a gap of 2001 ms after the fourth resets the count to 1.
		if ((key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_MUTE)) {
			long tiempoActual =  System.currentTimeMillis() ;
			// A tiempoPanico of 0 means no sequence is in progress, so this release only opens
			// one.
			if (tiempoPanico ==0){
				tiempoPanico =tiempoActual;
				contadorPanico =1;           		
			}else{
				if (tiempoActual - tiempoPanico <= 2000 ){
					tiempoPanico = tiempoActual;
					contadorPanico ++;
				}else{
					tiempoPanico = tiempoActual;
					contadorPanico =1;
				}
			}        	
			// Both counters return to 0 before the task starts, so a sixth quick release begins a
			// fresh sequence instead of firing again.
			if (contadorPanico ==5){
				contadorPanico=0;
				tiempoPanico=0;
				new Panico().execute(idVehiculo);
			}
		}
		// Back returns to Navegando without the not-available extra, and returning false still
		// lets the event propagate.
		if (key==KeyEvent.KEYCODE_BACK){
			Intent startupNavegando = new Intent(MiEstado.this, Navegando.class);
			startActivity(startupNavegando);
			finish();
		}


		return false; //propagate keystroke
	}

	/**
	 * Panic gesture state, read and written only by onKeyUp.
	 */
	int contadorPanico=0; 
	long tiempoPanico=0;
	@Override
	protected void onPause() {
		super.onPause();
		paused=true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		paused=false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A landscape change locks landscape and rebuilds the whole layout only while the activity
		// is not paused; portrait changes do nothing here.
		if(!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			inicializaUI();
		}
	}

	private void inicializaUI(){
		paused =false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiEstado.this);
		// With the "horizontal" preference, a screen requested as exactly portrait is switched to
		// landscape. The method then returns before any layout is set, and the UI is built when
		// this method runs again on the landscape configuration.
		if (prefs.getBoolean("horizontal", false)) {
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return ;
			}
		}
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.activity_mi_estado);
		
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.setNavigationIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The toolbar icon passes the current state back to Navegando, using the not_abailable
		// string as both key and value when the driver is not available.
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent arranco = new Intent(MiEstado.this, Navegando.class);
				Bundle bundle = new Bundle();
				if (noDisponible)
					bundle.putString(getString(R.string.not_abailable), getString(R.string.not_abailable));
				arranco.putExtras(bundle);
				startActivity(arranco);
				finish();
			}
		});
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The state defaults to available and becomes not available only when the launching intent
		// carries the not_abailable extra; only its presence is checked, not its value.
		noDisponible=false;
		
		Config appState = ((Config)getApplicationContext());
		idVehiculo = appState.getIdVehiculo();		
		idConductor = appState.getIdConductor();
		bajada= appState.getBajada();
		ficha = appState.getFicha();
		metros  = appState.getMetros();

		
		// getExtras() must return a Bundle here, so the activity has to be started with at least
		// one extra.
		String estadoActual =  getIntent().getExtras().getString(getString(R.string.not_abailable));
		if (estadoActual!=null)
			noDisponible = true;
		
		if (noDisponible)
			((RadioGroup)findViewById(R.id.grupoEstado)).check(R.id.RadNoDisponible);

		Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				boolean cambio=false;
				// Any checked id other than RadDisponible, including -1 when nothing is checked,
				// counts as not available.
				int selected = ((RadioGroup)findViewById(R.id.grupoEstado)).getCheckedRadioButtonId();
				if (selected == R.id.RadDisponible){
					if (noDisponible){
						noDisponible=false;
						cambio=true;
					}
				}else{
					if (!noDisponible){
						noDisponible=true;
						cambio=true;
					}
				}
				// The broadcast goes out only when the choice differs from the state at entry,
				// with mensaje true for available; only receivers holding C2D_MESSAGE get it.
				if (cambio){
					Intent currentStateService = new Intent();
					currentStateService.setAction("GCM");
					currentStateService.putExtra("titulo", "CambiarEstado");
					currentStateService.putExtra("mensaje", !noDisponible);
					sendBroadcast(currentStateService, Manifest.permission.C2D_MESSAGE);
				}

				// The screen closes after Confirm whether or not anything changed, and does not
				// start Navegando.
				finish();
			}
		});		
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inicializaUI();
	}
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mi_estado, menu);
        return true;
    }
    
	/**
	 * Sends the panic request for the given vehicle id. Any exception counts as a failure, so the
	 * phone vibrates only when the central accepted the alert.
	 */
	private class Panico extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Boolean doInBackground(Integer... datos) {
			try {
				// Builds a PUT whose JSON body holds Clave and IdVehiculo, with 40-second connect
				// and read timeouts.
				int idVehiculo =datos[0];
				Config appState = ((Config)getApplicationContext());	
				HttpClient cliente = new DefaultHttpClient();
				String URL_connect = appState.getURL()+"/conductor/navegando/panico.php";
				HttpPut post = new HttpPut(URL_connect);
				post.setHeader("content-type", "application/json");
				post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); 
				post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

				JSONObject dato = new JSONObject();
		        dato.put("Clave", "CLAVE_PLACEHOLDER");
		        dato.put("IdVehiculo", idVehiculo);

				StringEntity entity = new StringEntity(dato.toString());
	            
			    post.setEntity(entity);
		
		        HttpResponse resp = cliente.execute(post);
		        String respStr = EntityUtils.toString(resp.getEntity());
		        
		        JSONObject respJSON = new JSONObject(respStr);
		        // Only the presence of an "OK" key matters; its value and the HTTP status are not
		        // checked. A body that is not a JSON object throws and counts as a failure.
		        if (respJSON.has("OK")){
		        	return true;
		        }else{
		        	return false;
		        }
			}catch(Exception ex){
				Log.e("ServicioRest","Error!", ex);    	
				return false;
			}
		}
  
		@Override
		protected void onProgressUpdate(Void... values) {
    	
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground returns a Boolean on every path, so result is never null here.
			if (result){
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				vibrator.vibrate(1000);
			}
		}
	}
}
