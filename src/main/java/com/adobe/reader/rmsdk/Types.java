/*
 * Collects the value types shared across the reader code: enums for flags, workflow states, user
 * actions and result codes, plain public-field data holders, a generic mutable box, and string
 * constants. Most enums carry an explicit integer through getNumVal(), so callers can exchange
 * stable numeric codes; the rest have only their ordinal order. Nothing here keeps state between
 * calls except the constant fields, and no method depends on another being called first.
 */
package com.adobe.reader.rmsdk;

public class Types
{
    /**
     * An empty marker interface: it declares no members, so any class can implement it without
     * adding methods.
     */
    public interface Unknown
    {
    }
    
    /**
     * A generic box whose single public field can be read and replaced through any reference to
     * the wrapper, so a value stored by one holder is visible to every other holder of the same
     * instance.
     */
    public static class RefWrapper<T>
    {
        /**
         * Public and non-final: if a method is handed a RefWrapper<Integer> and sets mValue to 5,
         * the caller that passed the wrapper reads 5 afterwards, since both point at the same
         * object.
         */
        public T mValue;

        public RefWrapper(T value)
        {
            mValue = value;
        }
        
        /**
         * Leaves mValue at its default of null until something assigns it.
         */
        public RefWrapper()
        {
        }
    }

    /**
     * Codes are distinct powers of two, so flags can be OR-ed into one mask: HF_EVENT | HF_FORCE =
     * 1 | 4 = 5, and (5 & HF_SELECT.getNumVal()) == 0 shows select is not set.
     */
    public enum HIT_TEST_FLAGS
    {
        HF_EVENT(1),
        HF_SELECT(2),
        HF_FORCE(4);
        
        /**
         * Assigned only by the constructor and private, so each constant's code stays the number
         * written beside it.
         */
        private int mNumVal;
        HIT_TEST_FLAGS(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }
    
    /**
     * No explicit codes: any number taken from this enum comes from ordinal(), so inserting or
     * reordering constants changes those numbers.
     */
    public enum MouseButtonType
    {
        LEFT,
        MIDDLE,
        RIGHT
    }
    
    public enum MouseEventType
    {
        MOUSE_MOVE,
        MOUSE_UP,
        MOUSE_DOWN,
        MOUSE_CLICK,
        MOUSE_ENTER,
        MOUSE_EXIT
    }
    
    /**
     * Mouse buttons use the low bits (1, 2, 4) and keyboard modifiers use 256, 512 and 1024, so
     * both fit in one mask: shift plus left button is 1 | 256 = 257. MF_NULL is 0, adds nothing
     * when OR-ed, and a test like (mask & 0) != 0 can never detect it.
     */
    public enum ModifierFlags
    {
        MF_NULL(0),
        MF_LEFT(1),
        MF_RIGHT(2),
        MF_MIDDLE(4),
        MF_SHIFT(256),
        MF_CTRL(512),
        MF_ALT(1024);
        
        private int mNumVal;
        ModifierFlags(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }

    /**
     * Only ordinal values exist here; CT_NONE is 0 and CT_ALL_SCROLL is 30.
     */
    public enum CursorType 
    {
        CT_NONE,
        CT_AUTO,
        CT_CROSSHAIR,
        CT_DEFAULT,
        CT_POINTER,
        CT_MOVE,
        CT_E_RESIZE,
        CT_EW_RESIZE,
        CT_NE_RESIZE,
        CT_NESW_RESIZE,
        CT_NW_RESIZE,
        CT_NWSE_RESIZE,
        CT_N_RESIZE,
        CT_NS_RESIZE,
        CT_SE_RESIZE,
        CT_SW_RESIZE,
        CT_S_RESIZE,
        CT_W_RESIZE,
        CT_COL_RESIZE,
        CT_ROW_RESIZE,
        CT_TEXT,
        CT_VERTICAL_TEXT,
        CT_WAIT,
        CT_HELP,
        CT_PROGRESS,
        CT_CELL,
        CT_COPY,
        CT_ALIAS,
        CT_NO_DROP,
        CT_NOT_ALLOWED,
        CT_ALL_SCROLL
    };
    
    /**
     * Fields start as null or 0; a null highlightType is a separate case from
     * HIGHLIGHT_TYPE.HT_NONE and must be handled apart.
     */
    public static class MouseLocationInfo
    {
        public CursorType pointerType;
        public HIGHLIGHT_TYPE highlightType;
        public String linkURL;
        public String tooltip;
        public int highlightIndex;
    };

    /**
     * Powers of two like HIT_TEST_FLAGS: a case-sensitive wrapping search is SF_MATCH_CASE |
     * SF_WRAP = 1 | 8 = 9.
     */
    static public enum SEARCH_FLAGS 
    {
        SF_MATCH_CASE(1),
        SF_BACK(2),
        SF_WHOLE_WOR(4),
        SF_WRAP(8),
        SF_IGNORE_ACCENTS(16);
        
        private int mNumVal;
        SEARCH_FLAGS(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    /**
     * Codes 0 to 2 match declaration order today, but because they are written out, reordering the
     * constants leaves getNumVal() unchanged while ordinal() would shift.
     */
    static public enum FULFILLMENT_TYPE
    {
        FT_NONE(0),
        FT_PURCHASED(1),
        FT_BORROWED(2);
            
        private int mNumVal;
        FULFILLMENT_TYPE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    /**
     * Sequential codes 0 to 4, with DT_UNKNOWN last at 4.
     */
    public enum DEV_TYPE
    {
        DT_STANDALONE(0),
        DT_PUBLIC(1),
        DT_TETHERD(2),
        DT_MOBILE(3),
        DT_UNKNOWN(4);

        private int mNumVal;
        DEV_TYPE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    public enum PERMISSION_TYPE
    {
        PT_DISPLAY(0),
        PT_EXCERPT(1),
        PT_PRINT(2),
        PT_PLAY(3),
        PT_UNKNOWN(4);

        private int mNumVal;
        PERMISSION_TYPE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    /**
     * Ordinal only: PREV is 0, NEXT 1, UNKNOWN 2.
     */
    public enum Navigation_Direction
    {
        PREV,
        NEXT,
        UNKNOWN
    };
    
    /**
     * Three-valued rather than a plain boolean: UNKNOWN is first, so ordinal() gives FALSE 1 and
     * TRUE 2, and the ordinal can't be read as a 0/1 truth value.
     */
    public enum BOOL
    {
        UNKNOWN,
        FALSE,
        TRUE
    };
    
    public enum PASSHASH_DIALOG_TYPE
    {
        FULFILLMENT,
        BOOKOPEN
    };

    public enum NaturalUnit
    {
        NU_PIXEL,
        NU_POINT
    };


    /**
     * Codes 0 to 4 in declaration order; compare through getNumVal() rather than ordinal() when a
     * numeric mode is expected.
     */
    static public enum PAGING_MODE {
        PM_HARD_PAGES(0),
        PM_HARD_PAGES_2UP(1),
        PM_FLOW_PAGES(2),
        PM_SCROLL_PAGES(3),
        PM_SCROLL(4);

        private int mNumVal;
        PAGING_MODE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }

    /**
     * Plain holder: sizes are doubles and colors are packed ints, all zero until set; nothing here
     * checks or converts them.
     */
    public static class PageDecoration
    {
        public double pageGap;
        public double borderWidth;
        public int borderColorTL;
        public int borderColorBR;
        public double shadowWidth;
        public double shadowOffset;
        public int shadowColor;
        public int pageBackgroundColor;
    }

    /**
     * Axis-aligned box given by its minimum and maximum corners; fields default to 0, so a fresh
     * instance is a single point at the origin.
     */
    public static class BoxRect
    {
        public double xMin;
        public double yMin;
        public double xMax;
        public double yMax;

        // Bounds are inclusive on all sides
        public boolean containsPoint(double x, double y)
        {
            // Assumes min <= max on both axes: for xMin 0 and xMax 10, x 10 passes and x 10.01
            // fails; an inverted box (xMin > xMax) rejects every point, and NaN coordinates always
            // return false.
            return x >= xMin && x <= xMax && y >= yMin && y <= yMax;
        }
    }

    /**
     * Sequential codes that each name one kind, not bit flags: OR-ing HT_SELECTION and HT_ACTIVE
     * gives 1 | 2 = 3, which is the code of HT_ANNOTATION.
     */
    public enum HIGHLIGHT_TYPE
    {
        HT_NONE(0),
        HT_SELECTION(1),
        HT_ACTIVE(2),
        HT_ANNOTATION(3);
        
        private int mNumVal;
        HIGHLIGHT_TYPE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }

    /**
     * Ordinal only: CI_ERROR is 0 and CI_DOC_END is 5.
     */
    public enum CI_STATUS
    {
        CI_ERROR,
        CI_NOT_ENOUGH_BUFFER,
        CI_SCREEN_NOT_END,
        CI_SCREEN_END,
        CI_SCREEN_CROSS,
        CI_DOC_END
    };

    /**
     * bufferSize is stored apart from buffer; nothing here ties it to buffer.length(), so whoever
     * fills the object has to keep them consistent.
     */
    public static class ACSM_DATA
    {
        public String buffer;
        public int bufferSize;
    };

    /**
     * Plain holder; all three strings stay null until assigned.
     */
    public static class UserAuth
    {
        public String username;
        public String authprovider;
        public String password;
    };
    

    /**
     * A snapshot filled from outside: the four can-go flags are independent fields, and nothing
     * here derives them from the index or counts.
     */
    public static class CurrentPagesInfo 
    {
        public int firstVisiblePageIndex;
        public int visiblePageCount;
        public int totalSpineItemPageCount;
        public boolean canGoLeft;
        public boolean canGoRight;
        public boolean canGoNext;
        public boolean canGoPrev;
    }

    static public enum RETURNITEM_STATE{
        RIS_DONE,
        RIS_FAILED,
        RIS_CHECK_ACTIVATION
    };
    
    /**
     * Stores its code in a field named val instead of mNumVal, but getNumVal() works the same way.
     */
    static public enum FULFILLMENT_USER_ACTION
    {
        FUA_NEXT(0),
        FUA_CANCEL(1);

        private int val;
        FULFILLMENT_USER_ACTION(int value){
            val = value;
        }
        
        public int getNumVal(){
            return val;
        }
    };
    
    static public enum FULFILLMENT_WORKFLOWS
    {
        FW_FULFILLMENT(0),
        FW_RETURN_ITEM(1);

        private int val;
        FULFILLMENT_WORKFLOWS(int value){
            val = value;
        }
        
        public int getNumVal(){
            return val;
        }
    };
    
    /**
     * Codes 0 to 9 follow declaration order, from FS_REQUEST_ACSM_DATA at 0 to FS_DOWNLOAD_END at
     * 9.
     */
    static public enum FULFILLMENT_STATE
    {
        FS_REQUEST_ACSM_DATA(0), 
        FS_CHECK_ACTIVATION(1),
        FS_FULFILL_DONE(2),
        FS_REQUEST_PASSHASH(3),
        FS_SHOW_DOWNLOAD_PROGRESS(4),
        FS_SHOW_ERRORS(5),
        FS_DONE(6),  
        FS_FAILED(7),
        FS_DOWNLOAD_START(8),
        FS_DOWNLOAD_END(9);
        
        private int val;
        FULFILLMENT_STATE(int value){
            val = value;
        }
        public int getNumVal(){
            return val;
        }
    };
    
    /**
     * Ordinal only; CDO_NOT_DEFINED is last at 3.
     */
    static public enum COPY_DUPLICATE_OPTION
    {
        CDO_SKIP,
        CDO_REPLACE,
        CDO_DUPLICATE,
        CDO_NOT_DEFINED
    };
    
    /**
     * Ordinal only: seven constants numbered 0 to 6.
     */
    static public enum COPY_ERROR
    {
        CE_COPY_NOT_ALLOWED,
        CE_FAILED_TO_READ_SRC_FILE,
        CE_FAILED_TO_WRITE_DEST_FILE,
        CE_FAILED_TO_ADD_TARGET_LIBRARY,
        CE_FATAL_ERROR,
        CE_TARGET_PARTITION_REMOVED,
        CE_FAILED_TO_AUTHORIZE_TAGET_DEVICE
    };
    
    static public enum COPY_USER_ACTION
    {
        CUA_NEXT,
        CUA_CANCEL
    };
    
    static public enum COPY_STATE
    {
        CS_PREPARE,
        CS_SHOW_FILE_DUPLICATION_OPTIONS,
        CS_SHOW_PROGRESS,
        CS_REPORT_ERROR,
        CS_DONE,
        CS_SKIPPED,
        CS_CANCELLED,
        CS_LIBRARY_PARTITION_REMOVED,
        CS_SHOW_DEVICE_AUTHORIZING_PROGRESS,
        CS_AUTHORIZING_DEVICE_DONE
    };
    
    /**
     * Codes start at 12345, so ordinal() (0, 1, 2) and getNumVal() (12345, 12346, 12347) differ;
     * use getNumVal() wherever the numeric code is expected.
     */
    static public enum TAG
    {
        CACHING(12345),
        AFTERCACHING(12346),
        IGNORECACHING(12347);

        private int val;
        TAG(int value){
            val = value;
        }
        public int getNumVal(){
            return val;
        }
    };

    static public enum DEVICE_ACTIVATION_USER_ACTION
    {
        DAUA_NEXT(0),
        DAUA_CANCEL(1);

        private int val;
        DEVICE_ACTIVATION_USER_ACTION(int value){
            val = value;
        }
        
        public int getNumVal(){
            return val;
        }
    };

    /**
     * Codes 0 to 10 match declaration order, ending with
     * DAS_SHOW_COMPUTER_DEVICE_AUTHORIZING_SUCCESS at 10.
     */
    static public enum DEVICE_ACTIVATION_STATE
    {
        DAS_AUTHORIZE_DEVICE_CHOOSE_ACCOUNT(0),
        DAS_SHOW_DEVICE_AUTHORIZING_PROGRESS(1),
        DAS_SHOW_DEVICE_AUTHORIZING_ERROR(2),
        DAS_SHOW_DEVICE_AUTHORIZING_SUCCESS(3),
        DAS_DONE(4),
        DAS_FAILED(5),
        DAS_INPUT_USER_PASSWORD(6),
        DAS_SHOW_COMPUTER_AUTHORIZING_PROGRESS(7),
        DAS_SHOW_COMPUTER_AUTHORIZING_ERROR(8),
        DAS_COMPUTER_ANONMOUS_UPGRADE_CONFIRMATION(9),
        DAS_SHOW_COMPUTER_DEVICE_AUTHORIZING_SUCCESS(10); 

        private int val;
        DEVICE_ACTIVATION_STATE(int value){
            val = value;
        }
        public int getNumVal(){
            return val;
        }
    };
    
    static public enum DEVICE_ACTIVATION_WORKFLOWS
    {
        DAW_AUTHORIZE_DEVICE(0),
        DAW_AUTHORIZE_COMPUTER_DEVICE(1),
        DAW_AUTHORIZE_COMPUTER_ANONYMOUS_DEVICE(2);

        private int val;
        DEVICE_ACTIVATION_WORKFLOWS(int value){
            val = value;
        }
        public int getNumVal(){
            return val;
        }
    };

    /**
     * Codes 0 to 5, with AUA_GO_BACK last at 5.
     */
    static public enum ACTIVATION_USER_ACTION
    {
        AUA_NEXT(0),
        AUA_CANCEL(1),
        AUA_USER_PASSWORD(2), 
        AUA_USER_ANON(3),
        AUA_USER_ANON_CONFIMATION(4),
        AUA_GO_BACK(5);

        private int val;
        ACTIVATION_USER_ACTION(int value){
            val = value;
        }
        public int getNumVal(){
            return val;
        }
    };
    
    static public enum ACTIVATION_WORKFLOWS
    {
        AW_ON_DEMAND(0),
        AW_OPEN_BOOK_NEED_ACTIVATION(1),
        AW_OPEN_BOOK_LINK_ALL_ACCOUNTS(2),
        AW_ANON_UPGRADE(3);

        private int val;
        ACTIVATION_WORKFLOWS(int value){
            val = value;
        }
        public int getNumVal(){
            return val;
        }
    };
    
    /**
     * No explicit codes: 19 constants with ordinals from AS_ANON_WARNING at 0 to
     * AS_ANON_USER_PASSWORD_CANCEL_CONFIRMATION at 18, so adding one in the middle renumbers every
     * later state.
     */
    static public enum ACTIVATION_STATE
    {
        AS_ANON_WARNING,
        AS_NO_USER_WARNING,
        AS_SHOW_PROGRESS,
        AS_USER_PASSWORD,
        AS_SHOW_ERRORS,
        AS_ANON_UPGRADE_CONFIRMATION,
        AS_SHOW_SUCCESS,
        AS_DONE,
        AS_FAILED,
        AS_USER_PASSWORD_CANCEL_CONFIRMATION,
        AS_ANON_USER_PASSWORD,
        AS_NEED_ACTIVATION,
        AS_ANON_ACTIVATE_CONFIRMATION,
        AS_OPEN_BOOK_USER_PASSWORD,
        AS_OPEN_BOOK_CANCEL_CONFIRMATION,
        AS_NEED_ACTIVATION_CANCEL_CONFIRMATION,
        AS_CHECK_LINK_ACCOUNTS,
        AS_SHOW_LINK_ACCOUNTS_PROGRESS,
        AS_ANON_USER_PASSWORD_CANCEL_CONFIRMATION
    };
    
    /**
     * A single workflow with code 0.
     */
    static public enum SYNCTODEVICE_WORKFLOWS
    {
        FW_SYNCTODEVICE(0);

        private int mNumVal;
        SYNCTODEVICE_WORKFLOWS(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }
    /**
     * Zero means failure here (S2D_FAIL is 0), the reverse of RET_CODE, where 0 is SUCCESS.
     */
    static public enum SYNCTODEVICE_STATE
    {
        S2D_FAIL(0),
        S2D_DONE(1);

        private int mNumVal;
        SYNCTODEVICE_STATE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }
        
    /**
     * Codes 0 to 4 with success last, so a non-zero code is not a success test; compare against
     * DS_SUCCESS.
     */
    static public enum DEACTIVATION_STATE
    {
        DS_PASSWORD_ERROR(0), 
        DS_RECORD_ERROR(1),
        DS_NETWORK_ERROR(2), 
        DS_FAILED(3), 
        DS_SUCCESS(4);

        private int mNumVal;
        DEACTIVATION_STATE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    }


    /**
     * Two reader kinds with codes 0 and 1.
     */
    public static enum READER_TYPE {
        RMSDK(0),
        READIUM(1);

        private int mNumVal;
        READER_TYPE(int numVal) {
            mNumVal = numVal;
        }
        public int getNumVal() {
            return mNumVal;
        }
    }


    /**
     * UNKNOWN has code 2, placed between PDF and EPUB2, so numeric ranges don't separate known
     * from unknown types; compare against the constants.
     */
    public static enum RECORD_TYPE
    {
        EPUB(0),
        PDF(1),
        UNKNOWN(2),
        EPUB2(3),
        EPUB3(4),
        ACSM(5);

        private int mNumVal;
        RECORD_TYPE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    public static enum RM_ACSM_FIELDS
    {
        RM_ACSM_TITLE(0),
        RM_ACSM_THUMBNAIL(1);

        private int mNumVal;
        RM_ACSM_FIELDS(int numVal) {
            mNumVal = numVal;
        }
        public int getNumVal() {
            return mNumVal;
        }
    };


    /**
     * SUCCESS is the only zero code, so == 0 identifies success; but RECORD_EXISTS (2) and
     * RET_RECORD_HAS_WARNING (6) are also non-zero, so a non-zero code is not by itself a fatal
     * result.
     */
    public static enum RET_CODE
    {
        SUCCESS(0),
        FAILED(1),
        RECORD_EXISTS(2),
        RET_RECORD_PASSWORD_PROTECTED(3),
        RET_RECORD_HAS_FATAL_ERROR(4),
        RET_RECORD_HAS_ERROR(5),
        RET_RECORD_HAS_WARNING(6),
        RET_RECORD_CORE_USER_NOT_ACTIVATED(7),
        RET_RECORD_CORE_PASSHASH_NOT_FOUND(8),
        RET_RECORD_NO_INVALID_LICENSE(9),
        RET_RECORD_CORE_EXPIRED(10),
        RET_RECORD_CORE_WRONG_DEVICE(11),
        RET_RECORD_CORE_WRONG_DEVICE_TYPE(12),
        RET_RECORD_CORE_BAD_PRIVATE_LICENSE_KEY(13),
        RET_RECORD_CORE_NO_LOAN_TOKENS_FOUND(14),
        RET_RECORD_CORE_LOAN_NOT_ON_RECORD(15),
        RET_RECORD_CORE_INVALID_CLIENT_CERT(16);


        private int mNumVal;
        RET_CODE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    /**
     * PNG_UNKNOWN is 0 and first here, unlike RECORD_TYPE, where UNKNOWN sits at 2.
     */
    public static enum PNG_TYPE
    {
        PNG_UNKNOWN(0),
        PNG_ACSM(1),
        PNG_BOOK(2);

        private int mNumVal;
        PNG_TYPE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    /**
     * PH_ERROR takes code 0, so a zero here reports an error rather than success.
     */
    public static enum PH_CODE
    {
        PH_ERROR(0),
        PH_NO_CHANGE(1),
        PH_ACCEPTED(2);

        private int mNumVal;
        PH_CODE(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
    };

    /**
     * PPD_DEFAULT is 0, with the two explicit directions at 1 and 2.
     */
    public static enum PAGE_DIRECTION
    {
        PPD_DEFAULT(0),
        PPD_LTR(1),
        PPD_RTL(2);

        private int mNumVal;
        PAGE_DIRECTION(int numVal)
        {
            mNumVal = numVal;
        }
        public int getNumVal()
        {
            return mNumVal;
        }
        
    };

    /**
     * Codes 0 to 50 follow declaration order, from LIBRARY_LOADED at 0 to RMSDK_WRAPPER_LOG at 50.
     */
    public static enum MSG_TYPE 
    {
        LIBRARY_LOADED(0),
        LIBRARY_ERROR(1),
        LIBRARY_RECORD_ADDED(2),
        LIBRARY_RECORD_REMOVED(3),
        LIBRARY_RECORD_CHANGED(4),
        LIBRARY_RECORD_THUMBNAIL_CHANGED(5),
        READER_REQUEST_REPAINT(6),
        READER_REPORT_INTERNAL_NAVIGATION(7),
        READER_REPORT_MOUSE_LOCATION_INFO(8),
        READER_REPORT_HIGHLIGHT_CHANGE(9),
        READER_NAVIGATE_TO_URL(10),
        DRM_PROCESSOR_WORKFLOW_ERROR(11),
        DRM_PROCESSOR_WORKFLOW_DONE(12),
        DRM_PROCESSOR_WORKFLOW_PROGRESS(13),
        DRM_PROCESSOR_REQUEST_PASSHASH(14),
        LIBRARY_TAG_ADDED(15),
        LIBRARY_TAG_REMOVED(16),
        LIBRARY_TAG_CHANGED(17),
        DEVICE_REPORT_ERROR(18),
        DEVICE_KEY_READY(19),
        DEVICE_ADDED(20),
        DEVICE_REMOVED(21),
        DEVICE_PARTITION_ADDED(22),
        DEVICE_PARTITION_REMOVED(23),
        CREATE_NEW_WEBVIEW(24),
        REMOVE_WEBVIEW(25),
        READER_REPORT_CURRENT_PAGES_INFO(26),
        READER_REPORT_CONTEXT_MENU(27),
        READER_SHOULD_ENABLE_HIGHLIGHT(28),
        READER_EXECUTE_HIGHLIGHT(29),
        READER_SHOULD_ENABLE_BOOKMARK_PAGE(30),
        READER_EXECUTE_BOOKMARK_PAGE(31),
        READER_SHOULD_ENABLE_COPY(32),
        READER_EXECUTE_COPY(33),
        READER_SHOULD_ENABLE_ADD_NOTE_TO_TEXT(34),
        READER_EXECUTE_ADD_NOTE_TO_TEXT(35),
        READER_SHOULD_ENABLE_OPEN_POPUP_NOTE(36),
        READER_EXECUTE_OPEN_POPUP_NOTE(37),
        READER_WEBVIEW_HIGHLIGHT_TITLE(38),
        READER_WEBVIEW_ADD_NOTE_TO_TEXT_TITLE(39),
        READER_WEBVIEW_OPEN_POPUP_NOTE_TITLE(40),
        READER_WEBVIEW_BOOKMARK_PAGE_TITLE(41),
        READER_WEBVIEW_COPY_TITLE(42),
        LIBSYNC_DWNLD_START(43),
        LIBSYNC_DWNLD_PROGRESS(44),
        LIBSYNC_LICWRITE_PROGRESS(45),
        LIBSYNC_DWNLD_ERROR(46),
        LIBSYNC_DWNLD_END(47),
        LIBSYNC_OBJECTION_TO_SAVE_BOOK(48),
        LIBSYNC_OBJECTION_TO_AUTO_DOWNLOAD_BOOK(49),
        RMSDK_WRAPPER_LOG(50);

        /**
         * Public and non-final, unlike the private code fields of the other enums: each constant
         * is a single shared instance, so assigning numVal changes the code every user of that
         * constant sees.
         */
        public int numVal;
        MSG_TYPE(int value) 
        {
            numVal = value;
        }

        public final int getNumVal() 
        { 
            return numVal; 
        }
    };

    public static final String URL_PREFIX = "file://";
   
    //SDK related
    public static final String DPID_GENERIC = "generic";
    public static final String DPID_PRIMARY = "primary";
    public static final String DPID_ACTIVESYNC = "activesync";
    public static final String DPID_SONY = "sony";

    //Metadata keys
    public static final String META_TITLE = "DC.title";
    /**
     * The author value is keyed under the creator element, so a lookup by an "author" key would
     * not find it.
     */
    public static final String META_AUTHOR = "DC.creator";
    public static final String META_ID = "DC.identifier";
    public static final String META_PUBLISHER = "DC.publisher";
    public static final String META_DATE = "DC.date";
    public static final String DEAUTH_FRAGMENT = "DeauthFragment";

}
