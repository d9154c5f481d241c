/*
 * Stand-in for the app's web API server and the Disk file host, which cannot be had here: one small
 * HTTP server on 127.0.0.1 (port from the system property stub.port, default 8089).
 *
 * POST /api/ (form, field "task"): login, password_restore, my_books (users, tokens and books come
 * from data.json beside this file; the token "demo" gets the demo books), and book_activate /
 * book_deactivate: this is the licence server, and it always refuses.
 * GET /disk/<path>?list lists the folder of <path> as "name<TAB>size" lines; GET /disk/<path> serves
 * the file under the books folder (system property stub.books), honouring "Range: bytes=N-"; the
 * system property stub.delay (ms, default 0) paces it in 1 KiB pieces.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    private final HttpServer server;
    private final JsonObject data;
    private final File booksDir;

    public StubServer(int port, File dataFile, File booksDir) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.booksDir = booksDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/disk/", this::disk);
    }

    /** Starts a server as the system properties say: stub.port, stub.data, stub.books. */
    public static StubServer startFromSettings() throws IOException {
        StubServer stub = new StubServer(Integer.getInteger("stub.port", 8089),
                new File(System.getProperty("stub.data", "stubs/server/data.json")),
                new File(System.getProperty("stub.books", "target/stub-books")));
        stub.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        startFromSettings();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String task = form.getOrDefault("task", "");
        JsonObject reply = new JsonObject();
        JsonObject user;
        switch (task) {
            case "login":
                user = findUser("login", form.get("login"));
                if (user != null && user.get("password").getAsString().equals(form.get("password"))) {
                    reply.addProperty("result", "ok");
                    reply.addProperty("token", user.get("token").getAsString());
                } else {
                    error(reply, "Неверный логин или пароль");
                }
                break;
            case "password_restore":
                if (findUser("login", form.get("login")) != null) {
                    reply.addProperty("url", "http://127.0.0.1:" + getPort() + "/restore?login=" + form.get("login"));
                } else {
                    error(reply, "Пользователь не найден");
                }
                break;
            case "my_books":
                String token = form.get("token");
                user = findUser("token", token);
                JsonArray ids = "demo".equals(token) ? data.getAsJsonArray("demo") : user != null ? user.getAsJsonArray("books") : null;
                if (ids == null) {
                    error(reply, "Сессия недействительна, войдите снова");
                    break;
                }
                JsonArray books = new JsonArray();
                for (JsonElement book : data.getAsJsonArray("books")) {
                    if (ids.contains(book.getAsJsonObject().get("id"))) books.add(book);
                }
                reply.addProperty("result", "ok");
                reply.add("data", books);
                break;
            case "book_activate":
            case "book_deactivate":
                error(reply, "Сервер лицензий отклонил запрос: активация с этого сервера недоступна");
                break;
            default:
                error(reply, "Неизвестная операция");
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void disk(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/disk/".length()), "UTF-8");
        File file = new File(booksDir, path);
        if (!file.getCanonicalPath().startsWith(booksDir.getCanonicalPath())) {
            send(exchange, 403, new byte[0], "text/plain");
            return;
        }
        if ("list".equals(exchange.getRequestURI().getQuery())) {
            StringBuilder listing = new StringBuilder();
            File[] files = (file.isDirectory() ? file : file.getParentFile()).listFiles();
            if (files != null) for (File f : files) listing.append(f.getName()).append('\t').append(f.length()).append('\n');
            send(exchange, 200, listing.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            return;
        }
        if (!file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) offset = Long.parseLong(range.substring(6, range.indexOf('-')));
        if (offset > file.length() || (offset == file.length() && offset > 0)) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
            send(exchange, 416, new byte[0], "text/plain");
            return;
        }
        byte[] bytes = new byte[(int) (file.length() - offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(bytes);
        }
        if (offset > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, bytes.length == 0 ? -1 : bytes.length);
        // stub.delay (ms, read on each request, default 0) paces the file in 1 KiB pieces, so that
        // a download can be paused midway.
        long delay = Long.getLong("stub.delay", 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < bytes.length; i += 1024) {
                out.write(bytes, i, Math.min(1024, bytes.length - i));
                out.flush();
                if (delay > 0) Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away (a paused or cancelled download)
        }
    }

    private JsonObject findUser(String field, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get(field).getAsString().equals(value)) return user.getAsJsonObject();
        }
        return null;
    }

    private static void error(JsonObject reply, String description) {
        reply.addProperty("result", "error");
        reply.addProperty("description", description);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
