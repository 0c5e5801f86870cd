/*
 * Stand-in for Firebase's instance-id service (com.google.firebase.iid.FirebaseInstanceId), a
 * sign-in style cloud service that is not rebuilt here. It gives this app instance one random
 * registration token, made on first request and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        // Never null here, unlike Firebase's.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
