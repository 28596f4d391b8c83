package no.quarivik.ebok.util.audiofocusawareplayer

/**
 * A player that [AudioFocusHelper] can pause, resume and duck when the audio focus changes.
 */
interface AudioFocusAwarePlayer {
    fun isPlaying(): Boolean

    fun play()

    fun pause()

    fun stop()

    fun setVolume(volume: Float)
}
