/*
 * Stand-in for the online translator (translate.googleapis.com/translate_a/single, not part of the app): translates
 * q word by word between Indonesian (id) and Arabic (ar) with the app's own dictionary sample (src/main/data/kamus.sql),
 * leaving unknown words as they are, and answers in the translator's array form [[[translation, source, ...]], ...].
 * Arabic words match without their harakat and hamza forms, as the app's dictionary search does.
 */
package standin;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TranslateSite implements StandInServer.Site {

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.equals("/translate_a/single")) {
            return null;
        }
        String from = request.param("sl", "auto"), to = request.param("tl", "id"), q = request.param("q", "");
        List<List<String>> words = SqlSample.rows("kamus", "kamus");
        List<String> out = new ArrayList<>();
        for (String word : q.trim().split("\\s+")) {
            out.add(word.isEmpty() ? word : translate(words, word, from, to));
        }
        Object[] segment = {String.join(" ", out), q, null, null, 1};
        return StandInServer.Response.json(new Gson().toJson(new Object[] {new Object[] {segment}, null, from}));
    }

    private static String translate(List<List<String>> words, String word, String from, String to) {
        for (List<String> entry : words) {
            String arab = entry.get(0);
            List<String> meanings = Arrays.asList(entry.get(1).replaceAll("\\s*\\(.*?\\)", "").split(",\\s*"));
            if (from.equals("id") && to.equals("ar") && meanings.contains(word.toLowerCase())) {
                return arab;
            }
            if (from.equals("ar") && to.equals("id") && plain(arab).equals(plain(word))) {
                return meanings.get(0);
            }
        }
        return word;
    }

    /** Arabic without harakat, shadda, sukun, superscript/wasla alef and the hamza letters. */
    private static String plain(String arabic) {
        return arabic.replaceAll("[\u064B-\u0652\u0670\u0653\u0671\uFE7F\u0621\u0623\u0624\u0625\u0626]", "");
    }
}
