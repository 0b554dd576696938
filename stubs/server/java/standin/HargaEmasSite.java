/*
 * Stand-in for the gold and silver price service (api.example/hargaemas/gold_price_combined, not part of the app):
 * combines the troy-ounce prices in US dollars and the dollar rate of stubs/server/data/api.example/hargaemas.json
 * into rupiah per gram of gold (XAU) and silver (XAG). Other paths of the host are left to its other sites.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class HargaEmasSite implements StandInServer.Site {
    private static final double GRAMS_PER_TROY_OUNCE = 31.1034768;

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.equals("/hargaemas/gold_price_combined")) {
            return null;
        }
        File file = new File(StandInServer.data("api.example"), "hargaemas.json");
        JsonObject prices = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        double rate = prices.get("usd_idr").getAsDouble();
        JsonObject out = new JsonObject();
        out.addProperty("price_xau_idr_per_gram", Math.round(prices.get("xau_usd_per_troy_ounce").getAsDouble() * rate / GRAMS_PER_TROY_OUNCE * 100) / 100.0);
        out.addProperty("price_xag_idr_per_gram", Math.round(prices.get("xag_usd_per_troy_ounce").getAsDouble() * rate / GRAMS_PER_TROY_OUNCE * 100) / 100.0);
        return StandInServer.Response.json(out.toString());
    }
}
