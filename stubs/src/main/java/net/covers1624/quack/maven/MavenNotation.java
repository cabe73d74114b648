/*
 * Stand-in for the Quack library's MavenNotation, which is not fetched here: only the members this
 * project calls.
 */
package net.covers1624.quack.maven;

public final class MavenNotation {

    public final String group;
    public final String module;
    public final String version;

    private MavenNotation(String group, String module, String version) {
        this.group = group;
        this.module = module;
        this.version = version;
    }

    /**
     * Parses "group:module:version"; anything after the version is ignored.
     */
    public static MavenNotation parse(String notation) {
        String[] segs = notation.split(":");
        if (segs.length < 3) {
            throw new IllegalArgumentException("Expected group:module:version, got: " + notation);
        }
        return new MavenNotation(segs[0], segs[1], segs[2]);
    }

    @Override
    public String toString() {
        return group + ":" + module + ":" + version;
    }
}
