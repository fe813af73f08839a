package bravimex.hub.model;

/**
 * The DistributionState is the current roll out status of a particular Catalog.
 */
public enum DistributionState {

    DISABLED("disabled"),

    TEST("test"),

    PRODUCTION("production");

    private String _name;

    /**
     * _name is the lower-case external value that toString returns and fromString matches.
     */
    DistributionState(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Utility method to turn a string state into the corresponding
     * distribution state. A null safe operation.
     * 
     * @param str The string to convert to a state.
     * @return The State.
     * @throws IllegalArgumentException if the string matches no state.
     */
    public static DistributionState fromString(String str) {
        // Matching ignores case, so "Test" gives TEST. Null or an unknown value throws; this never
        // returns null.
        if (str != null) {
            for (DistributionState state : values()) {
                if (str.equalsIgnoreCase(state.toString())) {
                    return state;
                }
            }
        }
        throw new IllegalArgumentException("Unknown state");
    }
}
