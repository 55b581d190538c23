// Stand-in for Google Maps' Circle: kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    public final LatLng center;
    public final double radius;
    public final int strokeColor, fillColor;

    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public void remove() {
        map.remove(this);
    }
}
