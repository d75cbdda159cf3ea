/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt): anonymous sign-in makes a user with
 * a fresh id and tells the auth-state listeners, which are also told the state when they are added.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signInAnonymously() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString());
        for (AuthStateListener listener : new ArrayList<>(listeners)) listener.onAuthStateChanged(this);
    }
}
