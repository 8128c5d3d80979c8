package io.contextmap.example.kafka;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * An embedded Kafka broker (of spring-kafka-test) stands in for a Kafka server, on loopback port
 * 19092.
 */
@Configuration
public class EmbeddedKafkaConfiguration {

    @Bean
    public EmbeddedKafkaBroker embeddedKafkaBroker() {
        // A single broker on the fixed port 19092 rather than a random one, so that client
        // settings can name it.
        return new EmbeddedKafkaBroker(1).kafkaPorts(19092);
    }
}
