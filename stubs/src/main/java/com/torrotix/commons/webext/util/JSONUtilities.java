// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.webext.util;

import java.util.Comparator;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Getters that give null when the key is absent or holds JSON null.
 */
public class JSONUtilities {

    /** @return the value's string form (numbers and booleans too), or null */
    public static String getStringFromJsonObject(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.get(key).toString();
    }

    public static JSONArray getJsonArrayFromJsonObject(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.getJSONArray(key);
    }

    public static JSONObject getJsonObjectFromJsonObject(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.getJSONObject(key);
    }

    public static Integer getIntegerFromJsonObject(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : Integer.valueOf(obj.getInt(key));
    }

    public static Long getLongFromJsonObject(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : Long.valueOf(obj.getLong(key));
    }

    /**
     * Orders JSON objects by the string value of one key, ignoring case; objects without the key
     * come first.
     */
    public static class JSONObjectStringComparator implements Comparator<JSONObject> {
        private final String key;

        public JSONObjectStringComparator(String key) {
            this.key = key;
        }

        @Override
        public int compare(JSONObject a, JSONObject b) {
            String x = a.isNull(key) ? null : a.optString(key);
            String y = b.isNull(key) ? null : b.optString(key);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(x, y);
        }
    }
}
