/*
 * Stand-in for the recitation audio host (murattal-audio.example/<reciter>/<moshaf>/NNN.mp3): answers each surah that
 * the moshaf lists in stubs/server/data/www.mp3quran.net/reciters.json with a short sound made here, a one-second
 * tone whose pitch follows the surah number. It is a WAV (16-bit PCM mono) served under the .mp3 name, with its own
 * type, since a real MP3 can't be made without an encoder; the app's player (ExoPlayer) tells the format from the
 * content, and plays PCM without a platform decoder.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MurattalAudioSite implements StandInServer.Site {
    private static final Pattern FILE = Pattern.compile("/(.+)/(\\d{3})\\.mp3");
    private static final int RATE = 8000;

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        Matcher m = FILE.matcher(request.path);
        if (!m.matches()) {
            return null;
        }
        int surah = Integer.parseInt(m.group(2));
        for (JsonElement r : Mp3QuranSite.reciters()) {
            for (JsonElement e : r.getAsJsonObject().getAsJsonArray("moshaf")) {
                JsonObject moshaf = e.getAsJsonObject();
                if (moshaf.get("path").getAsString().equals(m.group(1))
                        && Arrays.asList(moshaf.get("surah_list").getAsString().split(",")).contains(String.valueOf(surah))) {
                    return new StandInServer.Response(200, "audio/wav", tone(220 + 4 * surah));
                }
            }
        }
        return null;
    }

    /** One second of a sine tone at the given pitch, as a WAV file. */
    static byte[] tone(double hertz) {
        ByteBuffer pcm = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / RATE)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(pcm.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(pcm.array());
        return out.toByteArray();
    }
}
