/*
 * Echoes each client's bytes back over Helios. onRead moves what was read from the session's in
 * buffer into its out buffer and switches the channel to OP_WRITE. onWrite keeps OP_WRITE while
 * the out buffer still holds bytes, and once it is drained it clears the buffer and returns to
 * OP_READ. This alternation keeps the out buffer empty whenever a read arrives. main starts Helios
 * with this adapter, then registers a non-blocking listening channel for OP_ACCEPT.
 */
package helios.example;

import helios.Helios;
import helios.net.HeliosAdapter;
import helios.net.HeliosSession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * An echo server on Helios: every session sends back
 * the bytes it reads.
 *
 */
public class EchoServer implements HeliosAdapter {

    public HeliosSession makeSession(SocketChannel channel) {
        return new HeliosSession(channel) {
        };
    }

    public void onAccept(HeliosSession session) {
        System.out.println("accepted " + session.getSocketChannel().socket().getRemoteSocketAddress());
    }

    public void onRead(HeliosSession session) {
        ByteBuffer in = session.getInBuffer();
        ByteBuffer out = session.getOutBuffer();
        // The out buffer is empty while the channel is on OP_READ, so all of the in buffer fits.
        synchronized (out) {
            // Flipping the in buffer exposes the bytes read; compact then returns it to write mode
            // for the next read. Flipping the out buffer sets its limit so the writer sends
            // exactly those bytes. For 5 bytes read, in goes from position 5 to limit 5, and out
            // ends with position 0 and limit 5.
            in.flip();
            out.put(in);
            in.compact();
            out.flip();
        }
        Helios.getMultiplexer().switchOp(session.getSocketChannel(), SelectionKey.OP_WRITE);
    }

    public void onWrite(HeliosSession session) {
        ByteBuffer out = session.getOutBuffer();
        if (out.hasRemaining()) {
            Helios.getMultiplexer().switchOp(session.getSocketChannel(), SelectionKey.OP_WRITE);
            return;
        }
        // Clearing resets the out buffer to empty write mode, so the next onRead can put the whole
        // in buffer into it.
        out.clear();
        Helios.getMultiplexer().switchOp(session.getSocketChannel(), SelectionKey.OP_READ);
    }

    public void onTerminate(HeliosSession session) {
        System.out.println("closed " + session.getSocketChannel().socket().getRemoteSocketAddress());
    }

    public static void main(String[] args) throws IOException {
        // Without an argument the port is 7000. A non-numeric argument makes parseInt throw before
        // anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        // The multiplexer is created by start, so start must run before the register call below.
        Helios.start(new EchoServer());

        ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.bind(new InetSocketAddress("localhost", port));
        ssc.configureBlocking(false);
        Helios.getMultiplexer().register(ssc, SelectionKey.OP_ACCEPT);
        System.out.println("EchoServer listening on " + ssc.getLocalAddress());
    }
}
