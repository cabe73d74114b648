/*
 * Checks the API-key rules through MockMvc. A key from gen_key works for one post_update and is
 * then refused. Expired, unknown and absent keys get 403. The expiry sweep deletes only keys whose
 * expiry has passed. A failed run check yields no key, and errors come back as JSON carrying a
 * status and a message.
 */
package net.elrotro.cibot;

import java.time.Instant;
import java.util.UUID;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.service.AuthService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AuthTest extends ServiceTest {

    @Autowired
    private AuthService authService;

    /**
     * Both commits are "none". This call is used only to tell an accepted key (200) from a refused
     * one (403).
     */
    private ResultActions report(String key) throws Exception {
        return mvc.perform(post("/api/v2/build/post_update").header("X-API-Key", key).contentType("text/plain").content("token")
                .param("base_commit", "none").param("head_commit", "none"));
    }

    @Test
    void genKeyGivesAKeyThatWorksOnce() throws Exception {
        String key = tempKey("abc");
        // The stored expiry must fall between 8 and 10 seconds ahead of now.
        assertThat(apiKeyRepo.findBySecret(key).getExpiry()).isBetween(Instant.now().plusSeconds(8), Instant.now().plusSeconds(10));

        report(key).andExpect(status().isOk());
        // The same secret is refused the second time, so one successful request spends a temporary
        // key.
        report(key).andExpect(status().isForbidden());
    }

    @Test
    void expiredUnknownAndMissingKeysAreRefused() throws Exception {
        // An expiry one second in the past is already enough for refusal.
        ApiKey expired = apiKeyRepo.save(new ApiKey("expired-" + UUID.randomUUID(), Instant.now().minusSeconds(1), false));
        report(expired.getSecret()).andExpect(status().isForbidden());
        report("unknown").andExpect(status().isForbidden());
        // Leaving out the X-API-Key header entirely also gives 403, not 400.
        mvc.perform(post("/api/v2/build/post_update").contentType("text/plain").content("token")
                .param("base_commit", "none").param("head_commit", "none")).andExpect(status().isForbidden());
    }

    @Test
    void theSweepRemovesOnlyExpiredKeys() {
        ApiKey expired = apiKeyRepo.save(new ApiKey("old-" + UUID.randomUUID(), Instant.now().minusSeconds(1), true));
        ApiKey fresh = apiKeyRepo.save(new ApiKey("new-" + UUID.randomUUID(), Instant.now().plusSeconds(60), true));
        // A null expiry marks a key the sweep keeps.
        ApiKey forever = apiKeyRepo.save(new ApiKey("forever-" + UUID.randomUUID(), null, false));
        authService.pollForDeadKeys();
        assertThat(apiKeyRepo.findById(expired.getId())).isEmpty();
        assertThat(apiKeyRepo.findById(fresh.getId())).isPresent();
        assertThat(apiKeyRepo.findById(forever.getId())).isPresent();
    }

    @Test
    void aRunThatFailsTheCheckGetsNoKey() throws Exception {
        long keys = apiKeyRepo.count();
        // The run is already completed, so gen_key answers 403 with the check's reason after a
        // fixed prefix. The key count stays the same.
        genKey("abc", addRun("abc", "completed")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Failed to validate authentication. Workflow has already completed."));
        assertThat(apiKeyRepo.count()).isEqualTo(keys);
    }

    @Test
    void errorsAnswerWithStatusAndMessage() throws Exception {
        // An unmapped path is answered with 400 and status "error" in the body.
        mvc.perform(post("/api/v1/nothing_here")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.status").value("error"));
        mvc.perform(post("/api/v2/auth/gen_key").contentType("application/xml").content("<a/>"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Content-Type application/xml not supported."));
        // Run 999999 was never added to RUNS, so the mock GitHub answers 404, and the service
        // reports a 500 whose message begins with that upstream status.
        genKey("abc", 999_999).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("Internal error: Unexpected response from Github API: 404")));
    }
}
