/*
 * Stand-in for the outside servers (invoice cloud main and overseas channels, Aisino gateway,
 * purchase ERP) on localhost, for tests and the local start. It is not part of the module.
 *
 * It runs on the JDK's com.sun.net.httpserver, on a port the caller chooses (0 = a free port),
 * and computes every reply from its own data and the request. The data is a JSON object, given
 * as a fastjson JSONObject or a JSON file:
 *   {
 *     "aws":      {"clients": [{"client_id", "client_secret", "encrypt_key"}]},
 *     "aisino":   {"users":   [{"username", "secret", "encrypt_key", "des_key", "tax_no"}]},
 *     "xingkong": {"apps":    [{"appId", "appSecret", "tenantid", "accountId", "users": ["user"]}]},
 *     "files":    {"<name>": {"base64": "<content>" | "path": "<file, relative to the data file>",
 *                             "contentType": "<optional>"}}
 *   }
 * Files named under "files" are served at GET {baseUrl}/files/<name> (see getFileUrl).
 * Each call is a Handler registered under its path (a path ending in "/" is a prefix); the
 * token and login calls come from LoginHandlers, and the other *Handlers classes register
 * theirs the same way.
 * The invoice cloud's event-coded calls share EVENT_PATH and are registered by their eventType
 * (registerEvent); an event nobody registered gets 404.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class RemoteStubServer implements AutoCloseable {

    /**
     * The invoice cloud's path of the event-coded calls (?eventType=N).
     */
    public static final String EVENT_PATH = "/m3/bill/firmament/img/handle";

    private static final String FILES_PATH = "/files/";

    /**
     * One call of the stand-in: computes the reply from the server's data and the request.
     */
    public interface Handler {
        Reply handle(RemoteStubServer server, Request request) throws Exception;
    }

    public static final class Request {
        private final HttpExchange exchange;
        private final byte[] body;
        private final Map<String, String> query;

        private Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        }

        public String getMethod() {
            return exchange.getRequestMethod();
        }

        public String getPath() {
            return exchange.getRequestURI().getPath();
        }

        public String getHeader(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String getQueryParam(String name) {
            return query.get(name);
        }

        public byte[] getBody() {
            return body;
        }

        public String getBodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * The body parsed as a JSON object; an empty body gives an empty object.
         */
        public JSONObject getJson() {
            JSONObject json = JSON.parseObject(getBodyText());
            return json == null ? new JSONObject() : json;
        }
    }

    public static final class Reply {
        private final int status;
        private final String contentType;
        private final byte[] body;

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json;charset=UTF-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        public static Reply status(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The invoice cloud's reply {errcode, description, data} (the Leqi channel's too); no data when null.
         */
        public static Reply aws(String errcode, String description, Object data) {
            JSONObject reply = new JSONObject();
            reply.put("errcode", errcode);
            reply.put("description", description);
            if (data != null) {
                reply.put("data", data);
            }
            return json(reply);
        }
    }

    /**
     * A multipart/form-data body: its text fields and its one file part (none when the body is not
     * multipart).
     */
    static final class Multipart {
        final Map<String, String> fields = new LinkedHashMap<>();
        byte[] file;
        String fileName;

        static Multipart parse(Request request) {
            Multipart form = new Multipart();
            String contentType = request.getHeader("Content-Type");
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                return form;
            }
            byte[] body = request.getBody();
            byte[] delimiter = ("--" + contentType.substring(at + "boundary=".length()).trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, partStart);
                if (next < 0 || partStart > body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (headerEnd > 0 && headerEnd < next) {
                    String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                    byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                    String name = attribute(headers, "name");
                    String fileName = attribute(headers, "filename");
                    if (fileName != null) {
                        form.file = content;
                        form.fileName = fileName;
                    } else if (name != null) {
                        form.fields.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                start = next;
            }
            return form;
        }

        private static String attribute(String headers, String key) {
            Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return matcher.find() ? matcher.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                int j = 0;
                while (j < pattern.length && data[i + j] == pattern[j]) {
                    j++;
                }
                if (j == pattern.length) {
                    return i;
                }
            }
            return -1;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final File dataDir;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Handler> eventHandlers = new ConcurrentHashMap<>();
    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> batches = new ConcurrentHashMap<>();

    private RemoteStubServer(int port, JSONObject data, File dataDir) throws IOException {
        this.data = data == null ? new JSONObject() : data;
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "remote-stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        register(FILES_PATH, RemoteStubServer::serveFile);
        register(EVENT_PATH, RemoteStubServer::dispatchEvent);
        LoginHandlers.register(this);
        TaxPoolHandlers.register(this);
        MailHandlers.register(this);
        BillMatchHandlers.register(this);
        FpzsHandlers.register(this);
        DeductHandlers.register(this);
        DownloadHandlers.register(this);
        CheckHandlers.register(this);
        RecognitionHandlers.register(this);
    }

    public static RemoteStubServer start(int port, JSONObject data) throws IOException {
        RemoteStubServer stub = new RemoteStubServer(port, data, null);
        stub.server.start();
        return stub;
    }

    public static RemoteStubServer start(int port, File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        RemoteStubServer stub = new RemoteStubServer(port, JSON.parseObject(text), dataFile.getAbsoluteFile().getParentFile());
        stub.server.start();
        return stub;
    }

    /**
     * The URL of the address the server is bound to; an IPv6 literal is put in brackets.
     */
    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        if (address.getAddress() instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + address.getPort();
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Adds or replaces the handler of a path; a path ending in "/" answers every path below it.
     */
    public void register(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /**
     * Adds or replaces the handler of one event of EVENT_PATH (query parameter eventType).
     */
    public void registerEvent(String eventType, Handler handler) {
        eventHandlers.put(eventType, handler);
    }

    /**
     * data[name], added empty when absent.
     */
    public JSONObject section(String name) {
        synchronized (data) {
            JSONObject part = data.getJSONObject(name);
            if (part == null) {
                part = new JSONObject();
                data.put(name, part);
            }
            return part;
        }
    }

    /**
     * The entries of data[section][key] (an empty array when absent).
     */
    public JSONArray list(String section, String key) {
        JSONObject part = data.getJSONObject(section);
        JSONArray array = part == null ? null : part.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * The first entry of data[section][key] whose field equals value, or null.
     */
    public JSONObject find(String section, String key, String field, String value) {
        if (value == null) {
            return null;
        }
        JSONArray array = list(section, key);
        for (int i = 0; i < array.size(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (value.equals(entry.getString(field))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Issues a new random token of a kind (e.g. "aws") for an owner (e.g. the client id).
     */
    public String issueToken(String kind, String owner) {
        String token = UUID.randomUUID().toString().replace("-", "");
        issuedTokens.put(token, kind + "/" + owner);
        return token;
    }

    /**
     * The owner a token of this kind was issued to, or null when this server did not issue it.
     */
    public String getTokenOwner(String kind, String token) {
        String value = token == null ? null : issuedTokens.get(token);
        String prefix = kind + "/";
        return value != null && value.startsWith(prefix) ? value.substring(prefix.length()) : null;
    }

    /**
     * Keeps a batch (the result of an asynchronous call of some kind, e.g. "download") under a new
     * random batch number, which it returns.
     */
    public String newBatch(String kind, JSONObject batch) {
        String batchNo = UUID.randomUUID().toString().replace("-", "");
        batches.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).put(batchNo, batch);
        return batchNo;
    }

    /**
     * The batch of this kind kept under the number, or null.
     */
    public JSONObject getBatch(String kind, String batchNo) {
        Map<String, JSONObject> ofKind = batches.get(kind);
        return ofKind == null || batchNo == null ? null : ofKind.get(batchNo);
    }

    /**
     * The content of data.files[name], or null when there is no such file.
     */
    public byte[] getFileContent(String name) throws IOException {
        JSONObject files = data.getJSONObject("files");
        JSONObject file = files == null ? null : files.getJSONObject(name);
        if (file == null) {
            return null;
        }
        if (file.containsKey("base64")) {
            return Base64.getDecoder().decode(file.getString("base64"));
        }
        File path = new File(file.getString("path"));
        if (!path.isAbsolute() && dataDir != null) {
            path = new File(dataDir, file.getString("path"));
        }
        return Files.readAllBytes(path.toPath());
    }

    /**
     * Adds content to data.files under the name and returns its URL.
     */
    public String addFile(String name, byte[] content, String contentType) {
        JSONObject file = new JSONObject();
        file.put("base64", Base64.getEncoder().encodeToString(content));
        file.put("contentType", contentType);
        synchronized (data) {
            section("files").put(name, file);
        }
        return getFileUrl(name);
    }

    public String getFileUrl(String name) {
        try {
            return getBaseUrl() + FILES_PATH + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = findHandler(path);
            if (handler == null) {
                reply = Reply.status(404, "no stand-in for " + path);
            } else {
                reply = handler.handle(this, new Request(exchange, readAll(exchange.getRequestBody())));
            }
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Handler findHandler(String path) {
        Handler handler = handlers.get(path);
        if (handler != null) {
            return handler;
        }
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            if (entry.getKey().endsWith("/") && path.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static Reply dispatchEvent(RemoteStubServer server, Request request) throws Exception {
        String event = request.getQueryParam("eventType");
        Handler handler = event == null ? null : server.eventHandlers.get(event);
        return handler == null ? Reply.status(404, "no stand-in for event " + event) : handler.handle(server, request);
    }

    private static Reply serveFile(RemoteStubServer server, Request request) throws IOException {
        String name = request.getPath().substring(FILES_PATH.length());
        byte[] content = server.getFileContent(name);
        if (content == null) {
            return Reply.status(404, "no file " + name);
        }
        String contentType = server.data.getJSONObject("files").getJSONObject(name).getString("contentType");
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(name);
        }
        return Reply.bytes(contentType == null ? "application/octet-stream" : contentType, content);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    /**
     * One page (pageNo from 1) of the rows.
     */
    static JSONArray page(JSONArray rows, int pageNo, int pageSize) {
        JSONArray page = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < rows.size() && i < pageNo * pageSize; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    static byte[] gzip(byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(plain);
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
