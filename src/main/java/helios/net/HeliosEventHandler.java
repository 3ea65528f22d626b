package helios.net;

import helios.Helios;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A basic event handler for HeliosReactor selection
 * events. Dispatches a single ready selection key to
 * the matching read, write or accept handler.
 *
 */
public class HeliosEventHandler implements Runnable {

    private final SelectionKey event;

    /**
     * Clearing interest ops stops the selector from reporting this key again while a pool thread
     * handles it. The reactor builds the handler before its next poll, so the same ready key is
     * not dispatched twice. Handlers must re-arm the ops they need.
     */
    public HeliosEventHandler(SelectionKey event) {
        // Set our interest ops to none while handling this event.
        event.interestOps(0);

        this.event = event;
    }

    public void run() {
        // A key is invalid once cancelled or its channel closed. Such events are dropped.
        if (event == null || !event.isValid()) {
            return;
        }

        // only a single ready op is dispatched; combined ready sets are ignored
        switch (event.readyOps()) {
            case SelectionKey.OP_READ:
                handleRead(event);
                break;
            case SelectionKey.OP_WRITE:
                handleWrite(event);
                break;
            // A value like READ|WRITE matches no case and is ignored.
            case SelectionKey.OP_ACCEPT:
                handleAccept(event);
                break;
        }
    }

    private void handleAccept(SelectionKey event) {
        ServerSocketChannel ssc = (ServerSocketChannel) event.channel();
        if (ssc == null) {
            return;
        }

        SocketChannel channel = null;
        try {
            // A non-blocking accept returns null when no connection is pending.
            channel = ssc.accept();
            if (channel == null) {
                // The server key is re-armed, or it would never report a connection again.
                Helios.getMultiplexer().switchOp(ssc, SelectionKey.OP_ACCEPT);
                return;
            }

            // A channel must be non-blocking before it can be registered with a selector.
            channel.configureBlocking(false);
            HeliosSession session = Helios.getAdapter().makeSession(channel);
            // The session is mapped before the channel is registered for reads, so sessionFor
            // finds it on the first read event.
            Helios.getReactor().register(session);
            Helios.getAdapter().onAccept(session);

            // the new channel is registered for OP_READ only, and the
            // server channel is switched back to OP_ACCEPT.
            Helios.getMultiplexer().register(channel, SelectionKey.OP_READ);
            Helios.getMultiplexer().switchOp(ssc, SelectionKey.OP_ACCEPT);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Only the failed client is closed; the server key is re-armed for further accepts.
            if (channel != null) {
                try {
                    channel.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }
            Helios.getMultiplexer().switchOp(ssc, SelectionKey.OP_ACCEPT);
        }
    }

    private void handleRead(SelectionKey event) {
        SocketChannel channel = (SocketChannel) event.channel();
        if (channel == null) {
            return;
        }

        HeliosSession session = Helios.getReactor().sessionFor(channel);
        if (session == null) {
            return;
        }

        try {
            // lock on the session's read buffer only during the
            // actual read op and the adapter callback.
            synchronized (session.getInBuffer()) {
                // Bytes are appended at the buffer's current position. A return of -1 means the
                // peer closed the stream, and it takes the same cleanup path as an I/O failure.
                if (channel.read(session.getInBuffer()) == -1) {
                    throw new IOException();
                }
                Helios.getAdapter().onRead(session);
            }
        }
        catch (IOException ex) {
            event.cancel();
            session.terminate();
        }
    }

    private void handleWrite(SelectionKey event) {
        SocketChannel channel = (SocketChannel) event.channel();
        if (channel == null) {
            return;
        }

        HeliosSession session = Helios.getReactor().sessionFor(channel);
        if (session == null) {
            return;
        }

        try {
            synchronized (session.getOutBuffer()) {
                // Writes at most the bytes between position and limit, possibly fewer.
                channel.write(session.getOutBuffer());
                Helios.getAdapter().onWrite(session);
            }
        }
        catch (IOException ex) {
            event.cancel();
            session.terminate();
        }
    }
}
