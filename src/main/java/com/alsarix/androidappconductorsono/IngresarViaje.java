/*
 * Lets the driver enter a trip's origin and an optional destination, confirm each address, see an
 * estimated distance and fare, and register the trip with the server before moving to
 * LlevarPasajero. A typed address counts as confirmed only after the driver picks a match. The
 * EstadoOrigen and EstadoDestino flags track this, and any edit to a field resets its flag.
 * ObtenerDireccion geocodes typed text on a background thread and fills a selection dialog, while
 * the autocomplete path fetches place details through the Google API client. Confirming builds a
 * JSON request that Webservice posts, and five quick volume-key presses send a panic alert through
 * Panico.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IngresarViaje extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Driver and vehicle ids are copied from the Config application object in inicializaUI and
	 * sent with the trip and panic requests.
	 */
	int idConductor,idVehiculo;
	/**
	 * distancia holds the straight-line metres computed by estimar; metros is the length of one
	 * fare unit, also read from Config.
	 */
	int distancia,metros;
	/**
	 * tarifa is the last estimated fare; bajada is the fixed starting charge and ficha the charge
	 * per unit of metros, both from Config.
	 */
	double tarifa,bajada,ficha;
	double LatitudOrigen,LongitudOrigen;
	double LatitudDestino,LongitudDestino;
	/**
	 * Current position received in the launching Intent's extras. A value of 0 is treated as no
	 * position available, both when confirming and when estimating.
	 */
	double latitud,longitud;
	/**
	 * Each flag is 1 only while the matching coordinate fields hold a chosen match for the text
	 * shown; onTextChanged sets it back to 0 on any edit.
	 */
	int EstadoOrigen,EstadoDestino;
	/**
	 * Localidad is sent with a chosen origin; it is set to an empty string when the origin comes
	 * from an autocomplete place.
	 */
	String DirOrigen,Localidad,DirDestino;
	ProgressDialog procesar;
	Address miDireccion;
	JSONObject jsonReserva;
	List<Address> direcciones;
	/**
	 * Shared by both text watchers: beforeTextChanged sets it when a field still shows its
	 * placeholder, and the next afterTextChanged clears it and empties the field.
	 */
	boolean vaciarCampo=false;
	/**
	 * Either "origen" or "destino"; set by a search button just before ObtenerDireccion runs, and
	 * read in onPostExecute to choose which dialog or reset to apply.
	 */
	String tipo;
	GoogleApiClient mGoogleApiClient;
	/**
	 * One adapter serves both address fields and depends on mGoogleApiClient, so
	 * AutocompletarOrigen must run before AutocompletarDestino.
	 */
	PlaceAutocompleteAdapter mAdapter;
	/**
	 * True between onPause and onResume; onConfigurationChanged ignores orientation changes while
	 * it is set.
	 */
	boolean paused=false;
	/**
	 * Panic gesture state: how many volume key releases came in a row, and the time of the last
	 * one in milliseconds (0 means no sequence under way).
	 */
	int contadorPanico=0;
	long tiempoPanico=0;
	
	/**
	 * Sends the panic alert for the vehicle id passed as the only parameter. The result is true
	 * when the reply has an "OK" key. Any exception yields false, so the driver feels the
	 * vibration only when the server accepted the alert.
	 */
	private class Panico extends AsyncTask<Integer,Void,Boolean> {
		@Override
		protected void onPreExecute() { }
		@Override
		protected Boolean doInBackground(Integer...param) {
			try {
					int IdVehiculo = param[0];
					Config globalVars = (Config) getApplicationContext();
					String URL = globalVars.getURL();   
					
					HttpClient cliente = new DefaultHttpClient();
					HttpPut put = new HttpPut(URL+"/conductor/navegando/panico.php");
					put.setHeader("content-type", "application/json");
					// Both the connect timeout and the socket read timeout are 40000 ms, so a
					// stalled server makes the background call fail after about 40 seconds.
					put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
					put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
					
					JSONObject json = new JSONObject();
					json.put("Clave","CLAVE_PLACEHOLDER");
					json.put("IdVehiculo",IdVehiculo);
					
					put.setEntity(new StringEntity(json.toString()));
					HttpResponse respuesta = cliente.execute(put);
					String resultado = EntityUtils.toString(respuesta.getEntity());
					json = new JSONObject(resultado);
					// Only the presence of the key matters; its value is not read.
					return (json.has("OK"));				
				} catch (Exception e) {
					Log.e("ServicioRest", "Error!", e);
					return false;
				}
		}
		@Override
		protected void onProgressUpdate(Void... params) { }
			@Override
			protected void onPostExecute(Boolean result) { 
				if(result) {
					Vibrator v = (Vibrator) IngresarViaje.this.getSystemService(Context.VIBRATOR_SERVICE);
					long milliseconds = 1000;
					v.vibrate(milliseconds);
					v.vibrate(milliseconds);
				}			
			}
		 }

	/**
	 * Geocodes the text of one address field on a background thread and keeps only the results
	 * whose first address line ends in ", Argentina". Matches go to direcciones for the selection
	 * dialog, and no match resets the field that tipo names.
	 */
	private class ObtenerDireccion extends AsyncTask<String,List<Address>,Boolean> {
		@Override
		protected void onPreExecute() {
			// The dialog is stored in the shared field procesar, which onPostExecute dismisses.
			procesar = ProgressDialog.show(IngresarViaje.this,
					getString(R.string.procesando),
					getString(R.string.espere), true);		
		}
	
		protected Boolean doInBackground(String... direccion) {          
			
				String dir = direccion[0];
				MyGeocoder geo = new MyGeocoder(IngresarViaje.this);
				List<Address> dirs = geo.ObtenerLatLng(dir); 
				List<Address> pais = new ArrayList<Address>();
				for(int i=0;i<dirs.size();i++) {
					 		// The first address line is split on ", ". For example, "Calle 5 123,
					 		// Town, Argentina" gives three parts whose last part is "Argentina",
					 		// so that address is kept. A line with no comma gives one part and is
					 		// dropped.
					 		String[] posComa = dirs.get(i).getAddressLine(0).split(", ");
					 		if(posComa.length>=2) {
					 			if(posComa[posComa.length-1].equals("Argentina")) pais.add(dirs.get(i));
						 		
					 		}	 
				}           	   
			if(pais.isEmpty()) return false; 
			// The list is published before the method returns, so onProgressUpdate stores it in
			// direcciones on the UI thread before onPostExecute builds a dialog from it.
			this.publishProgress(pais);       	 
			return true; 	          	           	    
		}
		
		@Override
		protected void onProgressUpdate(List<Address>... direc) {      	 
			
			direcciones = direc[0];       	   
		}
		@Override
		protected void onPostExecute(Boolean result) {
				procesar.dismiss();
			// tipo must still hold the value set by the button that started this task.
			if(result) {
				if(tipo.equals("origen")) CreateDialogSelOrigen().show();
				else CreateDialogSelDestino().show();		            
			}
			else {                 
					if(tipo.equals("origen")) {
						((EditText) findViewById(R.id.TextPosOrigen)).setText(getString(R.string.dir_origen));
						EstadoOrigen = 0;
						Toast.makeText(IngresarViaje.this, getString(R.string.dir_notfound), Toast.LENGTH_LONG).show(); 
					}
					else {
						((EditText) findViewById(R.id.TextPosDestino)).setText(getString(R.string.destino_opcional));
						EstadoDestino = 0;
						Toast.makeText(IngresarViaje.this, getString(R.string.dir_notfound), Toast.LENGTH_LONG).show();                        
					}
		            	
			}	         
		}
		@Override
		protected void onCancelled() {
			
			
		}
	}
	
	
    
	/**
	 * Posts the trip request built by the confirm button. When the request marks the current
	 * position as origin, it first turns those coordinates into an address. On success it shows
	 * LlevarPasajero and closes this screen, and on any failure it shows the generic error toast.
	 */
	private class Webservice extends AsyncTask<String,JSONObject,Boolean> {
		
	protected Boolean doInBackground(String... params) {          
		   JSONObject json;
		   try {
				// params[0] is the JSON text built in the BtnConfirmar listener; unparsable text
				// ends the task with false.
				json = new JSONObject(params[0]);
		   } catch (JSONException e1) {
				Log.e("JSONObjectWebService", "Error!", e1);
		   return false;
		   }
		   // The "PosActual" marker means no street address was chosen. The origin coordinates are
		   // reverse-geocoded here, on the background thread, and the marker is removed so the
		   // server receives only address fields.
		   if(json.has("PosActual")) {
				try {
						MyGeocoder geo = new MyGeocoder(IngresarViaje.this);
						Address dir = geo.ObtenerDireccion(json.getDouble("LatitudOrigen"), json.getDouble("LongitudOrigen"));
						// If the coordinates give no address, the request is not sent and the user
						// sees the error toast.
						if(dir==null) return false;
				// Address line and locality are URL-encoded as ISO-8859-1, the same encoding the
				// confirm button uses for a typed origin.
				json.put("DirOrigen", URLEncoder.encode(dir.getAddressLine(0), "ISO-8859-1"));
				json.put("Localidad", URLEncoder.encode(dir.getLocality(), "ISO-8859-1"));
				json.remove("PosActual");
				} catch (Exception e) {
					Log.e("JSONObjectWebService", "Error!", e);
					return false;
				}
		   }
	  	      
	  	   
	       try {       	    	 
	           Config globalVars = (Config) getApplicationContext();
	           String URL = globalVars.getURL();
	           HttpClient cliente = new DefaultHttpClient();
	           HttpPost post = new HttpPost(URL+"/conductor/ingresar_viaje/ingresar.php");
	           post.setHeader("content-type", "application/json");
	           post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
	           post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
	           
	           
	           post.setEntity(new StringEntity(json.toString()));
	           HttpResponse respuesta = cliente.execute(post);
	           String resultado = EntityUtils.toString(respuesta.getEntity());
	           json = new JSONObject(resultado);
	           // A reply without "OK" counts as failure even if it parsed; the reply is published
	           // only on success, so jsonReserva stays null otherwise.
	           if(json.has("OK")) {
	        	    
					publishProgress(json);
					return true;
	           }	
	           else return false;	           
			} catch (Exception e) {
				Log.e("ServicioRest", "Error!", e);
				return false;
			}

		}
	
		 protected void onProgressUpdate(JSONObject... json) {
			 // Runs on the UI thread before onPostExecute, which needs the stored reply to read
			 // the trip id and addresses.
			 jsonReserva = json[0];		
		}
	
	
	
	@Override
	protected void onPreExecute() {
		procesar = ProgressDialog.show(IngresarViaje.this,
								getString(R.string.procesando),
								getString(R.string.espere), true);
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
			procesar.dismiss();	
	        
	        	// inicializaUI resets jsonReserva to null, so an earlier reply can't be reused by
	        	// this check.
	        	if(result && jsonReserva != null) {
		            try {
		              				
					            Intent intent = new Intent(IngresarViaje.this,LlevarPasajero.class);
					            Bundle b = new Bundle();
					            // The reply must contain "id", "dirOrigen" and "OK"; if any is
					            // missing getInt or getString throws, and the catch shows the
					            // error toast without leaving the screen.
					            b.putInt("IdViaje",jsonReserva.getInt("id")); 
					            b.putDouble("Tarifa", tarifa);
					            b.putInt("Distancia", distancia);                       
					            // LatitudOrigen and LongitudOrigen are always set by this point:
					            // by a chosen origin, or copied from the current position by the
					            // confirm button.
					            b.putDouble("LatitudOrigen",LatitudOrigen);
					            b.putDouble("LongitudOrigen",LongitudOrigen);
					            b.putString("DirOrigen",jsonReserva.getString("dirOrigen"));
					            // Destination extras are filled only for a confirmed destination;
					            // otherwise an empty address and coordinates of 0 are sent to mark
					            // that no destination was given.
					            if(EstadoDestino==1) {
					            	b.putString("DirDestino",URLEncoder.encode(DirDestino, "ISO-8859-1"));
					            	b.putDouble("LatitudDestino",LatitudDestino);
					            	b.putDouble("LongitudDestino",LongitudDestino);
					            }
					            else {
					            	b.putString("DirDestino","") ;
					            	b.putDouble("LatitudDestino",0);
					            	b.putDouble("LongitudDestino",0);                     	 
					            }
					            intent.putExtras(b);
					        startActivity(intent);
					        Toast.makeText(IngresarViaje.this, jsonReserva.getString("OK"), Toast.LENGTH_LONG).show();
					        // finish() comes after startActivity, so the next screen opens and
					        // this one leaves the back stack.
					        finish();		        					        		 		           				          
		            } catch (Exception e) {
		              Log.e("JSONError", "Error en postExecute", e);
		              Toast.makeText(IngresarViaje.this, getString(R.string.error), Toast.LENGTH_LONG).show();
		            }        
		         }
				 else Toast.makeText(IngresarViaje.this, getString(R.string.error), Toast.LENGTH_LONG).show();
		 
	}
	
	@Override
	protected void onCancelled() {
		
		
	}
	
	    
	
	}

	/**
	 * Formats metres for display. For example, 850 gives "850 mts" and 6370 gives "6.37 kms";
	 * String.format follows the default locale, so the decimal separator may be a comma.
	 */
	public static String formato_distancia(int dist) {
		 if(dist < 1000) { 
		 return dist+" mts";  
		}  else return String.format("%.2f", ((double)dist/1000))+" kms";
	}

	/** Distance and fare from that origin to the chosen destination, shown below the addresses. */
	private void estimar(double latOrigen, double lngOrigen) {
		// Degrees are converted to radians and the central angle is found with the spherical law
		// of cosines. For two points 0.001 rad apart on one meridian, eps is 0.001 and distancia
		// becomes (int)(0.001*6370947) = 6370 metres.
		double lat1 = latOrigen*Math.PI/180;
		double lon1 = lngOrigen*Math.PI/180;
		double lat2 = LatitudDestino*Math.PI/180;
		double lon2 = LongitudDestino*Math.PI/180;
		double eps = Math.acos(Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon1-lon2));
		distancia = (int) (eps*6370947);
		// The fare is left unchanged when any Config value is 0, which also prevents division by
		// zero. distancia / metros is integer division, so only whole units count: with distancia
		// 2550 and metros 100 the fare is bajada + 25 * ficha.
		if(metros!=0 && bajada!=0 && ficha!=0)
			tarifa = bajada + (ficha * (distancia / metros));
		((TextView) findViewById(R.id.TextDistancia)).setText(getString(R.string.distancia)+formato_distancia(distancia));
		((TextView) findViewById(R.id.TextCosto)).setText(getString(R.string.costo_aprox)+String.format("%.2f", tarifa));
	}
	
	/**
	 * Lists each match in direcciones as the first comma part of its address line plus its
	 * locality. For example, "Calle 5 123, Town, Argentina" with locality "Town" shows as "Calle 5
	 * 123, Town". direcciones must have been filled by ObtenerDireccion first.
	 */
	public Dialog CreateDialogSelOrigen() {
		String[] DirMostrar = new String[direcciones.size()];
		for(int i=0;i<direcciones.size();i++) {
			String[] posComa = direcciones.get(i).getAddressLine(0).split(", ");
			DirMostrar[i] = posComa[0]+", "+direcciones.get(i).getLocality();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.seleccione_origen)).setItems(DirMostrar, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	EditText texto = (EditText) findViewById(R.id.TextPosOrigen);
            	DirOrigen = direcciones.get(which).getAddressLine(0).split(", ")[0];
            	// setText fires the origin watcher, which sets EstadoOrigen to 0, so the flag is
            	// set to 1 only after this call; reversing the order would leave the origin
            	// unconfirmed.
            	texto.setText(DirOrigen);
            	LatitudOrigen = direcciones.get(which).getLatitude();
            	LongitudOrigen = direcciones.get(which).getLongitude();
            	Localidad = direcciones.get(which).getLocality();
            	EstadoOrigen = 1;
            	// An estimate needs both ends, so it runs here only when a destination is already
            	// confirmed.
            	if(EstadoDestino==1) {
            		estimar(LatitudOrigen, LongitudOrigen);
            	}
            }
		});
		
		return builder.create();
	}
	
	/**
	 * Builds the same kind of list as CreateDialogSelOrigen, but a pick fills the destination
	 * fields. The estimate is then computed from the best origin known.
	 */
	public Dialog CreateDialogSelDestino() {
		
		
		String[] DirMostrar = new String[direcciones.size()];
		for(int i=0;i<direcciones.size();i++) {
			String[] posComa = direcciones.get(i).getAddressLine(0).split(", ");
			DirMostrar[i] = posComa[0]+", "+direcciones.get(i).getLocality();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.seleccione_destino)).setItems(DirMostrar, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	EditText texto = (EditText) findViewById(R.id.TextPosDestino);
            	DirDestino = direcciones.get(which).getAddressLine(0).split(", ")[0];
            	// As with the origin, the text is set before EstadoDestino = 1 because the
            	// destination watcher resets the flag on every change.
            	texto.setText(DirDestino);
            	LatitudDestino = direcciones.get(which).getLatitude();
            	LongitudDestino = direcciones.get(which).getLongitude();
            	EstadoDestino = 1;
            	// The confirmed origin is used first; otherwise the current position is used if it
            	// is known, and with neither no estimate is shown.
            	if(EstadoOrigen==1) {
            		estimar(LatitudOrigen, LongitudOrigen);
            	}
            	else {
            		if(longitud!=0 && latitud!=0) {
            			estimar(latitud, longitud);
            		}
            	}
            }
		});
		
		return builder.create();
	}
	
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Cinco pulsaciones de volumen seguidas envían la alerta de pánico
		if (keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_MUTE) {
			long tiempoActual = System.currentTimeMillis();
			// The first release of a sequence starts the count at 1. For example, releases at 0,
			// 1.5, 3, 4.5 and 6 seconds reach 5 and send the alert. A gap over 2000 ms at any
			// point restarts the count at 1.
			if(tiempoPanico==0) {
				contadorPanico=1;
				tiempoPanico = tiempoActual;
			}
			else if(tiempoActual-tiempoPanico<=2*1000) {
				contadorPanico++;
				tiempoPanico = tiempoActual;
			}
			else {
				contadorPanico=1;
				tiempoPanico = tiempoActual;
			}
			if(contadorPanico==5) {
				// Counter and time are cleared before sending, so a sixth quick press begins a new
				// sequence instead of sending again.
				contadorPanico=0;
				tiempoPanico=0;
				Panico p = new Panico();
				p.execute(idVehiculo);
			}	  
		}
		else if (keyCode==KeyEvent.KEYCODE_BACK) {
			// Back always goes to Navegando and closes this screen; false is returned for every
			// key, including the volume keys.
			Intent intent = new Intent(IngresarViaje.this,Navegando.class);
			startActivity(intent);
			finish();
			return false;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		this.paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.paused = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	      // The layout is rebuilt only when a turn to landscape arrives while the screen is in the
	      // foreground; other changes keep the current views.
	      if((paused) || (newConfig.orientation!=Configuration.ORIENTATION_LANDSCAPE)) {
	    	  return;
	      }
	    
	    // Fixing landscape here keeps the rebuilt layout from being rebuilt again when the device
	    // turns back.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    inicializaUI();
	    AutocompletarOrigen();
	    AutocompletarDestino();
	}
	
	@SuppressWarnings("deprecation")
	private void inicializaUI() {
		// inicializaUI also runs from onConfigurationChanged, so it resets paused and the per-trip
		// state each time it builds the layout.
		paused = false;
        Context context = IngresarViaje.this;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With the "horizontal" preference and a requested portrait orientation, this only asks
        // for landscape and returns before setContentView. No views exist until
        // onConfigurationChanged calls this method again.
        if(prefs.getBoolean("horizontal", false)==true && this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		return;
        }        
        // The fullscreen flag is applied before setContentView so the layout is built for the
        // whole window.
        if(prefs.getBoolean("fullscreen", false)==true) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        setContentView(R.layout.activity_ingresar_viaje);	
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IngresarViaje.this,Navegando.class);
				startActivity(intent);
				finish();
			}
		});
		//Evita que se bloquee la pantalla
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getting global variables
        		Config globalVars = (Config) getApplicationContext();
                 // Fare and vehicle values come from the Config application object each time the
                 // layout is built, so changes made elsewhere apply on the next rebuild.
                 idVehiculo = globalVars.getIdVehiculo();
                 idConductor = globalVars.getIdConductor();
                 bajada = globalVars.getBajada();
                 ficha = globalVars.getFicha();
                 metros = globalVars.getMetros();
                 
                 jsonReserva = null;
                 
                 // The launching Intent must carry extras; a missing "Latitud" or "Longitud" reads
                 // as 0, which later counts as no current position.
                 Bundle extras = getIntent().getExtras();
        	     latitud = extras.getDouble("Latitud");
        	     longitud = extras.getDouble("Longitud");
                 
                 // Both ends start unconfirmed, and each is set to 1 only by a dialog pick or a
                 // place result.
                 EstadoOrigen = 0;
                 EstadoDestino = 0;
                 
		         final Button BtnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
		         final ImageButton BtnBuscarOrigen = (ImageButton) findViewById(R.id.BtnBuscarOrigen);
		         final ImageButton BtnBuscarDestino = (ImageButton) findViewById(R.id.BtnBuscarDestino);
		         final RadioButton RadPosDeterminada = (RadioButton) findViewById(R.id.RadPosDeterminada);
		         final RadioButton RadPosActual = (RadioButton) findViewById(R.id.RadPosActual);
		         final EditText textPosOrigen = (EditText) findViewById(R.id.TextPosOrigen);
		         final EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);
		         
		         
		         
		         textPosOrigen.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void afterTextChanged(Editable arg0) {
						// "vaciarCampo" is shared by both fields. It is set when the text being replaced
						// was the placeholder, and the first edit then empties the whole field.
						// The origin is cleared only while it is editable, so the current-position
						// placeholder stays.
						if(vaciarCampo){
							vaciarCampo=false;
							if(textPosOrigen.isEnabled()) textPosOrigen.setText("");
						}
						
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// The origin placeholder is compared with a fixed string here, while the
						// destination watcher compares with a string resource.
						if(s.toString().equals("Dir. origen")) {
							vaciarCampo=true;
						}					
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Any edit, including one made by setText, marks the origin as
						// unconfirmed.
						EstadoOrigen = 0;				
					}
				});
		         
		         textPosDestino.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void afterTextChanged(Editable arg0) {
							if(vaciarCampo){
								vaciarCampo=false;
								// Unlike the origin field, the destination is always editable, so
								// it is emptied without checking isEnabled.
								textPosDestino.setText("");
							}
							
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							if(s.toString().equals(getString(R.string.destino_opcional))) {
								vaciarCampo=true;
							}					
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Any edit, including one made by setText, marks the destination as
							// unconfirmed.
							EstadoDestino = 0;				
						}
					});
		         
		         RadPosDeterminada.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						textPosOrigen.setEnabled(true);
					}
				});
		         
		         RadPosActual.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// With the current position as origin the field is locked and shows
							// the placeholder; the confirm button then sends latitud and longitud
							// instead of typed text.
							textPosOrigen.setEnabled(false);
							textPosOrigen.setText(getString(R.string.dir_origen));
						}
					});
		         
		         BtnBuscarOrigen.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							EditText textoOrigen = (EditText) findViewById(R.id.TextPosOrigen);
							// Searching the placeholder text is refused, so the geocoder only
							// receives text the driver typed.
							if(textoOrigen.getText().toString().equals(getString(R.string.dir_origen))) 
								Toast.makeText(IngresarViaje.this, getString(R.string.ingrese_dir_origen), Toast.LENGTH_LONG).show(); 
							else {
								// tipo is set before the task starts because ObtenerDireccion
								// reads it when it finishes.
								tipo = "origen";
							new ObtenerDireccion().execute(textoOrigen.getText().toString());
								
							}
						}
					});
		         
		         BtnBuscarDestino.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							EditText textoDestino = (EditText) findViewById(R.id.TextPosDestino);
							if(textoDestino.getText().toString().equals(getString(R.string.destino_opcional))) 
								Toast.makeText(IngresarViaje.this, getString(R.string.ingrese_dir_destino), Toast.LENGTH_LONG).show();
							else {
								tipo = "destino";
								new ObtenerDireccion().execute(textoDestino.getText().toString());
								}
						}		
					});
		         
		         BtnConfirmar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							JSONObject json; 
							try
	                        {
	                         json = new JSONObject();
	                         // Distancia and Tarifa are sent as last computed by estimar; if no
	                         // estimate ran during this session they keep their earlier values.
	                         json.put("Clave", "CLAVE_PLACEHOLDER");
	                         json.put("IdConductor", idConductor);
	                         json.put("IdVehiculo", idVehiculo);
	                         json.put("Distancia",distancia);
	                         json.put("Tarifa",tarifa);
	                       
	                            RadioGroup grupoDir = (RadioGroup) findViewById(R.id.grupoDir);
	                            AutoCompleteTextView ETextPosOrigen = (AutoCompleteTextView) findViewById(R.id.TextPosOrigen);
	                        
	                            // A typed origin must not be the placeholder and must be confirmed
	                            // (EstadoOrigen 1), or the request is not built.
	                            if(grupoDir.getCheckedRadioButtonId()==R.id.RadPosDeterminada) {
	                              
	                            	if(ETextPosOrigen.getText().toString().equals(getString(R.string.dir_origen))) {
	                                	Toast.makeText(IngresarViaje.this, getString(R.string.ingrese_dir_valida), Toast.LENGTH_LONG).show();
	                                	return;
	                            	}
	                               	if(EstadoOrigen==0) {
	                                	Toast.makeText(IngresarViaje.this, getString(R.string.check_dir), Toast.LENGTH_LONG).show();
	                                	return;                               	
	                                }
	                               
	                                json.put("DirOrigen", URLEncoder.encode(DirOrigen, "ISO-8859-1"));
	                                json.put("LatitudOrigen", LatitudOrigen);
	                                json.put("LongitudOrigen", LongitudOrigen);
	                                json.put("Localidad", URLEncoder.encode(Localidad, "ISO-8859-1"));
	                        
	                            }
	                            else {
	                                    // A current position with either coordinate equal to 0 is
	                                    // treated as missing.
	                                    if(latitud==0 || longitud==0) {
	                                      Toast.makeText(IngresarViaje.this, getString(R.string.no_get_pos), Toast.LENGTH_LONG).show();
	                                      return;
	                                    }
	                               
	                                    // The position is copied into the origin fields because
	                                    // Webservice passes LatitudOrigen and LongitudOrigen to
	                                    // the next screen.
	                                    LatitudOrigen = latitud;
	                                    LongitudOrigen = longitud;
	                               
	                                    // The "PosActual" marker tells Webservice to
	                                    // reverse-geocode these coordinates into DirOrigen and
	                                    // Localidad before posting.
	                                    json.put("PosActual","ok");
	                                    json.put("LatitudOrigen",latitud);
	                                    json.put("LongitudOrigen", longitud);
	                                 }
	                               
	                            EditText textoDestino = (EditText) findViewById(R.id.TextPosDestino);                       
	                               
	                            // The destination is optional: only text other than its
	                            // placeholder is checked, and it then must be confirmed.
	                            if(!(textoDestino.getText().toString().equals(getString(R.string.destino_opcional)))) {
	                                    
	                            	
	                                    if(EstadoDestino==0) {
	                                        Toast.makeText(IngresarViaje.this, getString(R.string.check_dir), Toast.LENGTH_LONG).show();
	                                        return;
	                                    }
	                                json.put("DirDestino", URLEncoder.encode(DirDestino, "ISO-8859-1"));
	                                json.put("LatitudDestino", LatitudDestino);
	                                json.put("LongitudDestino", LongitudDestino);
	                                               
	                                }
	                            
	                            
	                       // The request runs on a background thread; this listener only validates
	                       // the input and builds the JSON.
	                       Webservice llamada_ws = new Webservice();
	       	        	   llamada_ws.execute(json.toString());		
	                        }
	                
	                        catch (Exception e) {
	              			Log.e("JSONerror", "Error!", e);
	              			Toast.makeText(IngresarViaje.this, getString(R.string.error), Toast.LENGTH_LONG).show();
	                        }
							
						}
					});
		         
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inicializaUI();
		// With the "horizontal" preference the layout is built only after the turn to landscape,
		// and onConfigurationChanged then attaches the suggestions.
		if(findViewById(R.id.TextPosOrigen) != null) {
		   AutocompletarOrigen();
		   AutocompletarDestino();
		}
		
	}
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.ingresar_viaje, menu);
			return true;
		}
		
		public void AutocompletarOrigen() {
			// enableAutoManage ties the client's connect and disconnect to this activity's
			// lifecycle and reports failures to onConnectionFailed.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
	        .enableAutoManage(this, 0 /* clientId */, this)
	        .addApi(Places.GEO_DATA_API)
	        .build();
			
			AutoCompleteTextView mAutocompleteView =
	                (AutoCompleteTextView) findViewById(R.id.TextPosOrigen);
			mAutocompleteView.setOnItemClickListener(mAutocompleteClickListenerOrigen);
			
			// Suggestions are biased toward the area inside these corner coordinates.
			LatLngBounds BOUNDS = new LatLngBounds(new LatLng(-55.061314,-73.560361), new LatLng(-21.781277,-53.591835));
			mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, BOUNDS, null);
			mAutocompleteView.setAdapter(mAdapter);
			
		}
		
		public void AutocompletarDestino() {
			
			AutoCompleteTextView mAutocompleteView =
	                (AutoCompleteTextView) findViewById(R.id.TextPosDestino);
			mAutocompleteView.setOnItemClickListener(mAutocompleteClickListenerDestino);
			
			// This reuses the adapter made by AutocompletarOrigen, so both fields share one client
			// and one set of bounds.
			mAutocompleteView.setAdapter(mAdapter);
		}
		
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Toast.makeText(this, 
					   "Error " +result.getErrorCode(),
					   Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * A tapped suggestion provides only a place id; its coordinates come later, from the
		 * details request and its callback.
		 */
		private AdapterView.OnItemClickListener mAutocompleteClickListenerOrigen = new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            /*
	             Retrieve the place ID of the selected item from the Adapter.
	             The adapter stores each Place suggestion in a AutocompletePrediction from which we
	             read the place ID and title.
	              */
	            final AutocompletePrediction item = mAdapter.getItem(position);
	            final String placeId = item.getPlaceId();

	            /*
	             Issue a request to the Places Geo Data API to retrieve a Place object with additional
	             details about the place.
	              */
	            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
	                    .getPlaceById(mGoogleApiClient, placeId);
	            placeResult.setResultCallback(mUpdatePlaceDetailsCallbackOrigen);

	            
	        }
	    };
	    
	  /**
	     * Callback for results from a Places Geo Data API query that stores the first place
	     * result as the trip origin.
	     */
	    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallbackOrigen
	            = new ResultCallback<PlaceBuffer>() {
	        @Override
	        public void onResult(PlaceBuffer places) {
	            if (!places.getStatus().isSuccess()) {
	                // Request did not complete successfully
	                
	                places.release();
	                return;
	            }
	            // Get the Place object from the buffer.
	            final Place place = places.get(0);
	            
	            // Store the place as the origin.
	            DirOrigen = place.getName().toString();
	            LatitudOrigen = place.getLatLng().latitude;
            	LongitudOrigen = place.getLatLng().longitude;
            	Localidad = "";
            	EstadoOrigen = 1;
            	// The flag is set here, after the details arrive; the field's text is not changed,
            	// and the estimate runs only if a destination is already confirmed.
            	if(EstadoDestino==1) estimar(LatitudOrigen, LongitudOrigen);
	            
	            // The buffer is released on both the failure and success paths once the place
	            // values have been copied into fields.
	            places.release();
	        }
	    };
	    
	    /**
	     * Works like the origin listener, but hands the details to the destination callback.
	     */
	    private AdapterView.OnItemClickListener mAutocompleteClickListenerDestino = new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            /*
	             Retrieve the place ID of the selected item from the Adapter.
	             The adapter stores each Place suggestion in a AutocompletePrediction from which we
	             read the place ID and title.
	              */
	            final AutocompletePrediction item = mAdapter.getItem(position);
	            final String placeId = item.getPlaceId();

	            /*
	             Issue a request to the Places Geo Data API to retrieve a Place object with additional
	             details about the place.
	              */
	            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
	                    .getPlaceById(mGoogleApiClient, placeId);
	            placeResult.setResultCallback(mUpdatePlaceDetailsCallbackDestino);

	            
	        }
	    };
	    
	    /**
	     * Stores the first place of a successful result as the destination and releases the buffer
	     * on every path. The estimate uses the confirmed origin, or else the current position if
	     * it is known.
	     */
	    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallbackDestino
        = new ResultCallback<PlaceBuffer>() {
			@Override
    public void onResult(PlaceBuffer places) {
        if (!places.getStatus().isSuccess()) {
            // Request did not complete successfully            
            places.release();
            return;
        }
        // Get the Place object from the buffer.
        final Place place = places.get(0);
        
        // Store the place as the destination.
        DirDestino = place.getName().toString();
        LatitudDestino = place.getLatLng().latitude;
    	LongitudDestino = place.getLatLng().longitude;
    	EstadoDestino = 1;
    	// The same origin order as CreateDialogSelDestino: a confirmed origin first, then a
    	// nonzero current position, otherwise no estimate.
    	if(EstadoOrigen==1) estimar(LatitudOrigen, LongitudOrigen);
    	else if(longitud!=0 && latitud!=0) estimar(latitud, longitud);
        places.release();
    }
};
}
