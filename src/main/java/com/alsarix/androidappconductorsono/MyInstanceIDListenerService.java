/*
 * Reacts to a refreshed Firebase instance ID token by posting it, with the vehicle id from Config,
 * to the backend's registro_GCM.php. sendRegistrationToServer writes a JSON body over
 * HttpURLConnection. It reports true only when the reply is a JSON object holding an "OK" key, and
 * onTokenRefresh does not use that result.
 */
package com.alsarix.androidappconductorsono;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }


    public boolean sendRegistrationToServer(String token) {

        Config appState = ((Config) getApplicationContext());
        try {
            URL url = new URL((appState.getURL() + "/gcm/registro_GCM.php"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Timeouts, header and method must be set before connect(), because HttpURLConnection
            // rejects request changes once it is connected.
            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            JSONObject registro = new JSONObject();
            registro.put("Clave", "CLAVE_PLACEHOLDER");
            registro.put("IdGCM", token);
            registro.put("Id", appState.getIdVehiculo());
            registro.put("Tipo", "Vehiculo");

            // The body is written after connect(), and closing the stream completes the request
            // before the reply is read.
            DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
            printout.writeBytes(registro.toString());
            printout.flush();
            printout.close();

            // getInputStream throws for HTTP error statuses, and the catch turns that into false.
            InputStream urlStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are rejoined with '\n' only to rebuild the text for the JSON parser.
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
