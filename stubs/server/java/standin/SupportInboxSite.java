/*
 * Stand-in for the support inbox servers: the messages between users and the support team, seeded from
 * stubs/server/data/mail-server.example/messages.json and kept in memory.
 * - api.example/get_threads.php?email=...   the threads the address takes part in, newest first, each with its messages
 * - api.example/get_threadid.php?id=...     one thread's history, oldest first
 * - mail-server.example/get_attachment.php  one attachment: an uploaded file as kept, else a small file made here
 *                                           for its kind (a PNG picture, a WAV tone for audio, an AVI for video, or text)
 * - app.example/audiokonsultasi/upload_audio.php  a multipart voice note ("audioFile", "thread_id"): kept and added
 *                                           to the thread as a support reply
 * QuizSite asks it for a user's counts (threads, replies not answered yet, last date).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SupportInboxSite implements StandInServer.Site {
    private static final String SUPPORT = "support@mail.example";
    private static List<JsonObject> messages;
    private static final Map<String, byte[]> uploads = new HashMap<>();

    private static synchronized List<JsonObject> messages() throws Exception {
        // The seed file is read only on the first request, so later edits to it are not seen until
        // the process restarts, and the replies that upload adds are lost when it ends.
        if (messages == null) {
            File file = new File(StandInServer.data("mail-server.example"), "messages.json");
            messages = new ArrayList<>();
            for (JsonElement m : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                messages.add(m.getAsJsonObject());
            }
        }
        return messages;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request req) throws Exception {
        switch (req.host + req.path) {
            case "api.example/get_threads.php": return threads(req.param("email", ""));
            case "api.example/get_threadid.php": return history(req.param("id", ""));
            case "mail-server.example/get_attachment.php": return attachment(req);
            case "app.example/audiokonsultasi/upload_audio.php": return upload(req);
            default: return null;
        }
    }

    /** The address's messages (sent or received) by thread, each thread's messages oldest first. */
    private static synchronized Map<String, List<JsonObject>> byThread(String email) throws Exception {
        Map<String, List<JsonObject>> threads = new LinkedHashMap<>();
        messages().stream()
                .filter(m -> str(m, "sender_email").equalsIgnoreCase(email) || str(m, "recipient_email").equalsIgnoreCase(email))
                .map(m -> str(m, "thread_id")).distinct()
                .forEach(id -> threads.put(id, thread(id)));
        return threads;
    }

    private static List<JsonObject> thread(String id) {
        return messages.stream().filter(m -> str(m, "thread_id").equals(id))
                .sorted(Comparator.comparing(m -> str(m, "received_at"))).collect(Collectors.toList());
    }

    private static StandInServer.Response threads(String email) throws Exception {
        if (email.isEmpty()) return status("error", "Email kosong");
        List<List<JsonObject>> threads = new ArrayList<>(byThread(email).values());
        threads.sort(Comparator.comparing((List<JsonObject> t) -> str(t.get(t.size() - 1), "received_at")).reversed());
        JsonArray data = new JsonArray();
        for (List<JsonObject> t : threads) {
            JsonObject row = new JsonObject();
            row.addProperty("thread_id", str(t.get(0), "thread_id"));
            row.addProperty("subject", str(t.get(0), "subject"));
            JsonArray list = new JsonArray();
            for (JsonObject m : t) {
                JsonObject copy = m.deepCopy();
                // each attachment names its message, as get_attachment.php wants it
                for (JsonElement a : copy.getAsJsonArray("attachments")) a.getAsJsonObject().addProperty("message_id", str(m, "message_id"));
                list.add(copy);
            }
            row.add("messages", list);
            data.add(row);
        }
        return withData(data);
    }

    private static synchronized StandInServer.Response history(String id) throws Exception {
        messages();
        List<JsonObject> t = thread(id);
        if (t.isEmpty()) return status("error", "Thread tidak ditemukan");
        JsonArray data = new JsonArray();
        for (JsonObject m : t) {
            JsonObject row = new JsonObject();
            for (String k : new String[] {"message_id", "sender_name", "sender_email", "message", "received_at", "thread_id"}) {
                row.addProperty(k, str(m, k));
            }
            data.add(row);
        }
        return withData(data);
    }

    private static synchronized StandInServer.Response attachment(StandInServer.Request req) throws Exception {
        String messageId = req.param("message_id", ""), attachmentId = req.param("attachment_id", "");
        for (JsonObject m : messages()) {
            if (!str(m, "message_id").equals(messageId)) continue;
            for (JsonElement a : m.getAsJsonArray("attachments")) {
                if (!str(a.getAsJsonObject(), "attachment_id").equals(attachmentId)) continue;
                String name = str(a.getAsJsonObject(), "filename");
                byte[] body = uploads.containsKey(attachmentId) ? uploads.get(attachmentId) : made(name);
                return new StandInServer.Response(200, StandInServer.typeOf(name), body);
            }
        }
        return StandInServer.Response.text(404, "attachment not found");
    }

    /** A small file of the attachment's kind: a picture, a tone for audio, a short video for video, else text. */
    private static byte[] made(String name) throws Exception {
        String n = name.toLowerCase();
        if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return VideoFeedSite.image(64, 64, new Color(0x2E7D32), n.endsWith(".png") ? "png" : "jpg");
        }
        if (n.matches(".*\\.(wav|mp3|m4a)")) return StreamSite.wav(440, 1);
        if (n.matches(".*\\.(mp4|webm)")) return StreamSite.avi(n, 1);
        return ("Lampiran " + name).getBytes(StandardCharsets.UTF_8);
    }

    /** Keeps a voice note and adds it to its thread as a reply from the support team. */
    private static synchronized StandInServer.Response upload(StandInServer.Request req) throws Exception {
        String type = req.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (!req.method.equals("POST") || at < 0) return status("error", "Kirim multipart/form-data");
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) continue;
            String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, value);
            }
        }
        if (file == null || file.length == 0) return status("error", "File audio kosong");
        messages();
        List<JsonObject> t = thread(fields.getOrDefault("thread_id", ""));
        if (t.isEmpty()) return status("error", "Thread tidak ditemukan");
        String id = "up" + (uploads.size() + 1);
        uploads.put(id, file);
        JsonObject first = t.get(0), m = new JsonObject();
        m.addProperty("message_id", "m" + id);
        m.addProperty("thread_id", str(first, "thread_id"));
        m.addProperty("subject", "Re: " + str(first, "subject"));
        m.addProperty("sender_name", "Tim Support");
        m.addProperty("sender_email", SUPPORT);
        m.addProperty("recipient_email", str(first, "sender_email"));
        m.addProperty("message", "Pesan suara: " + fileName);
        m.addProperty("received_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        JsonArray attachments = new JsonArray();
        JsonObject a = new JsonObject();
        a.addProperty("attachment_id", id);
        a.addProperty("filename", fileName);
        attachments.add(a);
        m.add("attachments", attachments);
        messages.add(m);
        return status("success", "Audio tersimpan");
    }

    /** Support replies in the address's threads that came after the address's own last message there. */
    static synchronized int unanswered(String email) throws Exception {
        int count = 0;
        for (List<JsonObject> t : byThread(email).values()) {
            int pending = 0;
            for (JsonObject m : t) {
                if (str(m, "sender_email").equalsIgnoreCase(email)) pending = 0;
                else if (str(m, "recipient_email").equalsIgnoreCase(email)) pending++;
            }
            count += pending;
        }
        return count;
    }

    static synchronized int threadCount(String email) throws Exception {
        return byThread(email).size();
    }

    static synchronized String lastThreadDate(String email) throws Exception {
        return byThread(email).values().stream().map(t -> str(t.get(t.size() - 1), "received_at")).max(String::compareTo).orElse("");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static StandInServer.Response status(String status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", message);
        return StandInServer.Response.json(out.toString());
    }

    private static StandInServer.Response withData(JsonArray data) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "success");
        out.add("data", data);
        return StandInServer.Response.json(out.toString());
    }
}
