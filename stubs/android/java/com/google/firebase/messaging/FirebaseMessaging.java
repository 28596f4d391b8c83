// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a token kept per app install, handed out and delivered to the app's messaging service.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

/**
 * The token is a random UUID stored in this app's preferences, so it stays the same until it is
 * deleted. A newly made token is delivered, as the host does, by a start command with action
 * {@link FirebaseMessagingService#ACTION_NEW_TOKEN} to the app's service that handles
 * {@link FirebaseMessagingService#ACTION_MESSAGING_EVENT}, which calls its onNewToken.
 */
public class FirebaseMessaging {

    static final String PREFERENCES = "com.google.firebase.messaging";
    static final String KEY_TOKEN = "token";
    private static final String KEY_AUTO_INIT = "auto_init";

    private static FirebaseMessaging instance;

    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseMessaging(context);
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = makeNewToken();
        }
        return Tasks.forResult(token);
    }

    /** The next token is a new one; with auto-init on, as in the library, it is made at once. */
    public synchronized Task<Void> deleteToken() {
        prefs.edit().remove(KEY_TOKEN).apply();
        if (isAutoInitEnabled()) {
            makeNewToken();
        }
        return Tasks.forResult(null);
    }

    public boolean isAutoInitEnabled() {
        return prefs.getBoolean(KEY_AUTO_INIT, true);
    }

    public void setAutoInitEnabled(boolean enable) {
        prefs.edit().putBoolean(KEY_AUTO_INIT, enable).apply();
    }

    private String makeNewToken() {
        String token = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_TOKEN, token).apply();
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (!services.isEmpty()) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(context, services.get(0).serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
        return token;
    }
}
