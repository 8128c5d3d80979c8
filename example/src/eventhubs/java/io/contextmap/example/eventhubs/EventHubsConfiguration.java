/*
 * Defines two Event Hubs client beans, a producer and an async consumer, each built from the one
 * configured connection string with its own hub name appended, plus a payload class tied to the
 * producer by bean name.
 */
package io.contextmap.example.eventhubs;

import com.azure.messaging.eventhubs.EventHubClientBuilder;
import com.azure.messaging.eventhubs.EventHubConsumerAsyncClient;
import com.azure.messaging.eventhubs.EventHubProducerClient;

import io.contextmap.annotations.ContextEvent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Produces to "orders-hub" and consumes "payments-hub". The clients connect to nothing until they
 * are used, so no Event Hubs namespace is needed.
 */
@Configuration
public class EventHubsConfiguration {

    @Value("${app.eventhubs.connection-string}")
    private String connectionString;

    @Bean(destroyMethod = "close")
    public EventHubProducerClient ordersHub() {
        // The hub name is appended as is, with no separator, so the configured value decides how
        // the suffix is read.
        return new EventHubClientBuilder().connectionString(connectionString + "orders-hub").buildProducerClient();
    }

    @Bean(destroyMethod = "close")
    public EventHubConsumerAsyncClient paymentsHub() {
        return new EventHubClientBuilder().connectionString(connectionString + "payments-hub")
                .consumerGroup(EventHubClientBuilder.DEFAULT_CONSUMER_GROUP_NAME).buildAsyncConsumerClient();
    }

    /**
     * publishedBy names the bean made by ordersHub(), whose bean name is its method name.
     */
    @ContextEvent(publishedBy = "ordersHub")
    public static class OrderPlaced {
        private String orderId;
        private int quantity;
    }
}
