package com.peldevo.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import no.quarivik.ebok.R;

/**
 * Holds the table, view and column names plus the stored status codes shared by the content
 * provider and its callers. Every string here must match the database schema, so renaming one
 * without migrating the schema breaks queries against existing databases.
 */
public final class DLReaderDataCommon {
	/**
	 * Only static members are used; the private constructor prevents instantiation.
	 */
	private DLReaderDataCommon() { }

	// Arbitrary, unique reflow-enabled flags in database
	public static final class REFLOW_DB_VALUE {
		//0 = disabled
		public static final int DISABLED = 0;

		//1 = enable
		public static final int ENABLED = 1;
	}

	/**
	 * Record class for {@link DLReaderDataCommon.Bookmarks}.
	 *
	 */
	public static final class Bookmarks implements BaseColumns {
		private Bookmarks() {}


		/**
		 * Content URI for getting the bookmark records
		 * @param context
		 * @return URI for getting all bookmarks
		 */
		private static Uri sContentURI = null;
		/**
		 * Builds the URI once from the app's authority string and caches it in a static field, so
		 * the first Context passed in fixes the value for the life of the process. If the
		 * authority is empty this returns null and caches nothing, so the next call tries again.
		 */
		public static final Uri getContentURI(Context context){
			if(sContentURI == null){
				String authority = context.getString(R.string.content_provider_authority);
				if(!TextUtils.isEmpty(authority)){
					sContentURI = Uri.parse(String.format("content://%s/bookmarks", authority));
				}
			}
			return sContentURI;
		}

		/**
		 * The "dir" type describes a list of rows and the "item" type a single row, following
		 * Android's cursor MIME convention. The provider and callers compare these strings
		 * exactly.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.bookmark";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.bookmark";

		public static final String TABLENAME = "bookmarks";

		public static final String BOOK_ID = "book_id";

		public static final String COLOR = "color";
		public static final String CONTENT = "content";
		public static final String NOTE = "note";
		public static final String PAGE_NUMBER = "page_number";
		public static final String START_LOCATION = "start_location";
		public static final String END_LOCATION = "end_location";

		public static final String APP_ID = "app_id";
		public static final String APP_NAME = "app_name";
		public static final String DEVICE_ID = "device_id";
		public static final String DEVICE_NAME = "device_name";
		public static final String BOOKMARK_TYPE = "bookmark_type";
		public static final String DATE_LAST_MODIFIED = "date_last_modified";
		public static final String CLOUD_DATE_LAST_MODIFIED = "cloud_date_last_modified";
		public static final String X_LOCATION = "x_location";
		public static final String Y_LOCATION = "y_location";
		public static final String BOOK_UUID = "book_uuid";
		public static final String VCLOCK = "vclock";
		public static final String UID = "uid";
		public static final String CLOUD_DELETION_IS_PENDING = "cloud_deletion_is_pending";
		public static final String CLOUD_UUID = "cloud_uuid";
		public static final String CLOUD_URL = "cloud_url";

		/**
		 * Expands to "book_id ASC, page_number ASC", which groups bookmarks per book in page
		 * order.
		 */
		public static final String DEFAULT_SORT_ORDER = BOOK_ID + " ASC, " + PAGE_NUMBER + " ASC";
		/**
		 * Expands to "bookmarks._id". The table prefix keeps the id unambiguous when the query
		 * joins another table that also has an _id column.
		 */
		public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);

	}

	/**
	 * Record class for {@link DLReaderDataCommon.BookParams}
	 *
	 */
	public static final class BookParams implements BaseColumns {
		private BookParams() {}

		private static Uri sContentURI = null;
	  /**
		* Content URI for getting the book params records
		* @param context
		* @return URI for getting all book params
		*/
		public static final Uri getContentURI(Context context) {
			// Same lazy caching as the other record classes. A null result means the authority
			// string was empty.
			if (sContentURI == null) {
				String authority = context.getString(R.string.content_provider_authority);
				if (!TextUtils.isEmpty(authority)) {
					sContentURI = Uri.parse(String.format("content://%s/book_params", authority));
				}
		  }
			return sContentURI;
	  }

		public static final String TABLENAME = "book_params";

		public static final String IS_DOWNLOADING = "is_downloading";
		public static final String IS_SAMPLE = "is_sample";

		public static final String IS_ARK_BOOK = "is_ark_book";
		public static final String ARK_BOOK_ID = "ark_book_id";

		public static final String CURRENT_PAGE = "current_page";
		public static final String PRODUCT_TEXT = "product_text";

		public static final String AVERAGE_RATING = "average_rating";
		public static final String READ_PERCENTAGE = "read_percentage";
		public static final String PAGE_COUNT = "page_count";
		public static final String METADATA = "metadata";


		public static final String FK_BOOKS_ID = "fk_books_id";

		public static final String DEFAULT_SORT_ORDER = FK_BOOKS_ID + " DESC";

	}

	/**
	 * Record class for {@link DLReaderDataCommon.ReadingLocations}
	 *
	 */
	public static final class ReadingLocations implements BaseColumns {
		private ReadingLocations() {}

	  /**
		* Content URI for getting the reading location records
		* @param context
		* @return URI for getting all reading locations
		*/
		private static Uri sContentURI = null;
		public static final Uri getContentURI(Context context){
			if(sContentURI == null){
				String authority = context.getString(R.string.content_provider_authority);
				if(!TextUtils.isEmpty(authority)){
					sContentURI = Uri.parse(String.format("content://%s/readingLocations", authority));
				}
			}
			return sContentURI;
		}

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.readingLocation";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.readingLocation";

		public static final String TABLENAME = "readingLocations";

		public static final String BOOK_ID = "book_id";
		public static final String APP_ID = "app_id";
		public static final String APP_NAME = "app_name";
		public static final String DEVICE_ID = "device_id";
		public static final String DEVICE_NAME = "device_name";
		public static final String LAST_READ_TIME = "last_read_time";
		public static final String PAGE_NUMBER = "page_number";
		public static final String BOOKMARK = "bookmark";

		/**
		 * Most recently read location comes first.
		 */
		public static final String DEFAULT_SORT_ORDER = LAST_READ_TIME + " DESC";

		public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);

	}

	// View joining books and book params
	public static final class BookView implements BaseColumns{
		private BookView(){}

	    private static Uri sContentURI = null;

		public static final String VIEWNAME = "book_view";

		public static final String IS_DOWNLOADING = "is_downloading";
		public static final String IS_SAMPLE = "is_sample";

		public static final String IS_ARK_BOOK = "is_ark_book";
		public static final String ARK_BOOK_ID = "ark_book_id";

		public static final String CURRENT_PAGE = "current_page";
		public static final String PRODUCT_TEXT = "product_text";

		public static final String READ_PERCENTAGE = "read_percentage";
		public static final String PAGE_COUNT = "page_count";
		public static final String METADATA = "metadata";

		public static final String BOOK_PARAMS_ROW_ID = "book_params_row_id";

		/**
		 * The qualified name allows a reference to a constant declared further down. An
		 * unqualified forward reference in a static initializer does not compile. The value is
		 * inlined as a compile-time constant, so it is "date_last_read DESC", never "null DESC".
		 */
		public static final String DEFAULT_SORT_ORDER = BookView.DATE_LAST_READ + " DESC";

		public static final String DC_TITLE = "dc_title";
		public static final String DC_IDENTIFIER = "dc_identifier";
		public static final String DC_CREATOR = "dc_creator";
		public static final String DC_FORMAT = "dc_format";
		public static final String DC_PUBLISHER = "dc_publisher";
		public static final String SUBTITLE = "subtitle";

		public static final String FILE_NAME = "file_name";

		public static final String THUMBNAIL_URL = "thumbnail_url";

		public static final String DATE_LAST_READ = "date_last_read";
		public static final String PAGE_NUMBER_LAST_READ = "page_number_last_read";
		public static final String LOCATION_LAST_READ = "location_last_read";
		public static final String FULFILLMENT_STATUS = "fulfillment_status";
		public static final String FULFILLMENT_ERROR = "fulfillment_error";

		// For internal use only
		@Deprecated
		protected static final String NEEDS_FULFILLMENT = "needs_fulfillment";

		public static final Uri getContentURI(Context context) {
			if (sContentURI == null) {
				String authority = context.getResources().getString(R.string.content_provider_authority);
				if(!TextUtils.isEmpty(authority)) {
					// VIEWNAME is concatenated into the format pattern rather than passed as an
					// argument, so a '%' added to it would be read as a format specifier. The path
					// here is the view name, "book_view".
					sContentURI = Uri.parse(String.format("content://%s/"+VIEWNAME, authority));
				}
			}
			return sContentURI;
		}
	}

	/**
	 * Record class for {@link DLReaderDataCommon.Books}
	 *
	 */
	public static final class Books implements BaseColumns {
		private Books() {}

		public static final String TABLENAME = "books";

	    private static Uri sContentURI = null;

		public static final Uri getContentURI(Context context) {
			if (sContentURI == null) {
				String authority = context.getResources().getString(R.string.content_provider_authority);
				if (!TextUtils.isEmpty(authority)) {
					// The URI path "books" matches TABLENAME.
					sContentURI = Uri.parse(String.format("content://%s/books", authority));
				}
			}
			return sContentURI;
		}

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.book";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.book";

		public static final String CLOUD_ANNOTATIONS_URL = "cloud_annotations_url";
		public static final String CLOUD_DATE_LAST_MODIFIED = "cloud_date_last_modified";
		public static final String CLOUD_DOWNLOAD_ERROR = "cloud_download_error";
		public static final String CLOUD_DOWNLOAD_STATUS = "cloud_download_status";
		public static final String CLOUD_FULFILLMENT_TOKEN_URL = "cloud_fulfillment_token_url";
		public static final String CLOUD_HAS_MEDIA = "cloud_has_media";
		public static final String CLOUD_MEDIA_URL = "cloud_media_url";
		public static final String CLOUD_READING_LOCATIONS_URL = "cloud_reading_locations_url";
		public static final String CLOUD_STATUS = "cloud_status";
		public static final String CLOUD_THUMBNAIL_URL = "cloud_thumbnail_url";
		public static final String CLOUD_URL = "cloud_url";
		public static final String CLOUD_USER_ID = "cloud_user_id";
		public static final String CLOUD_UUID = "cloud_uuid";

		// dc_title
		public static final String DC_TITLE = "dc_title";

		// dc_identifier
		public static final String DC_IDENTIFIER = "dc_identifier";

		// dc_creator
		public static final String DC_CREATOR = "dc_creator";

		// dc_publisher
		public static final String DC_PUBLISHER = "dc_publisher";

		// dc_description
		public static final String DC_DESCRIPTION = "dc_description";

		// dc_format
		public static final String DC_FORMAT = "dc_format";

		// dc_language
		public static final String DC_LANGUAGE = "dc_language";

		//for loading books.
		@Deprecated
		protected static final String FILE_URL = "file_url";

		// name of stored file
		public static final String FILE_NAME = "file_name";

		// resource id
		public static final String RESOURCE_ID = "resource_id";

		// distributor resource_id, if exists
		public static final String DISTRIBUTOR_ID = "distributor_id";

		// delivery
		public static final String FULFILLMENT_ID = "fulfillment_id";

		public static final String THUMBNAIL_URL = "thumbnail_url";

		// Date this item was last accessed
		public static final String DATE_LAST_READ = "date_last_read";

		// Last page number read from the book
		public static final String PAGE_NUMBER_LAST_READ = "page_number_last_read";

		// String value to store the last read location of the book
		public static final String LOCATION_LAST_READ = "location_last_read";

		// Current fulfillment status of the book
		public static final String FULFILLMENT_STATUS = "fulfillment_status";

		// Error message from the fulfillment manager of this book
		public static final String FULFILLMENT_ERROR = "fulfillment_error";

		// For internal use only
		protected static final String NEEDS_FULFILLMENT = "needs_fulfillment";

		public static final String SUBTITLE = "subtitle";
		// Whether reflow is enabled for this item
		public static final String REFLOW_ENABLED = "reflow_enabled";

		public static final String PASSWORD_REQUIRED = "password_required";
		public static final String HAS_ERRORS = "has_errors";
		public static final String HAS_DRM = "has_drm";

		public static final String PAN_X = "pan_x";
		public static final String PAN_Y = "pan_y";
		public static final String ZOOM_LEVEL = "zoom_level";

		/**
		 * Most recently read book first.
		 */
		public static final String DEFAULT_SORT_ORDER = DATE_LAST_READ + " DESC";
		/**
		 * Expands to "books._id", for use when a join would make "_id" ambiguous.
		 */
		public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);

	}

	/**
	 * Defines the values for the enum that is the Status column in the Books table
	 */
	public static final class CloudStatus {
		/**
		 * These integers are stored in the cloud_status column. Renumbering them changes the
		 * meaning of existing rows.
		 */
		public static final int DEVICE = 0;
		public static final int CLOUD = 1;
		public static final int CLOUD_AND_DEVICE = 2;

		/**
		 * CLOUD_AND_DEVICE counts as on the device. Any value other than the three constants
		 * throws IllegalArgumentException instead of returning false.
		 */
		public static boolean isOnDevice(int status) {
			switch (status) {
				case CloudStatus.CLOUD:
					return false;
				case CloudStatus.DEVICE:
				case CloudStatus.CLOUD_AND_DEVICE:
					return true;
				default:
					throw new IllegalArgumentException("Status must be a CloudStatus value.");
			}
		}

		/**
		 * This mirrors isOnDevice: CLOUD_AND_DEVICE is true for both methods, and an unknown value
		 * throws.
		 */
		public static boolean isInCloud(int status) {
			switch (status) {
				case CloudStatus.DEVICE:
					return false;
				case CloudStatus.CLOUD:
				case CloudStatus.CLOUD_AND_DEVICE:
					return true;
				default:
					throw new IllegalArgumentException("Status must be a CloudStatus value.");
			}
		}
	}

	/**
	 * Defines the values for the enum that is the CloudDownloadStatus in the Books table
	 */
	public static final class CloudDownloadStatus {
		/**
		 * Stored in cloud_download_status. These values are persisted, so keep them fixed.
		 */
		public static final int NOMINAL = 0;
		public static final int IN_PROGRESS = 1;
		public static final int ERROR = 2;
	}

	/**
	 * Defines the explicitly set values of SQL constants for fulfillment_status column of the books table.
	 */
	public static final class FulfillmentStatus {
		/**
		 * Stored in fulfillment_status. The values are fixed explicitly because existing rows
		 * depend on them.
		 */
		public static final int NOT_NEEDED = 0;
		public static final int NEEDED = 1;
		public static final int IN_PROGRESS = 2;
	}

	/**
	 * Defines the string constants for user bookmark types
	 */
	public static final class BookmarkType {
		/**
		 * These are the stored values of the bookmark_type column, so they are compared as exact
		 * strings.
		 */
		public static final String BOOKMARK = "bookmark";
		public static final String HIGHLIGHT = "highlight";
	}

	public static final class EnklAlerts implements BaseColumns {
		private EnklAlerts() { }

		public static final String ENKL_ID = "enkl_id";
		public static final String ISBN = "isbn";
		public static final String INGRESS = "ingress";

		public static final String TITLE = "title";
		public static final String HTML = "html";
		public static final String CATEGORY = "category";
		public static final String ORIGIN = "origin";
		public static final String STATE = "state";
		public static final String DATE_LAST_READ = "date_last_read";
		public static final String DATE_RECEIVED = "date_received";
		public static final String DATE_DOWNLOADED = "date_downloaded";
		public static final String SOURCE_URL = "source_url";

		/**
		 * Newest alert first.
		 */
		public static final String DEFAULT_SORT_ORDER = DATE_RECEIVED + " DESC";

		public static final String TABLENAME = "alerts";

		private static Uri sContentURI = null;

		public static final Uri getContentURI(Context context) {
			if(sContentURI == null) {
				String authority = context.getString(R.string.content_provider_authority);
				if(!TextUtils.isEmpty(authority)) {
					// The URI path "enkl_alerts" differs from TABLENAME "alerts". The path
					// identifies the provider route and the table name is used in SQL, so they are
					// not interchangeable.
					sContentURI = Uri.parse(String.format("content://%s/enkl_alerts", authority));
				}
			}
			return sContentURI;
		}
	}

	/**
	 *This <code>VendorIDs</code> object contains constants which implements
	 *<code>android.provider.BaseColumns</code> and describes the values exposed for
	 *VendorId records.
	 */
	public static final class VendorIDs implements BaseColumns
	{
		/**
		 * Constructor for the <code>VendorId</code> object; not meant to be constructed.
		 */
		private VendorIDs() {}

		/**
		 * This is the ContentProvider URI to query the vendorID values records.
		 *
		 *@param context The application context from an Activity object.
		 *@return URI for the all Vendor records.
		 */
		private static Uri sContentURI = null;
		public static final Uri getContentURI(Context context)
		{
			if (sContentURI == null)
			{
				String authority = context.getString(R.string.content_provider_authority);
				if (!TextUtils.isEmpty(authority))
				{
					// The path "vendorIDs" matches TABLENAME, including its mixed case.
					sContentURI = Uri.parse(String.format("content://%s/vendorIDs", authority));
				}
			}

			return sContentURI;
		}

		/**
		 * This is the content type for a list of the <code>VendorId</code> records
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.vendorID";

		/**
		 * This is the content type for a single <code>VendorId</code> record
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.vendorID";

		/** The name of the VendorIDs table */
		public static final String TABLENAME = "vendorIDs";

		/** Default sort order for the table is to sort by ascending name */
		public static final String DEFAULT_SORT_ORDER = VendorIDs.DISPLAY_NAME + " COLLATE NOCASE ASC";

		/**
		 * Expands to "vendorIDs._id", used where joins make "_id" ambiguous.
		 */
		public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);

		/** <code>String</code> representing the name of the type of this distributor.*/
		public static final String TYPE = "type";
		/**
		*<code>String</code> representing the name for this distributor node that can be displayed
		*to a user if appropriate.
		*/
		public static final String DISPLAY_NAME = "display_name";
		/** <code>String</code> representing the node id value specifying this distributor.*/
		public static final String NODE_ID = "node_ID";
		/** <code>String</code> representing the name of the method this distributor used.*/
		public static final String METHOD = "method";
	}
}
