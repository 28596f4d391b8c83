package no.quarivik.ebok

/**
 * When the class is instantiated and [invoke] is called, it calls the
 * [ListenService.removeNotificationControllerFunction] of the [ListenService] passed like this:
 *
 *    val remover = NotificationControllerRemover(receiver)
 *    remover()
 *
 */
internal class NotificationControllerRemover(private val receiver: ListenService) : () -> Unit {
  /**
   * Implementing () -> Unit lets this be handed over as a plain callback.
   */
  override fun invoke() {
    receiver.removeNotificationControllerFunction()
  }
}
