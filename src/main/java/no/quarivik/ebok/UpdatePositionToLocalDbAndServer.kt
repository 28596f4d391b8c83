package no.quarivik.ebok

import android.util.Log

import no.quarivik.ebok.arkvennaccess.BookPosition
import no.quarivik.ebok.arkvennaccess.ServerAccess

/**
 * Uploads a copy of [bookPosition], stamped with [sessId] minus 1000, to the server through the
 * [ServerAccess] of the application of [service]. [pathString], if not null, is sent along as a
 * single-element list together with the ISBN of the current book. Failures are logged.
 */
internal suspend fun updatePositionToLocalDbAndServer(
  bookPosition: BookPosition,
  sessId: Long,
  service: ListenService,
  pathString: String?
) {
  // A new BookPosition carries the shifted stamp, so the caller's object is left unchanged; sessId
  // 5000 gives 4000.
  val pos = BookPosition(
    bookPosition.arkId, bookPosition.mark, bookPosition.progress,
    bookPosition.currentPage, bookPosition.pageCount, sessId - 1000
  )
  // A false return marks the upload as failed; nothing is thrown.
  if(!(service.application as ArkLeserApplication).serverAccess
    .setLastReadPosition(bookPosition.arkId, `pos`, if(pathString==null) null else listOf(pathString),
      ListenService.currentBook?.isbn, service.application)) {
    // lastErrorCode is read right after the failed call, so it describes that failure.
    val errcode=(service.application as ArkLeserApplication).serverAccess.lastErrorCode
    Log.e("ARK.[ListenService]", "$service: Progress couldn't be uploaded to server. errorCode: $errcode")
    if (errcode == ServerAccess.ErrorCode.NO_SESSION) {
      Log.w("ARK.[ListenService]", "$service: TODO: update should be stored for later retrieval ...")
    }
  }
}
