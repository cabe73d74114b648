/*
 * Checks that a GitHub workflow run backs a CI request, consumes and expiry-checks API keys,
 * issues short-lived single-use keys, and purges expired keys on a schedule.
 */
package net.elrotro.cibot.service;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.covers1624.quack.collection.ColUtils;
import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.repo.ApiKeyRepo;
import net.elrotro.cibot.security.ApiAuth;
import net.elrotro.cibot.util.AuthFailure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
public class AuthService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthService.class);

    private final ApiKeyRepo apiKeyRepo;
    private final GitHubService github;

    public AuthService(ApiKeyRepo apiKeyRepo, GitHubService github) {
        this.apiKeyRepo = apiKeyRepo;
        this.github = github;
    }

    /**
     * Passes only if the run's head commit equals headCommit and its status is exactly
     * "in_progress". When prId is not -1, the run must also list a pull request with that number;
     * -1 skips this check.
     */
    public void checkAuth(String headCommit, long runId, long prId, String apiKey) throws IOException {
        GitHubService.WorkflowRun run = github.getWorkflowRun(runId, apiKey);
        if (!run.headSha().equals(headCommit)) {
            throw new AuthFailure("Workflow head commit does not match.");
        }

        if (!run.status().equals("in_progress")) {
            throw new AuthFailure("Workflow has already completed.");
        }

        if (prId != -1) {
            if (!ColUtils.anyMatch(run.pullRequests(), e -> e.number() == prId)) {
                throw new AuthFailure("Workflow is not running for a PR.");
            }
        }
    }

    public void checkKey(ApiAuth auth) {
        ApiKey key = auth.apiKey();
        Instant expiry = key.getExpiry();
        if (key.isSingleUse()) {
            // Deleting before the expiry check means a single-use key is consumed even when this
            // call then fails as expired.
            apiKeyRepo.delete(key);
        }
        if (expiry != null && Instant.now().isAfter(expiry)) {
            throw new AuthFailure("Key is expired.");
        }
    }

    public ApiKey generateTemporaryKey() {
        // Valid for ten seconds and for one use; after that, both the filter and checkKey reject
        // it.
        var key = new ApiKey(UUID.randomUUID().toString(), Instant.now().plus(10, ChronoUnit.SECONDS), true);
        apiKeyRepo.save(key);
        return key;
    }

    /**
     * Runs at startup and then six hours after each run finishes. Keys with a null expiry are
     * never loaded here, so they are never removed.
     */
    @Scheduled(initialDelay = 0, fixedDelay = 6, timeUnit = TimeUnit.HOURS)
    @Transactional
    public void pollForDeadKeys() {
        for (ApiKey apiKey : apiKeyRepo.findAllByExpiryNotNull()) {
            var expiry = apiKey.getExpiry();
            if (expiry != null && Instant.now().isAfter(expiry)) {
                LOGGER.info("Cleaning up dead key {}", apiKey.getId());
                apiKeyRepo.delete(apiKey);
            }
        }
    }
}
