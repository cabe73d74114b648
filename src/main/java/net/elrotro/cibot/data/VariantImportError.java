package net.elrotro.cibot.data;

import java.util.List;

/**
 * An error body listing each individual import problem alongside the fixed summary message.
 */
public class VariantImportError extends ApiResponse {

    // Written to the response without a getter, because the JSON goes through Gson, which reads
    // fields (see application.properties).
    private final List<String> errors;

    public VariantImportError(List<String> errors) {
        super("error", "Errors occured whilst importing variant.");
        this.errors = errors;
    }

}
