/*
 * Callback reporting a dictionary download's success and its optional text content.
 */
package no.quarivik.ebok

interface DownloadDictionaryNotifiable { 
	fun downloadCompleted(status: Boolean, content:String?);
}
