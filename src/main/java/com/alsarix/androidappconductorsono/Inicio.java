/*
 * Startup screen that waits briefly, checks local files, asks the server whether the saved driver
 * and vehicle may work, and then sends the user to the matching screen. inicializaUI applies the
 * display preferences, sets the layout and starts one VerificarHabilitacion task. The task's
 * doInBackground reads the local files and sends the request, then hands its outcome back through
 * publishProgress into the shared field mensaje. onPostExecute reads mensaje together with the
 * boolean result to choose what happens next. It can store the values in Config and open
 * Navegando, show an error, open Login or Terminos, or show a debt dialog.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Inicio extends AppCompatActivity {
	/**
	 * Set to true in onPause and back to false in inicializaUI; onConfigurationChanged rebuilds
	 * the UI only while it is false.
	 */
	boolean paused = false;
	/**
	 * Holds the last object the task published; onPostExecute reads its keys, so each returning
	 * branch of doInBackground calls publishProgress before it returns.
	 */
	JSONObject mensaje;
	private VerificarHabilitacion verificacion;

	protected void onPause(){
		super.onPause();
		paused = true;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
        if (!paused) {                                   //Evita la duplicacion de pantalla
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }
        }
	}
	
	/**
	 * Preferences are read on each call, so a rebuild after rotation picks up the current values
	 * of "horizontal" and "fullscreen".
	 */
	private void inicializaUI(){
		paused = false; 
	     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	     //*Checkbox preferences
        if(prefs.getBoolean("horizontal", false) == true)	{
        	// Landscape is forced only when portrait is the requested orientation, so any other
        	// requested orientation is left unchanged.
        	if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if(prefs.getBoolean("fullscreen", false) == true)
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        // Runs after the window flags are set, so fullscreen is already in effect when the layout
        // is inflated.
        setContentView(R.layout.activity_inicio);
        // Only the first call starts the check; a rebuild of the UI keeps the one that runs.
        if(verificacion == null) {
        	verificacion = new VerificarHabilitacion();
        	verificacion.execute();
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		inicializaUI();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inicio, menu);
		return true;
	}
	
	/**
	 * Called through execute() with no arguments, so the String params go unused; progress values
	 * are JSON objects and the result tells onPostExecute whether the check passed.
	 */
	private class VerificarHabilitacion extends AsyncTask<String, JSONObject, Boolean> {
		/**
		 * Keeps the debt dialog created in onPostExecute.
		 */
		private AlertDialog builder_noti;
	     
		protected void onPreExecute()   {
			
			}
		   
		 @Override     // Codigo que se ejecuta en segundo plano
		   protected Boolean doInBackground(String... params) {
			 
			try {
			     // Runs on the worker thread, so the start screen stays visible for at least 3000
			     // ms before any redirect.
			     Thread.sleep(3000); //Pausa de 3 segundos
			     
			     									// Creo un nuevo objeto JSONObject  
			     JSONObject json = new JSONObject();
			     
			     BufferedReader bufferedReader = null;
			     try {
			    	   // Only opening terminos.txt matters, and its contents are never read; if it
			    	   // cannot be opened, the 'terminos' key later opens the Terminos screen.
			    	   bufferedReader = new BufferedReader(new InputStreamReader(openFileInput("terminos.txt")));
			    	   //Cerrar terminos.txt
			    	   bufferedReader.close();
					} catch (Exception e1) {
						Log.e("Ficheros", "Error al leer fichero desde memoria interna");
						//Fichero terminos no existe
						publishProgress(new JSONObject ("{'terminos': 'terminos'}"));
						return false;
					}

			     String datoSesion;
			     
			     try {
				     // Only the first line of datos_sesion.txt is parsed as the saved session
				     // JSON.
				     bufferedReader = new BufferedReader(new InputStreamReader(openFileInput("datos_sesion.txt")));
						datoSesion = bufferedReader.readLine();
						json = new JSONObject(datoSesion);
				     
						//Cerrar datos_sesion.txt
				     bufferedReader.close();
				     //para verificar si hay login guardado
				     if(json.length() < 5 || !json.has("IdVehiculo")) {
				    	 //acá se redirige al Login, no existe
				    	 publishProgress (new JSONObject ("{'login': 'login'}") ); 
				    	 // A session with fewer than five keys counts as no login. For example,
				    	 // {"IdConductor":1,"IdVehiculo":2} has two keys, so it leads to Login.
				    	 return false;              			
				     } 

				} catch (Exception e) {
		    		 Log.e("Ficheros", "Error al leer fichero desde memoria interna");
		    		 //Ir al login y avisar que se loguee
			    	 publishProgress (new JSONObject ("{'login': 'login'}") ); 
			    	 // A missing file, an empty first line or text that is not JSON lands here and
			    	 // also leads to Login.
			    	 return false; 	
				}
				
		    	//Se verifica si puede operar servicios o tiene mora.
				Config global = ((Config)getApplicationContext()); //Datos globales entre Activitys
	            HttpClient httpclient;
	            HttpPut httpput;
	            HttpResponse response;
	            HttpEntity entity;
	            httpclient = new DefaultHttpClient();
	            
	            // The base URL comes from the shared Config application object.
	            httpput = new HttpPut(global.getURL() + "/conductor/inicio/verifica_habilitacion.php");
	            
	            httpput.setHeader("content-type", "application/json");
	              
	            //Tiempo de espera de 40 segundos
	            httpput.getParams().setParameter("http.socket.timeout", 40000);
	            httpput.getParams().setParameter("http.connection.timeout", 40000);

           
				//Crear el objeto que se envia al servidor
				JSONObject envio = new JSONObject();
				// The body carries the ids from the session file, the app's versionCode and a
				// device description.
				envio.put("Clave", "CLAVE_PLACEHOLDER");
				envio.put("IdConductor", json.getInt("IdConductor"));
				envio.put("IdVehiculo", json.getInt("IdVehiculo"));

				int version=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
	           	// Joins the manufacturer, model and release, then the name of the
	           	// Build.VERSION_CODES field at position SDK_INT in the array that getFields
	           	// returns.
	           	String modelo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL+" "+android.os.Build.VERSION.RELEASE+ " " + android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
	           	envio.put("Version", version);
				envio.put("CeluData", modelo); //manufacturer, model, version
				
	            StringEntity par;
				par = new StringEntity (envio.toString());
				httpput.setEntity(par);
	            // A body that is not JSON throws on parsing and ends in the outer catch, which
	            // publishes 'error2'.
	            response = httpclient.execute(httpput);
	            entity = response.getEntity();
	            String resp=EntityUtils.toString(entity);
	            JSONObject respJSON = new JSONObject(resp);
	      
			    if(respJSON.has("OK")) {
					// Combines the session data from the file with the fare values from the
					// server; if any of these keys is missing, a JSONException sends control to
					// the outer catch.
					JSONObject datos = new JSONObject();
			    	datos.put("IdConductor", json.getInt("IdConductor"));
			    	datos.put("Key", respJSON.getString("Key"));
			    	datos.put("IdVehiculo", json.getInt("IdVehiculo"));
			    	datos.put("Apellido", json.getString("Apellido"));
			    	datos.put("Nombre", json.getString("Nombre"));
			    	datos.put("Patente", json.getString("Patente"));
			    	datos.put("NroRegistro", json.getString("NroRegistro"));
			    	datos.put("IdSesion", json.getInt("IdSesion"));
			    	datos.put("Bajada", respJSON.getDouble("Bajada"));
			    	datos.put("Ficha", respJSON.getDouble("Ficha"));
			    	datos.put("Metros", respJSON.getInt("Metros"));
			    	datos.put("CostoTiempo", respJSON.getDouble("CostoTiempo"));
			    	datos.put("CostoMinuto", respJSON.getDouble("CostoMinuto"));
			    	datos.put("CostoPenalidad", respJSON.getDouble("CostoPenalidad"));
			    	datos.put("ServiceFee", respJSON.getDouble("ServiceFee"));
			    	datos.put("CostoMinimo", respJSON.getDouble("CostoMinimo"));
		            // publicar progreso
			 	    publishProgress(datos);
				    return true;
					} else if(respJSON.has("error") || respJSON.has("loginno") || respJSON.has("facturacion")) {
			    		 //Dato incorrecto
			    		 publishProgress (respJSON); 
			    		 return false; 	
				    } else{
			    		 // Any other reply is treated as an error; onPostExecute then shows the
			    		 // literal text "error" in a toast.
			    		 publishProgress (new JSONObject ("{'error': 'error'}") ); 
			    		 return false; 
			    	}
				

		    } catch(Exception e) {
		    	// Catches a failure in the sleep, the network call, JSON handling or the package
		    	// lookup, and turns it into the generic 'error2' case.
		    	Log.e("ServicioRest", "Error!", e);
		    	try {
		    		publishProgress (new JSONObject ("{'error2': 'error2'}"));
				} catch (JSONException e1) {

				} 
		    	return false;
		    }
		   
		    }
		   
		   protected void onProgressUpdate(JSONObject... progress) {
			   // Runs on the UI thread and keeps only the first object passed.
			   mensaje = progress[0]; //guardo los datos recibidos
			   }
		   
		   protected void onPostExecute(Boolean result) {
			   // On true, mensaje holds the merged data built in doInBackground.
			   if (result) {
				   try {
					   Config global = ((Config)getApplicationContext()); //Compartir datos entre Activitys
					    //Guardo variables globales para acceder mientras navego

						global.setIdConductor(mensaje.getInt("IdConductor"));
						global.setIdVehiculo(mensaje.getInt("IdVehiculo"));
						global.setIdSesion(mensaje.getInt("IdSesion"));
						global.setBajada(mensaje.getDouble("Bajada"));
						global.setFicha(mensaje.getDouble("Ficha"));
						global.setMetros(mensaje.getInt("Metros"));
			        	global.setKey(mensaje.getString("Key"));
				    	global.setApellido(mensaje.getString("Apellido"));
				    	global.setNombre(mensaje.getString("Nombre"));
				    	global.setPatente(mensaje.getString("Patente"));
				    	global.setNroRegistro(mensaje.getString("NroRegistro"));
				    	global.setCostoTiempo(mensaje.getDouble("CostoTiempo"));
				    	
				    	global.setIdSesion(mensaje.getInt("IdSesion"));
				    	global.setCostoTiempo(mensaje.getDouble("CostoTiempo"));
				    	global.setCostoMinuto(mensaje.getDouble("CostoMinuto"));
				    	global.setCostoPenalidad(mensaje.getDouble("CostoPenalidad"));
				    	global.setServiceFee(mensaje.getDouble("ServiceFee"));
				    	global.setCostoMinimo(mensaje.getDouble("CostoMinimo"));

				   } catch (JSONException e) {
				   }  

					   // Finishing Inicio after starting Navegando removes it from the back stack.
					   Intent siguiente = new Intent(Inicio.this, Navegando.class);
					   
					   Inicio.this.startActivity(siguiente);
					   Inicio.this.finish();
			       } else		   {

			    	// The keys are tested in this order, so a reply with both 'error' and
			    	// 'facturacion' only shows the toast.
			    	if(mensaje.has("error")) {
					   try {
						   Toast.makeText(Inicio.this, mensaje.getString("error"), Toast.LENGTH_LONG).show();
					   } catch (JSONException e) {
					   }
					   Inicio.this.finish();
					   
			    	} else if(mensaje.has("error2")) {
							Toast.makeText(Inicio.this, getString(R.string.error), Toast.LENGTH_LONG).show();
					   Inicio.this.finish();
				   }  else if(mensaje.has("loginno")) {
							   Intent login = new Intent (Inicio.this, Login.class);
							   Inicio.this.startActivity(login);
							   Inicio.this.finish();
					   }  else if(mensaje.has("login")) {
						Intent login = new Intent (Inicio.this, Login.class);
						Inicio.this.startActivity(login);
						Inicio.this.finish();
				   }  else if(mensaje.has("facturacion")) {
						    String deuda = "";
                           try {
                               deuda = mensaje.getString("facturacion");
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                           AlertDialog.Builder builder = new AlertDialog.Builder(Inicio.this);
							 // The dialog cannot be dismissed, and its only button ends the
							 // process with System.exit(0).
							 builder.setCancelable(false);
							 builder.setTitle ("Alerta de mora temprana");
							 builder.setMessage ("Usted posee una deuda de $" + deuda );
							 builder.setPositiveButton (getString(R.string.aceptar),
								  new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   System.exit(0);
									   }
								  });
							 builder_noti = builder.create();
							 builder_noti.show();
                   } else if(mensaje.has("terminos")) {
                        Intent terminos = new Intent (Inicio.this, Terminos.class);
                        Inicio.this.startActivity(terminos);
                        Inicio.this.finish();
                   }
		       }

		   }

		   /**
		    * Nothing is done on cancellation.
		    */
		   @Override
		   protected void onCancelled() {
		   }

	}
}
