// Stand-in for the Yandex Disk SDK's com.yandex.disk.client.TransportClient: a small HTTP client
// (HttpURLConnection) for the local stand-in file host, never an outside one. The host comes from
// the system property disk.host (default http://127.0.0.1:8089). Protocol (see stubs/README.md):
//   list:     GET {host}/disk/{path}?list -> 200, text lines "name<TAB>size"
//   download: GET {host}/disk/{path} with "Range: bytes={offset}-" when resuming
//             -> 206 (rest of the file), 200 (whole file), 416 (RangeNotSatisfiableException)
// Requests carry "Authorization: OAuth {token}" when a token is set.
package com.yandex.disk.client;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TransportClient {
    private final Credentials credentials;
    private final String host;
    private volatile HttpURLConnection connection;

    private TransportClient(Credentials credentials) {
        this.credentials = credentials;
        String h = System.getProperty("disk.host", "http://127.0.0.1:8089");
        this.host = h.endsWith("/") ? h.substring(0, h.length() - 1) : h;
    }

    public static TransportClient getInstance(Context context, Credentials credentials) {
        return new TransportClient(credentials);
    }

    private HttpURLConnection open(String path, String query) throws IOException {
        StringBuilder url = new StringBuilder(host).append("/disk/");
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) url.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20")).append('/');
        }
        if (!path.endsWith("/") && url.length() > host.length() + 6) url.setLength(url.length() - 1);
        if (query != null) url.append('?').append(query);
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (credentials != null && credentials.getToken() != null) {
            c.setRequestProperty("Authorization", "OAuth " + credentials.getToken());
        }
        connection = c;
        return c;
    }

    /** Lists the folder at path, giving each entry to the handler until it returns true. */
    public void getList(String path, ListParsingHandler handler) throws IOException {
        HttpURLConnection c = open(path, "list");
        try {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " listing " + path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                int tab = line.lastIndexOf('\t');
                if (tab < 0) continue;
                long size;
                try {
                    size = Long.parseLong(line.substring(tab + 1).trim());
                } catch (NumberFormatException e) {
                    size = 0;
                }
                if (handler.handleItem(new ListItem(line.substring(0, tab), size))) break;
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Downloads path into file, from offset on when offset > 0 (the bytes before it are kept),
     * or whole when the server answers 200. Reports progress of the whole file.
     */
    public void downloadFile(String path, File file, long offset, ProgressListener listener) throws IOException {
        HttpURLConnection c = open(path, null);
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int code = c.getResponseCode();
            if (code == 416) throw new RangeNotSatisfiableException("Range bytes=" + offset + "- not satisfiable for " + path);
            if (code != 200 && code != 206) throw new IOException("HTTP " + code + " downloading " + path);
            long loaded = code == 206 ? offset : 0;
            long length = c.getContentLengthLong();
            long total = length < 0 ? -1 : loaded + length;
            String range = c.getHeaderField("Content-Range");
            if (code == 206 && range != null && range.matches(".*/\\d+\\s*")) {
                total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            }
            long start = loaded;
            try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(loaded);
                out.seek(loaded);
                byte[] buf = new byte[16384];
                for (int n; ; ) {
                    if (listener != null && listener.hasCancelled()) throw new CancelledDownloadException();
                    if ((n = in.read(buf)) < 0) break;
                    out.write(buf, 0, n);
                    loaded += n;
                    if (listener != null) listener.updateProgress(loaded, total < 0 ? loaded + 1 : total);
                }
            }
            if (total >= 0 && loaded < total) throw new IOException("Download ended at " + loaded + " of " + total + " bytes");
            // The loop's last report was already loaded == total unless the size was unknown or
            // nothing came; the completion is reported once.
            if (listener != null && (total < 0 || loaded == start)) listener.updateProgress(loaded, loaded);
        } finally {
            c.disconnect();
        }
    }

    /** Drops the connection in use, if any. */
    public void shutdown() {
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        connection = null;
    }
}
