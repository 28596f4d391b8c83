// Stand-in for Firebase core (com.google.firebase): the default app, holding the application context.
package com.google.firebase;

import android.content.Context;

/**
 * Set up once per process by {@link com.google.firebase.provider.FirebaseInitProvider} (declared
 * in the manifest), before the Application's onCreate, as the library does. Robolectric does not
 * create manifest providers, so a Robolectric test calls
 * {@code FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())} first, as it would with
 * the library; a later call with another application (the next test's) takes its place.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
