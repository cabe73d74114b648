/*
 * Admin-only HTTP endpoints under /api/v1/user that create users, replace a user's permission list
 * and issue new API keys. Each handler first calls auth.requirePermission(ADMIN), then looks the
 * user up by username through UserRepo. It returns a bad request when that lookup contradicts the
 * action, and otherwise saves the change and answers ok.
 */
package net.elrotro.cibot.controller.v1;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.covers1624.quack.collection.StreamableIterable;
import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.entity.User;
import net.elrotro.cibot.repo.ApiKeyRepo;
import net.elrotro.cibot.repo.UserRepo;
import net.elrotro.cibot.security.ApiAuth;
import net.elrotro.cibot.util.Permission;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import static net.elrotro.cibot.util.Permission.ADMIN;

@Controller
@RequestMapping ("/api/v1/user")
public class UserController {

    private final ApiKeyRepo apiKeyRepo;
    private final UserRepo userRepo;

    public UserController(ApiKeyRepo apiKeyRepo, UserRepo userRepo) {
        this.apiKeyRepo = apiKeyRepo;
        this.userRepo = userRepo;
    }

    @PostMapping ("create")
    public ResponseEntity<ApiResponse> createUser(ApiAuth auth, @RequestParam ("username") String username, @RequestParam (value = "permissions", required = false) @Nullable String permissions) {
        // Runs before any repository access, so the permission check comes ahead of the existence
        // checks and their distinct error messages.
        auth.requirePermission(ADMIN);
        User user = userRepo.findByUsername(username);
        // Username is the lookup key, so a duplicate name is refused rather than overwriting the
        // stored user.
        if (user != null) {
            return ApiResponse.badRequest("User already exists with that name.");
        }
        user = new User(username);
        // A missing or empty permissions parameter yields an empty list, so the new user is saved
        // with no permissions.
        user.setPermissions(parsePermissions(permissions));
        userRepo.save(user);
        return ApiResponse.ok();
    }

    @PostMapping ("set_perms")
    public ResponseEntity<ApiResponse> setPermissions(ApiAuth auth, @RequestParam ("username") String username, @RequestParam (value = "permissions", required = false) @Nullable String permissions) {
        auth.requirePermission(ADMIN);
        User user = userRepo.findByUsername(username);
        if (user == null) {
            return ApiResponse.badRequest("User does not exist.");
        }
        // Replaces the whole list rather than adding to it, so omitting the parameter clears every
        // permission the user had.
        user.setPermissions(parsePermissions(permissions));
        userRepo.save(user);
        return ApiResponse.ok();
    }

    @PostMapping ("add_key")
    public ResponseEntity<ApiResponse> addApiKey(ApiAuth auth, @RequestParam ("username") String username) {
        auth.requirePermission(ADMIN);
        User user = userRepo.findByUsername(username);
        if (user == null) {
            return ApiResponse.badRequest("User does not exist.");
        }
        // The secret is a random UUID string, and earlier keys for the user are kept, so each call
        // adds one more.
        ApiKey apiKey = new ApiKey(UUID.randomUUID().toString(), user);
        apiKeyRepo.save(apiKey);
        // The new secret is returned in the response body so the caller can learn it.
        return ResponseEntity.ok(new ApiResponse("success", apiKey.getSecret()));
    }

    // Turns a comma-separated list such as "upload,admin" into [UPLOAD, ADMIN]. Entries are
    // upper-cased with Locale.ROOT but not trimmed, so each must match a constant name exactly
    // apart from case, and Enum.valueOf throws IllegalArgumentException otherwise. Duplicates are
    // kept in their given order.
    private static List<Permission> parsePermissions(@Nullable String permissions) {
        if (StringUtils.isEmpty(permissions)) return List.of();

        return StreamableIterable.of(permissions.split(","))
                .map(e -> e.toUpperCase(Locale.ROOT))
                .map(Permission::valueOf)
                .toLinkedList();
    }
}
