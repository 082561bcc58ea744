package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working stand-in for Amazon S3 on 127.0.0.1, for the app's log upload. Not S3: it
 * takes path-style PUT /bucket/key only, keeps the objects in memory, and checks only the access
 * key of the Authorization header, not the signature. aws-android-sdk-s3 2.22.1 signs with
 * Signature V4 and streams the body aws-chunked. A request with another key gets S3's 403
 * InvalidAccessKeyId error document, another bucket 404 NoSuchBucket.
 */
public class S3Server {
    public static final int DEFAULT_PORT = 8098;

    // "AWS4-HMAC-SHA256 Credential=KEY/date/region/s3/aws4_request, SignedHeaders=..., Signature=..."
    private static final Pattern V4_KEY = Pattern.compile("^AWS4-HMAC-SHA256\\s+Credential=([^/]+)/");

    private static HttpServer server;

    // The access key and bucket S3 accepts now. Tests and the start set them, normally to the
    // keys the API stand-in hands out.
    public static volatile String accessKey = "";
    public static volatile String bucket = "";

    // Object key -> content, in the order they were put.
    private static final Map<String, byte[]> objects = new LinkedHashMap<>();

    /** Starts listening once per JVM; later calls do nothing. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", S3Server::handle);
        server.start();
    }

    /** Stops listening, so another copy of this class can start on the port. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets every object. */
    public static void reset() {
        synchronized (objects) {
            objects.clear();
        }
    }

    /** The objects of the bucket as text, by key, in the order they were put. */
    public static Map<String, String> objects() {
        Map<String, String> copy = new LinkedHashMap<>();
        synchronized (objects) {
            for (Map.Entry<String, byte[]> object : objects.entrySet()) {
                copy.put(object.getKey(), new String(object.getValue(), StandardCharsets.UTF_8));
            }
        }
        return copy;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String requestKey = accessKeyOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String[] parts = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/", 2);
            byte[] body = readAll(exchange.getRequestBody());

            if (!"PUT".equals(exchange.getRequestMethod()) || parts.length < 2 || parts[1].isEmpty()) {
                error(exchange, 405, "MethodNotAllowed", "Only PUT of an object is supported here.");
            } else if (requestKey == null || !requestKey.equals(accessKey)) {
                error(exchange, 403, "InvalidAccessKeyId",
                        "The AWS Access Key Id you provided does not exist in our records.");
            } else if (!parts[0].equals(bucket)) {
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
            } else {
                byte[] content = isAwsChunked(exchange) ? decodeChunks(body) : body;
                synchronized (objects) {
                    objects.put(parts[1], content);
                }
                // The SDK compares the ETag with the MD5 of what it sent.
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(content) + "\"");
                exchange.getResponseHeaders().set("x-amz-request-id", requestId());
                exchange.sendResponseHeaders(200, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String accessKeyOf(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher v4 = V4_KEY.matcher(authorization);
        return v4.find() ? v4.group(1) : null;
    }

    /** Signature V4 streaming uploads send the body as aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n". */
    private static boolean isAwsChunked(HttpExchange exchange) {
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        return sha != null && sha.startsWith("STREAMING-");
    }

    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = indexOfCrLf(body, position);
            if (lineEnd < 0) {
                break;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            if (size == 0) {
                break;
            }
            content.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return content.toByteArray();
    }

    private static int indexOfCrLf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String requestId = requestId();
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + requestId
                + "</HostId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-amz-request-id", requestId);
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
