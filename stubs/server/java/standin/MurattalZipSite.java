/*
 * Stand-in for the per-sura murattal archives (murattal-audio.example/murattal/NNN.zip) that the Quran viewer
 * downloads: a zip holding AAA.dat for each aya of sura NNN at its root, each a short tone made here (a WAV, see
 * StreamSite.wav) whose pitch follows the aya. The aya count comes from the sura list of the quran-json
 * package that the build installs.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MurattalZipSite implements StandInServer.Site {
    private static final Pattern FILE = Pattern.compile("/murattal/(\\d{3})\\.zip");

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        Matcher m = FILE.matcher(request.path);
        if (!m.matches()) {
            return null;
        }
        int sura = Integer.parseInt(m.group(1));
        File index = new File("node_modules/quran-json/dist/chapters/index.json");
        for (JsonElement e : JsonParser.parseString(Files.readString(index.toPath())).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == sura) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (int aya = 1; aya <= e.getAsJsonObject().get("total_verses").getAsInt(); aya++) {
                        zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "%03d.dat", aya)));
                        zip.write(StreamSite.wav(300 + 10 * aya, 1));
                        zip.closeEntry();
                    }
                }
                return new StandInServer.Response(200, "application/zip", bytes.toByteArray());
            }
        }
        return null;
    }
}
