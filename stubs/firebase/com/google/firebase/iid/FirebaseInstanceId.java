// Stand-in for Firebase Cloud Messaging's push token (com.google.firebase.iid) for running under
// Robolectric, with only the members the app calls.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out this install's push token. No Context is passed, so the token is made once (a random
 * UUID) when first asked for and kept in memory for the life of the process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
