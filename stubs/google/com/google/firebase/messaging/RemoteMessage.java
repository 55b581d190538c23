// Stand-in for Firebase's RemoteMessage: its data, in the order it was given.
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new LinkedHashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
