/*
 * Reads and writes string values in the app's default SharedPreferences, so each key here is
 * shared with any other code using those preferences. Typed helpers wrap save and get with fixed
 * keys such as doctorRecord, isDoctor and patientToken. Callers compare isDoctor against the text
 * true or false. JSON arrays are stored as their text and parsed back on read.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferenceUtils {
    /**
     * The record is kept as JSON text; MyIntentService parses it with new JSONObject and reads
     * designation.
     */
    public static boolean saveDoctorRecord(String value, Context context) {
        return save(value, "doctorRecord", context);
    }

    public static String getDoctorRecord(Context context) {
        return get("doctorRecord", context);
    }
    public static boolean SaveIsDoctor(String value, Context context) {
        return save(value, "isDoctor", context);
    }

    public static String getIsDoctor(Context context) {
        return get("isDoctor", context);
    }

    public static boolean SaveToken(String value, Context context) {
        // The token is stored under the key Constants.token, and getToken reads the same key.
        return save(value, Constants.token, context);
    }
    public static boolean SavePatientToken(String value, Context context) {
        return save(value, "patientToken", context);
    }
    public static String getPatientToken(Context context) {
        return get("patientToken", context);

    }

    /**
     * Reads the key imam; no method in this class writes that key.
     */
    public static String getName(Context context) {
        return get("imam", context);
    }

    public static String getToken(Context context) {
        return get(Constants.token, context);

    }

    /**
     * Stores value under key. apply() writes asynchronously, so true is returned before the write
     * finishes.
     */
    public static boolean save(String value, String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key , value);
        editor.apply();
        return true;
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public static String get(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key,null);
    }

    /**
     * Only the Activity's context is used to reach the default preferences, the same store that
     * save and get use, so get can read the array back as plain text.
     */
    public static void saveJSONArray(JSONArray jsonArray, String key, Activity act) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as the array's JSON text, which getJSONArray parses back.
        String json = jsonArray.toString();
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Returns null when the key is absent. Stored text that is not a JSON array makes the
     * constructor throw JSONException, which passes to the caller.
     */
    public static JSONArray getJSONArray(String name, Activity act) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        String json = prefs.getString(name,null);
        return json == null ? null : new JSONArray(json);
    }
}
