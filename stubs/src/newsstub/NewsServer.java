// Stand-in for the news server, NOT the real server: a small HTTP server on 127.0.0.1 that follows
// shared/server-protocol.md, for local runs and in-process tests. State lives in Store.
package newsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NewsServer {
    private static final Path MEDIA = Paths.get("stubs", "media");
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private NewsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(Paths.get("stubs", "newsdata.json"), "http://127.0.0.1:" + http.getAddress().getPort() + "/",
                Files.createTempDirectory("newsstub-uploads"));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "newsstub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Binds 127.0.0.1:port with state freshly loaded from stubs/newsdata.json (relative to the working directory). */
    public static NewsServer start(int port) {
        try {
            return new NewsServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops serving and deletes the files uploaded while running. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (var files = Files.walk(store.uploads)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        NewsServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("news server stand-in at http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                media(exchange, path.substring(7));
                return;
            }
            if (!path.equals("/") && !path.equals("/index.php")) {
                send(exchange, 404, "text/plain", "");
                return;
            }
            Map<String, String> p = new HashMap<>();
            List<Store.Part> files = new ArrayList<>();
            form(exchange.getRequestURI().getRawQuery(), p);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) multipart(body, type, p, files);
            else form(new String(body, StandardCharsets.UTF_8), p);
            String reply = store.call(p.get("fnname"), p, files);
            if (reply == null) send(exchange, 400, "text/plain", "");
            else send(exchange, 200, reply.startsWith("[") || reply.startsWith("{") ? "application/json" : "text/plain", reply);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(exchange, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = exchange.getResponseBody()) { o.write(b); }
    }

    /** Uploaded files first, then stubs/media; honours Range: bytes=N- (and N-M) with 206. */
    private void media(HttpExchange exchange, String name) throws IOException {
        Path f = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? store.uploads.resolve(name) : null;
        if (f != null && !Files.isRegularFile(f)) f = MEDIA.resolve(name);
        if (f == null || !Files.isRegularFile(f)) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        byte[] data = Files.readAllBytes(f);
        int from = 0, to = data.length - 1, status = 200;
        String lower = name.toLowerCase(Locale.ROOT);
        exchange.getResponseHeaders().set("Content-Type", lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".png") ? "image/png" : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            status = 206;
        }
        int len = to - from + 1;
        exchange.sendResponseHeaders(status, len <= 0 ? -1 : len);
        if (len > 0) try (OutputStream o = exchange.getResponseBody()) { o.write(data, from, len); }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename become files, the others text fields. */
    private static void multipart(byte[] body, String type, Map<String, String> p, List<Store.Part> files) {
        String boundary = attr(type, "boundary");
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String disposition = "", partType = "";
            for (String line : headers.split("\r\n")) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("content-disposition:")) disposition = line;
                if (l.startsWith("content-type:")) partType = line;
            }
            String name = attr(disposition, "name"), filename = attr(disposition, "filename");
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (filename != null) {
                if (!filename.isEmpty() || data.length > 0) {
                    Store.Part part = new Store.Part();
                    part.name = name; part.filename = filename; part.data = data;
                    files.add(part);
                }
            } else if (name != null) {
                String cs = attr(partType, "charset");
                Charset charset = StandardCharsets.UTF_8;
                try { if (cs != null) charset = Charset.forName(cs); } catch (RuntimeException ignored) { }
                p.put(name, new String(data, charset));
            }
            pos = end + 2;
        }
    }

    /** Value of key=value or key="value" in a header line; a key preceded by a letter (name in filename) does not count. */
    private static String attr(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?<![A-Za-z*])" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
