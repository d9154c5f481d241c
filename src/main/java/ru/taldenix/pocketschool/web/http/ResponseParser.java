/*
 * Reads fields from JSON reply strings with org.json. checkError is the only method here that
 * throws. The getters catch parse errors and return a fallback: null, -1 or an empty string.
 */
package ru.taldenix.pocketschool.web.http;

import app.core.BookUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taldenix.pocketschool.web.APIException;

public class ResponseParser {
    private static final String TAG = ResponseParser.class.getSimpleName();

    /**
     * Throws APIException only when "result" equals "error" in any letter case; a missing "result"
     * or any other value passes. Malformed JSON, or an error reply without "description", throws
     * JSONException instead.
     */
    public static void checkError(String resp) throws JSONException, APIException {

        JSONObject jsonObject = new JSONObject(resp);
        if (jsonObject.has("result")) {
            if (jsonObject.getString("result").equalsIgnoreCase("error")) {
                throw new APIException(jsonObject.getString("description"));
            }
        }
    }

    public static String getToken(String resp) {
        String token = null;
        try {
            JSONObject jsonObject = new JSONObject(resp);
            if (jsonObject.has("token")) {
                token = jsonObject.getString("token");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;

    }

    public static String getPasswordURL(String resp) {
        String url = null;
        try {
            JSONObject jsonObject = new JSONObject(resp);
            if (jsonObject.has("url")) {
                url = jsonObject.getString("url");
            }

        } catch (JSONException e) {

        }
        return url;

    }


    /**
     * Returns -1 when the key is absent or the reply cannot be parsed. getInt also accepts a
     * numeric string such as "3".
     */
    public static int getActivationsLeft(String resp) {
        int left = -1;

        try {
            JSONObject jsonObject = new JSONObject(resp);
            if (jsonObject.has("activations_left")) {
                left = jsonObject.getInt("activations_left");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return left;
    }

    /**
     * Returns "" for a missing key or a JSON null. Any other value is read as a string and passed
     * through normalizeUtf8.
     */
    public static String getString(JSONObject obj, String key) {
        String value = "";
        if ((obj.has(key) && !obj.isNull(key))) {
            try {
                value = obj.getString(key);
                value = BookUtils.normalizeUtf8(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;

    }

}
