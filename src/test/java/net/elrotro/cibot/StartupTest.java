/*
 * Checks what the startup runners UserInit and AuthInit leave behind, calling their run methods
 * again by hand. Admin is builtin and enabled, holds UPLOAD then ADMIN, and has one key. A rerun
 * restores Admin's permissions and enabled flag without adding a key. A secret is printed only
 * when a key is actually created.
 */
package net.elrotro.cibot;

import java.util.List;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.entity.User;
import net.elrotro.cibot.init.AuthInit;
import net.elrotro.cibot.init.UserInit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static net.elrotro.cibot.util.Permission.ADMIN;
import static net.elrotro.cibot.util.Permission.UPLOAD;
import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith (OutputCaptureExtension.class)
class StartupTest extends ServiceTest {

    @Autowired
    private UserInit userInit;
    @Autowired
    private AuthInit authInit;

    @Test
    void startupMakesTheBuiltinAdminWithOneKey() {
        User admin = userRepo.findByUsername("Admin");
        // containsExactly also fixes the order: UPLOAD before ADMIN.
        assertThat(admin.getPermissions()).containsExactly(UPLOAD, ADMIN);
        assertThat(admin.isEnabled()).isTrue();
        assertThat(admin.isBuiltin()).isTrue();
        assertThat(apiKeyRepo.findAllByUser(admin)).hasSize(1);

        // A restart restores Admin's permissions and adds no key.
        admin.setPermissions(List.of());
        admin.setEnabled(false);
        userRepo.save(admin);
        userInit.run(null);
        admin = userRepo.findByUsername("Admin");
        assertThat(admin.getPermissions()).containsExactly(UPLOAD, ADMIN);
        assertThat(admin.isEnabled()).isTrue();
        assertThat(apiKeyRepo.findAllByUser(admin)).hasSize(1);
    }

    @Test
    void aNewKeyIsLoggedOnlyWhenNoneExists(CapturedOutput output) {
        List<ApiKey> before = List.copyOf(apiKeyRepo.findAllByUser(userRepo.findByUsername("Admin")));
        // Only output written after this offset is checked, so messages from the context's own
        // startup don't count.
        int start = output.getOut().length();
        authInit.run(null);
        // Keys already exist, so this AuthInit run prints no SETUP text.
        assertThat(output.getOut().substring(start)).doesNotContain("SETUP");

        // With every key gone, AuthInit creates a key with no user and prints its secret under
        // "Api Key:".
        apiKeyRepo.deleteAll();
        authInit.run(null);
        ApiKey setupKey = apiKeyRepo.findAll().iterator().next();
        assertThat(setupKey.getUser()).isNull();
        assertThat(output.getOut()).contains("Api Key: " + setupKey.getSecret());

        // UserInit then gives Admin a new key, different from the deleted one, and prints it under
        // "Api key:" with a lowercase k.
        userInit.run(null);
        String adminKey = adminKey();
        assertThat(adminKey).isNotEqualTo(before.get(0).getSecret());
        assertThat(output.getOut()).contains("Api key: " + adminKey);
    }
}
