/*
 * Exercises the v1 user endpoints create, set_perms and add_key using the Admin key. Permission
 * names are parsed from one comma-separated parameter and accepted in any letter case. Admin
 * actions require a key whose user is enabled and currently holds ADMIN.
 */
package net.elrotro.cibot;

import java.util.List;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.entity.User;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import static net.elrotro.cibot.util.Permission.ADMIN;
import static net.elrotro.cibot.util.Permission.UPLOAD;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class UserTest extends ServiceTest {

    /**
     * Only the first extra argument is sent, so several permissions go as one string such as
     * "upload,admin".
     */
    private ResultActions call(String action, String key, String username, String... permissions) throws Exception {
        var req = post("/api/v1/user/" + action).header("X-API-Key", key).param("username", username);
        if (permissions.length > 0) req.param("permissions", permissions[0]);
        return mvc.perform(req);
    }

    private String addKey(String username) throws Exception {
        String body = call("add_key", adminKey(), username).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // add_key returns the new secret in the message field, and the regex lifts it out.
        return body.replaceAll(".*\"message\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void createMakesAnEnabledUserWithThePermissions() throws Exception {
        // Lowercase "upload" is stored as UPLOAD, and created users are not builtin.
        call("create", adminKey(), "bob", "upload").andExpect(status().isOk()).andExpect(jsonPath("$.status").value("success"));
        User bob = userRepo.findByUsername("bob");
        assertThat(bob.getPermissions()).containsExactly(UPLOAD);
        assertThat(bob.isEnabled()).isTrue();
        assertThat(bob.isBuiltin()).isFalse();
    }

    @Test
    void setPermsReplacesTheWholeList() throws Exception {
        call("create", adminKey(), "frank", "admin").andExpect(status().isOk());
        // Mixed-case "Upload" replaces the admin permission rather than adding to it.
        call("set_perms", adminKey(), "frank", "Upload").andExpect(status().isOk());
        assertThat(userRepo.findByUsername("frank").getPermissions()).containsExactly(UPLOAD);
        // Without a permissions parameter, the list becomes empty.
        call("set_perms", adminKey(), "frank").andExpect(status().isOk());
        assertThat(userRepo.findByUsername("frank").getPermissions()).isEmpty();
    }

    @Test
    void addKeyReturnsASecretThatActsForTheUser() throws Exception {
        call("create", adminKey(), "dan", "upload").andExpect(status().isOk());
        String key = addKey("dan");
        // The new key belongs to dan, so its user's permissions are dan's.
        assertThat(apiKeyRepo.findBySecret(key).getUser().getPermissions()).containsExactly(UPLOAD);

        // Without ADMIN, the request gets 403 naming the missing permission. Once dan gains admin,
        // the same key passes, so the check reads the user's permissions at request time.
        call("create", key, "erin").andExpect(status().isForbidden()).andExpect(jsonPath("$.message").value("Missing permission ADMIN."));
        call("set_perms", adminKey(), "dan", "upload,admin").andExpect(status().isOk());
        call("create", key, "erin").andExpect(status().isOk());
    }

    @Test
    void adminRightsNeedAnEnabledUserWithAdmin() throws Exception {
        call("create", adminKey(), "gina", "admin").andExpect(status().isOk());
        String key = addKey("gina");
        User gina = userRepo.findByUsername("gina");
        // Disabling gina makes her key fail even though she still holds ADMIN.
        gina.setEnabled(false);
        userRepo.save(gina);
        call("add_key", key, "gina").andExpect(status().isForbidden());

        // A key with no user is refused as well, and no user is created.
        ApiKey userless = apiKeyRepo.save(new ApiKey("userless-key", null, false));
        call("create", userless.getSecret(), "hank").andExpect(status().isForbidden());
        assertThat(userRepo.findByUsername("hank")).isNull();
    }

    @Test
    void existingOrUnknownUsernamesAreRefused() throws Exception {
        call("create", adminKey(), "ivy").andExpect(status().isOk());
        // A second create with a taken name gives 400.
        call("create", adminKey(), "ivy").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("User already exists with that name."));
        for (String action : List.of("set_perms", "add_key")) {
            call(action, adminKey(), "nobody").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.message").value("User does not exist."));
        }
        // Admin still holds ADMIN after all the refused requests.
        assertThat(userRepo.findByUsername("Admin").getPermissions()).contains(ADMIN);
    }
}
