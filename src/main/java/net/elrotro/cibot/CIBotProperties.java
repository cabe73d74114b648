/*
 * Holds the cibot.* settings that Spring binds through the setters. Each getter fails fast with a
 * NullPointerException when its value was never set, so a missing setting shows up where it is
 * first used.
 */
package net.elrotro.cibot;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "cibot")
public class CIBotProperties {

    @Nullable
    private Path objectsDir;
    @Nullable
    private String gistToken;
    @Nullable
    private String githubOwner;
    @Nullable
    private String githubRepo;
    @Nullable
    private String githubApi;

    public Path getObjectsDir() {
        return Objects.requireNonNull(objectsDir, "objectsDir has not been configured.");
    }

    /**
     * Only the objectsDir getter names the missing setting in its exception message.
     */
    public String getGistToken() {
        return Objects.requireNonNull(gistToken);
    }

    public String getGithubOwner() {
        return Objects.requireNonNull(githubOwner);
    }

    public String getGithubRepo() {
        return Objects.requireNonNull(githubRepo);
    }

    public String getGithubApi() {
        return Objects.requireNonNull(githubApi);
    }

    /**
     * Rejects a null path and stores it as an absolute path, so a relative value resolves against
     * the working directory once, at bind time, rather than at each later use.
     */
    public void setObjectsDir(Path objectsDir) {
        this.objectsDir = Objects.requireNonNull(objectsDir).toAbsolutePath();
    }

    public void setGistToken(String gistToken) {
        this.gistToken = gistToken;
    }

    public void setGithubOwner(String githubOwner) {
        this.githubOwner = githubOwner;
    }

    public void setGithubRepo(String githubRepo) {
        this.githubRepo = githubRepo;
    }

    public void setGithubApi(String githubApi) {
        this.githubApi = githubApi;
    }
}
