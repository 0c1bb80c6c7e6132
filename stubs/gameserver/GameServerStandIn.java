/*
 * Stand-in for the game's web server and char server, for local runs and tests (JDK only).
 * android-config.php answers the config in stubs/android-config.json, with each GRF's fileSize and
 * sha256 taken from the file it serves; device-diagnostic.php and crash-report.php print the JSON
 * they get; /grf/<name> serves stubs/grf with HTTP Range; the char port echoes what it gets.
 * Run alone: java stubs/gameserver/GameServerStandIn.java
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServerStandIn {
    public static final int HTTP_PORT = 8088;

    /** Each request as "METHOD path [Range]" and each posted body, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> posted = new CopyOnWriteArrayList<>();

    private final File configFile;
    private final File grfDir;
    private final HttpServer http;
    private final ServerSocket charServer;
    private final Thread charAcceptor;

    private GameServerStandIn(File configFile, File grfDir) throws IOException {
        this.configFile = configFile;
        this.grfDir = grfDir;
        http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 16);
        http.createContext("/android-config.php", exchange -> answer(exchange, 200, "application/json", config().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/device-diagnostic.php", exchange -> answer(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)));
        http.createContext("/crash-report.php", exchange -> answer(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)));
        http.createContext("/grf/", this::serveGrf);
        http.createContext("/", exchange -> answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
        http.start();
        Matcher charPort = Pattern.compile("\"charPort\"\\s*:\\s*(\\d+)").matcher(Files.readString(configFile.toPath()));
        charServer = charPort.find() ? new ServerSocket(Integer.parseInt(charPort.group(1)), 16, java.net.InetAddress.getByName("localhost")) : null;
        charAcceptor = new Thread(this::acceptChar, "char-stand-in");
        if (charServer != null) charAcceptor.start();
    }

    public static GameServerStandIn start(File configFile, File grfDir) throws IOException {
        return new GameServerStandIn(configFile, grfDir);
    }

    /** Returns once both ports are free again: the char port is released when its accept ends. */
    public void stop() {
        http.stop(0);
        try {
            if (charServer != null) charServer.close();
            if (charServer != null) charAcceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** The config file with ${fileSize:name} and ${sha256:name} filled from stubs/grf. */
    private String config() throws IOException {
        String text = Files.readString(configFile.toPath());
        Matcher matcher = Pattern.compile("\\$\\{(fileSize|sha256):([^}]+)\\}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            File grf = new File(grfDir, matcher.group(2));
            String value = matcher.group(1).equals("fileSize") ? String.valueOf(grf.length()) : sha256(grf);
            matcher.appendReplacement(out, value);
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** "Range: bytes=N-" gets 206 with Content-Range; anything else the whole file. */
    private void serveGrf(HttpExchange exchange) throws IOException {
        File file = new File(grfDir, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            answer(exchange, 404, "text/plain", "no such GRF".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher from = Pattern.compile("bytes=(\\d+)-$").matcher(range == null ? "" : range);
        long start = from.find() ? Long.parseLong(from.group(1)) : 0L;
        byte[] body = new byte[(int) (length - Math.min(start, length))];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(body);
        }
        if (start > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        answer(exchange, start > 0 ? 206 : 200, "application/octet-stream", body);
    }

    private void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range);
        requests.add(request);
        String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!posted.isEmpty()) this.posted.add(exchange.getRequestURI().getPath() + " " + posted);
        System.out.println("[web stand-in] " + request + " -> " + status + (posted.isEmpty() ? "" : " " + posted));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void acceptChar() {
        while (!charServer.isClosed()) {
            try {
                Socket socket = charServer.accept();
                new Thread(() -> echo(socket), "char-echo").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void echo(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                System.out.println("[char stand-in] echo " + n + " bytes");
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs");
        start(new File(root, "android-config.json"), new File(root, "grf"));
        System.out.println("[web stand-in] http://localhost:" + HTTP_PORT + "/");
        Thread.currentThread().join();
    }
}
