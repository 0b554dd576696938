package com.talderix.hijrahapp.providers.kuis.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderix.hijrahapp.Config;

/**
 * The signed-in quiz/support user, kept in SharedPreferences. Keys of getUserData: userId, name, email, mobile,
 * gender, quranlastread, profile, refer_code, type, email_count, thread_count, last_thread_date, and any key set
 * with setUserData.
 */
public class Session {
    private static final String PREF_NAME = "kuis_session";
    private static final String IS_LOGIN = "isLogin";

    private static SharedPreferences prefs() {
        return Config.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLogin() {
        return prefs().getBoolean(IS_LOGIN, false);
    }

    public static String getUserData(String key) {
        return prefs().getString(key, null);
    }

    public static void setUserData(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void saveUserDetail(String id, String name, String email, String mobile, String gender,
                                      String quranlastread, String profile, String referCode, String type,
                                      String emailCount, String threadCount, String lastThreadDate) {
        prefs().edit()
                .putBoolean(IS_LOGIN, true)
                .putString("userId", id)
                .putString("name", name)
                .putString("email", email)
                .putString("mobile", mobile)
                .putString("gender", gender)
                .putString("quranlastread", quranlastread)
                .putString("profile", profile)
                .putString("refer_code", referCode)
                .putString("type", type)
                .putString("email_count", emailCount)
                .putString("thread_count", threadCount)
                .putString("last_thread_date", lastThreadDate)
                .apply();
    }

    public static void clearUserSession() {
        prefs().edit().clear().apply();
    }

    /** A friend's referral code given at sign-up, sent with the first e-mail sign-in. */
    public static String getFCode() {
        return getUserData("fcode");
    }

    /** Push token; this build has no push service, so none is stored unless set as "device_token". */
    public static String getDeviceToken() {
        return getUserData("device_token");
    }
}
