/*
 * Turns exceptions thrown while handling controller requests into JSON ApiResponse bodies with a
 * matching HTTP status. Unsupported routes and content types give 400, failed authentication or
 * missing permissions give 403, a missing artifact variant gives 404, and anything else gives 500.
 */
package net.elrotro.cibot.controller;

import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.security.InsufficientPermissionsException;
import net.elrotro.cibot.service.ArtifactVariantMissingException;
import net.elrotro.cibot.util.AuthFailure;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
public class ErrorController {

    private static final Logger LOGGER = LogManager.getLogger();

    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ApiResponse> noHandlerFound(NoHandlerFoundException ex) {
        return ApiResponse.badRequest(ex.getHttpMethod() + " not supported for " + ex.getRequestURL());
    }

    @ExceptionHandler
    public ResponseEntity<ApiResponse> mediaTypeNotSupported(HttpMediaTypeNotSupportedException ex) {
        return ApiResponse.badRequest("Content-Type " + ex.getContentType() + " not supported.");
    }

    @ExceptionHandler
    public ResponseEntity<ApiResponse> authFailure(AuthFailure ex) {
        return ApiResponse.forbidden("Failed to validate authentication. " + ex.getMessage());
    }

    @ExceptionHandler
    public ResponseEntity<ApiResponse> insufficientPermissions(InsufficientPermissionsException ex) {
        // Reports the enum constant name of the permission the check required.
        return ApiResponse.forbidden("Missing permission " + ex.required.name() + ".");
    }

    @ExceptionHandler
    public ResponseEntity<ApiResponse> variantMissing(ArtifactVariantMissingException ex) {
        return ApiResponse.notFound("Variant '" + ex.commit + "' of Artifact '" + ex.notation + "' does not exist.");
    }

    /**
     * Spring picks the handler whose declared exception type is closest to the thrown one, so this
     * Throwable handler runs only when none of the more specific handlers above matches.
     */
    @ExceptionHandler
    public ResponseEntity<ApiResponse> fallbackHandler(Throwable ex) {
        // Only this path logs the stack trace; the client receives just the exception message.
        LOGGER.error("Error handling request: ", ex);
        return ApiResponse.internalError("Internal error: " + ex.getMessage());
    }
}
