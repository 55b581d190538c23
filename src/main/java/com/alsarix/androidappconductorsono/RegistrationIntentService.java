/*
 * Re-registers the device for push messages on the IntentService worker thread. It deletes the
 * current Firebase instance ID so that a new token is issued, then posts that token with the
 * vehicle id from Config to registro_GCM.php. It stores whether the server answered with "OK" in
 * the default preferences under Navegando.SENT_TOKEN_TO_SERVER. Last, it broadcasts the "GCM"
 * action with titulo REGISTRATION_COMPLETE to receivers holding C2D_MESSAGE. The broadcast goes
 * out whether or not the token was accepted, so the stored flag, not the broadcast, tells the
 * outcome.
 */
package com.alsarix.androidappconductorsono;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    public static final String PROPERTY_REG_ID = "registration_id";  
    public static final String NAME = "RegistrationIntentService";
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // deleteInstanceId blocks on the network. A failure is only printed, and registration
        // continues with whatever getToken returns.
        try {
            // Drop the current instance ID so that a fresh token is issued.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean sentToken = sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());

        // You should store a boolean that indicates whether the generated token has been
        // sent to your server. If the boolean is false, send the token to your server,
        // otherwise your server should have already received the token.
        sharedPreferences.edit().putBoolean(Navegando.SENT_TOKEN_TO_SERVER, sentToken).apply();

        Intent currentStateService = new Intent();
        currentStateService.setAction("GCM");
        currentStateService.putExtra("titulo", Navegando.REGISTRATION_COMPLETE);
        // The broadcast carries no success flag; it only signals that the attempt finished.
        sendBroadcast(currentStateService, Manifest.permission.C2D_MESSAGE);
    }

    /**
     * Posts the token as JSON (Clave, IdGCM, Id, and Tipo "Vehiculo") with 40-second timeouts.
     * Returns true only for a JSON reply holding an "OK" key, and false on any exception,
     * including HTTP error statuses that make getInputStream throw.
     */
    public boolean sendRegistrationToServer(String token) {

        Config appState = ((Config) getApplicationContext());
        try {
            URL url = new URL((appState.getURL() + "/gcm/registro_GCM.php"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);
            // All settings above must come before connect(). The body is written after it, and the
            // stream is closed before the reply is read.
            connection.connect();

            JSONObject registro = new JSONObject();
            registro.put("Clave", "CLAVE_PLACEHOLDER");
            registro.put("IdGCM", token);
            registro.put("Id", appState.getIdVehiculo());
            registro.put("Tipo", "Vehiculo");

            DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
            printout.writeBytes(registro.toString());
            printout.flush();
            printout.close();

            InputStream urlStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line + "\n");

            JSONObject respJSON = new JSONObject(stringBuilder.toString());
            if (respJSON.has("OK")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error!", ex);
            return false;
        }
    }
}
