package net.elrotro.cibot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point; component scanning starts from this package, so controllers and
 * services must live under net.elrotro.cibot.
 */
@SpringBootApplication
public class CIBotApplication {

    public static void main(String[] args) {
        SpringApplication.run(CIBotApplication.class, args);
    }
}
