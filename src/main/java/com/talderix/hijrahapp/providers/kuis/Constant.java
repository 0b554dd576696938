/*
 * Gathers the string names shared with the quiz/user server, along with the quiz settings.
 * Operation names, JSON and parameter keys, and preference keys are constants. The fields in the
 * configuration block are plain mutable statics that start with defaults and are overwritten at
 * run time, so any reader sees whatever was stored last.
 */
package com.talderix.hijrahapp.providers.kuis;

/**
 * Request parameters, JSON keys and settings of the quiz/user server (ApiConfig.QUIZ_URL). The fields that are
 * not final are filled from the server's system configuration at run time.
 */
public class Constant {
    // server access
    public static final String accessKey = "access_key";
    public static final String accessKeyValue = "6808";

    // requests
    public static final String GET_SYSTEM_CONFIG = "get_system_configurations";
    public static final String userSignUp = "user_signup";
    public static final String updateGender = "update_gender";
    public static final String updateQlastread = "update_qlastread";
    public static final String getQuestions = "get_questions";
    public static final String saveScore = "save_score";
    public static final String getLeaderboard = "get_leaderboard";
    public static final String getStatistics = "get_user_statistics";

    // keys
    public static final String KEY_APP_LINK = "app_link";
    public static final String KEY_MORE_APP = "more_apps";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_FORCE_UPDATE = "force_update";
    public static final String KEY_WELCOME_COINS = "welcome_coins";
    public static final String ERROR = "error";
    public static final String DATA = "data";
    public static final String messageReport = "message";
    public static final String status = "status";
    public static final String userId = "user_id";
    public static final String email = "email";
    public static final String AUTH_ID = "firebase_id";
    public static final String name = "name";
    public static final String PROFILE = "profile";
    public static final String fcmId = "fcm_id";
    public static final String type = "type";
    public static final String mobile = "mobile";
    public static final String gender = "gender";
    public static final String quranlastread = "quranlastread";
    public static final String REFER_CODE = "refer_code";
    public static final String FRIENDS_CODE = "friends_code";
    public static final String ipAddress = "ip_address";
    /**
     * Same text as the session key under which MessageListFragment stores the email count.
     */
    public static final String EMAIL_COUNT = "email_count";
    public static final String THREAD_COUNT = "thread_count";
    public static final String LAST_THREAD_DATE = "last_thread_date";
    public static final String limit = "limit";
    public static final String period = "period";
    public static final String score = "score";
    public static final String answers = "answers";
    public static final String QUESTION = "question";
    /**
     * The four option keys in order a to d: index 0 is "optiona" and index 3 is "optiond".
     */
    public static final String[] OPTIONS = {"optiona", "optionb", "optionc", "optiond"};
    public static final String ANSWER = "answer";

    /** Account status the server gives a deactivated user. */
    public static final String DE_ACTIVE = "0";

    // from the server's system configuration
    public static String APP_LINK = "";
    /**
     * Until the configuration is read, these hold empty text or "0"; numbers and flags are kept as
     * strings.
     */
    public static String MORE_APP_URL = "";
    public static String VERSION_CODE = "";
    public static String REQUIRED_VERSION = "";
    public static String FORCE_UPDATE = "0";
    public static String WELCOME_COINS = "0";
    /**
     * An int, unlike the fields above, starting at 0.
     */
    public static int TOTAL_COINS = 0;

    // quiz settings (default SharedPreferences)
    public static final String PREF_QUESTION_COUNT = "kuis_question_count";
    public static final String PREF_SHOW_ANSWER = "kuis_show_answer";
}
