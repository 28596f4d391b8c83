// Files served by the stand-in book service (BookService.java), generated in code at start for runs and
// tests on this machine: EPUBs (full and sample), silent MP3 audio with its HLS playlist, segments and
// zip, solid-colour PNG thumbnails, NACSM files, and the help manifest and help pages.
package bookservice;

import bookservice.BookService.Book;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Generated {
    private Generated() {}

    record Blob(String type, byte[] data) {}

    static final String EPUB = "application/epub+zip", MP3 = "audio/mpeg", M3U = "audio/m3u",
            NACSM = "application/vnd.ark.nacsm+xml", ZIP = "application/zip", PNG = "image/png";
    static final int FRAMES_PER_SEGMENT = 250;            // 250 x 24 ms = 6 s per HLS segment
    static final int FULL_SEGMENTS = 10, SAMPLE_SEGMENTS = 2; // full audiobook 60 s, sample 12 s

    /** Fills the file table: names are paths under /files/. NACSM files are made per request (see nacsm()). */
    static void build(BookService s, Map<String, Blob> files) throws Exception {
        byte[] segment = mp3(FRAMES_PER_SEGMENT);
        for (Book b : s.books.values()) {
            files.put("thumbs/" + b.id + ".png", new Blob(PNG, png(b.audio ? 300 : 200, 300, b.rgb)));
            if (!b.audio) {
                files.put(b.id + ".epub", new Blob(EPUB, epub(b, false)));
                files.put(b.id + "-sample.epub", new Blob(EPUB, epub(b, true)));
                continue;
            }
            for (String name : new String[]{b.id, b.id + "-sample"}) {
                int n = name.endsWith("-sample") ? SAMPLE_SEGMENTS : FULL_SEGMENTS;
                files.put(name + ".mp3", new Blob(MP3, mp3(FRAMES_PER_SEGMENT * n)));
                files.put(name + ".m3u8", new Blob(M3U, playlist(s.base + "/files/" + name, n).getBytes(StandardCharsets.UTF_8)));
                files.put(name + ".zip", new Blob(ZIP, zip(segment, n)));
                for (int i = 0; i < n; i++) files.put(name + "/seg" + i + ".mp3", new Blob(MP3, segment));
            }
        }
    }

    // ---------------------------------------------------------------- EPUB (EPUB 3, nav.xhtml TOC)
    static byte[] epub(Book b, boolean sample) throws Exception {
        int chapters = sample ? 1 : b.chapters.length;
        String title = b.title + (sample ? " (utdrag)" : "");
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = EPUB.getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");       // first entry, stored uncompressed, as OCF requires
            m.setMethod(ZipEntry.STORED); m.setSize(mime.length); m.setCompressedSize(mime.length);
            CRC32 crc = new CRC32(); crc.update(mime); m.setCrc(crc.getValue());
            zip.putNextEntry(m); zip.write(mime); zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "  <rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                    + "</container>\n");
            for (int c = 0; c < chapters; c++) {
                String[] ch = b.chapters[c];
                String file = "chapter" + (c + 1) + ".xhtml", heading = "Kapittel " + (c + 1) + ": " + ch[0];
                StringBuilder body = new StringBuilder("<h1 id=\"c" + (c + 1) + "\">" + BookService.esc(heading) + "</h1>\n");
                for (int p = 1; p < ch.length; p++) body.append("<p>").append(BookService.esc(ch[p])).append("</p>\n");
                put(zip, "OEBPS/" + file, xhtml(heading, body.toString()));
                manifest.append("    <item id=\"chapter").append(c + 1).append("\" href=\"").append(file)
                        .append("\" media-type=\"application/xhtml+xml\"/>\n");
                spine.append("    <itemref idref=\"chapter").append(c + 1).append("\"/>\n");
                toc.append("      <li><a href=\"").append(file).append("\">").append(BookService.esc(heading)).append("</a></li>\n");
            }
            put(zip, "OEBPS/nav.xhtml", xhtml("Innhold", "<nav epub:type=\"toc\" id=\"toc\">\n    <h1>Innhold</h1>\n    <ol>\n"
                    + toc + "    </ol>\n  </nav>\n"));
            StringBuilder creators = new StringBuilder();
            for (String a : b.authors) creators.append("    <dc:creator>").append(BookService.esc(a)).append("</dc:creator>\n");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">\n"
                    + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                    + "    <dc:identifier id=\"bookid\">urn:isbn:" + b.isbn + "</dc:identifier>\n"
                    + "    <dc:title>" + BookService.esc(title) + "</dc:title>\n" + creators
                    + "    <dc:language>nb</dc:language>\n"
                    + "    <dc:publisher>" + BookService.esc(b.publisher) + "</dc:publisher>\n"
                    + "    <meta property=\"dcterms:modified\">" + b.issued + "T00:00:00Z</meta>\n"
                    + "  </metadata>\n  <manifest>\n"
                    + "    <item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
                    + manifest + "  </manifest>\n  <spine>\n" + spine + "  </spine>\n</package>\n");
        }
        return bytes.toByteArray();
    }

    private static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" lang=\"nb\" xml:lang=\"nb\">\n"
                + "<head>\n  <meta charset=\"UTF-8\"/>\n  <title>" + BookService.esc(title) + "</title>\n</head>\n<body>\n  "
                + body + "</body>\n</html>\n";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- audio
    /**
     * Silent MP3: a run of MPEG-1 Layer III frames, 32 kbit/s, 48 kHz, mono, no CRC. Each frame is
     * 96 bytes (144 * 32000 / 48000, no padding) and lasts 1152 samples = 24 ms. Header FF FB 14 C4,
     * then all-zero side information and main data (no Huffman data, global gain 0), which decodes
     * to silence.
     */
    static byte[] mp3(int frames) {
        byte[] out = new byte[frames * 96];
        for (int f = 0; f < frames; f++) {
            out[f * 96] = (byte) 0xFF; out[f * 96 + 1] = (byte) 0xFB; out[f * 96 + 2] = (byte) 0x14; out[f * 96 + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** HLS VOD playlist of packed-audio MP3 segments, absolute URLs (prefix = .../files/<name>). */
    static String playlist(String prefix, int segments) {
        double secs = FRAMES_PER_SEGMENT * 0.024;
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(secs)
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < segments; i++) m.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n", secs))
                .append(prefix).append("/seg").append(i).append(".mp3\n");
        return m.append("#EXT-X-ENDLIST\n").toString();
    }

    /** Zip of the MP3 parts part01.mp3, part02.mp3 ... that the app unzips and joins to one .mp3. */
    static byte[] zip(byte[] segment, int n) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 1; i <= n; i++) {
                zip.putNextEntry(new ZipEntry(String.format("part%02d.mp3", i)));
                zip.write(segment);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- thumbnails
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- NACSM
    /**
     * NACSM file (application/vnd.ark.nacsm+xml) for a book or its sample. Flat XML, one element per
     * NacsmDetails field; the app-side parser (LibraryDatabaseRoutines.parseNACSMinput) reads:
     * <pre>
     * &lt;nacsm version="1"&gt;
     *   &lt;operatorURL&gt;     base URL of this service (NotificationDetailActivity wants it in small files)
     *   &lt;identifier&gt;      book id (enklID)                    -> identifier
     *   &lt;title&gt;           book title                          -> bookTitle
     *   &lt;thumbnailUrl&gt;    cover PNG                           -> thumbnailUrl
     *   &lt;isSample&gt;        true | false                        -> isSample
     *   &lt;expiration&gt;      RFC 3339, e.g. 2030-01-01T00:00:00Z -> expirationString
     *   &lt;preferredFormat&gt; application/epub+zip | audio/m3u    -> preferredFormat
     *   &lt;documentUrl&gt;     EPUB URL (e-books only)             -> documentUrl
     *   &lt;format302ZipUrl&gt; zip of MP3 parts (audiobooks)       -> format302ZipUrl
     *   &lt;format303Mp3Url&gt; one MP3 file (audiobooks)           -> format303Mp3Url
     *   &lt;format307AacUrl&gt; AAC file (not produced here)        -> format307AacUrl
     *   &lt;format402StreamUrl&gt; HLS playlist (audiobooks)        -> format402StreamUrl
     * &lt;/nacsm&gt;
     * </pre>
     * Samples expire 30 days after they are handed out, full books in 2099.
     */
    static String nacsm(String base, Book b, boolean sample) {
        String name = b.id + (sample ? "-sample" : ""), files = base + "/files/";
        String expires = sample ? Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString() : "2099-12-31T23:59:59Z";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nacsm version=\"1\">\n");
        el(x, "operatorURL", base + "/");
        el(x, "identifier", b.id);
        el(x, "title", b.title + (sample ? " (utdrag)" : ""));
        el(x, "thumbnailUrl", files + "thumbs/" + b.id + ".png");
        el(x, "isSample", String.valueOf(sample));
        el(x, "expiration", expires);
        if (b.audio) {
            el(x, "preferredFormat", M3U);
            el(x, "format302ZipUrl", files + name + ".zip");
            el(x, "format303Mp3Url", files + name + ".mp3");
            el(x, "format402StreamUrl", files + name + ".m3u8");
        } else {
            el(x, "preferredFormat", EPUB);
            el(x, "documentUrl", files + name + ".epub");
        }
        return x.append("</nacsm>\n").toString();
    }

    private static void el(StringBuilder x, String name, String value) {
        x.append("  <").append(name).append('>').append(BookService.esc(value)).append("</").append(name).append(">\n");
    }

    // ---------------------------------------------------------------- help (HelpManifestParser format)
    static final String[][] HELP_PAGES = {
        {"kom-i-gang", "Kom i gang", "Logg inn med e-postadressen og passordet ditt. Bøkene du eier, lastes ned til biblioteket automatisk."},
        {"lese", "Lese e-bøker", "Trykk på en e-bok i biblioteket for å åpne den. Bla ved å trykke i kanten av siden eller sveipe. Innholdsfortegnelsen finner du i menyen."},
        {"lytte", "Lytte til lydbøker", "Trykk på en lydbok for å spille den av. Lydbøker strømmes, men kan også lastes ned og høres uten nett."},
        {"rabattkode", "Rabattkoder", "Velg Rabattkode i menyen og skriv inn koden. Boka koden gjelder, legges i biblioteket ditt. Hver kode kan brukes én gang."},
        {"arkiv", "Arkivet", "Bøker du har arkivert, vises i arkivet. Velg en bok der for å hente den tilbake til biblioteket."},
    };

    /** Top manifest (list mode): pages as .html items, plus a section whose res is the sub-manifest "konto". */
    static String helpManifest(String base) {
        String h = base + "/awh/help/";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<help-manifest mode=\"list\">\n");
        for (int i = 0; i < 3; i++) helpItem(x, "  ", i, h + HELP_PAGES[i][0] + ".html", HELP_PAGES[i][1]);
        x.append("  <section seq=\"3\" res=\"").append(h).append("konto\" text=\"Konto og kjøp\">\n");
        for (int i = 3; i < HELP_PAGES.length; i++) helpItem(x, "    ", i - 3, h + HELP_PAGES[i][0] + ".html", HELP_PAGES[i][1]);
        return x.append("  </section>\n</help-manifest>\n").toString();
    }

    /** Sub-manifest "konto" (list mode) with the section's pages. */
    static String helpSubManifest(String base) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<help-manifest mode=\"list\">\n");
        for (int i = 3; i < HELP_PAGES.length; i++) helpItem(x, "  ", i - 3, base + "/awh/help/" + HELP_PAGES[i][0] + ".html", HELP_PAGES[i][1]);
        return x.append("</help-manifest>\n").toString();
    }

    private static void helpItem(StringBuilder x, String indent, int seq, String res, String text) {
        x.append(indent).append("<item seq=\"").append(seq).append("\" res=\"").append(BookService.esc(res))
                .append("\" text=\"").append(BookService.esc(text)).append("\"/>\n");
    }

    static String helpPage(String name) {
        for (String[] p : HELP_PAGES)
            if (p[0].equals(name))
                return "<!DOCTYPE html>\n<html lang=\"nb\"><head><meta charset=\"UTF-8\"><title>" + BookService.esc(p[1])
                        + "</title></head>\n<body><h1>" + BookService.esc(p[1]) + "</h1>\n<p>" + BookService.esc(p[2]) + "</p></body></html>\n";
        return null;
    }
}
