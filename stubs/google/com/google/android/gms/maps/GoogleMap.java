// Stand-in for Google Maps' GoogleMap: draws nothing, keeps the markers, circles, polylines and camera
// updates it is given so that they can be looked at.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Circle> circles = new ArrayList<Circle>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
    private final UiSettings uiSettings = new UiSettings();
    public boolean myLocationEnabled;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Padding is ignored here, whereas the real map offsets its controls and camera by it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * The update is only recorded, whereas the real map moves its camera.
     */
    public void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }
}
