package no.quarivik.ebok.util

import android.util.Log

/**
 * The app's log, for Kotlin and Java alike: every call goes to android.util.Log under the given
 * tag. A null message is logged as "null". The Boolean of d/i sends the message on to
 * htmlLogToExceptionHandlers as well.
 */
object HLog {

	const val ERROR = Log.ERROR

	private const val TAG = "ARK.[HLog]"

	@JvmStatic
	fun v(tag: String, msg: String?) {
		Log.v(tag, msg.toString())
	}

	@JvmStatic
	fun d(tag: String, msg: String?) {
		Log.d(tag, msg.toString())
	}

	@JvmStatic
	fun d(tag: String, msg: String?, toExceptionHandlers: Boolean) {
		d(tag, msg)
		if (toExceptionHandlers) htmlLogToExceptionHandlers("$tag: $msg")
	}

	@JvmStatic
	fun i(msg: String?) {
		i(TAG, msg)
	}

	@JvmStatic
	fun i(tag: String, msg: String?) {
		Log.i(tag, msg.toString())
	}

	@JvmStatic
	fun i(tag: String, msg: String?, toExceptionHandlers: Boolean) {
		i(tag, msg)
		if (toExceptionHandlers) htmlLogToExceptionHandlers("$tag: $msg")
	}

	/** For Java callers that hand the message over as a lambda. */
	@JvmStatic
	fun i(tag: String, msg: () -> String?) {
		i(tag, msg())
	}

	@JvmStatic
	fun w(tag: String, msg: String?) {
		Log.w(tag, msg.toString())
	}

	@JvmStatic
	fun w(tag: String, msg: String?, tr: Throwable?) {
		Log.w(tag, msg.toString(), tr)
	}

	@JvmStatic
	fun e(msg: String?) {
		e(TAG, msg)
	}

	@JvmStatic
	fun e(tag: String, msg: String?) {
		Log.e(tag, msg.toString())
	}

	@JvmStatic
	fun e(tag: String, msg: String?, tr: Throwable?) {
		Log.e(tag, msg.toString(), tr)
	}

	/** Logs at the given android.util.Log priority, e.g. HLog.ERROR. */
	@JvmStatic
	fun l(level: Int, tag: String, msg: String?) {
		Log.println(level, tag, msg.toString())
	}

	/** `HLog[TAG]` marks a passage: logs the calling method and line under the tag. */
	operator fun get(tag: String) {
		val caller = Throwable().stackTrace.getOrNull(1)
		Log.v(tag, if (caller == null) "(passed)" else "${caller.methodName}:${caller.lineNumber}")
	}

	/** Messages meant for the crash reports; logged as warnings under HLog's own tag. */
	@JvmStatic
	fun htmlLogToExceptionHandlers(msg: String) {
		Log.w(TAG, msg)
	}
}
