// Stand-in for Google Play services' AutocompletePrediction (text without styling).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String fullText;

    AutocompletePrediction(String placeId, String primaryText, String fullText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        return primaryText;
    }

    /**
     * The style is ignored here, whereas Play services applies it to the matched parts of the
     * text.
     */
    public CharSequence getFullText(CharacterStyle style) {
        return fullText;
    }
}
