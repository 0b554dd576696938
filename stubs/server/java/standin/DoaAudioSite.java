/*
 * Stand-in for the dzikir and Hisnul Muslim audio downloads (not part of the app):
 * downloads.example/dzikir/<pagi|petang|tidur|shalat>.zip holds <halaman>.dat for each page of that kind in the
 * dzikir sample, and audio-host.example/hisnul/hisnul.zip holds <audio>.dat for each clip name of the Hisnul Muslim
 * sample. Each clip is a short tone made here (a WAV, which the app's MediaPlayer reads under any name), its pitch
 * following the clip's place.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DoaAudioSite implements StandInServer.Site {
    private static final Pattern DZIKIR = Pattern.compile("/dzikir/(pagi|petang|tidur|shalat)\\.zip");

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        Set<String> clips = new LinkedHashSet<>();
        Matcher m = DZIKIR.matcher(request.path);
        if (request.host.equals("downloads.example") && m.matches()) {
            for (List<String> row : SqlSample.rows("dzikir", "urutan")) {
                if (row.get(0).equals(m.group(1))) clips.add(row.get(1));
            }
        } else if (request.host.equals("audio-host.example") && request.path.equals("/hisnul/hisnul.zip")) {
            for (List<String> row : SqlSample.rows("hisnulmuslim", "doa")) {
                if (!row.get(4).isEmpty()) clips.add(row.get(4));
            }
        } else {
            return null;
        }
        return new StandInServer.Response(200, "application/zip", zip(clips));
    }

    private static byte[] zip(Set<String> clips) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int i = 0;
            for (String clip : clips) {
                zip.putNextEntry(new ZipEntry(clip + ".dat"));
                zip.write(StreamSite.wav(330 + 20 * i++, 1));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
