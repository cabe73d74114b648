/*
 * Wraps the GitHub REST calls the bot needs over one shared OkHttp client: creating a secret gist
 * from an archive's contents, posting and editing issue comments, and reading a workflow run.
 * Comment and workflow calls use the caller's token, while gist uploads use the configured gist
 * token. Each call accepts only one exact status code and otherwise throws IllegalStateException
 * carrying the code and response body. Responses are mapped with Gson onto the small records at
 * the end of the class.
 */
package net.elrotro.cibot.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import io.codechicken.diffpatch.util.archiver.ArchiveReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elrotro.cibot.CIBotProperties;
import net.elrotro.cibot.util.Archive;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class GitHubService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by every request this service makes.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder().build();

    private final Gson gson = new Gson();
    private final CIBotProperties props;

    public GitHubService(CIBotProperties props) {
        this.props = props;
    }

    @Nullable
    public String createGist(Archive archive, String desc) throws IOException {
        Map<String, FileContent> fileMap = new LinkedHashMap<>();
        try (ArchiveReader reader = archive.open()) {
            for (String entry : reader.getEntries()) {
                fileMap.put(entry.replace('/', '_'), new FileContent(new String(reader.getBytes(entry), StandardCharsets.UTF_8)));
            }

            // Checked before any request, so an empty archive never produces an empty gist.
            if (fileMap.isEmpty()) return null;

            return uploadGist(new GistCreateRequest(
                    desc,
                    false,
                    fileMap
            ));
        }
    }

    /**
     * Posts a new comment on the issue or pull request number and returns the id GitHub assigns.
     * BuildService stores that id so later reports go through updateComment instead.
     */
    public long addComment(long issue, String githubToken, String body) throws IOException {
        JsonObject reqJson = new JsonObject();
        reqJson.addProperty("body", body);

        Request.Builder request = new Request.Builder()
                .url(props.getGithubApi() + "/repos/" + props.getGithubOwner() + "/" + props.getGithubRepo() + "/issues/" + issue + "/comments")
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + githubToken)
                .post(RequestBody.create(reqJson.toString().getBytes(StandardCharsets.UTF_8)));

        try (Response response = HTTP_CLIENT.newCall(request.build()).execute();
             ResponseBody responseBody = response.body()) {
            // Only 201 Created counts as success; the body, if any, is put into the exception
            // message.
            if (response.code() != 201) {
                throw new IllegalStateException("Unexpected response from Github API: " + response.code() + " " + (responseBody != null ? responseBody.string() : null));
            }
            if (responseBody == null) {
                throw new IllegalStateException("Got 201 CREATED from Github. But no body?");
            }
            IssueCreateResponse issueResponse = gson.fromJson(responseBody.string(), IssueCreateResponse.class);
            return issueResponse.id;
        }
    }

    /**
     * PATCHes an existing comment by its id. Only 200 is accepted, and the response body is read
     * only for the error message.
     */
    public void updateComment(long comment, String githubToken, String body) throws IOException {
        JsonObject reqJson = new JsonObject();
        reqJson.addProperty("body", body);

        Request.Builder request = new Request.Builder()
                .url(props.getGithubApi() + "/repos/" + props.getGithubOwner() + "/" + props.getGithubRepo() + "/issues/comments/" + comment)
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + githubToken)
                .patch(RequestBody.create(reqJson.toString().getBytes(StandardCharsets.UTF_8)));

        try (Response response = HTTP_CLIENT.newCall(request.build()).execute();
             ResponseBody responseBody = response.body()) {
            if (response.code() != 200) {
                throw new IllegalStateException("Unexpected response from Github API: " + response.code() + " " + (responseBody != null ? responseBody.string() : null));
            }
        }
    }

    /**
     * Authenticates with props.getGistToken(), not a caller-supplied token, and returns the
     * html_url from the 201 response.
     */
    private String uploadGist(GistCreateRequest gistRequest) throws IOException {
        LOGGER.info("Uploading gist...");
        Request.Builder request = new Request.Builder()
                .url(props.getGithubApi() + "/gists")
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + props.getGistToken())
                .post(RequestBody.create(gson.toJson(gistRequest), MediaType.get("application/json")));

        try (Response response = HTTP_CLIENT.newCall(request.build()).execute();
             ResponseBody responseBody = response.body()) {

            if (response.code() != 201) {
                throw new IllegalStateException("Unexpected response from Github API: " + response.code() + " " + (responseBody != null ? responseBody.string() : null));
            }
            if (responseBody == null) {
                throw new IllegalStateException("Got 201 CREATED from Github. But no body?");
            }

            GistCreateResponse resp = gson.fromJson(responseBody.string(), GistCreateResponse.class);
            return resp.htmlUrl;
        }
    }

    public WorkflowRun getWorkflowRun(long runId, String githubToken) throws IOException {
        Request.Builder request = new Request.Builder()
                .get()
                .url(props.getGithubApi() + "/repos/" + props.getGithubOwner() + "/" + props.getGithubRepo() + "/actions/runs/" + runId)
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + githubToken);

        try (Response response = HTTP_CLIENT.newCall(request.build()).execute();
             ResponseBody responseBody = response.body()) {

            // An OkHttp body can be read only once, so it is read into a string before the status
            // check and reused for both the error message and parsing.
            String responseStr = responseBody != null ? responseBody.string() : null;
            if (response.code() != 200) {
                throw new IllegalStateException("Unexpected response from Github API: " + response.code() + " " + responseStr);
            }
            if (responseBody == null) {
                throw new IllegalStateException("Got 200 OK from Github. But no body?");
            }

            return gson.fromJson(responseStr, WorkflowRun.class);
        }
    }

    private record GistCreateRequest(
            String description,
            @SerializedName ("public") boolean _public,
            Map<String, FileContent> files
    ) {
    }

    private record GistCreateResponse(
            @SerializedName ("html_url") String htmlUrl
    ) {
    }

    private record FileContent(
            String content
    ) {
    }

    private record IssueCreateResponse(
            long id
    ) {
    }

    /**
     * Mirrors the fields read from a workflow-run response; Gson ignores any other JSON fields.
     */
    public record WorkflowRun(
            @SerializedName ("head_sha") String headSha,
            String status,
            @SerializedName ("pull_requests") List<PullRequest> pullRequests
    ) {

        public record PullRequest(
                int number
        ) {
        }
    }
}
