/*
 * Synchronous OkHttp wrappers that return the response body as a string and block the calling
 * thread until the call finishes. Each helper builds a fresh client with 30-second connect, read
 * and write timeouts. okHttpRequest dispatches on RequestType: POST bodies that start with "<" go
 * as XML, and all others go as JSON. The POST and PUT helpers throw IOException for any non-2xx
 * status. The GET, header-GET and DELETE helpers return whatever body comes back, whatever the
 * status.
 */
package ru.taldenix.pocketschool.web.http;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import app.core.BookUtils;

public class RequestHelper {
    public static final String TAG = RequestHelper.class.getSimpleName();
    public static final String CONTENT_XML_TYPE_VALUE = "text/xml; charset=utf-8";

    /**
     * 30 * 1000 = 30000, read as milliseconds by every timeout setter.
     */
    private static final long CONNECTION_TIMEOUT = 30 * 1000;
    private static final String CONTENT_TYPE = "Content-type";
    private static final String CONTENT_TYPE_VALUE = "application/json; charset=UTF-8";
    private static final String SOAP_ACTION = "SOAPAction";

    /**
     * Returns a new client on every call, so no connection pool or settings are shared between
     * requests.
     */
    public static OkHttpClient getHttpClient() {
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        return client;
    }

    /**
     * Same as the three-argument form with a null body, which makes POST send an empty JSON body
     * and DELETE send no body.
     */
    public static String okHttpRequest(String url, RequestType type) throws IOException {
        return okHttpRequest(url, type, null);
    }

    public static String okHttpRequest(String url, RequestType type, String json) throws IOException {
        String resp = null;
        switch (type) {
            case POST:
                // For example, "<Envelope>" goes to okHttpPostXML, "{...}" goes to okHttpPostJson,
                // and null goes to okHttpPostJson, which sends an empty string.
                resp = (json != null && json.startsWith("<")) ?
                        okHttpPostXML(url, json) : okHttpPostJson(url, json);
                break;
            case GET:
                resp = okHttpGet(url);
                break;
            case PUT:
                resp = okHttpPutJson(url, json);
                break;
            case DELETE:
                // A null json selects the bodyless DELETE, and any other value is sent as the
                // DELETE body.
                resp = json == null ? okHttpDelete(url) : okHttpDeleteJson(url,json);
                break;
        }
        return resp;
    }

    /**
     * Logs response.code() and returns the body without the checks the POST and PUT helpers apply.
     */
    public static String okHttpGet(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient client = getHttpClient();
        Response response = client.newCall(request).execute();
        // Only the status code is logged. The body is returned even for 4xx or 5xx replies.
        BookUtils.log(TAG, "Response code = " + response.code());
        return response.body().string();
    }


    public static String okHttpGetWithHeader(String url, Map<String, String> headerList) throws IOException {
        OkHttpClient client = getHttpClient();
        Request.Builder requestBuilder = new Request.Builder();

        // Each map entry is set with header(), which replaces any earlier value for the same name.
        // A value that is not a String fails the cast.
        Set set = headerList.entrySet();
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {

        Map.Entry me = (Map.Entry)iterator.next();
        System.out.println(me.getKey() + "/" + me.getValue());
        requestBuilder.header((String) me.getKey(), (String) me.getValue());

        }

        Request request = requestBuilder
                .url(url)
                .build();

        // No status check: error pages come back as ordinary strings.
        return client.newCall(request).execute().body().string();
    }

    /**
     * Returns the body when response.isSuccessful() holds. Otherwise throws IOException: a fixed
     * message when response.code() is HTTP_NOT_FOUND (404), else the text of response.message().
     */
    public static String okHttpPostXML(String url, String xml) throws IOException {
        OkHttpClient client = getHttpClient();
        // Sent as application/xml, not with the text/xml value that CONTENT_XML_TYPE_VALUE holds.
        RequestBody body = RequestBody.create(MediaType.parse("application/xml; charset=utf-8"), xml);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("URL page not found");
        }
        throw new IOException(response.message());
    }

    public static String okHttpPostJson(String url, String json) throws IOException {
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = getHttpClient();
        // A null json is sent as an empty body instead of failing.
        RequestBody body = RequestBody.create(JSON, json==null ? "" : json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("URL page not found");
        }
        throw new IOException(response.message());
    }

    /**
     * The body keeps its own content type, so APIController's form bodies go out form-encoded.
     */
    public static String okHttpPostBody(String url, RequestBody requestBody) throws IOException {
        OkHttpClient client = getHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // Logs only the URL, never the request body, which can hold credentials.
        BookUtils.log(TAG, "post url: " + request.urlString());
        Response response = client.newCall(request).execute();
        // isSuccessful covers codes 200 to 299. A 404 gets a fixed message, and any other code
        // uses the server's reason phrase.
        if (response.isSuccessful()) {
            return response.body().string();
        }
        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("URL page not found");
        }
        throw new IOException(response.message());
    }

    public static String okHttpPutJson(String url, String json) throws IOException {
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = getHttpClient();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("URL page not found");
        }
        throw new IOException(response.message());
    }

    public static String okHttpDelete(String url) throws IOException {
        OkHttpClient client = getHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .build();
        // Returns the body without checking the status.
        return client.newCall(request).execute().body().string();
    }

    public static String okHttpDeleteJson(String url, String json) throws IOException {
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        // Builds its own client with the same timeouts that getHttpClient sets.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .build();
        return client.newCall(request).execute().body().string();
    }

}
