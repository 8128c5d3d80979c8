/*
 * Declares a topic bean, a listener method and an event payload whose event name comes from a
 * property placeholder.
 */
package io.contextmap.example.kafka;

import io.contextmap.annotations.ContextEvent;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * Publishes on the template's default topic and on "customer-events", listens to "invoice-events".
 */
@Configuration
public class KafkaConfiguration {

    @Bean
    public NewTopic customerEvents() {
        // Three partitions and a replication factor of one.
        return new NewTopic("customer-events", 3, (short) 1);
    }

    @KafkaListener(topics = "invoice-events", groupId = "example-app")
    public void onInvoice(String invoice) {
    }

    /**
     * The placeholder resolves to the template's default topic, which then names the event.
     */
    @ContextEvent(publishedBy = "${spring.kafka.template.default-topic}")
    public static class OrderPlaced {
        private String orderId;
        private int quantity;
    }
}
