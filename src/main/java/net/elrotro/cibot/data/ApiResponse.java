/*
 * Common JSON body for the endpoints: a status of "success" or "error" plus an optional message.
 * Static factories build each body and pair it with its HTTP status.
 */
package net.elrotro.cibot.data;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ApiResponse {

    @Nullable
    private String status;
    @Nullable
    private String message;

    /**
     * Leaves status null, and in that case getStatus throws a NullPointerException.
     */
    protected ApiResponse() {
    }

    public ApiResponse(String status) {
        this(status, null);
    }

    public ApiResponse(String status, @Nullable String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return Objects.requireNonNull(status);
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public static ResponseEntity<ApiResponse> ok() {
        return ok(null);
    }

    /**
     * Always returns 200 with status success; ok() passes a null message.
     */
    public static ResponseEntity<ApiResponse> ok(@Nullable String message) {
        return ResponseEntity.ok(new ApiResponse("success", message));
    }

    public static ResponseEntity<ApiResponse> badRequest(String message) {
        return error(HttpStatus.BAD_REQUEST, message);
    }

    public static ResponseEntity<ApiResponse> forbidden(String message) {
        return error(HttpStatus.FORBIDDEN, message);
    }

    public static ResponseEntity<ApiResponse> notFound(String message) {
        return error(HttpStatus.NOT_FOUND, message);
    }

    public static ResponseEntity<ApiResponse> internalError(String message) {
        return error(HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    /**
     * Every error factory goes through here, so each error body carries status "error" and the
     * given message under the chosen HTTP code.
     */
    private static ResponseEntity<ApiResponse> error(HttpStatus status, String message) {
        return ResponseEntity.status(status).body(new ApiResponse("error", message));
    }
}
