package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Login screen. It posts the driver's user, password and plate to the server. On success it stores
 * the session in a private file and in Config, then opens Navegando.
 */
public class Login extends AppCompatActivity {

    int idConductor;
    int idVehiculo;
    int idSesion;
    String mensaje;
    double bajada, ficha, costotiempo;
    int metros;
    String patente, nroRegistro, apellido, nombre;
    ProgressDialog procesar;
    boolean paused = false;

    // VERIFICA SI EXISTE CONEXIÓN A INTERNET
    public boolean conexionInternet() {
        // Counts a network that is still connecting as available, so a request can still fail for
        // lack of a connection.
        ConnectivityManager ConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = ConnMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    // VALIDA PARAMETROS
    private String validar(String usuario, String contrasena, String patente) {
        // Returns only "vacio" (any field empty) or "ok". Whitespace-only input counts as filled.
        if (usuario.equals("") || contrasena.equals("") || patente.equals(""))
            return ("vacio");
        return ("ok");
    }

    // CREA UN DIALOGO DE CONFIRMACIÓN EN CASO DE QUE SE QUIERA VOLVER ATRÁS
    public Dialog crearDialogoVolver() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
        builder.setMessage(getString(R.string.dialog_finish_trip_message));
        builder.setPositiveButton(getString(R.string.dialog_finish_trip_quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("DialogosRA", "Confirmación Aceptada.");
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears Navegando's notification before closing, so it does not outlive the
                // screen.
                notificationManager.cancel(Navegando.NOTIFICATION_ID);
                finish();
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        return (builder.create());
    }

    // REDEFINIENDO CLASE ONKEYUP PARA UTILIZAR DIALOGO TIPO "PREGUNTA" SI SE PRESIONA EL BOTON VOLVER
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release by asking for confirmation, and the activity only closes
        // from the dialog's positive button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Dialog alert = crearDialogoVolver();
            alert.show();
            return false;
        }

        return false;
    }

    // REDEFINIENDO CLASE ON PAUSE PARA INDICAR QUE LA ACTIVIDAD ENTRO EN ESTADO DE PAUSA
    protected void onPause() {
        super.onPause();

        // While paused, onConfigurationChanged does not rebuild the layout. onResume and
        // inicializaUI clear this flag again.
        paused = true;
    }

    protected void onResume() {
        super.onResume();
        paused = false;
    }

    // REDEFINIENDO ONCONFIGURATIONCHANGE PARA VERIFICAR LA INTERFAZ DE ACUERDO A LA ACTUAL PREFERENCIA DEL USUARIO
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Only a change into landscape rebuilds the UI. Other orientation changes keep the current
        // views.
        if (!paused) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }
        }
    }

    // CREA LA INTERFAZ DE USUARIO
    private void inicializaUI() {
        paused = false;

        // OBTIENE LA CONFIGURACIÓN ACTUAL DE PREFERENCIAS DE USUARIO
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(this);

        // SI LA PREFERENCIA DE INTERFAZ ES HORIZONTAL ENTONCES SE CONFIGURA EL LOCK DE ORIENTACION
        if (preferencias.getBoolean("horizontal", false)) {
            // With the horizontal preference on and the screen locked to portrait, this requests
            // landscape and returns without building the layout. The layout is built on the pass
            // that follows the orientation change.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
        }

        // SI LA PREFERENCIA DE INTERFAZ ES FULL SCREEN ENTONCES OCULTA LOS ELEMENTOS DEL SISTEMA (BARRA INFORMACIÓN)
        if (preferencias.getBoolean("fullscreen", false))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_launcher);

        // Every UI build clears the stored registration_id, so a new login starts without a
        // previous registration id.
        SharedPreferences pref = getSharedPreferences(RegistrationIntentService.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = pref.edit();
        prefedit.putString(RegistrationIntentService.PROPERTY_REG_ID, "");
        prefedit.apply();

        Button botonIngresar = (Button) findViewById(R.id.BtnIngresar);
        botonIngresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // VERIFICA QUE EXISTA CONEXIÓN A INTERNET
                if (!conexionInternet()) {
                    // SI LA VERIFICACIÓN NO ES SATISFACTORIA SE DESPLIEGA UN MENSAJE DE ERROR
                    Toast.makeText(Login.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    return;
                }

                // WIDGETS USADOS
                TextView textUsuario = (TextView) findViewById(R.id.TextUsuario);
                TextView textContrasena = (TextView) findViewById(R.id.TextContrasena);
                TextView textPatente = (TextView) findViewById(R.id.TextPatente);

                // VALIDA LOS PARAMETROS DEL FORMULARIO
                String resultadoValidacion = validar(textUsuario.getText().toString(), textContrasena.getText().toString(), textPatente.getText().toString());

                // SI LOS PARAMETROS NO SON VALIDOS SE DESPLIEGA MENSAJE DE ERROR
                if (resultadoValidacion.equals("vacio")) {
                    // DEVOLVER ERROR
                    Toast.makeText(Login.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (resultadoValidacion.equals("patente")) {
                        Toast.makeText(Login.this, getString(R.string.check_patente), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                try {
                    // CREA OBJETO JSON, LO ENVIA AL SERVICIO REST
                    JSONObject objetoJSON = new JSONObject();

                    // The server's field names (Clave, Usuario, Contrasena, Patente) must match
                    // exactly.
                    objetoJSON.put("Clave", "APP_KEY_PLACEHOLDER");

                    // Fields are URL-encoded as ISO-8859-1 before being put into the JSON. For
                    // example, "ñ" becomes "%F1" and a space becomes "+". The server has to decode
                    // them the same way.
                    objetoJSON.put("Usuario", URLEncoder.encode(textUsuario.getText().toString(),"ISO-8859-1"));

                    objetoJSON.put("Contrasena", URLEncoder.encode(textContrasena.getText().toString(),"ISO-8859-1"));

                    objetoJSON.put("Patente",  URLEncoder.encode(textPatente.getText().toString(),"ISO-8859-1"));

                    // A new AsyncTask is needed per click, because one instance can execute only
                    // once.
                    Login.Webservice web = new Login.Webservice();
                    web.execute(objetoJSON);
                } catch (Exception ex) {
                    // SI HUBO ALGUN PROBLEMA INESPERADO SE DESPLIEGA UN MENSAJE INDICANDO QUE TUVO UN ERROR
                    Log.e("JSON", "Error!", ex);

                    Toast.makeText(Login.this, getString(R.string.error), Toast.LENGTH_LONG).show();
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
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    // CLASE CON TAREA ASINCRONA DE LOGIN DE USUARIO
    private class Webservice extends AsyncTask<JSONObject, String, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try {
                Config globalVariables = (Config)getApplicationContext();

                // CONFIGURANDO HTTP CONNECTION, TIEMPO DE RESPUESTA Y TIEMPO DE CONEXIÓN
                URL url = new URL(globalVariables.getURL() + "/conductor/login/ingresar.php");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Connect and read each allow 40 s (40000 ms), so a stalled server keeps the
                // progress dialog up for up to about 80 s.
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // INICIA LA COMUNICACIÓN CON EL SERVICIO REST
                urlConnection.connect();

                DataOutputStream printOut = new DataOutputStream(urlConnection.getOutputStream());
                // writeBytes keeps only the low 8 bits of each char. The body stays intact only
                // while every character is single-byte, which the URL-encoded fields are.
                printOut.writeBytes(params[0].toString());
                printOut.flush();
                printOut.close();

                // LEE LA RESPUESTA DEL SERVIDOR
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // The reply is decoded with the platform default charset, and each line gets a
                // "\n" back before the whole text is parsed as one JSON object.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                Log.e("LOGIN", sb.toString());
                JSONObject resultado = new JSONObject(sb.toString());

                // SI LA RESPUESTA VIENE CON EL CAMPO OK ENTONCES...
                if (resultado.has("OK")) {
                    // PRIMERO PUBLICA EL RESULTADO, LUEGO VERIFICA QUE RESPUESTA VIENE
                    String[] datos = {resultado.getString("OK"), resultado.getString("conductor_id"),
                            resultado.getString("vehiculo_id"), resultado.getString("historial_id"), resultado.getString("bajada"),
                            resultado.getString("ficha"), resultado.getString("metros"), resultado.getString("apellido"),
                            resultado.getString("nombre"),resultado.getString("patente"), resultado.getString("nroRegistro"),
                            resultado.getString("costotiempo")};

                    // Array order is a contract with onProgressUpdate: index 0 is the message, and
                    // indexes 1–11 are read by position there.
                    publishProgress(datos);

                    return true;
                } else {
                    // ... SI LA RESPUESTA VIENE CON ERROR, ELLO SERÁ MOSTRADO EN UN DIALOGO
                    String[] msg = {resultado.getString("error")};

                    // A reply without "OK" must carry "error". Without it, the exception path
                    // shows the generic error instead.
                    publishProgress(msg);

                    return false;
                }
            } catch (Exception e) {
                // SI HUBO ALGUN PROBLEMA INESPERADO TAMBIEN SE DESPLIEGA UN MENSAJE INDICANDO QUE TUVO UN ERROR
                Log.e("ServicioRest", "Error!", e);

                String[] msg = {getString(R.string.error)};

                publishProgress(msg);

                return false;
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onProgressUpdate(String... msg) {

            // msg[0] is always the text shown later in onPostExecute. Only the success array has
            // more than one element.
            mensaje = msg[0];

            if (msg.length > 1) {
                // These conversions run on the UI thread. A non-numeric id, "metros" or fare value
                // throws NumberFormatException here, outside any try.
                idConductor = Integer.valueOf(msg[1]);
                idVehiculo = Integer.valueOf(msg[2]);
                idSesion = Integer.valueOf(msg[3]);
                bajada = Double.valueOf(msg[4]);
                ficha = Double.valueOf(msg[5]);
                metros = Integer.valueOf(msg[6]);
                apellido = msg[7];
                nombre = msg[8];
                patente = msg[9];
                nroRegistro = msg[10];
                costotiempo = Double.valueOf(msg[11]);
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and is dismissed in onPostExecute whatever the result.
            procesar = ProgressDialog.show(Login.this, getString(R.string.procesando),
                    getString(R.string.espere), true);
        }

        // CUANDO LA TAREA ASINCRONA TERMINÓ
        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            try {
                // The server message is treated as URL-encoded ISO-8859-1, the same scheme used
                // for the request fields. A literal "%" not followed by two hex digits makes
                // decode throw IllegalArgumentException, which this catch does not handle.
                Toast.makeText(Login.this, URLDecoder.decode(mensaje, "ISO-8859-1"), Toast.LENGTH_LONG).show();
            }
            catch (UnsupportedEncodingException e) {
                Toast.makeText(Login.this, mensaje, Toast.LENGTH_LONG).show();
            }

            // Session data is kept in the fields set by onProgressUpdate, which runs before
            // onPostExecute.
            if (result) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("IdVehiculo", idVehiculo);
                    object.put("IdConductor", idConductor);
                    object.put("IdSesion", idSesion);
                    object.put("Bajada", bajada);
                    object.put("Ficha", ficha);
                    object.put("Metros", metros);
                    object.put("CostoTiempo", costotiempo);
                    object.put("Patente", patente);
                    object.put("NroRegistro", nroRegistro);
                    object.put("Apellido", apellido);
                    object.put("Nombre", nombre);


                    // Overwrites datos_sesion.txt in private storage with the session as JSON. A
                    // write failure is only logged, and login still continues to Navegando.
                    FileOutputStream fOut = openFileOutput("datos_sesion.txt", MODE_PRIVATE);
                    OutputStreamWriter archivo = new OutputStreamWriter(fOut);

                    archivo.write(object.toString());
                    archivo.close();

                }
                catch (Exception e) {
                    Log.e("Ficheros", "Error al escribir fichero a memoria interna");
                }

                // Config, the application object, holds the same session values in memory for the
                // screens that follow.
                Config globalVariable = (Config) getApplicationContext();
                globalVariable.setIdConductor(idConductor);
                globalVariable.setIdVehiculo(idVehiculo);
                globalVariable.setIdSesion(idSesion);
                globalVariable.setBajada(bajada);
                globalVariable.setFicha(ficha);
                globalVariable.setMetros(metros);
                globalVariable.setCostoTiempo(costotiempo);
                globalVariable.setPatente(patente);
                globalVariable.setNroRegistro(nroRegistro);
                globalVariable.setApellido(apellido);
                globalVariable.setNombre(nombre);


                Intent intent = new Intent(Login.this, Navegando.class);
                startActivity(intent);

                // Finishing removes Login from the back stack, so Back from Navegando does not
                // return here.
                finish();
            }
        }
    }
}
