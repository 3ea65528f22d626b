/*
 * Turns ready selection keys from the shared multiplexer into handler jobs on a cached thread
 * pool, and keeps the channel-to-session map that handlers look up. start submits the loop to that
 * same pool, and stop clears the flag and shuts the pool down.
 */
package helios.net;

import helios.Helios;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class HeliosReactor implements Runnable {

    private ThreadPoolExecutor threadPool;
    private Map<SocketChannel, HeliosSession> sessionMap;

    private boolean isRunning = false;

    private HeliosReactor() throws IOException {
        threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        sessionMap = new HashMap<SocketChannel, HeliosSession>();
    }

    public static HeliosReactor open() throws IOException {
        return new HeliosReactor();
    }

    public void run() {
        try {
            // The Reactor is effectively submitting event handling
            // jobs to the ThreadPoolExecutor.
            while (isRunning) {
                Iterator<SelectionKey> iter = Helios.getMultiplexer().poll();

                while (iter.hasNext()) {
                    // The handler's constructor sets the key's interest ops to 0, so the key isn't
                    // reported again while its job waits.
                    threadPool.submit(new HeliosEventHandler(iter.next()));
                    // Without removal the key stays in the selected set and a later poll would
                    // dispatch it again.
                    iter.remove();
                }
            }
        }
        catch (IOException ex) {
            // An IOException from poll ends the loop, but the pool keeps running until stop.
            ex.printStackTrace();
            System.err.println("HeliosReactor shutting down");
        }
    }

    public HeliosSession sessionFor(SocketChannel channel) {
        // Handler threads and the accept path reach the map concurrently, so every access locks
        // it.
        synchronized (sessionMap) {
            return sessionMap.get(channel);
        }
    }

    public void register(HeliosSession session) {
        synchronized (sessionMap) {
            sessionMap.put(session.getSocketChannel(), session);
        }
    }

    public void unregister(HeliosSession session) {
        synchronized (sessionMap) {
            sessionMap.remove(session.getSocketChannel());
        }
    }

    public void start() {
        // The flag must be set before submitting, or the loop would exit at once.
        isRunning = true;
        threadPool.submit(this);
    }

    public void stop() {
        isRunning = false;
        threadPool.shutdownNow();
    }
}
