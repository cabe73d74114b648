package net.elrotro.cibot.data;

import java.util.List;

/**
 * An error body listing each individual import problem alongside the fixed summary message.
 */
public class VariantImportError extends ApiResponse {

    private final List<String> errors;

    public VariantImportError(List<String> errors) {
        super("error", "Errors occured whilst importing variant.");
        this.errors = errors;
    }

}
