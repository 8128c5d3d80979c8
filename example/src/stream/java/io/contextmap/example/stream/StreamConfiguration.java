package io.contextmap.example.stream;

import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A function bound as input ("orders") and output ("shipments") through the binder of the profile.
 */
@Configuration
public class StreamConfiguration {

    @Bean
    public Function<String, String> ship() {
        // The identity function: each order is passed on unchanged as a shipment.
        return order -> order;
    }
}
