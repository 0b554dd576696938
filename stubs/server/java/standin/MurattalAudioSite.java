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
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MurattalAudioSite implements StandInServer.Site {
    private static final Pattern FILE = Pattern.compile("/(.+)/(\\d{3})\\.mp3");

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
                    return new StandInServer.Response(200, "audio/wav", StreamSite.wav(220 + 4 * surah, 1));
                }
            }
        }
        return null;
    }
}
