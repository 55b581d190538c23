/*
 * Shows the message history for the current vehicle, lets the driver send a new message built from
 * a predefined phrase, free text or both, and raises a panic alert after quick repeated volume-key
 * presses. On creation, inicializaUI reads the vehicle id from the Config application object and
 * starts ObtenerMensajes, which fetches the history over HTTP and fills the list. The send button
 * builds a dialog whose spinner MensajesPredefinidos fills in the background. Confirming the
 * dialog builds a JSON body and hands it to EnviarMensaje, which reopens this activity on success
 * so the history reloads. The background tasks share the procesar progress dialog and the
 * viewMensaje dialog view kept in fields.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mensajes extends AppCompatActivity {

    /**
     * Progress dialog shown in onPreExecute by EnviarMensaje, ObtenerMensajes and
     * MensajesPredefinidos, and dismissed in their onPostExecute. Each show overwrites this field,
     * so it refers to whichever of these tasks started last.
     */
    ProgressDialog procesar;
    JSONObject datosMensaje;
    /**
     * Root view of the most recently built send dialog. The send button reads the spinner and text
     * box from it, and MensajesPredefinidos.onProgressUpdate looks up the spinner inside it.
     */
    View viewMensaje;
    //Variables para el panico
    int contadorPanico=0;
    /**
     * Time in milliseconds of the last volume press counted toward the panic sequence; 0 means no
     * sequence is in progress.
     */
    long tiempoPanico=0;
    //Variables Globales
    int idVehiculo;
    int idConductor;
    double bajada;
    double ficha;
    int metros;
    /**
     * Set true in onPause and back to false in inicializaUI; onConfigurationChanged rebuilds the
     * screen only while it is false.
     */
    boolean paused=false;

    /* **************************************************************
    *                                                               *
    *                   Funciones para armar los dialogos           *
    *                                                               *
    *****************************************************************/

    /** Convierte "aaaa-mm-dd hh:mm:ss" en "dd/mm/aaaa" y la hora en una segunda linea **/
    String formatoFecha(String fecha_sinFormato){
        // aux[0] is the date and aux[1] the time. aux2 holds year, month and day, which are joined
        // in reverse order with slashes, followed by a newline and the time. Input without a
        // space, or a date with fewer than two dashes, throws an index exception, which in
        // ObtenerMensajes reaches its outer catch and fails the whole load.
        String aux[]= fecha_sinFormato.split(" ");
        String aux2[]=aux[0].split("-");
        return aux2[2]+"/"+aux2[1]+"/"+aux2[0]+"\n" +aux[1];
    }

    /**
     * Builds the dialog but does not show it. Each call inflates a new layout into viewMensaje and
     * starts a new fetch of predefined messages, so the spinner stays empty until that fetch
     * publishes its result.
     */
    public Dialog crearDialogoEnviarMensaje() {
        // Dialogo que pide confirmación para enviar el mensaje
        AlertDialog.Builder builder = new AlertDialog.Builder(Mensajes.this);

        LayoutInflater i = getLayoutInflater();
        viewMensaje = i.inflate(R.layout.dialogo_enviar_mensaje, null);
        builder.setView(viewMensaje);
        builder.setTitle(getString(R.string.max_lenght_message));

        // The inflate above must come first, because this task's onProgressUpdate finds the
        // spinner through viewMensaje.
        new MensajesPredefinidos().execute(idVehiculo);

        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Confirmación Aceptada.");
                Spinner s = (Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
                // getSelectedItem returns null while the spinner has no adapter or no items, for
                // example before the predefined list arrives or when the server sent an empty
                // array.
                ClaseMensaje mensaje_spinner = (ClaseMensaje)s.getSelectedItem();
                EditText mensajeLibre = (EditText) viewMensaje.findViewById(R.id.TextContenido);
                String contenido = mensajeLibre.getText().toString();

                if(contenido.equals("") && mensaje_spinner==null){
                    // AlertDialog buttons close the dialog after onClick returns, so after this
                    // toast the driver has to tap the send button again.
                    Toast.makeText(Mensajes.this, getString(R.string.put_content_message),
                            Toast.LENGTH_LONG).show();
                }else {
                   //armo el contenido del mensaje con lo seleccionado en el spinner y lo ingresado en el edittext

                    JSONObject data = new JSONObject();
                    try {
                        data.put("Clave", "CLAVE_API");
                        data.put("IdVehiculo", idVehiculo);
                        // Three cases: with no typed text, only the predefined text is sent; with
                        // no spinner item, only the typed text is sent; with both, they are
                        // joined, so a predefined "A" and a typed "B" give "A - B".
                        if(contenido.equals(""))
                            data.put("Texto",mensaje_spinner.getTexto());
                        else if(mensaje_spinner==null)
                            data.put("Texto",contenido);
                        else data.put("Texto",mensaje_spinner.getTexto()+" - "+contenido);
                    } catch (JSONException e) {
                        //ERROR!
                        Toast.makeText(Mensajes.this, getString(R.string.error),Toast.LENGTH_LONG).show();
                        return;
                        //FIN DEL METODO ONCLICK() para que no llegue al EnviarMensaje.execute()
                    }
                    // The request runs in the background and the dialog closes at once;
                    // EnviarMensaje reports the outcome later through a toast.
                    new EnviarMensaje().execute(data);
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


    /* **********************************************************************************/

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Every branch returns false, so the key-up is reported as not handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Cinco pulsaciones seguidas (menos de 2 s entre cada una) disparan el panico
                long tiempo_actual =System.currentTimeMillis();
                // Each press is compared with the previous press, not with the first one. Presses
                // 1500 ms apart count 1, 2, 3, 4, 5 and fire, even though the whole sequence lasts
                // 6 s. A gap over 2000 ms restarts the count at 1.
                if(tiempoPanico==0){
                    contadorPanico=1;
                    tiempoPanico = tiempo_actual;
                }else if((tiempo_actual-tiempoPanico)<=2000 ){
                    contadorPanico++;
                    tiempoPanico = tiempo_actual;
                }else {
                    contadorPanico=1;
                    tiempoPanico=tiempo_actual;
                }
                // Both values are reset before the task starts, so a sixth press begins a new
                // sequence instead of counting past 5.
                if(contadorPanico==5){
                    contadorPanico=0;
                    tiempoPanico=0;
                    // Each completed sequence starts its own request; repeated sequences send
                    // repeated alerts.
                    new Panico().execute(idVehiculo);
                }
                return (false);
            case KeyEvent.KEYCODE_BACK:
                // The back key does not simply pop this activity: it opens Navegando and finishes
                // this one.
                Intent mainIntent = new Intent(Mensajes.this, Navegando.class);
                Mensajes.this.startActivity(mainIntent);
                Mensajes.this.finish();
                return (false);
        }

        return(false);
    }

    @Override
    protected void onPause(){
        super.onPause();
        paused=true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Checks the orientation of the screen
        if (paused==false && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inicializaUI();
        }
    }

    private void inicializaUI() {
        paused=false;

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);

        // When the "horizontal" preference is on and portrait is requested, this asks for
        // landscape and returns before any view is built, leaving setup to a later call after the
        // rotation.
        if (prefs.getBoolean("horizontal",false) && Mensajes.this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        // The fullscreen flag is set on each call while the preference is on; nothing in this
        // method clears it.
        if (prefs.getBoolean("fullscreen",false)){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Each call replaces the whole content view, so the toolbar, listeners and list adapter
        // below are attached again to the new views.
        setContentView(R.layout.activity_mensajes);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.mipmap.ic_launcher);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar navigation icon behaves like the back key in onKeyUp.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(Mensajes.this, Navegando.class);
                Mensajes.this.startActivity(mainIntent);
                Mensajes.this.finish();
            }
        });

        //Obtengo la información del vehiculo que se necesita comunicar
        Config config= ((Config) this.getApplicationContext());
        // idVehiculo is the value passed to every request this activity starts: history,
        // predefined messages, sending and panic.
        idVehiculo = config.getIdVehiculo();
        idConductor =  config.getIdConductor();
        bajada = config.getBajada();
        ficha = config.getFicha();
        metros = config.getMetros();

        //Obtengo los mensajes enviados y recibidos con el vehiculo que está siendo comunicado
        new ObtenerMensajes().execute(idVehiculo);

        // If ObtenerMensajes fails, its onPostExecute leaves this screen for Navegando.
        Button buttonEnviar=  (Button) findViewById(R.id.BtnEnviar);
        ListView listViewHistorial= (ListView) findViewById(R.id.listViewHistorial);

        buttonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog and starts a new predefined-message fetch.
                crearDialogoEnviarMensaje().show();
            }
        });

        listViewHistorial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int posicion, long id) {

               // The cast relies on the adapter that ObtenerMensajes.onProgressUpdate builds from
               // a Mensaje array.
               Mensaje mensaje = (Mensaje) parent.getAdapter().getItem(posicion);

                AlertDialog.Builder alertaMensajes = new AlertDialog.Builder(Mensajes.this);
                // operador 1 is labelled received; any other value is labelled sent.
                alertaMensajes.setTitle("Mesagge " + (mensaje.getOperador() == 1 ?
                        getString(R.string.received) : "sent"));
                StringBuilder sb = new StringBuilder();
                // formatoFecha put a newline between date and time; here it becomes a space so the
                // header fits on one line.
                String fecha = mensaje.getFecha().replace("\n"," ");
                sb.append(fecha+"\n\n");
                // The text stored in Mensaje is already decoded, so it is shown as it is.
                sb.append(mensaje.getTexto()+"\n\n");
                alertaMensajes.setMessage(sb);

               alertaMensajes.setPositiveButton(getString(R.string.back),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                alertaMensajes.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All setup lives in inicializaUI so onConfigurationChanged can run it again.
        inicializaUI();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mensajes, menu);
        return true;
    }

    /*clase EnviarMensaje*/
    private class EnviarMensaje extends AsyncTask<JSONObject, JSONObject, Boolean> {

        /**
         * Runs off the UI thread. It sends the JSON built by the send dialog as an HTTP PUT and
         * returns true only when the reply parses as a JSON object with an "OK" key. A network
         * error, a reply that is not a JSON object, or a reply without that key all give false.
         */
        @Override
        protected Boolean doInBackground(JSONObject... datosJson) {
            JSONObject jso = datosJson[0];
            HttpResponse response = null;
            String txt = null;

            try {

                Config config= ((Config) getApplicationContext());
                DefaultHttpClient cliente = new DefaultHttpClient();
                // obtenemos la respuesta
                HttpPut put = new HttpPut(config.getURL()+"/conductor/mensajes/enviar.php");
                put.setHeader("content-type", "application/json");
                // The connection and socket timeouts are both 40000 ms, so an unresponsive server
                // can hold the progress dialog for about 40 s per phase.
                put.getParams().setParameter("http.socket.timeout", Integer.valueOf(40000));
                put.getParams().setParameter("http.connection.timeout", Integer.valueOf(40000));
                StringEntity stringEntity = new StringEntity(jso.toString());
                put.setEntity(stringEntity); /* Paso los datos en formato JSON */
                response = cliente.execute(put);
                txt = EntityUtils.toString(response.getEntity());
                JSONObject jObject = new JSONObject(txt);

                if(jObject.has("OK")) return true;
                else return false;

            } catch (Exception e) {
                Log.e("ServicioRest", "Error!", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(JSONObject... progress) {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable (last argument true is the indeterminate flag;
            // cancelable defaults to false), so the screen stays blocked until onPostExecute
            // dismisses it.
            procesar = ProgressDialog.show(Mensajes.this, getString(R.string.procesando),
                    getString(R.string.espere), true);

        }
        @Override
        protected void onPostExecute(Boolean respuesta) {
            procesar.dismiss();
            // On success, this activity finishes and starts a new instance of itself, so
            // inicializaUI runs again and ObtenerMensajes reloads the history, now including the
            // sent message.
            if(respuesta){
                Toast.makeText(Mensajes.this, getString(R.string.message_sent_ok),Toast.LENGTH_LONG).show();
                Intent mainIntent = new Intent(Mensajes.this, Mensajes.class);
                Mensajes.this.finish();
                Mensajes.this.startActivity(mainIntent);
            } else Toast.makeText(Mensajes.this, getString(R.string.error),Toast.LENGTH_LONG).show();
        }
    }
    /*FIN-- clase EnviarMensaje*/

    /*clase ObtenerMensajes*/
    private class ObtenerMensajes extends AsyncTask<Integer, Mensaje[], Boolean> {

        /**
         * Fetches the history with a GET. The body is either an object with an "error" key, which
         * gives false, or an array of objects with texto, fecha, id and operador fields.
         */
        @Override
        protected Boolean doInBackground(Integer... id) {
            int idV = id[0];
            HttpResponse response = null;
            String txt = null;

            try {

                Config config = ((Config) getApplicationContext());
                DefaultHttpClient cliente = new DefaultHttpClient();
                // obtenemos la respuesta
                HttpGet get = new HttpGet(config.getURL() + "/conductor/mensajes/listado_mensajes.php?Clave=CLAVE_API&IdVehiculo="+idV);
                get.setHeader("content-type", "application/json");
                get.getParams().setParameter("http.socket.timeout", Integer.valueOf(40000));
                get.getParams().setParameter("http.connection.timeout", Integer.valueOf(40000));
                response = cliente.execute(get);
                txt = EntityUtils.toString(response.getEntity());
                // This first parse only detects an error object. When the body is an array, the
                // JSONObject constructor throws, and the empty catch lets parsing go on as an
                // array.
                try {
                    JSONObject jObject = new JSONObject(txt);
                    if (jObject.has("error")) {
                        return false;
                    }
                }catch (Exception e) {}

                // A body that is neither an error object nor an array throws here and ends in the
                // outer catch, returning false.
                JSONArray jarray = new JSONArray(txt);

                Mensaje mensaje[] = new Mensaje[jarray.length()];
                String fecha;
                String texto;
                int idMensaje;
                int operador;
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jsonObject = jarray.getJSONObject(i);

                    try {
                        // Texts arrive URL-encoded and are decoded as ISO-8859-1, so "+" becomes a
                        // space. A malformed percent escape throws IllegalArgumentException, which
                        // is not caught here, so it fails the whole load through the outer catch.
                        texto = URLDecoder.decode(jsonObject.getString("texto"), "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        texto = jsonObject.getString("texto");
                    }
                    fecha = formatoFecha(jsonObject.getString("fecha"));
                    idMensaje = jsonObject.getInt("id");
                    operador = jsonObject.getInt("operador");

                    mensaje[i] = new Mensaje(idMensaje, texto, fecha, operador);
                }

                // The whole array is published once. onProgressUpdate then sets the adapter on the
                // UI thread, and an empty array shows an empty list.
                publishProgress(mensaje);

            } catch (Exception e) {
                Log.e("ServicioRest", "Error!", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Mensaje[]... mensajes) {
            ListadoMensajes listaMensajes = new ListadoMensajes(Mensajes.this, mensajes[0]);
            // The list is looked up again rather than captured, so the adapter goes to whatever
            // view the current layout holds.
            ListView listViewHistorial= (ListView) findViewById(R.id.listViewHistorial);
            listViewHistorial.setAdapter(listaMensajes);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPreExecute() {
            // If showing fails, procesar keeps its previous value; onPostExecute checks it is
            // non-null and showing before dismissing it.
            try {
                procesar = ProgressDialog.show(Mensajes.this, getString(R.string.procesando),
                        getString(R.string.espere), true);
            }catch (Exception e){}
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            try {
                if(procesar!=null && procesar.isShowing()) {
                    procesar.dismiss();
                }
            }catch (Exception e){}

            // Any failure, including an error object from the server, sends the driver back to
            // Navegando.
            if(resultado==false){
            Toast.makeText(Mensajes.this, getString(R.string.error),Toast.LENGTH_LONG).show();
                Intent mainIntent = new Intent(Mensajes.this, Navegando.class);
                Mensajes.this.startActivity(mainIntent);
                Mensajes.this.finish();
            }
        }
    }

    /*FIN-- clase ObtenerMensajes*/


    /*clase MensajesPredefinidos*/
    private class MensajesPredefinidos extends AsyncTask<Integer, ClaseMensaje[], Boolean> {

        /**
         * Follows the same request and error-object check as ObtenerMensajes, but each array
         * element gives only its decoded "texto", wrapped in a ClaseMensaje.
         */
        @Override
        protected Boolean doInBackground(Integer... id) {
            int idV= id[0];
            HttpResponse response = null;
            String txt = null;

            try {

                Config config= ((Config) getApplicationContext());
                DefaultHttpClient cliente = new DefaultHttpClient();
                // obtenemos la respuesta
                HttpGet get = new HttpGet(config.getURL()+"/conductor/mensajes/mensajes_predefinidos.php?Clave=CLAVE_API&IdVehiculo="+
                        idV);
                get.setHeader("content-type", "application/json");
                get.getParams().setParameter("http.socket.timeout", Integer.valueOf(40000));
                get.getParams().setParameter("http.connection.timeout", Integer.valueOf(40000));
                response = cliente.execute(get);
                txt = EntityUtils.toString(response.getEntity());
                try {
                    JSONObject jObject = new JSONObject(txt);
                    if (jObject.has("error")) {
                       return false;
                    }
                }catch (Exception e) {}

                JSONArray jarray = new JSONArray(txt);

                ClaseMensaje mensaje[] = new ClaseMensaje[jarray.length()];
                String texto;
                for(int i=0;i<jarray.length();i++){
                    JSONObject jsonObject= jarray.getJSONObject(i);

                    try {
                        texto= URLDecoder.decode(jsonObject.getString("texto"), "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        texto=jsonObject.getString("texto");
                    }

                    mensaje[i] = new ClaseMensaje(texto);
                }

                publishProgress(mensaje);

            } catch (Exception e) {
                Log.e("ServicioRest", "Error!", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(ClaseMensaje[]... mensaje) {
            ListadoMensajesPredefinidos lmsg = new ListadoMensajesPredefinidos(Mensajes.this, mensaje[0]);
            // Uses viewMensaje from the latest crearDialogoEnviarMensaje call, so with several
            // dialogs built, only the newest spinner is filled.
            Spinner s= (Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
            s.setAdapter(lmsg);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(Mensajes.this, getString(R.string.procesando),
                    getString(R.string.espere), true);

        }
        @Override
        protected void onPostExecute(Boolean respuesta) {
            // On failure the spinner keeps no adapter, so a message can then be sent only with
            // typed text.
            procesar.dismiss();
        }
    }
    /*FIN-- clase MensajesPredefinidos*/


    /**
     * Clase Mensaje
     */
    public class Mensaje {

        /**
         * Holds one history entry parsed by ObtenerMensajes. fechaHora is already in the
         * formatoFecha layout with a newline, and texto is already URL-decoded.
         */
        private int idMensaje;
        private String texto;
        private String fechaHora;
        /**
         * Read by the history dialog title: 1 means received, anything else means sent.
         */
        private int operador;

        public Mensaje(int idMensaje,String texto, String fechaHora, int operador) {
            this.idMensaje = idMensaje;
            this.texto = texto;
            this.fechaHora = fechaHora;
            this.operador = operador;
        }

        public String getFecha() {
            return this.fechaHora;
        }

        public String getTexto() {
            return this.texto;
        }

        public int getIdMensaje(){
            return this.idMensaje;
        }

        public int getOperador() {
            return this.operador;
        }
    }

    /*clase Panico*/
    private class Panico extends AsyncTask<Integer, Void, Boolean> {

        /**
         * Sends a PUT with only the key and vehicle id to the panic endpoint, and returns true
         * only if the reply is a JSON object with an "OK" key. Timeouts and error handling match
         * EnviarMensaje, but no progress dialog is shown, so the driver can keep using the screen.
         */
        @Override
        protected Boolean doInBackground(Integer... id) {
            int idV= id[0];
            HttpResponse response = null;
            String txt = null;

            try {


                Config config= ((Config) Mensajes.this.getApplicationContext());
                DefaultHttpClient cliente = new DefaultHttpClient();
                // obtenemos la respuesta
                HttpPut put = new HttpPut(config.getURL()+"/conductor/navegando/panico.php");
                put.setHeader("content-type", "application/json");
                put.getParams().setParameter("http.socket.timeout", Integer.valueOf(40000));
                put.getParams().setParameter("http.connection.timeout", Integer.valueOf(40000));
                JSONObject data = new JSONObject();
                data.put("Clave", "CLAVE_API");
                data.put("IdVehiculo", idV);
                StringEntity stringEntity = new StringEntity(data.toString());
                put.setEntity(stringEntity); /* Paso los datos en formato JSON */
                response = cliente.execute(put);
                txt = EntityUtils.toString(response.getEntity());
                JSONObject jObject = new JSONObject(txt);

                if(jObject.has("OK"))
                return true; else return false;


            } catch (Exception e) {
                Log.e("ServicioRest", "Error!", e);
                return false;
            }

        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        @Override
        protected void onPostExecute(Boolean resultado) {
            // The device vibrates only when the server confirms the alert; a failure gives no
            // feedback on screen and is only logged.
            if(resultado) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                vibrator.vibrate(1000);
            }
        }
    }
    /*FIN-- clase Panico*/

}
