package helios.net;

import helios.Helios;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * An abstract representation of a Helios
 * connection, whether it is a client or server
 * session, or on a server, whether it is an accepted
 * connection from the ServerSocketChannel
 *
 */
public abstract class HeliosSession {

    private final SocketChannel socketChannel;

    private ByteBuffer inBuffer;
    private ByteBuffer outBuffer;

    /**
     * Constructs a new HeliosSession with 4096-byte
     * in and out buffers.
     * @param socketChannel the channel for this connection
     */
    public HeliosSession(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;

        // Fixed 4096-byte buffers that never grow. A read stops once the in buffer is full.
        inBuffer = ByteBuffer.allocate(4096);
        outBuffer = ByteBuffer.allocate(4096);
    }

    public void terminate() {
        // The session is unmapped first, so later events for this channel find no session. The
        // channel is still open during onTerminate.
        Helios.getReactor().unregister(this);
        Helios.getAdapter().onTerminate(this);

        try {
            socketChannel.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    public ByteBuffer getInBuffer() {
        return inBuffer;
    }

    public ByteBuffer getOutBuffer() {
        return outBuffer;
    }
}
