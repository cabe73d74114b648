package net.elrotro.cibot.util;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The test-case states uploaded beside a build's output, keyed by case name.
 */
public class TestCaseDef {

    /**
     * Empty by default, so stats with no cases give an empty map rather than null.
     */
    public Map<String, Case> cases = Map.of();

    public static class Case {

        // The reason a case is broken; a broken case is stored as BROKEN whatever its target.
        @Nullable
        public String broken;

        public TestCaseState target;
    }
}
