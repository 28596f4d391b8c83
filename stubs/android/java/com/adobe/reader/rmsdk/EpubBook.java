// Stand-in for the reader SDK's native side: an EPUB (zip) read into plain text. container.xml
// names the OPF, the OPF's spine gives the documents in order; their tags are dropped, paragraph
// breaks kept. Also kept: element ids and links (as text offsets) and the navigation lists of the
// nav document (or the NCX).
package com.adobe.reader.rmsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class EpubBook
{
    /** One entry of a navigation list; target is a zip path with an optional "#fragment". */
    static final class NavNode
    {
        final StringBuilder title = new StringBuilder();
        String target;
        final List<NavNode> children = new ArrayList<>();

        String titleText()
        {
            return title.toString().replaceAll("\\s+", " ").trim();
        }
    }

    /** A link in the text: target is an absolute URL or a zip path with an optional "#fragment". */
    static final class Link
    {
        final int start;
        final int end;
        final String target;

        Link(int start, int end, String target)
        {
            this.start = start;
            this.end = end;
            this.target = target;
        }

        boolean isExternal()
        {
            return isUrl(target);
        }
    }

    /** True for an absolute URL such as "http://…" or "mailto:…". */
    static boolean isUrl(String href)
    {
        return href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }

    interface TagHandler
    {
        void start(String name, Map<String, String> attrs, boolean selfClosing);

        void end(String name);

        void text(String text);
    }

    String title = "";
    boolean rtl;
    String text = "";
    final List<String> spineIdrefs = new ArrayList<>();
    final List<Integer> spineStarts = new ArrayList<>();
    final List<Link> links = new ArrayList<>();
    /** Navigation lists by their epub:type: "toc", "page-list", "landmarks", "lot", "loi". */
    final Map<String, NavNode> navRoots = new HashMap<>();
    private final Map<String, Integer> mAnchors = new HashMap<>();

    static EpubBook read(String path) throws IOException
    {
        EpubBook book = new EpubBook();
        try (ZipFile zip = new ZipFile(path))
        {
            String[] opfPath = new String[1];
            scan(entryText(zip, "META-INF/container.xml"), new Handler()
            {
                @Override
                public void start(String name, Map<String, String> attrs, boolean selfClosing)
                {
                    if (name.equals("rootfile") && opfPath[0] == null)
                        opfPath[0] = attrs.get("full-path");
                }
            });
            if (opfPath[0] == null)
                throw new IOException("container.xml names no OPF");
            book.readPackage(zip, opfPath[0]);
        }
        return book;
    }

    private void readPackage(ZipFile zip, String opfPath) throws IOException
    {
        String opfDir = dirOf(opfPath);
        Map<String, String> hrefs = new HashMap<>();
        Map<String, String> mediaTypes = new HashMap<>();
        List<String> spine = new ArrayList<>();
        String[] navPath = new String[1];
        String[] ncxId = new String[1];
        StringBuilder dcTitle = new StringBuilder();
        boolean[] inTitle = new boolean[1];
        scan(entryText(zip, opfPath), new Handler()
        {
            @Override
            public void start(String name, Map<String, String> attrs, boolean selfClosing)
            {
                if (name.equals("title") && dcTitle.length() == 0)
                    inTitle[0] = !selfClosing;
                else if (name.equals("item") && attrs.get("id") != null && attrs.get("href") != null)
                {
                    String href = resolve(opfDir, attrs.get("href"));
                    hrefs.put(attrs.get("id"), href);
                    mediaTypes.put(attrs.get("id"), String.valueOf(attrs.get("media-type")));
                    String properties = attrs.get("properties");
                    if (properties != null && properties.matches("(.*\\s)?nav(\\s.*)?"))
                        navPath[0] = href;
                }
                else if (name.equals("spine"))
                {
                    ncxId[0] = attrs.get("toc");
                    rtl = "rtl".equals(attrs.get("page-progression-direction"));
                }
                else if (name.equals("itemref") && attrs.get("idref") != null)
                    spine.add(attrs.get("idref"));
            }

            @Override
            public void end(String name)
            {
                if (name.equals("title"))
                    inTitle[0] = false;
            }

            @Override
            public void text(String t)
            {
                if (inTitle[0])
                    dcTitle.append(t);
            }
        });
        title = dcTitle.toString().trim();

        StringBuilder out = new StringBuilder();
        Map<String, Integer> chapterStarts = new HashMap<>();
        for (String idref : spine)
        {
            String href = hrefs.get(idref);
            if (href == null || zip.getEntry(href) == null || !mediaTypes.get(idref).matches(".*(html|xml).*"))
                continue;
            spineIdrefs.add(idref);
            spineStarts.add(out.length());
            chapterStarts.put(href, out.length());
            appendChapter(entryText(zip, href), href, out);
        }
        text = out.toString();
        mAnchors.putAll(chapterStarts);

        if (navPath[0] != null && zip.getEntry(navPath[0]) != null)
            readNav(entryText(zip, navPath[0]), dirOf(navPath[0]));
        String ncxPath = (ncxId[0] != null) ? hrefs.get(ncxId[0]) : null;
        if (!navRoots.containsKey("toc") && ncxPath != null && zip.getEntry(ncxPath) != null)
            readNcx(entryText(zip, ncxPath), dirOf(ncxPath));
    }

    private String mLowerText;

    /** The text in lower case (for searches that ignore case), made once. */
    synchronized String lowerText()
    {
        if (mLowerText == null)
            mLowerText = text.toLowerCase(java.util.Locale.ROOT);
        return mLowerText;
    }

    /** Text offset of a zip path with an optional "#fragment"; -1 when the book has no such place. */
    int offsetOf(String target)
    {
        if (target == null)
            return -1;
        Integer offset = mAnchors.get(target);
        if (offset == null)
        {
            int hash = target.indexOf('#');
            offset = mAnchors.get(hash < 0 ? target : target.substring(0, hash));
        }
        return (offset != null) ? offset : -1;
    }

    /** Index of the spine document holding the offset. */
    int spineIndexOf(int offset)
    {
        int index = 0;
        for (int i = 0; i < spineStarts.size(); i++)
            if (spineStarts.get(i) <= offset)
                index = i;
        return index;
    }

    private static final Pattern BLOCK = Pattern.compile("p|div|h[1-6]|li|br|hr|tr|td|th|dt|dd|blockquote|pre|section|article|aside|header|footer|nav|figure|figcaption|table|ul|ol|dl|body|address");

    private void appendChapter(String xhtml, String chapterPath, StringBuilder out)
    {
        final int chapterStart = out.length();
        final String chapterDir = dirOf(chapterPath);
        final Deque<Object[]> openLinks = new ArrayDeque<>();
        scan(xhtml, new Handler()
        {
            int skipDepth;
            boolean pendingSpace;

            void paragraphBreak()
            {
                pendingSpace = false;
                if (out.length() > chapterStart && out.charAt(out.length() - 1) != '\n')
                    out.append('\n');
            }

            @Override
            public void start(String name, Map<String, String> attrs, boolean selfClosing)
            {
                if (name.equals("head") || name.equals("script") || name.equals("style"))
                {
                    if (!selfClosing)
                        skipDepth++;
                    return;
                }
                if (skipDepth > 0)
                    return;
                if (BLOCK.matcher(name).matches())
                    paragraphBreak();
                if (attrs.get("id") != null)
                    mAnchors.put(chapterPath + "#" + attrs.get("id"), out.length());
                if (name.equals("a") && !selfClosing)
                {
                    String href = attrs.get("href");
                    openLinks.push(new Object[]{out.length(), (href == null || isUrl(href)) ? href
                            : href.startsWith("#") ? chapterPath + href : resolve(chapterDir, href)});
                }
            }

            @Override
            public void end(String name)
            {
                if (name.equals("head") || name.equals("script") || name.equals("style"))
                    skipDepth = Math.max(0, skipDepth - 1);
                else if (skipDepth > 0)
                    return;
                else if (BLOCK.matcher(name).matches())
                    paragraphBreak();
                else if (name.equals("a") && !openLinks.isEmpty())
                {
                    Object[] link = openLinks.pop();
                    if (link[1] != null && out.length() > (int) link[0])
                        links.add(new Link((int) link[0], out.length(), (String) link[1]));
                }
            }

            @Override
            public void text(String t)
            {
                if (skipDepth > 0)
                    return;
                for (int i = 0; i < t.length(); i++)
                {
                    char c = t.charAt(i);
                    if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f')
                        pendingSpace = true;
                    else
                    {
                        if (pendingSpace && out.length() > chapterStart && out.charAt(out.length() - 1) != '\n')
                            out.append(' ');
                        pendingSpace = false;
                        out.append(c);
                    }
                }
            }
        });
        if (out.length() > chapterStart && out.charAt(out.length() - 1) != '\n')
            out.append('\n');
    }

    /** EPUB 3 nav document: each <nav epub:type="..."> with its nested <ol><li><a href>. */
    private void readNav(String xhtml, String navDir)
    {
        final Deque<NavNode> stack = new ArrayDeque<>();
        scan(xhtml, new Handler()
        {
            String type;
            int inLabel;

            @Override
            public void start(String name, Map<String, String> attrs, boolean selfClosing)
            {
                if (name.equals("nav") && attrs.get("epub:type") != null)
                {
                    type = attrs.get("epub:type").trim().split("\\s+")[0];
                    stack.clear();
                    stack.push(new NavNode());
                }
                else if (type == null)
                    return;
                else if (name.equals("li"))
                {
                    NavNode node = new NavNode();
                    stack.peek().children.add(node);
                    stack.push(node);
                }
                else if (name.equals("a") || name.equals("span") || name.matches("h[1-6]"))
                {
                    inLabel += selfClosing ? 0 : 1;
                    if (name.equals("a") && attrs.get("href") != null)
                        stack.peek().target = resolve(navDir, attrs.get("href"));
                }
            }

            @Override
            public void end(String name)
            {
                if (type == null)
                    return;
                if (name.equals("nav"))
                {
                    if (!navRoots.containsKey(type))
                        navRoots.put(type, stack.getLast());
                    type = null;
                }
                else if (name.equals("li") && stack.size() > 1)
                    stack.pop();
                else if (name.equals("a") || name.equals("span") || name.matches("h[1-6]"))
                    inLabel = Math.max(0, inLabel - 1);
            }

            @Override
            public void text(String t)
            {
                if (type != null && inLabel > 0)
                    stack.peek().title.append(t);
            }
        });
    }

    /** EPUB 2 NCX: navMap → "toc", pageList → "page-list". */
    private void readNcx(String ncx, String ncxDir)
    {
        final Deque<NavNode> stack = new ArrayDeque<>();
        scan(ncx, new Handler()
        {
            boolean inText;

            @Override
            public void start(String name, Map<String, String> attrs, boolean selfClosing)
            {
                if (name.equals("navmap") || name.equals("pagelist"))
                {
                    stack.clear();
                    stack.push(new NavNode());
                }
                else if (stack.isEmpty())
                    return;
                else if (name.equals("navpoint") || name.equals("pagetarget"))
                {
                    NavNode node = new NavNode();
                    stack.peek().children.add(node);
                    stack.push(node);
                }
                else if (name.equals("text"))
                    inText = !selfClosing;
                else if (name.equals("content") && attrs.get("src") != null)
                    stack.peek().target = resolve(ncxDir, attrs.get("src"));
            }

            @Override
            public void end(String name)
            {
                if (stack.isEmpty())
                    return;
                if (name.equals("navmap") || name.equals("pagelist"))
                {
                    navRoots.put(name.equals("navmap") ? "toc" : "page-list", stack.getLast());
                    stack.clear();
                }
                else if ((name.equals("navpoint") || name.equals("pagetarget")) && stack.size() > 1)
                    stack.pop();
                else if (name.equals("text"))
                    inText = false;
            }

            @Override
            public void text(String t)
            {
                if (inText && !stack.isEmpty())
                    stack.peek().title.append(t);
            }
        });
    }

    // ---- zip, paths, markup

    private static String entryText(ZipFile zip, String name) throws IOException
    {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null)
            throw new IOException("missing in the EPUB: " + name);
        try (InputStream in = zip.getInputStream(entry))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            String s = bytes.toString("UTF-8");
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        }
    }

    private static String dirOf(String path)
    {
        int slash = path.lastIndexOf('/');
        return (slash < 0) ? "" : path.substring(0, slash + 1);
    }

    /** A relative href (with an optional "#fragment") made a zip path, "../" and "./" resolved. */
    static String resolve(String dir, String href)
    {
        int hash = href.indexOf('#');
        String fragment = (hash < 0) ? "" : href.substring(hash);
        String file = (hash < 0) ? href : href.substring(0, hash);
        if (file.isEmpty())
            return null;
        try
        {
            file = URLDecoder.decode(file.replace("+", "%2B"), "UTF-8");
        }
        catch (IOException | IllegalArgumentException e)
        {
            // keep the href as written
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (file.startsWith("/") ? file.substring(1) : dir + file).split("/"))
        {
            if (part.equals(".."))
                parts.pollLast();
            else if (!part.isEmpty() && !part.equals("."))
                parts.addLast(part);
        }
        return String.join("/", parts) + fragment;
    }

    private static class Handler implements TagHandler
    {
        @Override
        public void start(String name, Map<String, String> attrs, boolean selfClosing)
        {
        }

        @Override
        public void end(String name)
        {
        }

        @Override
        public void text(String text)
        {
        }
    }

    private static final Pattern ATTR = Pattern.compile("([^\\s=/]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Map<String, String> ENTITIES = new HashMap<>();
    static
    {
        String[] pairs = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00A0",
                "shy", "", "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "laquo", "\u00AB",
                "raquo", "\u00BB", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201C", "rdquo", "\u201D"};
        for (int i = 0; i < pairs.length; i += 2)
            ENTITIES.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Tolerant markup scanner: element names come lower-cased without their prefix ("dc:title" →
     * "title"), attribute names lower-cased with it ("epub:type"); entities are decoded. Comments,
     * processing instructions and declarations are skipped, CDATA is text.
     */
    static void scan(String s, TagHandler handler)
    {
        int i = 0;
        int n = s.length();
        while (i < n)
        {
            int lt = s.indexOf('<', i);
            if (lt < 0)
                lt = n;
            if (lt > i)
                handler.text(decode(s.substring(i, lt)));
            if (lt >= n)
                break;
            if (s.startsWith("<!--", lt))
            {
                int e = s.indexOf("-->", lt + 4);
                i = (e < 0) ? n : e + 3;
                continue;
            }
            if (s.startsWith("<![CDATA[", lt))
            {
                int e = s.indexOf("]]>", lt + 9);
                handler.text(s.substring(lt + 9, (e < 0) ? n : e));
                i = (e < 0) ? n : e + 3;
                continue;
            }
            int gt = lt + 1;
            for (char quote = 0; gt < n && (quote != 0 || s.charAt(gt) != '>'); gt++)
            {
                char c = s.charAt(gt);
                if (quote == 0 && (c == '"' || c == '\''))
                    quote = c;
                else if (c == quote)
                    quote = 0;
            }
            String body = s.substring(lt + 1, Math.min(gt, n)).trim();
            i = gt + 1;
            if (body.startsWith("?") || body.startsWith("!") || body.isEmpty())
                continue;
            if (body.startsWith("/"))
            {
                handler.end(localName(body.substring(1).trim()));
                continue;
            }
            boolean selfClosing = body.endsWith("/");
            if (selfClosing)
                body = body.substring(0, body.length() - 1);
            int nameEnd = 0;
            while (nameEnd < body.length() && !Character.isWhitespace(body.charAt(nameEnd)))
                nameEnd++;
            Map<String, String> attrs = new HashMap<>();
            Matcher m = ATTR.matcher(body.substring(nameEnd));
            while (m.find())
            {
                String value = (m.group(2) == null) ? "" : m.group(2);
                if (value.startsWith("\"") || value.startsWith("'"))
                    value = value.substring(1, value.length() - 1);
                attrs.put(m.group(1).toLowerCase(), decode(value));
            }
            String name = localName(body.substring(0, nameEnd));
            handler.start(name, attrs, selfClosing);
            if (selfClosing)
                handler.end(name);
        }
    }

    private static String localName(String name)
    {
        int colon = name.indexOf(':');
        return ((colon < 0) ? name : name.substring(colon + 1)).toLowerCase();
    }

    private static String decode(String s)
    {
        if (s.indexOf('&') < 0)
            return s;
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String e = m.group(1);
            String value;
            if (e.startsWith("#x") || e.startsWith("#X"))
                value = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            else if (e.startsWith("#"))
                value = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            else
                value = ENTITIES.getOrDefault(e, m.group());
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
