package no.quarivik.ebok

import android.os.Binder
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Binder that gives a bound [ListenActivity] access to the [ListenService].
 */
class ListenServiceBinder(listenService: ListenService?) : Binder() {
  /**
   * Outside code can read this but only the binder can clear it.
   */
  var listenService: ListenService? = listenService
    private set

  init {
    FirebaseCrashlytics.getInstance().log("${this.listenService}: constructing $this")
  }

  /**
   * Makes [listenActivity] the companion activity of the service and hands it the service's player.
   */
  fun setPlaylistPlayerActivity(listenActivity: ListenActivity) {
    listenService?.let {
      it.setCompanionActivity(listenActivity)
      // The activity gets the same player object the service holds.
      it.getCompanionActivity()?.setMediaPlayer(it.player)
    }
  }

  /**
   * Tells the service that its activity is gone, asks it to stop itself with its start request id,
   * and then drops the reference to the service.
   */
  fun stopService() {
    FirebaseCrashlytics.getInstance().log(
      "$this.stopService() enter. Will try to stop $listenService"
    )
    listenService?.let {
      // The service learns its activity is gone before it is asked to stop.
      it.onActivityDestroy()
      FirebaseCrashlytics.getInstance().log(
        "$it.stopService(): back from onActivityDestroy(). now calling stopSelfResult(${it.startRequestId}) ..."
      )
      // stopSelfResult stops the service only if startRequestId is its latest start request; a
      // false result leaves it running.
      if (!it.stopSelfResult(it.startRequestId)) {
        Log.w(
          "ARK.[ListenService]",
          "$it.stopService() had a problem stopping the service with startRequestId ${it.startRequestId} ...!"
        )
        FirebaseCrashlytics.getInstance().log(
          "$it.stopService() had a problem stopping the service with startRequestId ${it.startRequestId}...!"
        )
      }
    }
    // Cleared even when stopping failed, so later calls on this binder reach no service.
    listenService = null
  }
}
