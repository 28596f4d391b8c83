/*
 * Value holder for a book position: mark, progress, page data and update time.
 */
package no.quarivik.ebok.arkvennaccess

data class BookPosition(
    val arkId: String,
    val mark: String,
    val progress: Int,
    val currentPage: Double,
    val pageCount: Int,
    val updated: Long
)
