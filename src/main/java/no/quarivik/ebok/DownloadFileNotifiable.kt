/*
 * Base for download listeners: completion with url and filename, progress, total size, user
 * cancel.
 */
package no.quarivik.ebok

abstract class DownloadFileNotifiable {
	var errorString: Int = -1;
	abstract fun downloadCompleted(success: Boolean, url: String?,filename: String?);
	abstract fun progressReported(progress: Int);
	abstract fun setTotalSize (totalSize: Int);
	abstract fun userSimplyClickedCancel();
}
