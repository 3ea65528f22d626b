package helios.net;

import java.nio.channels.SocketChannel;

/**
 * The callbacks of a Helios caller. The handlers clear a
 * key's interest ops before a callback, so onRead and onWrite
 * re-arm the ops they need with Helios.getMultiplexer().switchOp.
 *
 */
public interface HeliosAdapter {

    /** Makes the session for a newly accepted, non-blocking channel. */
    HeliosSession makeSession(SocketChannel channel);

    /** Called once the accepted session is mapped, before its channel is registered for OP_READ. */
    void onAccept(HeliosSession session);

    /** Called after bytes were read into the session's in buffer, which is locked meanwhile. */
    void onRead(HeliosSession session);

    /** Called after the session's out buffer was written to its channel, under the buffer's lock. */
    void onWrite(HeliosSession session);

    /** Called after the session is unmapped, while its channel is still open. */
    void onTerminate(HeliosSession session);
}
