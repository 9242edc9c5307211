/*
 * A fixed set of named server modes, built as constants of a class with a private constructor.
 * Each instance records itself in a shared registry and prints as its label.
 */
package com.connection.connect;

import java.util.ArrayList;
import java.util.List;

public class ServerMode {
    /**
     * Must stay declared before the constants. Static fields initialize in textual order and each
     * constructor adds to this list, so a later declaration would leave it null when the
     * constructor runs.
     */
    private static final List<ServerMode> registry = new ArrayList<>();
    public static final ServerMode PROD = new ServerMode("PROD");
    public static final ServerMode DEMO = new ServerMode("DEMO");
    public static final ServerMode FREE_QUOTES = new ServerMode("FREE_QUOTES");
    public static final ServerMode FREE_SCANNERS = new ServerMode("FREE_SCANNERS");
    public static final ServerMode FREE_ALERTS = new ServerMode("FREE_ALERTS");
    public static final ServerMode FREE_RESEARCH = new ServerMode("FREE_RESEARCH");
    public static final ServerMode FREE_PROB_LAB = new ServerMode("FREE_PROB_LAB");
    public static final ServerMode PROB_LAB = new ServerMode("PROB_LAB");
    private final String label;

    private ServerMode(String label) {
        this.label = label;
        registry.add(this);
    }

    @Override
    public String toString() {
        return this.label;
    }

    public static ServerMode normalizeMode(ServerMode mode) {
        // Only DEMO and PROD pass through; every other mode, including null, maps to FREE_QUOTES.
        return (mode == DEMO || mode == PROD) ? mode : FREE_QUOTES;
    }
}
