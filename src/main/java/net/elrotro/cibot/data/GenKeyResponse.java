package net.elrotro.cibot.data;

/**
 * A success response that also carries a newly generated API key.
 */
public class GenKeyResponse extends ApiResponse {

    public final String apiKey;

    public GenKeyResponse(String apiKey) {
        super("success");
        this.apiKey = apiKey;
    }
}
