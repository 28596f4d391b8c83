package no.quarivik.ebok.util.audiofocusawareplayer

import android.media.AudioManager
import android.os.Build

/**
 * Requests and abandons the audio focus for an [AudioFocusAwarePlayer], and makes the player
 * follow the focus: paused on a loss, resumed when a transient loss ends, ducked to a lower volume
 * when another app may play over it (unless the request says it pauses when ducked).
 */
class AudioFocusHelper(private val audioManager: AudioManager) {

    /** A focus listener that drives [player]. */
    fun getListenerForPlayer(player: AudioFocusAwarePlayer): AudioManager.OnAudioFocusChangeListener =
        FocusListener(player)

    /** True when the focus was granted (a delayed grant counts as not granted yet). */
    fun requestAudioFocus(request: AudioFocusRequestCompat): Boolean {
        (request.onAudioFocusChangeListener as? FocusListener)?.willPauseWhenDucked = request.willPauseWhenDucked
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(request.audioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(request.onAudioFocusChangeListener, request.legacyStreamType, request.focusGain)
        }
        (request.onAudioFocusChangeListener as? FocusListener)?.setResumeOnDelayedGain(result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonAudioFocus(request: AudioFocusRequestCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(request.audioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(request.onAudioFocusChangeListener)
        }
    }

    private class FocusListener(private val player: AudioFocusAwarePlayer) : AudioManager.OnAudioFocusChangeListener {
        var willPauseWhenDucked = false
        private var resumeOnFocusGain = false

        fun setResumeOnDelayedGain(delayed: Boolean) {
            resumeOnFocusGain = delayed
        }

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    player.setVolume(MEDIA_VOLUME_DEFAULT)
                    if (resumeOnFocusGain) {
                        resumeOnFocusGain = false
                        player.play()
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                    if (willPauseWhenDucked) pauseForNow() else player.setVolume(MEDIA_VOLUME_DUCK)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pauseForNow()
                AudioManager.AUDIOFOCUS_LOSS -> {
                    resumeOnFocusGain = false
                    player.stop()
                }
            }
        }

        private fun pauseForNow() {
            if (player.isPlaying()) {
                resumeOnFocusGain = true
                player.pause()
            }
        }
    }

    companion object {
        private const val MEDIA_VOLUME_DEFAULT = 1.0f
        private const val MEDIA_VOLUME_DUCK = 0.2f
    }
}
