/*
 * Provides a network check and a request that copies two server-side settings into Constant's
 * mutable fields. GetSystemConfig returns early when offline. Otherwise it posts the config
 * request and, on a good answer, copies the force-update and welcome-coins values. The answer
 * arrives later, so code that reads Constant before then sees the earlier values.
 */
package com.talderix.hijrahapp.providers.kuis.helper;

import android.app.Activity;
import android.content.Context;

import com.talderix.hijrahapp.providers.kuis.Constant;
import com.talderix.hijrahapp.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as offline.
        return context != null && Helper.isOnline(context);
    }

    /** Loads the server's force-update flag and welcome coins into Constant. Offline or on failure they stay. */
    public static void GetSystemConfig(Activity activity) {
        if (!isNetworkAvailable(activity)) return;
        Map<String, String> params = new HashMap<>();
        params.put(Constant.GET_SYSTEM_CONFIG, "1");
        params.put(Constant.accessKey, Constant.accessKeyValue);
        ApiConfig.RequestToVolley((result, response) -> {
            // A failed request changes nothing.
            if (!result) return;
            try {
                JSONObject json = new JSONObject(response);
                if (!json.getBoolean(Constant.ERROR)) {
                    JSONObject data = json.getJSONObject(Constant.DATA);
                    // optString falls back to the current value, so a missing key leaves that
                    // field as it was.
                    Constant.FORCE_UPDATE = data.optString(Constant.KEY_FORCE_UPDATE, Constant.FORCE_UPDATE);
                    Constant.WELCOME_COINS = data.optString(Constant.KEY_WELCOME_COINS, Constant.WELCOME_COINS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, params);
    }
}
