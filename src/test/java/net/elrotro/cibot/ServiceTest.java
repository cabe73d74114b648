/*
 * Shared base for the service tests. A single static MockWebServer, a map of workflow runs and a
 * temporary objects folder are created when the class loads, then wired into the Spring
 * properties. Subclasses build runs, keys, zips and upload requests with the helpers here. Nothing
 * here clears RUNS or the objects folder, so tests depend on random commits and fresh ids rather
 * than a clean slate. Recorded GitHub requests are drained before each test so assertions see only
 * that test's calls.
 */
package net.elrotro.cibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.elrotro.cibot.repo.ApiKeyRepo;
import net.elrotro.cibot.repo.UserRepo;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Runs the whole service on an in-memory database, a temporary objects folder, and a
 * MockWebServer in GitHub's place that serves the workflow runs put in RUNS.
 */
@SpringBootTest (properties = {
        "spring.datasource.url=jdbc:h2:mem:cibot;DB_CLOSE_DELAY=-1",
        "cibot.github-owner=owner",
        "cibot.github-repo=repo",
        "cibot.gist-token=gist-token"
})
@AutoConfigureMockMvc
public abstract class ServiceTest {

    // Answers as GitHub's API. Its URL becomes cibot.github-api below.
    protected static final MockWebServer GITHUB = new MockWebServer();
    // Run JSON keyed by run id and read by the dispatcher. A concurrent map is used because the
    // server answers on its own threads.
    protected static final Map<Long, String> RUNS = new ConcurrentHashMap<>();
    protected static final Path OBJECTS;
    // One counter serves run ids, gist numbers and comment ids, so no value repeats across tests.
    private static final AtomicLong IDS = new AtomicLong();

    static {
        try {
            // Created in the static block so the folder already exists when the property source
            // reads it.
            OBJECTS = Files.createTempDirectory("objects");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        GITHUB.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest req) {
                String path = req.getPath();
                // The run id is the last path segment. An id missing from RUNS answers 404, which
                // AuthTest relies on.
                if (path.startsWith("/repos/owner/repo/actions/runs/")) {
                    String run = RUNS.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
                    return run == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(run);
                }
                if (path.equals("/gists")) {
                    return new MockResponse().setResponseCode(201).setBody("{\"html_url\":\"https://gist/" + IDS.incrementAndGet() + "\"}");
                }
                // A PATCH gets an empty 200. Any other request, such as a comment POST, gets 201
                // with a fresh id.
                if (req.getMethod().equals("PATCH")) return new MockResponse();
                return new MockResponse().setResponseCode(201).setBody("{\"id\":" + IDS.incrementAndGet() + "}");
            }
        });
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // The trailing slash is dropped so the service can append paths that start with '/'.
        registry.add("cibot.github-api", () -> GITHUB.url("").toString().replaceAll("/$", ""));
        registry.add("cibot.objects-dir", OBJECTS::toString);
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected UserRepo userRepo;
    @Autowired
    protected ApiKeyRepo apiKeyRepo;

    @BeforeEach
    void clearGithubCalls() throws InterruptedException {
        // Drains requests left over from earlier tests.
        githubCalls();
    }

    /**
     * Takes the requests GitHub got since the last call, as "METHOD path".
     */
    protected static List<String> githubCalls() throws InterruptedException {
        List<String> calls = new ArrayList<>();
        RecordedRequest req;
        // A zero timeout returns null as soon as the queue is empty, so this loop never waits.
        while ((req = GITHUB.takeRequest(0, TimeUnit.MILLISECONDS)) != null) {
            calls.add(req.getMethod() + " " + req.getPath());
        }
        return calls;
    }

    // For example, addRun("abc", "completed", 4) stores
    // {"head_sha":"abc","status":"completed","pull_requests":[{"number":4}]}. With no prs, the
    // array is empty.
    protected static long addRun(String headSha, String status, int... prs) {
        long id = IDS.incrementAndGet();
        StringBuilder prJson = new StringBuilder();
        for (int pr : prs) {
            // A comma goes before every entry except the first.
            prJson.append(prJson.isEmpty() ? "" : ",").append("{\"number\":").append(pr).append('}');
        }
        RUNS.put(id, "{\"head_sha\":\"" + headSha + "\",\"status\":\"" + status + "\",\"pull_requests\":[" + prJson + "]}");
        return id;
    }

    protected ResultActions genKey(String commit, long run) throws Exception {
        return mvc.perform(post("/api/v2/auth/gen_key").contentType("text/plain").content("token")
                .param("head_commit", commit).param("run_id", String.valueOf(run)));
    }

    /**
     * A temporary key from gen_key, for a new in-progress run on the commit.
     */
    protected String tempKey(String commit) throws Exception {
        String body = genKey(commit, addRun(commit, "in_progress")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Lifts the apiKey value out of the JSON with a regex. If the field is absent, the whole
        // body is returned unchanged.
        return body.replaceAll(".*\"apiKey\":\"([^\"]+)\".*", "$1");
    }

    protected String adminKey() {
        // The first key listed for the Admin user made at startup.
        return apiKeyRepo.findAllByUser(userRepo.findByUsername("Admin")).get(0).getSecret();
    }

    // Arguments alternate name then content. An odd count fails with an index error on the last
    // name.
    protected static byte[] zip(String... namesAndContents) throws IOException {
        var bos = new ByteArrayOutputStream();
        try (var zos = new ZipOutputStream(bos)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * An upload request; the cases are given as "name=STATE" or "name=broken".
     */
    protected static MockMultipartHttpServletRequestBuilder upload(String path, String notation, String commit, byte[] zip, String... cases) {
        return upload(path, notation, commit, "application/zip", zip, cases);
    }

    protected static MockMultipartHttpServletRequestBuilder upload(String path, String notation, String commit, String zipType, byte[] zip, String... cases) {
        StringBuilder stats = new StringBuilder("{\"cases\":{");
        for (String c : cases) {
            String[] kv = c.split("=");
            // For example, "A=SOURCE" and "B=broken" give
            // {"cases":{"A":{"target":"SOURCE"},"B":{"target":"SOURCE","broken":"NPE"}}}. The
            // comma is skipped only right after the opening brace.
            stats.append(stats.charAt(stats.length() - 1) == '{' ? "" : ",").append('"').append(kv[0]).append("\":")
                    .append(kv[1].equals("broken") ? "{\"target\":\"SOURCE\",\"broken\":\"NPE\"}" : "{\"target\":\"" + kv[1] + "\"}");
        }
        stats.append("}}");
        // The output part carries zipType, so callers can send a non-zip content type.
        return (MockMultipartHttpServletRequestBuilder) multipart(path)
                .file(new MockMultipartFile("output", "output.zip", zipType, zip))
                .file(new MockMultipartFile("stats", "", "application/json", stats.toString().getBytes(StandardCharsets.UTF_8)))
                .param("notation", notation)
                .param("head_commit", commit);
    }
}
