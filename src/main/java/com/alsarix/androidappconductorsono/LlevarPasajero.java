/*
 * Runs the trip screen. inicializaUI reads the tariff and vehicle from Config and the trip's
 * points and addresses from the intent, shows the starting fare and asks for the map. onMapReady
 * places the markers and only then starts location updates; each accepted fix moves the vehicle
 * marker and camera before mostrarTaximetro reprices the running distance. Confirming the finish
 * button posts distance and fare through FinalizarViaje, whose reply stops the updates and, for
 * the listed status codes, hands the payment details to DetallePago. Once onPause has run, a turn
 * to landscape no longer rebuilds the screen until inicializaUI runs again.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trip in progress: a taximeter that adds up the distance between successive location fixes
 * and prices it with the tariff in Config, and the button that ends the trip.
 */
public class LlevarPasajero extends AppCompatActivity implements OnMapReadyCallback {
	int idVehiculo;
	int idViaje;
	/**
	 * Length in meters of one fare block from Config; when it is 0 the fare is never repriced and
	 * stays at bajada.
	 */
	int metros;
	double bajada;
	double ficha;
	double tarifa;
	/**
	 * Meters travelled so far, summed from whole-meter distances between accepted fixes.
	 */
	int recorrido;
	double latitudOrigen;
	double longitudOrigen;
	double latitudDestino;
	double longitudDestino;
	private JSONObject json;
	ProgressDialog procesar;
	public GoogleMap mapa;
	public Marker posicionVehiculo;
	LocationManager locManager;
	LocationListener locListener;
	/**
	 * Last accepted fix; null until the first one, which adds no distance.
	 */
	Location anterior;
	/**
	 * Set by a GPS fix and cleared when GPS is disabled; while it is set, fixes from other
	 * providers are ignored.
	 */
	boolean gpsOn;
	/**
	 * Set by onPause and cleared only by inicializaUI; onConfigurationChanged rebuilds the screen
	 * only while it is false.
	 */
	boolean paused = false;

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mapa = googleMap;
		mapa.getUiSettings().setZoomControlsEnabled(false);
		posicionVehiculo = mapa.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
				.position(new LatLng(latitudOrigen, longitudOrigen)));
		// A destination of exactly 0,0 is taken as none and gets no marker.
		if (latitudDestino != 0 || longitudDestino != 0) {
			mapa.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
					.position(new LatLng(latitudDestino, longitudDestino)));
		}
		ubicarCamara(posicionVehiculo.getPosition());
		// Updates start only here, because each fix calls ubicarCamara, which needs both mapa and
		// posicionVehiculo to exist.
		actualizarPosicion();
	}

	/**
	 * Moves the vehicle marker and centers the camera on it at zoom 16 with north up.
	 */
	public void ubicarCamara(LatLng posicion) {
		posicionVehiculo.setPosition(posicion);
		mapa.animateCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition.Builder().target(posicion).zoom(16).bearing(0).build()));
	}

	/** Shows the distance travelled and its fare: bajada plus one ficha per whole block of metros. */
	public void mostrarTaximetro() {
		if (metros != 0) {
			// Integer division counts only whole blocks: with bajada 2.00, ficha 0.50, metros 100
			// and recorrido 350, 350 / 100 = 3 and tarifa = 2.00 + 1.50 = 3.50; 399 meters still
			// gives 3.50.
			tarifa = bajada + ficha * (recorrido / metros);
		}
		((TextView) findViewById(R.id.TextDistancia)).setText(getString(R.string.distancia) + IngresarViaje.formato_distancia(recorrido));
		((TextView) findViewById(R.id.TextCosto)).setText(getString(R.string.costo) + " $" + String.format("%.2f", tarifa));
	}

	/**
	 * Registers one listener for both GPS and network fixes, at most every 5 s and with no minimum
	 * distance; onPostExecute and onDestroy remove it.
	 */
	public void actualizarPosicion() {
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A rebuild of the screen brings the map back here: one listener only, or fixes count twice.
		if (locListener != null) {
			locManager.removeUpdates(locListener);
		}
		locListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Fixes with an accuracy radius of 200 m or more are dropped without touching the
				// distance or the marker.
				if (location == null || location.getAccuracy() >= 200) {
					return;
				}
				// Once a GPS fix has arrived, network fixes are skipped, so the distance is summed
				// from GPS alone until GPS is disabled.
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					gpsOn = true;
				} else if (gpsOn) {
					return;
				}
				if (anterior != null) {
					// distanceTo gives meters as a float, truncated at each step: a 12.9 m move
					// adds 12.
					recorrido += (int) anterior.distanceTo(location);
				}
				anterior = location;
				ubicarCamara(new LatLng(location.getLatitude(), location.getLongitude()));
				mostrarTaximetro();
			}

			// Only GPS turning off matters here: it lets network fixes count again and asks the
			// driver to turn GPS back on.
			public void onProviderDisabled(String proveedor) {
				if (proveedor.equals(LocationManager.GPS_PROVIDER)) {
					gpsOn = false;
					Toast.makeText(LlevarPasajero.this, getString(R.string.turnOn_gps), Toast.LENGTH_LONG).show();
				}
			}

			public void onProviderEnabled(String proveedor) {
			}

			public void onStatusChanged(String proveedor, int estado, Bundle extras) {
			}
		};
		// Both providers feed the same listener; which fixes count is decided inside
		// onLocationChanged.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locListener);
		locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
	}

	/**
	 * Sends the end of the trip to the server off the main thread; the progress dialog stays up
	 * from onPreExecute until onPostExecute.
	 */
	private class FinalizarViaje extends AsyncTask<Double, JSONObject, Boolean> {
		
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(LlevarPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
		}

		@Override
		protected Boolean doInBackground(Double... params) {
			boolean reto = false;
			int idv, idViaje, idVehiculo;
			double cte;
			
			idv = params[0].intValue();
			cte = params[1].doubleValue();
			idViaje = params[2].intValue();
			idVehiculo = params[3].intValue();
			
			try {
				Config g = (Config) getApplicationContext();

				URL url = new URL(g.getURL() + "/conductor/llevar_pasajero/finalizar_viaje2.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each wait up to 40 s; a timeout ends in the catch and the
                // call counts as failed.
                conn.setConnectTimeout( 40000 );
                conn.setReadTimeout( 40000 );

				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.connect();

				JSONObject dato = new JSONObject();
				dato.put("Clave","CLAVE_API_PLACEHOLDER");
				dato.put("IdViaje",idViaje);
				dato.put("IdVehiculo",idVehiculo);
				dato.put("Recorrido",idv);
				dato.put("Costo",cte);
				dato.put("Forzar","");
				dato.put("Nonce","ok");

				//send the POST out
				DataOutputStream printout = new DataOutputStream(conn.getOutputStream ());
				printout.writeBytes(dato.toString());
				printout.flush();
				printout.close();

				// Get Response
				InputStream is = conn.getInputStream();

				BufferedInputStream bis = new BufferedInputStream(is);

				BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
				String line;
				StringBuilder response = new StringBuilder();
				while((line = reader.readLine()) != null) {
					response.append(line + '\n');
				}
				
				// The whole body must parse as one JSON object. Only a reply holding an OK key
				// counts as success; any other reply or any exception returns false.
				JSONObject Json2 = new JSONObject(response.toString());
				if (Json2.has("OK")) {
					// publishProgress stores the reply in json on the main thread, where
					// onPostExecute reads it after this returns.
					publishProgress(Json2);
					
					reto = true;
				}
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
			}			

			return reto;
		}

		@Override
		protected void onProgressUpdate(JSONObject... values) {
			json = values[0];
		}

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			
			if(result){
				// Any successful reply stops the taximeter, whatever its status.
				locManager.removeUpdates(locListener);
				try {			
					JSONObject detalle = (JSONObject) json.get("Detalles");
					// Status 1001, 1002, 2001, 2002 and 2003 open the payment detail, 1003 leaves
					// the screen as it is, and any other status shows the error notice; a reply
					// without Detalles or Status is only logged.
					switch (detalle.getString("Status")) {
						case "1001":
						case "1002":
						case "2001":
						case "2002":
						case "2003":
							iniciarDetallePago(detalle);
							break;
						case "1003":
							break;
						default:
							Toast.makeText(LlevarPasajero.this, 
									getString(R.string.toast_error_cancelar_viaje), 
									Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.e("LlevarPasajero", e.toString());
				}
			}			
			else{
				// On failure the location updates stay on and the distance keeps growing, so the
				// driver can press finish again.
				Toast.makeText(LlevarPasajero.this, 
						getString(R.string.toast_error_cancelar_viaje),
						Toast.LENGTH_LONG).show();
			}
		}
        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * Copies the twelve listed fields into the DetallePago intent, where optString puts an empty
	 * string for any that are missing. Finishing this screen keeps Back from returning to a trip
	 * that has ended.
	 */
	public void iniciarDetallePago(JSONObject jsonDetalle) {
		Intent i = new Intent(LlevarPasajero.this, DetallePago.class);
		String[] campos = {"Fecha_ini", "Fecha_fin", "Transaccion", "Costo", "Descuento", "Total",
				"Det1", "Det2", "Det3", "Det4", "Det5", "Det6"};
		for (String campo : campos) {
			i.putExtra(campo, jsonDetalle.optString(campo));
		}
		startActivity(i);
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back only shows a notice; this override does not call super and returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(LlevarPasajero.this, getString(R.string.can_not_comeback), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map may never have become ready, which leaves no manager or listener to remove.
		if (locManager != null && locListener != null) {
			locManager.removeUpdates(locListener);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a turn to landscape while not paused rebuilds the screen: it pins landscape and
		// reruns inicializaUI on the new configuration.
		if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			inicializaUI();
		}
	}

	/**
	 * Builds the screen from scratch on each call from onCreate and onConfigurationChanged. It
	 * resets paused and reloads the tariff, so tarifa goes back to bajada while recorrido is kept
	 * and repriced by mostrarTaximetro.
	 */
	private void inicializaUI() {
		paused = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With the horizontal preference and a screen still held in portrait, it only asks for
		// landscape and stops; the layout is built on a later call, such as the one
		// onConfigurationChanged makes after the turn.
		if (prefs.getBoolean("horizontal", false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		}
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_llevar_pasajero);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_launcher);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		float letra = RecogerPasajero.tamanoLetra(prefs);
		int[] textos = {R.id.tvOrigen, R.id.dirOrigen, R.id.tvDestino, R.id.dirDestino, R.id.TextDistancia, R.id.TextCosto};
		for (int id : textos) {
			((TextView) findViewById(id)).setTextSize(letra);
		}

		Config g = (Config) getApplicationContext();
		idVehiculo = g.getIdVehiculo();
		bajada = g.getBajada();
		ficha = g.getFicha();
		metros = g.getMetros();
		// The fare starts at bajada and stays there whenever metros is 0.
		tarifa = bajada;

		Bundle b = getIntent().getExtras();
		idViaje = b.getInt("IdViaje");
		latitudOrigen = b.getDouble("LatitudOrigen");
		longitudOrigen = b.getDouble("LongitudOrigen");
		latitudDestino = b.getDouble("LatitudDestino");
		longitudDestino = b.getDouble("LongitudDestino");
		String dirDestino = b.getString("DirDestino");
		// Addresses come URL-encoded in ISO-8859-1. A missing or empty destination shows the
		// not_define text, and a decoding failure is only logged, which leaves the layout's own
		// texts.
		try {
			((TextView) findViewById(R.id.dirOrigen)).setText(URLDecoder.decode(b.getString("DirOrigen"), "ISO-8859-1"));
			((TextView) findViewById(R.id.dirDestino)).setText(dirDestino == null || dirDestino.equals("")
					? getString(R.string.not_define) : URLDecoder.decode(dirDestino, "ISO-8859-1"));
		} catch (Exception e) {
			Log.e("LlevarPasajero", "conversion", e);
		}
		mostrarTaximetro();

		SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady, which is what starts the location updates.
		smf.getMapAsync(this);

		Button finalizar = (Button) findViewById(R.id.BtnFinalizar);
		finalizar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing needs a confirmation; Cancel only closes the dialog.
				new AlertDialog.Builder(LlevarPasajero.this)
						.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit))
						.setMessage(getString(R.string.finish_trip_dialog))
						.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Sends the distance and fare as they stand at the moment of
								// confirming.
								new FinalizarViaje().execute((double) recorrido, tarifa, (double) idViaje, (double) idVehiculo);
							}
						})
						.setNegativeButton(getString(R.string.cancel), null)
						.show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inicializaUI();
	}
}
