// Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The in-memory tree
// never cancels a read, so nothing makes one; the app's listeners name it.
package com.google.firebase.database;

public abstract class DatabaseError {
    public abstract String getMessage();
}
