package no.quarivik.ebok.util.audiofocusawareplayer

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.media.AudioAttributesCompat

/**
 * An audio focus request that works on every API level: from O on it becomes an
 * [AudioFocusRequest], below O its parts are passed to the old request call.
 */
class AudioFocusRequestCompat private constructor(
    val focusGain: Int,
    val audioAttributesCompat: AudioAttributesCompat?,
    val willPauseWhenDucked: Boolean,
    val acceptsDelayedFocusGain: Boolean,
    val onAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener?
) {
    /** The stream the request is for before O: the legacy stream type of the attributes. */
    val legacyStreamType: Int
        get() = audioAttributesCompat?.legacyStreamType ?: AudioManager.STREAM_MUSIC

    /** The request from O on; built once, so that abandoning the focus names the same request. */
    @get:RequiresApi(Build.VERSION_CODES.O)
    val audioFocusRequest: AudioFocusRequest by lazy {
        val builder = AudioFocusRequest.Builder(focusGain)
            .setWillPauseWhenDucked(willPauseWhenDucked)
            .setAcceptsDelayedFocusGain(acceptsDelayedFocusGain)
        audioAttributesCompat?.let { builder.setAudioAttributes(it.unwrap() as android.media.AudioAttributes) }
        onAudioFocusChangeListener?.let { builder.setOnAudioFocusChangeListener(it) }
        builder.build()
    }

    class Builder(private val focusGain: Int) {
        private var audioAttributesCompat: AudioAttributesCompat? = null
        private var willPauseWhenDucked = false
        private var acceptsDelayedFocusGain = false
        private var onAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null

        fun setAudioAttributes(attributes: AudioAttributesCompat) = apply { audioAttributesCompat = attributes }

        fun setWillPauseWhenDucked(pauseOnDuck: Boolean) = apply { willPauseWhenDucked = pauseOnDuck }

        fun setAcceptsDelayedFocusGain(acceptsDelayedFocusGain: Boolean) =
            apply { this.acceptsDelayedFocusGain = acceptsDelayedFocusGain }

        fun setOnAudioFocusChangeListener(listener: AudioManager.OnAudioFocusChangeListener) =
            apply { onAudioFocusChangeListener = listener }

        fun build() = AudioFocusRequestCompat(
            focusGain, audioAttributesCompat, willPauseWhenDucked, acceptsDelayedFocusGain, onAudioFocusChangeListener
        )
    }
}
