/*
 * Drives the build endpoints against the mock GitHub and the temporary objects folder. An upload
 * stores each distinct file once under its SHA-256 and records a state per test case. A repeat
 * upload of the same files is accepted, while a conflicting one is refused with every difference
 * listed. An upload is checked against the run's commit, status and PR. post_update compares a
 * base upload with a head upload into a report that is commented on the PR the first time and
 * edited after that. Each test uses random commits so the shared database and objects folder never
 * mix results between tests.
 */
package net.elrotro.cibot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.common.hash.Hashing;
import com.jayway.jsonpath.JsonPath;

import net.elrotro.cibot.repo.ArtifactVariantRepo;
import net.elrotro.cibot.util.TestCaseState;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class BuildTest extends ServiceTest {

    private static final String NOTATION = "net.example:lib:1.0";

    @Autowired
    private ArtifactVariantRepo variantRepo;
    @Autowired
    private TransactionTemplate tx;

    /**
     * A UUID without dashes, which is 32 hex digits, so each test has commits no other test uses.
     */
    private static String commit() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * v1 auth: an in-progress run is made for the commit, the token goes as an api_key part, and
     * run_id names that run. No pr_id is sent.
     */
    private ResultActions uploadV1(String notation, String commit, byte[] zip, String... cases) throws Exception {
        long run = addRun(commit, "in_progress");
        return mvc.perform(upload("/api/v1/build/upload", notation, commit, zip, cases)
                .file(new MockMultipartFile("api_key", "", "text/plain", "token".getBytes(StandardCharsets.UTF_8)))
                .param("run_id", String.valueOf(run)));
    }

    /**
     * The run is linked to PR pr and the same pr_id is sent, so the PR check passes. Returns the
     * report text from the JSON message field.
     */
    private String postUpdateV1(String base, String head, int pr) throws Exception {
        String body = mvc.perform(post("/api/v1/build/post_update").contentType("text/plain").content("token")
                        .param("base_commit", base).param("head_commit", head)
                        .param("run_id", String.valueOf(addRun(head, "in_progress", pr))).param("pr_id", String.valueOf(pr)))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.message");
    }

    /**
     * Counts object files anywhere under OBJECTS. Tests compare the count before and after to see
     * how many new objects an upload wrote.
     */
    private static long objectCount() throws Exception {
        try (Stream<java.nio.file.Path> files = Files.walk(OBJECTS)) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void uploadStoresEachFileOnceAndTheCaseStates() throws Exception {
        String content = "class A { " + UUID.randomUUID() + " }";
        String hash = Hashing.sha256().hashString(content, StandardCharsets.UTF_8).toString();
        long before = objectCount();
        String commit = commit();
        // Two paths with identical content add only one object, so storage is keyed by content
        // hash, not path. "b/A=broken" becomes a case with a broken reason, which is stored as
        // BROKEN.
        uploadV1(NOTATION, commit, zip("a/A.java", content, "b/A.java", content), "a/A=COMPILE", "b/A=broken")
                .andExpect(status().isOk());

        assertThat(objectCount()).isEqualTo(before + 1);
        // Objects sit under two folders named after hash characters 0-1 and then 2-3, so a hash
        // starting "ab12" lives at ab/12/<hash>.
        assertThat(OBJECTS.resolve(hash.substring(0, 2)).resolve(hash.substring(2, 4)).resolve(hash)).hasContent(content);
        // The cases map is copied while the transaction is open, and only the copy is compared
        // after it ends.
        Map<String, TestCaseState> cases = tx.execute(s -> new HashMap<>(variantRepo.findByNotationAndCommit(NOTATION, commit).getCases()));
        assertThat(cases).isEqualTo(Map.of("a/A", TestCaseState.COMPILE, "b/A", TestCaseState.BROKEN));
    }

    @Test
    void aRepeatUploadStoresNothingAndListsEachDifference() throws Exception {
        String commit = commit();
        String a = "A " + commit;
        String b = "B " + commit;
        uploadV1(NOTATION, commit, zip("A.java", a, "B.java", b), "A=SOURCE").andExpect(status().isOk());
        // Counted after the first upload, so both the reordered repeat and the refused upload must
        // add zero objects.
        long before = objectCount();
        uploadV1(NOTATION, commit, zip("B.java", b, "A.java", a), "A=SOURCE").andExpect(status().isOk());

        // A changed A, an extra C and a missing original A produce three errors in this order.
        // First, no object exists for A's new content. Second, C reuses A's old hash under a name
        // the variant lacks. Third, the stored A is required but absent. The whole upload gets
        // 400.
        uploadV1(NOTATION, commit, zip("A.java", a + "!", "B.java", b, "C.java", a), "A=SOURCE")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errors", contains(
                        "Missing file object " + Hashing.sha256().hashString(a + "!", StandardCharsets.UTF_8) + ".",
                        "File 'C.java' with hash " + Hashing.sha256().hashString(a, StandardCharsets.UTF_8) + " does not exist.",
                        "File 'A.java' with hash " + Hashing.sha256().hashString(a, StandardCharsets.UTF_8) + " is required for this variant."
                )));
        assertThat(objectCount()).isEqualTo(before);
    }

    @Test
    void uploadRefusesOutputThatIsNotAZip() throws Exception {
        String commit = commit();
        // The output part is typed application/octet-stream instead of application/zip. That alone
        // gives 400, and no variant is saved.
        mvc.perform(upload("/api/v2/build/upload", NOTATION, commit, "application/octet-stream", zip("A.java", "a"))
                        .header("X-API-Key", tempKey(commit)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Expected 'output' to be an application/zip. Got: application/octet-stream"));
        assertThat(variantRepo.findByNotationAndCommit(NOTATION, commit)).isNull();
    }

    @Test
    void uploadIsRefusedUnlessTheRunIsInProgressOnTheCommitAndPr() throws Exception {
        String commit = commit();
        // Each run fails exactly one check: a different head commit, a completed status, or PR 5
        // while pr_id 4 is sent. The reason follows a fixed prefix in each 403 message.
        Map<Long, String> reasons = Map.of(
                addRun(commit(), "in_progress", 4), "Workflow head commit does not match.",
                addRun(commit, "completed", 4), "Workflow has already completed.",
                addRun(commit, "in_progress", 5), "Workflow is not running for a PR."
        );
        for (var entry : reasons.entrySet()) {
            mvc.perform(upload("/api/v1/build/upload", NOTATION, commit, zip("A.java", "a"))
                            .file(new MockMultipartFile("api_key", "", "text/plain", "token".getBytes(StandardCharsets.UTF_8)))
                            .param("run_id", String.valueOf(entry.getKey())).param("pr_id", "4"))
                    .andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.message").value("Failed to validate authentication. " + entry.getValue()));
        }
        assertThat(variantRepo.findByNotationAndCommit(NOTATION, commit)).isNull();
    }

    @Test
    void uploadV2TakesATemporaryKeyOnce() throws Exception {
        String commit = commit();
        String key = tempKey(commit);
        // A v2 upload passes the temporary key in X-API-Key. The identical second upload is then
        // refused with 403.
        mvc.perform(upload("/api/v2/build/upload", NOTATION, commit, zip("A.java", "a"), "A=SOURCE").header("X-API-Key", key))
                .andExpect(status().isOk());
        assertThat(variantRepo.findByNotationAndCommit(NOTATION, commit)).isNotNull();
        mvc.perform(upload("/api/v2/build/upload", NOTATION, commit, zip("A.java", "a"), "A=SOURCE").header("X-API-Key", key))
                .andExpect(status().isForbidden());
    }

    @Test
    void postUpdateCommentsTheReportOnceThenEditsIt() throws Exception {
        String base = commit();
        String head = commit();
        // Base has cases A and Same at SOURCE and B and Gone at COMPILE. Head moves A to
        // BYTECODE_ROUND_TRIP, breaks B, drops Gone, keeps Same and adds New. A's file content
        // also changes between the two uploads.
        uploadV1(NOTATION, base, zip("p/A.java", "a = 1;\n" + base, "p/B.java", "b"),
                "p/A=SOURCE", "p/B=COMPILE", "p/Gone=COMPILE", "p/Same=SOURCE").andExpect(status().isOk());
        uploadV1(NOTATION, head, zip("p/A.java", "a = 2;\n" + base, "p/B.java", "b"),
                "p/A=BYTECODE_ROUND_TRIP", "p/B=broken", "p/New=SEMANTIC_EQUIVALENCE", "p/Same=SOURCE").andExpect(status().isOk());

        String report = postUpdateV1(base, head, 7);
        // Tallies traced from the uploads: Compile goes from 2 (B, Gone) to 0, and Source goes
        // from 2 (A, Same) to 1. A counts as improved, B as regressed, New as new and Gone as
        // removed. The link uses the mock's gist URL, and the commit link uses the first 8
        // characters of head.
        assertThat(report).contains(
                "`lib:1.0`",
                "1 new 1 removed",
                "RoundTrip : 1 (+1 -0) \ud83d\udfe9 1 improved",
                "SemanticEq: 1 (+1 -0) 1 new",
                "Compile   : 0 (+0 -2) 1 removed",
                "Source    : 1 (+0 -1)",
                "Broken    : 1 (+1 -0) \ud83d\udfe5 1 regressed",
                "[java](https://gist/",
                "</td>\n<td></td>\n<td></td>\n</tr>",
                "Results for commit [`" + head.substring(0, 8) + "`](https://github.com/owner/repo/commit/" + head.substring(0, 8) + ")"
        );
        // The first report posts a gist and then a comment on issue 7.
        var calls = githubCalls();
        assertThat(calls).contains("POST /gists", "POST /repos/owner/repo/issues/7/comments");

        // A second identical update returns the same report without any POST: the stored diff is
        // reused, and the existing comment is PATCHed instead.
        assertThat(postUpdateV1(base, head, 7)).isEqualTo(report);
        calls = githubCalls();
        assertThat(calls).noneMatch(e -> e.startsWith("POST"));
        assertThat(calls).anyMatch(e -> e.matches("PATCH /repos/owner/repo/issues/comments/\\d+"));
    }

    @Test
    void postUpdateV2ReportsWithATemporaryKey() throws Exception {
        String base = commit();
        String head = commit();
        uploadV1(NOTATION, base, zip("A.java", "a"), "A=SOURCE").andExpect(status().isOk());
        uploadV1(NOTATION, head, zip("A.java", "a"), "A=COMPILE").andExpect(status().isOk());
        // v2 with a temporary key. Here Compile has no padding before its colon, unlike the
        // aligned rows in the PR report above, and no comments endpoint is called.
        mvc.perform(post("/api/v2/build/post_update").header("X-API-Key", tempKey(head)).contentType("text/plain").content("token")
                        .param("base_commit", base).param("head_commit", head))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("Compile: 1 (+1 -0) \ud83d\udfe9 1 improved")));
        assertThat(githubCalls()).noneMatch(e -> e.contains("comments"));
    }

    @Test
    void postUpdateFallsBackToAModuleMatchOrLeavesTheRowOut() throws Exception {
        String base = commit();
        String head = commit();
        // Base and head guava differ in group and version, and the report pairs them by module
        // name showing both versions. orphan exists only at head and is left out.
        uploadV1("net.covers1624.j8libs.guava:guava:31", base, zip("A.java", "a"), "A=SOURCE").andExpect(status().isOk());
        uploadV1("com.google.guava:guava:32", head, zip("A.java", "a"), "A=SOURCE").andExpect(status().isOk());
        uploadV1("org.other:orphan:1", head, zip("A.java", "a"), "A=SOURCE").andExpect(status().isOk());

        String report = postUpdateV1(base, head, 8);
        assertThat(report).contains("`guava:31` -> `guava:32`").doesNotContain("orphan");

        // Two fresh commits with no uploads yield the no-files text and no table.
        assertThat(postUpdateV1(commit(), commit(), 9)).contains("No files exist for comparison :(").doesNotContain("<table>");
    }
}
