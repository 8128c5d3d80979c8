package io.contextmap.example.rabbitmq;

import io.contextmap.annotations.ContextEvent;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Publishes on the "orders" exchange and on the template's exchange, subscribes to "payments".
 * No RabbitMQ server is needed: nothing is sent or declared before a connection is made.
 */
@Configuration
public class RabbitConfiguration {

    @Bean
    public TopicExchange ordersExchange() {
        return new TopicExchange("orders");
    }

    @Bean
    public FanoutExchange paymentsExchange() {
        return new FanoutExchange("payments");
    }

    @Bean
    public Queue paymentEvents() {
        return new Queue("payment-events");
    }

    @Bean
    public Binding paymentsBinding() {
        // Inside a @Configuration class these calls return the existing beans, not new Queue and
        // Exchange instances.
        return BindingBuilder.bind(paymentEvents()).to(paymentsExchange());
    }

    /**
     * Names the ordersExchange bean, so the event is tied to the "orders" exchange.
     */
    @ContextEvent(publishedBy = "ordersExchange")
    public static class OrderPlaced {
        private String orderId;
        private int quantity;
    }
}
