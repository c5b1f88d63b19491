/*
 * Integration tests that start one ExampleServer on a free local port for the whole class and
 * connect JDK HttpClient WebSockets to it. Each client's frames are queued as text events in
 * arrival order. The server side is inspected through the test's own ExampleServer instance rather
 * than one Tomcat creates, so the tests rely on getSessions showing sessions registered by other
 * instances. Clients are never closed, so sessions pile up across tests and each test singles out
 * its own by snapshotting the map before connecting.
 */
package io.github.tordavia.websocket.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExampleServerTest {

    private static Tomcat tomcat;
    private static URI uri;
    /**
     * Used only to read the session map and to call sendPing and close.
     */
    private final ExampleServer handle = new ExampleServer();

    /**
     * 一个客户端：JDK的websocket、服务端对应的会话、客户端按到达顺序收到的事件
     */
    record Client(WebSocket socket, Session session, BlockingQueue<String> events) {
        String next() throws InterruptedException {
            // Waits up to five seconds and returns null on timeout, so a missing event fails the
            // assertEquals instead of hanging the test.
            return events.poll(5, SECONDS);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets Tomcat pick a free port; getLocalPort then reads back the one actually
        // bound.
        tomcat = ExampleServer.start(0);
        uri = URI.create("ws://localhost:" + tomcat.getConnector().getLocalPort() + "/ws");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, then asserts so a condition
        // that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    Client connect() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Snapshot of sessions already open, used below to spot the one this connection adds.
        Set<Session> before = Set.copyOf(handle.getSessions().values());
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            // Every callback goes through add, so all event kinds land in one queue in order.
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                return add(ws, "text:" + data);
            }

            public CompletionStage<?> onPing(WebSocket ws, ByteBuffer data) {
                return add(ws, "ping:" + UTF_8.decode(data));
            }

            public CompletionStage<?> onPong(WebSocket ws, ByteBuffer data) {
                return add(ws, "pong:" + UTF_8.decode(data));
            }

            public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                return add(ws, "close:" + code + ":" + reason);
            }

            CompletionStage<?> add(WebSocket ws, String event) {
                events.add(event);
                // Requests the next message; without it the JDK WebSocket delivers nothing further
                // to this listener.
                ws.request(1);
                // Returning null tells the JDK the received data may be released at once.
                return null;
            }
        }).get(5, SECONDS);
        // The server may register the session after the client's handshake has completed, hence
        // the poll.
        await(() -> handle.getSessions().values().stream().anyMatch(s -> !before.contains(s)));
        // Takes the first new session, which is this client's as long as no other connect runs
        // concurrently.
        Session session = handle.getSessions().values().stream().filter(s -> !before.contains(s)).findFirst().orElseThrow();
        return new Client(socket, session, events);
    }

    @Test
    void connectRegistersSessionWithItsConfig() throws Exception {
        Session session = connect().session();
        assertTrue(handle.getSessions().containsValue(session));
        // Expected limits: 180000 ms idle timeout (three minutes), 64 KiB text buffer and 3 MiB
        // binary buffer.
        assertEquals(180000L, session.getMaxIdleTimeout());
        assertEquals(64 * 1024, session.getMaxTextMessageBufferSize());
        assertEquals(3 * 1024 * 1024, session.getMaxBinaryMessageBufferSize());
    }

    @Test
    void textIsPushedToEveryClient() throws Exception {
        Client a = connect();
        Client b = connect();
        a.socket().sendText("hello", true);
        // The sender gets its own message back as well as b.
        assertEquals("text:hello", a.next());
        assertEquals("text:hello", b.next());
    }

    @Test
    void pongIsAnsweredAndPingIsSent() throws Exception {
        Client client = connect();
        client.socket().sendPong(ByteBuffer.wrap("abc".getBytes(UTF_8)));
        // The server answers the client's pong with a pong carrying the same payload.
        assertEquals("pong:abc", client.next());
        handle.sendPing(client.session(), ByteBuffer.wrap("xyz".getBytes(UTF_8)));
        assertEquals("ping:xyz", client.next());
    }

    @Test
    void closesRemoveSessionAndCarryReason() throws Exception {
        Client client = connect();
        client.socket().sendClose(WebSocket.NORMAL_CLOSURE, "bye");
        // Removal follows the close handshake asynchronously, so it is polled rather than checked
        // once.
        await(() -> !handle.getSessions().containsValue(client.session()));

        Client closed = connect();
        handle.close(closed.session(), new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "kicked"));
        // 1008 is the numeric code of VIOLATED_POLICY, and the reason text reaches the client
        // unchanged.
        assertEquals("close:1008:kicked", closed.next());
    }

    @Test
    void clientInfoKeysTheSession() throws Exception {
        Session session = connect().session();
        // getClientInfo yields the key under which the session is stored in the map.
        assertSame(session, handle.getSessions().get(handle.getClientInfo(session)));
    }
}
