/*
 * Callback reporting whether an OPDS feed update finished successfully.
 */
package no.quarivik.ebok

interface DownloadOpdsNotifiable {
    fun downloadCompleted(updateOK: Boolean)
}
