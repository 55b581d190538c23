// Stand-in for Google Play services' Places: answered by Google's Places web API paths.
package com.google.android.gms.location.places;

public final class Places {
    public static final Object GEO_DATA_API = new Object();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
