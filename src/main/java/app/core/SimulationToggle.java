/*
 * Named three-state simulation switch: TRUE is ON, FALSE is OFF and null is NO SIMULATION. Every
 * change is logged through a PrefixedLogger tagged with the name. valueOr and isOn call initialize
 * first, which fills a null state once from defaultState. Subclasses override defaultState to pick
 * that start value, several of them from NetworkIdentity's isRooted result. ValuedToggle keeps a
 * long value beside the state.
 */
package app.core;

public class SimulationToggle {
    private static boolean logEnabled = true;
    private final String name;
    private volatile Boolean state;
    private boolean initialized;
    private final PrefixedLogger logger;

    /**
     * The base default is the current state, so a plain toggle keeps its constructor value, or
     * null when none was given.
     */
    protected Boolean defaultState() {
        return state;
    }

    public SimulationToggle(String name) {
        this.name = name;
        logger = new PrefixedLogger("Simulation " + name + ":");
    }

    public SimulationToggle(String name, Boolean initialValue) {
        this.name = name;
        logger = new PrefixedLogger("Simulation " + name + ":");
        this.state = initialValue;
    }

    public boolean valueOr(boolean value) {
        initialize();
        return state != null ? state.booleanValue() : value;
    }

    public boolean isOn() {
        initialize();
        return isCurrentlyOn();
    }

    /**
     * Runs at most once, and only if state is still null at that moment. If toggle set a state
     * before the first read, initialization is skipped. A state cycled back to null after
     * initialization stays null.
     */
    public void initialize() {
        if (state == null && !initialized) {
            initialized = true;
            state = defaultState();
            logger.logWithFlag("initial " + describeState(), logEnabled);
        }
    }

    /**
     * Does not initialize, so a null state counts as off.
     */
    public boolean isCurrentlyOn() {
        return state == null ? false : state.booleanValue();
    }

    public Boolean toggle() {
        // Cycles null to TRUE to FALSE to null; starting from ON, two calls give OFF and then NO
        // SIMULATION.
        state = state == null ? Boolean.TRUE : state.booleanValue() ? Boolean.FALSE : null;
        logger.logWithFlag(describeState(), logEnabled);
        return state;
    }

    public Boolean invert() {
        // Swaps ON and OFF but leaves null as null.
        state = state == null ? null : Boolean.valueOf(!state.booleanValue());
        logger.logWithFlag(describeState(), logEnabled);
        return state;
    }

    private String describeState() {
        return state == null ? "NO SIMULATION" : state.booleanValue() ? "ON" : "OFF";
    }

    public String toString() {
        return name + " " + describeState();
    }

    public static class UnsetToggle extends SimulationToggle {
        public UnsetToggle(String name) {
            super(name);
        }
        /**
         * Stays null, so isOn reads false and valueOr returns the caller's fallback.
         */
        protected Boolean defaultState() {
            return null;
        }
    }

    public static class ForcedOffToggle extends SimulationToggle {
        public ForcedOffToggle(String name) {
            super(name);
        }
        protected Boolean defaultState() {
            return Boolean.FALSE;
        }
    }

    public static class StateFollowingToggle extends SimulationToggle {
        public StateFollowingToggle(String name) {
            super(name);
        }
        protected Boolean defaultState() {
            return hasSimulator();
        }
    }

    public static class ConditionalToggle extends SimulationToggle {
        public ConditionalToggle(String name) {
            super(name);
        }
        protected Boolean defaultState() {
            // Null while a simulator is present, otherwise forced OFF.
            return isSimulating() ? null : Boolean.FALSE;
        }
    }

    public static boolean isSimulating() {
        return hasSimulator();
    }
    public static boolean hasSimulator() {
        NetworkIdentity networkIdentity = NetworkIdentity.getInstance();
        return networkIdentity != null && networkIdentity.isRooted();
    }

    public static class ValuedToggle extends SimulationToggle {
        private long value;

        public long getValue() {
            return value;
        }
        public void setValue(long value) {
            this.value = value;
        }
        public ValuedToggle(String name, Boolean inititialValue, long initialValue) {
            super(name, inititialValue);
            this.value = initialValue;
        }

        public String toString() {
            return super.toString() + ";value=" + value;
        }
    }

    public static class GuardedToggle extends SimulationToggle {
        public GuardedToggle(String name) {
            super(name);
        }
        /**
         * Skips initialization while NetworkIdentity has no instance, so initialize can still run
         * later once one exists.
         */
        public void initialize() {
            if (NetworkIdentity.getInstance() != null) {
                super.initialize();
            }
        }
        protected Boolean defaultState() {
            return hasSimulator() ? null : Boolean.FALSE;
        }
    }

}
