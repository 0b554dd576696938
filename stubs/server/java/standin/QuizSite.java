/*
 * Stand-in for the quiz/user server behind quiz.example/api.php (the app's ApiConfig.QUIZ_URL): one form POST per
 * request, the action named by its key ("user_signup=1", "get_questions=1", ...). It keeps users with their referral
 * codes and quiz results in memory, seeded from stubs/server/data/quiz.example/users.json; the questions and the
 * system configuration come from questions.json and config.json there. Leaderboards and statistics are computed
 * from the stored results; the e-mail counts from the support inbox (SupportInboxSite).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QuizSite implements StandInServer.Site {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final List<String> ACTIONS = List.of("get_system_configurations", "user_signup", "get_user_by_id",
            "update_qlastread", "update_gender", "update_onesignal_id", "get_email_count_by_email", "get_questions",
            "save_score", "get_leaderboard", "get_user_statistics");
    /** Actions the app always sends with its access key. */
    private static final Set<String> KEYED = Set.of("get_user_by_id", "update_qlastread", "update_onesignal_id",
            "get_email_count_by_email", "get_questions", "save_score", "get_leaderboard", "get_user_statistics");
    private static JsonObject config;
    private static JsonArray questions;
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final List<JsonObject> results = new ArrayList<>();

    private static synchronized void load() throws Exception {
        if (config != null) return;
        File dir = StandInServer.data("quiz.example");
        config = read(new File(dir, "config.json")).getAsJsonObject();
        questions = read(new File(dir, "questions.json")).getAsJsonArray();
        JsonObject seed = read(new File(dir, "users.json")).getAsJsonObject();
        for (JsonElement u : seed.getAsJsonArray("users")) users.put(str(u.getAsJsonObject(), "user_id"), u.getAsJsonObject());
        for (JsonElement r : seed.getAsJsonArray("results")) results.add(r.getAsJsonObject());
    }

    private static JsonElement read(File f) throws Exception {
        return JsonParser.parseString(Files.readString(f.toPath()));
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request req) throws Exception {
        if (!req.path.equals("/api.php")) return null;
        load();
        String action = ACTIONS.stream().filter(a -> "1".equals(req.form.get(a))).findFirst().orElse(null);
        if (action == null) return error("Permintaan tidak dikenal");
        String key = req.param("access_key", null);
        if ((KEYED.contains(action) || key != null) && !str(config, "access_key").equals(key)) {
            return error("Access key tidak valid");
        }
        synchronized (QuizSite.class) {
            switch (action) {
                case "get_system_configurations": {
                    JsonObject data = config.deepCopy();
                    data.remove("access_key");
                    return ok(data);
                }
                case "user_signup": return signUp(req);
                case "get_user_by_id": {
                    JsonObject user = users.get(req.param("id", ""));
                    if (user == null) return error("Pengguna tidak ditemukan");
                    JsonObject data = view(user);
                    data.addProperty("id", str(user, "user_id"));
                    return ok(data);
                }
                case "update_qlastread": return update(req, "quranlastread", "\\d+:\\d+:\\d+");
                case "update_gender": return update(req, "gender", "[12]");
                case "update_onesignal_id": return update(req, "onesignal_id", ".+");
                case "get_email_count_by_email": {
                    JsonObject out = answer(false, "");
                    out.addProperty("email_count", SupportInboxSite.unanswered(req.param("email", "")));
                    return json(out);
                }
                case "get_questions": return questions(req);
                case "save_score": return saveScore(req);
                case "get_leaderboard": return leaderboard(req.param("period", "all"));
                default: return statistics(req.param("user_id", ""));
            }
        }
    }

    /** Registers a new user, or signs in the one with this e-mail; a friend's valid referral code is kept. */
    private static StandInServer.Response signUp(StandInServer.Request req) throws Exception {
        String email = req.param("email", "").trim().toLowerCase();
        String firebaseId = req.param("firebase_id", "");
        if (email.isEmpty() || firebaseId.isEmpty()) return error("Email dan ID akun wajib diisi");
        JsonObject user = users.values().stream().filter(u -> str(u, "email").equalsIgnoreCase(email)).findFirst().orElse(null);
        if (user == null) {
            JsonObject made = user = new JsonObject();
            String id = String.valueOf(users.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
            String referCode = req.param("refer_code", "");
            boolean taken = users.values().stream().anyMatch(u -> str(u, "refer_code").equalsIgnoreCase(referCode));
            user.addProperty("user_id", id);
            user.addProperty("email", email);
            user.addProperty("name", req.param("name", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'))));
            for (String k : new String[] {"mobile", "gender", "quranlastread", "profile", "type"}) user.addProperty(k, req.param(k, ""));
            user.addProperty("refer_code", referCode.isEmpty() || taken ? "user" + id : referCode);
            String friend = req.param("friends_code", "");
            users.values().stream().filter(u -> !friend.isEmpty() && str(u, "refer_code").equalsIgnoreCase(friend))
                    .findFirst().ifPresent(u -> made.addProperty("referred_by", str(u, "user_id")));
            user.addProperty("status", "1");
            users.put(id, user);
        }
        user.addProperty("firebase_id", firebaseId);
        user.addProperty("fcm_id", req.param("fcm_id", ""));
        return ok(view(user));
    }

    /** The user as the app stores it, with the counts of the user's support threads. */
    private static JsonObject view(JsonObject user) throws Exception {
        JsonObject data = new JsonObject();
        for (String k : new String[] {"user_id", "name", "email", "mobile", "gender", "quranlastread", "profile", "refer_code", "type", "status"}) {
            data.addProperty(k, str(user, k));
        }
        String email = str(user, "email");
        data.addProperty("email_count", String.valueOf(SupportInboxSite.unanswered(email)));
        data.addProperty("thread_count", String.valueOf(SupportInboxSite.threadCount(email)));
        data.addProperty("last_thread_date", SupportInboxSite.lastThreadDate(email));
        return data;
    }

    private static StandInServer.Response update(StandInServer.Request req, String field, String pattern) {
        JsonObject user = users.get(req.param("user_id", ""));
        if (user == null) return error("Pengguna tidak ditemukan");
        String value = req.param(field, "");
        if (!value.matches(pattern)) return error("Nilai " + field + " tidak valid");
        user.addProperty(field, value);
        return json(answer(false, "Data diperbarui"));
    }

    private static StandInServer.Response questions(StandInServer.Request req) {
        int limit;
        try {
            limit = Math.max(1, Integer.parseInt(req.param("limit", "10")));
        } catch (NumberFormatException e) {
            return error("limit tidak valid");
        }
        List<JsonElement> all = new ArrayList<>();
        questions.forEach(all::add);
        Collections.shuffle(all);
        JsonArray data = new JsonArray();
        all.stream().limit(limit).forEach(q -> data.add(q.deepCopy()));
        JsonObject out = answer(false, "");
        out.add("data", data);
        return json(out);
    }

    /** Scores the answers ({question id: letter}) against the questions and keeps the result. */
    private static StandInServer.Response saveScore(StandInServer.Request req) {
        String userId = req.param("user_id", "");
        if (!users.containsKey(userId)) return error("Pengguna tidak ditemukan");
        JsonObject answers;
        try {
            answers = JsonParser.parseString(req.param("answers", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("Jawaban tidak valid");
        }
        if (answers.size() == 0) return error("Jawaban kosong");
        int right = 0;
        for (JsonElement q : questions) {
            JsonObject question = q.getAsJsonObject();
            JsonElement given = answers.get(str(question, "id"));
            if (given != null && given.getAsString().equalsIgnoreCase(str(question, "answer"))) right++;
        }
        JsonObject result = new JsonObject();
        result.addProperty("user_id", userId);
        result.addProperty("right", right);
        result.addProperty("total", answers.size());
        result.addProperty("date", LocalDateTime.now().format(TIME));
        results.add(result);
        JsonObject out = answer(false, "Skor tersimpan");
        out.addProperty("score", right);
        return json(out);
    }

    /** Users ranked by the sum of their right answers, this month ("month") or over all time. */
    private static StandInServer.Response leaderboard(String period) {
        String month = LocalDateTime.now().format(TIME).substring(0, 7);
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (JsonObject r : results) {
            if (period.equals("month") && !str(r, "date").startsWith(month)) continue;
            totals.merge(str(r, "user_id"), r.get("right").getAsInt(), Integer::sum);
        }
        JsonArray data = new JsonArray();
        totals.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            JsonObject row = new JsonObject();
            row.addProperty("user_id", e.getKey());
            row.addProperty("name", str(users.get(e.getKey()), "name"));
            row.addProperty("score", e.getValue());
            data.add(row);
        });
        JsonObject out = answer(false, "");
        out.add("data", data);
        return json(out);
    }

    private static StandInServer.Response statistics(String userId) {
        if (!users.containsKey(userId)) return error("Pengguna tidak ditemukan");
        int played = 0, right = 0, total = 0, best = 0;
        for (JsonObject r : results) {
            if (!str(r, "user_id").equals(userId)) continue;
            played++;
            right += r.get("right").getAsInt();
            total += r.get("total").getAsInt();
            best = Math.max(best, r.get("right").getAsInt());
        }
        JsonObject data = new JsonObject();
        data.addProperty("played", played);
        data.addProperty("right", right);
        data.addProperty("wrong", total - right);
        data.addProperty("best", best);
        return ok(data);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject answer(boolean error, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.addProperty("message", message);
        return out;
    }

    private static StandInServer.Response ok(JsonObject data) {
        JsonObject out = answer(false, "");
        out.add("data", data);
        return json(out);
    }

    private static StandInServer.Response error(String message) {
        return json(answer(true, message));
    }

    private static StandInServer.Response json(JsonObject out) {
        return StandInServer.Response.json(out.toString());
    }
}
