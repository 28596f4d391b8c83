// Stand-in for the reader SDK's native side: the wrapper's static calls. Books are EPUBs read as
// plain text and paged plainly (PagedReader); handles are longs (0 = none) into one table.
package com.adobe.reader.rmsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.adobe.reader.reader.ContentRange;
import com.adobe.reader.reader.READER_ASYNC_MESSAGES;
import com.adobe.reader.rmsdk.async.ReaderAsyncResultHandler;
import com.adobe.reader.utils.Matrix;
import com.adobe.reader.utils.MulticastDelegate;
import com.adobe.rmsdk.android.RDMReaderClosedException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

/**
 * Location refs are counted: each call that returns one hands its caller one reference, which
 * location_release gives back. A location is a text offset in its reader's book; its bookmark is
 * "idref#offset(n)" (n counted from the start of that spine document), so it survives relayouts
 * and reopening. Page positions are 0-based page indices.
 */
public class RMSDK_API
{
    private static final Executor sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rmsdk");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong sNextHandle = new AtomicLong(1000);
    private static final Map<Long, Object> sObjects = new ConcurrentHashMap<>();
    private static final Map<String, String> sProperties = new ConcurrentHashMap<>();
    private static volatile Context sAppContext;

    private static final class Loc
    {
        final PagedReader reader;
        final int offset;
        int refs = 1;

        Loc(PagedReader reader, int offset)
        {
            this.reader = reader;
            this.offset = Math.max(0, Math.min(offset, reader.book.text.length()));
        }
    }

    private static long register(Object object)
    {
        long handle = sNextHandle.incrementAndGet();
        sObjects.put(handle, object);
        return handle;
    }

    private static <T> T find(long handle, Class<T> type)
    {
        Object object = sObjects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    private static long newLocation(PagedReader reader, int offset)
    {
        return register(new Loc(reader, offset));
    }

    /** The offset of a location of this reader's book, or -1. */
    private static int offsetOf(PagedReader reader, long location)
    {
        Loc loc = find(location, Loc.class);
        return (loc != null && loc.reader.book == reader.book) ? loc.offset : -1;
    }

    // ---- global

    /** Kept by RMSDKJavaBridge.initialize: its files folder holds the activation record. */
    public static void setAppContext(Context context)
    {
        sAppContext = context;
    }

    static Context appContext()
    {
        return sAppContext;
    }

    /** RET_CODE number: SUCCESS when the resource folder exists. */
    public static int rmsdk_init(byte[] resFolderUtf8)
    {
        boolean ok = resFolderUtf8 != null && new File(new String(resFolderUtf8, StandardCharsets.UTF_8)).isDirectory();
        return (ok ? Types.RET_CODE.SUCCESS : Types.RET_CODE.FAILED).getNumVal();
    }

    public static void rmsdk_setProperty(String name, String value)
    {
        sProperties.put(name, value);
    }

    public static void reader_getVersionInfo(RMSDKWrapperCallbackParam out)
    {
        out.objectVal = "stand-in 1.0";
    }

    /** The SDK's own thread, for work that must not hold up the main thread. */
    public static Executor getExecutor()
    {
        return sExecutor;
    }

    /**
     * Readers' results and events go to the main thread's queue, in the order posted, so they are
     * handled after the reader call that caused them has returned.
     */
    static void postToMainThread(Runnable delivery)
    {
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    // ---- reader

    /** Opens the EPUB at the path; 0 when it is missing, not an EPUB, or DRM-protected. */
    public static long reader_create(String contentFilePath)
    {
        try
        {
            if (isProtected(contentFilePath))
                return 0;
            EpubBook book = EpubBook.read(contentFilePath);
            long handle = sNextHandle.incrementAndGet();
            sObjects.put(handle, new PagedReader(handle, book));
            return handle;
        }
        catch (IOException | RuntimeException e)
        {
            return 0;
        }
    }

    /** Where the reader's async results go (page changed, surface painted, selections). */
    public static void reader_setAsyncResultHandler(long reader, ReaderAsyncResultHandler handler)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.resultHandler = handler;
    }

    private static boolean isProtected(String path) throws IOException
    {
        try (ZipFile zip = new ZipFile(path))
        {
            return zip.getEntry("META-INF/rights.xml") != null;
        }
    }

    public static void reader_close(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return;
        r.closed = true;
        sObjects.remove(reader);
        sObjects.values().removeIf(o -> o instanceof SearchResult && ((SearchResult) o).reader == r);
        RMSDKEventManager.removeAllListeners(reader);
    }

    public static boolean reader_isValid(long reader)
    {
        return find(reader, PagedReader.class) != null;
    }

    public static int reader_isPasswordProtected(long reader)
    {
        return 0;
    }

    public static void reader_setViewport(long reader, double width, double height, boolean redraw, int stateNum)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setViewport(width, height, stateNum);
    }

    public static void reader_setSurface(long reader, Bitmap surface)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setSurface(surface);
    }

    /** Paints the current page into the surface within the rect; PAINTED_SURFACE carries surfaceInfo as its tag. */
    public static void reader_paint(long reader, int x, int y, int width, int height, int selectionColor, int surfaceInfo)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.paint(x, y, width, height, selectionColor, surfaceInfo);
    }

    public static void reader_resize(long reader, int width, int height)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setViewport(width, height, 0);
    }

    public static void reader_setMargins(long reader, double top, double right, double bottom, double left, int stateNum)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setMargins(top, right, bottom, left, stateNum);
    }

    public static void reader_setFontSize(long reader, int fontSize, int stateNum)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setFontSize(fontSize, stateNum);
    }

    /** Kept; every mode shows whole pages here. */
    public static void reader_setPagingMode(long reader, int mode)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.pagingMode = mode;
    }

    public static void reader_showPageNumbers(long reader, boolean show)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setShowPageNumbers(show);
    }

    /** A reflowed book's natural size is the viewport. */
    public static void reader_getNaturalSize(long reader, RMSDKWrapperCallbackParam width, RMSDKWrapperCallbackParam height)
    {
        PagedReader r = find(reader, PagedReader.class);
        double[] size = (r != null) ? r.naturalSize() : new double[2];
        width.doubleVal = size[0];
        height.doubleVal = size[1];
    }

    public static void reader_getPageNameByPosition(long reader, double position, RMSDKWrapperCallbackParam out)
    {
        out.objectVal = Integer.toString((int) Math.floor(position) + 1);
    }

    public static void reader_setAutoRedrawState(long reader, boolean value)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.autoRedraw = value;
    }

    public static boolean reader_getAutoRedrawState(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return r != null && r.autoRedraw;
    }

    /**
     * A click on a link: an external one is posted as READER_NAVIGATE_TO_URL (l = the URL), one
     * into the book moves there.
     */
    public static void reader_handleEvent(long reader, long event)
    {
        PagedReader r = find(reader, PagedReader.class);
        MouseEvent e = find(event, MouseEvent.class);
        if (r == null || e == null || e.type != Types.MouseEventType.MOUSE_CLICK.ordinal())
            return;
        int offset = r.hitTest(e.x, e.y, false);
        for (EpubBook.Link link : r.book.links)
        {
            if (offset < link.start || offset >= link.end)
                continue;
            if (link.isExternal())
                RMSDKEventManager.postEvent(reader, Types.MSG_TYPE.READER_NAVIGATE_TO_URL,
                        new RMSDKWrapperCallbackParam(link.target), new RMSDKWrapperCallbackParam());
            else if (r.book.offsetOf(link.target) >= 0)
                r.goToOffset(r.book.offsetOf(link.target));
            return;
        }
    }

    public static int reader_getPageProgressionDirection(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null && r.book.rtl ? Types.PAGE_DIRECTION.PPD_RTL : Types.PAGE_DIRECTION.PPD_LTR).getNumVal();
    }

    /** The environment (device) and navigation (zoom, pan) transforms of the page; flags unused. */
    public static void reader_setEnvironmentAndNavigationMatrix(long reader, Matrix environment, Matrix navigation, int flags)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setMatrices(values(environment), values(navigation));
    }

    public static void reader_setEnvironmentMatrix(long reader, Matrix environment)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setMatrices(values(environment), null);
    }

    public static void reader_setNavigationMatrix(long reader, Matrix navigation)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.setMatrices(null, values(navigation));
    }

    public static void reader_getNavigationMatrix(long reader, Matrix out)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return;
        double[] m = r.navigationMatrix();
        out.a = m[0];
        out.b = m[1];
        out.c = m[2];
        out.d = m[3];
        out.e = m[4];
        out.f = m[5];
    }

    private static double[] values(Matrix m)
    {
        return new double[]{m.a, m.b, m.c, m.d, m.e, m.f};
    }

    // ---- navigation: each call reports the (possibly unchanged) position as READER_REPORT_INTERNAL_NAVIGATION

    /** 1 when the reader moves on by 1 + skip pages, 0 at the last page. */
    public static int reader_nextPage(long reader, int skip)
    {
        return turn(reader, 1 + Math.max(0, skip));
    }

    public static int reader_prevPage(long reader, int skip)
    {
        return turn(reader, -1 - Math.max(0, skip));
    }

    private static int turn(long reader, int pages)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return 0;
        int from = r.currentPage();
        r.goToPage(from + pages);
        return (r.currentPage() != from) ? 1 : 0;
    }

    public static int reader_firstPage(long reader)
    {
        return turn(reader, -Integer.MAX_VALUE / 2);
    }

    public static int reader_isAtBeginning(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null && r.currentPage() == 0) ? 1 : 0;
    }

    public static int reader_isAtEnd(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null && r.currentPage() == r.pageCount() - 1) ? 1 : 0;
    }

    public static void reader_navigateToBookmark(long reader, String bookmark)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return;
        int offset = offsetOfBookmark(r.book, bookmark);
        r.goToOffset(offset >= 0 ? offset : r.pageStartOffset(r.currentPage()));
    }

    public static void reader_navigateToLocation(long reader, long location, int reason)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return;
        int offset = offsetOf(r, location);
        r.goToOffset(offset >= 0 ? offset : r.pageStartOffset(r.currentPage()));
    }

    public static void reader_navigateToPagePosition(long reader, double position, int reason)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.goToPage((int) Math.floor(position));
    }

    public static void reader_navigateToNthScreenFromCurrent(long reader, int n)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.goToPage(r.currentPage() + n);
    }

    public static void reader_navigateToHighlight(long reader, int type, int index)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return;
        List<PagedReader.Highlight> list = r.highlights(type);
        r.goToOffset((index >= 0 && index < list.size()) ? list.get(index).start : r.pageStartOffset(r.currentPage()));
    }

    public static long reader_getScreenBeginning(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null) ? newLocation(r, r.pageStartOffset(r.currentPage())) : 0;
    }

    /** Just past the screen: the next page's first offset (the text's end on the last page). */
    public static long reader_getScreenEnd(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null) ? newLocation(r, r.screenEndOffset()) : 0;
    }

    public static long reader_getDocStart(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null) ? newLocation(r, 0) : 0;
    }

    public static long reader_getDocEnd(long reader)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null) ? newLocation(r, r.book.text.length()) : 0;
    }

    // ---- locations

    public static long reader_getLocationByBookmark(long reader, String bookmark)
    {
        PagedReader r = find(reader, PagedReader.class);
        int offset = (r != null) ? offsetOfBookmark(r.book, bookmark) : -1;
        return (offset >= 0) ? newLocation(r, offset) : 0;
    }

    public static long reader_getLocationByPosition(long reader, double position)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null) ? newLocation(r, r.pageStartOffset((int) Math.floor(position))) : 0;
    }

    public static void location_addRef(long location)
    {
        Loc loc = find(location, Loc.class);
        if (loc != null)
            synchronized (loc)
            {
                loc.refs++;
            }
    }

    public static void location_release(long location)
    {
        Loc loc = find(location, Loc.class);
        if (loc != null)
            synchronized (loc)
            {
                if (--loc.refs <= 0)
                    sObjects.remove(location);
            }
    }

    /** out.longVal = -1, 0 or 1 as the first lies before, at or after the second (same book only). */
    public static int location_compare(long location1, long location2, RMSDKWrapperCallbackParam out)
    {
        Loc a = find(location1, Loc.class);
        Loc b = find(location2, Loc.class);
        if (a == null || b == null || a.reader.book != b.reader.book)
            return Types.RET_CODE.FAILED.getNumVal();
        out.longVal = Integer.compare(a.offset, b.offset);
        return Types.RET_CODE.SUCCESS.getNumVal();
    }

    public static void location_getBookmark(long location, RMSDKWrapperCallbackParam out)
    {
        Loc loc = find(location, Loc.class);
        if (loc == null)
            return;
        EpubBook book = loc.reader.book;
        if (book.spineIdrefs.isEmpty())
        {
            out.objectVal = "#offset(" + loc.offset + ")";
            return;
        }
        int spine = book.spineIndexOf(loc.offset);
        out.objectVal = book.spineIdrefs.get(spine) + "#offset(" + (loc.offset - book.spineStarts.get(spine)) + ")";
    }

    /** The 0-based index of the page holding the location under the current layout; -1 for none. */
    public static double location_getPagePosition(long location)
    {
        Loc loc = find(location, Loc.class);
        return (loc != null) ? loc.reader.pageOf(loc.offset) : -1;
    }

    /** Offset of an "idref#offset(n)" bookmark in the book, or -1. */
    private static int offsetOfBookmark(EpubBook book, String bookmark)
    {
        int mark = (bookmark != null) ? bookmark.lastIndexOf("#offset(") : -1;
        if (mark < 0 || !bookmark.endsWith(")"))
            return -1;
        int n;
        try
        {
            n = Integer.parseInt(bookmark.substring(mark + 8, bookmark.length() - 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
        String idref = bookmark.substring(0, mark);
        int spine = book.spineIdrefs.indexOf(idref);
        if (spine < 0)
            return (idref.isEmpty() && book.spineIdrefs.isEmpty()) ? Math.min(n, book.text.length()) : -1;
        int end = (spine + 1 < book.spineStarts.size()) ? book.spineStarts.get(spine + 1) : book.text.length();
        return Math.min(book.spineStarts.get(spine) + Math.max(0, n), end);
    }

    // ---- hit tests and selection

    public static long reader_hitTest(long reader, double x, double y, int flags)
    {
        PagedReader r = find(reader, PagedReader.class);
        int offset = (r != null) ? r.hitTest(x, y, (flags & Types.HIT_TEST_FLAGS.HF_FORCE.getNumVal()) != 0) : -1;
        return (offset >= 0) ? newLocation(r, offset) : 0;
    }

    /**
     * Selects the word (or, without word, the character) at the point: it becomes the selection
     * highlight, text gets its text, and WORD_SELECTED is posted with [start, end, int[] boxes].
     * False when the point is on no word.
     */
    public static boolean reader_hitTestAndSelectText(long reader, double x, double y, int offsetType,
                                                      RMSDKWrapperCallbackParam text, RMSDKWrapperCallbackParam range, boolean word)
    {
        PagedReader r = find(reader, PagedReader.class);
        int offset = (r != null) ? r.hitTest(x, y, false) : -1;
        if (offset < 0)
            return false;
        int[] span = word ? r.wordAt(offset) : new int[]{offset, offset + 1};
        if (span == null)
            return false;
        if (text != null)
            text.objectVal = r.book.text.substring(span[0], span[1]);
        postSelection(r, READER_ASYNC_MESSAGES.WORD_SELECTED, span[0], span[1]);
        return true;
    }

    /**
     * Moves one end of the selection to the point: the given location stays, the point becomes
     * the end (forExtend) or the start. Posts SELECTION_RANGE_AVAILABLE with [start, end, boxes].
     */
    public static void reader_getBoxesByLocationUpdate(long reader, long location, double x, double y, boolean forExtend)
    {
        PagedReader r = find(reader, PagedReader.class);
        int anchor = (r != null) ? offsetOf(r, location) : -1;
        int offset = (anchor >= 0) ? r.hitTest(x, y, true) : -1;
        if (offset < 0)
            return;
        int point = forExtend ? offset + 1 : offset;
        int start = Math.min(anchor, point);
        int end = Math.max(anchor, point);
        postSelection(r, READER_ASYNC_MESSAGES.SELECTION_RANGE_AVAILABLE, start, Math.max(end, Math.min(start + 1, r.book.text.length())));
    }

    private static void postSelection(PagedReader r, READER_ASYNC_MESSAGES msg, int start, int end)
    {
        r.setOnlyHighlight(Types.HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), start, end);
        long startLoc = newLocation(r, start);
        long endLoc = newLocation(r, end);
        ArrayList<RMSDKWrapperCallbackParam> out = new ArrayList<>();
        out.add(new RMSDKWrapperCallbackParam());
        out.get(0).longVal = startLoc;
        out.add(new RMSDKWrapperCallbackParam());
        out.get(1).longVal = endLoc;
        out.add(new RMSDKWrapperCallbackParam(r.rects(start, end)));
        r.postResult(msg, 0, out, startLoc, endLoc);
    }

    /** The handles' corners: the start's left edge (top and bottom) and the end's top-right corner. */
    public static boolean reader_getGrabberHandles(long reader, long start, long end,
                                                   RMSDKWrapperCallbackParam startTopleftX, RMSDKWrapperCallbackParam startTopleftY,
                                                   RMSDKWrapperCallbackParam startBottomrightX, RMSDKWrapperCallbackParam startBottomrightY,
                                                   RMSDKWrapperCallbackParam endTopleftX, RMSDKWrapperCallbackParam endTopleftY)
    {
        int[] boxes = rangeRects(reader, start, end);
        if (boxes.length == 0)
            return false;
        startTopleftX.doubleVal = boxes[0];
        startTopleftY.doubleVal = boxes[1];
        startBottomrightX.doubleVal = boxes[0];
        startBottomrightY.doubleVal = boxes[3];
        endTopleftX.doubleVal = boxes[boxes.length - 2];
        endTopleftY.doubleVal = boxes[boxes.length - 3];
        return true;
    }

    /** box = {xMin, xMax, yMin, yMax} of the range's part on the current page. */
    public static int reader_getRangeBox(long reader, long start, long end, double[] box)
    {
        int[] boxes = rangeRects(reader, start, end);
        if (boxes.length == 0)
            return Types.RET_CODE.FAILED.getNumVal();
        box[0] = box[2] = Double.MAX_VALUE;
        box[1] = box[3] = -Double.MAX_VALUE;
        for (int i = 0; i < boxes.length; i += 4)
        {
            box[0] = Math.min(box[0], boxes[i]);
            box[1] = Math.max(box[1], boxes[i + 2]);
            box[2] = Math.min(box[2], boxes[i + 1]);
            box[3] = Math.max(box[3], boxes[i + 3]);
        }
        return Types.RET_CODE.SUCCESS.getNumVal();
    }

    private static int[] rangeRects(long reader, long start, long end)
    {
        PagedReader r = find(reader, PagedReader.class);
        int s = (r != null) ? offsetOf(r, start) : -1;
        int e = (r != null) ? offsetOf(r, end) : -1;
        return (s >= 0 && e >= 0) ? r.rects(Math.min(s, e), Math.max(s, e)) : new int[0];
    }

    public static void reader_getRangeText(long reader, long start, long end, RMSDKWrapperCallbackParam out)
    {
        PagedReader r = find(reader, PagedReader.class);
        int s = (r != null) ? offsetOf(r, start) : -1;
        int e = (r != null) ? offsetOf(r, end) : -1;
        out.objectVal = (s >= 0 && e >= 0) ? r.book.text.substring(Math.min(s, e), Math.max(s, e)) : "";
    }

    // ---- highlights (type = Types.HIGHLIGHT_TYPE number)

    public static int reader_getHighlightCount(long reader, int type)
    {
        PagedReader r = find(reader, PagedReader.class);
        return (r != null) ? r.highlights(type).size() : 0;
    }

    /** start/end.longVal = new location refs of the highlight's ends (0 for a wrong index). */
    public static void reader_getHighlightRange(long reader, int type, int index,
                                                RMSDKWrapperCallbackParam start, RMSDKWrapperCallbackParam end)
    {
        PagedReader r = find(reader, PagedReader.class);
        List<PagedReader.Highlight> list = (r != null) ? r.highlights(type) : new ArrayList<>();
        boolean ok = index >= 0 && index < list.size();
        start.longVal = ok ? newLocation(r, list.get(index).start) : 0;
        end.longVal = ok ? newLocation(r, list.get(index).end) : 0;
    }

    /** The highlight's index, or -1 when the locations are not of this book. */
    public static int reader_addHighlight(long reader, int type, long start, long end)
    {
        PagedReader r = find(reader, PagedReader.class);
        int s = (r != null) ? offsetOf(r, start) : -1;
        int e = (r != null) ? offsetOf(r, end) : -1;
        return (s >= 0 && e >= 0) ? r.addHighlight(type, s, e) : -1;
    }

    public static void reader_setHighlightColor(long reader, int type, int index, int argb)
    {
        PagedReader r = find(reader, PagedReader.class);
        List<PagedReader.Highlight> list = (r != null) ? r.highlights(type) : new ArrayList<>();
        if (index >= 0 && index < list.size())
            list.get(index).color = argb;
    }

    public static void reader_removeHighlight(long reader, int type, int index)
    {
        PagedReader r = find(reader, PagedReader.class);
        List<PagedReader.Highlight> list = (r != null) ? r.highlights(type) : new ArrayList<>();
        if (index >= 0 && index < list.size())
            list.remove(index);
    }

    public static void reader_removeAllHighlights(long reader, int type)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r != null)
            r.highlights(type).clear();
    }

    /** The annotation highlights become the given ranges; the page is painted again. */
    public static void reader_updateScreenAnnotations(long reader, ContentRange[] ranges)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null)
            return;
        int type = Types.HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal();
        List<PagedReader.Highlight> kept = new ArrayList<>();
        for (ContentRange range : ranges)
        {
            int s = offsetOf(r, range.getStartLocation().getHandle());
            int e = offsetOf(r, range.getEndLocation().getHandle());
            if (s >= 0 && e >= 0)
                kept.add(r.highlights(type).get(r.addHighlight(type, s, e)));
        }
        r.highlights(type).retainAll(kept);
        r.postResult(READER_ASYNC_MESSAGES.PAGE_CHANGED, 0, null);
    }

    // ---- search (flags = Types.SEARCH_FLAGS bits)

    private static final class SearchResult
    {
        final PagedReader reader;
        final int start;
        final int end;
        final String context;
        final int matchIndex;
        final int pageNumber;

        SearchResult(PagedReader reader, int start, int end)
        {
            this.reader = reader;
            this.start = start;
            this.end = end;
            String text = reader.book.text;
            int from = Math.max(0, start - 30);
            int to = Math.min(text.length(), end + 60);
            context = text.substring(from, to).replace('\n', ' ');
            matchIndex = start - from;
            pageNumber = reader.pageOf(start) + 1;
        }
    }

    /** An iterator at a location is a location ref there. */
    public static long reader_getContentIterator(long reader, long location)
    {
        PagedReader r = find(reader, PagedReader.class);
        int offset = (r != null) ? offsetOf(r, location) : -1;
        return (offset >= 0) ? newLocation(r, offset) : 0;
    }

    /**
     * The first match between the locations (the last one with SF_BACK): 1 and result.longVal = a
     * search-result handle (see reader_getSearchResult*, reader_selectSearchResult), else 0 and
     * error holds why.
     */
    public static int reader_findText(long reader, long start, long end, int flags, String text,
                                      RMSDKWrapperCallbackParam result, RMSDKWrapperCallbackParam error)
    {
        PagedReader r = find(reader, PagedReader.class);
        List<int[]> matches = (r != null) ? findMatches(r, start, end, flags, text) : new ArrayList<>();
        if (matches.isEmpty())
        {
            if (error != null)
                error.objectVal = (r == null) ? "no reader" : "not found";
            return 0;
        }
        int[] match = matches.get((flags & Types.SEARCH_FLAGS.SF_BACK.getNumVal()) != 0 ? matches.size() - 1 : 0);
        result.longVal = register(new SearchResult(r, match[0], match[1]));
        return 1;
    }

    /** All matches between the locations; out.longVal = a list handle. Throws once the reader is closed. */
    public static int reader_findAllText(long reader, long start, long end, int flags, String text, RMSDKWrapperCallbackParam out)
    {
        PagedReader r = find(reader, PagedReader.class);
        if (r == null || r.closed)
            throw new RDMReaderClosedException("reader " + reader + " is closed");
        List<Long> list = new ArrayList<>();
        for (int[] match : findMatches(r, start, end, flags, text))
            list.add(register(new SearchResult(r, match[0], match[1])));
        out.longVal = list.isEmpty() ? 0 : register(list);
        return list.size();
    }

    /**
     * Matches in [start, end); with SF_WRAP an end at or before the start wraps round the book's
     * end. Case is ignored unless SF_MATCH_CASE; SF_WHOLE_WOR keeps whole words only.
     */
    private static List<int[]> findMatches(PagedReader r, long start, long end, int flags, String query)
    {
        List<int[]> matches = new ArrayList<>();
        String text = r.book.text;
        int from = offsetOf(r, start);
        int to = offsetOf(r, end);
        if (query == null || query.isEmpty() || from < 0 || to < 0)
            return matches;
        boolean matchCase = (flags & Types.SEARCH_FLAGS.SF_MATCH_CASE.getNumVal()) != 0;
        boolean wholeWord = (flags & Types.SEARCH_FLAGS.SF_WHOLE_WOR.getNumVal()) != 0;
        List<int[]> spans = new ArrayList<>();
        if ((flags & Types.SEARCH_FLAGS.SF_WRAP.getNumVal()) != 0 && to <= from)
        {
            spans.add(new int[]{from, text.length()});
            spans.add(new int[]{0, to});
        }
        else
            spans.add(new int[]{from, to});
        String haystack = matchCase ? text : r.book.lowerText();
        String needle = matchCase ? query : query.toLowerCase(Locale.ROOT);
        boolean plain = haystack.length() == text.length() && needle.length() == query.length();
        for (int[] span : spans)
        {
            for (int i = span[0]; i + query.length() <= span[1]; i++)
            {
                if (plain)
                {
                    i = haystack.indexOf(needle, i);
                    if (i < 0 || i + query.length() > span[1])
                        break;
                }
                else if (!text.regionMatches(!matchCase, i, query, 0, query.length()))
                    continue;
                int e = i + query.length();
                if (wholeWord && ((i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))
                        || (e < text.length() && Character.isLetterOrDigit(text.charAt(e)))))
                    continue;
                matches.add(new int[]{i, e});
            }
        }
        return matches;
    }

    @SuppressWarnings("unchecked")
    public static int reader_getSearchListLength(long list)
    {
        List<Long> results = find(list, List.class);
        return (results != null) ? results.size() : 0;
    }

    @SuppressWarnings("unchecked")
    public static long reader_getSearchResultByIndex(long list, int index)
    {
        List<Long> results = find(list, List.class);
        return (results != null && index >= 0 && index < results.size()) ? results.get(index) : 0;
    }

    /** The text around the match (about 30 characters before and 60 after, on one line). */
    public static String reader_getSearchResultContext(long result)
    {
        SearchResult sr = find(result, SearchResult.class);
        return (sr != null) ? sr.context : "";
    }

    /** Where the match starts within the context. */
    public static int reader_getSearchResultMatchIndex(long result)
    {
        SearchResult sr = find(result, SearchResult.class);
        return (sr != null) ? sr.matchIndex : 0;
    }

    public static int reader_getSearchResultMatchLength(long result)
    {
        SearchResult sr = find(result, SearchResult.class);
        return (sr != null) ? sr.end - sr.start : 0;
    }

    /** 1-based page of the match when it was found; 0 for no result. */
    public static int reader_getSearchResultPageNumber(long result)
    {
        SearchResult sr = find(result, SearchResult.class);
        return (sr != null) ? sr.pageNumber : 0;
    }

    /** Drops the list; its results stay valid until their reader closes. */
    public static int reader_releaseSearchList(long list)
    {
        return (find(list, List.class) != null && sObjects.remove(list) != null)
                ? Types.RET_CODE.SUCCESS.getNumVal() : Types.RET_CODE.FAILED.getNumVal();
    }

    /**
     * Marks the match as the active highlight (painted in the selection colour), moves to its page
     * and posts PAGE_CHANGED so it is painted also when the page stays.
     */
    public static int reader_selectSearchResult(long reader, long result)
    {
        PagedReader r = find(reader, PagedReader.class);
        SearchResult sr = find(result, SearchResult.class);
        if (r == null || sr == null || sr.reader.book != r.book)
            return Types.RET_CODE.FAILED.getNumVal();
        r.setOnlyHighlight(Types.HIGHLIGHT_TYPE.HT_ACTIVE.getNumVal(), sr.start, sr.end);
        r.goToOffset(sr.start);
        r.postResult(READER_ASYNC_MESSAGES.PAGE_CHANGED, 0, null);
        return Types.RET_CODE.SUCCESS.getNumVal();
    }

    // ---- navigation lists (type = NavigationItem.Type number)

    private static final String[] NAV_TYPES = {"toc", "page-list", "landmarks", "lot", "loi", "lof"};

    private static final class TocItem
    {
        final PagedReader reader;
        final EpubBook.NavNode node;
        final boolean root;

        TocItem(PagedReader reader, EpubBook.NavNode node, boolean root)
        {
            this.reader = reader;
            this.node = node;
            this.root = root;
        }
    }

    /** The list's root item, 0 when the book has no such list. */
    public static long reader_getNavigationItemRootByType(long reader, int type)
    {
        PagedReader r = find(reader, PagedReader.class);
        EpubBook.NavNode root = (r != null && type >= 0 && type < NAV_TYPES.length) ? r.book.navRoots.get(NAV_TYPES[type]) : null;
        return (root != null) ? register(new TocItem(r, root, true)) : 0;
    }

    public static int tocItem_getSubItemCount(long item)
    {
        TocItem toc = find(item, TocItem.class);
        return (toc != null) ? toc.node.children.size() : 0;
    }

    public static long tocItem_getSubItem(long parent, int index)
    {
        TocItem toc = find(parent, TocItem.class);
        return (toc != null && index >= 0 && index < toc.node.children.size())
                ? register(new TocItem(toc.reader, toc.node.children.get(index), false)) : 0;
    }

    /** The entry's text; a root without a heading of its own takes the book's title. */
    public static void tocItem_getTitle(long item, RMSDKWrapperCallbackParam out)
    {
        TocItem toc = find(item, TocItem.class);
        String title = (toc != null) ? toc.node.titleText() : "";
        out.objectVal = (toc != null && toc.root && title.isEmpty()) ? toc.reader.book.title : title;
    }

    /** A location ref at the entry's target, 0 when it has none in the book. */
    public static long tocItem_getLocation(long item)
    {
        TocItem toc = find(item, TocItem.class);
        int offset = (toc != null) ? toc.reader.book.offsetOf(toc.node.target) : -1;
        return (offset >= 0) ? newLocation(toc.reader, offset) : 0;
    }

    public static void tocItem_release(long item)
    {
        if (find(item, TocItem.class) != null)
            sObjects.remove(item);
    }

    // ---- current pages info (sent with READER_REPORT_CURRENT_PAGES_INFO by an SDK driving a web
    // view; this stand-in paints bitmaps and sends none, so no handle reaches these)

    private static final class PagesInfo
    {
        final Types.CurrentPagesInfo info = new Types.CurrentPagesInfo();
        int refs = 1;
    }

    public static void cpi_addRef(long cpi)
    {
        PagesInfo pi = find(cpi, PagesInfo.class);
        if (pi != null)
            synchronized (pi)
            {
                pi.refs++;
            }
    }

    public static void cpi_release(long cpi)
    {
        PagesInfo pi = find(cpi, PagesInfo.class);
        if (pi != null)
            synchronized (pi)
            {
                if (--pi.refs <= 0)
                    sObjects.remove(cpi);
            }
    }

    public static int cpi_getTotalPageCount(long cpi)
    {
        PagesInfo pi = find(cpi, PagesInfo.class);
        return (pi != null) ? pi.info.totalSpineItemPageCount : 0;
    }

    // ---- input events

    private static final class MouseEvent
    {
        final int type;
        final int x;
        final int y;

        MouseEvent(int type, int x, int y)
        {
            this.type = type;
            this.x = x;
            this.y = y;
        }
    }

    /** type = Types.MouseEventType ordinal. */
    public static long events_createMouseEvent(int type, int button, int modifiers, int x, int y)
    {
        return register(new MouseEvent(type, x, y));
    }

    public static void events_releaseEvent(long event)
    {
        if (find(event, MouseEvent.class) != null)
            sObjects.remove(event);
    }

    // ---- records (a book file in the library) and their rights

    private static final class Record
    {
        final String path;

        Record(String path)
        {
            this.path = path;
        }
    }

    /** Private data by book path, then by "namespace name". */
    private static final Map<String, Map<String, String>> sPrivateData = new ConcurrentHashMap<>();

    /** A record of the book file at the path; 0 when there is no such file. */
    public static long record_create(String contentFilePath)
    {
        return (contentFilePath != null && new File(contentFilePath).isFile()) ? register(new Record(contentFilePath)) : 0;
    }

    public static void record_release(long record)
    {
        if (find(record, Record.class) != null)
            sObjects.remove(record);
    }

    /** Kept for the book file (not the record handle) while the app runs. */
    public static void record_setPrivateData(long record, String namespace, String name, String value)
    {
        Record rec = find(record, Record.class);
        if (rec != null)
            sPrivateData.computeIfAbsent(rec.path, p -> new ConcurrentHashMap<>()).put(namespace + " " + name, value);
    }

    /** out.objectVal = the value set for the book file, or null. */
    public static void record_getPrivateData(long record, String namespace, String name, RMSDKWrapperCallbackParam out)
    {
        Record rec = find(record, Record.class);
        Map<String, String> data = (rec != null) ? sPrivateData.get(rec.path) : null;
        out.objectVal = (data != null) ? data.get(namespace + " " + name) : null;
    }

    private static final class BookRights
    {
        final boolean licensed;

        BookRights(boolean licensed)
        {
            this.licensed = licensed;
        }
    }

    /**
     * The book's rights (release with rights_release). A book without a DRM licence may be
     * displayed, excerpted, printed and played without limits; one with a licence
     * (META-INF/rights.xml) has no valid permission, as this stand-in holds no keys.
     */
    public static long record_getRights(long record)
    {
        Record rec = find(record, Record.class);
        if (rec == null)
            return 0;
        try
        {
            return register(new BookRights(isProtected(rec.path)));
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    /** Fills the Rights.RawPermission in param.objectVal. */
    public static int rights_getPermission(long rights, Types.PERMISSION_TYPE type, RMSDKWrapperCallbackParam param)
    {
        BookRights br = find(rights, BookRights.class);
        if (br == null || !(param.objectVal instanceof com.adobe.reader.contentInfo.Rights.RawPermission))
            return Types.RET_CODE.FAILED.getNumVal();
        com.adobe.reader.contentInfo.Rights.RawPermission permission = (com.adobe.reader.contentInfo.Rights.RawPermission) param.objectVal;
        permission.mType = type.getNumVal();
        permission.mIsValid = !br.licensed && type != Types.PERMISSION_TYPE.PT_UNKNOWN;
        permission.mIsConsumable = false;
        permission.mMaxCount = -1;
        permission.mInitialCount = -1;
        permission.mExpiration = 0;
        permission.mDeviceType = Types.DEV_TYPE.DT_UNKNOWN.getNumVal();
        return Types.RET_CODE.SUCCESS.getNumVal();
    }

    /** -1: no counter limits a permission here. */
    public static int rights_getCurrentCount(long rights, Types.PERMISSION_TYPE type)
    {
        return -1;
    }

    /** Nothing is consumable: SUCCESS for a book without a licence, FAILED with one. */
    public static int rights_consume(long rights, Types.PERMISSION_TYPE type, int count)
    {
        BookRights br = find(rights, BookRights.class);
        return (br != null && !br.licensed) ? Types.RET_CODE.SUCCESS.getNumVal() : Types.RET_CODE.FAILED.getNumVal();
    }

    /** A book without a licence belongs to no user: "". */
    public static void rights_getUserID(long rights, RMSDKWrapperCallbackParam out)
    {
        out.objectVal = "";
    }

    public static void rights_release(long rights)
    {
        if (find(rights, BookRights.class) != null)
            sObjects.remove(rights);
    }

    // ---- vendor IDs (sign-in providers)

    private static final class VendorList
    {
        boolean loaded;
    }

    /** name, method (auth provider), node id. */
    private static final String[][] VENDORS = {{"Adobe ID", "AdobeID", "Adobe ID"}};

    public static long vendorID_create()
    {
        return register(new VendorList());
    }

    /** Loads the list (here at once) and calls onLoaded; onError gets p1 = message for an unknown handle. */
    public static void vendorID_loadVendorList(long vendorList, MulticastDelegate onLoaded, MulticastDelegate onError)
    {
        VendorList list = find(vendorList, VendorList.class);
        if (list == null)
        {
            onError.invoke(Types.RET_CODE.FAILED.getNumVal(), vendorList, new RMSDKWrapperCallbackParam("no vendor list"), null);
            return;
        }
        list.loaded = true;
        onLoaded.invoke(Types.RET_CODE.SUCCESS.getNumVal(), vendorList, null, null);
    }

    public static boolean vendorID_isLoaded(long vendorList)
    {
        VendorList list = find(vendorList, VendorList.class);
        return list != null && list.loaded;
    }

    public static int vendorID_getVendorCount(long vendorList)
    {
        return vendorID_isLoaded(vendorList) ? VENDORS.length : 0;
    }

    public static long vendorID_getVendorItem(long vendorList, int index)
    {
        return (index >= 0 && index < vendorID_getVendorCount(vendorList)) ? register(VENDORS[index]) : 0;
    }

    /** The vendor whose node id (or method) is uuid; 0 for none. */
    public static long vendorID_getVendorItemByUUID(long vendorList, String uuid)
    {
        for (int i = 0; i < vendorID_getVendorCount(vendorList); i++)
            if (VENDORS[i][2].equals(uuid) || VENDORS[i][1].equals(uuid))
                return register(VENDORS[i]);
        return 0;
    }

    public static void vendorItem_getName(long vendorItem, RMSDKWrapperCallbackParam out)
    {
        String[] vendor = find(vendorItem, String[].class);
        out.objectVal = (vendor != null) ? vendor[0] : null;
    }

    public static void vendorItem_getMethod(long vendorItem, RMSDKWrapperCallbackParam out)
    {
        String[] vendor = find(vendorItem, String[].class);
        out.objectVal = (vendor != null) ? vendor[1] : null;
    }

    public static void vendorItem_getNodeId(long vendorItem, RMSDKWrapperCallbackParam out)
    {
        String[] vendor = find(vendorItem, String[].class);
        out.objectVal = (vendor != null) ? vendor[2] : null;
    }

    // ---- activation: signing in completes at once and is kept (ActivationStore). Workflow
    // callbacks run on the calling thread, state = ordinal of ACTIVATION_STATE,
    // DEVICE_ACTIVATION_STATE or DEACTIVATION_STATE, handle = the workflow.

    interface WorkflowCallback
    {
        void invoke(int state, long handle, Object p1, Object p2);
    }

    private static final class Workflow
    {
        final WorkflowCallback callback;
        int state = -1;
        volatile boolean released;

        Workflow(WorkflowCallback callback)
        {
            this.callback = callback;
        }
    }

    /** Calls back unless the workflow was released (by an earlier callback, for one). */
    private static void emit(long handle, Workflow wf, int state, Object p1)
    {
        if (wf.released)
            return;
        wf.state = state;
        wf.callback.invoke(state, handle, p1, null);
    }

    private static boolean signInComplete(RMSDKWrapperCallbackParam param)
    {
        Types.UserAuth auth = (param != null && param.objectVal instanceof Types.UserAuth) ? (Types.UserAuth) param.objectVal : null;
        if (auth == null || auth.username == null || auth.username.isEmpty() || auth.password == null || auth.password.isEmpty())
            return false;
        ActivationStore.activate(auth);
        return true;
    }

    /** out.objectVal = activationInfo XML of the device's records; SUCCESS. */
    public static int activations_getComputerActivationRecord(RMSDKWrapperCallbackParam out)
    {
        out.objectVal = ActivationStore.recordXml();
        return Types.RET_CODE.SUCCESS.getNumVal();
    }

    public static int activations_eraseComputerActivations()
    {
        ActivationStore.eraseAll();
        return Types.RET_CODE.SUCCESS.ordinal();
    }

    public static long activations_createWorkflow(MulticastDelegate callback)
    {
        return register(new Workflow(callback::invoke));
    }

    /**
     * AW_OPEN_BOOK_NEED_ACTIVATION asks AS_NEED_ACTIVATION, AW_OPEN_BOOK_LINK_ALL_ACCOUNTS asks
     * AS_CHECK_LINK_ACCOUNTS, the others ask AS_USER_PASSWORD.
     */
    public static void activations_startWorkflow(long workflow, int activationWorkflow)
    {
        Workflow wf = find(workflow, Workflow.class);
        if (wf == null)
            return;
        if (activationWorkflow == Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_NEED_ACTIVATION.getNumVal())
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_NEED_ACTIVATION.ordinal(), null);
        else if (activationWorkflow == Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS.getNumVal())
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_CHECK_LINK_ACCOUNTS.ordinal(), null);
        else
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_USER_PASSWORD.ordinal(), null);
    }

    /**
     * AUA_CANCEL fails the workflow. AUA_NEXT answers the state asked: after AS_NEED_ACTIVATION
     * the credentials are asked; after AS_CHECK_LINK_ACCOUNTS (p1 = user id) an activated user is
     * done, another is asked for credentials; credentials (p1.objectVal = Types.UserAuth with user
     * name and password) sign in: AS_SHOW_SUCCESS, AS_DONE; incomplete ones are asked for again.
     */
    public static void activations_updateState(long workflow, int action, RMSDKWrapperCallbackParam p1, RMSDKWrapperCallbackParam p2)
    {
        Workflow wf = find(workflow, Workflow.class);
        if (wf == null)
            return;
        Types.ACTIVATION_STATE state = (wf.state >= 0) ? Types.ACTIVATION_STATE.values()[wf.state] : null;
        if (action == Types.ACTIVATION_USER_ACTION.AUA_CANCEL.getNumVal())
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_FAILED.ordinal(), null);
        else if (state == Types.ACTIVATION_STATE.AS_NEED_ACTIVATION)
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_OPEN_BOOK_USER_PASSWORD.ordinal(), null);
        else if (state == Types.ACTIVATION_STATE.AS_CHECK_LINK_ACCOUNTS)
        {
            String userId = (p1 != null) ? p1.getStringVal() : null;
            emit(workflow, wf, (userId != null && ActivationStore.has(userId))
                    ? Types.ACTIVATION_STATE.AS_DONE.ordinal() : Types.ACTIVATION_STATE.AS_OPEN_BOOK_USER_PASSWORD.ordinal(), null);
        }
        else if (state == Types.ACTIVATION_STATE.AS_USER_PASSWORD || state == Types.ACTIVATION_STATE.AS_ANON_USER_PASSWORD
                || state == Types.ACTIVATION_STATE.AS_OPEN_BOOK_USER_PASSWORD)
        {
            if (!signInComplete(p1))
            {
                emit(workflow, wf, state.ordinal(), null);
                return;
            }
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_SHOW_SUCCESS.ordinal(), null);
            emit(workflow, wf, Types.ACTIVATION_STATE.AS_DONE.ordinal(), null);
        }
    }

    public static void activations_releaseWorkflow(long workflow)
    {
        releaseWorkflow(workflow);
    }

    private static void releaseWorkflow(long workflow)
    {
        Workflow wf = find(workflow, Workflow.class);
        if (wf != null)
        {
            wf.released = true;
            sObjects.remove(workflow);
        }
    }

    public static long activations_createDeactivationWorkflow(int flags, MulticastDelegate callback)
    {
        return register(new Workflow(callback::invoke));
    }

    /**
     * 0 when the request was taken; the outcome comes to the workflow's callback: DS_RECORD_ERROR
     * (no such user on the device), DS_PASSWORD_ERROR (no password) or DS_SUCCESS (record removed).
     */
    public static int activations_eraseComputerActivations_new(long workflow, String userId, String password, String authProvider, String username)
    {
        Workflow wf = find(workflow, Workflow.class);
        if (wf == null)
            return Types.RET_CODE.FAILED.getNumVal();
        if (userId == null || !ActivationStore.has(userId))
            emit(workflow, wf, Types.DEACTIVATION_STATE.DS_RECORD_ERROR.ordinal(), null);
        else if (password == null || password.isEmpty())
            emit(workflow, wf, Types.DEACTIVATION_STATE.DS_PASSWORD_ERROR.ordinal(), null);
        else
        {
            ActivationStore.remove(userId);
            emit(workflow, wf, Types.DEACTIVATION_STATE.DS_SUCCESS.ordinal(), null);
        }
        return Types.RET_CODE.SUCCESS.getNumVal();
    }

    private static final Object sDeviceProvider = new Object();
    private static final Object sDevice = new Object();

    /** One provider (index 0): this device. */
    public static long deviceProvider_getProvider(int index)
    {
        return (index == 0) ? register(sDeviceProvider) : 0;
    }

    /** The provider's one device (index 0). */
    public static long deviceProvider_getDevice(long provider, int index)
    {
        return (index == 0 && sObjects.get(provider) == sDeviceProvider) ? register(sDevice) : 0;
    }

    /** A workflow authorizing the device (from deviceProvider_getDevice); 0 for another handle. */
    public static long activations_createDeviceWorkflow(long device, MulticastDelegate callback)
    {
        return (sObjects.get(device) == sDevice) ? register(new Workflow(callback::invoke)) : 0;
    }

    /** Asks DAS_AUTHORIZE_DEVICE_CHOOSE_ACCOUNT. */
    public static void activations_startWorkflowForDevice(long workflow, int deviceWorkflow)
    {
        Workflow wf = find(workflow, Workflow.class);
        if (wf != null)
            emit(workflow, wf, Types.DEVICE_ACTIVATION_STATE.DAS_AUTHORIZE_DEVICE_CHOOSE_ACCOUNT.ordinal(), null);
    }

    /**
     * DAUA_NEXT with p1.objectVal = Types.UserAuth signs the device in:
     * DAS_SHOW_DEVICE_AUTHORIZING_SUCCESS, DAS_DONE. Without a user name or password:
     * DAS_SHOW_DEVICE_AUTHORIZING_ERROR (p1 = message), DAS_FAILED. DAUA_CANCEL: DAS_FAILED.
     */
    public static void activations_updateStateForDevice(long workflow, int action, RMSDKWrapperCallbackParam p1, RMSDKWrapperCallbackParam p2)
    {
        Workflow wf = find(workflow, Workflow.class);
        if (wf == null)
            return;
        if (action != Types.DEVICE_ACTIVATION_USER_ACTION.DAUA_CANCEL.getNumVal() && signInComplete(p1))
        {
            emit(workflow, wf, Types.DEVICE_ACTIVATION_STATE.DAS_SHOW_DEVICE_AUTHORIZING_SUCCESS.ordinal(), null);
            emit(workflow, wf, Types.DEVICE_ACTIVATION_STATE.DAS_DONE.ordinal(), null);
            return;
        }
        if (action != Types.DEVICE_ACTIVATION_USER_ACTION.DAUA_CANCEL.getNumVal())
            emit(workflow, wf, Types.DEVICE_ACTIVATION_STATE.DAS_SHOW_DEVICE_AUTHORIZING_ERROR.ordinal(),
                    new RMSDKWrapperCallbackParam("user name and password are needed"));
        emit(workflow, wf, Types.DEVICE_ACTIVATION_STATE.DAS_FAILED.ordinal(), null);
    }

    public static void activations_releaseDeviceWorkflow(long workflow)
    {
        releaseWorkflow(workflow);
    }
}
