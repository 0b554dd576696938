/*
 * Stand-in (not part of the app) for the portal's own services:
 * - api.example/config: the remote config, {"hijri": stubs/server/data/api.example/config.json}
 * - library.example/ebook/apiebook: the ebooks of stubs/server/data/library.example/ebooks.json, each with the address
 *   of its file (ebook/files/<file>.pdf) and of its cover (img/<file>.png, under ebook/)
 * - on each host it is registered for, any *.png, *.jpg or *.jpeg (a small image in one colour taken from its path)
 *   and *.pdf (a one-page PDF that names the file) that has no data file: uploads, covers, share images, ebooks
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

public final class PortalSite implements StandInServer.Site {

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        String path = request.path.toLowerCase();
        if (request.host.equals("api.example") && path.equals("/config")) {
            JsonObject answer = new JsonObject();
            answer.add("hijri", read(new File(StandInServer.data("api.example"), "config.json")));
            return StandInServer.Response.json(answer.toString());
        }
        if (request.host.equals("library.example") && path.equals("/ebook/apiebook")) return ebooks();
        if (request.host.equals("api.example") || new File(StandInServer.data(request.host), request.path).isFile()) return null;
        if (path.endsWith(".png")) return new StandInServer.Response(200, "image/png", VideoFeedSite.image(64, 64, new Color(path.hashCode() & 0xFFFFFF), "png"));
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return new StandInServer.Response(200, "image/jpeg", VideoFeedSite.image(64, 64, new Color(path.hashCode() & 0xFFFFFF), "jpg"));
        if (path.endsWith(".pdf")) return new StandInServer.Response(200, "application/pdf", pdf(path.substring(path.lastIndexOf('/') + 1)));
        return null;
    }

    private static JsonElement read(File file) throws Exception {
        return JsonParser.parseString(Files.readString(file.toPath()));
    }

    private static StandInServer.Response ebooks() throws Exception {
        JsonArray list = new JsonArray();
        for (JsonElement e : read(new File(StandInServer.data("library.example"), "ebooks.json")).getAsJsonArray()) {
            JsonObject book = e.getAsJsonObject(), entry = new JsonObject();
            String file = book.get("file").getAsString();
            entry.add("title", book.get("title"));
            entry.add("genre", book.get("genre"));
            entry.addProperty("url", "https://library.example/ebook/files/" + file + ".pdf");
            entry.addProperty("image", "img/" + file + ".png");
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("ebook", list);
        return StandInServer.Response.json(answer.toString());
    }

    /** A PDF of one page that shows the text. */
    private static byte[] pdf(String text) {
        String stream = "BT /F1 18 Tf 40 100 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
            "<</Type/Catalog/Pages 2 0 R>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
