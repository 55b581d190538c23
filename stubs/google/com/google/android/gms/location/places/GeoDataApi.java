// Stand-in for Google Play services' GeoDataApi: asks Google's Places web API (place/autocomplete and
// place/details) over plain HTTP, as the app's own geocoding does.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoDataApi {
    private static final String URL_PLACES = "http://maps.googleapis.com/maps/api/place/";

    /**
     * The client, bounds and filter are ignored: only the query is sent to the web service. Play
     * services, by contrast, biases the predictions toward the bounds and applies the filter.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>(new Callable<AutocompletePredictionBuffer>() {
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                try {
                    JSONObject resp = get("autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8"));
                    JSONArray array = resp.optJSONArray("predictions");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject p = array.getJSONObject(i);
                        predictions.add(new AutocompletePrediction(p.getString("place_id"),
                                p.getJSONObject("structured_formatting").getString("main_text"), p.getString("description")));
                    }
                    return new AutocompletePredictionBuffer(status(resp), predictions);
                } catch (Exception e) {
                    return new AutocompletePredictionBuffer(new Status(e.toString()), predictions);
                }
            }
        });
    }

    /**
     * The client is ignored. Ids are fetched one request at a time, and the loop stops at the
     * first failing status but keeps the places found before it.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<PlaceBuffer>(new Callable<PlaceBuffer>() {
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<Place>();
                try {
                    Status status = Status.SUCCESS;
                    for (String id : placeIds) {
                        JSONObject resp = get("details/json?placeid=" + URLEncoder.encode(id, "UTF-8"));
                        status = status(resp);
                        if (!status.isSuccess()) break;
                        JSONObject result = resp.getJSONObject("result");
                        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                        places.add(new Place(result.getString("name"), new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                    }
                    return new PlaceBuffer(status, places);
                } catch (Exception e) {
                    return new PlaceBuffer(new Status(e.toString()), places);
                }
            }
        });
    }

    private static Status status(JSONObject resp) {
        String status = resp.optString("status");
        // ZERO_RESULTS counts as success, so an empty buffer can still report isSuccess.
        return status.equals("OK") || status.equals("ZERO_RESULTS") ? Status.SUCCESS : new Status(status);
    }

    private static JSONObject get(String path) throws Exception {
        InputStream in = new URL(URL_PLACES + path).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
