/*
 * Tests Helios end to end over loopback. Each test starts Helios with a Recorder or the
 * EchoServer, connects plain blocking sockets, and waits up to five seconds on the Recorder's
 * queues, which the callbacks fill. Because Helios keeps its adapter, multiplexer and reactor in
 * static fields, each test calls start again to replace them. After each test, stop halts the
 * reactor and closes the listening channel.
 */
package helios.net;

import helios.Helios;
import helios.example.EchoServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class HeliosTest {

    /** Records the callbacks; onWrite switches back to OP_READ, onRead re-arms nothing. */
    static class Recorder implements HeliosAdapter {
        /**
         * The blocking queues let the test thread wait for a callback instead of sleeping for a
         * fixed time.
         */
        final BlockingQueue<HeliosSession> accepted = new LinkedBlockingQueue<>();
        final BlockingQueue<HeliosSession> reads = new LinkedBlockingQueue<>();
        final BlockingQueue<HeliosSession> terminated = new LinkedBlockingQueue<>();
        /**
         * The field is volatile so the test thread sees the value written inside the onTerminate
         * callback.
         */
        volatile boolean openAtTerminate;

        public HeliosSession makeSession(SocketChannel channel) {
            return new HeliosSession(channel) {
            };
        }

        public void onAccept(HeliosSession session) {
            accepted.add(session);
        }

        public void onRead(HeliosSession session) {
            reads.add(session);
        }

        public void onWrite(HeliosSession session) {
            // Returning to OP_READ after a write lets a client-side session receive the peer's
            // answer.
            Helios.getMultiplexer().switchOp(session.getSocketChannel(), SelectionKey.OP_READ);
        }

        public void onTerminate(HeliosSession session) {
            // The open state is captured during the callback, because the channel is closed only
            // later.
            openAtTerminate = session.getSocketChannel().isOpen();
            terminated.add(session);
        }
    }

    private ServerSocketChannel server;

    /** Starts Helios with the adapter and a server channel on 127.0.0.1, port 0, registered for OP_ACCEPT. */
    private InetSocketAddress listen(HeliosAdapter adapter) throws IOException {
        Helios.start(adapter);
        server = ServerSocketChannel.open();
        // Port 0 lets the system choose a free port, and the real address is returned for the
        // clients.
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        server.configureBlocking(false);
        Helios.getMultiplexer().register(server, SelectionKey.OP_ACCEPT);
        return (InetSocketAddress) server.getLocalAddress();
    }

    private static Socket connect(InetSocketAddress address) throws IOException {
        Socket socket = new Socket(address.getAddress(), address.getPort());
        // A read that gets no data fails with a timeout after five seconds instead of hanging the
        // test.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, which becomes an assertion failure.
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(item, "timed out");
        return item;
    }

    @AfterEach
    void stop() throws IOException {
        Helios.getReactor().stop();
        if (server != null) {
            server.close();
        }
    }

    @Test
    void acceptsEachClientIntoAMappedSession() throws Exception {
        AtomicBoolean reject = new AtomicBoolean(true);
        Recorder recorder = new Recorder() {
            @Override
            public void onAccept(HeliosSession session) {
                // The first client is closed before its channel is registered, which fails the accept.
                if (reject.getAndSet(false)) {
                    session.terminate();
                    return;
                }
                super.onAccept(session);
            }
        };
        InetSocketAddress address = listen(recorder);
        try (Socket rejected = connect(address)) {
            // A return of -1 means end of stream: the server closed the rejected connection.
            assertEquals(-1, rejected.getInputStream().read());
        }
        try (Socket first = connect(address); Socket second = connect(address)) {
            for (Socket client : new Socket[] {first, second}) {
                HeliosSession session = await(recorder.accepted);
                // The server side's remote address equals the client's local address, which ties
                // each session to its client. This relies on sessions being accepted in connect
                // order.
                assertEquals(client.getLocalSocketAddress(), session.getSocketChannel().getRemoteAddress());
                // The reactor must map the channel to the same session object that was passed to
                // onAccept.
                assertSame(session, Helios.getReactor().sessionFor(session.getSocketChannel()));
            }
        }
    }

    @Test
    void echoServerSendsBackMoreThanABuffer() throws Exception {
        InetSocketAddress address = listen(new EchoServer());
        byte[] message = new byte[10000];
        // A fixed seed makes the payload the same on every run.
        new Random(1).nextBytes(message);
        try (Socket client = connect(address)) {
            client.getOutputStream().write(message);
            // readNBytes blocks until all 10000 bytes are back, so the echo has to complete
            // several read and write rounds.
            assertArrayEquals(message, client.getInputStream().readNBytes(message.length));
        }
    }

    @Test
    void closedClientTerminatesItsSessionOnce() throws Exception {
        Recorder recorder = new Recorder();
        InetSocketAddress address = listen(recorder);
        // The client connects and closes at once, so the server reads end of stream right after
        // the accept.
        connect(address).close();
        HeliosSession session = await(recorder.accepted);
        assertSame(session, await(recorder.terminated));
        assertTrue(recorder.openAtTerminate);
        assertNull(Helios.getReactor().sessionFor(session.getSocketChannel()));
        // The channel is closed after onTerminate returns, so the test polls for up to five
        // seconds in 10 ms steps.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (session.getSocketChannel().isOpen() && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(session.getSocketChannel().isOpen());
        // A second onTerminate within 200 ms would mean the session was terminated twice.
        assertNull(recorder.terminated.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void clientSessionWritesThenReadsTheAnswer() throws Exception {
        Recorder recorder = new Recorder();
        Helios.start(recorder);
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SocketChannel channel = SocketChannel.open(peer.getLocalSocketAddress())) {
            channel.configureBlocking(false);
            HeliosSession session = recorder.makeSession(channel);
            // After the flip the out buffer holds "ping" with position 0 and limit 4, ready to be
            // written.
            session.getOutBuffer().put("ping".getBytes()).flip();
            // The session is mapped before its channel is registered, so it already exists when
            // the first write event is handled.
            Helios.getReactor().register(session);
            Helios.getMultiplexer().register(channel, SelectionKey.OP_WRITE);

            try (Socket accepted = peer.accept()) {
                accepted.setSoTimeout(5000);
                assertEquals("ping", new String(accepted.getInputStream().readNBytes(4)));
                accepted.getOutputStream().write("pong".getBytes());
                // Recorder.onWrite re-armed OP_READ after "ping" was sent, so "pong" gets read and
                // reported.
                assertSame(session, await(recorder.reads));
                ByteBuffer in = session.getInBuffer();
                // The Recorder never flips the in buffer, so its position equals the number of
                // bytes read: 4 for "pong".
                assertEquals("pong", new String(in.array(), 0, in.position()));
            }
        }
    }

    @Test
    void stoppedReactorDeliversNoReads() throws Exception {
        Recorder recorder = new Recorder();
        InetSocketAddress address = listen(recorder);
        try (Socket client = connect(address)) {
            await(recorder.accepted);
            Helios.getReactor().stop();
            client.getOutputStream().write(1);
            assertNull(recorder.reads.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void unregisteredChannelsAndCancelledKeysAreIgnored() throws Exception {
        Recorder recorder = new Recorder();
        Helios.start(recorder);
        try (SocketChannel never = SocketChannel.open()) {
            // switchOp on a channel that was never registered must return without throwing.
            Helios.getMultiplexer().switchOp(never, SelectionKey.OP_READ);
        }

        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel client = SocketChannel.open(listener.getLocalAddress());
             SocketChannel channel = listener.accept();
             Selector selector = Selector.open()) {
            channel.configureBlocking(false);
            Helios.getReactor().register(recorder.makeSession(channel));
            // A private selector provides a real key with a pending read, independent of the
            // Helios multiplexer.
            SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
            client.write(ByteBuffer.wrap(new byte[] {1}));
            assertEquals(1, selector.select(5000));

            HeliosEventHandler handler = new HeliosEventHandler(key);
            // Cancelling the key before run checks that the handler delivers neither a read nor a
            // termination for a cancelled key.
            key.cancel();
            handler.run();
            assertTrue(recorder.reads.isEmpty());
            assertTrue(recorder.terminated.isEmpty());
        }
    }

    @Test
    void fullInBufferKeepsTheSession() throws Exception {
        AtomicInteger fullReads = new AtomicInteger();
        Recorder recorder = new Recorder() {
            @Override
            public void onRead(HeliosSession session) {
                // The second read into a full buffer reads nothing; the session must survive it.
                if (!session.getInBuffer().hasRemaining() && fullReads.incrementAndGet() == 2) {
                    reads.add(session);
                    return;
                }
                // The Recorder never drains the in buffer, so re-arming OP_READ keeps reading
                // until the buffer has no space left.
                Helios.getMultiplexer().switchOp(session.getSocketChannel(), SelectionKey.OP_READ);
            }
        };
        InetSocketAddress address = listen(recorder);
        try (Socket client = connect(address)) {
            client.getOutputStream().write(new byte[5000]);
            HeliosSession session = await(recorder.reads);
            // Reading into a full buffer must leave the session mapped, its channel open, and no
            // termination reported.
            assertSame(session, Helios.getReactor().sessionFor(session.getSocketChannel()));
            assertTrue(session.getSocketChannel().isOpen());
            assertTrue(recorder.terminated.isEmpty());
        }
    }
}
