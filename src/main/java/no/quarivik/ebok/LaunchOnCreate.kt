/*
 * Prepares a ListenService when it is created. It attaches the player and the media session token
 * to the notification manager, takes the service's locks, and registers a network-change listener.
 * It then starts the database updater. Progress is logged to Crashlytics along the way.
 */
package no.quarivik.ebok

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlin.jvm.internal.Ref

internal suspend fun launchOnCreate(service: ListenService, intentFilterRef:Ref.ObjectRef<IntentFilter>) {
  FirebaseCrashlytics.getInstance().log(
    "$service onCreate() now calls setPlayer() on ${service.playerNotificationManager}"
  )
  service.playerNotificationManager?.setPlayer(service.player)
  // The argument is evaluated only when playerNotificationManager is non-null; in that case
  // mediaSession must already be set, or the !! throws.
  service.playerNotificationManager?.setMediaSessionToken(service.mediaSession!!.sessionToken)
  FirebaseCrashlytics.getInstance().log(
    "$service: playerNotificationManager got its player set: ${service.player}"
  )
  service.setLocks()
  // Listen for network changes: default network callback on API 24+, broadcast receiver below that
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    service.networkCallbackListener = NetworkCallbackListener(service)
    (service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
      .registerDefaultNetworkCallback(service.networkCallbackListener!!)
  } else {
    service.networkChangeReceiver = service.InnerNetworkChangeReceiver()
    // Stored in intentFilterRef so the caller can read back the registered filter.
    intentFilterRef.element = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
    service.registerReceiver(service.networkChangeReceiver, intentFilterRef.element)
  }
  // This flag is set after either registration branch, marking that a network listener is now
  // registered.
  service.networkAlerterIsRegistered = true
  service.startDbUpdaterRoutine()
  FirebaseCrashlytics.getInstance().log(
    "$service onCreate/launch exit (so five seconds from now?)"
  )
}
