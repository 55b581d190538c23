/*
 * Runs the driver's main screen while the driver is on duty: it shows the vehicle on a map,
 * uploads each good location fix to the server, and reacts to push messages for new trips,
 * messages, passenger cancellations and status changes. Start-up runs onCreate, then inicializaUI,
 * which loads the layout and asks for the map; onMapReady places the vehicle marker and calls
 * actualizarPosicion, so the camera and location code can assume the map exists. Server calls run
 * in inner AsyncTasks that all share one progress dialog (procesar) and read or write activity
 * fields such as idViaje, noDisponible and LatitudVehiculo/LongitudVehiculo. A new trip offer
 * opens a 15-second dialog that either accepts the trip and opens RecogerPasajero, or passes the
 * trip to the next nearby vehicle. idViaje is the guard for offers: 0 means no offer is open, and
 * every way of closing an offer sets it back to 0.
 */
package com.alsarix.androidappconductorsono;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Navegando extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Request code given to the Play Services error dialog that checkPlayServices shows when the
     * user can fix the problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Id of the ongoing notification. sendNotification posts it and closenotification removes it;
     * the trip notification in intentReceiver uses id 0, so it never replaces this one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Value of the "titulo" extra that intentReceiver checks to confirm that token registration
     * has finished.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Default SharedPreferences key read after REGISTRATION_COMPLETE; if it is false or missing,
     * the activity shows an error and finishes.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Sent as "time_to_live" in each push message built here (DelegarViaje and
     * verificar_disponibilidad).
     */
    private static int TIME_TO_LIVE = 120;

    Tiempo tiempo;
    /**
     * Dialog for the trip offer now on screen. Accepting, delegating, the end of the countdown and
     * a passenger cancellation all cancel it.
     */
    Dialog dialogoViaje;
    /**
     * Reply from the accept-trip call, stored by AceptarViaje.onProgressUpdate; its address and
     * coordinate keys fill the Bundle for RecogerPasajero.
     */
    public JSONObject jsonViaje;
    /**
     * Notes of the current offer, taken from the push payload. They are shown in the dialog and
     * passed on when the trip is delegated.
     */
    String observaciones = "";
    /**
     * Inflated view of the current offer dialog. The countdown callbacks look up the seconds label
     * in it, so it must be assigned before the timer ticks.
     */
    View contenidoDialogo;

    /**
     * Request code that links checkTTS to the matching branch in onActivityResult.
     */
    private final int CHECK_CODE = 0x1;

    /**
     * True while heat-map events are drawn on the map. Location fixes fetch the heat map only
     * while this is false; once it is true, the camera follows the vehicle again.
     */
    private boolean inmap;

     String apellido;
     String nombre;
     String nroRegistro;
     String patente;

    /**
     * Reply of the trip-start request (IngresarV). Its "id", "dirOrigen" and "OK" values are read
     * before LlevarPasajero opens.
     */
    JSONObject jsonReserva;

    /**
     * One progress dialog shared by all tasks. Each onPreExecute replaces it and each
     * onPostExecute dismisses the current one, so tasks that overlap share a single reference.
     */
    ProgressDialog procesar;

    private ImageButton btnPanico;
    private Button btnIngresarViaje;
    private ImageButton btnEstado;

    private Config config;
    private Context context;

     /**
      * Trip of the open offer; 0 means none. intentReceiver only accepts a new offer while it is
      * 0.
      */
     int idViaje;
     /**
      * Comma-separated ids of nearby vehicles, in order; DelegarViaje finds this vehicle in it and
      * passes the trip to the next id.
      */
     String idCercanos;
     /**
      * Comma-separated push tokens, at the same positions as the ids in idCercanos.
      */
     String idGcmCercanos;
     /**
      * Passenger's push token; when it is empty, DelegarViaje sends no notice to the passenger.
      */
     String idGcmPasajero;

     /**
      * Assigned in onMapReady; the camera, marker and heat-map methods all need it to be non-null.
      */
     public GoogleMap mapa;
    /**
     * Vehicle marker; ubicarCamara moves it, and showinmap uses its position as the first point of
     * the camera bounds.
     */
    public Marker posicionVehiculo;
    /**
     * Latest accepted fix; it stays (0,0) from inicializaUI until the first fix arrives. It
     * becomes the trip origin when the driver starts a trip.
     */
    public LatLng posicion;
    /**
     * Marker and camera position used before the first location fix, shown at zoom 4.
     */
    private  static double map_lat=-34.452218;
    private static double map_lon=-122.4754096;

    private String regid;

     /**
      * Trip origin copied from posicion when a trip starts at the current position, then passed to
      * LlevarPasajero.
      */
     double LatitudOrigen;
     double LongitudOrigen;

     /**
      * Last accepted vehicle coordinates; both at 0 means there is no fix yet, which the
      * start-trip button and calcularDistancia check for.
      */
     double LatitudVehiculo;
     double LongitudVehiculo;

     int idVehiculo;
     int idConductor;
     int idSesion;
     double bajada;
     double ficha;
     int metros;

    static final String TAG = "Navegando";
    /**
     * True while a CambiarEstado request is running; the status button and the CambiarEstado push
     * are refused until its onPostExecute clears it.
     */
    protected boolean runEst;

    /**
     * Circles drawn by showinmap, keyed by the event's index in json_eventos, so hiding can remove
     * each circle together with its marker.
     */
    private HashMap<Integer, Circle> circulos ;
    private HashMap<Integer, Marker> marcadores;

    /**
     * The 15-second countdown of the open offer. Accepting, delegating and a passenger
     * cancellation cancel it so it cannot delegate the trip a second time.
     */
    private CountDownTimer timerDelegar;

    IntentFilter intentFilter;
    LocationManager locManager;
    LocationListener locListener;
     /**
      * Set by the first GPS fix. While it is true, network fixes are dropped; it is cleared when
      * GPS is disabled or reports a status other than available.
      */
     boolean gpsOn;
     /**
      * Driver availability: true means busy. It is sent with every location upload and flipped by
      * cambiarestado.
      */
     boolean noDisponible;

     /**
      * Sound for trip offers; crearDialogoViajeDisponible releases it and creates a new one for
      * each offer.
      */
     MediaPlayer viaje;
    MediaPlayer mensaje;

     /**
      * Sent in the trip-start request and passed to LlevarPasajero.
      */
     int distancia;
     double tarifa;

    Vibrator vibrator;

    /**
     * Whether the heat map is on; kept in the "menu" preferences under "checkbox".
     */
    private boolean showmapatermico;
    /**
     * The heat-map menu item, set in onCreateOptionsMenu; cambiarcheck needs it to be non-null.
     */
    private MenuItem item;
    private String idVehiculoIni;
    private String idViajeIni;
    /**
     * Last event list from MapaTermico; showinmap reads it.
     */
    private JSONArray json_eventos;

    /**
     * Set in onPause and cleared in inicializaUI; onConfigurationChanged rebuilds the screen only
     * when this is false.
     */
    boolean paused =false;
    /**
     * Location upload now running. Each new fix cancels the previous upload first, and leaving the
     * screen cancels the current one.
     */
    ActualizaCoordenadas actualiza=null;

    private boolean cancelar;

    /**
     * Number of volume-key presses in the current panic sequence.
     */
    int contadorPanico=0;
    /**
     * Time in ms of the last counted volume press; 0 means no sequence is in progress.
     */
    long tiempoPanico=0;

    public Navegando() {
        cancelar = false;
    }

    /**
     * Sets up the map. Zoom buttons are off and 48 dp are kept clear at the top. Runtime
     * permissions exist from API 23, the first level above LOLLIPOP_MR1; there, if neither
     * location permission is granted, it asks for fine location with code 1 and stops, and
     * onRequestPermissionsResult repeats the setup once it is granted. Otherwise it adds the
     * vehicle marker, points the camera at the default spot and starts location updates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mapa=googleMap;

        UiSettings map_seting=mapa.getUiSettings();
        map_seting.setZoomControlsEnabled(false);
        map_seting.setMyLocationButtonEnabled(true);
        mapa.setPadding(0,dpToPx(48),0,0);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION )!= PackageManager.PERMISSION_GRANTED
                    &&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Request code 1 matches the only case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);

                return;

            } else {

                mapa.setMyLocationEnabled(true);
                mapa.getUiSettings().setMyLocationButtonEnabled(true);
                // The marker must exist before ubicarCamara, which calls setPosition on it.
                posicionVehiculo=mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
                        .position(new LatLng(map_lat, map_lon)));
                ubicarCamara(new LatLng(map_lat, map_lon),4);
                // Location updates start only after the map is ready, because onLocationChanged
                // moves the camera and marker.
                actualizarPosicion();
                inmap=false;
            }

        } else {

            mapa.setMyLocationEnabled(true);
            mapa.getUiSettings().setMyLocationButtonEnabled(true);
            posicionVehiculo=mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
                    .position(new LatLng(map_lat, map_lon)));
            ubicarCamara(new LatLng(map_lat, map_lon),4);
            actualizarPosicion();
            inmap=false;

        }

    }


    /**
     * True when there is an active network that is connected or connecting. Most server actions on
     * this screen check it before they run.
     */
    public boolean conexionInternet() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }

    /**
     * True only when the Wi-Fi network reports connected; a missing manager or missing Wi-Fi info
     * gives false. The Boolean is never null.
     */
    protected Boolean conectadoWifi(){

        boolean conectadoWifi = false;
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if(conManager != null){

            NetworkInfo ni = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(ni != null){

                conectadoWifi = ni.isConnected();

            }

        }

        return conectadoWifi;

    }

    /**
     * Same check as conectadoWifi, for the mobile network.
     */
    protected Boolean conectadoRedMovil(){

        boolean conectadoRedMovil = false;
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if(conManager != null){

            NetworkInfo ni = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if(ni != null){

                conectadoRedMovil = ni.isConnected();

            }

        }

        return conectadoRedMovil;

    }

    /**
     * Asks the text-to-speech engine to check its voice data; the result comes back to
     * onActivityResult with CHECK_CODE.
     */
    private void checkTTS() {

        Intent i = new Intent();
        i.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(i, CHECK_CODE);

    }

    /**
     * If the voice-data check does not pass, the engine's install screen is opened. Other request
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CHECK_CODE) {

            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

                Intent i = new Intent();
                i.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(i);

            }
        }
    }

    /**
     * Formats meters as text. For example, 850 gives "850 mts" and 1500 gives "1.50 kms";
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    public String formato_distancia(int distancia){

        if(distancia<1000){

            return distancia+" mts";

        }else{

            return String.format("%.2f", (double)distancia/1000)+" kms";

        }

    }

    /**
     * Great-circle distance in meters from the given point to the vehicle, by the spherical law of
     * cosines with a radius of 6370947 m. For example, a latitude gap of 0.01° at the same
     * longitude gives an angle of about 1.745e-4 rad, and 1.745e-4 × 6370947 is about 1111 m. It
     * returns 0 when any coordinate is exactly 0, which stands for no fix. If rounding makes the
     * cosine slightly more than 1, acos gives NaN, and the int cast turns NaN into 0.
     */
    public int calcularDistancia(double dlatitud, double dlongitud){

        if(LatitudVehiculo!=0 && LongitudVehiculo!=0 && dlatitud!=0 && dlongitud!=0){

            double radioTierra=6370947;
            double latitud1=dlatitud*Math.PI/180;
            double longitud1=dlongitud*Math.PI/180;
            double latitud2=LatitudVehiculo*Math.PI/180;
            double longitud2=LongitudVehiculo*Math.PI/180;
            double angulo=Math.acos(Math.sin(latitud1)*Math.sin(latitud2)+Math.cos(latitud1)*Math.cos(latitud2)*Math.cos(longitud2-longitud1));

            return (int)(angulo*radioTierra);

        }
        return 0;
    }

    /**
     * Moves the vehicle marker and animates the camera to the point with the bearing set to north.
     * It needs mapa and posicionVehiculo, so it is only valid after onMapReady.
     */
    public void ubicarCamara(LatLng direccion, int zoom){

        posicionVehiculo.setPosition(direccion);

        CameraPosition camPos = new CameraPosition.Builder().target(direccion)
                .zoom(zoom)
                .bearing(0).build();

        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
        mapa.animateCamera(camUpd);

    }

    /**
     * Creates a new location listener, replacing any earlier one, and registers it through
     * pedirPosiciones. Each fix that passes the filters is uploaded, and then the map either loads
     * the heat map or follows the vehicle.
     */
    public void actualizarPosicion() {

        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locListener=new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                // A fix is dropped when there is no network, when it is null, or when its accuracy
                // radius is 100 m or more.
                if (conexionInternet() == true) {

                    if (location!=null) {

                        if (location.getAccuracy()<100) {

                            String sub_origen = location.getProvider();

                            if(sub_origen.equals("gps")){
                                gpsOn=true;
                            }
                            // Once GPS has reported, network fixes are ignored
                            if((gpsOn==true) && (sub_origen.equals("network"))){
                                // Drops the network fix so it cannot pull the marker away from the
                                // more precise GPS position.
                                return;
                            }

                            posicion=new LatLng(location.getLatitude(), location.getLongitude());

                            try {

                                // Cancels the upload still running for the previous fix, so only
                                // the newest position is pending.
                                if(actualiza!=null){
                                    actualiza.cancel(true);
                                }

                                // The vehicle coordinates are stored before the upload starts, so
                                // calcularDistancia and the heat-map lookup use the newest fix.
                                LatitudVehiculo = location.getLatitude();
                                LongitudVehiculo = location.getLongitude();

                                actualiza=new ActualizaCoordenadas();
                                // All values are passed as strings; noDisponible becomes "true" or
                                // "false" and is sent as it is.
                                actualiza.execute(String.valueOf(idConductor), String.valueOf(idVehiculo), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(noDisponible));

                                // While the heat map is on and no events are drawn, every good fix
                                // starts a new heat-map request, each with its own progress
                                // dialog. Once events are drawn, the camera follows the vehicle at
                                // zoom 16.
                                if(showmapatermico==true && inmap==false){
                                    new MapaTermico().execute();
                                }else{
                                    ubicarCamara(new LatLng(LatitudVehiculo, LongitudVehiculo), 16);
                                }

                            }catch(Exception e){

                            }
                        }
                    }
                }
            }

            // Disabling GPS clears gpsOn, so network fixes are used again; each provider shows its
            // own reminder.
            @Override
            public void onProviderDisabled(String provider) {

                if(provider.equals("gps")){

                    gpsOn=false;

                    Toast.makeText(Navegando.this, getString(R.string.turnOn_gps), Toast.LENGTH_LONG).show();

                }

                if(provider.equals("network")){

                    Toast.makeText(Navegando.this, getString(R.string.turnOn_redMovil), Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onProviderEnabled(String provider) {

                if(provider.equals("gps")){

                    Toast.makeText(Navegando.this, getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();

                }

                if(provider.equals("network")){

                    Toast.makeText(Navegando.this, getString(R.string.redMovil_enabled), Toast.LENGTH_SHORT).show();

                }

            }

            // Any GPS status other than AVAILABLE clears gpsOn, so network fixes are accepted
            // again.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

                if(provider.equals("gps")){
                    if(status!=LocationProvider.AVAILABLE){
                        gpsOn=false;
                    }
                }

            }
        };

        pedirPosiciones();

    }

    /** Location fixes from the GPS and the network, every 5 s, to locListener. */
    private void pedirPosiciones() {
        // minDistance 0 means a fix every 5 s even when the vehicle is not moving. Both need
        // locManager and locListener, which only exist after actualizarPosicion; registering the
        // same listener again for a provider replaces its earlier request.
        locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, locListener);
        locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
    }

    /**
     * Builds the trip-offer dialog, which cannot be cancelled. It uses the portrait or landscape
     * layout, shows the notes, and wires the accept and delegate buttons. It also recreates the
     * offer sound and starts the 15-second countdown right away, so the caller must show the
     * dialog at once. The countdown ends in an automatic delegation unless accept, delegate or a
     * passenger cancellation cancels it first.
     */
    public Dialog crearDialogoViajeDisponible(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);
        LayoutInflater inflater = getLayoutInflater();

        // The layout is chosen by the orientation the activity requested, not by the current
        // screen shape.
        if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            contenidoDialogo = inflater.inflate(R.layout.activity_peticion_viaje, null);
        }else{
            contenidoDialogo = inflater.inflate(R.layout.activity_peticion_viaje_land, null);
        }

        builder.setView(contenidoDialogo);
        builder.setTitle(getString(R.string.trip_available));
        builder.setCancelable(false);

        Button botonAceptarViaje = (Button) contenidoDialogo.findViewById(R.id.BtnAceptarViaje);
        Button botonDelegarViaje = (Button) contenidoDialogo.findViewById(R.id.BtnDelegarViaje);

        // The notes replace the layout text only when they are not empty and differ from the
        // default observations string.
        if((!observaciones.equals("") && !observaciones.equals(getString(R.string.observations)))){

            final TextView mensaje = (TextView) contenidoDialogo.findViewById(R.id.textObservaciones);
            mensaje.setText(observaciones);

        }

        botonAceptarViaje.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Accepting cancels the countdown so it cannot delegate, and stops the sound. The
                // request is sent only if mobile or Wi-Fi reports connected.
                if (conexionInternet() == true) {

                    if(timerDelegar!=null){
                        timerDelegar.cancel();
                    }

                    viaje.stop();

                    if(conectadoRedMovil() || conectadoWifi()){

                        // Location updates stop while the trip is accepted; AceptarViaje restarts
                        // them only if accepting fails.
                        locManager.removeUpdates(locListener);
                        new AceptarViaje().execute(idViaje, idVehiculo, idConductor);

                    }


                }else{
                    Toast.makeText(Navegando.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                }

            }

        });

        botonDelegarViaje.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (conexionInternet() == true) {

                    if(timerDelegar!=null){
                        timerDelegar.cancel();
                    }

                    // The six strings go in the order DelegarViaje reads them: trip, vehicle,
                    // nearby ids, nearby tokens, passenger token, notes.
                    new DelegarViaje().execute(String.valueOf(idViaje), String.valueOf(idVehiculo), idCercanos, idGcmCercanos, idGcmPasajero, observaciones);

                }else{
                    Toast.makeText(Navegando.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                }

            }

        });

        // The old player is released before a new one is made, because the countdown and other
        // handlers use whatever viaje holds.
        if(viaje!=null){
            viaje.release();
        }
        viaje=MediaPlayer.create(this, R.raw.viaje);

        if(timerDelegar!=null){
            timerDelegar.cancel();
        }

        // Ticks once a second for 15 s. The remaining time is cut to whole seconds, and odd values
        // such as 13 or 11 vibrate for 1 s and play the sound, so the alert comes every other
        // second.
        timerDelegar= new CountDownTimer(15000, 1000) {

            public void onTick(long millisUntilFinished) {

                int contador=(int)(millisUntilFinished/1000);

                TextView textoSegundos = (TextView) contenidoDialogo.findViewById(R.id.textSegundos);
                textoSegundos.setText(String.valueOf(millisUntilFinished/1000));

                if((contador %2)==1){

                    if(vibrator!=null){

                        vibrator.vibrate(1000);

                    }

                    if(viaje!=null){

                        viaje.start();

                    }

                }

            }

            // If no one answers, the trip is passed on automatically. Setting idViaje to 0 lets
            // the next NuevoViaje push open a new dialog; DelegarViaje.onPostExecute later repeats
            // this cleanup.
            public void onFinish() {

                new DelegarViaje().execute(String.valueOf(idViaje), String.valueOf(idVehiculo), idCercanos, idGcmCercanos, idGcmPasajero, observaciones);

                idViaje=0;

                if(dialogoViaje!=null){
                    dialogoViaje.cancel();
                }

                if(viaje!=null){

                    viaje.stop();

                }

                if(vibrator!=null){
                    vibrator.cancel();
                }

            }

        }.start();

        return builder.create();

    }

    /**
     * Builds a dialog for a pushed text message with only a back button. The text is URL-decoded
     * as ISO-8859-1, so "Hola+mundo" shows as "Hola mundo"; text that cannot be decoded shows as
     * empty.
     */
    public Dialog NotiMensajeDisponible(String mensaje){

        AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);
        LayoutInflater inflater = getLayoutInflater();
        View contenidoDialogo = inflater.inflate(R.layout.dialogo_mensaje_disponible, null);
        builder.setView(contenidoDialogo);

        TextView textoMensaje = (TextView) contenidoDialogo.findViewById(R.id.textoMje);

        try {

            String mensajedecodificado=URLDecoder.decode(mensaje, "ISO-8859-1");
            textoMensaje.setText(mensajedecodificado);

        } catch (Exception e) {

            textoMensaje.setText("");

        }

        builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();

            }

        });

        return builder.create();

    }


    /**
     * Builds a message dialog from the "Mensaje" key of jsonViaje. If jsonViaje is null, or the
     * key is missing or cannot be decoded, a generic prompt is shown. The history button stops
     * location work, opens Mensajes and finishes this activity.
     */
    public Dialog crearDialogoMensajeDisponible(){

        AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);
        LayoutInflater inflater = getLayoutInflater();
        View contenidoDialogo = inflater.inflate(R.layout.dialogo_mensaje_disponible, null);
        builder.setView(contenidoDialogo);

        TextView textoMensaje = (TextView) contenidoDialogo.findViewById(R.id.textoMje);

        try {

            String mensajedecodificado=URLDecoder.decode(jsonViaje.getString("Mensaje"), "ISO-8859-1");
            textoMensaje.setText(mensajedecodificado);

        } catch (Exception e) {

            textoMensaje.setText(getString(R.string.see_message));

        }

        builder.setPositiveButton(getString(R.string.history_message), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Aceptada.");

                locManager.removeUpdates(locListener);

                if(actualiza!=null){
                    actualiza.cancel(true);
                }


                Intent i = new Intent(Navegando.this, Mensajes.class);
                startActivity(i);
                finish();

                dialog.cancel();

            }

        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();

            }

        });

        return builder.create();

    }


    /**
     * Asks before leaving. Confirming stops location updates and the current upload, then runs
     * Salir, whose onPostExecute removes the notification and finishes the activity whatever the
     * server replied.
     */
    public Dialog crearDialogoVolver(){

        AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);
        builder.setTitle(getString(R.string.exit));

        builder.setMessage(getString(R.string.dialog_finish_trip_message));

        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("DialogosRA", "Confirmación Aceptada.");

                locManager.removeUpdates(locListener);

                if(actualiza!=null){
                    actualiza.cancel(true);
                }

                new Salir().execute(idVehiculo);
                dialog.cancel();

            }

        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();

            }

        });

        return builder.create();

    }

    /**
     * Asks before closing the session. Confirming stops location work and sends the session and
     * vehicle ids; only a reply with "OK" empties the saved session file and finishes the
     * activity, and any other outcome shows an error toast.
     */
    public Dialog crearDialogoCerrarSesion() {

        AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);
        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));

        builder.setMessage(getString(R.string.cerrar_sesion));

        builder.setPositiveButton(getString(R.string.dialog_confirmacion_cancelarviaje_btn1), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.i("DialogosRA", "Confirmación Aceptada.");

                locManager.removeUpdates(locListener);

                if (actualiza != null) {
                    actualiza.cancel(true);
                }

                new CerrarSesion().execute(idSesion, idVehiculo);

                dialog.cancel();

            }

        });

        builder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("DialogosRA", "Confirmación Cancelada.");

                dialog.cancel();

            }

        });

        return builder.create();

    }

    /**
     * Calls config.setIni(false) and removes the ongoing notification posted by sendNotification,
     * which uses the same NOTIFICATION_ID.
     */
    public void closenotification(){

        config.setIni(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

    }


    /**
     * Returns true only when Play Services are available. A problem the user can fix shows the
     * system dialog; any other problem shows a toast and finishes the activity. Both cases return
     * false.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {

                Log.i(TAG, "Este dispositivo no soporta google play service");
                Toast.makeText(this, getString(R.string.GCM_CHECK_ERROR), Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Handles key releases. Volume keys feed the panic sequence, and the back key opens the exit
     * dialog. super.onKeyUp is never called, so the back key does not run the activity's default
     * back handling; the only way out through it is the dialog.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // Five volume presses, each within 2 seconds of the last, trigger the panic alert
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:

                // For example, presses at 0 s, 1.5 s, 3.0 s, 4.2 s and 5.9 s are each within 2000
                // ms of the one before, so the count reaches 5. A gap of 2.5 s starts the count
                // again at 1.
                long actual=System.currentTimeMillis();

                if(tiempoPanico==0){
                    contadorPanico=1;
                    tiempoPanico=actual;
                }else if(actual-tiempoPanico<=2000){
                    contadorPanico++;
                    tiempoPanico=actual;
                }else{
                    contadorPanico=1;
                    tiempoPanico=actual;
                }

                // Both counters go back to 0 so the next press starts a new sequence. Unlike the
                // panic button, this path sends the alert without asking first.
                if(contadorPanico==5){

                    contadorPanico=0;
                    tiempoPanico=0;

                    new Panico().execute(idVehiculo);

                }

                // Returning false lets the system still handle the volume change.
                return false;

            case KeyEvent.KEYCODE_BACK:

                crearDialogoVolver().show();
                return false;

        }

        return false;

    }

    /**
     * Reads the first line of datos_sesion.txt as JSON and copies each key it has into Config;
     * keys that are missing keep their Config values, and a missing file or bad JSON is ignored.
     * The activity's own copies such as idVehiculo are only taken in inicializaUI. It then
     * registers the push receiver, restarts location updates if a listener exists, and starts
     * token registration when Play Services are available.
     */
    @Override
    protected void onResume() {
        super.onResume();

        config = (Config) getApplicationContext();

        JSONObject datos = new JSONObject();

        try {

            BufferedReader fin =
                    new BufferedReader(new InputStreamReader(openFileInput("datos_sesion.txt")));

            String texto = fin.readLine();
            datos = new JSONObject(texto);

            fin.close();

            if (datos.has("IdVehiculo")) {

                config.setIdVehiculo(datos.getInt("IdVehiculo"));

            }

            if (datos.has("IdConductor")) {

                config.setIdConductor(datos.getInt("IdConductor"));

            }

            if (datos.has("IdSesion")) {

                config.setIdSesion(datos.getInt("IdSesion"));

            }
            if (datos.has("Bajada")) {

                config.setBajada(datos.getDouble("Bajada"));

            }
            if (datos.has("Ficha")) {

                config.setFicha(datos.getDouble("Ficha"));

            }
            if (datos.has("Metros")) {

                config.setMetros(datos.getInt("Metros"));

            }
            if (datos.has("Apellido")) {

                config.setApellido(datos.getString("Apellido"));

            }
            if (datos.has("Nombre")) {

                config.setNombre(datos.getString("Nombre"));

            }
            if (datos.has("Patente")) {

                config.setPatente(datos.getString("Patente"));

            }
            if (datos.has("NroRegistro")) {

                config.setNroRegistro(datos.getString("NroRegistro"));

            }

        } catch (Exception e) {

        }

        intentFilter = new IntentFilter();
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("GCM");

        // The receiver takes broadcasts with the "GCM" action only from senders that hold the
        // app's C2D_MESSAGE permission, and has system-high priority.
        registerReceiver(intentReceiver, intentFilter, com.alsarix.androidappconductorsono.Manifest.permission.C2D_MESSAGE, null);

        // On the first resume after onCreate the listener does not exist yet, because it is
        // created in onMapReady; later resumes restart the updates that were stopped before
        // another screen opened.
        if(locManager!=null && locListener!=null){
            pedirPosiciones();
        }

        try {

            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            } else {

                Log.i(TAG, "No se ha encontrado Google Play Services.");
                Toast.makeText(Navegando.this, getString(R.string.could_not_get_playservice), Toast.LENGTH_LONG).show();
                finish();

            }

        }catch(Exception e){

        }

    }

    /**
     * Undoes what onResume and the map setup started: the receiver, location updates and the
     * pending upload. The shared progress dialog is dismissed so it does not outlive the
     * activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(intentReceiver);

        if(locManager!=null && locListener!=null){
            locManager.removeUpdates(locListener);
        }

        if(actualiza!=null){
            actualiza.cancel(true);
        }


        if(procesar!=null){
            procesar.dismiss();
        }

    }

    /**
     * Marks the activity as paused so that onConfigurationChanged ignores rotations until
     * inicializaUI runs again.
     */
    @Override
    protected void onPause() {

        super.onPause();

        paused=true;

    }


    /**
     * Runs for configuration changes the activity handles itself. A switch to landscape while in
     * the foreground locks landscape and rebuilds the whole screen; portrait changes are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(paused==false){

            if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                inicializaUI();

            }

        }

    }

    /**
     * Builds the whole screen and loads the session state. When the "horizontal" preference is on
     * and portrait is requested, it only asks for landscape and returns; the rest is built on the
     * next pass after the orientation changes. Otherwise it sets the layout and toolbar, asks for
     * the map, resets state, reads the session file into Config and the fields, wires the buttons,
     * and posts the ongoing notification. It runs from onCreate and again from
     * onConfigurationChanged.
     */
    private void inicializaUI(){

        paused=false;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        if (p.getBoolean("horizontal", false)) {

            if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){

                try {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;

                }catch(Exception e){

                    Toast.makeText(Navegando.this, e.getMessage(), Toast.LENGTH_LONG).show();

                }
            }
        }

        if (p.getBoolean("fullscreen", false)) {
            // Full screen must be set before setContentView to apply to the new layout.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        try {
            setContentView(R.layout.activity_navegando);
        } catch (Exception e) {

            Log.d("Error", e.getMessage());

        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.mipmap.ic_launcher);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map loads in the background; onMapReady carries on with the marker and location
        // setup.
        mapFragment.getMapAsync(this);
        // Keeps the screen on while this activity shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(p.getBoolean("tts", false)){
            checkTTS();
        }

        config = (Config) getApplicationContext();

        // New maps each time, so a rebuild forgets the circles and markers drawn before.
        marcadores = new HashMap<Integer, Marker>();
        circulos = new HashMap<Integer, Circle>();

        SharedPreferences settings = getSharedPreferences("menu", Context.MODE_PRIVATE);
        showmapatermico = settings.getBoolean("checkbox", false);

        viaje=MediaPlayer.create(this, R.raw.viaje);
        mensaje=MediaPlayer.create(this, R.raw.mensaje);

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // Each build starts with GPS not yet seen and the driver available; the "NoDisponible"
        // extra below can switch to busy.
        gpsOn=false;
        noDisponible=false;

        // (0,0) until the first accepted fix; IngresarV would geocode this value if a trip started
        // before any fix.
        posicion=new LatLng(0, 0);

        JSONObject datos = new JSONObject();

        try {

            BufferedReader fin =
                    new BufferedReader(new InputStreamReader(openFileInput("datos_sesion.txt")));

            String texto = fin.readLine();
            datos = new JSONObject(texto);

            fin.close();

            if (datos.has("IdVehiculo")) {

                config.setIdVehiculo(datos.getInt("IdVehiculo"));

            }

            if (datos.has("IdConductor")) {

                config.setIdConductor(datos.getInt("IdConductor"));

            }

            if (datos.has("IdSesion")) {

                config.setIdSesion(datos.getInt("IdSesion"));

            }
            if (datos.has("Bajada")) {

                config.setBajada(datos.getDouble("Bajada"));

            }
            if (datos.has("Ficha")) {

                config.setFicha(datos.getDouble("Ficha"));

            }
            if (datos.has("Metros")) {

                config.setMetros(datos.getInt("Metros"));

            }
            if (datos.has("Apellido")) {

                config.setApellido(datos.getString("Apellido"));

            }
            if (datos.has("Nombre")) {

                config.setNombre(datos.getString("Nombre"));

            }
            if (datos.has("Patente")) {

                config.setPatente(datos.getString("Patente"));

            }
            if (datos.has("NroRegistro")) {

                config.setNroRegistro(datos.getString("NroRegistro"));

            }

        } catch (Exception e) {

        }

        // The fields are a copy of Config taken after the file read; later Config changes do not
        // reach them until the next build.
        idVehiculo=config.getIdVehiculo();
        idConductor=config.getIdConductor();
        idSesion=config.getIdSesion();
        bajada=config.getBajada();
        ficha=config.getFicha();
        metros=config.getMetros();
        apellido=config.getApellido();
        nombre=config.getNombre();
        nroRegistro=config.getNroRegistro();
        patente=config.getPatente();
        context=getApplicationContext();

        // Starts the token registration, which later answers with a REGISTRATION_COMPLETE
        // broadcast; without Play Services the activity finishes.
        if (checkPlayServices()) {

            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);

        } else {

            Log.i(TAG, "No se ha encontrado Google Play Services.");
            Toast.makeText(Navegando.this, getString(R.string.could_not_get_playservice), Toast.LENGTH_LONG).show();
            finish();

        }

        final Bundle extras = getIntent().getExtras();

        btnIngresarViaje = (Button) findViewById(R.id.BtnIngresarViaje);
        btnEstado = (ImageButton) findViewById(R.id.BtnEstado);
        btnPanico = (ImageButton) findViewById(R.id.BtnPanico);

        TextView textoSesion = (TextView) findViewById(R.id.textoSesion);
        textoSesion.setText(apellido+", "+nombre+"\n"+getString(R.string.car)+nroRegistro+" - "+getString(R.string.patente)+patente);

        // Any non-null "NoDisponible" extra starts the screen in the busy state, the same state
        // cambiarestado sets.
        if (extras != null) {
            if(extras.getString("NoDisponible")!=null){
                noDisponible=true;
                btnEstado.setImageResource(R.drawable.boton_ocupado);
                btnIngresarViaje.setEnabled(false);
                btnIngresarViaje.setVisibility(Button.VISIBLE);
            }
        }

        // Asks the server to change the status. The payload carries the current noDisponible
        // value; the local flag only flips after the server answers "OK", in
        // CambiarEstado.onPostExecute.
        btnEstado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (conexionInternet() == true) {

                    if(runEst==true){

                        Toast.makeText(Navegando.this, getString(R.string.cambioestado_run), Toast.LENGTH_LONG).show();

                    }else {

                            JSONObject jsonCambioEstado = new JSONObject();

                            try {

                                jsonCambioEstado.put("Clave", "CLAVE_PLACEHOLDER");
                                jsonCambioEstado.put("IdVehiculo", idVehiculo);
                                jsonCambioEstado.put("Estado", noDisponible);

                                // Dismisses any progress dialog still showing before CambiarEstado
                                // opens its own.
                                if (procesar != null) {
                                    procesar.dismiss();
                                }

                                new CambiarEstado().execute(jsonCambioEstado);
                        // Set after the task starts; CambiarEstado.onPostExecute clears it
                        // whatever the outcome.
                        runEst=true;

                            } catch (JSONException e) {

                                Log.e("CambioEstado", "Error!", e);

                                Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                            }
                        }
                }else{

                    Toast.makeText(Navegando.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }

            }

        });

        // Starts a trip at the vehicle's position. Location updates stop first so the position
        // stays fixed during the choice. With no fix (0,0) the updates start again right away;
        // otherwise a confirm dialog opens, where "back" starts them again.
        btnIngresarViaje.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (conexionInternet() == true) {

                    locManager.removeUpdates(locListener);

                    if(LatitudVehiculo==0 && LongitudVehiculo==0){

                        Toast.makeText(Navegando.this, "GPS sin seÃ±al", Toast.LENGTH_LONG).show();
                        pedirPosiciones();

                    }else{

                        AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);
                        builder.setTitle("Ingresar viaje");

                        builder.setMessage("Desea comenzar el viaje en la posicion actual?");

                        builder.setPositiveButton(getString(R.string.dialog_confirmacion_cancelarviaje_btn1), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("DialogosRA", "Confirmación Aceptada.");

                                locManager.removeUpdates(locListener);

                                if (actualiza != null) {
                                    actualiza.cancel(true);
                                }

                                try {

                                    JSONObject jParametro=new JSONObject();

                                    jParametro.put("Clave","CLAVE_PLACEHOLDER");
                                    jParametro.put("IdConductor", idConductor);
                                    jParametro.put("IdVehiculo", idVehiculo);
                                    jParametro.put("Distancia", distancia);
                                    jParametro.put("Tarifa", tarifa);

                                    // The origin is the last accepted fix, kept in fields because
                                    // IngresarV.onPostExecute passes it to LlevarPasajero.
                                    LatitudOrigen = posicion.latitude;
                                    LongitudOrigen = posicion.longitude;

                                    // "PosActual" makes IngresarV geocode the origin and add the
                                    // address and locality; IngresarV removes it before posting.
                                    jParametro.put("PosActual", "ok");
                                    jParametro.put("LatitudOrigen", LatitudOrigen);
                                    jParametro.put("LongitudOrigen", LongitudOrigen);

                                    new IngresarV().execute(jParametro.toString());

                                }catch(Exception e){

                                    Log.e("JSONerror", "Error!", e);
                                    Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                                    // If the JSON cannot be built, the dialog stays open and no
                                    // request is sent.
                                    return;

                                }

                                dialog.cancel();

                            }

                        });

                        builder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("DialogosRA", "Confirmación Cancelada.");
                                dialog.cancel();
                                pedirPosiciones();

                            }

                        });

                        builder.show();

                    }

                }else{

                    Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                }

            }

        });

        // Asks for confirmation before sending the panic alert, unlike the volume-key sequence.
        btnPanico.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new AlertDialog.Builder(Navegando.this)
                        .setTitle(getString(R.string.panico_titulo))
                        .setMessage(getString(R.string.panico_msg))
                        .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                new Panico().execute(idVehiculo);

                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();

            }
        });

        // Calls config.setIni(true) and posts the ongoing notification; closenotification reverses
        // both.
        config.setIni(true);
        sendNotification();

        runEst=false;

    }

    /**
     * Handles request code 1 from onMapReady. If the first result is granted, it repeats the map
     * setup that onMapReady skipped; if it is denied, no marker is added and no location updates
     * are requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mapa.setMyLocationEnabled(true);
                    mapa.getUiSettings().setMyLocationButtonEnabled(true);
                    posicionVehiculo=mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
                            .position(new LatLng(map_lat, map_lon)));
                    ubicarCamara(new LatLng(map_lat, map_lon),4);
                    actualizarPosicion();
                    inmap=false;

                }

                break;

        }
    }


    /**
     * Converts dp to pixels with the screen's horizontal dpi over 160. For example, xdpi 320 turns
     * 48 dp into 96 px. It uses getContext, so the context field must be set, which inicializaUI
     * does before the map is ready.
     */
    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All setup is in inicializaUI so that a switch to landscape can run it again.
        inicializaUI();

    }

    /**
     * Inflates the menu and restores the heat-map checkbox from the "menu" preferences. It keeps
     * the item so cambiarcheck can change its check later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.navegando, menu);

        SharedPreferences settings = getSharedPreferences("menu", Context.MODE_PRIVATE);
        boolean checkbox=settings.getBoolean("checkbox", false);

        item= menu.findItem(R.id.mapa);
        item.setChecked(checkbox);

        return true;

    }

    /**
     * Each item that opens another screen needs a connection and stops location updates and the
     * current upload first; onResume starts the updates again on return. The heat-map item
     * switches its check and then loads or clears the events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.mensajes:

                if (conexionInternet() == true) {

                    locManager.removeUpdates(locListener);

                    if(actualiza!=null){
                        actualiza.cancel(true);
                    }

                    Intent i = new Intent(this, Mensajes.class);
                    startActivity(i);
                    return true;

                }else{

                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                    return true;

                }

            case R.id.miEstado:
                if (conexionInternet() == true) {

                    locManager.removeUpdates(locListener);

                    if(actualiza!=null){
                        actualiza.cancel(true);
                    }

                    Intent i = new Intent(this, MiEstado.class);
                    Bundle b = new Bundle();

                    // Passes the busy state on with the same extra that inicializaUI reads.
                    if(noDisponible){
                        b.putString("NoDisponible", "NoDisponible");

                    }

                    i.putExtras(b);
                    startActivity(i);
                    return true;

                }else{

                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                    return true;

                }

            case R.id.ingresarViaje:

                if (conexionInternet() == true) {

                    locManager.removeUpdates(locListener);

                    if(actualiza!=null){
                        actualiza.cancel(true);
                    }

                    // The new screen gets the last accepted vehicle coordinates, which may be
                    // (0,0) if no fix has arrived.
                    Intent iv = new Intent(this, IngresarViaje.class);
                    iv.putExtra("Latitud", LatitudVehiculo);
                    iv.putExtra("Longitud", LongitudVehiculo);
                    startActivity(iv);
                    return true;

                }else{

                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                    return true;

                }

            case R.id.configuracion:

                if (conexionInternet() == true) {

                    locManager.removeUpdates(locListener);

                    if(actualiza!=null){
                        actualiza.cancel(true);
                    }

                    Intent i2 = new Intent();
                    i2.setClass(this, Opciones.class);
                    // Unlike the other items, this one finishes the current screen before opening
                    // Opciones.
                    finish();
                    startActivity(i2);

                    return true;

                }else{

                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                    return true;

                }

            case R.id.cambiarPass:

                if (conexionInternet() == true) {

                    locManager.removeUpdates(locListener);

                    if(actualiza!=null){
                        actualiza.cancel(true);
                    }

                    Intent i = new  Intent(this, CambiarPass.class);
                    startActivity(i);
                    return true;

                }else{

                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                    return true;

                }

            case R.id.cerrar:
                if(conexionInternet()==true){

                    crearDialogoCerrarSesion().show();

                }else{

                    Toast.makeText(context, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                return true;

            case R.id.salir:
                crearDialogoVolver().show();
                return true;

            case R.id.mapa:
                if(conexionInternet()==true){
                    // The new check is saved before findevents reads showmapatermico to decide
                    // between loading and clearing.
                    cambiarcheck(!item.isChecked());
                    findevents();
                }else{

                    Toast.makeText(context, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Returns the application context set in inicializaUI, or null before that.
     */
    public Context getContext() {

        return context;

    }

    /**
     * Posts an ongoing notification under NOTIFICATION_ID, replacing any earlier one. Below Jelly
     * Bean it uses the support builder; on newer versions it uses the platform builder. From
     * Lollipop it sets the accent color, and from M it sets it again with ContextCompat. The
     * content intent is a broadcast of an empty Intent with request code 0 and no flags.
     */
    private void sendNotification() {

        String titulo = getString(R.string.notification_tit);
        String texto = getString(R.string.notification_msj);
        int version = Build.VERSION.SDK_INT;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);

        if (version < Build.VERSION_CODES.JELLY_BEAN) {

            Notification n = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(texto)
                    .setOngoing(true)
                    .setContentTitle(titulo)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager.notify(NOTIFICATION_ID, n);

        } else {

            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setStyle(new Notification.BigTextStyle().bigText(texto))
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);

            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(getResources().getColor(R.color.color_primary));
            }

            if (version >= Build.VERSION_CODES.M) {
                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_primary));
            }

            notificationManager.notify(NOTIFICATION_ID, builder.build());

        }

    }



    /**
     * Sends the accept request with trip, vehicle and driver ids. A reply containing "OK" is
     * published to jsonViaje before returning true. Because publishProgress runs on the UI thread
     * before onPostExecute, jsonViaje is set by the time the Bundle is built.
     */
    private class AceptarViaje extends AsyncTask<Integer, JSONObject, Boolean> {

        boolean fintiempo=false;

        @Override
        protected Boolean doInBackground(Integer... parametros) {

            try {

                int id_viaje = parametros[0];
                int id_vehiculo = parametros[1];
                int id_conductor = parametros[2];

                HttpClient httpclient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/navegando/aceptar_viaje.php");
                httpPut.setHeader("content-type", "application/json");
                // Timeouts of 10 s, shorter than the 40 s other calls use.
                httpPut.getParams().setParameter("http.socket.timeout",10000);
                httpPut.getParams().setParameter("http.connection.timeout",10000);

                JSONObject dato = new JSONObject();

                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", id_viaje);
                dato.put("IdVehiculo", id_vehiculo);
                dato.put("IdConductor", id_conductor);

                StringEntity se = new StringEntity(dato.toString());
                httpPut.setEntity(se);

                HttpResponse resp = httpclient.execute(httpPut);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                fintiempo=false;

                if(respJSON.has("OK")){

                    publishProgress(respJSON);
                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);

                fintiempo=true;
                return false;

            }

        }

        @Override
        protected void onProgressUpdate(JSONObject... valores) {

            jsonViaje=valores[0];

        }

        @Override
        protected void onPreExecute() {

            procesar= ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    true
            );

        }

        /**
         * Always dismisses the progress dialog and closes the offer dialog, sound and vibration.
         * On success it opens RecogerPasajero with the trip's addresses and coordinates and the
         * delegation lists, then finishes. A missing key only logs and returns. On failure it
         * shows a toast and starts location updates again.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            if(dialogoViaje!=null){
                dialogoViaje.cancel();
            }

            if(viaje!=null){

                viaje.stop();

            }

            if(vibrator!=null){
                vibrator.cancel();
            }

            if (result) {

                Intent i = new Intent(Navegando.this, RecogerPasajero.class);
                Bundle b = new Bundle();

                try{

                    // The trip id comes from the push payload, not from the reply.
                    b.putInt("IdViaje", idViaje);
                    b.putString("DirOrigen", jsonViaje.getString("DirOrigen"));
                    b.putString("DirDestino", jsonViaje.getString("DirDestino"));
                    b.putDouble("LatitudVehiculo", LatitudVehiculo);
                    b.putDouble("LongitudVehiculo", LongitudVehiculo);
                    b.putDouble("LatitudOrigen", jsonViaje.getDouble("LatitudOrigen"));
                    b.putDouble("LongitudOrigen", jsonViaje.getDouble("LongitudOrigen"));
                    b.putDouble("LatitudDestino", jsonViaje.getDouble("LatitudDestino"));
                    b.putDouble("LongitudDestino", jsonViaje.getDouble("LongitudDestino"));
                    b.putString("Observaciones",jsonViaje.getString("Observaciones"));
                    b.putString("IdCercanos", idCercanos);
                    b.putString("IdGcmCercanos", idGcmCercanos);
                    b.putString("IdGcmPasajero", idGcmPasajero);

                }catch(JSONException e){

                    Log.e("JSONException", "Error!", e);

                    return;

                }

                i.putExtras(b);
                startActivity(i);
                finish();

            } else {

                Toast.makeText(Navegando.this, getString(R.string.error_cancel_viaje), Toast.LENGTH_LONG).show();

                pedirPosiciones();

            }

        }

        @Override
        protected void onCancelled() {

        }

    }


    /**
     * Tells the server the vehicle is leaving, with timeouts of 40 s. "OK" in the reply means
     * true. onPostExecute does not look at the result: it always removes the notification and
     * finishes.
     */
    private class Salir extends AsyncTask<Integer, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... parametros) {

            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/navegando/salir.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout",40000);
                httpPut.getParams().setParameter("http.connection.timeout",40000);
                int id_vehiculo = parametros[0];

                JSONObject dato = new JSONObject();

                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdVehiculo", id_vehiculo);

                StringEntity se = new StringEntity(dato.toString());
                httpPut.setEntity(se);

                HttpResponse resp = httpclient.execute(httpPut);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if(respJSON.has("OK")){

                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return false;

            }

        }

        @Override
        protected void onProgressUpdate(JSONObject... values) {}

        @Override
        protected void onPreExecute() {

            procesar = ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    true
            );

        }

        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            closenotification();

            finish();

        }

        @Override
        protected void onCancelled() {}

    }



    /**
     * Closes the session on the server with the session and vehicle ids. Only a true result
     * empties the saved session and leaves; a false result shows an error and the screen stays.
     */
    private class CerrarSesion extends AsyncTask<Integer, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... parametros) {

            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/navegando/cerrar_sesion.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout",40000);
                httpPut.getParams().setParameter("http.connection.timeout",40000);
                int id_sesion = parametros[0];
                int id_vehiculo = parametros[1];

                JSONObject dato = new JSONObject();

                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdSesion", id_sesion);
                dato.put("IdVehiculo", id_vehiculo);

                StringEntity se = new StringEntity(dato.toString());
                httpPut.setEntity(se);

                HttpResponse resp = httpclient.execute(httpPut);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if(respJSON.has("OK")){

                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return false;

            }

        }

        @Override
        protected void onProgressUpdate(JSONObject... values) {}

        @Override
        protected void onPreExecute() {

            procesar = ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    true
            );

        }

        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            if (result) {

                try {

                    OutputStreamWriter fout =
                            new OutputStreamWriter(
                                    openFileOutput("datos_sesion.txt", Context.MODE_PRIVATE));

                    // Opening in MODE_PRIVATE replaces the contents, so the file becomes empty.
                    // The next read of its first line gets null, and the parse error is caught,
                    // leaving Config unchanged.
                    fout.write("");

                    fout.close();

                    // The notification is removed and the activity finished only after the file
                    // has been written; a write error keeps the screen open.
                    closenotification();

                    finish();

                }catch (Exception e){

                    Log.e("Ficheros", "Error al leer fichero desde memoria interna");
                    Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected void onCancelled() {}

    }

    /**
     * Reports to the server that the system cancelled the trip, sending trip and vehicle ids. It
     * returns true on an exception as well as on "OK"; its callbacks do nothing with the result.
     */
    private class CanceladoSistemaND extends AsyncTask<Integer, Double, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... parametros) {

            int id_viaje = parametros[0];
            int id_vehiculo = parametros[1];

            try {

                Config config = (Config) getApplicationContext();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/recoger_pasajero/canceladosistemand.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout",40000);
                httpPut.getParams().setParameter("http.connection.timeout",40000);

                JSONObject dato = new JSONObject();

                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", id_viaje);
                dato.put("IdVehiculo", id_vehiculo);

                StringEntity se = new StringEntity(dato.toString());
                httpPut.setEntity(se);

                HttpResponse resp = httpclient.execute(httpPut);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if(respJSON.has("OK")){

                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return true;

            }

        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean result) {}

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Double... values) {}

    }

    /**
     * Sends the prepared status JSON to the status endpoint. On "OK", onPostExecute cancels the
     * pending upload and flips the local state with cambiarestado. Exceptions in that step show an
     * error and restart location updates. runEst is cleared at the end in every case.
     */
    private class CambiarEstado extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... parametros) {

            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/mi_estado/confirmar.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout",40000);
                httpPut.getParams().setParameter("http.connection.timeout",40000);

                StringEntity se = new StringEntity(parametros[0].toString());
                httpPut.setEntity(se);

                HttpResponse response = httpclient.execute(httpPut);
                String respStr = EntityUtils.toString(response.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if(respJSON.has("OK")){

                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return false;

            }

        }

        @Override
        protected void onPreExecute() {

            procesar= ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    true
            );

        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            if (result) {

                try {

                    if(actualiza!=null){
                        actualiza.cancel(true);
                    }

                    cambiarestado();

                    Toast.makeText(Navegando.this, getString(R.string.change_status), Toast.LENGTH_LONG).show();

                }catch(Exception e){

                    pedirPosiciones();

                    Log.e("JSONError", "Error en postExecute", e);

                    Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

            }

            runEst=false;

        }

    }


    /**
     * Passes the open trip to the next nearby vehicle. It finds this vehicle in the id list,
     * reports the delegation to the server, sends a "NuevoViaje" push to the next vehicle and, if
     * the passenger has a token, a "ViajeDelegado" push to the passenger. It returns true on both
     * the normal and the exception path, so onPostExecute always clears the offer.
     */
    private class DelegarViaje extends AsyncTask<String, Void, Boolean> {

        boolean fintiempo=false;

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                cancelar = false;

                fintiempo=false;

                String id_viaje=params[0];

                idViajeIni=id_viaje;

                String id_vehiculo=params[1];

                idVehiculoIni=id_vehiculo;

                String cercanos=params[2];
                String gcm_cercanos=params[3];
                String gcm_pasajero=params[4];
                String obsViaje=params[5];

                // The push server key, sent in the Authorization header of both push requests.
                String GCM_KEY=getString(R.string.GCM_KEY);

                // Splitting an empty string gives one empty element; a null list throws here, and
                // the catch returns true.
                String[] tokensCercanos=gcm_cercanos.split(",");
                String[] idsCercanos=cercanos.split(",");

                String idVehiculo=null;
                String tokenVehiculo=null;

                String cercanosFaltantes="";
                String gcmFaltantes="";

                boolean centinela=false;

                int contador=0;

                // Find this vehicle in the list; the next one receives the trip, the rest are kept as pending
                while(centinela==false && contador<idsCercanos.length){

                    if(idsCercanos[contador].equals(id_vehiculo)){

                        // For example, ids "7,12,30,41" with tokens "tA,tB,tC,tD" and this vehicle
                        // "12" match at index 1, so vehicle "30" with token "tC" gets the trip. If
                        // this vehicle is last or not in the list, both stay null.
                        if((contador+1)<tokensCercanos.length){

                            tokenVehiculo=tokensCercanos[contador+1];
                            idVehiculo=idsCercanos[contador+1];
                            centinela=true;

                            // Everything after the chosen vehicle becomes the pending list; in the
                            // example above that is "41" and "tD". The two arrays are expected to
                            // have the same length.
                            if((contador+2)<tokensCercanos.length){
                                for(int j=contador+2;j<idsCercanos.length;j++){
                                    if(j==contador+2){
                                        gcmFaltantes=tokensCercanos[j];
                                        cercanosFaltantes=idsCercanos[j];
                                    }else{
                                        gcmFaltantes=gcmFaltantes+","+tokensCercanos[j];
                                        cercanosFaltantes=cercanosFaltantes+","+idsCercanos[j];
                                    }
                                }
                            }

                            // The break leaves the loop after the first match, so an id listed
                            // twice is only used once.
                            break;

                        }
                    }

                    contador++;
                }

                Config config = (Config) getApplicationContext();

                URL url=new URL(config.getURL()+"/conductor/recoger_pasajero/delegar_viaje.php");

                // The server call uses HttpURLConnection, while the push calls below use
                // HttpClient.
                HttpURLConnection VConnect = (HttpURLConnection)url.openConnection();
                VConnect.setConnectTimeout(10000);
                VConnect.setReadTimeout(10000);
                VConnect.setRequestProperty("Content-Type", "application/json");
                VConnect.setRequestMethod("POST");
                VConnect.setDoInput(true);
                VConnect.setDoOutput(true);
                VConnect.connect();

                JSONObject jsonParam = new JSONObject();

                jsonParam.put("Clave", "CLAVE_PLACEHOLDER");
                jsonParam.put("IdViaje",id_viaje);
                jsonParam.put("IdVehiculo",id_vehiculo);
                jsonParam.put("IdCercanos",cercanos);
                jsonParam.put("IdVehiculoCerca",idVehiculo);

                DataOutputStream os = new DataOutputStream(VConnect.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();


                // The reply is read in full but not parsed. An HTTP error status makes
                // getInputStream throw, and the method then returns true without sending any push.
                InputStream in = new BufferedInputStream(VConnect.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {

                    result.append(line + "\n");

                }

                // These keys must match what intentReceiver reads for "NuevoViaje". The full
                // original lists are sent, so the receiving vehicle finds itself in them and can
                // pass the trip on again.
                JSONObject dato = new JSONObject();

                dato.put("IdViaje", id_viaje);
                dato.put("IdCercanos", cercanos);
                dato.put("IdGCMCercanos", gcm_cercanos);
                dato.put("IdGCMPasajero", gcm_pasajero);
                dato.put("Observaciones", obsViaje);

                JSONObject data = new JSONObject();
                data.put("titulo", "NuevoViaje");
                data.put("mensaje", dato);

                JSONObject mensaje_json = new JSONObject();
                mensaje_json.put("time_to_live", TIME_TO_LIVE);
                // When no next vehicle was found, tokenVehiculo is null, and org.json's put with
                // null leaves "to" out of the message.
                mensaje_json.put("to", tokenVehiculo);
                mensaje_json.put("data", data);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://fcm.googleapis.com/fcm/send");
                httppost.setHeader("content-type", "application/json");
                httppost.setHeader("Authorization", "key="+GCM_KEY);
                httppost.getParams().setParameter("http.socket.timeout",40000);
                httppost.getParams().setParameter("http.connection.timeout",40000);
                StringEntity se = new StringEntity(mensaje_json.toString());
                httppost.setEntity(se);

                httpclient.execute(httppost);

                // A null passenger token throws here, and the catch still returns true.
                if(!gcm_pasajero.equals("")){

                    JSONObject dato2 = new JSONObject();
                    dato2.put("IdVehiculo", idVehiculo);
                    dato2.put("IdCercanos", cercanos);
                    dato2.put("IdGCMCercanos", gcm_cercanos);
                    dato2.put("IdCercanos_faltantes", cercanosFaltantes);
                    dato2.put("IdGCMCercanos_faltantes", gcmFaltantes);
                    dato2.put("IdGCMPasajero", gcm_pasajero);
                    dato2.put("IdViaje", id_viaje);

                    JSONObject data2 = new JSONObject();
                    data2.put("titulo", "ViajeDelegado");
                    data2.put("mensaje", dato2);

                    JSONObject mensaje_json2 = new JSONObject();
                    mensaje_json2.put("time_to_live", TIME_TO_LIVE);
                    mensaje_json2.put("to", gcm_pasajero);
                    mensaje_json2.put("data", data2);

                    HttpClient httpclient2 = new DefaultHttpClient();
                    HttpPost httppost2 = new HttpPost("https://fcm.googleapis.com/fcm/send");
                    httppost2.setHeader("content-type", "application/json");
                    httppost2.setHeader("Authorization", "key="+GCM_KEY);
                    httppost2.getParams().setParameter("http.socket.timeout",40000);
                    httppost2.getParams().setParameter("http.connection.timeout",40000);
                    StringEntity se2 = new StringEntity(mensaje_json2.toString());
                    httppost2.setEntity(se2);

                    httpclient2.execute(httppost2);

                }

                return true;

            }catch (Exception e) {

                fintiempo=true;
                Log.e("ServicioRest", "Error!", e);
                return true;

            }

        }

        @Override
        protected void onPreExecute() {

            procesar= ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    true
            );

        }

        /**
         * Closes the offer whatever the delegation result: idViaje goes back to 0 so new offers
         * are accepted, and the dialog, sound and vibration stop.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            idViaje=0;

            if(dialogoViaje!=null){
                dialogoViaje.cancel();
            }

            if(viaje!=null){

                viaje.stop();

            }

            if(vibrator!=null){
                vibrator.cancel();
            }


        }

        @Override
        protected void onProgressUpdate(Void... values) {}


    }

    /**
     * Uploads one position with driver, vehicle, coordinates and availability. A position of
     * exactly (0,0) is skipped. The reply is not read and the result is not used.
     */
    private class ActualizaCoordenadas extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(String... parametros) {

            int id_conductor = Integer.valueOf(parametros[0]);
            int id_vehiculo = Integer.valueOf(parametros[1]);
            double latitud = Double.valueOf(parametros[2]);
            double longitud = Double.valueOf(parametros[3]);
            String estado = parametros[4];

            if (latitud == 0 && longitud == 0) {
                return true;
            }

            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/navegando/ap.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout",40000);
                httpPut.getParams().setParameter("http.connection.timeout",40000);

                JSONObject dato = new JSONObject();

                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdConductor", id_conductor);
                dato.put("IdVehiculo", id_vehiculo);
                dato.put("Latitud", latitud);
                dato.put("Longitud", longitud);
                dato.put("NoDisponible", estado);

                StringEntity se = new StringEntity(dato.toString());
                httpPut.setEntity(se);

                HttpResponse response = httpclient.execute(httpPut);

                return false;

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return false;

            }

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(JSONObject... values) {}

        @Override
        protected void onPostExecute(Boolean result) {}

    }


    /**
     * Starts a trip at a given position. If "PosActual" is present, it reverse-geocodes the origin
     * and adds the URL-encoded address line and locality; a null address or a failed encode ends
     * with false. The JSON is then posted, and a reply with "OK" is published to jsonReserva.
     */
    private class IngresarV extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected void onPreExecute() {

            procesar= ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    true
            );

        }

        @Override
        protected Boolean doInBackground(final String... params) {

            JSONObject object = null;

            try {

                object = new JSONObject(params[0]);

            } catch (JSONException e) {

                Log.e("JSONObjectWebService", "Error!", e);

                return false;

            }

            if(object.has("PosActual")==true) {

                try {

                    MyGeocoder geo = new MyGeocoder(Navegando.this);
                    android.location.Address direccion = geo.ObtenerDireccion(object.getDouble("LatitudOrigen"),object.getDouble("LongitudOrigen"));

                    if (direccion == null){

                        return false;

                    }else{

                        // URL-encoding as ISO-8859-1 turns a space into "+" and "ñ" into "%F1". A
                        // null locality throws, and the catch returns false.
                        object.put("DirOrigen", URLEncoder.encode(direccion.getAddressLine(0), "ISO-8859-1"));
                        object.put("Localidad", URLEncoder.encode(direccion.getLocality(), "ISO-8859-1"));
                        // The marker is removed so it is not sent to the server.
                        object.remove("PosActual");

                    }

                } catch (Exception e) {

                    Log.e("JSONObjectWebService", "Error!", e);

                    return false;
                }

            }

            try {

                Config config =(Config)getApplicationContext();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(config.getURL()+"/conductor/ingresar_viaje/ingresar.php");
                post.setHeader("content-type", "application/json");
                post.getParams().setParameter("http.socket.timeout",40000);
                post.getParams().setParameter("http.connection.timeout",40000);
                post.setEntity(new StringEntity(object.toString()));
                HttpResponse resp = httpClient.execute(post);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if(respJSON.has("OK")){

                    publishProgress(respJSON);
                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);

                return false;

            }

        }

        @Override
        protected void onProgressUpdate(JSONObject... valores) {

            jsonReserva=valores[0];

        }

        /**
         * On success, opens LlevarPasajero with the new trip id, the origin kept in fields and an
         * empty destination at (0,0), shows the server's "OK" text and finishes. Any failure shows
         * an error and starts location updates again, since the start button stopped them.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            if(result && jsonReserva != null) {

                try {

                    Intent i = new Intent(Navegando.this, LlevarPasajero.class);

                    Bundle b = new Bundle();
                    b.putInt("IdViaje", jsonReserva.getInt("id"));
                    b.putDouble("Tarifa", tarifa);
                    b.putInt("Distancia", distancia);
                    b.putDouble("LatitudOrigen", LatitudOrigen);
                    b.putDouble("LongitudOrigen", LongitudOrigen);
                    b.putString("DirOrigen", jsonReserva.getString("dirOrigen"));
                    b.putString("DirDestino", "");
                    b.putDouble("LatitudDestino", 0);
                    b.putDouble("LongitudDestino", 0);

                    i.putExtras(b);
                    startActivity(i);

                    Toast.makeText(Navegando.this, jsonReserva.getString("OK"), Toast.LENGTH_LONG).show();

                    finish();

                } catch (Exception e) {

                    Log.e("JSONError", "Error en postExecute", e);
                    Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    pedirPosiciones();

                }

            } else {

                Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                pedirPosiciones();

            }

        }

    }


    /**
     * Loads the heat-map events for the vehicle's locality. It reverse-geocodes the last fix (an
     * empty locality if that fails), posts it, and returns false for a reply object with "error";
     * otherwise it parses the reply as an array and publishes it to json_eventos.
     */
    private class MapaTermico extends AsyncTask<String, JSONArray, Boolean> {

        private MapaTermico() {

        }

        @Override
        protected void onPreExecute() {

            // The fourth argument is the indeterminate flag; here it is false, unlike the other
            // tasks.
            procesar= ProgressDialog.show(
                    Navegando.this,
                    getString(R.string.procesando),
                    getString(R.string.espere),
                    false
            );

        }

        @Override
        protected Boolean doInBackground(final String... params) {

            try {

                // Uses the context field set in inicializaUI.
                Config config = (Config) context.getApplicationContext();
                URL url = new URL(config.getURL() + "/usuario/mapa_termico/listado_eventos.php");

                HttpURLConnection VConnect = (HttpURLConnection) url.openConnection();
                VConnect.setConnectTimeout(40000);
                VConnect.setReadTimeout(40000);
                VConnect.setRequestProperty("Content-Type", "application/json");
                VConnect.setRequestMethod("POST");
                VConnect.setDoInput(true);
                VConnect.setDoOutput(true);
                VConnect.connect();


                String Localidad="";

                MyGeocoder geo = new MyGeocoder(Navegando.this);
                android.location.Address direccion = geo.ObtenerDireccion(LatitudVehiculo, LongitudVehiculo);

                if (direccion != null) {

                    Localidad=direccion.getLocality();

                }


                JSONObject jsonParam = new JSONObject();

                jsonParam.put("Clave", "CLAVE_PLACEHOLDER");
                jsonParam.put("Localidad",Localidad);

                DataOutputStream os = new DataOutputStream(VConnect.getOutputStream());

                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                InputStream in = new BufferedInputStream(VConnect.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }


                JSONObject respJSON = null;

                // An error reply is a JSON object; the event list is a JSON array
                try{

                    respJSON = new JSONObject(result.toString());

                    if (respJSON.has("error")) {

                        return false;

                    }


                }catch(JSONException e){

                    Log.e(TAG, e.toString());

                }



                // A reply object without "error" fails to parse as an array here, and the outer
                // catch returns false.
                JSONArray respuestaJSON = new JSONArray(result.toString());

                publishProgress(respuestaJSON);

                return true;

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return false;

            }

        }

        @Override
        protected void onProgressUpdate(JSONArray... valores) {

            json_eventos = valores[0];

        }

        /**
         * A non-empty list is drawn. An empty list or a failure turns the heat map off with
         * cambiarcheck(false), so later fixes stop asking for it, and a toast explains why.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            if (result == true) {

                if(json_eventos.length()!=0){

                    showinmap(true);

                }else{

                    cambiarcheck(false);
                    Toast.makeText(context, context.getString(R.string.mapatermico_localidad), Toast.LENGTH_LONG).show();

                }


            } else {

                cambiarcheck(false);

                Toast.makeText(context, context.getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Flips availability and updates the status image and the start-trip button. Busy disables the
     * button and available enables it; the button is visible in both states.
     */
    public void cambiarestado(){

        noDisponible=!noDisponible;

        if(noDisponible==true){
            btnEstado.setImageResource(R.drawable.boton_ocupado);
            btnIngresarViaje.setEnabled(false);
            btnIngresarViaje.setVisibility(Button.VISIBLE);
        }else{
            btnEstado.setImageResource(R.drawable.boton_libre);
            btnIngresarViaje.setEnabled(true);
            btnIngresarViaje.setVisibility(Button.VISIBLE);
        }

    }

    /**
     * Sets the heat-map check, saves it under "menu"/"checkbox" with apply, which writes in the
     * background, and updates showmapatermico. item must already be set by onCreateOptionsMenu.
     */
    public void cambiarcheck(boolean ed){

        item.setChecked(ed);

        SharedPreferences settings = getSharedPreferences("menu",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("checkbox", ed);
        editor.apply();

        showmapatermico=ed;

    }

    /**
     * Loads the events when the heat map is on, otherwise removes what is drawn.
     */
    public void findevents(){

        if(showmapatermico==true){
            new MapaTermico().execute();
        }else{
            showinmap(false);
        }

    }

    /**
     * With show true, draws each event in json_eventos as a 100 m circle and a marker, both
     * colored by "cant_personas": up to 200 green, 201 to 299 yellow, 300 or more red. For example
     * 200 is green, 250 yellow and 300 red. The camera then fits the vehicle and all events with
     * 100 px padding. With show false, removes the circles and markers stored at keys 0 to size-1.
     */
    public void showinmap(boolean show){

        if(show==true){

            LatLngBounds bounds = null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(posicionVehiculo.getPosition());
            // inmap becomes true only once an event is drawn; if none are drawn, the camera stays
            // put and the next fix asks for the heat map again.
            inmap=false;

            for(int i=0; i<json_eventos.length(); i++) {

                try {

                    JSONObject objeto = json_eventos.getJSONObject(i);

                    int color_trn= getResources().getColor(R.color.green);
                    int color_circulo=getResources().getColor(R.color.green_trans);
                    float marker=BitmapDescriptorFactory.HUE_GREEN;


                    if(objeto.getInt("cant_personas")>200 && objeto.getInt("cant_personas")<300){
                        marker=BitmapDescriptorFactory.HUE_YELLOW;
                        color_trn=getResources().getColor(R.color.yellow);
                        color_circulo=getResources().getColor(R.color.yellow_trans);
                    }

                    if(objeto.getInt("cant_personas")>=300){
                        marker=BitmapDescriptorFactory.HUE_RED;
                        color_trn=getResources().getColor(R.color.red);
                        color_circulo=getResources().getColor(R.color.red_trans);
                    }

                    LatLng punto = new LatLng(objeto.getDouble("latitud"), objeto.getDouble("longitud"));
                    Circle circulo=mapa.addCircle(new CircleOptions().center(punto).radius(100)
                            .strokeColor(color_trn).fillColor(color_circulo).strokeWidth(5));
                    // The description is URL-decoded as ISO-8859-1 the same way as pushed
                    // messages.
                    Marker mar=mapa.addMarker(new MarkerOptions().position(punto).title(getString(R.string.mapatermico_marker))
                            .snippet(URLDecoder.decode(objeto.getString("descripcion"), "ISO-8859-1"))
                            .icon(BitmapDescriptorFactory.defaultMarker(marker)));

                    circulos.put(i, circulo);
                    marcadores.put(i, mar);
                    // Each event point widens the bounds, so the camera shows the vehicle and
                    // every event.
                    builder.include(mar.getPosition());
                    inmap=true;

                } catch (Exception e) {

                    Log.e(TAG, e.toString());


                }

            }

            if(inmap){
                bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                mapa.animateCamera(cu);
            }

        }else{

            for(int i=0; i<circulos.size(); i++){
                circulos.get(i).remove();
                marcadores.get(i).remove();
            }

            inmap=false;

        }

    }

    /**
     * Sends the panic alert with the vehicle id. When the reply contains "OK", the phone vibrates
     * to confirm; there is no progress dialog or feedback on failure.
     */
    private class Panico extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer ... params) {

            try {

                int idVehiculo=params[0];

                HttpClient httpClient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL()+"/conductor/navegando/panico.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout",40000);
                httpPut.getParams().setParameter("http.connection.timeout",40000);

                JSONObject dato=new JSONObject();

                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdVehiculo", idVehiculo);

                StringEntity se = new StringEntity(dato.toString());
                httpPut.setEntity(se);

                HttpResponse resp = httpClient.execute(httpPut);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                if(respJSON.has("OK")){

                    return true;

                }else{

                    return false;

                }

            } catch (Exception e) {

                Log.e("ServicioRest", "Error!", e);
                return false;

            }

        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(result){
                vibrator.vibrate(1000);
                vibrator.vibrate(1000);
            }

        }
    }

    /**
     * Counts down 15 seconds in the background, publishing 15, 14 and so on down to 1, one per
     * second. On odd values (15, 13 … 1, eight times in all) it vibrates and plays the offer
     * sound. When the count ends it delegates the trip with the current offer fields. It updates
     * contenidoDialogo, so that view must exist.
     */
    private class Tiempo extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                int contador=15;

                while(contador>0) {

                    publishProgress(contador);
                    Thread.sleep(1000);
                    contador--;

                }

                return true;

            }catch (InterruptedException e) {

                Log.e("Contador!", "Error!", e);
                return true;

            }

        }

        @Override
        protected void onProgressUpdate(Integer... valores) {

            TextView textoSegundos = (TextView)contenidoDialogo.findViewById(R.id.textSegundos);
            textoSegundos.setText(String.valueOf(valores[0]));


            if((valores[0] %2)==1){

                if(vibrator!=null){

                    vibrator.vibrate(1000);

                }

                if(viaje!=null){

                    viaje.start();

                }

            }

        }

        @Override
        protected void onPreExecute() {



        }

        @Override
        protected void onPostExecute(Boolean result) {


            if(result){

                new DelegarViaje().execute(String.valueOf(idViaje), String.valueOf(idVehiculo), idCercanos, idGcmCercanos, idGcmPasajero, observaciones);

            }


        }

        @Override
        protected void onCancelled() {}

    }


    /**
     * Sends a "VerificarDisp" push carrying GCMOrigen to the GCMDestino token. The reply is read
     * and dropped. JSON and I/O errors go to the caller, and since it does network I/O it must not
     * run on the main thread.
     */
    private void verificar_disponibilidad(String GCMOrigen, String GCMDestino) throws JSONException, IOException {

        JSONObject dato = new JSONObject();
        dato.put("GCMOrigen", GCMOrigen);

        JSONObject data = new JSONObject();
        data.put("titulo", "VerificarDisp");
        data.put("mensaje", dato);

        JSONObject mensaje_json = new JSONObject();
        mensaje_json.put("time_to_live", TIME_TO_LIVE);
        mensaje_json.put("to", GCMDestino);
        mensaje_json.put("data", data);

        String GCM_KEY=getString(R.string.GCM_KEY);

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://fcm.googleapis.com/fcm/send");
        httppost.setHeader("content-type", "application/json");
        httppost.setHeader("Authorization", "key="+GCM_KEY);
        httppost.getParams().setParameter("http.socket.timeout",40000);
        httppost.getParams().setParameter("http.connection.timeout",40000);
        StringEntity se = new StringEntity(mensaje_json.toString());
        httppost.setEntity(se);

        HttpResponse response = httpclient .execute(httppost);
        String json_string = EntityUtils.toString(response.getEntity());


    }

    /**
     * Handles the "GCM" broadcasts registered in onResume and acts on the "titulo" extra. Every
     * case needs mobile or Wi-Fi to report connected; otherwise the broadcast is ignored. The
     * extras must not be null, because isEmpty is called on them straight away.
     */
    private BroadcastReceiver intentReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            if (!extras.isEmpty()) {

                final String notTitulo = extras.getString("titulo");

                if (conectadoRedMovil() == true || conectadoWifi() == true) {

                    if (notTitulo.equals("NuevoMensaje")) {

                        String notMensaje = extras.getString("mensaje");
                        // Double quotes are replaced with spaces before the text is URL-decoded
                        // and shown.
                        notMensaje = notMensaje.replace('"', ' ');
                        if (vibrator != null) {
                            vibrator.vibrate(1000);
                        }
                        if (mensaje != null) {
                            mensaje.start();
                        }
                        NotiMensajeDisponible(notMensaje).show();
                    }

                    if (notTitulo.equals("NuevoViaje")) {
                        // Only one offer at a time: while idViaje is not 0, a new "NuevoViaje" is
                        // ignored.
                        if (idViaje == 0) {

                            String mensaje = extras.getString("mensaje");

                            try {

                                JSONObject pedido = new JSONObject(mensaje);

                                // These keys are the ones DelegarViaje writes, so delegated offers
                                // and offers from the server are handled the same way. A parse
                                // error returns before the dialog is built.
                                idViaje = pedido.getInt("IdViaje");
                                observaciones = pedido.getString("Observaciones");
                                idCercanos = pedido.getString("IdCercanos");
                                idGcmCercanos = pedido.getString("IdGCMCercanos");
                                idGcmPasajero = pedido.getString("IdGCMPasajero");

                                // Id 0 keeps this notification apart from the ongoing one with
                                // NOTIFICATION_ID 1; auto-cancel removes it when it is tapped.
                                int mNotificationId = 0;
                                NotificationManager mNotifyMgr =
                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                Context applicationContext = getApplicationContext();

                                Notification n = new NotificationCompat.Builder(applicationContext)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle("NUEVO VIAJE")
                                        .setContentText("Presione para atenderlo")
                                        .setAutoCancel(true)

                                        .build();

                                mNotifyMgr.notify(mNotificationId, n);


                            } catch (Exception e) {

                                Log.e("Navegando", "catch 1");

                                return;
                            }

                            // Building the dialog also starts its countdown, so it is shown at
                            // once. The return skips the checks below.
                            dialogoViaje = crearDialogoViajeDisponible();
                            dialogoViaje.show();

                            return;
                        }
                    }

                    if (notTitulo.equals("ViajeCanceladoPasajero")) {
                        // A cancellation counts only while an offer is open. Cancelling the
                        // countdown stops the automatic delegation.
                        if (idViaje != 0) {
                            idViaje = 0;
                            if (timerDelegar != null) {
                                timerDelegar.cancel();
                            }
                            if (dialogoViaje != null) {
                                dialogoViaje.cancel();
                            }
                            if (viaje != null) {
                                viaje.stop();
                            }
                            if (vibrator != null) {
                                vibrator.cancel();
                            }

                            Toast.makeText(Navegando.this, getString(R.string.cancel_pasajero), Toast.LENGTH_LONG).show();

                        }
                    }

                    if (notTitulo.equals("CambiarEstado")) {

                        if(runEst==true){

                            Toast.makeText(Navegando.this, getString(R.string.cambioestado_run), Toast.LENGTH_LONG).show();

                        }else {

                            // The desired state comes from a boolean extra; getBoolean gives false
                            // if it is missing or not a boolean. On success, cambiarestado inverts
                            // it again.
                            noDisponible = extras.getBoolean("mensaje");

                            JSONObject jsonCambioEstado = new JSONObject();

                            try {

                                jsonCambioEstado.put("Clave", "CLAVE_PLACEHOLDER");
                                jsonCambioEstado.put("IdVehiculo", idVehiculo);
                                jsonCambioEstado.put("Estado", noDisponible);

                                if (procesar != null) {
                                    procesar.dismiss();
                                }

                                new CambiarEstado().execute(jsonCambioEstado);
                        runEst=true;

                            } catch (JSONException e) {

                                Log.e("CambioEstado", "Error!", e);

                                Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                            }
                        }
                    }

                    if (notTitulo.equals(REGISTRATION_COMPLETE)) {

                        if (procesar != null) {
                            procesar.dismiss();
                        }

                        // Token registration is finished; if the token was not sent to the server,
                        // the screen shows an error and closes.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean sentToken = sharedPreferences.getBoolean(SENT_TOKEN_TO_SERVER, false);

                        if (!sentToken) {

                            Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }

                    Log.e("Navegando", "fin");

                }

            }else{

                Log.e("Navegando", "extraempty");

            }

        }
    };

}
