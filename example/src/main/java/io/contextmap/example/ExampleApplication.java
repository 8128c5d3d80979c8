/*
 * Starts Spring Boot, whose component scan covers io.contextmap.example and its subpackages, so
 * each configuration class on the classpath is loaded.
 */
package io.contextmap.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
