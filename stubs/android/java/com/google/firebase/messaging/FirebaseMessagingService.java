// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the service base class the host delivers messages and new tokens to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host delivers by a start command, as the library's host does:
 * <ul>
 * <li>action {@link #ACTION_MESSAGING_EVENT}: the extras are the message
 *     ({@link RemoteMessage#RemoteMessage(android.os.Bundle)}), handed to onMessageReceived;</li>
 * <li>action {@link #ACTION_NEW_TOKEN} with extra {@link #EXTRA_TOKEN}: handed to onNewToken
 *     (sent by {@link FirebaseMessaging} when it makes a token).</li>
 * </ul>
 * E.g. {@code context.startService(new Intent(ACTION_MESSAGING_EVENT).setClass(context,
 * TheService.class).putExtra("id", "1"))}. As in the library, both callbacks run on a background
 * thread, one delivery at a time, and the service stops itself when its deliveries are done.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Called for each message delivered to this service. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when a new token is made for this app install. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            if (intent != null) {
                if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
                } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                }
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
