// Stand-in for the app's server: the REST side (JDK HttpServer) and the socket.io side (netty-socketio).
package mobileApp.codegreen.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts both servers on 127.0.0.1: REST on stub.port (8790), socket.io on stub.socketPort (8791).
 * Every socket event goes to all connected clients.
 */
public class StubServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** An uploaded file and the content type it is served with. */
    private record Upload(byte[] bytes, String type) { }

    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Store store;

    StubServer(Store store) {
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        String host = "127.0.0.1";
        int port = Integer.getInteger("stub.port", 8790);
        int socketPort = Integer.getInteger("stub.socketPort", 8791);

        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer io = new SocketIOServer(config);
        io.start();

        Store store = new Store("http://" + host + ":" + port + "/", (event, payload) -> {
            try {
                // A copy taken now, so later changes to the state do not reach a queued event.
                io.getBroadcastOperations().sendEvent(event, JSON.readValue(JSON.writeValueAsBytes(payload), Object.class));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        StubServer stub = new StubServer(store);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                stub.serve(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { http.stop(0); io.stop(); }));
        System.out.println("stub ready");
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        if (path.startsWith("uploads/")) {
            Upload u = uploads.get(path.substring("uploads/".length()));
            send(ex, u == null ? 404 : 200, u == null ? "text/plain" : u.type(), u == null ? "Not found".getBytes() : u.bytes());
        } else if (path.startsWith("letters/") && path.endsWith(".pdf")) {
            byte[] pdf = store.letter(path.substring("letters/".length(), path.length() - ".pdf".length()));
            send(ex, pdf == null ? 404 : 200, pdf == null ? "text/plain" : "application/pdf", pdf == null ? "Not found".getBytes() : pdf);
        } else if (path.equals("upload")) {
            upload(ex);
        } else {
            Map<String, Object> body = new HashMap<>();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String reply;
            try {
                // Only JSON bodies are read: logout sends its token as a plain body, with no JSON type.
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.contains("json") && new String(raw, StandardCharsets.UTF_8).trim().length() > 0) {
                    body = JSON.readValue(raw, new TypeReference<Map<String, Object>>() { });
                }
                String token = ex.getRequestHeaders().getFirst("token");
                boolean noToken = token == null || token.isBlank() || token.equals("null");
                reply = store.reply(path, body, query(ex.getRequestURI().getRawQuery()), noToken ? null : token);
            } catch (IOException e) {
                reply = JSON.writeValueAsString(Map.of("status", "FAIL", "message", "The request body is not valid JSON"));
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keeps the first file part of a multipart/form-data body and replies {"filenames":[name]}. */
    private void upload(HttpExchange ex) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        byte[] body = ex.getRequestBody().readAllBytes();
        Object reply = Map.of("status", "FAIL", "message", "No image was uploaded");
        if (bm.find()) {
            byte[] boundary = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            for (int at = indexOf(body, boundary, 0); at >= 0; ) {
                int next = indexOf(body, boundary, at + boundary.length);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, at, headEnd - at, StandardCharsets.ISO_8859_1);
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fm.find()) {
                    Matcher ext = Pattern.compile("\\.[A-Za-z0-9]{1,8}$").matcher(fm.group(1));
                    String name = Store.newId() + (ext.find() ? ext.group().toLowerCase() : "");
                    Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                    String type = tm.find() && !tm.group(1).trim().equals("application/octet-stream") ? tm.group(1).trim()
                            : URLConnection.guessContentTypeFromName(name);
                    byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // part ends with CRLF
                    uploads.put(name, new Upload(content, type == null ? "application/octet-stream" : type));
                    reply = Map.of("filenames", List.of(name));
                    break;
                }
                at = next;
            }
        }
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
