/*
 * Defines five test case states, each carrying a short display name, plus a count of the states.
 */
package net.elrotro.cibot.util;

public enum TestCaseState {
    BROKEN("Broken"),
    SOURCE("Source"),
    COMPILE("Compile"),
    SEMANTIC_EQUIVALENCE("SemanticEq"),
    BYTECODE_ROUND_TRIP("RoundTrip");
    /**
     * Derived from values(), so it follows any constant that is added or removed.
     */
    public static final int NUM_STATES = TestCaseState.values().length;
    public final String humanName;

    TestCaseState(String humanName) {
        this.humanName = humanName;
    }
}
