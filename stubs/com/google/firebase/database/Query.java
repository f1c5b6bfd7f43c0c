// Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): orderByChild + equalTo pick
// the children whose child value equals the given one; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Query {
    private final DatabaseReference ref;
    private final String orderBy;
    private final String equalTo;

    Query(DatabaseReference ref, String orderBy, String equalTo) {
        this.ref = ref;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    DatabaseReference ref() {
        return ref;
    }

    public Query orderByChild(String path) {
        return new Query(ref(), path, null);
    }

    public Query equalTo(String value) {
        return new Query(ref(), orderBy, value);
    }

    /** Reads the current value once and hands it to the listener on the main thread, as the client does. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value = ref().read();
        if (orderBy != null && value instanceof Map) {
            Map<String, Object> matches = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : DatabaseReference.cast(value).entrySet()) {
                Object child = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(orderBy) : null;
                if (child != null && Objects.equals(String.valueOf(child), equalTo)) {
                    matches.put(entry.getKey(), entry.getValue());
                }
            }
            value = matches.isEmpty() ? null : matches;
        }
        DataSnapshot snapshot = new DataSnapshot(ref(), value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
