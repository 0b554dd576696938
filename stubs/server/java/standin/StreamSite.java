/*
 * Stand-in for the TV and radio stations behind content.example, read from
 * stubs/server/data/content.example/streams.json: tv/tv_links_updated and radio/radio_links_updated list them as
 * overview entries ({"title","provider","data"}: provider "stream" with the stream URL, provider "radio" with the URL
 * and the station name), and stream/<slug> serves each station, made here: a radio station is a WAV tone (wav),
 * a TV station a short AVI of Motion-JPEG frames with a PCM sound track. ExoPlayer reads both
 * formats itself; where no platform video decoder exists it still plays the sound track.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class StreamSite implements StandInServer.Site {
    private static final int RATE = 8000, FPS = 4, WIDTH = 32, HEIGHT = 24;

    private static JsonObject data() throws Exception {
        File file = new File(StandInServer.data("content.example"), "streams.json");
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        String base = "https://" + request.host;
        if (request.path.equals("/tv/tv_links_updated")) return entries("tv", "stream", base);
        if (request.path.equals("/radio/radio_links_updated")) return entries("radio", "radio", base);
        if (!request.path.startsWith("/stream/")) return null;
        String slug = request.path.substring("/stream/".length());
        JsonObject data = data();
        for (String kind : new String[] {"tv", "radio"}) {
            for (JsonElement e : data.getAsJsonArray(kind)) {
                JsonObject station = e.getAsJsonObject();
                if (!station.get("slug").getAsString().equals(slug)) continue;
                int seconds = station.get("seconds").getAsInt();
                if (kind.equals("radio")) {
                    return new StandInServer.Response(200, "audio/wav", wav(station.get("hertz").getAsDouble(), seconds));
                }
                return new StandInServer.Response(200, "video/x-msvideo", avi(slug, seconds));
            }
        }
        return null;
    }

    private static StandInServer.Response entries(String kind, String provider, String base) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement e : data().getAsJsonArray(kind)) {
            JsonObject station = e.getAsJsonObject();
            JsonArray args = new JsonArray();
            args.add(base + "/stream/" + station.get("slug").getAsString());
            if (provider.equals("radio")) args.add(station.get("title"));
            JsonObject entry = new JsonObject();
            entry.add("title", station.get("title"));
            entry.addProperty("provider", provider);
            entry.add("data", args);
            out.add(entry);
        }
        return StandInServer.Response.json(out.toString());
    }

    /** A sine tone of the given length as a WAV file (16-bit PCM mono). */
    static byte[] wav(double hertz, int seconds) {
        byte[] pcm = pcm(hertz, seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(le(44).put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).put(waveFormat()).put("data".getBytes()).putInt(pcm.length).array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    private static byte[] pcm(double hertz, int seconds) {
        ByteBuffer pcm = le(RATE * 2 * seconds);
        for (int i = 0; i < RATE * seconds; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / RATE)));
        }
        return pcm.array();
    }

    /** PCM, mono, RATE Hz, 16 bits (WAVEFORMAT; an AVI takes it with a zero cbSize after it, as WAVEFORMATEX). */
    private static byte[] waveFormat() {
        return le(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).array();
    }

    /**
     * An AVI (RIFF) with two streams: Motion-JPEG frames, FPS a second, their colour moving along the hue circle, and a
     * PCM tone, interleaved one frame and its sound at a time, with the idx1 index.
     */
    static byte[] avi(String slug, int seconds) throws Exception {
        int frames = FPS * seconds, samplesPerFrame = RATE / FPS;
        byte[] sound = pcm(330 + (slug.hashCode() & 0xff), seconds);
        List<byte[]> chunks = new ArrayList<>();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int offset = 4;
        for (int i = 0; i < frames; i++) {
            byte[] frame = VideoFeedSite.image(WIDTH, HEIGHT, Color.getHSBColor((float) i / frames, 0.8f, 0.9f), "jpg");
            byte[] audio = new byte[samplesPerFrame * 2];
            System.arraycopy(sound, i * audio.length, audio, 0, audio.length);
            for (Object[] c : new Object[][] {{"00dc", frame}, {"01wb", audio}}) {
                byte[] body = (byte[]) c[1];
                chunks.add(chunk((String) c[0], body));
                index.writeBytes(le(16).put(((String) c[0]).getBytes()).putInt(0x10).putInt(offset).putInt(body.length).array());
                offset += 8 + body.length + (body.length & 1);
            }
        }
        int maxFrame = chunks.stream().mapToInt(c -> c.length).max().orElse(0);
        byte[] avih = le(56).putInt(1_000_000 / FPS).putInt(0).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(2)
                .putInt(maxFrame).putInt(WIDTH).putInt(HEIGHT).array();
        byte[] videoHeader = streamHeader("vids", "MJPG", 1, FPS, frames, 0);
        byte[] videoFormat = le(40).putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
                .put("MJPG".getBytes()).putInt(WIDTH * HEIGHT * 3).array();
        byte[] audioHeader = streamHeader("auds", "\0\0\0\0", 1, RATE, RATE * seconds, 2);
        byte[] hdrl = list("hdrl", chunk("avih", avih),
                list("strl", chunk("strh", videoHeader), chunk("strf", videoFormat)),
                list("strl", chunk("strh", audioHeader), chunk("strf", concat(waveFormat(), new byte[2]))));
        byte[] movi = list("movi", chunks.toArray(new byte[0][]));
        byte[] body = concat(hdrl, movi, chunk("idx1", index.toByteArray()));
        return concat("RIFF".getBytes(), le(4).putInt(4 + body.length).array(), "AVI ".getBytes(), body);
    }

    private static byte[] streamHeader(String type, String handler, int scale, int rate, int length, int sampleSize) {
        return le(56).put(type.getBytes()).put(handler.getBytes()).putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(scale).putInt(rate).putInt(0).putInt(length).putInt(0).putInt(-1).putInt(sampleSize)
                .putShort((short) 0).putShort((short) 0).putShort((short) WIDTH).putShort((short) HEIGHT).array();
    }

    private static byte[] chunk(String id, byte[] body) {
        byte[] pad = new byte[body.length & 1];
        return concat(id.getBytes(), le(4).putInt(body.length).array(), body, pad);
    }

    private static byte[] list(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat("LIST".getBytes(), le(4).putInt(4 + body.length).array(), type.getBytes(), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
