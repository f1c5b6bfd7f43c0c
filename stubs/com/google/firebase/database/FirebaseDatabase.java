// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no registry
// reached here serves. A small working replacement with only the members the app calls: one
// in-memory tree of values for the process, read and written through DatabaseReference and Query.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** The root of the tree: each node is a value or a Map of child keys to nodes. */
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, "").child(path);
    }
}
