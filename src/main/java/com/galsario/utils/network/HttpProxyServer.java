/*
 * Runs a local HTTP proxy that only tunnels: a client sends header lines naming host:port, and the
 * proxy connects there and then copies bytes both ways. HttpProxyServer owns a ServerSocket and an
 * accept thread. That thread wraps each client in a ProxyConnection, copies its own nullable
 * settings into it, and sweeps out connections whose client socket has closed. Each
 * ProxyConnection runs a local thread that parses header lines until the blank line, then opens
 * the remote socket, starts a remote thread and switches to forwarding. The two threads end each
 * other by closing sockets. acceptTimeout is read only at bind time; the other settings are read
 * as each client is accepted.
 */
package com.galsario.utils.network;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyServer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Utils");

    /**
     * One client session: it owns the accepted local socket and, once a tunnel is up, the remote
     * socket and both copy threads. Setters must run before start(), because start applies
     * socketTimeout to the local socket and the local thread reads the rest.
     */
    static class ProxyConnection {
        private static final int STATE_HTTP = 0;
        private static final int STATE_TUNNEL = 1;

        /**
         * Matched with find() against every header line, not only the first: group 1 is the host
         * and group 2 the port, so CONNECT example.com:443 HTTP/1.1 gives example.com and 443. The
         * method word is not checked, so any line of this shape sets the target, and a later line
         * overrides an earlier one.
         */
        static final String CONNECT_REQUEST_PATTERN = "^[A-Z]+ (.+):([0-9]+) [A-Z]+/[0-9\\\\.+]";
        private static final byte[] CRLF = new byte[]{0xd, 0xa};
        private final Socket localSocket;
        private Socket remoteSocket;
        /**
         * Written only by the local thread: STATE_HTTP while header lines are read, STATE_TUNNEL
         * once a remote connect succeeds; it never goes back.
         */
        private int state = STATE_HTTP;
        private Thread localThread;
        private Thread remoteThread;
        private SocketFactory socketFactory = SocketFactory.getDefault();
        /**
         * Milliseconds for each remote connect attempt, cast to int when used.
         */
        private long connectTimeout = TimeUnit.SECONDS.toMillis(5);
        /**
         * Applied as SO_TIMEOUT to both sockets, so a read idle this long throws
         * SocketTimeoutException and ends the connection, except a local tunnel read while the
         * remote socket is still open.
         */
        private long socketTimeout = TimeUnit.SECONDS.toMillis(120);
        /**
         * The Proxy-Authorization value the client must send, or null when none is asked for.
         */
        private String proxyAuthorization;
        /**
         * Set from the most recent Proxy-Authorization line, so a later non-matching header undoes
         * an earlier matching one; consulted only when proxyAuthorization is non-null.
         */
        private boolean authorized;
        /**
         * Runs on the local thread started by start(). It reads the client until the blank line
         * that ends the headers, then forwards client bytes to the remote socket in chunks of up
         * to 4096. Any IOException ends the loop. The finally then closes the remote socket, which
         * makes the remote thread's read fail and close the local socket in turn.
         */
        private final Runnable localRunnable = new Runnable() {
            @Override
            public void run() {
                LOG.trace("Local run +");

                Pattern rePattern = Pattern.compile(CONNECT_REQUEST_PATTERN);
                byte[] buffer = new byte[4096];

                try (InputStream localStream = localSocket.getInputStream();) {
                    int size = 0;
                    int response;
                    String host = null;
                    int port = -1;
                    // Holds the bytes of the current header line, including its CR LF; reset after
                    // each non-empty line.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    OutputStream remoteStream = null;
                    // One read per pass in the current state. Thread.interrupted clears the flag
                    // and is only checked between reads, so a read blocked inside stop() is ended
                    // by the socket close, not by the interrupt.
                    while (!Thread.interrupted()) switch (state) {
                        case STATE_HTTP:

                            // Single-byte reads leave any bytes after the blank line unread in the
                            // socket, so they reach the remote side once the tunnel is up.
                            response = localStream.read();

                            if (response == -1) throw new IOException("Local EOS - HTTP");
                            baos.write(response);
                            // True on the byte that completes CR LF, so baos then holds one whole
                            // line with its terminator.
                            if (advanceCrlf(response)) {
                                // Drops the two terminator bytes: for a, b, CR, LF the size is 4
                                // and the decoded line is ab.
                                String line = new String(baos.toByteArray(), 0, baos.size() - CRLF.length, "UTF-8");
                                // Send request if empty line encountered
                                if (line.isEmpty()) {
                                    // When a value is required, the blank line is refused unless
                                    // the last Proxy-Authorization header matched; the 407 reply
                                    // is written first, then the throw ends the session.
                                    if (proxyAuthorization != null && !authorized) {
                                        localSocket.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                                                + "Proxy-Authenticate: Basic realm=\"proxy\"\r\n\r\n").getBytes("UTF-8"));
                                        throw new IOException("Proxy authentication required");
                                    }
                                    // host and port come from the last matching line. If none
                                    // matched, port is -1, so InetSocketAddress throws
                                    // IllegalArgumentException in both attempts below, and the
                                    // client gets 400.
                                    LOG.debug("Remote {}:{} connecting", host, port);
                                    Socket requestedSocket = socketFactory.createSocket();
                                    // Stored in the field before connecting so the finally and
                                    // stop() can close it even while connect is blocked or after
                                    // it fails.
                                    remoteSocket = requestedSocket;
                                    remoteSocket.setKeepAlive(true);
                                    remoteSocket.setSoTimeout((int) socketTimeout);
                                    remoteSocket.setTcpNoDelay(true);
                                    try {
                                        // The first attempt resolves host locally. If that fails,
                                        // the second passes the name unresolved to the socket. A
                                        // failure there is only logged, and isConnected below
                                        // picks the reply.
                                        remoteSocket.connect(new InetSocketAddress(host, port), (int) connectTimeout);
                                    } catch (IOException | IllegalArgumentException e) {
                                        try {
                                            remoteSocket.connect(InetSocketAddress.createUnresolved(host, port), (int) connectTimeout);
                                        } catch (IOException | IllegalArgumentException cause) {
                                            LOG.warn("Remote {} connect failed - {}", remoteSocket, cause.getMessage());
                                        }
                                    }
                                    if (remoteSocket.isConnected()) {
                                        LOG.debug("Remote {} connected", remoteSocket);
                                        // Remote-to-client copying runs on its own thread so both
                                        // directions flow at once; this thread keeps the
                                        // client-to-remote direction.
                                        remoteThread = new Thread(remoteRunnable, "R-" + Integer.toHexString(ProxyConnection.this.hashCode()));
                                        remoteThread.start();
                                        localSocket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n".getBytes("UTF-8"));
                                        localSocket.getOutputStream().write("\r\n".getBytes("UTF-8"));
                                        // Update state
                                        state = STATE_TUNNEL;
                                        // Captured once; tunnel writes below go to this stream.
                                        remoteStream = remoteSocket.getOutputStream();
                                    } else {
                                        LOG.debug("Remote {} rejected", remoteSocket);
                                        // On a failed connect the client gets 400, and the loop
                                        // stays in STATE_HTTP reading more lines from the same
                                        // client.
                                        localSocket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n".getBytes("UTF-8"));
                                        localSocket.getOutputStream().write("\r\n".getBytes("UTF-8"));
                                    }
                                } else {
                                    // Case-insensitive match on the 20-character header name; the
                                    // value after it is trimmed and compared exactly with the
                                    // expected string.
                                    if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)) {
                                        authorized = line.substring(20).trim().equals(proxyAuthorization);
                                    }
                                    Matcher reMatcher = rePattern.matcher(line);

                                    if (reMatcher.find()) {
                                        host = reMatcher.group(1);
                                        port = Integer.parseInt(reMatcher.group(2));
                                        LOG.debug("Remote {}:{} requested", host, port);
                                    }
                                    baos.reset();
                                }
                            }
                            break;
                        case STATE_TUNNEL:
                            // A read timeout here is tolerated while the remote socket is open;
                            // break leaves only the switch, so the while loop reads again.
                            try {
                                size = localStream.read(buffer);
                            } catch (SocketTimeoutException e) {
                                if (remoteSocket == null || remoteSocket.isClosed()) throw e;
                                break;
                            }
                            // Client end of stream ends the tunnel; the finally then closes the
                            // remote side.
                            if (size == -1) throw new IOException("Local EOS - TUNNEL");
                            if (remoteStream != null) remoteStream.write(buffer, 0, size);
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    LOG.warn("Local {} process failed - {}", localSocket, e.getMessage());
                } finally {
                    try {
                        if (remoteSocket != null && !remoteSocket.isClosed()) {
                            remoteSocket.close();
                            LOG.debug("Remote {} close", remoteSocket);
                        }
                    } catch (IOException e) {
                        LOG.warn("Remote {} close failed - {}", remoteSocket, e.getMessage());
                    }
                }
                LOG.trace("Local run -");
            }
        };

        /**
         * Copies remote bytes to the client until remote end of stream or an error. Closing a
         * Socket's stream closes that socket, so try-with-resources already shuts both sockets.
         * The finally also closes the local socket, which the accept loop checks through isOpen()
         * to recycle the session.
         */
        private final Runnable remoteRunnable = new Runnable() {
            @Override
            public void run() {
                LOG.trace("Remote run +");
                byte[] buffer = new byte[4096];

                try (

                        InputStream remoteStream = remoteSocket.getInputStream();
                        OutputStream localStream = localSocket.getOutputStream();
                ) {
                    int size;
                    while (!Thread.interrupted()) {
                        size = remoteStream.read(buffer);
                        if (size == -1) {
                            LOG.debug("Remote EOS");
                            break;
                        }
                        localStream.write(buffer, 0, size);
                    }
                } catch (IOException e) {
                    LOG.warn("Remote {} process failed - {}", remoteSocket, e.getMessage());
                } finally {
                    try {
                        if (localSocket != null && !localSocket.isClosed()) {
                            localSocket.close();
                            LOG.debug("Local {} close", localSocket);
                        }
                    } catch (IOException e) {
                        LOG.warn("Local {} close failed - {}", localSocket, e.getMessage());
                    }
                }
                LOG.trace("Remote run -");
            }
        };

        /**
         * Count of CRLF bytes matched so far, 0 or 1; only the local thread and tests touch it.
         */
        private int matchIndex = 0;

        /**
         * Two-byte matcher: for CR then LF, the first call moves matchIndex to 1 and returns
         * false, and the second reaches 2, resets to 0 and returns true. Any other byte resets to
         * 0 and is not itself compared with CR.
         */
        @VisibleForTesting
        public boolean advanceCrlf(int b) {
            if (b == CRLF[matchIndex]) {
                matchIndex++;
                if (matchIndex >= CRLF.length) {
                    matchIndex = 0;
                    return true;
                }
            } else {
                matchIndex = 0;
            }
            return false;
        }

        public ProxyConnection(@NonNull Socket socket) {
            super();
            LOG.trace("{} Local {}", Integer.toHexString(hashCode()), socket);
            this.localSocket = socket;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            LOG.trace("{}", Integer.toHexString(hashCode()));
        }

        /**
         * Looks only at the client socket; a session whose remote side ended counts as closed once
         * the remote thread has closed the local socket.
         */
        public boolean isOpen() {
            return (!localSocket.isClosed());
        }

        public ProxyConnection setConnectTimeout(long timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public ProxyConnection setSocketTimeout(long timeout) {
            this.socketTimeout = timeout;
            return this;
        }

        public ProxyConnection setSocketFactory(SocketFactory socketFactory) {
            this.socketFactory = socketFactory;
            return this;
        }

        public ProxyConnection setProxyAuthorization(String proxyAuthorization) {
            this.proxyAuthorization = proxyAuthorization;
            return this;
        }

        /**
         * Applies options to the client socket, then starts the local thread only once; a repeat
         * call just reapplies the options. A failure while setting options is logged, and the
         * thread still starts.
         */
        public ProxyConnection start() {
            LOG.trace("+ {}", Integer.toHexString(hashCode()));
            try {
                localSocket.setKeepAlive(true);
                localSocket.setSoTimeout((int) socketTimeout);
                localSocket.setTcpNoDelay(true);
            } catch (IOException e) {
                LOG.warn("Local {} config failed - {}", localSocket, e.getMessage());
            }
            if (localThread == null) {
                localThread = new Thread(localRunnable, "L-" + Integer.toHexString(hashCode()));
                localThread.start();
            }
            LOG.trace("-");
            return this;
        }

        /**
         * Closes the client socket first so a blocked local read fails, then interrupts and joins
         * the local thread. That thread's finally may already have closed the remote socket before
         * the remote thread is joined. Each join blocks the caller until the thread exits.
         */
        public ProxyConnection stop() {
            LOG.trace("+ {}", Integer.toHexString(hashCode()));
            try {
                if (localSocket != null && !localSocket.isClosed()) {
                    localSocket.close();
                    LOG.debug("Local {} close", localSocket);
                }
            } catch (IOException e) {
                LOG.warn("Local {} close failed - {}", localSocket, e.getMessage());
            }

            try {
                if (localThread != null) {
                    LOG.trace("Local thread join");
                    localThread.interrupt();
                    localThread.join();
                    localThread = null;
                    LOG.trace("Local thread join succeed");
                }
            } catch (InterruptedException e) {
                LOG.warn("Local thread join failed - {}", e.getMessage());
            }

            try {
                if (remoteSocket != null && !remoteSocket.isClosed()) {
                    remoteSocket.close();
                    LOG.debug("Remote {} close", remoteSocket);
                }
            } catch (IOException e) {
                LOG.warn("Remote {} close failed - {}", remoteSocket, e.getMessage());
            }

            try {
                if (remoteThread != null) {
                    LOG.trace("Remote thread join");
                    remoteThread.interrupt();
                    remoteThread.join();
                    remoteThread = null;
                    LOG.trace("Remote thread join succeed");
                }
            } catch (InterruptedException e) {
                LOG.warn("Remote thread join failed - {}", e.getMessage());
            }
            LOG.trace("-");
            return this;
        }
    }

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String bytesToHex(byte[] data) {
        return bytesToHexRange(data, 0, data.length);
    }

    /**
     * Formats length bytes from offset as comma-separated upper-case 0x pairs; {0x01, (byte) 0xAB}
     * gives 0x01,0xAB. The mask after the shift drops sign bits, so (byte) 0xFF gives F for both
     * nibbles. If offset + length runs past the array, it throws ArrayIndexOutOfBoundsException;
     * length 0 gives an empty string.
     */
    public static String bytesToHexRange(byte[] data, int offset, int length) {
        LOG.trace("offset:{} size:{}", offset, length);
        StringBuilder result = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append("0x");
            result.append(HEX_DIGITS.charAt((data[offset + i] >> 4) & 0x0f)).append(HEX_DIGITS.charAt(data[offset + i] & 0x0f));
        }
        return result.toString();
    }

    /**
     * Used by the accept thread while it runs, and by stop() after that thread is joined.
     */
    private final List<ProxyConnection> sessions = new ArrayList<>();
    private SocketFactory socketFactory;
    private String proxyAuthorization;
    private ServerSocket serverSocket;
    private long acceptTimeout = TimeUnit.SECONDS.toMillis(60);
    /**
     * Null leaves ProxyConnection's defaults of 5 s connect and 120 s socket timeout; the same
     * goes for socketTimeout below.
     */
    private Long connectTimeout;
    private Long socketTimeout;
    private Thread serverThread;

    /**
     * accept() wakes every acceptTimeout ms with SocketTimeoutException, so the loop can see an
     * interrupt and run the sweep in finally. The sweep stops and removes sessions whose client
     * socket is closed. Any other IOException, such as the one caused by stop() closing the server
     * socket, ends the loop.
     */
    private final Runnable acceptLoop = new Runnable() {
        @Override
        public void run() {
            LOG.trace("Server run +");
            while (!Thread.interrupted()) {
                try {
                    Socket socket = serverSocket.accept();
                    LOG.debug("Local {} accepted", socket);
                    ProxyConnection connection = new ProxyConnection(socket);
                    if (socketFactory != null) connection.setSocketFactory(socketFactory);
                    // Passed even when null, so each connection copies the current requirement,
                    // including none.
                    connection.setProxyAuthorization(proxyAuthorization);
                    if (connectTimeout != null) connection.setConnectTimeout(connectTimeout);
                    if (socketTimeout != null) connection.setSocketTimeout(socketTimeout);
                    connection.start();
                    LOG.debug("Session {} created", Integer.toHexString(connection.hashCode()));
                    sessions.add(connection);
                } catch (SocketTimeoutException ignore) {
                } catch (IOException e) {
                    LOG.warn("Server accept failed - {}", e.getMessage());
                    break;
                } finally {
                    LOG.debug("Session count:{}", sessions.size());
                    for (Iterator<ProxyConnection> iterator = sessions.iterator(); iterator.hasNext(); ) {
                        ProxyConnection session = iterator.next();
                        if (!session.isOpen()) {
                            LOG.debug("Session {} recycle", Integer.toHexString(session.hashCode()));
                            session.stop();
                            iterator.remove();
                        }
                    }
                }
            }
            LOG.trace("Server run -");
        }
    };

    public HttpProxyServer() {
        super();
        LOG.trace("{}", Integer.toHexString(hashCode()));
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LOG.trace("{}", Integer.toHexString(hashCode()));
    }

    public Proxy getProxy() {
        Proxy proxy = null;
        // Null until a bind succeeds, and again once stop() has closed the socket.
        if (serverSocket != null) {
            proxy = new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress());
        }
        return proxy;
    }

    public int getLocalPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /**
     * Applied to the server socket only inside start, so it must be set before start.
     */
    public HttpProxyServer setAcceptTimeout(long timeout) {
        this.acceptTimeout = timeout;
        return this;
    }

    public HttpProxyServer setConnectTimeout(long timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public HttpProxyServer setSocketTimeout(long timeout) {
        this.socketTimeout = timeout;
        return this;
    }

    public HttpProxyServer setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
        return this;
    }

    /**
     * The Proxy-Authorization value (e.g. "Basic dXNlcjpwYXNz") every client must send, or null
     * for none; a client without it gets 407.
     */
    public HttpProxyServer setProxyAuthorization(String proxyAuthorization) {
        this.proxyAuthorization = proxyAuthorization;
        return this;
    }

    public HttpProxyServer startLoopback() {
        // Port 0 takes any free port; read it back with getLocalPort or getProxy.
        return start("127.0.0.1", 0);
    }

    /**
     * A second call while running only logs. If bind fails, the socket is closed and cleared, so
     * the server stays unstarted and getLocalPort returns -1.
     */
    public HttpProxyServer start(String address, int port) {
        LOG.trace("+ {} addr:{} port:{}", Integer.toHexString(hashCode()), address, port);
        if (serverSocket != null) {
            LOG.warn("Server started");
            return this;
        }
        InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
        try {
            serverSocket = new ServerSocket();
            // Must be set before bind to take effect, letting a restart rebind a port still in
            // TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.setSoTimeout((int) acceptTimeout);
            serverSocket.bind(inetSocketAddress);
            LOG.debug("Server {} binded", inetSocketAddress);
            serverThread = new Thread(acceptLoop, "Server");
            serverThread.start();
        } catch (IOException e) {
            LOG.warn("Server {} start failed - {}", inetSocketAddress, e.getMessage());
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignore) {
                }
                serverSocket = null;
            }
        }
        LOG.trace("-");
        return this;
    }

    /**
     * Closes the server socket so the blocked accept fails and the loop exits, joins that thread,
     * then stops and drops every remaining session.
     */
    public HttpProxyServer stop() {
        LOG.trace("+ {}", Integer.toHexString(hashCode()));
        if (serverSocket == null) {
            LOG.warn("Server not started");
            return this;
        }
        try {
            if (!serverSocket.isClosed()) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            LOG.warn("Server stop failed - {}", e.getMessage());
        }

        try {
            if (serverThread != null) {
                LOG.trace("Server thread join");
                serverThread.interrupt();
                serverThread.join();
                serverThread = null;
                LOG.trace("Server thread join succeed");
            }
        } catch (InterruptedException e) {
            LOG.warn("Server thread join failed - {}", e.getMessage());
        }

        for (ProxyConnection session : sessions) {
            session.stop();
        }
        sessions.clear();
        LOG.trace("-");
        return this;
    }

}
