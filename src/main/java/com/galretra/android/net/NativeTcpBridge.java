/*
 * Lets page script open raw TCP sockets through methods exposed to a WebView, passing bytes both
 * ways as base64 and reporting each socket's life to the page as open, data, error and close
 * events. connect checks the port against three configured ports and then runs openAndRead on a
 * pooled thread. openAndRead checks the host, fetches a session token for the login and map ports,
 * sends an auth packet and checks the reply, and then pumps received data until the socket ends.
 * Connections are kept in a map keyed by the id the page chooses, and that map, each Connection's
 * flags and the volatile port settings are shared between page calls and reader threads.
 */
package com.galretra.android.net;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native TCP bridge exposed to the WebView.
 *
 * Only the configured login, char and map ports of the game server's host (the
 * host of the config API URL) may be opened. Login and map
 * connections send a GalreTra auth packet and wait for its reply before any
 * game data is passed through.
 */
public final class NativeTcpBridge implements Closeable {

    /** Initial packet, little-endian fields: u16 packet, u16 length, u16 tokenSize. */
    private static final int CS_GALRETRA_AUTH = 0x7F10;
    /** Reply packet, little-endian fields: u16 packet, u16 length, result/stage/reserved. */
    private static final int SC_GALRETRA_AUTH = 0x7F11;
    /**
     * The auth reply is read as exactly 8 bytes: packet id, length, result, stage and a reserved
     * u16.
     */
    private static final int GALRETRA_ACK_SIZE = 8;
    /**
     * Serves both as the connect timeout and as the read timeout while waiting for the auth reply.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private final WebView webView;
    private final ExecutorService ioPool = Executors.newCachedThreadPool();
    /**
     * Maps each page-chosen socket id to its live connection; an entry leaves the map through
     * close, replacement under the same id, reset or the exit of its reader thread.
     */
    private final ConcurrentHashMap<Integer, Connection> connections = new ConcurrentHashMap<Integer, Connection>();
    private final AndroidSessionAuth sessionAuth;
    /**
     * These defaults hold until configureNetwork runs; the fields are volatile so reader threads
     * see updates made on other threads.
     */
    private volatile int loginPort = 1900;
    private volatile int charPort = 1121;
    private volatile int mapPort = 2121;
    private volatile boolean galretraAuthEnabled = true;

    public NativeTcpBridge(Context context, WebView webView) {
        this.webView = webView;
        this.sessionAuth = new AndroidSessionAuth(context);
    }

    public void setGalreTraVersion(long version) {
        sessionAuth.setGalreTraVersion(version);
    }

    public String getDeviceId() {
        return sessionAuth.getOrCreateDeviceId();
    }

    /** Cached session token, or an empty string; no network is performed here. */
    public String getTelemetrySessionToken() {
        return sessionAuth.getCachedTelemetryToken();
    }

    /** Refreshes the session in the background and reports the outcome to the page. */
    @JavascriptInterface
    public void refreshTelemetrySession() {
        // The refresh runs on the pool because requireSession may block on the network.
        ioPool.execute(() -> {
            boolean ok = false;
            try {
                sessionAuth.requireSession();
                ok = true;
            } catch (final Throwable ignored) {
                // The failure is reported to the page below.
            }
            final boolean success = ok;
            // The event detail carries only ok true or false; the failure's message is not passed
            // to the page.
            webView.post(() -> webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('romobile-session-refresh',{detail:{ok:" + (success ? "true" : "false") + "}}));",
                    null));
        });
    }

    public void configureNetwork(int loginPort, int charPort, int mapPort, boolean galretraAuthEnabled, String sessionApiUrl) {
        // All three ports are checked before any is stored, so an invalid call leaves the previous
        // settings intact.
        if (!validPort(loginPort) || !validPort(charPort) || !validPort(mapPort)) {
            throw new IllegalArgumentException("GalreTra ports must be from 1 to 65535");
        }
        this.loginPort = loginPort;
        this.charPort = charPort;
        this.mapPort = mapPort;
        this.galretraAuthEnabled = galretraAuthEnabled;
        this.sessionAuth.setSessionApiUrl(sessionApiUrl);
    }

    @JavascriptInterface
    public void connect(final int id, final String host, final int port) {
        // An invalid request still gets error followed by close, so page code waiting on this id
        // is released.
        if (id <= 0 || host == null || host.trim().isEmpty()) {
            emit(id, "error", "Invalid socket target");
            emit(id, "close", "");
            return;
        }

        // Hard allow-list, with the host checked in openAndRead: this app cannot become an
        // arbitrary TCP tunnel.
        if (port != loginPort && port != charPort && port != mapPort) {
            emit(id, "error", "Blocked TCP port " + port
                    + ". Allowed: " + loginPort + ", " + charPort + ", " + mapPort);
            emit(id, "close", "");
            return;
        }

        final String cleanHost = host.trim();
        // Reusing an id shuts down the old connection; its reader thread later finds the map entry
        // no longer points to it and emits no close.
        final Connection previous = connections.remove(id);
        if (previous != null) previous.shutdown();

        final Connection connection = new Connection(id, cleanHost, port);
        connections.put(id, connection);
        // The entry is registered before the thread starts, so send and close can find it while it
        // is still connecting.
        ioPool.execute(() -> openAndRead(connection));
    }

    @JavascriptInterface
    public void send(int id, String base64) {
        final Connection connection = connections.get(id);
        // Unknown ids and null payloads are ignored, and Connection.write drops any data sent
        // before authentication finishes and open is emitted.
        if (connection == null || base64 == null) return;
        try {
            connection.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception e) {
            emit(id, "error", "Send failed: " + safeMessage(e));
            // Malformed base64 or a failed write closes the socket and emits close, because the
            // page did not ask for this close.
            closeConnection(id, false);
        }
    }

    @JavascriptInterface
    public void close(int id) {
        closeConnection(id, true);
    }

    private void openAndRead(Connection connection) {
        try {
            final InetAddress address = serverAddress(connection.host);
            // Only the login and map ports authenticate; the char port connects without a token.
            final boolean authPort = connection.port == loginPort || connection.port == mapPort;
            // Login and map connections must authenticate with a GalreTra token.
            if (authPort && !galretraAuthEnabled) {
                throw new IOException("GalreTra pre-auth is not active for this license/build; refusing unprotected TCP login");
            }
            final AndroidSessionAuth.Session session;
            try {
                // The token is obtained before any socket is opened, so a session failure ends the
                // attempt without contacting the server.
                session = authPort ? sessionAuth.requireSession() : null;
            } catch (Exception e) {
                throw new IOException("GalreTra session failed before TCP connect: " + safeMessage(e), e);
            }

            final Socket socket = new Socket();
            // Attaching before the blocking connect lets a concurrent shutdown close the socket
            // and abort it; if the connection is already closed, attach closes the socket, connect
            // then throws, and the error stays silent because closed is set.
            connection.attach(socket);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(address, connection.port), CONNECT_TIMEOUT_MS);

            // Abort if close() won the race against the blocking connect.
            if (connection.closed) return;

            final OutputStream output = socket.getOutputStream();
            final InputStream rawInput = socket.getInputStream();
            if (authPort) {
                sendGalreTraAuth(output, session.token);
                // The wait for the reply is bounded at 10 seconds and then set back to 0, which
                // lets normal traffic reads block with no timeout.
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                final byte[] ack = readExactly(rawInput, GALRETRA_ACK_SIZE);
                socket.setSoTimeout(0);
                try {
                    verifyGalreTraAck(ack, connection.port);
                } catch (IOException e) {
                    // Any bad reply discards the cached token, so the next attempt fetches a fresh
                    // one.
                    sessionAuth.invalidate();
                    throw e;
                }
            }
            // The page can send, and sees "open", only after authentication succeeded.
            connection.output = output;
            emit(connection.id, "open", "");

            final byte[] buffer = new byte[16384];
            while (!connection.closed) {
                final int read = rawInput.read(buffer);
                if (read == -1) break; // remote closed normally
                if (read == 0) continue;
                // Only the bytes actually read are copied and encoded, and NO_WRAP keeps the
                // base64 on one line.
                final byte[] copy = Arrays.copyOf(buffer, read);
                emit(connection.id, "data", Base64.encodeToString(copy, Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // Exceptions caused by a close already under way, which makes a blocked connect or
            // read throw, are not reported.
            if (!connection.closed) {
                emit(connection.id, "error", "Connect/read failed: " + safeMessage(e));
            }
        } finally {
            // Removing with the connection as the value removes only this exact entry, leaving a
            // replacement under the same id alone; close is emitted only when this thread did the
            // removing.
            final boolean removed = connections.remove(connection.id, connection);
            connection.shutdown();
            if (removed) emit(connection.id, "close", "");
        }
    }

    /** The host's address, when it is an address of the host of the config API URL. */
    private InetAddress serverAddress(String host) throws IOException {
        // Both names are resolved on every connect; the first requested address that also belongs
        // to the config API host is returned and dialled.
        final List<InetAddress> allowed = Arrays.asList(InetAddress.getAllByName(
                new URL(sessionAuth.readBootstrapString("configApiUrl")).getHost()));
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (allowed.contains(address)) return address;
        }
        throw new IOException("Blocked TCP host " + host);
    }

    private static void sendGalreTraAuth(OutputStream output, String token) throws IOException {
        final byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        // With at most 1800 bytes, the total of 1806 fits the u16 length field. Example: a
        // 100-byte token gives a total of 106 and the header bytes 10 7F 6A 00 64 00, followed by
        // the token.
        if (tokenBytes.length == 0 || tokenBytes.length > 1800) {
            throw new IOException("GalreTra token length is invalid");
        }
        final int total = 6 + tokenBytes.length;
        final ByteBuffer packet = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        packet.putShort((short) CS_GALRETRA_AUTH);
        packet.putShort((short) total);
        packet.putShort((short) tokenBytes.length);
        packet.put(tokenBytes);
        output.write(packet.array());
        output.flush();
    }

    private static byte[] readExactly(InputStream input, int size) throws IOException {
        final byte[] output = new byte[size];
        int read = 0;
        while (read < size) {
            final int count = input.read(output, read, size - read);
            if (count < 0) throw new IOException("rAthena closed during GalreTra authentication");
            // A zero-length read retries instead of counting as end of stream.
            if (count == 0) continue;
            read += count;
        }
        return output;
    }

    private void verifyGalreTraAck(byte[] ack, int port) throws IOException {
        final ByteBuffer reply = ByteBuffer.wrap(ack).order(ByteOrder.LITTLE_ENDIAN);
        final int packet = reply.getShort() & 0xFFFF;
        final int size = reply.getShort() & 0xFFFF;
        final int result = reply.get() & 0xFF;
        final int stage = reply.get() & 0xFF;
        // Read only to consume the last two bytes.
        reply.getShort(); // reserved

        // The reply must carry the reply id and declare exactly 8 bytes.
        if (packet != SC_GALRETRA_AUTH || size != GALRETRA_ACK_SIZE) {
            throw new IOException("Invalid GalreTra authentication reply from rAthena");
        }
        // Example: on the login port a reply with stage 2 is rejected even when its result is 0;
        // any other port expects stage 0.
        final int expected = port == loginPort ? 1 : port == mapPort ? 2 : 0;
        if (stage != expected) throw new IOException("GalreTra authentication stage mismatch");
        // Non-zero results become messages that reach the page through the error event.
        if (result != 0) {
            final String reason;
            switch (result) {
                case 1: reason = "GalreTra auth packet is invalid"; break;
                case 2: reason = "GalreTra authentication is disabled on rAthena"; break;
                case 3: reason = "GalreTra token signature is invalid"; break;
                case 4: reason = "GalreTra token expired"; break;
                case 5: reason = "GalreTra license/package claims are invalid"; break;
                case 6: reason = "GalreTraVersion does not match rAthena"; break;
                default: reason = "GalreTra authentication rejected (" + result + ")"; break;
            }
            throw new IOException(reason);
        }
    }

    /** A close requested by the page itself is not echoed back as a close event. */
    private void closeConnection(int id, boolean requestedByPage) {
        // Removing the entry first means the reader thread's exit later finds nothing to remove
        // and emits no second close.
        final Connection connection = connections.remove(id);
        if (connection == null) return;
        connection.shutdown();
        if (!requestedByPage) emit(id, "close", "");
    }

    private void emit(int id, String type, String data) {
        // JSONObject.quote yields escaped string literals, so the type and data stay inside their
        // quotes, and the guard makes the call do nothing when the page has not defined the
        // dispatcher.
        final String script = "window.__galretraNativeTcpDispatch&&window.__galretraNativeTcpDispatch("
                + id + "," + JSONObject.quote(type) + "," + JSONObject.quote(data == null ? "" : data) + ");";
        // Posting moves the call from reader threads onto the WebView's own thread, where its
        // methods must run.
        webView.post(() -> {
            try {
                webView.evaluateJavascript(script, null);
            } catch (Exception ignored) {
                // WebView may be disappearing during shutdown.
            }
        });
    }

    private static String safeMessage(Throwable throwable) {
        final String message = throwable.getMessage();
        // Example: an exception with no message is reported by its simple class name, such as
        // SocketTimeoutException.
        return message == null || message.isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

    public void resetConnections() {
        // Because the entries are cleared, reader threads find nothing to remove and send no close
        // events for these connections.
        for (Connection connection : connections.values()) connection.shutdown();
        connections.clear();
    }

    public int activeConnectionCount() {
        return connections.size();
    }

    @Override
    public void close() {
        resetConnections();
        // shutdownNow interrupts pool threads; blocked socket reads end because their sockets were
        // already closed above.
        ioPool.shutdownNow();
    }

    private static boolean validPort(int port) {
        return port >= 1 && port <= 65535;
    }

    /**
     * Per-id state shared by the reader thread and page calls; closed is set once and never
     * cleared.
     */
    private static final class Connection {
        final int id;
        final String host;
        final int port;
        /**
         * These fields are volatile because several threads touch them, and the synchronized
         * methods keep write and shutdown from overlapping.
         */
        volatile Socket socket;
        volatile OutputStream output;
        volatile boolean closed;

        Connection(int id, String host, int port) {
            this.id = id;
            this.host = host;
            this.port = port;
        }

        synchronized void attach(Socket socket) throws Exception {
            // If a shutdown ran first, the socket is closed at once and never stored.
            if (closed) {
                socket.close();
                return;
            }
            this.socket = socket;
        }

        synchronized void write(byte[] payload) throws Exception {
            // Writes made before authentication completes, or after shutdown, are dropped
            // silently.
            if (closed || output == null) return;
            output.write(payload);
            output.flush();
        }

        synchronized void shutdown() {
            // The closed flag makes repeated calls do nothing; only the first call closes the
            // socket and clears both references.
            if (closed) return;
            closed = true;
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
                // Closing is best-effort by design.
            }
            socket = null;
            output = null;
        }
    }
}
