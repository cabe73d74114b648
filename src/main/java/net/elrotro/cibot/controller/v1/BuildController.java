/*
 * Accepts build results from a CI run that authenticates with its head commit, run id, optional
 * pull request id and API key. Each endpoint checks these credentials through AuthService before
 * doing anything else. It then hands the request to ArtifactService or BuildService and returns
 * their ApiResponse unchanged.
 */
package net.elrotro.cibot.controller.v1;

import java.io.IOException;

import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.service.ArtifactService;
import net.elrotro.cibot.service.AuthService;
import net.elrotro.cibot.service.BuildService;
import net.elrotro.cibot.util.TestCaseDef;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping ("/api/v1/build")
public class BuildController {

    private final AuthService authService;
    private final BuildService buildService;
    private final ArtifactService artifactService;

    public BuildController(AuthService authService, BuildService buildService, ArtifactService artifactService) {
        this.authService = authService;
        this.buildService = buildService;
        this.artifactService = artifactService;
    }

    // A multipart upload with a zip under output, a TestCaseDef under stats and the key as its own
    // part; pr_id defaults to -1 when absent.
    @PostMapping (value = "/upload", consumes = { MediaType.MULTIPART_FORM_DATA_VALUE })
    public ResponseEntity<ApiResponse> uploadArtifact(
            @RequestParam ("notation") String notation,
            @RequestParam ("head_commit") String commit,
            @RequestParam ("run_id") long runId,
            @RequestParam (value = "pr_id", required = false, defaultValue = "-1") long prId,
            @RequestPart ("output") MultipartFile output,
            @RequestPart ("stats") TestCaseDef stats,
            @RequestPart ("api_key") String apiKey
    ) throws Throwable {
        // Runs first, so a caller who fails the check never has the upload read or imported; any
        // exception thrown here propagates to the ErrorController handlers.
        authService.checkAuth(commit, runId, prId, apiKey);

        // Checks only the content type the client declared for the part, not the bytes; a missing
        // type also fails, because equals returns false for null.
        if (!"application/zip".equals(output.getContentType())) {
            return ApiResponse.badRequest("Expected 'output' to be an application/zip. Got: " + output.getContentType());
        }

        // getBytes reads the whole archive into memory before the import starts.
        return artifactService.importVersion(notation, commit, output.getBytes(), stats);
    }

    @PostMapping (value = "post_update", consumes = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<ApiResponse> postUpdate(
            @RequestParam ("base_commit") String baseCommit,
            @RequestParam ("head_commit") String headCommit,
            @RequestParam ("run_id") long runId,
            @RequestParam (value = "pr_id", required = false, defaultValue = "-1") long prId,
            @RequestBody String apiKey
    ) throws IOException {
        // The key arrives as the plain-text request body; it is checked here and then also passed
        // on to postUpdate.
        authService.checkAuth(headCommit, runId, prId, apiKey);
        return buildService.postUpdate(baseCommit, headCommit, prId, apiKey);
    }
}
