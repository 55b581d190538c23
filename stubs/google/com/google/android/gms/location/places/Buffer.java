// Stand-in for Google Play services' data buffers: a status and a list of results.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class Buffer<T> implements Iterable<T> {
    private final Status status;
    private final List<T> items;

    Buffer(Status status, List<T> items) {
        this.status = status;
        this.items = items;
    }

    public Status getStatus() {
        return status;
    }

    public T get(int i) {
        return items.get(i);
    }

    public int getCount() {
        return items.size();
    }

    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void release() {
    }
}
