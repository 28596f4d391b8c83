/*
 * Registers the app's three notification channels (default, audiobook and downloads follower) on
 * Android 8.0 (API 26) and newer, and does nothing on older versions. Each channel is built lazily
 * by its getter and cached in a field of this singleton. initializeAllChannels hands all three to
 * the system in one call.
 */
package no.quarivik.ebok.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import no.quarivik.ebok.R

object NotificationChannels {
    const val TAG = "READER.[NotificationChannels]"

    // Note that these are nullable because they are only created when required and only for 26 and up.
    private var defaultChannel: NotificationChannel? = null
    /** Channel used by the audiobook services */
    private var audiobookChannel: NotificationChannel? = null
    /** Channel used by the downloads follower service */
    private var downloadsFollowerServiceChannel: NotificationChannel? = null

    /**
     * Passes all three channels to createNotificationChannels in one list; each getter builds its
     * channel first if its field is still null.
     */
    fun initializeAllChannels(context: Context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannels(
                listOf(
                    getDefaultChannel(context),
                    getAudiobookChannel(context),
                    getDownloadsFollowerServiceChannel(context)
                )
            )
        }
    }

    // Getters
    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private fun getDefaultChannel(context: Context): NotificationChannel? {
        // The first build of a channel assigns its field before calling initializeAllChannels. So
        // the nested call, reaching this getter again, returns the cached object instead of
        // recursing, while it builds and registers any channels still missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            && defaultChannel == null) {
            defaultChannel = NotificationChannel(
                context.getString(R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Default channel: badge, lights in the app's standard orange and no vibration.
            // Private lock-screen visibility hides the contents on a secure lock screen.
            defaultChannel?.setShowBadge(true)
            defaultChannel?.enableLights(true)
            defaultChannel?.enableVibration(false)
            defaultChannel?.lightColor = context.getColor(R.color.ArkStandardOrange)
            defaultChannel?.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            initializeAllChannels(context)
        }

        return defaultChannel
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private fun getAudiobookChannel(context: Context): NotificationChannel? {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            && audiobookChannel == null) {

            // Low importance with no sound, badge, lights or vibration, and full contents shown on
            // the lock screen.
            audiobookChannel = NotificationChannel(
                context.getString(R.string.audiobook_notification_channel_id),
                context.getString(R.string.audiobook_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            audiobookChannel?.setShowBadge(false)
            audiobookChannel?.description = ""
            audiobookChannel?.enableVibration(false)
            audiobookChannel?.setSound(null, null)
            audiobookChannel?.enableLights(false)
            audiobookChannel?.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            initializeAllChannels(context)
        }

        return audiobookChannel
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private fun getDownloadsFollowerServiceChannel(context: Context): NotificationChannel? {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            && downloadsFollowerServiceChannel == null) {

            // Same quiet settings as the audiobook channel, but VISIBILITY_SECRET keeps its
            // notifications off the lock screen entirely.
            downloadsFollowerServiceChannel = NotificationChannel(
                context.getString(R.string.downloads_follower_service_notification_channel_id),
                context.getString(R.string.downloads_follower_service_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            downloadsFollowerServiceChannel?.setShowBadge(false)
            downloadsFollowerServiceChannel?.description = ""
            downloadsFollowerServiceChannel?.enableVibration(false)
            downloadsFollowerServiceChannel?.setSound(null, null)
            downloadsFollowerServiceChannel?.enableLights(false)
            downloadsFollowerServiceChannel?.lockscreenVisibility = Notification.VISIBILITY_SECRET
            initializeAllChannels(context)
        }

        return downloadsFollowerServiceChannel
    }
}
