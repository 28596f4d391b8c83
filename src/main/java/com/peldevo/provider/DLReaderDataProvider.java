/*
 * Stores a reading app's library (books, bookmarks and highlights, vendor IDs, reading locations,
 * per-book parameters and alerts) in one SQLite database and serves it to other components through
 * content URIs. The nested DatabaseHelper creates the schema for new installs and walks older
 * databases up one version at a time, falling back to a full rebuild when a step fails. Each
 * public CRUD method maps the URI to a code through the lazily built UriMatcher, picks the table,
 * adds an id filter for single-row URIs, checks or fills values, then runs the SQL through the
 * helper's connection. Every successful write notifies the content resolver so observing cursors
 * refresh. The static projection maps decide which column names query callers may ask for.
 */
package com.peldevo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.reader.ReaderApp;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.quarivik.ebok.R;
import no.quarivik.ebok.util.HLog;
import no.quarivik.ebok.util.LibraryDatabaseRoutines;
import no.quarivik.ebok.util.StorageUtil;
import no.quarivik.ebok.util.VectorClock;

/**
 * ContentProvider for the DLReader database
 */
public class DLReaderDataProvider extends ContentProvider {

    /** Logging related */
    private static final String TAG = "ARK." + "[DataProvider]";

    /**
     * File name handed to SQLiteOpenHelper; the database lives under the app's private database
     * directory with this name.
     */
    private static final String DATABASE_NAME = "dlreader.db";
    /**
     * SQLiteOpenHelper compares this with the stored version to decide between onCreate and
     * onUpgrade. When raising it, add a matching step to the if chain in onUpgrade, or the counter
     * check at its end triggers onCreate and the existing data is lost.
     */
    private static final int DATABASE_VERSION = 23;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Books TABLE
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sBooksProjectionMap;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Bookmarks TABLE
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sBookmarksProjectionMap;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Vendor IDs TABLE
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sVendorIDsProjectionMap;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Reading Locations TABLE
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sReadingLocationsProjectionMap;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Book Parameters Table
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sBookParamsProjectionMap;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Book View
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sBookViewProjectionMap;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Enkl Alerts
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final HashMap<String, String> sAlertsProjectionMap;

    static {
        /*
         * Create and initialize Books projection map
         */
        sBooksProjectionMap = new HashMap<>();
        // Keys are the names callers may put in a projection; values are the SQL that
        // SQLiteQueryBuilder substitutes, and a requested name missing from the map is rejected by
        // the builder. Only _id maps to the qualified Books.FULL_ID, so the same map still works
        // when books is joined with readingLocations, where both tables have an _id column.
        sBooksProjectionMap.put("_id", DLReaderDataCommon.Books.FULL_ID);
        sBooksProjectionMap.put("dc_title", "dc_title");
        sBooksProjectionMap.put("dc_creator", "dc_creator");
        sBooksProjectionMap.put("dc_publisher", "dc_publisher");
        sBooksProjectionMap.put("dc_format", "dc_format");
        sBooksProjectionMap.put("dc_language", "dc_language");
        sBooksProjectionMap.put("dc_description", "dc_description");
        sBooksProjectionMap.put("dc_identifier", "dc_identifier");
        sBooksProjectionMap.put("file_name", "file_name");
        sBooksProjectionMap.put("thumbnail_url", "thumbnail_url");
        sBooksProjectionMap.put("date_last_read", "date_last_read");
        sBooksProjectionMap.put("location_last_read", "location_last_read");
        sBooksProjectionMap.put("page_number_last_read", "page_number_last_read");
        sBooksProjectionMap.put("password_required", "password_required");
        sBooksProjectionMap.put("fulfillment_status", "fulfillment_status");
        sBooksProjectionMap.put("distributor_id", "distributor_id");
        sBooksProjectionMap.put("resource_id", "resource_id");
        sBooksProjectionMap.put("fulfillment_id", "fulfillment_id");
        sBooksProjectionMap.put("has_drm", "has_drm");
        sBooksProjectionMap.put("has_errors", "has_errors");
        sBooksProjectionMap.put("fulfillment_error", "fulfillment_error");
        sBooksProjectionMap.put("zoom_level", "zoom_level");
        sBooksProjectionMap.put("pan_x", "pan_x");
        sBooksProjectionMap.put("pan_y", "pan_y");
        sBooksProjectionMap.put("reflow_enabled", "reflow_enabled");
        sBooksProjectionMap.put("cloud_status", "cloud_status");
        sBooksProjectionMap.put("cloud_uuid", "cloud_uuid");
        sBooksProjectionMap.put("cloud_user_id", "cloud_user_id");
        sBooksProjectionMap.put("cloud_date_last_modified", "cloud_date_last_modified");
        sBooksProjectionMap.put("cloud_url", "cloud_url");
        sBooksProjectionMap.put("cloud_thumbnail_url", "cloud_thumbnail_url");
        sBooksProjectionMap.put("cloud_media_url", "cloud_media_url");
        sBooksProjectionMap.put("cloud_fulfillment_token_url", "cloud_fulfillment_token_url");
        sBooksProjectionMap.put("cloud_reading_locations_url", "cloud_reading_locations_url");
        sBooksProjectionMap.put("cloud_has_media", "cloud_has_media");
        sBooksProjectionMap.put("cloud_download_status", "cloud_download_status");
        sBooksProjectionMap.put("cloud_download_error", "cloud_download_error");
        sBooksProjectionMap.put("cloud_annotations_url", "cloud_annotations_url");
        sBooksProjectionMap.put("subtitle", "subtitle");

        /*
         * Create and initialize Bookmarks projection map
         */
        sBookmarksProjectionMap = new HashMap<>();
        // Same pattern for bookmarks: _id is qualified through Bookmarks.FULL_ID and every other
        // entry passes through unchanged. The keys match the current CREATE_BOOKMARKS_TABLE
        // columns one to one.
        sBookmarksProjectionMap.put("_id", DLReaderDataCommon.Bookmarks.FULL_ID);
        sBookmarksProjectionMap.put("bookmark_type", "bookmark_type");
        sBookmarksProjectionMap.put("book_id", "book_id");
        sBookmarksProjectionMap.put("start_location", "start_location");
        sBookmarksProjectionMap.put("end_location", "end_location");
        sBookmarksProjectionMap.put("color", "color");
        sBookmarksProjectionMap.put("content", "content");
        sBookmarksProjectionMap.put("date_last_modified", "date_last_modified");
        sBookmarksProjectionMap.put("page_number", "page_number");
        sBookmarksProjectionMap.put("uid", "uid");
        sBookmarksProjectionMap.put("note", "note");
        sBookmarksProjectionMap.put("cloud_uuid", "cloud_uuid");
        sBookmarksProjectionMap.put("vclock", "vclock");
        sBookmarksProjectionMap.put("cloud_date_last_modified", "cloud_date_last_modified");
        sBookmarksProjectionMap.put("device_id", "device_id");
        sBookmarksProjectionMap.put("device_name", "device_name");
        sBookmarksProjectionMap.put("app_id", "app_id");
        sBookmarksProjectionMap.put("app_name", "app_name");
        sBookmarksProjectionMap.put("x_location", "x_location");
        sBookmarksProjectionMap.put("y_location", "y_location");
        sBookmarksProjectionMap.put("cloud_deletion_is_pending", "cloud_deletion_is_pending");
        sBookmarksProjectionMap.put("book_uuid", "book_uuid");
        sBookmarksProjectionMap.put("cloud_url", "cloud_url");

        /*
         * Create and initialize VendorIDs projection map
         */
        sVendorIDsProjectionMap = new HashMap<>();
        // Vendor ID columns; the map is used for both the collection URI and the single-row URI.
        sVendorIDsProjectionMap.put("_id", DLReaderDataCommon.VendorIDs.FULL_ID);
        sVendorIDsProjectionMap.put("method", "method");
        sVendorIDsProjectionMap.put("display_name", "display_name");
        sVendorIDsProjectionMap.put("node_ID", "node_ID");
        sVendorIDsProjectionMap.put("type", "type");

        /*
         * Create and initialize the ReadingLocations projection map
         */
        sReadingLocationsProjectionMap = new HashMap<>();
        // Holds only readingLocations' own columns. Book columns are added later, under a "books."
        // prefix, by joinedReadingLocationsAndBooksMap. _id points at ReadingLocations.FULL_ID, so
        // that a plain _id in a joined query means the reading location and not the book.
        sReadingLocationsProjectionMap.put("_id", DLReaderDataCommon.ReadingLocations.FULL_ID);
        sReadingLocationsProjectionMap.put("book_id", "book_id");
        sReadingLocationsProjectionMap.put("device_id", "device_id");
        sReadingLocationsProjectionMap.put("app_id", "app_id");
        sReadingLocationsProjectionMap.put("device_name", "device_name");
        sReadingLocationsProjectionMap.put("app_name", "app_name");
        sReadingLocationsProjectionMap.put("last_read_time", "last_read_time");
        sReadingLocationsProjectionMap.put("page_number", "page_number");
        sReadingLocationsProjectionMap.put("bookmark", "bookmark");

        /*
         * Create and initialize the Book Parameters projection map
         */
        sBookParamsProjectionMap = new HashMap<>();
        // Here _id maps to a bare "_id", which works because book_params is only ever queried
        // alone and never joined in this provider.
        sBookParamsProjectionMap.put("_id", "_id");
        sBookParamsProjectionMap.put("fk_books_id", "fk_books_id");
        sBookParamsProjectionMap.put("is_ark_book", "is_ark_book");
        sBookParamsProjectionMap.put("ark_book_id", "ark_book_id");
        sBookParamsProjectionMap.put("read_percentage", "read_percentage");
        sBookParamsProjectionMap.put("is_downloading", "is_downloading");
        sBookParamsProjectionMap.put("page_count", "page_count");
        sBookParamsProjectionMap.put("current_page", "current_page");
        sBookParamsProjectionMap.put("is_sample", "is_sample");
        sBookParamsProjectionMap.put("product_text", "product_text");
        sBookParamsProjectionMap.put("average_rating", "average_rating");
        sBookParamsProjectionMap.put("metadata", "metadata");

        /*
         * Create and initialize the Book View projection map
         */
        sBookViewProjectionMap = new HashMap<>();
        // Keys are the output column names of CREATE_BOOK_VIEW_VIEW, not of the underlying tables;
        // _id is the book's id, and book_params_row_id is the alias the view gives to the
        // parameter row's own _id. A column added to the view must also be added here before
        // callers can request it.
        sBookViewProjectionMap.put("_id", "_id");
        sBookViewProjectionMap.put("dc_title", "dc_title");
        sBookViewProjectionMap.put("dc_creator", "dc_creator");
        sBookViewProjectionMap.put("dc_format", "dc_format");
        sBookViewProjectionMap.put("thumbnail_url", "thumbnail_url");
        sBookViewProjectionMap.put("fulfillment_status", "fulfillment_status");
        sBookViewProjectionMap.put("fulfillment_error", "fulfillment_error");
        sBookViewProjectionMap.put("date_last_read", "date_last_read");
        sBookViewProjectionMap.put("read_percentage", "read_percentage");
        sBookViewProjectionMap.put("is_ark_book", "is_ark_book");
        sBookViewProjectionMap.put("is_downloading", "is_downloading");
        sBookViewProjectionMap.put("page_count", "page_count");
        sBookViewProjectionMap.put("current_page", "current_page");
        sBookViewProjectionMap.put("file_name", "file_name");
        sBookViewProjectionMap.put("is_sample", "is_sample");
        sBookViewProjectionMap.put("ark_book_id", "ark_book_id");
        sBookViewProjectionMap.put("dc_identifier", "dc_identifier");
        sBookViewProjectionMap.put("subtitle", "subtitle");
        sBookViewProjectionMap.put("dc_publisher", "dc_publisher");
        sBookViewProjectionMap.put("product_text", "product_text");
        sBookViewProjectionMap.put("metadata", "metadata");
        sBookViewProjectionMap.put("location_last_read", "location_last_read");
        sBookViewProjectionMap.put("book_params_row_id", "book_params_row_id");
        sBookViewProjectionMap.put("page_number_last_read", "page_number_last_read");

        /*
         * Create and initialize the Alerts projection map
         */
        sAlertsProjectionMap = new HashMap<>();
        // Alert columns, matching CREATE_ENKL_ALERTS_TABLE including category, isbn and origin.
        sAlertsProjectionMap.put("_id", "_id");
        sAlertsProjectionMap.put("date_downloaded", "date_downloaded");
        sAlertsProjectionMap.put("date_last_read", "date_last_read");
        sAlertsProjectionMap.put("date_received", "date_received");
        sAlertsProjectionMap.put("enkl_id", "enkl_id");
        sAlertsProjectionMap.put("html", "html");
        sAlertsProjectionMap.put("ingress", "ingress");
        sAlertsProjectionMap.put("origin", "origin");
        sAlertsProjectionMap.put("source_url", "source_url");
        sAlertsProjectionMap.put("state", "state");
        sAlertsProjectionMap.put("title", "title");
        sAlertsProjectionMap.put("category", "category");
        sAlertsProjectionMap.put("isbn", "isbn");
    }

    // This creates a SQL TABLE statement for the Books table.
    private static final String CREATE_BOOKS_TABLE = "CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,dc_title TEXT NOT NULL,dc_creator TEXT,dc_publisher TEXT,dc_format TEXT NOT NULL,dc_language TEXT,dc_description TEXT,dc_identifier TEXT,file_name TEXT,thumbnail_url TEXT,date_last_read INTEGER NOT NULL,location_last_read TEXT,page_number_last_read DOUBLE NOT NULL DEFAULT 0,password_required INTEGER NOT NULL,fulfillment_status INTEGER,distributor_id TEXT,resource_id TEXT,fulfillment_id TEXT,has_drm INTEGER NOT NULL,has_errors INTEGER NOT NULL,fulfillment_error TEXT,zoom_level FLOAT,pan_x INTEGER,pan_y INTEGER,reflow_enabled INTEGER,cloud_status INTEGER NOT NULL,cloud_uuid TEXT,cloud_user_id TEXT,cloud_date_last_modified INTEGER,cloud_url TEXT,cloud_thumbnail_url TEXT,cloud_media_url TEXT,cloud_fulfillment_token_url TEXT,cloud_reading_locations_url TEXT,cloud_has_media INTEGER NOT NULL,cloud_download_status INTEGER NOT NULL,cloud_download_error TEXT,cloud_annotations_url TEXT,subtitle TEXT,  UNIQUE(file_name));";

    // This creates a SQL TABLE statement for the Bookmarks table
    private static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,bookmark_type TEXT NOT NULL,book_id INTEGER NOT NULL,start_location TEXT NOT NULL,end_location TEXT,color TEXT,content TEXT,date_last_modified INTEGER NOT NULL,page_number FLOAT NOT NULL,note TEXT,uid TEXT NOT NULL,cloud_uuid TEXT,vclock TEXT NOT NULL DEFAULT '',cloud_date_last_modified INTEGER,app_id TEXT,device_id TEXT,app_name TEXT,device_name TEXT,x_location FLOAT,y_location FLOAT,cloud_deletion_is_pending INTEGER NOT NULL DEFAULT 0,book_uuid TEXT,cloud_url TEXT);";

    // The insert and update triggers enforce that a bookmark refers to an existing book;
    // the delete trigger removes a book's bookmarks when the book is deleted.
    private static final String BOOKMARKS_INSERT_TRIGGER = "CREATE TRIGGER fki_bookmarks_book_id BEFORE INSERT ON bookmarks FOR EACH ROW BEGIN SELECT CASE WHEN (NEW.book_id IS NOT NULL) AND ((SELECT _id FROM books WHERE _id = NEW.book_id) IS NULL) THEN RAISE(ABORT, 'Insert on table bookmarks violates foreign key constraint book_id') END; END;";
    /**
     * Unlike the insert trigger, this one has no IS NOT NULL guard, so any update to a bookmark
     * row aborts when its book_id has no books row, even if the update does not touch book_id.
     * upgradeFourteenToFifteen deletes orphaned bookmarks before a table-wide update for this
     * reason.
     */
    private static final String BOOKMARKS_UPDATE_TRIGGER = "CREATE TRIGGER fku_bookmarks_book_id BEFORE UPDATE ON bookmarks FOR EACH ROW BEGIN SELECT CASE WHEN ((SELECT _id FROM books WHERE _id = NEW.book_id) IS NULL) THEN RAISE(ABORT, 'Update on table bookmarks violates foreign key constraint book_id') END; END;";
    /**
     * Runs on books, not bookmarks: deleting a book first deletes its bookmarks, so the book-id
     * triggers on bookmarks never see an orphan created by a book delete.
     */
    private static final String BOOKMARKS_DELETE_TRIGGER = "CREATE TRIGGER fkd_bookmarks_book_id BEFORE DELETE ON books FOR EACH ROW BEGIN DELETE FROM bookmarks WHERE book_id = OLD._id;END;";

    // This creates a SQL TABLE statement for the Vendor IDs table
    private static final String CREATE_VENDOR_IDS_TABLE = "CREATE TABLE vendorIDs (_id INTEGER PRIMARY KEY AUTOINCREMENT,method TEXT NOT NULL,display_name TEXT NOT NULL,node_ID TEXT,type TEXT);";

    private static final String CREATE_READING_LOCATIONS_TABLE = "CREATE TABLE readingLocations (_id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER NOT NULL REFERENCES books ON DELETE CASCADE ON UPDATE CASCADE,device_id TEXT NOT NULL,app_id TEXT NOT NULL,device_name TEXT NOT NULL,app_name TEXT NOT NULL,last_read_time INTEGER NOT NULL,page_number DOUBLE NOT NULL,bookmark TEXT NOT NULL);";

    /**
     * fk_books_id links a row to books._id only by convention: there is no REFERENCES clause or
     * trigger, so deleting a book leaves its parameter rows in place. The -1 defaults for
     * page_count and current_page are the values upgradeEightToNine treats specially.
     */
    private static final String BOOK_PARAMS_TABLE_CREATE = "CREATE TABLE book_params(_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_books_id INTEGER, is_ark_book INTEGER NOT NULL, ark_book_id TEXT, read_percentage INTEGER NOT NULL, is_downloading INTEGER, page_count INTEGER DEFAULT -1, current_page INTEGER DEFAULT -1, is_sample INTEGER DEFAULT 0, product_text TEXT NOT NULL DEFAULT '', average_rating REAL NOT NULL DEFAULT 0, metadata TEXT NOT NULL DEFAULT '' );";

    /**
     * IF NOT EXISTS lets upgradeSixToSeven and onCreate run this statement when the table is
     * already present; onCreate never drops alerts, so existing alert rows survive a rebuild.
     */
    private static final String CREATE_ENKL_ALERTS_TABLE = "CREATE TABLE IF NOT EXISTS alerts(_id INTEGER PRIMARY KEY AUTOINCREMENT, date_downloaded INTEGER, date_last_read INTEGER, date_received INTEGER, enkl_id INTEGER NOT NULL, html TEXT, ingress TEXT, source_url TEXT, state INTEGER NOT NULL, title TEXT, category INTEGER NOT NULL DEFAULT 0, isbn TEXT NOT NULL DEFAULT '', origin TEXT NOT NULL DEFAULT '');";

    /**
     * This is the view of the book table that is sent to the UI.
     */
    private static final String CREATE_BOOK_VIEW_VIEW = "CREATE VIEW book_view AS SELECT B._id, B.dc_title, B.dc_creator, B.dc_identifier, B.thumbnail_url, B.fulfillment_status, B.fulfillment_error, B.date_last_read, B.file_name, B.dc_format, B.subtitle, P.read_percentage, P.is_ark_book, P.is_downloading, P.page_count, P.current_page, P.is_sample, P.ark_book_id, B.dc_publisher, P.product_text, P.metadata, B.location_last_read, P._id AS book_params_row_id, B.page_number_last_read  FROM books B LEFT OUTER JOIN book_params P ON B._id = P.fk_books_id;";

    /**
     * Codes returned by the UriMatcher; the even codes in this group are the single-row "/#"
     * variants of the odd collection codes before them.
     */
    private static final int BOOKS = 1;
    private static final int BOOK_ID = 2;
    private static final int BOOKMARKS = 3;
    private static final int BOOKMARK_ID = 4;
    private static final int VENDORIDS = 5;
    private static final int VENDORIDS_ID = 6;
    private static final int READINGLOCATIONS = 7;
    private static final int READINGLOCATION_ID = 8;
    /**
     * Second group of codes, used by book_params, book_view and the alerts URIs. book_view has
     * only a collection code, so it can be queried but never written through this provider.
     */
    private static final int BOOK_PARAMS = 101;
    private static final int BOOK_PARAMS_ID = 102;
    private static final int BOOK_VIEW = 103;
    private static final int ALERTS = 104;
    private static final int ALERT_ID = 105;

    /**
     * Older view shape that still selects B.needs_fulfillment, so it can only be created while
     * books has that column; upgrade steps 7→8, 8→9 and 9→10 use it, and upgradeTenToEleven drops
     * it before that column disappears.
     */
    private static final String CREATE_BOOK_VIEW_VIEW_v6 = "CREATE VIEW book_view AS SELECT B._id, B.dc_title, B.dc_creator, B.thumbnail_url, B.needs_fulfillment, B.fulfillment_error, B.date_last_read, B.file_name, B.dc_format, P.read_percentage, P.is_ark_book, P.is_downloading, P.page_count, P.current_page, P.is_sample  FROM books B LEFT OUTER JOIN book_params P ON B._id = P.fk_books_id;";

    /**
     * The view of the book table for version 16.
     * It does not contain the fields added later:
     *     P.ark_book_id, B.subtitle, B.dc_identifier, B.dc_publisher, P.product_text, P.metadata
     */
    private static final String CREATE_BOOK_VIEW_VIEW_v16 = "CREATE VIEW book_view AS SELECT B._id, B.dc_title, B.dc_creator, B.thumbnail_url, B.fulfillment_status, B.fulfillment_error, B.date_last_read, B.file_name, B.dc_format, P.read_percentage, P.is_ark_book, P.is_downloading, P.page_count, P.current_page, P.is_sample  FROM books B LEFT OUTER JOIN book_params P ON B._id = P.fk_books_id;";

    /**
     * The BookView using the new fields (as in version 19).
     */
    private static final String CREATE_BOOK_VIEW_VIEW_v19 = "CREATE VIEW book_view AS SELECT B._id, B.dc_title, B.dc_creator, B.dc_identifier, B.thumbnail_url, B.fulfillment_status, B.fulfillment_error, B.date_last_read, B.file_name, B.dc_format, B.subtitle, P.read_percentage, P.is_ark_book, P.is_downloading, P.page_count, P.current_page, P.is_sample, P.ark_book_id  FROM books B LEFT OUTER JOIN book_params P ON B._id = P.fk_books_id;";

    /**
     * This helper class creates the DLReader database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Null cursor factory means the default cursors; opening is deferred until the first
         * getReadableDatabase or getWritableDatabase call.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the full current schema. It is called by SQLiteOpenHelper for a new file and also
         * by onUpgrade as a fallback, which is why it starts by dropping tables that may already
         * exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            HLog.d(TAG, "DatabaseHelper onCreate, db.getVersion(): " + db.getVersion());
            // Dropping books and bookmarks also drops the three triggers attached to them, so the
            // CREATE TRIGGER statements below do not collide with old ones when this runs on an
            // existing database.
            db.execSQL("DROP TABLE IF EXISTS books;");
            db.execSQL("DROP TABLE IF EXISTS bookmarks;");
            db.execSQL("DROP TABLE IF EXISTS vendorIDs;");
            db.execSQL("DROP TABLE IF EXISTS readingLocations;");
            // books must exist before the bookmark triggers are created, because their bodies
            // refer to books; readingLocations also references books.
            db.execSQL(CREATE_BOOKS_TABLE);
            db.execSQL(CREATE_BOOKMARKS_TABLE);
            // Triggers are created right after the bookmarks table they guard, and the delete
            // trigger needs both tables.
            db.execSQL(BOOKMARKS_INSERT_TRIGGER);
            db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
            db.execSQL(BOOKMARKS_DELETE_TRIGGER);
            // vendorIDs has no IF NOT EXISTS, so the drop at the top is what lets a repeat run
            // succeed.
            db.execSQL(CREATE_VENDOR_IDS_TABLE);
            db.execSQL(CREATE_READING_LOCATIONS_TABLE);
            HLog.d(TAG, "DatabaseHelper onCreate, DROP TABLE book_params ...");
            // book_params is dropped and recreated here, after the core tables, and before the
            // view that joins it.
            db.execSQL("DROP TABLE IF EXISTS book_params;");
            HLog.d(TAG, "DatabaseHelper onCreate, CREATE TABLE book_params ...");
            db.execSQL(BOOK_PARAMS_TABLE_CREATE);
            HLog.d(TAG, "DatabaseHelper onCreate, DROP VIEW book_view ...");
            // The view must be recreated last because it selects columns from both books and
            // book_params in their current shape.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            HLog.d(TAG, "DatabaseHelper onCreate, CREATE VIEW book_view ...");
            // Uses the current view definition, so a fresh database needs none of the older view
            // constants.
            db.execSQL(CREATE_BOOK_VIEW_VIEW);
            HLog.d(TAG, "DatabaseHelper onCreate, CREATE TABLE IF NOT EXISTS alerts ...");
            // Alerts is the only table not dropped first; its IF NOT EXISTS form keeps old alert
            // rows across a rebuild.
            db.execSQL(CREATE_ENKL_ALERTS_TABLE);
            HLog.d(TAG, "DatabaseHelper onCreate exit");
        }

        /**
         * Only delegates to the base class; foreign keys are enabled in onOpen instead.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
        }

        /**
         * Runs on every open after create or upgrade has finished.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                // Without this, SQLite ignores the REFERENCES clause on readingLocations, and
                // deleting a book would leave its reading locations behind.
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        /**
         * SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION, so
         * oldVersion starts between 1 and 22. Each block runs one step and bumps the counter, so
         * the next block's test matches. Example: a database at 17 runs 17→18, 18→19 and so on
         * through 22→23 and ends with oldVersion 23.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logged at warning level so upgrades show up without debug logging enabled.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

            // If an upgrade step fails, recreate the database from scratch.
            try {

                // Apply each schema change in turn
                if (oldVersion == 1) {
                    // A version 1 database enters here and falls through every following step in
                    // turn.
                    upgradeOneToTwo(db);
                    // This increment is what makes the next if match; a step added without one
                    // would stop the chain and trigger the rebuild below.
                    oldVersion++;
                }

                if (oldVersion == 2) {
                    upgradeTwoToThree(db);
                    oldVersion++;
                }

                if (oldVersion == 3) {
                    upgradeThreeToFour(db);
                    oldVersion++;
                }

                if (oldVersion == 4) {
                    upgradeFourToFive(db);
                    oldVersion++;
                }

                if (oldVersion == 5) {
                    upgradeFiveToSix(db);
                    oldVersion++;
                }

                if (oldVersion == 6) {
                    upgradeSixToSeven(db);
                    oldVersion++;
                }

                if (oldVersion == 7) {
                    upgradeSevenToEight(db);
                    oldVersion++;
                }

                if (oldVersion == 8) {
                    upgradeEightToNine(db);
                    oldVersion++;
                }

                if (oldVersion == 9) {
                    upgradeNineToTen(db);
                    oldVersion++;
                }

                if (oldVersion == 10) {
                    upgradeTenToEleven(db);
                    oldVersion++;
                }

                if (oldVersion == 11) {
                    upgradeElevenToTwelve(db);
                    oldVersion++;
                }

                if (oldVersion == 12) {
                    upgradeTwelveToThirteen(db);
                    oldVersion++;
                }

                if (oldVersion == 13) {
                    upgradeThirteenToFourteen(db);
                    oldVersion++;
                }

                if (oldVersion == 14) {
                    upgradeFourteenToFifteen(db);
                    oldVersion++;
                }
                if (oldVersion == 15) {
                    upgradeFifteenToSixteen(db);
                    oldVersion++;
                }

                if (oldVersion == 16) {
                    upgradeSixteenToSeventeen(db);
                    oldVersion++;
                }

                if (oldVersion == 17) {
                    upgradeSeventeenToEighteen(db);
                    oldVersion++;
                }

                if (oldVersion == 18) {
                    upgradeEighteenToNineteen(db);
                    oldVersion++;
                }

                if (oldVersion == 19) {
                    upgradeNineteenToTwenty(db);
                    oldVersion++;
                }

                if (oldVersion == 20) {
                    upgradeTwentyToTwentyOne(db);
                    oldVersion++;
                }

                if (oldVersion == 21) {
                    upgradeTwentyOneToTwentyTwo(db);
                    oldVersion++;
                }

                if (oldVersion == 22) {
                    upgradeTwentyTwoToTwentyThree(db);
                    oldVersion++;
                }

            } catch (SQLException e) {
                // Any SQLException from a step lands here, for example a duplicate ALTER ADD
                // COLUMN or a UNIQUE conflict while copying books. The database is then rebuilt
                // empty apart from alerts.
                Log.e(TAG, "Something went wrong and we try to do onCreate anew.", e);
                // After this the counter is still below DATABASE_VERSION, so the check below calls
                // onCreate again; because onCreate drops what it creates first, the second run
                // produces the same schema.
                onCreate(db);
            }

            // If the upgrade did not reach the current version, recreate the database.
            if (oldVersion != DATABASE_VERSION) {
                // Also covers a chain that stops early without throwing, so the database always
                // ends at the current schema.
                onCreate(db);
            }
        }

        /**
         * Upgrades books table using ALTER TABLE to add new fields (zoom level, pan X and Y).
         * @param db
         */
        private void upgradeOneToTwo(SQLiteDatabase db) {
            // Fetches at most one row only to read the column names; the cursor reports columns
            // even when the table is empty.
            Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0,1", "books"), null);

            // getColumnIndex returns -1 for an absent column, so zoom_level is added only when
            // missing.
            if (cursor.getColumnIndex("zoom_level") == -1) {
                db.execSQL("ALTER TABLE books ADD COLUMN zoom_level FLOAT DEFAULT 1.0;");
            }

            cursor.close();

            // pan_x and pan_y are added without a check; if either already exists, the ALTER
            // throws and onUpgrade rebuilds the database.
            db.execSQL("ALTER TABLE books ADD COLUMN pan_x INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE books ADD COLUMN pan_y INTEGER DEFAULT 0;");
        }

        /**
         * Upgrades books table using ALTER TABLE to add a reflow enabled field
         * @param db
         */
        private void upgradeTwoToThree(SQLiteDatabase db) {
            // Existing rows get 0, so reflow starts off for every book already in the library.
            db.execSQL("ALTER TABLE books ADD COLUMN reflow_enabled INTEGER DEFAULT 0;");
        }

        /**
         * Creates the bookmarks table and its triggers
         * @param db
         */
        private void upgradeThreeToFour(SQLiteDatabase db) {
            // Uses the current bookmarks definition, so the table gets columns such as note, uid
            // and vclock here already; the later column checks in upgradeFourToFive and
            // upgradeSixToSeven keep them from being added twice.
            db.execSQL(CREATE_BOOKMARKS_TABLE);
            db.execSQL(BOOKMARKS_INSERT_TRIGGER);
            db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
            db.execSQL(BOOKMARKS_DELETE_TRIGGER);
        }

        /**
         * Upgrades bookmarks using ALTER TABLE to separate note text from content text
         * @param db
         */
        private void upgradeFourToFive(SQLiteDatabase db) {
            // Adds note if it is missing, then for rows whose bookmark_type is 'bookmark' moves
            // content into note and clears content in one UPDATE; SQL evaluates both right-hand
            // sides against the old row, so note receives the old content even though content is
            // set to NULL in the same statement. Highlights keep their content.
            Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0,1", "bookmarks"), null);

            // Needed because a table created by upgradeThreeToFour already has note, and adding it
            // again would throw.
            if (cursor.getColumnIndex("note") == -1) {
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN note TEXT;");
            }

            // Closed before the UPDATE so the probe cursor does not stay open across the write.
            cursor.close();

            // move the bookmark content to the NOTE field AND remove (set to null) bookmark CONTENT (for bookmark type only)
            db.execSQL(String.format("UPDATE %s SET %s=%s, %s=NULL WHERE %s='%s'",
                    "bookmarks",
                    "note", "content",
                    "content",
                    "bookmark_type", "bookmark"));
        }

        /**
         * Upgrades books table to replace the file_url field with file_name.
         * Also extracts the filename from the file_url for all current books.
         * The table is recreated because ALTER TABLE cannot add a UNIQUE column.
         * @param db
         */
        private void upgradeFiveToSix(SQLiteDatabase db) {
            // add the file name column
            db.execSQL("ALTER TABLE books ADD COLUMN file_name TEXT NOT NULL DEFAULT ''");

            // go through and update all of the rows
            Cursor cursor = db.query("books", new String[]{ "_id", "file_url" }, null, null, null, null, null);

            // Fills the new file_name for every book from its old file_url. moveToFirst returns
            // false on an empty table, so nothing runs there. Each row is updated by its _id with
            // a bound argument.
            if (cursor.moveToFirst()) {
                do {
                    // parse the url
                    String path = cursor.getString(cursor.getColumnIndex("file_url"));
                    // The id is taken before the update so each row is written back by primary
                    // key.
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // LibraryDatabaseRoutines.getFilenameWithoutPath reduces the stored path to
                    // its last part, which is what later code joins with
                    // ReaderApp.getDocumentsDirectory().
                    String filename = LibraryDatabaseRoutines.getFilenameWithoutPath(path);
                    ContentValues cv = new ContentValues();
                    cv.put("file_name", filename);
                    // One UPDATE per row; the where string formats to "(_id=?)".
                    db.update("books", cv, String.format("(%s=?)", "_id"), new String[]{ String.valueOf(id) } );
                } while (cursor.moveToNext());
            }

            // Closed before the rename so no open cursor refers to the table being renamed.
            cursor.close();

            // now create the next table
            db.execSQL("ALTER TABLE books RENAME TO books_temp;");
            // The table is rebuilt so file_name can carry NOT NULL and UNIQUE. file_url is not in
            // the new definition, so it disappears. Two books whose paths end in the same file
            // name make the copy below fail, and onUpgrade then rebuilds.
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,dc_title TEXT NOT NULL,dc_creator TEXT,dc_publisher TEXT,dc_format TEXT NOT NULL,dc_language TEXT,dc_description TEXT,dc_identifier TEXT,file_name TEXT NOT NULL,thumbnail_url TEXT,date_last_read INTEGER NOT NULL,location_last_read TEXT,password_required INTEGER NOT NULL,needs_fulfillment INTEGER NOT NULL,has_drm INTEGER NOT NULL,has_errors INTEGER NOT NULL,fulfillment_error TEXT,zoom_level FLOAT,pan_x INTEGER,pan_y INTEGER,reflow_enabled INTEGER, UNIQUE(file_name));");
            // Explicit column lists copy _id unchanged, so bookmark rows keep pointing at the
            // right books.
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
                    "books",
                    "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, needs_fulfillment, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled",
                    "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, needs_fulfillment, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled",
                    "books_temp"));
            // Removes the old copy once all rows are in the new books table.
            db.execSQL("DROP TABLE books_temp;");
        }

        /**
         * Upgrades from Six to Seven.
         * Adds the uid member to the bookmarks table and creates the alerts table.
         * @param db
         */
        private void upgradeSixToSeven(SQLiteDatabase db) {
            // add uid to the bookmark table
            Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0,1", "bookmarks"), null);
            // Skipped when uid already exists, for example when bookmarks was created by
            // upgradeThreeToFour with the current definition.
            if (cursor.getColumnIndex("uid") == -1) {
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN uid TEXT;");
            }
            // Safe to run when alerts exists because of its IF NOT EXISTS clause.
            db.execSQL(CREATE_ENKL_ALERTS_TABLE);
            // The cursor stays open until here, across the two statements above.
            cursor.close();
        }

        /**
         * Upgrades from Seven to Eight.
         * This adds the fields page_count and current_page to the book params and the book_view.
         * @param db
         */
        private void upgradeSevenToEight(SQLiteDatabase db) {
            // -1 is the default that upgradeEightToNine's clamping turns into 0 for audiobooks.
            db.execSQL("ALTER TABLE book_params ADD COLUMN page_count INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE book_params ADD COLUMN current_page INTEGER DEFAULT -1;");

            // DROP VIEW without IF EXISTS throws when the view is absent; the catch then skips the
            // CREATE too, leaving no view until upgradeEightToNine creates it.
            try {
                // The view is rebuilt so it exposes the two new book_params columns.
                db.execSQL("DROP VIEW book_view;");
                db.execSQL(CREATE_BOOK_VIEW_VIEW_v6);
            } catch (SQLException e) {
                // the view does not exist yet; nothing to recreate
            }
        }

        /**
         * Upgrades from Eight to Nine.
         * Adds is_sample to the book params, and for all audiobooks divides
         * their page_count and current_page fields by 1000.
         * @param db
         */
        private void upgradeEightToNine(SQLiteDatabase db) {
            // add is_sample to the book params table
            HLog.d(TAG, "upgradeEightToNine 1) ALTER TABLE book_params ADD COLUMN is_sample INTEGER NOT NULL;");
            // Must come before the view is recreated, because the v6 view selects P.is_sample.
            db.execSQL("ALTER TABLE book_params ADD COLUMN is_sample INTEGER DEFAULT 0;");
            // IF EXISTS covers the case where upgradeSevenToEight left no view.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            db.execSQL(CREATE_BOOK_VIEW_VIEW_v6);
            // look up all audiobooks
            HLog.d(TAG, "upgradeEightToNine 2) look up all audio books ...");
            // Read through book_view, so _id is the books row id and the book_params columns come
            // from the LEFT OUTER JOIN; books without a parameter row give NULL for them.
            String[] projection = new String[] {
                    "_id",
                    "file_name",
                    "dc_format",
                    "is_ark_book",
                    "read_percentage",
                    "page_count",
                    "current_page" };
            // The builder is reused below for the inner book_params query by changing its tables;
            // this does not affect the cursor already returned.
            SQLiteQueryBuilder book_view_query = new SQLiteQueryBuilder();
            book_view_query.setTables("book_view");
            // No selection, so every book is visited.
            Cursor cursor = book_view_query.query(db, projection, null, null, null, null, null);
            // Null check guards the loop; the cursor is closed only inside this branch.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // dc_format and file_name come from books, where both are NOT NULL after
                    // upgradeFiveToSix, so the comparisons below do not meet null.
                    String dc_format = cursor.getString(cursor.getColumnIndex("dc_format"));
                    String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                    // A book counts as audio if its format matches one of four MIME types ignoring
                    // case, or if its file name ends in one of eight extensions; the extension
                    // tests are case sensitive, so "BOOK.MP3" only matches if its format does.
                    if (dc_format.equalsIgnoreCase("audio/aac")
                            || dc_format.equalsIgnoreCase("audio/mp3")
                            || dc_format.equalsIgnoreCase("audio/m3u")
                            || dc_format.equalsIgnoreCase("audio/mpeg")
                            || file_name.endsWith(".m3u")
                            || file_name.endsWith(".m3u8")
                            || file_name.endsWith(".aac")
                            || file_name.endsWith(".mp3")
                            || file_name.endsWith(".mpg")
                            || file_name.endsWith(".mpeg")
                            || file_name.endsWith(".mp4")
                            || file_name.endsWith(".m4a")
                            ) {
                        // Integer division then a floor of 0. Example: 125400 becomes 125; the
                        // default -1 becomes 0 in Java integer division, and NULL from a missing
                        // parameter row reads as 0 and stays 0.
                        int pageCount = Math.max(0, cursor.getInt(cursor.getColumnIndex("page_count")) / 1000);
                        int currentPage = Math.max(0, cursor.getInt(cursor.getColumnIndex("current_page")) / 1000);
                        cursor.getInt(cursor.getColumnIndex("read_percentage"));
                        // The view's _id is the books id, not the parameter row's id, which is why
                        // it is matched against fk_books_id both in the inner query and in the
                        // UPDATE below.
                        long book_params_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        // NULL when the book has no parameter row, which getLong reads as 0, so
                        // the lookup below is skipped.
                        long isArkBook = cursor.getLong(cursor.getColumnIndexOrThrow("is_ark_book"));
                        HLog.v(TAG, "We have an audiobook: " + file_name + " / " + dc_format + ", bookParamId: " + book_params_id + ", isArkBook: " + (isArkBook == 1));
                        // Only logs whether the book has an ARK id
                        if (1 == isArkBook) {
                            // The builder now targets book_params; it is only used for this lookup
                            // in each loop pass.
                            book_view_query.setTables("book_params");
                            // Finds the parameter row by the book id; only the first match is
                            // read.
                            Cursor c2 = book_view_query.query(db, new String[]{"ark_book_id"},
                                    "fk_books_id=?",
                                    new String[]{Long.toString(book_params_id)},
                                    null, null, null);
                            if (null != c2) {
                                if (c2.moveToFirst()) {
                                    String arkId = c2.getString(c2.getColumnIndex("ark_book_id"));
                                    // "-1" is compared as a string because ark_book_id is a TEXT
                                    // column.
                                    if (!arkId.equals("-1")) {
                                        HLog.d(TAG, "\t... and the current book is an ARK book (id " + arkId + ").");
                                    } else {
                                        HLog.d(TAG, "\t... not an ARK book (no ARK id).");
                                    }
                                }
                                c2.close();
                            } else {
                                HLog.d(TAG, "\t... c2 was null or empty.");
                            }
                        }
                        // The UPDATE runs for every detected audiobook unless the id is -1; books
                        // with no parameter row match nothing and change nothing.
                        if (-1 != book_params_id) {
                            // Only numbers are concatenated into the SQL, so no quoting is needed.
                            String updateString = "UPDATE book_params SET page_count"
                                    + "=" + pageCount + ", current_page=" + currentPage
                                    + " WHERE fk_books_id=" + book_params_id;

                            HLog.d(TAG, "\tUpdate string: " + updateString);
                            db.execSQL(updateString);
                        }
                    }
                }
                // Closes the outer cursor after all audiobooks have been updated.
                cursor.close();
            }
        }

        /**
         * Upgrades from Nine to Ten by recreating the book view.
         * @param db
         */
        private void upgradeNineToTen(SQLiteDatabase db) {
            // drop the view first
            db.execSQL("DROP VIEW book_view;");
            // re-create the view now without needing to modify the data tables.
            db.execSQL(CREATE_BOOK_VIEW_VIEW_v6);
        }

        /**
         * Upgrades from Ten to Eleven.
         * Runs the Peldevo upgrade steps 6-->11 and recreates the book view,
         * which now uses fulfillment_status instead of needs_fulfillment.
         * @param db
         */
        private void upgradeTenToEleven(SQLiteDatabase db) {
            // Drops the view and vendorIDs, then runs five helper steps that rebuild books with
            // fulfillment_status, add cloud columns and reading locations, and recreates the view
            // in the v16 shape in between.
            HLog.d(TAG, "Now trying to redo all of Peldevo' changes.");
            // First of all, drop the view
            HLog.d(TAG, "DROP VIEW IF EXISTS book_view;");
            // The current view selects needs_fulfillment, which the next helper removes from
            // books, so it is dropped first and replaced after that helper.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            HLog.d(TAG, "Doing DROP TABLE IF EXISTS vendorIDs; (since the PDC reports errors about this)");
            // The next helper creates vendorIDs without IF NOT EXISTS, so any existing table has
            // to go first.
            db.execSQL("DROP TABLE IF EXISTS vendorIDs;");
            // Must run before the v16 view is created, because that view selects
            // fulfillment_status, which this helper adds.
            upgradeSixToSevenByPeldevo(db);
            HLog.d(TAG, "finished Peldevo 6-->7, so now BOOK_VIEW_VIEW_CREATE_v16");
            // Created after the books rebuild so the view binds to the new table.
            db.execSQL(CREATE_BOOK_VIEW_VIEW_v16);
            // The order matters: each helper expects the columns the previous one left, for
            // example upgradeTenToElevenByPeldevo updates cloud_date_last_modified, which
            // upgradeSevenToEightByPeldevo creates.
            upgradeSevenToEightByPeldevo(db);
            upgradeEightToNineByPeldevo(db);
            upgradeNineToTenByPeldevo(db);
            upgradeTenToElevenByPeldevo(db);
            HLog.d(TAG, "There. Now the rest is redoing Peldevo 11-->16, which is none of our business.");
        }

        /**
         * Creates vendorIDs, copies needs_fulfillment into a new fulfillment_status column, then
         * rebuilds books without needs_fulfillment, keeping every _id.
         */
        private void upgradeSixToSevenByPeldevo(SQLiteDatabase db) {
            // add vendorIDs table
            db.execSQL(CREATE_VENDOR_IDS_TABLE);

            // add fulfillment_status and remove needs_fulfillment
            db.execSQL("ALTER TABLE books ADD COLUMN fulfillment_status INTEGER NOT NULL DEFAULT 0");
            // Copies each book's old flag, so the 0/1 values carry over as fulfillment statuses.
            db.execSQL("UPDATE books SET fulfillment_status = needs_fulfillment");

            // Clears a leftover temp table from an earlier attempt, since the rename below fails
            // if books_temp already exists.
            db.execSQL("DROP TABLE IF EXISTS books_temp;");
            // Renaming instead of copying keeps the data in place while the new books table is
            // created under the old name.
            db.execSQL("ALTER TABLE books RENAME TO books_temp;");

            // The new definition lists fulfillment_status as NOT NULL and omits needs_fulfillment;
            // file_name keeps its UNIQUE constraint.
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,dc_title TEXT NOT NULL,dc_creator TEXT,dc_publisher TEXT,dc_format TEXT NOT NULL,dc_language TEXT,dc_description TEXT,dc_identifier TEXT,file_name TEXT NOT NULL,thumbnail_url TEXT,date_last_read INTEGER NOT NULL,location_last_read TEXT,password_required INTEGER NOT NULL,fulfillment_status INTEGER NOT NULL,has_drm INTEGER NOT NULL,has_errors INTEGER NOT NULL,fulfillment_error TEXT,zoom_level FLOAT,pan_x INTEGER,pan_y INTEGER,reflow_enabled INTEGER, UNIQUE(file_name));");

            // Explicit lists copy _id unchanged, so bookmarks keep pointing at the right books.
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
                    "books",
                    "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled",
                    "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled",
                    "books_temp"));

            // The temp table holds the only copy of needs_fulfillment, which is gone after this.
            db.execSQL("DROP TABLE books_temp;");
        }

        /**
         * Renames books first, adds three NOT NULL columns with default 0 to the temp copy, then
         * creates the new books table and copies the rows across. The new NOT NULL columns thus
         * have values in every copied row, while the other new cloud and distributor columns are
         * left NULL.
         */
        private void upgradeSevenToEightByPeldevo(SQLiteDatabase db) {
            // add cloud-related fields
            db.execSQL("ALTER TABLE books RENAME TO books_temp;");
            // Added to the temp table rather than the new one so the INSERT ... SELECT below can
            // read them.
            db.execSQL("ALTER TABLE books_temp ADD COLUMN cloud_status INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE books_temp ADD COLUMN cloud_has_media INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE books_temp ADD COLUMN cloud_download_status INTEGER NOT NULL DEFAULT 0");

            // fulfillment_status becomes nullable here and file_name loses NOT NULL but keeps
            // UNIQUE; cloud_uuid, cloud_user_id and the cloud URL columns are nullable.
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,dc_title TEXT NOT NULL,dc_creator TEXT,dc_publisher TEXT,dc_format TEXT NOT NULL,dc_language TEXT,dc_description TEXT,dc_identifier TEXT,file_name TEXT,thumbnail_url TEXT,date_last_read INTEGER NOT NULL,location_last_read TEXT,password_required INTEGER NOT NULL,fulfillment_status INTEGER,distributor_id TEXT,resource_id TEXT,has_drm INTEGER NOT NULL,has_errors INTEGER NOT NULL,fulfillment_error TEXT,zoom_level FLOAT,pan_x INTEGER,pan_y INTEGER,reflow_enabled INTEGER,cloud_status INTEGER NOT NULL,cloud_uuid TEXT,cloud_user_id TEXT,cloud_date_last_modified INTEGER,cloud_url TEXT,cloud_thumbnail_url TEXT,cloud_media_url TEXT,cloud_has_media INTEGER NOT NULL,cloud_download_status INTEGER NOT NULL,cloud_download_error TEXT, UNIQUE(file_name));");
            // The copied list includes the three columns just added to books_temp, which supply
            // the NOT NULL cloud values.
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
                    "books",
                    "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled, cloud_status, cloud_has_media, cloud_download_status",
                    "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled, cloud_status, cloud_has_media, cloud_download_status",
                    "books_temp"));

            // Drops the old table once the copy is done.
            db.execSQL("DROP TABLE books_temp;");
        }

        /**
         * Adds cloud_reading_locations_url and sets the same cloud_date_last_modified on every
         * book.
         */
        private void upgradeEightToNineByPeldevo(SQLiteDatabase db) {
            // add cloud_reading_locations_url for reading locations cloud related
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_reading_locations_url TEXT");

            // 2440588 is the Julian day number of Jan. 1, 1970.
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Uses the current definition, so the cascades to books apply from this point on.
         */
        private void upgradeNineToTenByPeldevo(SQLiteDatabase db) {
            // add readingLocations table
            db.execSQL(CREATE_READING_LOCATIONS_TABLE);
        }

        /**
         * Adds fulfillment_id, marks every existing book as having DRM and resets
         * cloud_date_last_modified for all rows.
         */
        private void upgradeTenToElevenByPeldevo(SQLiteDatabase db) {
            // add fulfillment id
            db.execSQL("ALTER TABLE books ADD COLUMN fulfillment_id TEXT");
            // No where clause, so every book gets has_drm 1, regardless of its earlier value.
            db.execSQL("UPDATE books SET has_drm = 1");

            // 2440588 is the Julian day number of Jan. 1, 1970.
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Adds cloud_fulfillment_token_url and resets cloud_date_last_modified on every book.
         */
        private void upgradeElevenToTwelve(SQLiteDatabase db) {
            // add fulfillment token url
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_fulfillment_token_url TEXT");

            // 2440588 is the Julian day number of Jan. 1, 1970.
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Changes no schema; it only resets cloud_date_last_modified on every book.
         */
        private void upgradeTwelveToThirteen(SQLiteDatabase db) {
            // 2440588 is the Julian day number of Jan. 1, 1970.
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        private void upgradeThirteenToFourteen(SQLiteDatabase db) {
            // SQLite accepts NOT NULL on an added column only with a non-null default; existing
            // books get 0.
            db.execSQL("ALTER TABLE books ADD COLUMN page_number_last_read DOUBLE NOT NULL DEFAULT 0");
        }

        /**
         * Adds the cloud and sync columns to bookmarks, deletes bookmarks whose book is gone,
         * gives every bookmark one shared vector clock, and adds cloud_annotations_url to books.
         */
        private void upgradeFourteenToFifteen(SQLiteDatabase db) {
            // add bookmark cloud columns
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_uuid TEXT;");
            // NOT NULL with the empty-string default lets existing rows pass until the update
            // below fills them.
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN vclock TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_date_last_modified INTEGER;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN app_id TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN device_id TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN app_name TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN device_name TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN x_location FLOAT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN y_location FLOAT;");

            // Delete all bookmarks whose book ID is not in the books table
            try {
                // Must run before the table-wide update, because BOOKMARKS_UPDATE_TRIGGER aborts
                // any update to a row whose book_id has no books row; a failure is only logged.
                db.execSQL("DELETE FROM bookmarks WHERE book_id NOT IN (SELECT _id FROM books);");
            } catch (SQLException e) {
                Log.e(TAG, "Couldn't delete from DB: " + e.getLocalizedMessage(), e);
            }

            // give all bookmarks the same initial vector clock
            ContentValues values = new ContentValues();
            // One new VectorClock, serialized to JSON once, is written to every row, so all
            // bookmarks start from the same clock.
            VectorClock vcValues = new VectorClock();
            values.put("vclock", vcValues.toJSON().toString());
            try {
                // Null where updates all rows; a RAISE(ABORT) from the update trigger surfaces as
                // SQLiteConstraintException.
                db.update("bookmarks", values, null, null);
            } catch (SQLiteConstraintException e) {
                // The exception is logged and the step carries on to the books changes below.
                Log.e(TAG, "We have an SQLiteConstraintException: " + e.getLocalizedMessage());
                Log.e(TAG, "This probably is nothing to worry about.", e);
            }
            // add cloud columns
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_annotations_url TEXT");
            // 2440588 is the Julian day number of Jan. 1, 1970.
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Adds cloud_deletion_is_pending (0 for existing rows), book_uuid and cloud_url to
         * bookmarks, then sets cloud_date_last_modified on every bookmark.
         */
        private void upgradeFifteenToSixteen(SQLiteDatabase db) {
            // add bookmark cloud columns
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_deletion_is_pending INTEGER NOT NULL DEFAULT 0");
            // Left NULL for existing bookmarks; nothing in this step fills it.
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN book_uuid TEXT");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_url TEXT");
            // 2440588 is the Julian day number of Jan. 1, 1970.
            db.execSQL("UPDATE bookmarks SET cloud_date_last_modified = 2440588");
        }

        /**
         * Rebuilds the view in the v16 shape, which reads fulfillment_status rather than
         * needs_fulfillment.
         */
        private void upgradeSixteenToSeventeen(SQLiteDatabase db) {
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            db.execSQL(CREATE_BOOK_VIEW_VIEW_v16);
        }
        /**
         * Upgrade to version 18. Recreates the alerts table and adds
         * product_text, average_rating and metadata to the book params.
         * @param db
         */
        private void upgradeSeventeenToEighteen(SQLiteDatabase db) {
            // Dropping before the create discards every stored alert and gives the table the
            // current columns, including category, isbn and origin.
            db.execSQL("DROP TABLE IF EXISTS alerts;");
            db.execSQL(CREATE_ENKL_ALERTS_TABLE);
            // Now we only add the three new book fields to the book_params table.
            db.execSQL("ALTER TABLE book_params ADD COLUMN product_text TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE book_params ADD COLUMN average_rating REAL NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE book_params ADD COLUMN metadata TEXT NOT NULL DEFAULT '';");
        }

        /**
         * Upgrade to Version 19 by adding SUBTITLE to books.
         * @param db
         */
        private void upgradeEighteenToNineteen(SQLiteDatabase db) {
            // Adds subtitle to books and then rebuilds the view in the v19 shape.
            HLog.v(TAG, "upgradeEighteenToNineteen enter");
            // Put SUBTITLE in the table.
            db.execSQL("ALTER TABLE books ADD COLUMN subtitle TEXT;");
            // Recreate the book view with the new fields.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            // The v19 view selects B.subtitle, so it must be created after the ALTER above.
            db.execSQL(CREATE_BOOK_VIEW_VIEW_v19);
        }

        /**
         * Adds the origin to the alerts table.
         * @param db
         */
        private void upgradeNineteenToTwenty(SQLiteDatabase db) {
            // Adds origin only if absent; alerts created by upgradeSeventeenToEighteen already has
            // it, and adding it again would throw.
            HLog.v(TAG, "upgradeNineteenToTwenty: add 'origin' to EnklAlerts table.");
            Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0,1", "alerts"), null);
            // Probes the column list with the same zero-or-one-row query used by the earlier
            // steps.
            if (cursor.getColumnIndex("origin") == -1) {
                db.execSQL("ALTER TABLE alerts ADD COLUMN origin TEXT NOT NULL DEFAULT ''");
            }
            cursor.close();
        }

        /**
         * Version 20-->21 recreates the BookView with its current fields.
         * @param db
         */
        private void upgradeTwentyToTwentyOne(SQLiteDatabase db) {
            // Switches the view to the current definition. Its columns (ark_book_id, dc_publisher,
            // product_text, metadata, location_last_read and page_number_last_read) all exist by
            // this version.
            HLog.v(TAG, "upgradeTwentyToTwentyOne: add four fields to the BookView.");
            // Drop the view.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            db.execSQL(CREATE_BOOK_VIEW_VIEW);
        }

        /**
         * Version 21-->22 recreates the BookView with its current fields.
         * @param db
         */
        private void upgradeTwentyOneToTwentyTwo(SQLiteDatabase db) {
            // Same drop and create as the previous step; a database at 20 runs it twice with the
            // same result.
            HLog.v(TAG, "upgradeTwentyOneToTwentyTwo: add a field to the BookView.");
            // Drop the view.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            db.execSQL(CREATE_BOOK_VIEW_VIEW);
        }

        /**
         * Version 22-->23 recreates the BookView with its current fields.
         * @param db
         */
        private void upgradeTwentyTwoToTwentyThree(SQLiteDatabase db) {
            // The third identical rebuild; after it book_view always has the CREATE_BOOK_VIEW_VIEW
            // shape.
            HLog.v(TAG, "upgradeTwentyTwoToTwentyThree: add a field to the BookView.");
            // Drop the view.
            db.execSQL("DROP VIEW IF EXISTS book_view;");
            db.execSQL(CREATE_BOOK_VIEW_VIEW);
        }

    }

    /**
     * Set once in onCreate; every query, insert, update and delete gets its connection from it.
     */
    private DatabaseHelper mOpenHelper;
    /**
     * Built on first use by getUriMatcher and then reused for every URI match.
     */
    private UriMatcher uriMatcher;

    /**
     * Synchronized so that concurrent first calls build a single matcher. Built lazily because the
     * authority comes from a string resource read through getContext(). "#" matches only a numeric
     * segment, so "books/12" gives BOOK_ID while "books/abc" gives no match.
     */
    private synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            Context context = getContext();
            // The authority comes from R.string.content_provider_authority, so it must agree with
            // the authority of the content URIs built through DLReaderDataCommon.
            String AUTHORITY = context.getResources().getString(R.string.content_provider_authority);

            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(AUTHORITY, "books", BOOKS);
            // For single-row codes the numeric id is path segment 1; for "books/12" the segments
            // are ["books", "12"].
            uriMatcher.addURI(AUTHORITY, "books/#", BOOK_ID);

            uriMatcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
            uriMatcher.addURI(AUTHORITY, "bookmarks/#", BOOKMARK_ID);

            uriMatcher.addURI(AUTHORITY, "vendorIDs", VENDORIDS);
            uriMatcher.addURI(AUTHORITY, "vendorIDs/#", VENDORIDS_ID);

            uriMatcher.addURI(AUTHORITY, "readingLocations", READINGLOCATIONS);
            uriMatcher.addURI(AUTHORITY, "readingLocations/#", READINGLOCATION_ID);

            uriMatcher.addURI(AUTHORITY, "book_params", BOOK_PARAMS);
            uriMatcher.addURI(AUTHORITY, "book_params/#", BOOK_PARAMS_ID);

            // Only a collection route exists for the view, so book_view URIs reach query but the
            // write methods reject them.
            uriMatcher.addURI(AUTHORITY, "book_view", BOOK_VIEW);

            // The public path segment is "enkl_alerts", while the table behind it is named alerts.
            uriMatcher.addURI(AUTHORITY, "enkl_alerts", ALERTS);
            uriMatcher.addURI(AUTHORITY, "enkl_alerts/#", ALERT_ID);
        }
        return uriMatcher;
    }

    /**
     * Building the helper does not open the file, so this returns quickly; the helper's onCreate
     * or onUpgrade runs on the first connection request.
     */
    @Override
    public boolean onCreate() {
        // getContext() is available here because the system calls onCreate after attaching the
        // provider.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Maps the URI to a table or join, projection map, optional id filter and default order, then
     * runs the query and sets a notification URI on the cursor. An explicit sortOrder always
     * replaces the default.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        // Built fresh on each call; only the two reading-location cases use it.
        HashMap<String, String> joinedBooksAndReadingLocations = joinedReadingLocationsAndBooksMap();

        UriMatcher match = getUriMatcher();

        // An unmatched URI reaches the default case, which logs and throws.
        switch (match.match(uri)) {
            case BOOKS:
                qb.setTables("books");
                qb.setProjectionMap(sBooksProjectionMap);
                // Default puts the most recently read books first.
                orderBy = TextUtils.isEmpty(sortOrder) ? "date_last_read DESC" : sortOrder;
                break;

            case BOOK_ID:
                qb.setTables("books");
                qb.setProjectionMap(sBooksProjectionMap);
                // appendWhere is combined by the builder with the caller's selection using AND, so
                // the id filter always applies.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? "date_last_read DESC" : sortOrder;
                break;

            case BOOKMARKS:
                qb.setTables("bookmarks");
                qb.setProjectionMap(sBookmarksProjectionMap);
                // Groups bookmarks by book and orders them by their position within the book.
                orderBy = TextUtils.isEmpty(sortOrder) ? "book_id ASC, page_number ASC" : sortOrder;
                break;

            case BOOKMARK_ID:
                qb.setTables("bookmarks");
                qb.setProjectionMap(sBookmarksProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? "book_id ASC, page_number ASC" : sortOrder;
                break;

            case VENDORIDS:
                qb.setTables("vendorIDs");
                qb.setProjectionMap(sVendorIDsProjectionMap);
                // NOCASE collation sorts "adobe" and "Zed" alphabetically regardless of case.
                orderBy = TextUtils.isEmpty(sortOrder) ? "display_name COLLATE NOCASE ASC" : sortOrder;
                break;

            case VENDORIDS_ID:
                qb.setTables("vendorIDs");
                qb.setProjectionMap(sVendorIDsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? "display_name COLLATE NOCASE ASC" : sortOrder;
                break;

            case READINGLOCATIONS:
                // Builds "readingLocations INNER JOIN books ON book_id = " plus the qualified
                // books id; reading locations whose book is missing are left out of the result.
                qb.setTables(
                        "readingLocations"
                        + " INNER JOIN "
                        + "books"
                        + " ON "
                        + "book_id"
                        + " = "
                        + DLReaderDataCommon.Books.FULL_ID
                );
                // Lets callers request reading-location columns by their plain names and book
                // columns as "books.<column>".
                qb.setProjectionMap(joinedBooksAndReadingLocations);
                orderBy = TextUtils.isEmpty(sortOrder) ? "last_read_time DESC" : sortOrder;
                break;

            case READINGLOCATION_ID:
                qb.setTables(
                        "readingLocations"
                        + " INNER JOIN "
                        + "books"
                        + " ON "
                        + "book_id"
                        + " = "
                        + DLReaderDataCommon.Books.FULL_ID
                );
                qb.setProjectionMap(joinedBooksAndReadingLocations);
                // Qualified id, because both joined tables have an _id column.
                qb.appendWhere(DLReaderDataCommon.ReadingLocations.FULL_ID + "=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? "last_read_time DESC" : sortOrder;
                break;

            case BOOK_PARAMS:
                qb.setTables("book_params");
                qb.setProjectionMap(sBookParamsProjectionMap);
                // With no sort given, orders by the first requested column descending: a
                // projection of {"read_percentage", "_id"} sorts by "read_percentage DESC". A null
                // projection falls back to fk_books_id; an empty array throws on projection[0].
                orderBy =  TextUtils.isEmpty(sortOrder) ?
                        (null != projection ?
                                projection[0] + " DESC" :
                                "fk_books_id DESC")
                        : sortOrder;
                break;

            case BOOK_PARAMS_ID:
                qb.setTables("book_params");
                qb.setProjectionMap(sBookParamsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy =  TextUtils.isEmpty(sortOrder) ? (null != projection ? projection[0] + " DESC" : "fk_books_id DESC") : sortOrder;
                break;

            case BOOK_VIEW:
                qb.setTables("book_view");
                qb.setProjectionMap(sBookViewProjectionMap);
                // Same rule as book_params, with date_last_read as the fallback when no projection
                // is given.
                orderBy =  TextUtils.isEmpty(sortOrder) ? (null != projection ? projection[0] + " DESC" : "date_last_read DESC") : sortOrder;
                break;

            case ALERTS:
                qb.setTables("alerts");
                qb.setProjectionMap(sAlertsProjectionMap);
                // Same rule again, with date_received as the fallback when no projection is given.
                orderBy = TextUtils.isEmpty(sortOrder) ? (null != projection ? projection[0] + " DESC" : "date_received DESC") : sortOrder;
                break;

            case ALERT_ID:
                qb.setTables("alerts");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? (null != projection ? projection[0] + " DESC" : "date_received DESC") : sortOrder;
                break;

            default:
                // Logged before throwing so a wrong authority or path shows up in the log.
                Log.w(TAG, "uriMatcher couldn't match the incoming uri: " + uri);
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having; the projection is translated through the chosen map by the
        // builder.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        // The caller owns the returned cursor and must close it.
        return c;
    }

    /**
     * Return appropriate MIME types based on URIs
     */
    @Override
    public String getType(Uri uri) {
        // Answers only the first eight codes; book_params, book_view and alert URIs match codes
        // that fall to the default and throw.
        switch (getUriMatcher().match(uri)) {
            case BOOKS:
                // "dir" types describe collection URIs and "item" types describe the matching
                // single-row "/#" URIs.
                return "vnd.android.cursor.dir/vnd.peldevo.book";
            case BOOK_ID:
                return "vnd.android.cursor.item/vnd.peldevo.book";
            case BOOKMARKS:
                return "vnd.android.cursor.dir/vnd.peldevo.bookmark";
            case BOOKMARK_ID:
                return "vnd.android.cursor.item/vnd.peldevo.bookmark";
            case VENDORIDS:
                return "vnd.android.cursor.dir/vnd.peldevo.vendorID";
            case VENDORIDS_ID:
                return "vnd.android.cursor.item/vnd.peldevo.vendorID";
            case READINGLOCATIONS:
                return "vnd.android.cursor.dir/vnd.peldevo.readingLocation";
            case READINGLOCATION_ID:
                return "vnd.android.cursor.item/vnd.peldevo.readingLocation";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only collection URIs, dispatches to one insert helper per table and returns the new
     * row's URI; values must not be null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Checked before copying, since new ContentValues(null) cannot be built.
        if (initialValues == null) {
            throw new IllegalArgumentException("Null initial values");
        }
        // Works on a copy so defaults added by the helpers do not appear in the caller's object.
        ContentValues values = new ContentValues(initialValues);

        switch (getUriMatcher().match(uri)) {
            case BOOKS: {
                // Books, bookmarks, vendor IDs and reading locations receive this copy.
                return insertBooks(uri, values);
            }
            case BOOKMARKS: {
                return insertBookmarks(uri, values);
            }
            case VENDORIDS: {
                return insertVendorIDs(uri, values);
            }
            case READINGLOCATIONS: {
                return insertReadingLocations(uri, values);
            }
            // The book_params and alerts helpers receive the caller's values and make their own
            // copies.
            case BOOK_PARAMS: {
                return insertBookParams(uri, initialValues);
            }

            case ALERTS: {
                return insertAlert(uri, initialValues);
            }

            // Unsupported URIs
            case READINGLOCATION_ID:
            // Single-row URIs are refused because the row id is chosen by the database.
            case VENDORIDS_ID:
            case BOOK_ID:
            case BOOKMARK_ID:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Fills defaults for four columns (read_percentage and is_ark_book are NOT NULL without
     * defaults), inserts the row and returns its URI. fk_books_id is not checked against books.
     */
    private Uri insertBookParams(Uri uri, ContentValues initialValues) {
        ContentValues values = new ContentValues(initialValues);

        // Make sure that the fields are valid
        if (!values.containsKey("is_ark_book")) {
            // 0 is also what upgradeEightToNine reads for a book without a parameter row.
            values.put("is_ark_book", 0);
        }

        if (!values.containsKey("read_percentage")) {
            values.put("read_percentage", 0);
        }

        if (!values.containsKey("is_downloading")) {
            values.put("is_downloading", 0);
        }

        if (!values.containsKey("is_sample")) {
            values.put("is_sample", 0);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, which
        // leads to the exception below.
        long rowId = db.insert("book_params", null /* nullColumnHack */, values);
        // Returns the new URI only when the row was inserted and a context and resolver are
        // available to notify.
        if (rowId > 0 && getContext() != null && getContext().getContentResolver() != null) {
            // The returned URI is built from BookParams.getContentURI plus the new id, not from
            // the incoming URI.
            Uri bookParamsUri = ContentUris.withAppendedId(DLReaderDataCommon.BookParams.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(bookParamsUri, null);
            return bookParamsUri;
        }

        // Reached when the insert returned -1 or no resolver was available.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Defaults state and enkl_id to 0, since both are NOT NULL without defaults, then inserts and
     * returns the new alert's URI.
     */
    private Uri insertAlert(Uri uri, ContentValues initialValues) {
        ContentValues values = new ContentValues(initialValues);

        // Make sure that the fields are valid
        if (!values.containsKey("state")) {
            // With the default, an alert inserted without a state starts at 0.
            values.put("state", 0);
        }

        if (!values.containsKey("enkl_id")) {
            values.put("enkl_id", 0);
        }


        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Any other NOT NULL column already has a table default, so an insert with only these two
        // values still succeeds.
        long rowId = db.insert("alerts", null /* nullColumnHack */, values);
        if (rowId > 0) {
            Uri eventUri = ContentUris.withAppendedId(DLReaderDataCommon.EnklAlerts.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(eventUri, null);
            return eventUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Requires cloud_status and checks the rest by it: on-device books need a file that exists and
     * a supported format, in-cloud books need cloud identifiers and a format. The two checks are
     * independent ifs, so a status for which both isOnDevice and isInCloud hold runs both blocks.
     * Missing titles, flags and dates are filled in.
     */
    private Uri insertBooks(Uri uri, ContentValues values) {
        // The cloud status is a mandatory value
        if (!values.containsKey("cloud_status")) {
            // Checked first because every later branch depends on the status.
            throw new IllegalArgumentException("Cloud status value is missing!");
        }
        // Read once and reused by both CloudStatus checks below.
        int cloudStatus = values.getAsInteger("cloud_status");

        // Set some default values if none are provided
        if (!values.containsKey("password_required")) {
            // These defaults satisfy books columns declared NOT NULL without a default value.
            values.put("password_required", 0);
        }
        if (!values.containsKey("has_errors")) {
            values.put("has_errors", 0);
        }
        if (!values.containsKey("cloud_has_media")) {
            values.put("cloud_has_media", 0);
        }
        if (!values.containsKey("cloud_download_status")) {
            // Uses CloudDownloadStatus.NOMINAL rather than a literal, so the value follows that
            // constant.
            values.put("cloud_download_status", DLReaderDataCommon.CloudDownloadStatus.NOMINAL);
        }

        // Set the date_last_read to now if it isn't already set
        Long now = System.currentTimeMillis();
        // A caller-supplied date is kept; otherwise the current time in milliseconds is stored.
        if (!values.containsKey("date_last_read")) {
            values.put("date_last_read", now);
        }

        //When the book is on the device
        if (DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus)) {
            // File name is a mandatory value
            if (!values.containsKey("file_name")) {
                // Absence is checked here; existence on disk is checked below.
                throw new IllegalArgumentException("Null value for book file name!");
            }
            String fileName = values.getAsString("file_name");
            // Ensure that the file exists and is a normal file
            File bookFile = new File(ReaderApp.getDocumentsDirectory(), fileName);
            // Throws IllegalArgumentException when the file is missing or is a directory, so no
            // row is inserted.
            validateFile(bookFile);

            // If DC format is missing, guess it based on the file extension
            if (!values.containsKey("dc_format")) {
                // Lowercases the name so "Book.EPUB" maps to the epub type. ".m3u8" does not end
                // in ".m3u", so it reaches its own branch; both playlist forms get the same type,
                // and any other extension throws.
                if (fileName.toLowerCase().endsWith(".epub")) {
                    values.put("dc_format", "application/epub+zip");
                } else if (fileName.toLowerCase().endsWith(".pdf")) {
                    values.put("dc_format", "application/pdf");
                } else if (fileName.toLowerCase().endsWith(".acsm")) {
                    values.put("dc_format", "application/vnd.adobe.adept+xml");
                } else if (fileName.toLowerCase().endsWith(".nacsm")) {
                    values.put("dc_format", "application/vnd.ark.nacsm+xml");
                } else if (fileName.toLowerCase().endsWith(".mp3")) {
                    values.put("dc_format", "audio/mpeg");
                } else if (fileName.toLowerCase().endsWith(".aac")) {
                    values.put("dc_format", "audio/aac");
                }
                else if (fileName.toLowerCase().endsWith(".mp4")) {
                    values.put("dc_format", "video/mp4");
                }
                else if (fileName.toLowerCase().endsWith(".m4a")) {
                    values.put("dc_format", "audio/mp4");
                }
                else if (fileName.toLowerCase().endsWith(".m3u")) {
                    values.put("dc_format", "audio/m3u");
                }
                else if (fileName.toLowerCase().endsWith(".m3u8")) {
                    values.put("dc_format", "audio/m3u");
                }
                else {
                    // Unknown extensions are refused instead of being inserted without a format.
                    throw new IllegalArgumentException("Book format is not supported!");
                }
            } else {
                // If we have the DC format, we should make sure that it matches the file type, too
                validateFileFormat(values.getAsString("dc_format"), fileName);
            }

            // If the Dublin Core title does not exist, set it to the file name
            if (!values.containsKey("dc_title")) {
                // dc_title is NOT NULL, so the file name is the fallback title.
                values.put("dc_title", fileName);
            }

            // If DRM status is missing, set it to assume there's DRM
            if (!values.containsKey("has_drm")) {
                // Assumed DRM unless the caller says otherwise.
                values.put("has_drm", 1);
            }

            // If fulfillment status is missing and this is an ACSM file, set it to need fulfillment
            if (!values.containsKey("fulfillment_status")) {
                // Only ".acsm" files default to FulfillmentStatus.NEEDED; every other format
                // defaults to NOT_NEEDED.
                if (fileName.toLowerCase().endsWith(".acsm")) {
                    values.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NEEDED);
                } else {
                    values.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED);
                }
            }
        }

        //When the book is in the cloud
        if (DLReaderDataCommon.CloudStatus.isInCloud(cloudStatus)) {
            // Ensure that the cloud UUID is present
            if (!values.containsKey("cloud_uuid")) {
                // Each of the three cloud identifiers is required for a cloud book; the first one
                // missing throws.
                throw new IllegalArgumentException("Cloud UUID value is missing!");
            }
            // Kept for the title fallback below.
            String cloudUuid = values.getAsString("cloud_uuid");

            // Ensure that the cloud user ID is present
            if (!values.containsKey("cloud_user_id")) {
                throw new IllegalArgumentException("Cloud User ID value is missing!");
            }

            // Ensure that the cloud date last modified is present
            if (!values.containsKey("cloud_date_last_modified")) {
                throw new IllegalArgumentException("Cloud date last modified value is missing!");
            }

            // DC format is mandatory for cloud books
            if (!values.containsKey("dc_format")) {
                // Unlike on-device books, a cloud book's format cannot be guessed, because there
                // may be no file name.
                throw new IllegalArgumentException("Dublin Core format value is missing!");
            }

            // If the Dublin Core title does not exist, set it to the cloud ID
            if (!values.containsKey("dc_title")) {
                // With no title given, the cloud UUID stands in as the title.
                values.put("dc_title", cloudUuid);
            }

            // If DRM status is missing, set it to assume there's DRM
            if (!values.containsKey("has_drm")) {
                values.put("has_drm", 1);
            }
        }

        // Validation and defaults are finished before the connection is opened.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A second book with the same file_name violates UNIQUE(file_name); insert then returns
        // -1.
        long rowId = db.insert("books", null, values);
        if (rowId > 0) {
            Uri booksUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(booksUri, null);
            return booksUri;
        }

        // Reached on any failed insert, including the duplicate file name case.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Sets date_last_modified to now if missing, checks the required fields for the bookmark type,
     * then inserts. The insert trigger refuses a book_id with no books row.
     */
    private Uri insertBookmarks(Uri uri, ContentValues values) {
        Long now = System.currentTimeMillis();

        // Make sure that the fields are valid
        if (!values.containsKey("date_last_modified")){
            // Filled before validation, so the date check in validateBookmark passes whenever the
            // caller left it out.
            values.put("date_last_modified", now);
        }

        // Throws before any database work for unsupported types or missing fields.
        validateBookmarkType(values);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // uid, like the other NOT NULL columns without defaults, must come from the caller; a
        // missing value or a trigger abort makes insert return -1.
        long rowId = db.insert("bookmarks", null /* nullColumnHack */, values);
        if (rowId > 0) {
            Uri bookmarkUri = ContentUris.withAppendedId(DLReaderDataCommon.Bookmarks.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(bookmarkUri, null);
            return bookmarkUri;
        }

        // The rowId in the message is -1 in that case.
        throw new SQLException("Failed to insert row into " + uri + " (rowId is " + rowId + ").");
    }

    /**
     * Requires display_name and method (both NOT NULL in vendorIDs) before inserting; the new
     * row's URI is returned.
     */
    private Uri insertVendorIDs(Uri uri, ContentValues values) {
        // Vendor ID must have a display name
        if (!values.containsKey("display_name")) {
            throw new IllegalArgumentException("Vendor ID does not have a display name!");
        }

        // Vendor ID must have a method
        if (!values.containsKey("method")) {
            throw new IllegalArgumentException("Vendor ID does not have a method!");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Uses insert, so a failure returns -1 and becomes the SQLException below.
        long rowId = db.insert("vendorIDs", null /* nullColumnHack */, values);
        if (rowId > 0) {
            Uri vendorIDsUri = ContentUris.withAppendedId(DLReaderDataCommon.VendorIDs.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(vendorIDsUri, null);
            return vendorIDsUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Requires all eight NOT NULL reading-location columns, then inserts with insertOrThrow so
     * database errors propagate.
     */
    private Uri insertReadingLocations(Uri uri, ContentValues values) {
        // Reading Location must have a book ID
        if (!values.containsKey("book_id")) {
            // The checks run in column order and stop at the first missing key.
            throw new IllegalArgumentException("Reading location does not have a book ID!");
        }

        // Reading Location must have a device ID
        if (!values.containsKey("device_id")) {
            throw new IllegalArgumentException("Reading location does not have a device ID!");
        }

        // Reading Location must have a app ID
        if (!values.containsKey("app_id")) {
            throw new IllegalArgumentException("Reading location does not have an app ID!");
        }

        // Reading Location must have a device name
        if (!values.containsKey("device_name")) {
            throw new IllegalArgumentException("Reading location does not have a device name!");
        }

        // Reading Location must have a app name
        if (!values.containsKey("app_name")) {
            throw new IllegalArgumentException("Reading location does not have an app name!");
        }

        // Reading Location must have a last read time
        if (!values.containsKey("last_read_time")) {
            throw new IllegalArgumentException("Reading location does not have a last read time!");
        }

        // Reading Location must have a page number
        if (!values.containsKey("page_number")) {
            throw new IllegalArgumentException("Reading location does not have a page number!");
        }

        // Reading Location must have a bookmark
        if (!values.containsKey("bookmark")) {
            throw new IllegalArgumentException("Reading location does not have a bookmark!");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // insertOrThrow lets a foreign key failure (a book_id not present in books, with foreign
        // keys on) surface as its own SQLException instead of -1.
        long rowId = db.insertOrThrow("readingLocations", null /* nullColumnHack */, values);
        // The notification uses the ReadingLocations content URI with the new id appended.
        if (rowId > 0) {
            Uri readingLocationsUri = ContentUris.withAppendedId(DLReaderDataCommon.ReadingLocations.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(readingLocationsUri, null);
            return readingLocationsUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes by table, scoping single-row URIs by id, then notifies and returns the row count.
     * Deleting books also removes their bookmarks through the delete trigger and their reading
     * locations through the cascade; book_params rows are removed only through their own URIs.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Opened once before the switch; an unknown URI still throws after this.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String finalWhere;
        int count;
        // book_view has no case here, so it reaches the default and throws.
        switch (getUriMatcher().match(uri)) {
            case BOOKS:
                // A null where deletes every book.
                count = db.delete("books", where, whereArgs);
                break;
            case BOOK_ID:
                // The id comes from the URI; the caller's where, if any, narrows it further.
                finalWhere = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    // The parentheses keep an OR in the caller's clause from escaping the id
                    // filter: "bookmarks/7" with "color=? OR note IS NULL" gives "_id=7 AND
                    // (color=? OR note IS NULL)".
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("books", finalWhere, whereArgs);
                break;
            case BOOKMARKS:
                count = db.delete("bookmarks", where, whereArgs);
                break;
            case BOOKMARK_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("bookmarks", finalWhere, whereArgs);
                break;
            case VENDORIDS:
                count = db.delete("vendorIDs", where, whereArgs);
                break;
            case VENDORIDS_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("vendorIDs", finalWhere, whereArgs);
                break;
            case READINGLOCATIONS:
                count = db.delete("readingLocations", where, whereArgs);
                break;
            case READINGLOCATION_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("readingLocations", finalWhere, whereArgs);
                break;
            case BOOK_PARAMS:
                count = db.delete("book_params", where, whereArgs);
                break;
            case BOOK_PARAMS_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("book_params", finalWhere, whereArgs);
                break;
            case ALERTS:
                count = db.delete("alerts", where, whereArgs);
                break;
            case ALERT_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("alerts", finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies with the request URI even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        // Number of rows removed from the named table; rows removed by the trigger or the cascade
        // are not counted.
        return count;
    }

    /**
     * Sends books, bookmarks, vendor IDs and reading locations to helpers that check values and
     * scope by id; book_params and alerts are updated directly. Notifies with the request URI
     * afterwards.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) throws IllegalArgumentException {
        int count;
        // The connection is opened before matching, so an unknown URI still throws after this.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (getUriMatcher().match(uri)) {
            case BOOKS:
            case BOOK_ID:
                // The match is recomputed and passed on as the mode, so the helper knows whether
                // to add the id filter.
                count = updateBooks(uri, values, where, whereArgs, db, getUriMatcher().match(uri));
                break;
            case BOOKMARKS:
            case BOOKMARK_ID:
                count = updateBookmarks(uri, values, where, whereArgs, db, getUriMatcher().match(uri));
                break;
            case VENDORIDS:
            case VENDORIDS_ID:
                count = updateVendorIDs(uri, values, where, whereArgs, db, getUriMatcher().match(uri));
                break;
            case READINGLOCATIONS:
            case READINGLOCATION_ID:
                count = updateReadingLocations(uri, values, where, whereArgs, db, getUriMatcher().match(uri));
                break;
            case BOOK_PARAMS:
                // No value checks for parameter rows; a null where updates every row.
                count = db.update("book_params", values, where, whereArgs);
                break;
            case BOOK_PARAMS_ID:
                String rowId = uri.getPathSegments().get(1);
                // Same "_id=N AND (where)" form as the other single-row routes.
                String finalWhere = "_id=" + rowId +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = db.update("book_params", values, finalWhere, whereArgs);
                break;
            case ALERTS:
                count = db.update("alerts", values, where, whereArgs);
                break;
            case ALERT_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = db.update("alerts", values, finalWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unexpected URI: " + uri);
        }
        // Notification happens even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Reads the cloud_status, file_name and dc_format of every matching book and validates the
     * update against each row first, then runs the update; any failed check throws before anything
     * is written. Returns 0 without writing when the query gives no cursor.
     */
    private int updateBooks(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int mode) throws IllegalArgumentException {
        // Filter the 'where' parameter to operate on a specific ID
        String finalWhere;
        // Single-book URIs add the id filter, so the validation query and the update see the same
        // rows.
        if (mode == BOOK_ID) {
            finalWhere = "_id=" + uri.getPathSegments().get(1);
            finalWhere += !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
        } else {
            // Without an id, the caller's where alone picks the rows; null matches every book.
            finalWhere = where;
        }

        // The new cloud status, if it is being changed
        Integer newCloudStatus = values.getAsInteger("cloud_status");

        // The new file name, if it is being changed
        String newFileName = values.getAsString("file_name");

        // The new dc format, if it is being changed
        String newDcFormat = values.getAsString("dc_format");

        // Query the database for any books that match the given 'where' parameter and validate the updated values against them
        String[] projection = new String[] {
                "cloud_status",
                "file_name",
                "dc_format"
        };
        // Uses the same finalWhere and whereArgs as the update below, so exactly the rows to be
        // changed are validated.
        Cursor cursor = db.query("books", projection, finalWhere, whereArgs, null, null, null);
        if (cursor != null) {
            try {
                new StorageUtil();
                // Every matching row must pass; the first failure throws and aborts the whole
                // update.
                while (cursor.moveToNext()) {
                    // Determine if the current book is on the device
                    int cloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
                    String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                    String dcFormat = cursor.getString(cursor.getColumnIndex("dc_format"));
                    // A new status in the update takes precedence: a cloud-only book updated to an
                    // on-device status with a new file_name must have that file on disk.
                    boolean isOnDevice = (newCloudStatus != null ? DLReaderDataCommon.CloudStatus.isOnDevice(newCloudStatus) : DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus));

                    // If the book is on this device (newly or previously), validate it
                    if (isOnDevice) {
                        // If there is an update to the file name, ensure that the file exists
                        if (newFileName != null) {
                            // The path is built by string concatenation, while insertBooks uses
                            // the two-argument File constructor.
                            String completeBookFilePath = ReaderApp.getDocumentsDirectory() + "/" + newFileName;
                            File bookFile = new File(completeBookFilePath);
                            // Throws if the new file is missing or is not a normal file.
                            validateFile(bookFile);
                        }

                        // If there is an update to both the DC format and file name, ensure that the combination is valid
                        if (newDcFormat != null && newFileName != null) {
                            // Pairs whichever of format and name is new with the stored other
                            // half; for example a new dc_format is checked against the row's
                            // existing file name.
                            validateFileFormat(newDcFormat, newFileName);
                        } else if (newDcFormat != null) {
                            // If there is an update to the DC format but not the file name, ensure that the updated format and the original file name are valid
                            validateFileFormat(newDcFormat, fileName);
                        } else if (newFileName != null) {
                            // If there is an update to the file name but not the DC format, ensure that the original DC format and the updated file name are valid
                            validateFileFormat(dcFormat, newFileName);
                        }
                    }
                }
            } finally {
                // Closed in finally so a validation exception does not leak the cursor.
                cursor.close();
            }

            // Actually update the values in the database
            int count;
            if (mode == BOOKS || mode == BOOK_ID) {
                // Reached only after every matching row passed validation.
                count = db.update("books", values, finalWhere, whereArgs);
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            return count;
        }

        // Reached only when the validation query returned no cursor; nothing is updated then.
        return 0;
    }

    /**
     * Does no value checks of its own; BOOKMARKS_UPDATE_TRIGGER aborts the update if any affected
     * row's book_id has no books row.
     */
    private int updateBookmarks(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int mode) throws IllegalArgumentException {
        // Filter the 'where' parameter to operate on a specific ID
        String finalWhere;
        int count;
        if (mode == BOOKMARKS) {
            // Collection URIs use the caller's where as is; null updates every bookmark.
            count = db.update("bookmarks", values, where, whereArgs);
        } else if (mode == BOOKMARK_ID) {
            finalWhere = "_id=" + uri.getPathSegments().get(1);
            finalWhere += !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
            // The single-row URI limits the update to that id, combined with the caller's where.
            count = db.update("bookmarks", values, finalWhere, whereArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Refuses to set display_name or method to null, since both are NOT NULL; keys absent from
     * values are left alone.
     */
    private int updateVendorIDs(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int mode) throws IllegalArgumentException {
        // Filter the 'where' parameter to operate on a specific ID
        String finalWhere;
        int count;

        // Ensure that a Vendor ID always has a display name
        if (values.containsKey("display_name")) {
            String displayName = values.getAsString("display_name");
            // containsKey is true for an explicit null, so this catches an attempt to clear the
            // field.
            if (displayName == null) {
                throw new IllegalArgumentException("Display name cannot be removed!");
            }
        }

        // Ensure that a Vendor ID always has a method
        if (values.containsKey("method")) {
            String method = values.getAsString("method");
            if (method == null) {
                throw new IllegalArgumentException("Method cannot be removed!");
            }
        }

        // Collection URIs update every row matching the caller's where.
        if (mode == VENDORIDS) {
            count = db.update("vendorIDs", values, where, whereArgs);
        } else if (mode == VENDORIDS_ID) {
            finalWhere = "_id=" + uri.getPathSegments().get(1);
            finalWhere += !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
            count = db.update("vendorIDs", values, finalWhere, whereArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * Rewrites where to the id-scoped form for single-row URIs, rejects clearing any of the eight
     * required columns, then updates readingLocations. A changed book_id must refer to an existing
     * book while foreign keys are on.
     */
    private int updateReadingLocations(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int mode) throws IllegalArgumentException {
        // Filter the 'where' parameter to operate on a specific ID
        String finalWhere;
        // The id filter replaces where itself, so the single update call below serves both modes.
        if (mode == READINGLOCATION_ID) {
            finalWhere = "_id=" + uri.getPathSegments().get(1);
            finalWhere += !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
            where = finalWhere;
        }

        // Ensure that a Reading Location always has a book ID
        if (values.containsKey("book_id")) {
            // getAsInteger also returns null for a string that does not parse as a number, so
            // "abc" is rejected with the same message as an explicit null.
            Integer bookId = values.getAsInteger("book_id");
            if (bookId == null) {
                throw new IllegalArgumentException("Book ID cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has a device ID
        if (values.containsKey("device_id")) {
            String deviceId = values.getAsString("device_id");
            if (deviceId == null) {
                throw new IllegalArgumentException("Device ID cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has an app ID
        if (values.containsKey("app_id")) {
            String appId = values.getAsString("app_id");
            if (appId == null) {
                throw new IllegalArgumentException("App ID cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has a device name
        if (values.containsKey("device_name")) {
            String deviceName = values.getAsString("device_name");
            if (deviceName == null) {
                throw new IllegalArgumentException("Device name cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has a app name
        if (values.containsKey("app_name")) {
            String appName = values.getAsString("app_name");
            if (appName == null) {
                throw new IllegalArgumentException("App name cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has a last read time
        if (values.containsKey("last_read_time")) {
            // Same rule for the time column: an unparsable value reads as null and is refused.
            Long lastReadTime = values.getAsLong("last_read_time");
            if (lastReadTime == null) {
                throw new IllegalArgumentException("Last read time cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has a page number
        if (values.containsKey("page_number")) {
            // getAsDouble returns null for text that is not a number, which this check also
            // refuses.
            Double pageNumber = values.getAsDouble("page_number");
            if (pageNumber == null) {
                throw new IllegalArgumentException("Page number cannot be removed!");
            }
        }

        // Ensure that a Reading Location always has a bookmark
        if (values.containsKey("bookmark")) {
            String bookmark = values.getAsString("bookmark");
            if (bookmark == null) {
                throw new IllegalArgumentException("Bookmark cannot be removed!");
            }
        }

        int count;
        if (mode == READINGLOCATIONS || mode == READINGLOCATION_ID) {
            // The mode check always passes for the two codes update sends here.
            count = db.update("readingLocations", values, where, whereArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Used by insertBooks and updateBooks for on-device books; throws IllegalArgumentException
     * instead of returning a flag.
     */
    private static void validateFile(File bookFile) throws  IllegalArgumentException {
        // If the book file doesn't exist or is not a normal file, throw an exception
        if (!bookFile.exists()) {
            // The message includes the full path, which helps tell a wrong documents directory
            // from a wrong name.
            throw new IllegalArgumentException("Book file does not exist: " + bookFile.toString());
        } else if (!bookFile.isFile()) {
            throw new IllegalArgumentException("Book file is not a normal file: " + bookFile.toString());
        }
    }

    /**
     * First requires a known extension, then checks the format only for ".acsm" files, which must
     * claim the epub or pdf type. Example: "a.acsm" with "application/pdf" passes, "a.acsm" with
     * "audio/mpeg" throws, and "a.epub" passes with any format.
     */
    private static void validateFileFormat(String dcFormat, String fileName) throws IllegalArgumentException {
        // The extension checks ignore case, so "Book.PDF" counts as pdf.
        boolean isEpub = fileName.toLowerCase().endsWith(".epub");
        boolean isPdf = fileName.toLowerCase().endsWith(".pdf");
        boolean isAdobe = fileName.toLowerCase().endsWith(".acsm");
        boolean isNacsm = fileName.toLowerCase(Locale.getDefault()).endsWith(".nacsm");
        // The eight audio extensions accepted here include ".mpg" and ".mpeg", which insertBooks'
        // format guess does not map.
        boolean isAudio =
                fileName.toLowerCase(Locale.getDefault()).endsWith(".mp3") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".mpg") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".mpeg") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".aac") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".mp4") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".m4a") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".m3u") ||
                        fileName.toLowerCase(Locale.getDefault()).endsWith(".m3u8");

        // If the file format isn't supported, throw an exception
        if (!isEpub && !isPdf && !isAdobe && !isNacsm && !isAudio) {
            // A name with none of the known extensions is refused whatever its format.
            throw new IllegalArgumentException("File type not supported for file: " + fileName);
        } else if (isAdobe && !dcFormat.equals("application/epub+zip") && !dcFormat.equals("application/pdf")) {
            // Other extensions never reach a format check, so their dc_format can be any value.
            throw new IllegalArgumentException("File format " + dcFormat + " is not supported. The original file is " + fileName);
        }
    }

    /**
     * Each field is read as a string, so a numeric book_id or page_number counts as present; an
     * absent key reads as null, which isEmpty treats as missing.
     */
    private static void validateBookmark(ContentValues values) {
        // Bookmark must have a book ID
        if (TextUtils.isEmpty(values.getAsString("book_id"))) {
            // Checks presence only; insertBookmarks' insert trigger is what verifies the book
            // exists.
            throw new IllegalArgumentException("Bookmark does not have a book_id!");
        }

        // Bookmark must have a start location
        if (TextUtils.isEmpty(values.getAsString("start_location"))) {
            throw new IllegalArgumentException("Bookmark does not have a start location!");
        }

        // Bookmark must have a date last modified
        if (TextUtils.isEmpty(values.getAsString("date_last_modified"))) {
            throw new IllegalArgumentException("Bookmark does not have a date last modified!");
        }

        // Bookmark must have a page number
        if (TextUtils.isEmpty(values.getAsString("page_number"))) {
            throw new IllegalArgumentException("Bookmark does not have a page number!");
        }
    }

    /**
     * A highlight needs every bookmark field and also an end location.
     */
    private static void validateHighlight(ContentValues values) {
        // Runs the shared checks first, so a highlight missing its start location fails with the
        // bookmark message.
        validateBookmark(values);

        // Highlight must have an end location
        if (TextUtils.isEmpty(values.getAsString("end_location"))) {
            throw new IllegalArgumentException("Highlight does not have a end location!");
        }
    }

    /**
     * Only the exact lowercase strings "bookmark" and "highlight" are accepted; "Bookmark" is
     * refused.
     */
    private static void validateBookmarkType(ContentValues values) {
        String type = values.getAsString("bookmark_type");

        // The type column is the only thing deciding which validation set applies.
        if (type.equals("bookmark")) {
            validateBookmark(values);
        } else if (type.equals("highlight")) {
            validateHighlight(values);
        } else {
            // Also the path for any unknown type, and the insert never happens.
            throw new IllegalArgumentException("Bookmark type '" + type + "' is not supported!");
        }
    }

    /**
     * Builds the projection map used for the readingLocations INNER JOIN books queries: all
     * reading-location entries as they are, plus every books entry with "books." added to both key
     * and value.
     */
    private static HashMap<String, String> joinedReadingLocationsAndBooksMap() {
        // Copied so that adding book entries does not change the shared static map.
        HashMap<String, String> joinedBooksAndReadingLocationsMap = new HashMap<>(sReadingLocationsProjectionMap);
        // Each books column is reachable only under its prefixed name, which avoids clashes with
        // reading-location names such as _id.
        for (Map.Entry<String, String> bookProjection : sBooksProjectionMap.entrySet()) {
            String key = bookProjection.getKey();
            String value = bookProjection.getValue();
            // The prefix goes on both sides: a request for "books.dc_title" becomes
            // "books.dc_title" in the SQL.
            joinedBooksAndReadingLocationsMap.put(
                    "books." + key,
                    "books." + value);
        }
        // A new map is returned on each call.
        return joinedBooksAndReadingLocationsMap;
    }
}
