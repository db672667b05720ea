package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Base64;

import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.ZebraAddonService;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * What StreamerGlobal's helpers do for the engine on the logged-in service: the loopback proxy
 * the engine goes through to an enforced relay, and the peer's commands on a session.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
    }

    /**
     * The server names an enforced relay: the service starts the loopback proxy and gives the
     * engine its address and credentials; with them the proxy tunnels to the relay, without them
     * it refuses; logging out closes it.
     */
    @Test
    public void enforcedRelayStartsTheLoopbackProxyTheEngineGoesThrough() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket peer = relay.accept()) {
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                    peer.getOutputStream().write(("relay got " + line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            });
            echo.start();
            base.cloud.fulong().srs().setRelay("relay.example", 443, "key-srs", "key-src",
                    "https://127.0.0.1:" + relay.getLocalPort());
            engine.expireRelayKey(0, 0);
            base.await(() -> engine.getProxy() != null);
            String[] proxy = engine.getProxy();
            assertEquals("127.0.0.1", proxy[0]);
            String target = "127.0.0.1:" + relay.getLocalPort();

            try (Socket socket = new Socket(proxy[0], Integer.parseInt(proxy[1]))) {
                assertEquals("HTTP/1.1 407 Proxy Authentication Required", connect(socket, target, null).readLine());
            }
            try (Socket socket = new Socket(proxy[0], Integer.parseInt(proxy[1]))) {
                BufferedReader in = connect(socket, target, proxy[2] + ":" + proxy[3]);
                assertEquals("HTTP/1.1 200 Connection established", in.readLine());
                assertEquals("", in.readLine());
                socket.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("relay got hello", in.readLine());
            }
            echo.join(5000);

            base.broadcast(new Intent(StreamerService.ACTION_LOGOUT));
            assertThrows(ConnectException.class, () -> new Socket(proxy[0], Integer.parseInt(proxy[1])).close());
        }
    }

    /** Asks the proxy for a tunnel to the target, with Basic credentials when given. */
    private static BufferedReader connect(Socket socket, String target, String credentials) throws IOException {
        PrintWriter out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.ISO_8859_1);
        out.print("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
        if (credentials != null) {
            out.print("Proxy-Authorization: Basic " + Base64.encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n");
        }
        out.print("\r\n");
        out.flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    }

    /**
     * The peer's "reboot" command on a session goes back to the engine, the peer is told the
     * device restarts (session request 5), and the device add-on reboots it three seconds later.
     */
    @Test
    public void peersRebootCommandRebootsThroughTheAddon() throws Exception {
        ShadowBuild.setBrand("Zebra");
        KnoxAddonTest.signApp(app);
        ZebraAddonService addon = new ZebraAddonService(app);
        addon.capabilities.add("com.galsario.cap.reboot");
        AddonPackages.install(app, ZebraAddonService.PACKAGE, ZebraAddonService.ACTION, addon);
        ShadowStreamerGlobal engine = base.logIn();
        addon.setState(1);
        long id = engine.createSession(StreamerServiceTest.peer(SessionInfo.SessionType.CHAT));
        engine.startSession(id, 0, 0);
        base.settle();

        engine.sendCommand(id, "shutdown");
        engine.sendCommand(id, "reboot");
        assertEquals(List.of("{\"command\":\"reboot\"}"), engine.getSentCommands());
        assertEquals(List.of(5), engine.getSessionRequests());
        PowerManager power = app.getSystemService(PowerManager.class);
        assertEquals(0, shadowOf(power).getTimesRebooted());
        shadowOf(base.worker()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shadowOf(power).getTimesRebooted());
    }
}
