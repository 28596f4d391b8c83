package no.quarivik.ebok.util

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.arkvennaccess.UnsentServerMessagesCache

/**
 * For dealing with when the app gets back online;
 * when the network is available, all unsent server messages are sent,
 * otherwise the work fails...
 */
class NetworkChecker(context: Context, params: WorkerParameters) : Worker(context, params) {

	companion object {
		private const val TAG = "ARK.[NetworkChecker]"

	}

	/**
	 * Returns failure(), not retry(), so WorkManager does not reschedule this request when
	 * offline; success() is returned once sendAllUnsent has returned.
	 */
	override fun doWork(): ListenableWorker.Result {
		HLog.v(TAG, "doWork enter")
		return if (ServerAccess.isNetworkAvailable(applicationContext)) {
			HLog[TAG]
			UnsentServerMessagesCache.sendAllUnsent(applicationContext)
			HLog[TAG]
			ListenableWorker.Result.success()
		} else {
			HLog[TAG]
			ListenableWorker.Result.failure()
		}
	}

	override fun onStopped() {
		super.onStopped()
		HLog[TAG]
	}

}
