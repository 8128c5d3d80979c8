package io.contextmap.example.jms;

import io.contextmap.annotations.ContextEvent;

import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.annotation.JmsListener;

/**
 * Publishes on the template's default destination, a queue and a topic, listens to "payment-queue",
 * on Spring Boot's embedded ActiveMQ broker.
 */
@Configuration
public class JmsConfiguration {

    @Bean
    public Queue invoiceQueue() {
        return new ActiveMQQueue("invoice-queue");
    }

    @Bean
    public Topic priceTopic() {
        return new ActiveMQTopic("price-topic");
    }

    /**
     * Declares the subscription to "payment-queue"; each message arrives as a String.
     */
    @JmsListener(destination = "payment-queue")
    public void onPayment(String payment) {
    }

    /**
     * Names the jmsTemplate bean, so the event goes with the template's default destination.
     */
    @ContextEvent(publishedBy = "jmsTemplate")
    public static class OrderPlaced {
        private String orderId;
        private int quantity;
    }
}
