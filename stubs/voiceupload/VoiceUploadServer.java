/*
 * Stand-in for the voice-message server that service/VoiceRecordService uploads to (it cannot be
 * reached here). A local HTTP server: POST /voice/upload takes the multipart form ("pass" and the
 * WAV "file"), stores the file and answers {"player": <the stored file's URL>, "transcript": ""}
 * (no speech recogniser is to be had); GET /voice/<name> serves a stored file. Point the app at it
 * with the preference pref_key_voice_upload_url.
 */
package voiceupload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class VoiceUploadServer {
    private final HttpServer server;
    private final File dir;

    /** Starts on a free port of this machine, storing files in dir. */
    public VoiceUploadServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/voice/", this::handle);
        server.start();
    }

    /** The address to upload to. */
    public String uploadUrl() {
        return base() + "upload";
    }

    public File[] storedFiles() {
        return dir.listFiles();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort() + "/voice/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/voice/".length());
        if ("POST".equals(exchange.getRequestMethod()) && "upload".equals(name)) {
            byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()));
            if (file == null) {
                respond(exchange, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String stored = UUID.randomUUID().toString().replace("-", "") + ".wav";
            Files.write(new File(dir, stored).toPath(), file);
            String json = "{\"player\":\"" + base() + stored + "\",\"transcript\":\"\"}";
            respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && new File(dir, name).isFile()) {
            respond(exchange, 200, "audio/wave", Files.readAllBytes(new File(dir, name).toPath()));
        } else {
            respond(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The bytes of the form part named "file", or null. */
    static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2); // the part's closing CRLF
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
