/*
 * Starts the Spring Boot application from main, with EnableMyDb applied to the configuration class
 * next to the usual auto-configuration.
 */
package net.mivonia.db;

import net.mivonia.db.annotation.EnableMyDb;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableMyDb
public class DbApplication {

    public static void main(String[] args) {
        SpringApplication.run(DbApplication.class, args);
    }



}
