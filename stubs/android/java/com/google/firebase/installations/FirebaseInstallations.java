// Stand-in for Firebase Installations (com.google.firebase.installations): deleting the installation drops the messaging token tied to it.
package com.google.firebase.installations;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {

    private static FirebaseInstallations instance;

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstallations getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseInstallations(context);
        }
        return instance;
    }

    /** The messaging token (kept by the messaging stand-in) belongs to the installation. */
    public Task<Void> delete() {
        context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
                .edit().remove("token").apply();
        return Tasks.forResult(null);
    }
}
