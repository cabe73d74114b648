/*
 * Exchanges a CI run's credentials for a temporary key. genKey validates the head commit, the run
 * id, the optional pull request id and the plain-text body key through AuthService, then returns
 * the new key's secret in a GenKeyResponse.
 */
package net.elrotro.cibot.controller.v2;

import java.io.IOException;

import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.data.GenKeyResponse;
import net.elrotro.cibot.service.AuthService;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping ("/api/v2/auth")
public class AuthControllerV2 {

    private final AuthService authService;

    public AuthControllerV2(AuthService authService) {
        this.authService = authService;
    }

    @PostMapping (value = "gen_key", consumes = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<ApiResponse> genKey(
            @RequestParam ("head_commit") String headCommit,
            @RequestParam ("run_id") long runId,
            @RequestParam (value = "pr_id", required = false, defaultValue = "-1") long prId,
            @RequestBody String apiKey
    ) throws IOException {
        // Must run before generateTemporaryKey, so no key is issued to a caller whose credentials
        // fail; pr_id is -1 when it is absent.
        authService.checkAuth(headCommit, runId, prId, apiKey);
        return ResponseEntity.ok(new GenKeyResponse(authService.generateTemporaryKey().getSecret()));
    }
}
