package no.quarivik.ebok

/**
 * Prepares the player of [service]. Meant to be run from a coroutine, e.g. with
 * `kotlinx.coroutine.launch{}`.
 */
internal suspend fun preparePlayerRoutine(service: ListenService) {
  // Any exception from preparePlayer propagates to the launching coroutine.
  service.preparePlayer()
}
