/*
 * Stand-in for the record server (the vendor's note service and its token exchange, which can't be
 * reached here), run on loopback by the start command and the tests. It answers from what it has
 * received, in the formats RecordCredentialStore and RecordRepository read:
 *   POST /note/cloud/token       header Token (the H5 token): issues a JWT for it, with expiresIn
 *   POST /v1/file/upload         header token; multipart fileName + file: stores the clip
 *   POST /v1/note                header token; {"id","type",...}: creates the note's draft
 *   GET  /v1/note/detail/{id}    header token: once the draft exists, content computed from the
 *                                clips it holds for the note (count, bytes, seconds); no transcript
 * fail(step, status, times) makes a step fail (HTTP status, or code 500 in a 200 answer); slow(step,
 * ms) makes it answer late, as a slow network does.
 * start() points the app at it through the settings xty.record.apiBase and xty.record.exchangeUrl
 * (system properties, read when RecordRepository and RecordCredentialStore load).
 */
package recordserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecordServer {
    public static final String API_BASE_KEY = "xty.record.apiBase";
    public static final String EXCHANGE_URL_KEY = "xty.record.exchangeUrl";
    public static final String EXCHANGE = "exchange", UPLOAD = "upload", DRAFT = "draft", DETAIL = "detail";
    private static final Pattern CLIP_NAME = Pattern.compile("note_xintong_(.+?)_(.+)_(\\d+)\\.wav");

    private static RecordServer instance;

    private final HttpServer server;
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String[]> jwts = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> clips = new HashMap<>();
    private final Map<String, Integer> drafts = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, Long> delays = new HashMap<>();
    private long expiresInSeconds = 2592000L;
    private int exchanges;

    private RecordServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM on a free loopback port and points the settings at it. */
    public static synchronized RecordServer start() throws IOException {
        if (instance == null) {
            instance = new RecordServer();
            String base = "http://127.0.0.1:" + instance.server.getAddress().getPort();
            System.setProperty(API_BASE_KEY, base + "/v1");
            System.setProperty(EXCHANGE_URL_KEY, base + "/note/cloud/token");
        }
        return instance;
    }

    /** The next `times` calls of step fail: HTTP `status`, or code 500 in a 200 answer. */
    public synchronized void fail(String step, int status, int times) {
        failures.put(step, new int[]{status, times});
    }

    public synchronized void slow(String step, long millis) {
        delays.put(step, millis);
    }

    /** Forgets every token, clip, draft and failure; tokens issued from now on last `seconds`. */
    public synchronized void reset(long seconds) {
        userIds.clear();
        jwts.clear();
        clips.clear();
        drafts.clear();
        failures.clear();
        delays.clear();
        exchanges = 0;
        expiresInSeconds = seconds;
    }

    public synchronized int exchanges() {
        return exchanges;
    }

    public synchronized int clipCount(String noteId) {
        return clips.containsKey(noteId) ? clips.get(noteId).size() : 0;
    }

    public synchronized Integer draftType(String noteId) {
        return drafts.get(noteId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/note/cloud/token")) {
                answer = exchangeToken(exchange.getRequestHeaders().getFirst("Token"));
            } else {
                String[] session = jwts.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
                if (session == null || Long.parseLong(session[1]) < System.currentTimeMillis()) {
                    send(exchange, 401, new JSONObject().put("code", 401).put("msg", "token 无效或已过期"));
                    return;
                }
                if (path.equals("/v1/file/upload")) {
                    answer = upload(session[0], exchange.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (path.equals("/v1/note")) {
                    answer = draft(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (path.startsWith("/v1/note/detail/")) {
                    answer = detail(path.substring("/v1/note/detail/".length()));
                } else {
                    send(exchange, 404, new JSONObject().put("code", 404).put("msg", "not found"));
                    return;
                }
            }
            if (answer.has("status")) {
                send(exchange, answer.getInt("status"), new JSONObject().put("code", answer.getInt("status")).put("msg", "替身服务器：HTTP 失败"));
            } else {
                send(exchange, 200, answer);
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"code\":400,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** A failure told for this step, as an answer, or null. */
    private JSONObject failure(String step) throws Exception {
        Thread.sleep(delays.getOrDefault(step, 0L));
        int[] failure = failures.get(step);
        if (failure == null || failure[1] == 0) return null;
        failure[1]--;
        return failure[0] == 200
                ? new JSONObject().put("code", 500).put("msg", "替身服务器：" + step + " 按要求失败")
                : new JSONObject().put("status", failure[0]);
    }

    private JSONObject exchangeToken(String h5Token) throws Exception {
        JSONObject failed = failure(EXCHANGE);
        if (failed != null) return failed;
        if (h5Token == null || h5Token.trim().isEmpty()) {
            return new JSONObject().put("code", 401).put("msg", "H5 登录已失效，请重新登录");
        }
        exchanges++;
        String userId = userIds.computeIfAbsent(h5Token, ignored -> String.valueOf(userIds.size() + 1));
        String jwt = "standin-jwt-" + exchanges + "-u" + userId;
        jwts.put(jwt, new String[]{userId, String.valueOf(System.currentTimeMillis() + expiresInSeconds * 1000L)});
        JSONObject data = new JSONObject().put("token", jwt).put("expiresIn", expiresInSeconds)
                .put("user", new JSONObject().put("userId", userId));
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    private JSONObject upload(String userId, String contentType, byte[] body) throws Exception {
        JSONObject failed = failure(UPLOAD);
        if (failed != null) return failed;
        Map<String, byte[]> parts = multipart(contentType, body);
        String fileName = new String(parts.get("fileName"), StandardCharsets.UTF_8);
        Matcher name = CLIP_NAME.matcher(fileName);
        byte[] file = parts.get("file");
        if (!name.matches() || file == null || !name.group(1).equals(userId)) {
            return new JSONObject().put("code", 400).put("msg", "分片文件名或内容不对：" + fileName);
        }
        clips.computeIfAbsent(name.group(2), ignored -> new TreeMap<>()).put(Integer.parseInt(name.group(3)), file);
        return new JSONObject().put("code", 200).put("msg", "ok")
                .put("data", new JSONObject().put("fileName", fileName).put("size", file.length));
    }

    private JSONObject draft(JSONObject request) throws Exception {
        JSONObject failed = failure(DRAFT);
        if (failed != null) return failed;
        String noteId = request.getString("id");
        if (!clips.containsKey(noteId)) {
            return new JSONObject().put("code", 400).put("msg", "笔记没有录音分片：" + noteId);
        }
        drafts.put(noteId, request.optInt("type"));
        return new JSONObject().put("code", 200).put("msg", "ok").put("data", new JSONObject().put("id", noteId));
    }

    private JSONObject detail(String noteId) throws Exception {
        JSONObject failed = failure(DETAIL);
        if (failed != null) return failed;
        if (!drafts.containsKey(noteId)) {
            return new JSONObject().put("code", 404).put("msg", "草稿不存在：" + noteId);
        }
        long bytes = 0;
        double seconds = 0;
        for (byte[] clip : clips.get(noteId).values()) {
            bytes += clip.length;
            seconds += wavSeconds(clip);
        }
        String content = String.format(java.util.Locale.US,
                "替身服务器收到 %d 个分片，共 %d 字节，%.1f 秒（非转写）", clips.get(noteId).size(), bytes, seconds);
        JSONObject data = new JSONObject().put("id", noteId).put("type", drafts.get(noteId)).put("content", content);
        return new JSONObject().put("code", 200).put("msg", "ok").put("data", data);
    }

    /** Seconds of audio in a WAV: its data chunk's size over the fmt chunk's byte rate. */
    private static double wavSeconds(byte[] wav) {
        long byteRate = 0;
        for (int at = 12; at + 8 <= wav.length; ) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            long size = le(wav, at + 4, 4);
            if (id.equals("fmt ")) byteRate = le(wav, at + 16, 4);
            if (id.equals("data")) return byteRate == 0 ? 0 : Math.min(size, wav.length - at - 8) / (double) byteRate;
            at += 8 + size + (size & 1);
        }
        return 0;
    }

    private static long le(byte[] bytes, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) value = (value << 8) | (bytes[at + i] & 0xFF);
        return value;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundaryMatch.find()) return parts;
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = input.read(buffer)) > 0; ) output.write(buffer, 0, n);
        return output.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
