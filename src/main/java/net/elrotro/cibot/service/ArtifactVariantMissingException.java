/*
 * Unchecked exception carrying a notation and commit as public fields; its message stays null.
 */
package net.elrotro.cibot.service;

public class ArtifactVariantMissingException extends RuntimeException {

    public final String notation;
    public final String commit;

    public ArtifactVariantMissingException(String notation, String commit) {
        this.notation = notation;
        this.commit = commit;
    }
}
