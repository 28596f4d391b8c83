package no.quarivik.ebok.util

import android.Manifest

/**
 * Collection of keys to sharedPreference entries, activity ID's, etc for the ARK app.
 */
object ArkSettingsKeys {

	// Various voodoo magic parameters

	// How long the user may be inactive before the screen is turned off
	const val INACTIVITY_PERIOD_BEFORE_SCREEN_OFF = 10 * 60 * 1000 // milliseconds

	// Default period of inactivity before a playing audiobook is paused
	const val DEFAULT_INACTIVITY_PERIOD_BEFORE_AUDIOBOOK_PAUSE = 60 * 60 * 1000 // milliseconds
	// The name of the sharedPreferences-setting for this audiobook-setting
	const val CURRENT_AUDIOBOOK_INACTIVITY_TIMEOUT = "current_audiobook_inactivity_timeout"

	/**
	 * Written like the millisecond periods above: 30 * 1000 = 30000.
	 */
	const val DEFAULT_AD_FLIP_INTERVAL = 30 * 1000


	// Mime types accepted as valid book formats
	val VALID_FORMATS = listOf("application/epub+zip", "application/pdf", "audio/mpeg",
			"audio/mpg", "audio/aac", "audio/mp3", "audio/m3u", "audio/m3u8")

	// User prefs
	const val PREF_ORIENTATION = "orientation"
	/**
	 * These strings are the names under which values are saved in SharedPreferences; changing one
	 * leaves values already saved under the old name unread.
	 */
	const val PREF_ORIENTATION_WHEN_READING_WRITTEN_TEXT = "orientation_lock_on_when_reading_written_text"
	const val PREF_INVERT_COLOURS = "invertColors"
	const val PREF_BRIGHTNESS = "screenBrightness"
	/**
	 * The key contains the literal permission name, dots included; it is an ordinary string and
	 * does no permission lookup.
	 */
	const val PREF_USER_HAS_GRANTED_comAndroidVendingBilling_RIGHTS = "user_has_granted_com.android.vending.BILLING_rights"
	const val PREF_BOOKS_AS_WRITTEN_TEXT = "BooksAsWrittenText"
	const val PREF_KINDLE_EMAIL = "kindleEmail"
	const val PREF_WARN_ABOUT_FILE_SIZE_ON_AUDIOBOOK_DOWNLOAD = "warn_about_file_size_on_audiobook_download"
	const val PREF_RECOMMENDATIONS_UPDATE_INTERVAL = "recommendationsUpdateInterval"
	const val PREF_SHOW_WIZARD = "showWizard"


	// For UI events firebase analytics
	const val FIREBASE_EVENT_EBOOK_OPEN = "ebook_open"
	const val FIREBASE_EVENT_AUDIOBOOK_OPEN = "audiobook_open"
	const val FIREBASE_EVENT_DRAWER_CLICK_YOUR_AUDIOBOOKS = "drawer_click_your_audiobooks"
	const val FIREBASE_EVENT_DRAWER_CLICK_YOUR_EBOOKS = "drawer_click_your_ebooks"
	const val FIREBASE_EVENT_DRAWER_CLICK_HOMESCREEN = "drawer_click_homescreen"

	const val FIREBASE_EVENT_AUDIO_STREAMING = "audio_streaming"
	const val FIREBASE_EVENT_AUDIO_LOCAL_PLAYBACK = "audio_local_playback"
	const val FIREBASE_EVENT_AUDIO_SAMPLE_LOCAL_PLAYBACK = "audio_sample_local_playback"
	const val FIREBASE_EVENT_AUDIO_SAMPLE_STREAMING = "audio_sample_streaming"


	/**
	 * Code 187 and name "1.9.22" identify the same release and must be changed together.
	 */
	const val LAST_VERSION_WITHOUT_VERSION_CHECK_ON_STARTUP_CODE = 187
	const val LAST_VERSION_WITHOUT_VERSION_CHECK_ON_STARTUP_NAME = "1.9.22"
	// Firebase information
	const val FIREBASE_DEVICE_ID = "F_D_ID"
	/**
	 * Event name followed by its two parameter names, which carry a billing result's response code
	 * and debug message.
	 */
	const val FIREBASE_EVENT_PURCHASE_NOT_CONSUMED = "purchase_not_consumed"
	const val FIREBASE_EVENT_PURCHASE_NOT_CONSUMED_RESPONSE_CODE = "billing_result_response_code"
	const val FIREBASE_EVENT_PURCHASE_NOT_CONSUMED_DEBUG_MESSAGE = "billing_result_debug_message"

	// Broadcast action for volume changes
	const val VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION"


	// For mechanics/communication
	const val KEY_ARK_USERNAME = "arkUsername"
	const val KEY_ARK_USER_ID = "ark_user_id"

	const val PLAY_DEVELOPER_CONSOLE_LOGIN = "consoletester@store.example"

	const val ADAPTER_VIEW_TYPE_BANNERS = 0
	const val ADAPTER_VIEW_TYPE_RECOMMENDATIONS = 1
	const val ADAPTER_VIEW_TYPE_LAST_READ_AND_LAST_BOUGHT_BOOKS = 2
	const val ADAPTER_VIEW_TYPE_GENERAL_BOOKSHELF_ROW = 3 // to be used when the bookshelf_row is used to display a row with excerpts from the respective ebook inside
	const val ADAPTER_VIEW_TYPE_NO_HORIZONTAL_SCROLL_BOOKSHELF_EXCERPTS = 3 // to be used when the no_horizontal_scroll_bookshelf_row is used to display a row with excerpts from the respective ebook inside
	const val ADAPTER_VIEW_TYPE_NO_HORIZONTAL_SCROLL_BOOKSHELF_NOEXCERPTS = 4 // to be used when the no_horizontal_scroll_bookshelf_row is used to display a row without excerpts from the respective book

	const val ADAPTER_VIEW_TYPE_SEARCH_RESULTS = 5

	/**
	 * These codes are passed to LibraryDatabaseRoutines.setDownloadStatus; keep existing values
	 * fixed when adding new ones.
	 */
	const val DOWNLOAD_STATUS_AVAILABLE = 0
	const val DOWNLOAD_STATUS_DOWNLOADING = 1
	const val DOWNLOAD_STATUS_UNZIPPING = 2
	const val DOWNLOAD_STATUS__AUDIOBOOK_NOT_STREAMABLE = 3

	const val RECOMMENDATIONS_LAST_UPDATED_TEMP_FIELD = "recommendations_last_updated_temp_field"
	// Below: This constant has the same meaning as the BOOKURI column in the DATABASE, but is
	// slightly easier to distinguish in code from the BOOK_VENDOR_ID or BOOK_STORE_ID parameters
	// or whatever else over the times will be confused for the epub file name
	const val URI = "uri"


	// For version-number communication
	const val VERSION_CODE = "VERSION_CODE"
	const val VERSION_NAME = "VERSION_NAME"
	const val CURRENT_PURCHASE_PAYLOAD = "current_purchase"
	const val CURRENT_PURCHASE_ISBN = "isbn"
	const val CURRENT_PURCHASE_ARK_ORDER_ID = "ark_order_id"
	const val CURRENT_PURCHASE_LIST_PRICE = "list_price"
	const val CURRENT_PURCHASE_PRICE_TIER_PRICE = "price_tier_price"

	// For external contact details / strings to share with the user
	const val CUSTOMER_SERVICE_PHONE_NUMBER_WITH_NOBREAK_SPACES = "12\u00A034\u00A056\u00A078"


	/**
	 * Each constant overrides toString() to return its MIME string, so string templates and
	 * toString() comparisons see values such as "application/pdf", while name() still gives the
	 * constant name such as PDF.
	 */
	enum class RMMimeTypes {

		/**
		 * The PDF mime type
		 */
								PDF {
									override fun toString(): String {
										return "application/pdf"
									}
								},
		/**
		 * The EPUB mime type
		 */
		EPUB {
			override fun toString(): String {
				return "application/epub+zip"
			}
		},
		/**
		 * The ACSM mime type; which is a special mimeType for referencing books store in ADOBE Content Server (ACS)...
		 */
		ACSM {
			override fun toString(): String {
				return "application/vnd.adobe.adept+xml"
			}
		},
		/**
		 * The NACSM mime type; which is a special mimeType for acsm-files having embedded fulfillment info
		 */
		NACSM {
			override fun toString(): String {
				return "application/vnd.ark.nacsm+xml"
			}
		},
		/**
		 * Some ACS-books are without this "+xml" suffix, even though the standard
		 * says they should have it (They look like "application/vnd.adobe.adept")..
		 * In order to behave robustly, we therefore allow for both variants...
		 */
		ACSMNOXML {
			// This is ACSM's value without the "+xml" suffix, so both constants are needed to
			// recognise every ACS link.
			override fun toString(): String {
				return "application/vnd.adobe.adept"
			}
		},
		/**
		 * The MP3 audio mime type; we currently use audio/mpeg as a synonym for this
		 */
		MP3 {
			// VALID_FORMATS lists audio/mpeg, audio/mpg and audio/mp3 as separate strings, while
			// MP3 maps only to audio/mpeg.
			override fun toString(): String {
				return "audio/mpeg"
			}
		},

		/**
		 * The MP4-container video mime type
		 */
		MP4 {
			override fun toString(): String {
				return "video/mp4"
			}
		},

		/**
		 * The M4A audio mime type
		 */
		M4A {
			override fun toString(): String {
				return "audio/mp4"
			}
		},
		/**
		 * The AAC  mime type
		 */
		AAC {
			override fun toString(): String {
				return "audio/aac"
			}
		},
		/**
		 * The M3U audio mime type
		 */
		M3U {
			override fun toString(): String {
				return "audio/m3u"
			}
		},
		/**
		 * Dummy value for no mime type
		 */
		NONE {
			override fun toString(): String {
				return ""
			}
		}
	}

	/**
	 * The permission requests...
	 */
	enum class PermissionRequests constructor(
			/**
			 * This method gets the permission string for this consent
			 *
			 * @return android.Manifest.permission
			 */
			val permissionString: String, /**
															 * Consent state as:
															 *
															 *
															 *
															 *  * -1 if still not consented
															 *  * others as in PackageManager.PERMISSION_GRANTED / PERMISSION_DENIED
															 *
															 */
			@get:JvmName("getPermissionStatus")
			var permissionStatus: Int) {
		/**
		 * Starts at -1, meaning not yet consented. As a var on an enum constant, the status is one
		 * value shared by the whole process and is not persisted.
		 */
		WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, -1);
	}
}
