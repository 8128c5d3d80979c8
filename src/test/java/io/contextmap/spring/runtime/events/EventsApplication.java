package io.contextmap.spring.runtime.events;

import ch.qos.logback.classic.LoggerContext;

import com.azure.messaging.eventhubs.EventHubClientBuilder;
import com.azure.messaging.eventhubs.EventHubConsumerAsyncClient;
import com.azure.messaging.eventhubs.EventHubConsumerClient;
import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;
import com.azure.messaging.eventhubs.EventHubProducerClient;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.contextmap.annotations.ContextEvent;

import java.util.List;
import java.util.Map;

import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.logback.AmqpAppender;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * An application that publishes and subscribes through RabbitMQ, Kafka, JMS and Azure Event Hubs.
 */
@SpringBootApplication
public class EventsApplication {

	/**
	 * Ends with an open EntityPath; each client appends its hub name.
	 */
	private static final String EVENT_HUBS = "Endpoint=sb://shop-ns.localhost/;SharedAccessKeyName=key;SharedAccessKey=secret;EntityPath=";

	// RabbitMQ: the template's exchange (spring.rabbitmq.template.exchange), two exchanges, of
	// which "payments" is bound here, and an appender that logs to an exchange

	@Bean
	public TopicExchange ordersExchange() {
		return new TopicExchange("orders");
	}

	@Bean
	public FanoutExchange paymentsExchange() {
		return new FanoutExchange("payments");
	}

	@Bean
	public org.springframework.amqp.core.Queue paymentEvents() {
		return new org.springframework.amqp.core.Queue("payment-events");
	}

	@Bean
	public Binding paymentsBinding() {
		// Calls to @Bean methods on this proxied configuration return the registered beans, so the
		// binding joins the same queue and exchange.
		return BindingBuilder.bind(paymentEvents()).to(paymentsExchange());
	}

	@Bean
	public AmqpAppender auditAppender() {
		AmqpAppender appender = new AmqpAppender();
		appender.setExchangeName("audit");
		((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("audit").addAppender(appender);
		return appender;
	}

	// Kafka: the template's default topic (spring.kafka.template.default-topic), two topics, of
	// which "invoice-events" is listened to here, as the second topic of a listener

	@Bean
	public NewTopic customerEvents() {
		// Three partitions, replication factor 1, which a one-node embedded broker can hold.
		return new NewTopic("customer-events", 3, (short) 1);
	}

	@Bean
	public NewTopic invoiceEvents() {
		return new NewTopic("invoice-events", 1, (short) 1);
	}

	/**
	 * The groupId is given here, so no consumer group property is needed.
	 */
	@KafkaListener(topics = {"refund-events", "invoice-events"}, groupId = "orders-service")
	public void onInvoice(String invoice) {
	}

	// JMS: the template's default destination (spring.jms.template.default-destination), a queue,
	// a topic and a listener

	@Bean
	public Queue invoiceQueue() {
		// ActiveMQQueue is a javax Queue, so it is reported with the Type queue.
		return new ActiveMQQueue("invoice-queue");
	}

	@Bean
	public Topic priceTopic() {
		return new ActiveMQTopic("price-topic");
	}

	@JmsListener(destination = "payment-queue")
	public void onPayment(String payment) {
	}

	// Azure Event Hubs: producers and consumers, built from a connection string

	@Bean
	public EventHubProducerClient ordersHub() {
		return new EventHubClientBuilder().connectionString(EVENT_HUBS + "orders-hub").buildProducerClient();
	}

	@Bean
	public EventHubProducerAsyncClient pricesHub() {
		return new EventHubClientBuilder().connectionString(EVENT_HUBS + "prices-hub").buildAsyncProducerClient();
	}

	@Bean
	public EventHubConsumerClient paymentsHub() {
		return new EventHubClientBuilder().connectionString(EVENT_HUBS + "payments-hub")
				.consumerGroup(EventHubClientBuilder.DEFAULT_CONSUMER_GROUP_NAME).buildConsumerClient();
	}

	@Bean
	public EventHubConsumerAsyncClient invoicesHub() {
		return new EventHubClientBuilder().connectionString(EVENT_HUBS + "invoices-hub")
				.consumerGroup(EventHubClientBuilder.DEFAULT_CONSUMER_GROUP_NAME).buildAsyncConsumerClient();
	}

	// Payloads

	public enum Status {
		NEW, PAID
	}

	/**
	 * quantity, an int, shows as a number node under the element of lines.
	 */
	public record Line(String sku, int quantity) {
	}

	/**
	 * Published on the "orders" exchange bean and on the Kafka topic of a placeholder.
	 */
	@ContextEvent(publishedBy = {"ordersExchange", "${app.order-topic}"})
	public static class OrderPlaced {
		// Appears as order_id in the payload.
		@JsonProperty("order_id")
		private String id;
		@JsonIgnore
		private String internalNote;
		private Status status;
		private List<Line> lines;
		private Map<String, String> labels;
		// Refers to its own type; the scan cuts this loop off.
		private OrderPlaced replaces;
		private transient String cache;
	}

	/**
	 * Published on a topic that no broker knows.
	 */
	@ContextEvent(publishedBy = "stock-changes")
	public static class StockChanged {
		/**
		 * Reported with the dataType boolean.
		 */
		private boolean available;
	}
}
