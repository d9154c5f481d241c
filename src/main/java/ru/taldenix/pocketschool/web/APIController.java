/*
 * Sends form-encoded POST requests to one API URL, each carrying a "task" field that names the
 * operation, and turns the JSON replies into results. Every call goes through
 * RequestHelper.okHttpPostBody. ResponseParser.checkError then turns a reply whose "result" is
 * "error" into an APIException that carries the reply's "description". Password recovery, login
 * and the book list throw on any failure. activateBook instead catches every exception and reports
 * it through errorCode on the ActivationResponse it returns.
 */
package ru.taldenix.pocketschool.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;

import annotation.LocalField;

import com.google.gson.stream.JsonReader;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import app.core.BookUtils;
import app.core.GsonProvider;

import org.json.JSONException;

import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.http.RequestHelper;
import ru.taldenix.pocketschool.web.http.ResponseParser;

public class APIController {

    /**
     * Selects the task value that activateBook sends: "book_activate" for MODE_ACTIVATE, and
     * "book_deactivate" for anything else.
     */
    public enum ActivationMode {
        MODE_ACTIVATE,
        MODE_DEACTIVATE
    }

    private static final String TAG = APIController.class.getSimpleName();
    public static final String DEMO_TOKEN = "demo";
    /**
     * Read once when the class loads, from the system property "api.url" with a built-in fallback,
     * so changing the property later has no effect.
     */
    private static final String SERVER_API_URL  = System.getProperty("api.url", "https://textbook-api.example/api/");

    /**
     * Gson fills this from the whole reply object, so the snake_case field names must match the
     * reply's keys. activateBook always overwrites errorCode after parsing, whatever the reply
     * holds.
     */
    public static class ActivationResponse {
        @LocalField public static final int ERROR_NOTHING = 0;
        @LocalField public static final int ERROR_NO_NETWORK = -1;
        @LocalField public static final int ERROR_ACTIVATION = -2;
        @LocalField public int errorCode;
        public String description;
        public int activations_left;
        public int deactivations_left;
    }

    public static String getPasswordRecoveryLink(String email) throws IOException, JSONException, APIException {
        RequestBody body = new FormEncodingBuilder()
                .add("task", "password_restore")
                .add("login", email)
                .build();

        String resp = RequestHelper.okHttpPostBody(SERVER_API_URL, body);
        BookUtils.log(TAG, "getPasswordRecoveryLink resp: " + resp);
        ResponseParser.checkError(resp);
        // Returns null when the reply has no "url" key or is not valid JSON.
        return ResponseParser.getPasswordURL(resp);
    }

    public static String login(String login, String password, String deviceID) throws IOException, JSONException, APIException {
        RequestBody body = new FormEncodingBuilder()
                .add("task", "login")
                .add("login", login)
                .add("password", password)
                .add("deviceID", deviceID)
                .build();

        String resp = RequestHelper.okHttpPostBody(SERVER_API_URL, body);
        // the response carries the session token, so its body is not logged
        BookUtils.log(TAG, "login resp received");
        ResponseParser.checkError(resp);
        // Returns null when the reply has no "token" key.
        return ResponseParser.getToken(resp);
    }

    public static Book[] myBooks(String token) throws IOException, JSONException, APIException {
        RequestBody body = new FormEncodingBuilder()
                .add("task", "my_books")
                .add("token", token)
                .build();

        String resp = RequestHelper.okHttpPostBody(SERVER_API_URL, body);
        BookUtils.log(TAG, "myBooks resp: " + resp);

        // The reply is parsed as a JSON object before checkError runs, so a reply that is not an
        // object fails here rather than with a JSONException.
        JsonReader jsonReader = new JsonReader(new StringReader(resp));
        JsonObject jsonElement = new JsonParser().parse(jsonReader).getAsJsonObject();
        ResponseParser.checkError(resp);
        // Maps the "data" element to Book[]. If "data" is absent, Gson receives null and returns
        // null, so callers can get null instead of an empty array.
        return GsonProvider.getGson().fromJson(jsonElement.get("data"),Book[].class);
    }

    public static ActivationResponse activateBook(ActivationMode mode, String token, String code, String key) {

        BookUtils.log(TAG, "activateBook token: " + (token == null ? "null" : "***"));
        BookUtils.log(TAG, "activateBook bookCode: " + code);
        BookUtils.log(TAG, "activateBook bookKey: " + (key == null ? "null" : "***"));
        // This default object is returned when the request fails before the reply is parsed, so
        // the caller always gets a non-null response with errorCode set.
        ActivationResponse response = new ActivationResponse();

        try {
            // Built inside the try: a null token or key cannot be sent, and counts as a refusal
            // (ERROR_ACTIVATION) without a call.
            RequestBody body = new FormEncodingBuilder()
                    .add("task", mode == ActivationMode.MODE_ACTIVATE ? "book_activate" : "book_deactivate")
                    .add("bookCode", code)
                    .add("bookKey", key)
                    .add("token", token)
                    .build();
            String resp = RequestHelper.okHttpPostBody(SERVER_API_URL, body);
            BookUtils.log(TAG, mode==ActivationMode.MODE_ACTIVATE ? "activateBook resp: " + resp : "deactivateBook resp: " + resp);

            JsonReader jsonReader = new JsonReader(new StringReader(resp));
            JsonObject jsonElement = new JsonParser().parse(jsonReader).getAsJsonObject();
            // Replaces the default. If checkError below then throws, this parsed object keeps the
            // server's description and counters, and the catch sets errorCode to ERROR_ACTIVATION
            // on it.
            response = GsonProvider.getGson().fromJson(jsonElement,ActivationResponse.class);

            ResponseParser.checkError(resp);
            response.errorCode = ActivationResponse.ERROR_NOTHING;
        } catch (Exception e) {
            BookUtils.log(TAG, mode== ActivationMode.MODE_ACTIVATE ? "activateBook exception: " + e.toString() : "deactivateBook exception: " + e.toString());
            // Only an unresolvable host maps to ERROR_NO_NETWORK. Timeouts, HTTP failures, JSON
            // errors and server refusals all become ERROR_ACTIVATION.
            if (e instanceof UnknownHostException) {
                response.errorCode = ActivationResponse.ERROR_NO_NETWORK;
            } else {
                response.errorCode = ActivationResponse.ERROR_ACTIVATION;
            }
        }

        return response;
    }
}
