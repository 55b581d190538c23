package com.alsarix.androidappconductorsono;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CambiarPass extends AppCompatActivity {
	ProgressDialog procesar;
	int idConductor, idVehiculo;
	double bajada, ficha;
	int metros;

	int contadorPanico = 0;
	long tiempoPanico = 0;

	boolean paused = false;

	private String validar(String contrasena_actual, String contrasena_nueva, String contrasena_nueva2)
	{
		String resultado = "ok";

		if(contrasena_actual.equals("") || contrasena_nueva.equals("") || contrasena_nueva2.equals(""))
		{
			resultado = "vacio";
		}
		else if(!contrasena_nueva.matches("[a-zA-Z0-9]{6,}"))
		{
			resultado = "pass";
		}
		else if(!contrasena_nueva.equals(contrasena_nueva2))
		{
			resultado = "pass2";
		}

		return resultado;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
		{
			long tiempoActual = System.currentTimeMillis();

			if(tiempoPanico == 0)
			{
				contadorPanico = 1;
				tiempoPanico = tiempoActual;
			}
			// 2 segundos de plazo entre pulsacionaes
			else if(tiempoActual - tiempoPanico <= 2 * 1000)
			{
				contadorPanico++;
				tiempoPanico = tiempoActual;
			}
			else
			{
				contadorPanico = 1;
				tiempoPanico = tiempoActual;
			}

			if(contadorPanico == 5)
			{
				contadorPanico = 0;
				tiempoPanico = 0;

				new Panico().execute(idVehiculo);
			}
		}
		else if ( keyCode == KeyEvent.KEYCODE_BACK ) {

			Intent i = new Intent(CambiarPass.this, Navegando.class);
			startActivity(i);
			this.finish();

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

		if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			inicializaUI();
		}
	}

	private void inicializaUI()
	{
		paused = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CambiarPass.this);
		if(prefs.getBoolean("horizontal",  false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		}

		if(prefs.getBoolean("fullscreen",  false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_cambiar_pass);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(CambiarPass.this, Navegando.class);
				startActivity(i);
				CambiarPass.this.finish();
			}
		});

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Config appState = (Config)getApplicationContext();
		idVehiculo = appState.getIdVehiculo();
		idConductor = appState.getIdConductor();
		bajada = appState.getBajada();
		ficha = appState.getFicha();
		metros = appState.getMetros();
		Button btnConfirmar = (Button)findViewById(R.id.BtnConfirmar);
		btnConfirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Campos de texto
				final EditText texto_nueva = (EditText)findViewById(R.id.TextContrasenaNueva);
				final EditText texto_nueva2 = (EditText)findViewById(R.id.TextContrasenaNueva2);
				final EditText texto_antigua = (EditText)findViewById(R.id.TextContrasenaAntigua);

				//Obtengo texto de campos de texto
				String contrasena_antigua = texto_antigua.getText().toString();
				String contrasena_nueva = texto_nueva.getText().toString();
				String contrasena_nueva2 = texto_nueva2.getText().toString();


				//valido los datos por si estan vacios
				String resultado = validar(contrasena_antigua, contrasena_nueva, contrasena_nueva2);

				if (resultado.equals("vacio")) {
					Toast.makeText(CambiarPass.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG).show();
				} else if (resultado.equals("pass")) {
					Toast.makeText(CambiarPass.this, getString(R.string.verifique_password), Toast.LENGTH_LONG).show();
				} else if (resultado.equals("pass2")) {
					Toast.makeText(CambiarPass.this, getString(R.string.pass_no_coinciden), Toast.LENGTH_LONG).show();
				} else {

					JSONObject cadenaEnviar = new JSONObject();
					try {
						cadenaEnviar.put("Clave", "CLAVE_API_PLACEHOLDER");
						cadenaEnviar.put("IdConductor", idConductor);
						cadenaEnviar.put("ContrasenaAntigua", URLEncoder.encode(texto_antigua.getText().toString(), "ISO-8859-1"));
						cadenaEnviar.put("ContrasenaNueva", URLEncoder.encode(texto_nueva.getText().toString(), "ISO-8859-1"));
					} catch (Exception e) {
						Toast.makeText(CambiarPass.this, getString(R.string.error), Toast.LENGTH_LONG).show();
						return ;
					}

					GuardarDatos tarea = new GuardarDatos();
					tarea.execute(cadenaEnviar.toString());
				}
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
		getMenuInflater().inflate(R.menu.cambiar_pass, menu);
		return true;
	}

	private class Panico  extends AsyncTask<Integer, Void, Boolean> {//

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected Boolean doInBackground(Integer... idV) {
			try {
				Config appState = (Config)getApplicationContext();

				HttpClient httpclient = new DefaultHttpClient();

				//Definir la ruta con el metodo Put Para comunicar con el Webservices
				HttpPut request = new HttpPut(appState.getURL()+"/conductor/navegando/panico.php");

				//Asignar el tipo de contenido que irá a enviar el PUT
				request.setHeader("content-type", "application/json");

				//Seteo el tiempo máximo de timeout para las solicitudes
				request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
				request.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

				JSONObject cadenaEnviar = new JSONObject();
				cadenaEnviar.put("Clave", "CLAVE_API_PLACEHOLDER");
				cadenaEnviar.put("IdVehiculo", idV[0]);

				//Asigno el cuerpo del PUT con los parámetros en forma de JSON
				request.setEntity(new StringEntity(cadenaEnviar.toString()));

				//Conectar con WebSerrvices e invocacion del metodo
				HttpResponse response = httpclient.execute(request);

				//Obtener datos de la respuesta del servicio web en formato String JSON
				String cadena = EntityUtils.toString(response.getEntity());

				//Crear objeto JSON desde la cadena con el JSON
				JSONObject jsonObjRecv = new JSONObject(cadena);

				//Valida si todo en el Objeto Json es correcto
				if (jsonObjRecv.has("OK")) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.e("ServicioRest","Error!", e);
				return false;
			}
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		protected void onPostExecute(Boolean result) {
			if(result)
			{
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate for 1000 milliseconds
				v.vibrate(1000);
				v.vibrate(1000);
			}
		}

		/**
		 * Runs on the UI thread after publishProgress(Progress...) is invoked.
		 */
		protected void onProgressUpdate(Void... valores) {
		}

		/**
		 * Runs on the UI thread before doInBackground(Params...).
		 */
		protected void onPreExecute() {
		}
	}

	private class GuardarDatos  extends AsyncTask<String, String, Boolean> {

		/**
		 * Runs on the UI thread after publishProgress(Progress...) is invoked.
		 */
		protected void onProgressUpdate(String... valores) {
			Toast.makeText(CambiarPass.this, valores[0], Toast.LENGTH_LONG).show();
		}

		/**
		 * Runs on the UI thread before doInBackground(Params...).
		 */
		protected void onPreExecute() {
			procesar = ProgressDialog.show(CambiarPass.this, getString(R.string.procesando), getString(R.string.espere), true);
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(final Boolean result) {
			procesar.dismiss();

			if(result)
			{
				Intent i = new Intent(CambiarPass.this, Navegando.class);
				startActivity(i);
				CambiarPass.this.finish();
			}
		}

		@Override
		protected void onCancelled() {
		};

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected Boolean doInBackground(String... valores) {
			try {
				Config appState = (Config)getApplicationContext();

				HttpClient httpclient = new DefaultHttpClient();

				//Definir la ruta con el metodo Put Para comunicar con el Webservices
				HttpPut request = new HttpPut(appState.getURL()+"/conductor/cambiar_contrasena/confirmar.php");

				//Asignar el tipo de contenido que irá a enviar el PUT
				request.setHeader("content-type", "application/json");

				//Seteo el tiempo máximo de timeout para las solicitudes
				request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
				request.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);

				//Asigno el cuerpo del PUT con los parámetros en forma de JSON
				request.setEntity(new StringEntity(valores[0]));

				//Conectar con WebSerrvices e invocacion del metodo
				HttpResponse response = httpclient.execute(request);

				//Obtener datos de la respuesta del servicio web en formato String JSON
				String cadena = EntityUtils.toString(response.getEntity());

				JSONObject jsonObjRecv = new JSONObject(cadena);

				if (jsonObjRecv.has("contrasena"))
				{
					publishProgress(jsonObjRecv.getString("contrasena"));
					return false;
				}
				else if (jsonObjRecv.has("error"))
				{
					publishProgress(jsonObjRecv.getString("error"));
					return false;
				}
				else if (jsonObjRecv.has("ok"))
				{
					publishProgress(jsonObjRecv.getString("ok"));
					return true;
				}
				return false;

			} catch (Exception e) {
				Log.e("ServicioRest","Error!", e);
			}

			publishProgress(getString(R.string.verifique_password));
			return false;
		}
	}
}
