/*
 * Stand-in server (not part of the app): answers, on this machine, the hosts the app calls, so that tests and the
 * start example run without the network. One listener on port 443 (TLS, key made at build time) and one on port 80,
 * both on the address of the system property standin.ip (default 127.0.0.1); the build's hosts file points the app's
 * host names there. Each site routes by the Host header to a Site that computes its answer from the request and the
 * data files under stubs/server/data/<host>/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** What a site answers for one request. */
    public interface Site {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> query, form;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            query = parse(ex.getRequestURI().getRawQuery());
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = headers.getOrDefault("content-type", "");
            form = type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        }

        /** A query or form parameter, or def when absent or empty. */
        public String param(String name, String def) {
            String v = form.containsKey(name) ? form.get(name) : query.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        static Map<String, String> parse(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return out;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return out;
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** A data file as it is, with its type from the name; 404 when missing. */
        public static Response file(File f) throws IOException {
            if (!f.isFile()) return text(404, "not found");
            return new Response(200, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
        }
    }

    private static final Map<String, List<Site>> SITES = new HashMap<>();
    private static HttpServer plain;
    private static HttpsServer secure;

    /** The data folder of a host. */
    public static File data(String host) {
        return new File(System.getProperty("standin.data", "stubs/server/data"), host);
    }

    /** Adds a site to a host; a host's sites are asked in turn, and one answers null for what isn't its own. */
    public static void site(String host, Site site) {
        SITES.computeIfAbsent(host, h -> new ArrayList<>()).add(site);
    }

    public static synchronized void start() throws Exception {
        if (plain != null) return;
        // the sites (one line each)
        site("public-api.wordpress.com", new WordpressSite());
        site("content.example", new WordpressSite());
        site("api.example", new PortalSite());
        site("library.example", new PortalSite());
        site("portal.example", new PortalSite());
        site("site.example", new PortalSite());
        site("media.example", new PortalSite());
        site("wallpapers.example", new PortalSite());
        site("content.example", new VideoFeedSite());
        site("i.ytimg.com", new VideoFeedSite());
        site("content.example", new StreamSite());
        site("quiz.example", new QuizSite());
        site("api.example", new SupportInboxSite());
        site("mail-server.example", new SupportInboxSite());
        site("app.example", new SupportInboxSite());
        site("content.example", new PlacesSite());
        site("places.example", new PlacesSite());
        site("www.mp3quran.net", new Mp3QuranSite());
        site("murattal-audio.example", new MurattalAudioSite());
        site("murattal-audio.example", new MurattalZipSite());
        site("sura-reader.example", new SuraReaderSite());
        site("downloads.example", new DoaAudioSite());
        site("audio-host.example", new DoaAudioSite());
        site("translate.googleapis.com", new TranslateSite());
        site("api.example", new HargaEmasSite());
        site("content.example", new KajianSite());
        site("kajian-data.example", new KajianSite());
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        plain = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        secure = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[] {plain, secure}) {
            s.createContext("/", StandInServer::serve);
            // At most four requests per listener are handled at once, and further ones wait for a
            // free thread, unlike the public hosts; the threads are daemons, so they don't keep
            // the JVM running once the tests end.
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    public static synchronized void stop() {
        if (plain == null) return;
        plain.stop(0);
        secure.stop(0);
        plain = null;
        secure = null;
    }

    private static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("standin.keystorePassword", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Every host name is served with the keys of this one key store, so unlike the real hosts,
        // whose certificates are issued for their own names, a client accepts these sites only if
        // it trusts the certificate held in that file.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange ex) throws IOException {
        Response r;
        try {
            Request req = new Request(ex);
            r = null;
            for (Site site : SITES.getOrDefault(req.host, List.of())) {
                if (r == null) r = site.handle(req);
            }
            if (r == null) r = Response.file(new File(data(req.host), req.path));
        } catch (Exception e) {
            // Any failure inside a site is answered as status 500 with the exception's text as a
            // plain-text body, for example when a data file that a site reads is missing or is not
            // valid JSON.
            r = Response.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json") || n.endsWith(".geojson")) return "application/json; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
}
