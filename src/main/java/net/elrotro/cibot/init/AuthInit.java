/*
 * Spring startup runner that checks whether the api_keys table is empty. If it is, the runner
 * creates one random UUID key with no expiry, no owner and singleUse false, saves it, and logs its
 * secret inside a setup banner. If any key already exists, it does nothing.
 */
package net.elrotro.cibot.init;

import java.util.UUID;

import net.elrotro.cibot.entity.ApiKey;
import net.elrotro.cibot.repo.ApiKeyRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class AuthInit implements ApplicationRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthInit.class);

    private final ApiKeyRepo apiKeyRepo;

    public AuthInit(ApiKeyRepo apiKeyRepo) {
        this.apiKeyRepo = apiKeyRepo;
    }

    @Override
    public void run(ApplicationArguments args) {
        // Checking the count first means a restart never adds another setup key while any key
        // exists.
        if (apiKeyRepo.count() == 0) {
            ApiKey apiKey = new ApiKey(UUID.randomUUID().toString(), null, false);
            apiKeyRepo.save(apiKey);//Save the api key.
            LOGGER.info("\n" +
                    "************ SETUP ************\n" +
                    "\n" +
                    "Api Key: {}\n" +
                    "\n" +
                    "************ SETUP ************",
                    apiKey.getSecret()
            );
        }
    }
}
