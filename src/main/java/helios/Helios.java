package helios;

import helios.net.HeliosAdapter;
import helios.net.HeliosMultiplexer;
import helios.net.HeliosReactor;

import java.io.IOException;

/**
 * Holds the process's one adapter, multiplexer
 * and reactor, which the helios.net classes
 * reach through the static getters.
 *
 */
public class Helios {

    private static HeliosAdapter adapter;
    private static HeliosMultiplexer multiplexer;
    private static HeliosReactor reactor;

    /**
     * Keeps the adapter, opens the multiplexer and the reactor, then starts the reactor.
     * The reactor is stopped with {@code Helios.getReactor().stop()}.
     */
    public static void start(HeliosAdapter adapter) throws IOException {
        Helios.adapter = adapter;
        multiplexer = HeliosMultiplexer.open();
        reactor = HeliosReactor.open();
        reactor.start();
    }

    public static HeliosAdapter getAdapter() {
        return adapter;
    }

    public static HeliosReactor getReactor() {
        return reactor;
    }

    public static HeliosMultiplexer getMultiplexer() {
        return multiplexer;
    }
}
