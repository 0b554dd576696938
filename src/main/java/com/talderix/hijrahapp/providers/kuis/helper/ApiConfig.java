package com.talderix.hijrahapp.providers.kuis.helper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talderix.hijrahapp.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the quiz/user server's requests: a form POST of the given parameters. The answer comes back on the main
 * thread, as (true, body) or (false, error text).
 */
public class ApiConfig {
    public static final String QUIZ_URL = "https://quiz.example/api.php";

    public interface VolleyCallback {
        void onResult(boolean result, String response);
    }

    private static RequestQueue queue;

    public static void RequestToVolley(final VolleyCallback callback, final Map<String, String> params) {
        if (queue == null) queue = Volley.newRequestQueue(Config.appContext);
        StringRequest request = new StringRequest(Request.Method.POST, QUIZ_URL,
                response -> callback.onResult(true, response),
                error -> callback.onResult(false, String.valueOf(error))) {
            @Override
            protected Map<String, String> getParams() {
                // Volley refuses null values: they are sent empty.
                Map<String, String> form = new HashMap<>();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
                return form;
            }
        };
        queue.add(request);
    }
}
