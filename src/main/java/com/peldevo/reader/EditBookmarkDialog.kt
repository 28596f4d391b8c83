package com.peldevo.reader

import android.app.Activity
import android.app.LoaderManager
import android.content.ContentValues
import android.content.Context
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.peldevo.provider.DLReaderDataCommon

import no.quarivik.ebok.R
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.VectorClock

import org.json.JSONException

/**
 * EditBookmarkDialog is used for editing bookmarks that have already been created.
 */
class EditBookmarkDialog() : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    // The following variables are data that described the bookmark.
    private var m_bookID: String? = null
    private var m_bookmarkType: String? = null
    private var m_highlightContent: String? = null
    private var m_noteContent: String? = null
    private var m_startLocation: String? = null
    private var m_endLocation: String? = null
    private var m_vclock: VectorClock? = null

    // This is the ARK-unique id for this Bookmark
    private var m_ARKbookmarkUID: String? = null

    private var m_TextViewHighlightContent: TextView? = null
    private var m_EditTextNoteContent: EditText? = null

    private var m_annotationID = 0
    private var m_cursorLoaderID = 0

    private var m_waitingModeIsEnabled = false

    /**
     * Callback interface for the parent activity.
     */
    interface EditBookmarkDialogListener {
        fun onFinishedEditBookmarkDialog(bookID: String?, bookmarkType: String?, highlightContent: String?,
                                         noteContent: String, startLocation: String?, endLocation: String?,
                                         vclock: VectorClock?)

        /**
         * The ID is used on the activity's LoaderManager for restart and destroy, so it must not
         * be shared with another loader there.
         */
        fun getEditBookmarkDialogLoaderID(): Int
    }

    // An empty constructor is required for DialogFragment.
    constructor(bookmarkID: Int, bookmarkType: String?) : this() {
        m_annotationID = bookmarkID
        m_bookmarkType = bookmarkType
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep this fragment across configuration changes.
        setRetainInstance(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_editbookmark, container, false)

        m_TextViewHighlightContent = view.findViewById(R.id.lbl_highlighted_text) as TextView?
        m_EditTextNoteContent = view.findViewById(R.id.txt_highlight_note_text) as EditText?

        if (m_bookmarkType == "bookmark") {
            dialog?.setTitle(getString(R.string.edit_bookmark))
            m_TextViewHighlightContent?.visibility = View.GONE

            //
            // A bookmark has no highlighted text, so give the note the larger share of the
            // dialog's space.
            //

            val notesLayout = view.findViewById<View>(R.id.note_container)
            val params = notesLayout.layoutParams as LinearLayout.LayoutParams
            // This constructor takes only size and weight, so the margins are copied by hand;
            // other fields such as gravity are not carried over.
            val newParams = LinearLayout.LayoutParams(
                params.width, params.height, 0.7f)
            newParams.leftMargin = params.leftMargin
            newParams.rightMargin = params.rightMargin
            newParams.topMargin = params.topMargin
            newParams.bottomMargin = params.bottomMargin
            notesLayout.layoutParams = newParams


            // The buttons get the remaining 0.3 of the weight, against 0.7 for the note.
            val button_container = view.findViewById<LinearLayout>(R.id.button_container)
            val params2 = button_container.layoutParams as LinearLayout.LayoutParams
            val newParams2 = LinearLayout.LayoutParams(
                params2.width, params2.height, 0.3f)
            newParams2.leftMargin = params2.leftMargin
            newParams2.rightMargin = params2.rightMargin
            newParams2.topMargin = params2.topMargin
            newParams2.bottomMargin = params2.bottomMargin
            button_container.layoutParams = newParams2
        } else if (m_bookmarkType == "highlight") {
            dialog?.setTitle(getString(R.string.edit_highlight))
            m_TextViewHighlightContent?.movementMethod = ScrollingMovementMethod.getInstance()
        }

        m_EditTextNoteContent?.hint = getString(R.string.note)
        m_EditTextNoteContent?.movementMethod = ScrollingMovementMethod.getInstance()
        m_EditTextNoteContent?.requestFocus()

        // Show the keyboard and resize the dialog around it.
        dialog?.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val btnCancel = view.findViewById(R.id.cancel_btn) as Button
        btnCancel.setOnClickListener { dialog?.dismiss() }

        val btnSave = view.findViewById(R.id.save_btn) as Button
        btnSave.setOnClickListener {
            // Return input text back to activity through the implemented listener
            val listener = activity as EditBookmarkDialogListener
            // The listener is called only when the edited note differs from the loaded one, or
            // when no note was loaded (null); an unchanged note just closes the dialog.
            if (m_noteContent == null || m_noteContent != m_EditTextNoteContent?.text.toString()) {
                listener.onFinishedEditBookmarkDialog(m_bookID,
                    m_bookmarkType,
                    m_highlightContent,
                    m_EditTextNoteContent?.text.toString(),
                    m_startLocation,
                    m_endLocation,
                    m_vclock)
            }
            dialog?.dismiss()
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // The waiting state may have been set while no view existed, so it is applied again to the
        // current views.
        setWaitingModeEnabled(m_waitingModeIsEnabled)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Restart the loader so the bookmark row is loaded for this dialog.
        m_cursorLoaderID = (activity as EditBookmarkDialogListener).getEditBookmarkDialogLoaderID()
        // restartLoader, not initLoader, throws away any earlier loader with this ID so the row
        // for m_annotationID is queried again. With the retained instance this also runs after a
        // configuration change, binding the loader to the new activity.
        activity.loaderManager.restartLoader(m_cursorLoaderID, null, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Remove this dialog's loader from the activity's LoaderManager.
        val loaderManager = activity?.loaderManager
        // With the instance retained, onDestroy runs only when the dialog is really removed, so
        // the loader stays alive across rotation.
        loaderManager?.destroyLoader(m_cursorLoaderID)
    }

    override fun onDestroyView() {
        // Clearing the dismiss message keeps the view teardown of a configuration change from
        // dismissing a retained dialog.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    fun setWaitingModeEnabled(enabled: Boolean) {
        m_waitingModeIsEnabled = enabled
        val v = view
        // Without a view only the flag is stored; onResume applies it later.
        if (v != null) {
            HLog.d(TAG, "Updating views for wait mode [${if (enabled) "enabled" else "disabled"}].")

            // While waiting, the note and the save button are disabled and the progress bar is shown.
            val progressBar = v.findViewById<ProgressBar>(R.id.progress_highlight_note_text)
            val btnSave = v.findViewById<Button>(R.id.save_btn)

            if (enabled) {
                m_EditTextNoteContent?.isEnabled = false
                btnSave?.isEnabled = false
                progressBar?.visibility = View.VISIBLE
            } else {
                m_EditTextNoteContent?.isEnabled = true
                btnSave?.isEnabled = true
                progressBar?.visibility = View.GONE
            }
        }
    }

    // The loader selects the bookmark by its internal _id.
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        val context = activity as Context?
        var cursorLoader: CursorLoader? = null

        if (id == m_cursorLoaderID) {
            val selection: String
            val projection = arrayOf("book_id",
                "bookmark_type",
                "content",
                "note",
                "start_location",
                "end_location",
                "vclock",
                "cloud_deletion_is_pending",
                "uid")
            val selectionArgs = arrayOf(java.lang.String.valueOf(m_annotationID))

            // Selects the single row whose _id equals m_annotationID, which is passed as a bound
            // argument.
            selection = String.format("%s=?", "_id")

            cursorLoader = CursorLoader(
                context!!,  // Context object
                DLReaderDataCommon.Bookmarks.getContentURI(context), // URI for content provider
                projection,       // Array of Strings containing Column names to return
                selection,    // SQL-like "where" clause (_column_name=?)
                selectionArgs,    // String array containing "where" values
                null)             // Sort order for Cursor to generate
            // Null means to not use a sort order

        } else {
            //
            // The ID did not match the ID with which this object was initialized.
            //
            val msg = String.format("Unexpected CursorLoader ID: <%d>", id)
            HLog.w(TAG, msg)
        }

        // Null for an ID other than m_cursorLoaderID.
        return cursorLoader
    }

    // Called when the bookmark row has been loaded; fills in the dialog's fields.
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        val id = loader.id
        // dismissAllowingStateLoss is used below because load results can arrive after the
        // activity has saved its state.
        if (id == m_cursorLoaderID) {
            // An empty cursor means the row no longer exists.
            if (data.moveToFirst()) {
                val rowContents = ContentValues()
                // The row is copied out of the cursor, so nothing here keeps a reference to it
                // after this call.
                DatabaseUtils.cursorRowToContentValues(data, rowContents)

                // If the record has been marked for deletion, then we shouldn't do anything
                // with it.
                if (!rowContents.getAsBoolean("cloud_deletion_is_pending")) {
                    m_bookID = rowContents.getAsString("book_id")
                    m_highlightContent = rowContents.getAsString("content")
                    m_noteContent = rowContents.getAsString("note")
                    m_startLocation = rowContents.getAsString("start_location")
                    m_endLocation = rowContents.getAsString("end_location")
                    m_ARKbookmarkUID = rowContents.getAsString("uid")

                    // If the VectorClock can't be parsed, start over with a new one.
                    try {
                        val jsonString: String? = rowContents.getAsString("vclock")
                        m_vclock = if (jsonString != null) VectorClock.fromJSON(jsonString) else VectorClock()
                    } catch (e: JSONException) {
                        val msg = String.format("Error getting Vector Clock for Bookmarks row %s.", m_annotationID)
                        HLog.w(TAG, msg)
                        m_vclock = VectorClock()
                    }

                    if (m_bookmarkType == "highlight") {
                        m_TextViewHighlightContent!!.text = m_highlightContent
                    }
                    // An empty note is not set, so the hint stays visible.
                    if (m_noteContent != null && !m_noteContent!!.isEmpty()) {
                        m_EditTextNoteContent!!.setText(m_noteContent)
                        // Puts the cursor after the existing text so typing continues the note.
                        m_EditTextNoteContent!!.setSelection(m_EditTextNoteContent!!.text.length)
                    }
                } else {
                    // Loading a record that is already marked for deletion doesn't make sense,
                    // so just close the dialog.
                    dismissAllowingStateLoss()
                }
            } else {
                // The bookmark row wasn't found, so just dismiss this dialog.
                dismissAllowingStateLoss()
            }
        } else {
            // The ID did not match the ID with which this object was initialized.
            val msg = String.format("Unexpected CursorLoader ID: <%d>", id)
            HLog.w(TAG, msg)
        }
    }

    /**
     * Nothing to release, since onLoadFinished kept no reference to the cursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        val id = loader.id
        if (id != m_cursorLoaderID) {
            // The ID did not match the ID with which this object was initialized.
            val msg = String.format("Unexpected CursorLoader ID: <%d>", id)
            HLog.w(TAG, msg)
        }
    }

    companion object {
        private const val TAG = "ARK.[EditBookmarkDialog]"
    }
}
