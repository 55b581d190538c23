/*
 * Runs the driver's screen for the leg between accepting a trip and picking up the passenger: a
 * map with vehicle and pickup markers and a route, live location tracking pushed to the server,
 * and actions to announce arrival, start the trip, delegate it or report the passenger absent.
 * inicializaUI loads trip data from the launching Intent and the Config application object, wires
 * the buttons and registers a receiver for "GCM" broadcasts; the map callback onMapReady then
 * places markers, frames the camera, starts location updates and fetches the route. Each server
 * call is an AsyncTask inner class that sends JSON with a 10 or 40 second timeout and treats a
 * reply containing an "OK" key as success. Successful start, delegation or absence reports leave
 * for LlevarPasajero or Navegando and finish this activity. The tasks share the procesar progress
 * dialog, locManager and locListener, the running coordinate upload in actualizar, and the dialog
 * held in builder_noti.
 */
package com.alsarix.androidappconductorsono;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecogerPasajero extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Vehicle, trip and driver ids: idVehiculo and idConductor are read from Config and idViaje
	 * from the Intent extras, all inside inicializaUI, so they are set before any button or task
	 * can use them.
	 */
	int idVehiculo;
	int idViaje;
	int idConductor;
	String estadoViaje;
	/**
	 * Comma-separated ids of nearby vehicles, with idGcmCercanos as the matching comma-separated
	 * list of push tokens; DelegarViaje splits both and pairs them by index, so the two lists must
	 * keep the same order and length.
	 */
	String idCercanos;
	String idGcmCercanos;
	String idGcmPasajero;
	String dirOrigen;
	String dirDestino;
	String observaciones;
	/**
	 * Fare figures copied in inicializaUI, metros, bajada and ficha from Config and tarifa and
	 * distancia from the Intent extras.
	 */
	int metros;
	double bajada;
	double ficha;
	double tarifa;
	int distancia;
	/**
	 * Pickup (origen), current vehicle and destination coordinates; the vehicle pair starts from
	 * the Intent extras and is overwritten by each accepted location fix, while the destination
	 * pair is only forwarded to LlevarPasajero.
	 */
	double latitudOrigen;
	double longitudOrigen;
	double latitudVehiculo;
	double longitudVehiculo;
	double latitudDestino;
	double longitudDestino;
	private JSONObject json;
	/**
	 * Progress dialog shared by every task that shows one: each such task assigns it in
	 * onPreExecute and dismisses it in onPostExecute, so the reference always points at the most
	 * recently shown dialog.
	 */
	ProgressDialog procesar;
	public GoogleMap mapa;
	/**
	 * Vehicle marker created in onMapReady and moved by ubicarCamara on every accepted fix; it is
	 * null until the map is ready.
	 */
	public Marker posicionVehiculo;
	IntentFilter intentFilter;
	Vibrator vibrator;
	View viewMensaje;
	MediaPlayer mensaje;
	/**
	 * Becomes true once a fix from the GPS provider arrives, after which network fixes are
	 * ignored; it is cleared when GPS is disabled or reports a status other than AVAILABLE,
	 * letting network fixes through again.
	 */
	boolean gpsOn;
	LocationManager locManager;
    /**
     * Set in onPause and cleared at the start of inicializaUI; onConfigurationChanged rebuilds the
     * UI only while this is false.
     */
    boolean paused = false;
	LocationListener locListener;
	/**
	 * Steps array of the chosen route, written by DibujarRuta.onProgressUpdate and read in its
	 * onPostExecute to build the polyline; it stays null if the route request fails.
	 */
	JSONArray puntos_ruta;
	/**
	 * Last notification or reply dialog created; the receiver cancels it before showing a new
	 * passenger message so only one stays open.
	 */
	private AlertDialog builder_noti;

	/**
	 * String copies of the trip and vehicle ids handed to DelegarViaje, recorded at the start of
	 * its background work.
	 */
	private String idViajeIni,idVehiculoIni;

	/**
	 * Request code that ties the voice-data check started in checkTTS to the branch in
	 * onActivityResult.
	 */
	private final int CHECK_CODE = 1;
	/**
	 * Created only in onActivityResult when the voice-data check passes; it stays null when the
	 * tts preference is off or the check fails, which is why onDestroy tests it.
	 */
	private Speaker speaker = null;

    // Time To Live constant
    private static int TIME_TO_LIVE = 120;

	/**
	 * Runs once the fragment's getMapAsync finishes. The vehicle marker must exist before
	 * ubicarCamara, which moves it, and before actualizarPosicion, whose seeding calls to
	 * onLocationChanged call ubicarCamara straight away.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mapa = googleMap;
		UiSettings uiSettings = mapa.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);

		posicionVehiculo = mapa.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
				.position(new LatLng(latitudVehiculo, longitudVehiculo)));
		mapa.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_pasajero))
				.position(new LatLng(latitudOrigen, longitudOrigen)));

		ubicarCamara();
		actualizarPosicion();
		// The route is requested once, from the vehicle position known at this moment to the
		// pickup point; later fixes move the marker and camera but never redraw the line.
		new DibujarRuta().execute(latitudVehiculo, longitudVehiculo, latitudOrigen, longitudOrigen);
	}

	/**
	 * Sends the trip and vehicle ids to the canceladosistemand endpoint with a 40-second timeout.
	 * doInBackground yields true when the reply has an OK key and also when the request throws,
	 * false for any other reply, and onPostExecute does nothing with the result.
	 */
	private class CanceladoSistemaND extends AsyncTask<Integer, Double, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int tViaje,tVehiculo;

			tViaje = params[0];
			tVehiculo = params[1];

			try {
				Config g = (Config) getApplicationContext();

				HttpClient httpClient = new DefaultHttpClient();
				HttpPut peticion = new HttpPut(g.getURL() + "/conductor/recoger_pasajero/canceladosistemand.php");

				peticion.setHeader("content-type", "application/json");

				int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
				HttpParams params1 = peticion.getParams();
				params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
				params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);

				JSONObject dato = new JSONObject();
				dato.put("Clave","CLAVE_API_PLACEHOLDER");
				dato.put("IdViaje",tViaje);
				dato.put("IdVehiculo",tVehiculo);
				StringEntity entity = new StringEntity(dato.toString());
				peticion.setEntity(entity);
				HttpResponse resp = httpClient.execute(peticion);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONObject respJSON = new JSONObject(respStr);
				if (respJSON.has("OK")) {
					return true;
				}
				else {
					return false;
				}
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
                return true;
			}
		}
		
        @Override
        protected void onCancelled() {
        }

		@Override
		protected void onProgressUpdate(Double... values) {
		}		

		@Override
		protected void onPostExecute(Boolean result) {
			
		}
	}


	/**
	 * Asks the server to start the trip. A reply with OK opens LlevarPasajero. A thrown exception,
	 * such as a timeout, sets fintiempo and the same request is retried with a fresh task, as many
	 * times as it keeps failing. A reply without OK shows an error and turns location updates back
	 * on.
	 */
	private class ComenzarViaje extends AsyncTask<Integer, JSONObject, Boolean> {
		boolean fintiempo=false;
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int tViaje, tVehiculo;
			try {
                // Reset on each run so a flag left from an earlier failure cannot force a retry
                // after a plain rejected reply.
                fintiempo=false;
				tViaje = params[0];
				tVehiculo = params[1];
				Config g = (Config) getApplicationContext();

				HttpClient httpClient = new DefaultHttpClient();
				HttpPut peticion = new HttpPut(g.getURL() + "/conductor/recoger_pasajero/comenzar_viaje.php");
				peticion.setHeader("content-type", "application/json");
                // Ten-second connect and read limits; hitting either throws into the catch block,
                // which sets fintiempo and so leads to an automatic retry in onPostExecute.
                int TIMEOUT_MILLISEC = 10000;  // = 10 seconds
				HttpParams params1 = peticion.getParams();
                params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
                params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);
				JSONObject dato = new JSONObject();
				dato.put("Clave", "CLAVE_API_PLACEHOLDER");
				dato.put("IdViaje", tViaje);
				dato.put("IdVehiculo", tVehiculo);
				StringEntity entity = new StringEntity(dato.toString());
				peticion.setEntity(entity);
				HttpResponse resp = httpClient.execute(peticion);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONObject respJSON = new JSONObject(respStr);
				if (respJSON.has("OK")) {

					return true;
				} else {


					return false;
				}
			} catch (Exception e) {
                fintiempo=true;
				Log.e("ServicioRest", "Error!", e);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(JSONObject... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			if(result) {
				
				// Hands the trip on: the trip id, both addresses exactly as received in the
				// extras, the pickup and destination coordinates, and yaVoy, which is true if the
				// passenger sent MensajeYaVoy while this screen was open.
				Intent i = new Intent (RecogerPasajero.this, LlevarPasajero.class);
				Bundle b = new Bundle();
				b.putInt("IdViaje", idViaje);
				b.putString("DirOrigen", dirOrigen);
				b.putString("DirDestino", dirDestino);
				b.putDouble("LatitudOrigen", latitudOrigen);
				b.putDouble("LongitudOrigen", longitudOrigen);
				b.putDouble("LatitudDestino", latitudDestino);
				b.putDouble("LongitudDestino", longitudDestino);
				b.putBoolean("YaVoy", yaVoy);
				i.putExtras(b);
				startActivity(i);
				finish();

			}
			else{
                // A new task instance is needed for the retry because an AsyncTask can be executed
                // only once; each retry shows its own progress dialog.
                if(fintiempo){
                    Toast.makeText(RecogerPasajero.this,"Reintentando...", Toast.LENGTH_LONG).show();
                    new ComenzarViaje().execute(idViaje, idVehiculo);
                }
                else {
                    Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    // The start confirmation removed location updates before launching this task,
                    // so they are requested again here at the same 15-second interval to keep the
                    // vehicle position flowing after a rejected start.
                    locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, locListener);
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, locListener);
                }
			}
		}

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * penaliza is cleared each time inicializaUI runs; yaVoy is set by the receiver on a
	 * MensajeYaVoy message and passed on to LlevarPasajero.
	 */
	boolean penaliza = false;
	boolean yaVoy = false;
	/**
	 * Reports the passenger as absent. Location updates stop as soon as the reply is handled,
	 * whatever the outcome; an OK reply returns to Navegando, an exception retries with a new
	 * task, and a reply without OK shows nothing.
	 */
	private class PasajeroAusente extends AsyncTask<Integer, Double, Boolean> {
		boolean fintiempo=false;
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int tViaje, tVehiculo;
			tViaje = params[0];
			tVehiculo = params[1];

			try {
                fintiempo=false;
				Config g = (Config) getApplicationContext();

				HttpClient httpClient = new DefaultHttpClient();
				HttpPut peticion = new HttpPut(g.getURL() + "/conductor/recoger_pasajero/pasajero_ausente.php");

				peticion.setHeader("content-type", "application/json");

                int TIMEOUT_MILLISEC = 10000;  // = 10 seconds
                HttpParams params1 = peticion.getParams();
                params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
                params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);
				JSONObject dato = new JSONObject();
				dato.put("Clave","CLAVE_API_PLACEHOLDER");
				dato.put("IdViaje",tViaje);
				dato.put("IdVehiculo",tVehiculo);
				StringEntity entity = new StringEntity(dato.toString());
				peticion.setEntity(entity);
				HttpResponse resp = httpClient.execute(peticion);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONObject respJSON = new JSONObject(respStr);


				if (respJSON.has("OK")) {
					return true;
				}
				else{
					return false;
				}
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
                fintiempo=true;
				return false;
			}
		}
		
        @Override
        protected void onCancelled() {
        }

		@Override
		protected void onProgressUpdate(Double... values) {
		}		

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			locManager.removeUpdates(locListener);
			if(result){

				Intent i = new Intent (RecogerPasajero.this, Navegando.class);
				startActivity(i);
				finish();

			}
            else{
                if(fintiempo){
                    Toast.makeText(RecogerPasajero.this,"Reintentando...", Toast.LENGTH_LONG).show();
                    new PasajeroAusente().execute(idViaje, idVehiculo);
                }
            }
		}
	}

    /**
     * True when an active network exists and is connected or connecting; each action button and
     * the message menu item check it first and show verif_internet instead of acting when it is
     * false.
     */
    public boolean conexionInternet ()
    {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        return isConnected;
    }
	
	/**
	 * Passes the trip to the next nearby vehicle. Params are, in order, trip id, own vehicle id,
	 * nearby ids, nearby push tokens, passenger push token and observations. The server must
	 * answer OK before any push is sent; then a NuevoViaje push goes to the next driver and, when
	 * the passenger token is not empty, a ViajeDelegado push goes to the passenger. Once the
	 * server has accepted, the result is true even if a push fails.
	 */
	private class DelegarViaje extends AsyncTask<String, Double, Boolean> {
		private boolean cancelar;
		
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
			cancelar = false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String tViaje, tVehiculo, tCercanos, tCercanosG, tGPasajero,tObserva,tVehiculoCerca, tGcmCerca, tCercanosFaltantes, tCercanosFaltantesGcm;
			boolean delegado = false;

			try {
				tViaje = params[0];
				idViajeIni = tViaje;
				tVehiculo = params[1];
				idVehiculoIni = tVehiculo;
				tCercanos = params[2];
				tCercanosG = params[3];
				tGPasajero = params[4];
				tObserva = params[5];

				String gcmApiKey = getString(R.string.GCM_KEY);
                tVehiculoCerca = null;
                tGcmCerca = null;
                String[] tCercanosGcm;
                String[] tCercanosId;

                // Finds this vehicle in the nearby list and takes the entry right after it.
                // Example: ids "5,8,12,20", tokens "a,b,c,d", own id "8": match at index 1, next
                // vehicle "12" with token "c", remaining lists "20" and "d". If the own id is last
                // or missing, the next vehicle and token stay null and the remaining lists stay
                // empty.
                tCercanosGcm = tCercanosG.split(",");
                tCercanosId = tCercanos.split(",");
                tCercanosFaltantes = "";
                tCercanosFaltantesGcm = "";
                // Busca el vehiculo actual y toma el siguiente de la lista de cercanos
                for(int i = 0; i < tCercanosId.length; i++){
                    if(tCercanosId[i].equals(tVehiculo)){
                        if(((i+1) < tCercanosGcm.length)){
                            tGcmCerca = tCercanosGcm[i+1];
                            tVehiculoCerca = tCercanosId[i+1];
                            if(((i+2) < tCercanosGcm.length)){
                                for(int j = (i+2); j < tCercanosId.length; j++){
                                    // The first remaining entry starts the list and later ones are
                                    // appended after a comma, so the strings never begin with a
                                    // separator.
                                    if(j == (i+2)){
                                        tCercanosFaltantesGcm = tCercanosGcm[j];
                                        tCercanosFaltantes = tCercanosId[j];
                                    }else{
                                        tCercanosFaltantesGcm = tCercanosFaltantesGcm + "," + tCercanosGcm[j];
                                        tCercanosFaltantes = tCercanosFaltantes + "," + tCercanosId[j];
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                Config g = (Config) getApplicationContext();

				// POST over HttpURLConnection with 40-second connect and read limits; doOutput
				// must be set before connect so the JSON body can be written to the output stream
				// afterwards.
				URL url = new URL(g.getURL() + "/conductor/recoger_pasajero/delegar_viaje.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout( 40000 );
                conn.setReadTimeout( 40000 );
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				conn.connect();

				JSONObject dato = new JSONObject();
				dato.put("Clave","CLAVE_API_PLACEHOLDER");

				dato.put("IdViaje", tViaje);
				dato.put("IdVehiculo", tVehiculo);
				dato.put("IdCercanos",tCercanos);
				dato.put("IdVehiculoCerca",tVehiculoCerca);

				/**
				 * Manejo de Output stream donde coloco el JSON en el contenido
				 */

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
                // Reads the whole reply line by line, adding a newline after each, before parsing
                // it as one JSON object.
                while ((line = reader.readLine()) != null) {
                    response.append(line + '\n');
                }

				// La central debe aceptar la delegacion
				delegado = new JSONObject(response.toString()).has("OK");
				if (!delegado)
					return false;

				/**
				 * Notificacion GCM para el siguiente conductor
				 */

				JSONObject datos = new JSONObject(); /** Informacion adicional */
				// The next driver receives the full nearby id and token lists, not the trimmed
				// remainder, together with the passenger token and observations.
				datos.put("IdViaje", tViaje);
				datos.put("IdCercanos", tCercanos);
				datos.put("IdGCMCercanos", tCercanosG);
				datos.put("IdGCMPasajero", tGPasajero);
				datos.put("Observaciones",tObserva);

				JSONObject data = new JSONObject();
				data.put("titulo", "NuevoViaje");
				data.put("mensaje", datos);

				JSONObject finalObj = new JSONObject();
                // GCM drops the message if it cannot be delivered within TIME_TO_LIVE seconds
                // (120), so a stale trip offer does not arrive late.
                finalObj.put("time_to_live", TIME_TO_LIVE);
				finalObj.put("to", tGcmCerca);
				finalObj.put("data", data);

				HttpClient httpClient1 = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("https://android.googleapis.com/gcm/send");
				httpPost.setHeader("content-type", "application/json");
				httpPost.setHeader("Authorization", "key=" + gcmApiKey);
				int TIMEOUT_MILLISEC2 = 40000;  // = 40 seconds
				HttpParams params2 = httpPost.getParams();
				params2.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC2);
				params2.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC2);


				StringEntity se = new StringEntity(finalObj.toString());
				httpPost.setEntity(se);
				// The push reply is not read; only an exception here changes the flow, and the
				// catch still returns true because delegado is already set.
				httpClient1.execute(httpPost);

				// An empty passenger token skips the passenger push; delegation still counts as
				// done.
				if(!tGPasajero.equals("")) {
					// The passenger payload names the vehicle now taking the trip and carries the
					// remaining ids and tokens after it, so the next delegation can continue down
					// the list.
					JSONObject dato_f = new JSONObject();
					dato_f.put("IdVehiculo", tVehiculoCerca);
					dato_f.put("IdViaje", tViaje);
					dato_f.put("IdCercanos", tCercanos);
					dato_f.put("IdGCMCercanos", tCercanosG);
                    dato_f.put("IdCercanos_faltantes", tCercanosFaltantes);
                    dato_f.put("IdGCMCercanos_faltantes", tCercanosFaltantesGcm);
					dato_f.put("IdGCMPasajero", tGPasajero);

					JSONObject data_f = new JSONObject();
					data_f.put("titulo", "ViajeDelegado");
					data_f.put("mensaje", dato_f);

					/**
					 * JSON Final a ser enviado al sevicio de GCM
					 */
					JSONObject finalObj_f = new JSONObject();
					finalObj_f.put("time_to_live", TIME_TO_LIVE);
					finalObj_f.put("to", tGPasajero);
					finalObj_f.put("data", data_f);

					HttpClient httpClient2 = new DefaultHttpClient();
					HttpPost httpPost_f = new HttpPost("https://android.googleapis.com/gcm/send");
					httpPost_f.setHeader("content-type", "application/json");
					httpPost_f.setHeader("Authorization", "key=" + gcmApiKey);
					int TIMEOUT_MILLISEC3 = 40000;  // = 40 seconds
					HttpParams params3 = httpPost_f.getParams();
					params3.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC3);
					params3.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC3);


					StringEntity se_f = new StringEntity(finalObj_f.toString());
					httpPost_f.setEntity(se_f);

					httpClient2.execute(httpPost_f);

				}
				return true;
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
				// Una vez aceptada por la central, la delegacion vale aunque falle la notificacion
                return delegado;
			}
		}
		
        @Override
        protected void onCancelled() {
        }
        
		@Override
		protected void onProgressUpdate(Double... values) {
		}		

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the driver stays on this screen with location updates still running; on
			// success updates stop and the app returns to Navegando.
			procesar.dismiss();
			if(!result) {
				Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
				return;
			}
	          Toast.makeText(RecogerPasajero.this, getString(R.string.delegated_trip_ok), Toast.LENGTH_LONG).show();
            locManager.removeUpdates(locListener);


					Intent i = new Intent (RecogerPasajero.this, Navegando.class);
					startActivity(i);
					finish();


		}
	}
	
	/**
	 * Frames the vehicle and pickup together. The distance d in metres comes from the spherical
	 * law of cosines with a radius of 6370947 m, and the zoom steps down as d grows. Example:
	 * points 0.01 degrees of latitude apart on the same meridian give d ≈ 1112 m, so zoom 14.
	 * Identical points give d = 0, and a NaN from rounding also casts to 0, so zoom 19; d of 50000
	 * m or more leaves zoom at 0.
	 */
	public void ubicarCamara () {
		int zoom = 0;
		
		double lat1 = (latitudOrigen * Math.PI)/180;
	    double lng1 = (longitudOrigen * Math.PI)/180;
	    double lat2 = (latitudVehiculo * Math.PI)/180;
	    double lng2 = (longitudVehiculo * Math.PI)/180;
	    
	    int d = (int) (6370947 * Math.acos(Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(lng1-lng2)));
	    
		if(d < 50){
			zoom = 19;
		}
		else if(d < 100){
			zoom = 18;
		}
		else if(d < 200){
			zoom = 17;
		}
		else if(d < 500){
			zoom = 16;
		}
		else if(d < 1000){
			zoom = 15;
		}
		else if(d < 2000){
			zoom = 14;
		}
		else if(d < 4000){
			zoom = 13;
		}
		else if(d < 5000){
			zoom = 12;
		}
		else if(d < 10000){
			zoom = 11;
		}
		else if(d < 20000){
			zoom = 10;
		}
		else if(d < 50000){
			zoom = 9;
		}
		
		// Needs the marker from onMapReady, so this method may only run after the map is ready.
		posicionVehiculo.setPosition(new LatLng(latitudVehiculo, longitudVehiculo));
		
		// The camera centres on the plain average of the two coordinate pairs with bearing 0, so
		// north stays up.
		CameraUpdate cUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng((latitudOrigen+latitudVehiculo)/2, (longitudOrigen+longitudVehiculo)/2)).zoom(zoom).bearing(0).build());
		mapa.animateCamera(cUpdate);
	}
	
    /**
     * Starts vehicle tracking. Any listener from an earlier call is removed first so repeated
     * calls never stack duplicate listeners. The new listener is fed the last known network fix
     * and then the last known GPS fix, so a usable GPS fix is applied last and sets gpsOn before
     * live updates begin.
     */
    @TargetApi(23)
    public void actualizarPosicion () {
        
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locListener != null)
            locManager.removeUpdates(locListener);
        Location locGps = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locRed = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        locListener = new LocationListener() {
        	
            public void onLocationChanged(Location location) {

                // Null fixes and fixes with reported accuracy of 200 m or worse are ignored; this
                // also absorbs a null last-known location passed in while seeding.
                if(location != null && location.getAccuracy() < 200) {
                    String proveedor = location.getProvider();
                    
                    if(proveedor.equals(LocationManager.GPS_PROVIDER))
                    	gpsOn = true;
                    
                    //Utilizar ubicación GPS si está disponible.
                    if(gpsOn && proveedor.equals(LocationManager.NETWORK_PROVIDER)) {
                    	return;
                    }
                    
                    latitudVehiculo = location.getLatitude();
		            longitudVehiculo = location.getLongitude();
		            
		            ubicarCamara ();
                    
                    // Cancels the previous upload so only the newest position is in flight. The
                    // ids are cast to double because the task takes Double arguments;
                    // ActualizaCoordenadas turns them back into ints with intValue.
                    try {
                        /*actualiza la posicion del vehiculo en el webservice*/
                        if (actualizar != null) {
                            actualizar.cancel(true);
                        }
                        actualizar = new ActualizaCoordenadas();
                        actualizar.execute((double) idVehiculo, (double) idViaje, location.getLatitude(), location.getLongitude());
                    }catch(Exception e){}
                }   
            }

            // The turnOn_gps toast is shown for whichever provider is disabled, and the network
            // toast is shown in addition when it is the network provider.
            public void onProviderDisabled(String proveedor){
            	if(proveedor.equals(LocationManager.GPS_PROVIDER))
					gpsOn = false;
            	Toast.makeText(RecogerPasajero.this, getString(R.string.turnOn_gps), Toast.LENGTH_LONG).show();
            	if(proveedor.equals(LocationManager.NETWORK_PROVIDER))
            		Toast.makeText(RecogerPasajero.this, getString(R.string.turnOn_redMovil), Toast.LENGTH_LONG).show();
            }

            public void onProviderEnabled(String proveedor){
            	if(proveedor.equals(LocationManager.GPS_PROVIDER))
            		Toast.makeText(RecogerPasajero.this, getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();
            	if(proveedor.equals(LocationManager.NETWORK_PROVIDER))
            		Toast.makeText(RecogerPasajero.this, getString(R.string.redMovil_enabled), Toast.LENGTH_SHORT).show();
            }

            // Any GPS status other than AVAILABLE clears gpsOn, which lets network fixes move the
            // vehicle again until GPS delivers a new fix.
            public void onStatusChanged(String proveedor, int estado, Bundle extras){
                if ( proveedor.equals(LocationManager.GPS_PROVIDER) &&
                        estado != LocationProvider.AVAILABLE)
                {
                    gpsOn = false;
                }
            }
        };

       // Network first, then GPS, so that when both exist the GPS position is the one left on the
       // map and sent to the server.
       locListener.onLocationChanged(locRed);
       locListener.onLocationChanged(locGps);
        
       // Both providers report at most every 15000 ms with no minimum distance, so a stationary
       // vehicle still sends its position.
       locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, locListener);
       locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, locListener);
    }
    
	/**
	 * True only when the connectivity service exists and the Wi-Fi NetworkInfo exists and is
	 * connected; every other case, including a null manager, gives false.
	 */
	protected Boolean conectadoWifi() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connManager != null) {
	    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	if (mWifi != null) {
	    		if (mWifi.isConnected()) {
	    			return true;
	    		}
	    		else {
	    			return false;
	    		}
	    	}
	    	else {
	    		return false;
	    	}
	    }
	    else {
	    	return false;
	    }
	}
	
	/**
	 * Same checks as conectadoWifi applied to the mobile network; the start confirmation accepts
	 * either of the two.
	 */
	protected Boolean conectadoRedMovil() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connManager != null) {
	    	NetworkInfo mRedMovil = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	if (mRedMovil != null) {
	    		if (mRedMovil.isConnected()) {
	    			return true;
	    		}
	    		else {
	    			return false;
	    		}
	    	}
	    	else {
	    		return false;
	    	}
	    }
	    else {
	    	return false;
	    }
	}
	
	/**
	 * Sends the JSON body built in crearDialogoEnviarMensaje as-is to the messages endpoint and
	 * shows message_sent_ok on an OK reply, error otherwise.
	 */
	private class EnviarMensaje extends AsyncTask<JSONObject, JSONObject, Boolean> {

		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
		}
		
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			
			try {
                Config g = (Config) getApplicationContext();

                HttpClient httpClient = new DefaultHttpClient();
				HttpPut peticion = new HttpPut(g.getURL() + "/conductor/mensajes/enviar.php");

				peticion.setHeader("content-type", "application/json");
				int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
				HttpParams params1 = peticion.getParams();
				params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
				params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);

				StringEntity entity = new StringEntity(params[0].toString());
				peticion.setEntity(entity);
				HttpResponse resp = httpClient.execute(peticion);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONObject respJSON = new JSONObject(respStr);
				if (respJSON.has("OK")) return true;
				else return false;
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
				return false;
			}
		}
        @Override
        protected void onCancelled() {
        }		

		@Override
		protected void onProgressUpdate(JSONObject... values) {}

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			if(result)
				Toast.makeText(RecogerPasajero.this, getString(R.string.message_sent_ok), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends a text message to the passenger of the trip. Params are the trip id as a string and
	 * the message text; the arrival button sends a fixed text and the reply dialog sends what the
	 * driver typed.
	 */
	private class NotificarLlegada extends AsyncTask<String, Double, Boolean> {

		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String tViaje, msj;

			tViaje = params[0];
			msj = params[1];

			try {
                Config g = (Config) getApplicationContext();

                HttpClient httpClient = new DefaultHttpClient();
				HttpPut peticion = new HttpPut(g.getURL() + "/conductor/recoger_pasajero/notificar_llegada.php");

				peticion.setHeader("content-type", "application/json");
				int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
				HttpParams params1 = peticion.getParams();
				params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
				params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);

		    	JSONObject dato = new JSONObject();
				dato.put("Clave","CLAVE_API_PLACEHOLDER");
                dato.put("IdViaje", tViaje);
		    	// The text is URL-encoded as ISO-8859-1 before going into the JSON, so "He
		    	// llegado." travels as "He+llegado."; the receiver side decodes incoming messages
		    	// with the same charset.
		    	dato.put("Mensaje", URLEncoder.encode(msj,"ISO-8859-1"));
				StringEntity entity1 = new StringEntity(dato.toString());
				peticion.setEntity(entity1);
				HttpResponse resp = httpClient.execute(peticion);
				String respStr = EntityUtils.toString(resp.getEntity());

				JSONObject respJSON = new JSONObject(respStr);
				if (respJSON.has("OK")) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
                return false;
			}
		}
        @Override
        protected void onCancelled() {
        }		

		@Override
		protected void onProgressUpdate(Double... values) {
		}		

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			if(result)
				Toast.makeText(RecogerPasajero.this, getString(R.string.message_passenger_sent), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Handles pushes delivered as "GCM" broadcasts, choosing the action from the "titulo" extra.
	 * Cancellation and Forzar end this screen, MensajeYaVoy and NuevoMensaje show the passenger's
	 * message, and any other title is ignored.
	 */
	BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extras = intent.getExtras();
			
			if(!extras.isEmpty()) {
				
				String titulo = extras.getString("titulo");
				Log.e("Navegando", titulo);
				
				// A cancelled trip vibrates for one second, plays a tone and shows a dialog;
				// accepting it stops the tone, location updates and any pending coordinate upload
				// before returning to Navegando.
				if (titulo.equals("ViajeCanceladoPasajero") || titulo.equals("Forzar")) {
					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			        if (v != null){
			        	v.vibrate(1000);
			        }
					final MediaPlayer tono = MediaPlayer .create(RecogerPasajero.this, R.raw.viaje);
	    			if(tono != null)
						tono.start();
					
					final AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);
					builder.setTitle(getString(R.string.notif_mensaje_chat));
					builder.setMessage("El viaje ha sido cancelado");

					builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							tono.stop();
							tono.release();
							dialog.cancel();
							locManager.removeUpdates(locListener);
                            if(actualizar != null)
                                actualizar.cancel(true);
							Toast.makeText(RecogerPasajero.this, getString(R.string.cancel_pasajero), Toast.LENGTH_LONG).show();

								Intent intent = new Intent(RecogerPasajero.this, Navegando.class);
								startActivity(intent);
								finish();

						}
					});

					builder_noti = builder.create();
					builder_noti.show();
				}
				
				// yaVoy is set before parsing, so it stays true even when the message body cannot
				// be read. The "mensaje" extra must be a JSON object whose "msj" field is
				// URL-encoded; a parse failure logs and shows nothing.
				if(titulo.equals("MensajeYaVoy")){
				    yaVoy = true;
				    String msg = "";
				    
				    try{
				    	JSONObject m = new JSONObject(extras.getString("mensaje"));
		                msg = URLDecoder.decode(m.getString("msj"), "ISO-8859-1");
				    }
				    catch (Exception e) {
				    	Log.e("Navegando", "MensajeYaVoy "+e.toString());
				    	return;
				    }
				    
				    // Closes any dialog still open so the new message replaces it rather than
				    // stacking on top.
				    if(builder_noti != null)
				    	builder_noti.cancel();

				    crearDialogoNotificacion(msg);
				}
				
				if(titulo.equals("NuevoMensaje")){
					String msg = extras.getString("mensaje");
					// Double quotes become spaces before decoding, so a payload of "Hola" wrapped
					// in quotes shows as " Hola ".
					msg = msg.replace('"', ' ');
					
					if(vibrator != null)
						vibrator.vibrate(1000);
					
					if(mensaje != null)
						mensaje.start();
					
					Dialog dialog = crearDialogoMensajeDisponible(msg);
					dialog.show();
				}
			}
		}
	};
	
	/**
	 * Reply dialog reusing the send-message layout; the typed text goes to the passenger through
	 * NotificarLlegada with the current trip id, and empty text only shows the write_message
	 * toast. It overwrites viewMensaje, which the positive button reads.
	 */
	public void crearDialogoNotificacionResponder () {
		final AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);

		viewMensaje = getLayoutInflater().inflate(R.layout.dialogo_enviar_mensaje, null);
		builder.setView(viewMensaje);

		builder.setTitle(getString(R.string.notif_mensaje_chat));

		builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("Dialogos", "Confirmación Aceptada.");
				
				EditText texto = (EditText) viewMensaje.findViewById(R.id.TextContenido);
				
				String msg = texto.getText().toString();
				
				if(msg.equals("")){					
					Toast.makeText(RecogerPasajero.this, getString(R.string.write_message), Toast.LENGTH_LONG).show();
				}
				else{
                    new NotificarLlegada().execute(String.valueOf(idViaje), msg);
                    dialog.cancel();
				}
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("Dialogos", "Confirmación Cancelada.");
				dialog.cancel();
			}
		});

		builder_noti = builder.create();
		builder_noti.show();
	}
	
	/**
	 * Shows a passenger message with two buttons: Response opens the reply dialog and the other
	 * button just closes it; the dialog is kept in builder_noti so a later message can close it.
	 */
	public  void crearDialogoNotificacion (String mensaje) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);
		builder.setTitle(getString(R.string.notif_mensaje_chat));

		builder.setMessage(mensaje);

		builder.setPositiveButton(getString(R.string.response), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				crearDialogoNotificacionResponder();
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder_noti = builder.create();
		builder_noti.show();
	}
	
	/**
	 * Builds but does not show a dialog with the decoded message; a decode failure, such as a
	 * malformed percent sequence, leaves the text empty instead of showing raw input.
	 */
	public Dialog crearDialogoMensajeDisponible(String mensaje) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);

		final View view = getLayoutInflater().inflate(R.layout.dialogo_mensaje_disponible, null);
		builder.setView(view);
		
		TextView textoMensaje = (TextView) view.findViewById(R.id.textoMje);
		try {
			String msgm = URLDecoder.decode(mensaje,"ISO-8859-1");
			textoMensaje.setText(msgm);
		}
		catch (Exception e) {
			textoMensaje.setText("");
		}

		builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("Dialogos", "Confirmación Cancelada.");
				dialog.cancel();
			}
		});

		return builder.create();
	}
	
	/**
	 * Dialog for sending a message to the central. viewMensaje must be assigned before
	 * MensajesPredefinidos starts, because that task fills the spinner inside this view when its
	 * results arrive. Typed text and a predefined choice can be combined.
	 */
	public Dialog crearDialogoEnviarMensaje() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);

		viewMensaje = getLayoutInflater().inflate(R.layout.dialogo_enviar_mensaje, null);
		builder.setView(viewMensaje);
		
		builder.setTitle(getString(R.string.max_lenght_message));

		new MensajesPredefinidos().execute(idVehiculo);

		builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("Dialogos", "Confirmación Aceptada.");

				Spinner mensaje = (Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
				ClaseMensaje selectedMensaje = (ClaseMensaje) mensaje.getSelectedItem();
				
				EditText texto = (EditText) viewMensaje.findViewById(R.id.TextContenido);
				
				String msg = texto.getText().toString();
				
				// Sending requires at least one of a typed text or a selected predefined message;
				// with neither, only a toast is shown.
				if(msg.equals("") && selectedMensaje == null){					
					Toast.makeText(RecogerPasajero.this, getString(R.string.write_message), Toast.LENGTH_LONG).show();
				}
				else{
					JSONObject cuerpo = new JSONObject();
					try {
						cuerpo.put("Clave", "CLAVE_API_PLACEHOLDER");
						cuerpo.put("IdVehiculo", idVehiculo);
						// Example: predefined "En camino" with typed "5 min" gives "En camino - 5
						// min". The empty-text branch can dereference the selection because the
						// check above rejects an empty text with no selection.
						if(msg.equals(""))
							cuerpo.put("Texto", selectedMensaje.getTexto());
						else if(selectedMensaje == null)
							cuerpo.put("Texto", msg);
						else
							cuerpo.put("Texto", selectedMensaje.getTexto()+" - "+msg);
					} catch (JSONException e) {
						Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
						return;
					}

					new EnviarMensaje().execute(cuerpo);
					dialog.cancel();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("Dialogos", "Confirmación Cancelada.");
				dialog.cancel();
			}
		});
		
		return builder.create();
	}

	/**
	 * Fetches the vehicle's predefined messages with a GET request and loads them into the spinner
	 * of viewMensaje through publishProgress. The result is false on an error reply or any
	 * exception, and the progress dialog is dismissed either way.
	 */
	private class MensajesPredefinidos extends AsyncTask<Integer, ClaseMensaje[], Boolean> {
		
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Integer idVehiculo;
			idVehiculo = params[0];
			try {
				Config g = (Config) getApplicationContext();

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet peticion = new HttpGet(g.getURL() + "/conductor/mensajes/mensajes_predefinidos.php?Clave=CLAVE_API_PLACEHOLDER&IdVehiculo="+idVehiculo.toString());
				
				peticion.setHeader("content-type", "application/json");
				int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
				HttpParams params1 = peticion.getParams();
				params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
				params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);

				HttpResponse resp = httpClient.execute(peticion);
				String respStr = EntityUtils.toString(resp.getEntity());

                // The reply is first tried as a JSON object to spot an "error" key; a normal array
                // reply makes that constructor throw, and the empty catch lets parsing continue as
                // an array.
                try {
                    JSONObject objError = new JSONObject(respStr);
                    if(objError.has("error")){
                        return false;
                    }
                } catch (Exception ex) {
                }

                ClaseMensaje[] mensajes = null;
                JSONArray lista = new JSONArray(respStr);
                mensajes = new ClaseMensaje[lista.length()];
                for (int i = 0; i < lista.length(); i++) {
                    JSONObject dato = lista.getJSONObject(i);
                    String texto;
                    try {
                        // Each "texto" field is URL-decoded as ISO-8859-1; if that charset were
                        // unsupported the raw text would be used instead.
                        texto = URLDecoder.decode(dato.getString("texto"), "ISO-8859-1");
                    }
                    catch (UnsupportedEncodingException e) {
                        texto = dato.getString("texto");
                    }
                    ClaseMensaje mes = new ClaseMensaje(texto);
                    mensajes[i] = mes;
                }

                publishProgress(mensajes);

				return true;
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
                return false;
			}
			
		}

        @Override
        protected void onCancelled() {
        }		

		@Override
		protected void onProgressUpdate(ClaseMensaje[]... values) {
			// Runs on the main thread, so the spinner adapter can be set here rather than from
			// doInBackground.
			ListadoMensajesPredefinidos adapter = new ListadoMensajesPredefinidos(RecogerPasajero.this, values[0]);		
			Spinner mensaje = (Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
			mensaje.setAdapter(adapter);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
		}
	}

	/**
	 * Uploads one vehicle position. Params are vehicle id, trip id, latitude and longitude, all as
	 * Doubles; the result is always true and the server reply is never read, so a failed upload is
	 * only logged.
	 */
	private class ActualizaCoordenadas extends AsyncTask<Double, String, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Double... params) {

			int idVehiculo, idViaje;
			double latitud, longitud;

			idVehiculo = params[0].intValue();
			idViaje = params[1].intValue();
			latitud = params[2];
			longitud = params[3];

			// A position of exactly 0,0 is skipped without any request.
			if (latitud == 0 && longitud == 0) {
				return true;
			}
			try {
                Config g = (Config) getApplicationContext();

                HttpClient httpClient = new DefaultHttpClient();
				HttpPut peticion = new HttpPut(g.getURL() + "/conductor/recoger_pasajero/actualizar_posicion.php");

				peticion.setHeader("content-type", "application/json");
				int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
				HttpParams params1 = peticion.getParams();
				params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
				params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);

				JSONObject datos = new JSONObject();
				datos.put("Clave", "CLAVE_API_PLACEHOLDER");
				datos.put("IdVehiculo", idVehiculo);
				datos.put("Latitud", latitud);
				datos.put("Longitud", longitud);

				StringEntity entity = new StringEntity(datos.toString());
				peticion.setEntity(entity);
				httpClient.execute(peticion);

                return true;
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
				return true;
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

        @Override
        protected void onCancelled() {
        }		


		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Requests driving routes with alternatives from the public Directions service, keeps the
	 * shortest by the first leg's distance in metres, and draws its steps as a blue polyline. If
	 * the request or parsing fails, puntos_ruta stays null and the exception thrown in
	 * onPostExecute is caught, so no line is drawn.
	 */
	private class DibujarRuta extends AsyncTask<Double, JSONArray, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Double... params) {
			double latOrigen, lngOrigen, latDestino, lngDestino;

			latOrigen = params[0];
			lngOrigen = params[1];
			latDestino = params[2];
			lngDestino = params[3];

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet ruta = new HttpGet("http://maps.googleapis.com/maps/api/directions/json?origin=" + latOrigen + "," + lngOrigen
						+ "&destination=" + latDestino + "," + lngDestino + "&sensor=false&alternatives=true");

				ruta.setHeader("content-type", "application/json");
				int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
				HttpParams params1 = ruta.getParams();
				params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
				params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);

				HttpResponse resp = httpClient.execute(ruta);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONArray rutas = new JSONObject(respStr).getJSONArray("routes");

				// Elige la ruta alternativa mas corta
				int mejorRuta = 0;
				// Sentinel above any expected distance. Example: alternatives of 5200, 4800 and
				// 6100 m select index 1; if every route were 999999 m or longer, index 0 would
				// remain.
				int menorDistancia = 999999;
				for (int i = 0; i < rutas.length(); i++) {
					int distanciaRuta = rutas.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
					if (menorDistancia > distanciaRuta) {
						mejorRuta = i;
						menorDistancia = distanciaRuta;
					}
				}

				publishProgress(rutas.getJSONObject(mejorRuta).getJSONArray("legs").getJSONObject(0).getJSONArray("steps"));
				return true;
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(JSONArray... values) {
			puntos_ruta = values[0];
		}

        @Override
        protected void onCancelled() {
        }

		@Override
		protected void onPostExecute(Boolean result) {
			PolylineOptions lineas = new PolylineOptions();
			lineas.width(8);
			lineas.color(Color.BLUE);
			try {
				for (int i = 0; i < puntos_ruta.length(); i++) {
					JSONObject paso = puntos_ruta.getJSONObject(i);
					// Only each step's start and end points are added, so the line joins step
					// endpoints with straight segments rather than following every bend of the
					// road.
					lineas.add(new LatLng(paso.getJSONObject("start_location").getDouble("lat"), paso.getJSONObject("start_location").getDouble("lng")));
					lineas.add(new LatLng(paso.getJSONObject("end_location").getDouble("lat"), paso.getJSONObject("end_location").getDouble("lng")));
				}
				mapa.addPolyline(lineas);
			} catch (Exception e) {}
		}
	}

	/**
	 * Most recent coordinate upload, kept so the next fix or a cancellation can cancel it.
	 */
	ActualizaCoordenadas actualizar = null;

    /**
     * Count of quick volume-key releases and the time of the last one, used by onKeyUp to detect
     * the panic gesture.
     */
    int contadorPanico=0;
    long tiempoPanico=0;
    /**
     * Sends the panic alert for the vehicle id passed as the first argument and vibrates only when
     * the server replies OK.
     */
    private class Panico extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {

            try {
                int id = params[0];
                Config g = (Config) getApplicationContext();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut peticion = new HttpPut(g.getURL() + "/conductor/navegando/panico.php");

                peticion.setHeader("content-type", "application/json");
                int TIMEOUT_MILLISEC = 40000;  // = 40 seconds
                HttpParams params1 = peticion.getParams();
                params1.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLISEC);
                params1.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLISEC);


                JSONObject datos = new JSONObject();
                datos.put("Clave","CLAVE_API_PLACEHOLDER");
                datos.put("IdVehiculo", id);

                StringEntity entity = new StringEntity(datos.toString());
                peticion.setEntity(entity);

                HttpResponse resp = httpClient.execute(peticion);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if (respJSON.has("OK")) {
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                Log.e("ServicioRest", "Error!", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1*1000);
                v.vibrate(1*1000);
            }
        }


    }

    /**
     * Retries speaking the pickup address after a one-second sleep. If speak returns false, a new
     * attempt is scheduled and the chain repeats until it succeeds; then, after a 600 ms pause,
     * the observations are spoken. Any exception, such as a null address, ends the chain silently.
     */
    private class IniciarTTS extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {
                Log.e("Thread","Error!",e);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Boolean result) {
            try {


                if(speaker.speak(URLDecoder.decode(dirOrigen,"ISO-8859-1")) == false){
                    Log.e("TextToSpeech","NoSpeak");
                    new IniciarTTS().execute();
                }else{
                    Log.e("TextToSpeech","Speak");
                    speaker.pause(600);
                    speaker.speak(URLDecoder.decode(observaciones,"ISO-8859-1"));
                }
            }catch (Exception e){}
        }

    }

    /**
     * Five volume-key releases in a row, each within 2000 ms of the previous one, send a panic
     * alert. Example: releases at 0, 0.5, 1.2, 2.9 and 4.5 s have gaps of at most 1.7 s, reach a
     * count of 5 and trigger; a gap over 2 s restarts the count at 1.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {

            long tiempoAhora = System.currentTimeMillis();
            if(tiempoPanico == 0)
            {
                contadorPanico = 1;
                tiempoPanico = tiempoAhora;
            }
            else if((tiempoAhora-tiempoPanico) <= 2000){
                contadorPanico++;
                tiempoPanico = tiempoAhora;
            }
            else{
                contadorPanico = 1;
                tiempoPanico = tiempoAhora;
            }
            // Both counters reset after triggering, so a sixth press starts a new sequence instead
            // of sending a second alert.
            if(contadorPanico == 5){
                contadorPanico = 0;
                tiempoPanico = 0;
                new Panico().execute(idVehiculo);
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK) {

            // The back key only shows can_not_comeback; super.onKeyUp is never called, so no
            // default key handling runs from here.
            Toast.makeText(RecogerPasajero.this, getString(R.string.can_not_comeback), Toast.LENGTH_LONG).show();
            return false;
        }
        return false;
    }

    @Override
    protected void onPause(){
        super.onPause();
        paused = true;
    }

    /**
     * Releases what inicializaUI and onActivityResult set up: the speaker, the broadcast receiver,
     * the message sound and the location listener.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(speaker != null)
            speaker.destroy();
        unregisterReceiver(intentReceiver);
        if(mensaje != null)
            mensaje.release();
        if(locManager != null && locListener != null)
            locManager.removeUpdates(locListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape while the activity is in the foreground locks that
        // orientation and rebuilds the whole UI; other changes keep the current layout.
        if(!paused) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }
        }
    }

    /** Text size for the letra preference: PEQ, MED (also when unset) or GRA. */
    static float tamanoLetra(SharedPreferences prefs) {
        String sizeletra = prefs.getString("letra", "MED");
        // Any other stored value keeps this default of 24.
        float letra = 24;
        if(sizeletra.equals("PEQ")){
            letra = 18;
        }
        else if(sizeletra.equals("MED")){
            letra = 24;
        }
        else if(sizeletra.equals("GRA")){
            letra = 30;
        }
        return letra;
    }

	/**
	 * Builds the screen and loads trip state, and is run again on a landscape change. With the
	 * horizontal preference set while the requested orientation is portrait, it asks for landscape
	 * and returns before building anything; the layout is built on the pass that follows the
	 * orientation change.
	 */
	private void inicializaUI(){

        paused = false;
        penaliza = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean("horizontal",false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }

        if(prefs.getBoolean("fullscreen",false)){
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        float letra = tamanoLetra(prefs);

        // setContentView replaces any earlier layout, so every view lookup and listener below must
        // be redone on each call.
        setContentView(R.layout.activity_recoger_pasajero);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mensaje = MediaPlayer.create(this, R.raw.mensaje);
		vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		
		gpsOn = false;
		
		intentFilter = new IntentFilter();
	    // High priority with the C2D_MESSAGE permission means only senders holding that permission
	    // reach this receiver, and it runs before lower-priority receivers of the same action.
	    intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	    intentFilter.addAction("GCM");
	    registerReceiver(intentReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
		
		Button llegado = (Button) findViewById(R.id.BtnHeLlegado);
		Button iniciarViaje = (Button) findViewById(R.id.BtnComenzarViaje);
		Button delegarViaje = (Button) findViewById(R.id.BtnDelegarViaje);
		Button pasajeroAusente = (Button) findViewById(R.id.BtnPasajeroAusente);
		TextView dorigen = (TextView) findViewById(R.id.dirOrigen);
        TextView dDestino = (TextView)  findViewById(R.id.dirDestino);
        TextView obsRecog = (TextView)  findViewById(R.id.TextObsRP);
        TextView tvOrigen = (TextView) findViewById(R.id.tvOrigen);
        TextView tvDestino = (TextView) findViewById(R.id.tvDestino);
        TextView tvObservaciones = (TextView) findViewById(R.id.tvObservaciones);

        dorigen.setTextSize(letra);
        dDestino.setTextSize(letra);
        obsRecog.setTextSize(letra);
        tvOrigen.setTextSize(letra);
        tvDestino.setTextSize(letra);
        tvObservaciones.setTextSize(letra);
        /**
         * RecogerPasajero globales
         */

        Config g = (Config) getApplicationContext();
        // Missing extras fall back to 0 for numbers and null for strings, so a launch without
        // IdViaje would work with trip 0.
        idVehiculo = g.getIdVehiculo();
        idConductor = g.getIdConductor();
        bajada = g.getBajada();
        ficha = g.getFicha();
        metros = g.getMetros();

        Bundle b = getIntent().getExtras();
        idViaje = b.getInt("IdViaje");
        distancia = b.getInt("Distancia");
        tarifa = b.getDouble("Tarifa");

        latitudVehiculo = b.getDouble("LatitudVehiculo");
        longitudVehiculo = b.getDouble("LongitudVehiculo");

        latitudOrigen = b.getDouble("LatitudOrigen");
        longitudOrigen = b.getDouble("LongitudOrigen");
        latitudDestino = b.getDouble("LatitudDestino");
        longitudDestino = b.getDouble("LongitudDestino");

        idCercanos = b.getString("IdCercanos");
        idGcmCercanos = b.getString("IdGcmCercanos");
        idGcmPasajero = b.getString("IdGcmPasajero");

        dirOrigen = b.getString("DirOrigen");
        dirDestino = b.getString("DirDestino");
        observaciones = b.getString("Observaciones");


        // Addresses and observations arrive URL-encoded as ISO-8859-1 and are decoded for display.
        // If that charset were unsupported, the raw strings are shown instead. A null or empty
        // destination shows not_define, and an undecodable observation leaves that field blank.
        try {
            dorigen.setText(URLDecoder.decode(dirOrigen, "ISO-8859-1"));
            try {
                if(obsRecog != null)
                obsRecog.setText(URLDecoder.decode(observaciones, "ISO-8859-1"));
            } catch (Exception ex) {

            }
            if(b.getString("DirDestino")!=null) {
                if (!b.getString("DirDestino").equals(""))
                    dDestino.setText(URLDecoder.decode(b.getString("DirDestino"), "ISO-8859-1"));
                else
                    dDestino.setText(getString(R.string.not_define));
            }else
                dDestino.setText(getString(R.string.not_define));
        } catch (UnsupportedEncodingException e) {
            dorigen.setText(dirOrigen);
            try {
                if(obsRecog != null)
                    obsRecog.setText(observaciones);
            } catch (Exception ex) {

            }
            if(b.getString("DirDestino")!=null) {
                if (!b.getString("DirDestino").equals(""))
                    dDestino.setText(b.getString("DirDestino"));
                else
                    dDestino.setText(getString(R.string.not_define));
            }else
                dDestino.setText(getString(R.string.not_define));
            Log.e("utf8", "conversion", e);
        }

		// The map loads asynchronously; markers, location tracking and the route start only when
		// onMapReady is called back.
		SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		smf.getMapAsync(this);
		
		llegado.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                if(!conexionInternet()){
                    Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    return;
                }
				new NotificarLlegada().execute(String.valueOf(idViaje), "He llegado.");
			}
		});
		
		iniciarViaje.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                if(!conexionInternet()){
                    Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    return;
                }
				
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RecogerPasajero.this);
				builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
				builder.setMessage(getString(R.string.start_trip_dialog));

				builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

                        // Connectivity is checked again at confirmation time. Location updates are
                        // stopped before the start request, and ComenzarViaje turns them back on
                        // only if the server rejects it.
                        if(conectadoRedMovil() || conectadoWifi()) {
                            locManager.removeUpdates(locListener);
                            new ComenzarViaje().execute(idViaje, idVehiculo);
                            dialog.cancel();
                        }else{
                            Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                        }
					}
				});
				
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
		
		delegarViaje.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                if(!conexionInternet()){
                    Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    return;
                }

				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RecogerPasajero.this);
				builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
				builder.setMessage(getString(R.string.delegate_trip_dialog));

				builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Argument order must match the params read in
						// DelegarViaje.doInBackground: trip, vehicle, nearby ids, nearby tokens,
						// passenger token, observations.
						new DelegarViaje().execute(String.valueOf(idViaje), String.valueOf(idVehiculo), idCercanos, idGcmCercanos, idGcmPasajero, observaciones);
						dialog.cancel();
					}
				});
				
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
		
		pasajeroAusente.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                if(!conexionInternet()){
                    Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    return;
                }

				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RecogerPasajero.this);
				builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
				builder.setMessage(getString(R.string.missing_passenger_dialog));

				builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new PasajeroAusente().execute(idViaje, idVehiculo);
						dialog.cancel();
					}
				});
				
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});

        // With the tts preference on, the voice-data check starts here and its result arrives
        // later in onActivityResult, where the Speaker is created.
        if(prefs.getBoolean("tts",false)){
            try {
                Log.e("TextToSpeech", "Create");
                checkTTS();
            } catch (Exception ex) {
            }
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inicializaUI();
    }

	// Creación del menú de contexto
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.recoger_pasajero, menu);
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
      // Only the messages item opens the send dialog, and only with a network available; every
      // item returns true as handled.
      switch (item.getItemId()) {
      case R.id.mensajes:
        if(!conexionInternet()){
            Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
            return true;
        }
    	Dialog dialog = crearDialogoEnviarMensaje();
  	    dialog.show();
        return true;
      }
      return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recoger_pasajero, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Same handling as the context menu: the messages item opens the send dialog once
			// connectivity is confirmed, and other items go to the default handler.
			case R.id.mensajes:
                if(!conexionInternet()){
                    Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    return true;
                }
				Dialog dialog = crearDialogoEnviarMensaje();
				dialog.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	//get results for Google TTS
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//check data.
		//if Google TTS is installed.
		if( requestCode == CHECK_CODE) {

			// Only a passing voice-data check creates the Speaker; it then speaks the pickup
			// address and, if speak returns false, IniciarTTS keeps retrying every second before
			// speaking the observations. Other result codes leave speaker null.
			if( resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				try {
					Log.e("TextToSpeech","Result");
					speaker = new Speaker(this);
					speaker.allow(true);

					if(speaker.speak(URLDecoder.decode(dirOrigen,"ISO-8859-1")) == false){
						Log.e("TextToSpeech","NoSpeak");
						new IniciarTTS().execute();
					}else{
						Log.e("TextToSpeech","Speak");
						speaker.pause(600);
						speaker.speak(URLDecoder.decode(observaciones,"ISO-8859-1"));
					}
				}catch(Exception e){ Log.e("TextToSpeech","ErrorResult");}


			}
		}
	}

	//if Google TTS installed, start Speaker.
	private void checkTTS(){
		// Asks the text-to-speech engine to check its voice data; the answer comes back to
		// onActivityResult under CHECK_CODE.
		Intent check = new Intent();
		check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(check, CHECK_CODE);
		Log.e("TextToSpeech","Check");
	}

}
