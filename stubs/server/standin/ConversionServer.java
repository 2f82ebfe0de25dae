// Stand-in for the conversion service and the purchase-report backend (not the real service): one small
// HTTP server on this machine. It converts for real (pdfbox, Apache POI, Debian's tesseract) and keeps
// purchase reports and published Remote Config values in memory. The app reaches it at its server_url
// setting. Protocol:
//   POST /convert?code=<CODE>&name=<file name>&token=<token>, body = the source bytes -> {"id":"<id>"}
//        (400 without code); converts at once, state kept in memory by id.
//   GET /status/<id> -> {"id":..,"state":"converting"|"done"|"failed"} plus "result":"/result/<id>" when done;
//        404 for an unknown id.
//   GET /result/<id> -> the converted bytes, header X-Checksum: <sha-256 hex>; 404 without a result.
//   Codes (source sniffed: "%PDF-" = PDF, else image, else UTF-8 text): PDF2TXT, PDF2DOC (.docx), PDF2XLS (.xlsx),
//        PDF2PPTX (.pptx), PDF2JPEG (first page) from a PDF; 2PDF from an image or text; any other pair: "failed".
//   POST /purchase-report, /register: form fields -> "ok", kept in PURCHASE_REPORTS (plus "path").
//   POST /remote-config: form fields -> "ok", published as Remote Config values (kept in REMOTE_CONFIG);
//   GET /remote-config -> the published values as one JSON object of strings.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import javax.imageio.ImageIO;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a loopback-only HTTP server whose handlers share the static maps below. /convert stores a
 * state per random id and, on success, the bytes in RESULTS, which /status and /result read back.
 * The purchase-report and Remote Config handlers append to or merge into the public collections,
 * so a test in the same JVM can inspect or seed them directly. Nothing removes entries, so every
 * conversion's bytes stay in memory while the process runs.
 */
public class ConversionServer {

    /** id → "converting" / "done" / "failed" */
    static final Map<String, String> STATES = new ConcurrentHashMap<>();
    static final Map<String, byte[]> RESULTS = new ConcurrentHashMap<>();
    /** Every purchase report received (POST /purchase-report, /register): its form fields plus "path". */
    public static final List<Map<String, String>> PURCHASE_REPORTS = Collections.synchronizedList(new ArrayList<>());
    /** Published Remote Config values (POST /remote-config), answered by GET /remote-config. */
    public static final Map<String, String> REMOTE_CONFIG = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Conversion stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on localhost (port 0 = a free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/convert", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] in = ex.getRequestBody().readAllBytes();
            if (!"POST".equals(ex.getRequestMethod()) || q.get("code") == null) { send(ex, 400, "text/plain", "code missing".getBytes()); return; }
            String id = UUID.randomUUID().toString();
            STATES.put(id, "converting");
            try {
                // Conversion runs inside the request before the id is returned, so by the time a
                // client polls /status the state is already "done" or "failed"; "converting" is
                // only visible to a concurrent poll during this call.
                byte[] out = convert(q.get("code"), in);
                if (out != null) RESULTS.put(id, out);
                STATES.put(id, out != null ? "done" : "failed");
            } catch (Exception e) {
                STATES.put(id, "failed");
            }
            send(ex, 200, "application/json", ("{\"id\":\"" + id + "\"}").getBytes());
        });
        server.createContext("/status/", ex -> {
            String id = ex.getRequestURI().getPath().substring("/status/".length());
            String state = STATES.get(id);
            if (state == null) { send(ex, 404, "text/plain", "unknown id".getBytes()); return; }
            send(ex, 200, "application/json", ("{\"id\":\"" + id + "\",\"state\":\"" + state + "\""
                    + ("done".equals(state) ? ",\"result\":\"/result/" + id + "\"" : "") + "}").getBytes());
        });
        server.createContext("/result/", ex -> {
            byte[] out = RESULTS.get(ex.getRequestURI().getPath().substring("/result/".length()));
            if (out == null) { send(ex, 404, "text/plain", "no result".getBytes()); return; }
            ex.getResponseHeaders().add("X-Checksum", sha256(out));
            send(ex, 200, "application/octet-stream", out);
        });
        for (String path : new String[]{"/purchase-report", "/register"}) {
            server.createContext(path, ex -> {
                Map<String, String> report = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                report.put("path", path);
                PURCHASE_REPORTS.add(report);
                send(ex, 200, "text/plain", "ok".getBytes());
            });
        }
        server.createContext("/remote-config", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                REMOTE_CONFIG.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(ex, 200, "text/plain", "ok".getBytes());
                return;
            }
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, String> value : REMOTE_CONFIG.entrySet()) {
                json.append(json.length() > 1 ? "," : "").append(quote(value.getKey())).append(':').append(quote(value.getValue()));
            }
            send(ex, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    /** The converted bytes, or null when the pair of source type and code is not supported. */
    static byte[] convert(String code, byte[] in) throws Exception {
        // Requires more than five bytes, so a body that is exactly "%PDF-" counts as not a PDF. A
        // PDF code sent with a non-PDF body falls through to the final else and ends as "failed".
        boolean pdf = in.length > 5 && new String(in, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pdf && code.equals("PDF2TXT")) {
            return String.join("\n", pages(in)).getBytes(StandardCharsets.UTF_8);
        } else if (pdf && code.equals("PDF2DOC")) {
            try (XWPFDocument doc = new XWPFDocument()) {
                for (String line : String.join("\n", pages(in)).split("\r?\n")) doc.createParagraph().createRun().setText(line);
                doc.write(out);
            }
        } else if (pdf && code.equals("PDF2XLS")) {
            try (XSSFWorkbook book = new XSSFWorkbook()) {
                XSSFSheet sheet = book.createSheet("Text");
                String[] lines = String.join("\n", pages(in)).split("\r?\n");
                for (int i = 0; i < lines.length; i++) sheet.createRow(i).createCell(0).setCellValue(lines[i]);
                book.write(out);
            }
        } else if (pdf && code.equals("PDF2PPTX")) {
            try (XMLSlideShow show = new XMLSlideShow()) {
                for (String page : pages(in)) {
                    XSLFTextBox box = show.createSlide().createTextBox();
                    box.setAnchor(new Rectangle2D.Double(20, 20, 680, 500));
                    box.setText(page.trim());
                }
                show.write(out);
            }
        } else if (pdf && code.equals("PDF2JPEG")) {
            try (PDDocument doc = Loader.loadPDF(in)) {
                ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(0, 150), "jpg", out);
            }
        } else if (!pdf && code.equals("2PDF")) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(in));
            String text = image == null ? utf8(in) : null;
            if (image == null && text == null) return null;
            try (PDDocument doc = new PDDocument()) {
                if (image != null) {
                    PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                    doc.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        cs.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0);
                    }
                } else {
                    writeText(doc, text);
                }
                doc.save(out);
            }
        } else {
            return null;
        }
        return out.toByteArray();
    }

    /** The text of each page; a page without text is rendered at 300 dpi and read by tesseract. */
    static List<String> pages(byte[] in) throws Exception {
        try (PDDocument doc = Loader.loadPDF(in)) {
            PDFTextStripper stripper = new PDFTextStripper();
            List<String> pages = new ArrayList<>();
            for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                String text = stripper.getText(doc);
                // The stripper numbers pages from 1 while the renderer's index starts at 0, hence
                // p - 1.
                if (text.isBlank()) text = ocr(new PDFRenderer(doc).renderImageWithDPI(p - 1, 300, ImageType.GRAY));
                pages.add(text);
            }
            return pages;
        }
    }

    static String ocr(BufferedImage image) throws Exception {
        File png = File.createTempFile("page", ".png");
        try {
            ImageIO.write(image, "png", png);
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract failed");
            return text;
        } finally {
            png.delete();
        }
    }

    /** Text pages in Helvetica 11 pt, lines cut at 90 characters; characters the font lacks become '?'. */
    static void writeText(PDDocument doc, String text) throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        List<String> lines = new ArrayList<>();
        for (String line : text.replace("\t", "    ").split("\r?\n", -1)) {
            StringBuilder safe = new StringBuilder();
            for (char c : line.toCharArray()) safe.append(encodable(font, c) ? c : '?');
            // The do-while adds one empty entry for an empty input line, so blank lines keep their
            // spacing; a 200-character line becomes chunks of 90, 90 and 20.
            do { lines.add(safe.substring(0, Math.min(90, safe.length()))); safe.delete(0, Math.min(90, safe.length())); } while (safe.length() > 0);
        }
        // Sixty lines at 13 pt leading, starting from y = 790, put the last line at 790 - 59 * 13
        // = 23, still inside the A4 page, so each page takes at most 60 lines.
        for (int start = 0; start < lines.size(); start += 60) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(font, 11);
                cs.setLeading(13);
                cs.newLineAtOffset(50, 790);
                for (String line : lines.subList(start, Math.min(start + 60, lines.size()))) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }
        }
    }

    static boolean encodable(PDType1Font font, char c) {
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    static String utf8(byte[] in) {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(in)).toString();
            return s.indexOf('\0') < 0 ? s : null;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON string literal. */
    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
