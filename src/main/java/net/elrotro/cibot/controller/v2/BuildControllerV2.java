/*
 * Offers the same upload and post-update endpoints as the v1 build controller, but authenticates
 * through an ApiAuth argument that AuthService.checkKey validates, instead of per-request run
 * credentials, so no run id is taken. Requests that pass go on to ArtifactService or BuildService,
 * and their responses are returned as they are.
 */
package net.elrotro.cibot.controller.v2;

import java.io.IOException;

import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.security.ApiAuth;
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
@RequestMapping ("/api/v2/build")
public class BuildControllerV2 {

    private final AuthService authService;
    private final BuildService buildService;
    private final ArtifactService artifactService;

    public BuildControllerV2(AuthService authService, BuildService buildService, ArtifactService artifactService) {
        this.authService = authService;
        this.buildService = buildService;
        this.artifactService = artifactService;
    }

    @PostMapping (value = "/upload", consumes = { MediaType.MULTIPART_FORM_DATA_VALUE })
    public ResponseEntity<ApiResponse> uploadArtifact(
            ApiAuth auth,
            @RequestParam ("notation") String notation,
            @RequestParam ("head_commit") String commit,
            @RequestPart ("output") MultipartFile output,
            @RequestPart ("stats") TestCaseDef stats
    ) throws Throwable {
        // Checked before the content type or file bytes are looked at, so a rejected caller causes
        // no import work.
        authService.checkKey(auth);

        // Accepts only a part declared as application/zip; anything else, including a missing
        // content type, gives a 400 response.
        if (!"application/zip".equals(output.getContentType())) {
            return ApiResponse.badRequest("Expected 'output' to be an application/zip. Got: " + output.getContentType());
        }

        return artifactService.importVersion(notation, commit, output.getBytes(), stats);
    }

    @PostMapping (value = "post_update", consumes = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<ApiResponse> postUpdate(
            ApiAuth auth,
            @RequestParam ("base_commit") String baseCommit,
            @RequestParam ("head_commit") String headCommit,
            @RequestParam (value = "pr_id", required = false, defaultValue = "-1") long prId,
            @RequestBody String apiKey
    ) throws IOException {
        // The plain-text body is still forwarded to postUpdate as the key, separately from the
        // ApiAuth that was checked; pr_id is -1 when absent.
        authService.checkKey(auth);
        return buildService.postUpdate(baseCommit, headCommit, prId, apiKey);
    }
}
