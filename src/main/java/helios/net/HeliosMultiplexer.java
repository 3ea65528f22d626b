package helios.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * Wrapper around a {@link Selector Selector}
 * with which channels are registered for %OP_WRITE,
 * %OP_ACCEPT, and %OP_READ.
 *
 */

public class HeliosMultiplexer {

    private Selector selector;

    private HeliosMultiplexer() throws IOException {
        selector = Selector.open();
    }

    public static HeliosMultiplexer open() throws IOException {
        return new HeliosMultiplexer();
    }

    /**
     * This blocks until at least one channel is selected
     * or the selector is woken up.
     */
    public Iterator<SelectionKey> poll() throws IOException {
        // waits for any register/switchOp in progress to release the lock
        synchronized (this) {
        }
        // channel.register blocks while select runs on the same selector. register() wakes the
        // selector first and holds the lock, so select is not re-entered until registration is
        // done.
        selector.select();
        return selector.selectedKeys().iterator();
    }

    public void register(SelectableChannel channel, int ops)
            throws ClosedChannelException
    {
        synchronized (this) {
            selector.wakeup();
            channel.register(selector, ops);
        }
    }

    /**
     * New interest ops apply from the next select, so the selector is woken to pick them up.
     */
    public void switchOp(SelectableChannel channel, int ops) {
        synchronized (this) {
            selector.wakeup();
            SelectionKey key = channel.keyFor(selector);
            // There is no key if the channel was never registered with this selector. The call is
            // a no-op then.
            if (key == null || !key.isValid()) {
                return;
            }
            key.interestOps(ops);
        }
    }
}
