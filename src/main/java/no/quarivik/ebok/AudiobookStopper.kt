package no.quarivik.ebok

/**
 * This class controls the stopping of ongoing audiobook playing. When the
 * class is instantiated and [invoke] is called, it calls the
 * [ListenService.stopAudiobookFunction] of the [ListenService] passed like this:
 *
 *    val stopper = AudiobookStopper(receiver)
 *    stopper()
 *
 */
internal class AudiobookStopper(private val receiver: ListenService) : () -> Unit {
  /**
   * Implementing () -> Unit lets this be passed wherever a plain callback is expected.
   */
  override fun invoke() {
    receiver.stopAudiobookFunction()
  }
}
