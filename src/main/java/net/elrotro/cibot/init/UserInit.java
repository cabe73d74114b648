/*
 * Startup runner that ensures a built-in Admin user exists with UPLOAD and ADMIN permissions and
 * at least one API key. Spring calls run once the application has started. The user is saved
 * before its keys are queried, and a new key's secret is logged only when the Admin has none.
 */
package net.elrotro.cibot.init;

import java.util.List;
import java.util.UUID;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.entity.User;
import net.elrotro.cibot.repo.ApiKeyRepo;
import net.elrotro.cibot.repo.UserRepo;
import net.elrotro.cibot.util.Permission;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import static net.elrotro.cibot.util.Permission.ADMIN;
import static net.elrotro.cibot.util.Permission.UPLOAD;

@Component
public class UserInit implements ApplicationRunner {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserRepo userRepo;
    private final ApiKeyRepo apiKeyRepo;

    public UserInit(UserRepo userRepo, ApiKeyRepo apiKeyRepo) {
        this.userRepo = userRepo;
        this.apiKeyRepo = apiKeyRepo;
    }

    @Override
    public void run(ApplicationArguments args) {
        setupAdminUser();
    }

    private void setupAdminUser() {
        // Runs on every start, so changes made through the API to Admin's permissions or enabled
        // flag are reset at the next restart.
        User adminUser = configureBuiltinUser("Admin", List.of(UPLOAD, ADMIN), true);
        List<ApiKey> adminKeys = apiKeyRepo.findAllByUser(adminUser);
        // Existing keys are left alone, so a secret is logged only on first start or after every
        // Admin key is removed.
        if (adminKeys.isEmpty()) {
            ApiKey apiKey = new ApiKey(UUID.randomUUID().toString(), adminUser);
            apiKeyRepo.save(apiKey);
            LOGGER.info("\n************** ADMIN SETUP **************\n\n Api key: {}\n\n************** ADMIN SETUP **************", apiKey.getSecret());
        }
    }

    /**
     * Find-or-create by name: an existing user keeps its identity but has permissions, enabled and
     * builtin overwritten with the given values.
     */
    private User configureBuiltinUser(String name, List<Permission> permissions, boolean enable) {
        User user = userRepo.findByUsername(name);
        if (user == null) {
            LOGGER.info("Creating default user: " + name);
            user = new User(name);
        }
        user.setPermissions(permissions);
        user.setEnabled(enable);
        user.setBuiltin(true);
        // Persists the user before setupAdminUser builds an ApiKey that refers to it.
        userRepo.save(user);
        return user;
    }
}
