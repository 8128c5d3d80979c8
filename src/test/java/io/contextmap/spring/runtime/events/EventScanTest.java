/*
 * Starts EventsApplication once for the whole class, against an embedded Kafka and a loopback
 * receiver, and takes its single scan. The published and subscribed event lists are kept in static
 * fields that every test reads. The tests check one broker each, then the payloads attached to
 * events. AfterAll closes the application, the receiver and the broker in reverse order of their
 * start.
 */
package io.contextmap.spring.runtime.events;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * The events of one started application, which uses every broker; Kafka runs embedded, JMS on
 * Boot's embedded ActiveMQ, and no RabbitMQ or Event Hubs server is needed.
 */
class EventScanTest {

	private static EmbeddedKafkaBroker kafka;
	private static ScanReceiver receiver;
	private static ConfigurableApplicationContext application;
	private static JsonNode published;
	private static JsonNode subscribed;

	@BeforeAll
	static void startApplication() throws Exception {
		kafka = new EmbeddedKafkaBroker(1).kafkaPorts(0);
		kafka.afterPropertiesSet();
		receiver = new ScanReceiver();
		// default-topic and app.order-topic both name order-events, so the template's topic and
		// the placeholder in OrderPlaced's publishedBy give one event.
		application = receiver.start(EventsApplication.class, "--spring.kafka.bootstrap-servers=" + kafka.getBrokersAsString(),
				"--spring.kafka.template.default-topic=order-events", "--app.order-topic=order-events",
				"--spring.rabbitmq.virtual-host=shop", "--spring.rabbitmq.template.exchange=shipments",
				"--spring.jms.template.default-destination=order-queue");
		// One scan per start, so every test reads this same scan rather than starting the
		// application again.
		JsonNode scan = receiver.next().scan();
		published = scan.at("/publishedEvents");
		subscribed = scan.at("/subscribedEvents");
	}

	@AfterAll
	static void stopApplication() {
		application.close();
		receiver.close();
		kafka.destroy();
	}

	@Test
	void rabbitMqExchangesAreEvents() {
		JsonNode shipments = byName(published, "shop:shipments");
		assertThat(shipments.at("/displayName").asText()).isEqualTo("shipments");
		assertThat(shipments.at("/properties/Message Broker").asText()).isEqualTo("RabbitMQ");
		// Neither the virtual host nor the port is read from a server: shop comes from the command
		// line, and 5672 is RabbitMQ's default port, as none is configured.
		assertThat(shipments.at("/properties/Virtual Host").asText()).isEqualTo("shop");
		assertThat(shipments.at("/properties/Port").asText()).isEqualTo("5672");
		// orders is a TopicExchange bean, hence the topic exchange type.
		assertThat(byName(published, "shop:orders").at("/properties/Exchange Type").asText()).isEqualTo("topic");
		// audit comes from the AmqpAppender's exchange name, not from an exchange bean.
		assertThat(names(published)).contains("shop:audit");
		// the exchange that is bound here is subscribed, not published
		assertThat(names(subscribed)).contains("shop:payments");
		assertThat(names(published)).doesNotContain("shop:payments");
	}

	@Test
	void kafkaTopicsAreEvents() {
		assertThat(byName(published, "order-events").at("/properties/Message Broker").asText()).isEqualTo("Kafka");
		JsonNode customerEvents = byName(published, "customer-events");
		// customer-events is the NewTopic bean with 3 partitions and replication factor 1.
		assertThat(customerEvents.at("/properties/Partitions").asText()).isEqualTo("3");
		assertThat(customerEvents.at("/properties/Replication Factor").asText()).isEqualTo("1");
		// every topic that is listened to here is subscribed, not published
		assertThat(names(subscribed)).contains("refund-events", "invoice-events");
		// invoice-events is also a NewTopic bean, yet the listener on it makes it subscribed only;
		// refund-events exists only as a listener topic.
		assertThat(names(published)).doesNotContain("invoice-events");
	}

	@Test
	void jmsDestinationsAreEvents() {
		assertThat(byName(published, "order-queue").at("/properties/Message Broker").asText()).isEqualTo("JMS");
		// invoice-queue and price-topic are JMS Queue and Topic beans, typed to match, while
		// order-queue comes from the template's default destination.
		assertThat(byName(published, "invoice-queue").at("/properties/Type").asText()).isEqualTo("queue");
		assertThat(byName(published, "price-topic").at("/properties/Type").asText()).isEqualTo("topic");
		// payment-queue is the @JmsListener destination.
		assertThat(names(subscribed)).contains("payment-queue");
	}

	@Test
	void eventHubClientsAreEvents() {
		// The prefix is the full endpoint host from the connection string, shop-ns.localhost, and
		// the hub is the EntityPath appended to it.
		JsonNode orders = byName(published, "shop-ns.localhost:orders-hub");
		assertThat(orders.at("/properties/Namespace").asText()).isEqualTo("shop-ns.localhost");
		assertThat(orders.at("/properties/EventHub Name").asText()).isEqualTo("orders-hub");
		assertThat(names(published)).contains("shop-ns.localhost:prices-hub");
		// Consumer clients, synchronous or asynchronous, are subscribed, while the two producer
		// clients are published.
		assertThat(names(subscribed)).contains("shop-ns.localhost:payments-hub", "shop-ns.localhost:invoices-hub");
	}

	@Test
	void annotatedPayloadsAreAttachedToTheirEvents() {
		// OrderPlaced lists both the orders exchange bean and the order-events placeholder, so
		// both events carry the same payload node.
		JsonNode payload = byName(published, "shop:orders").at("/payloadsAsJsonNode/0");
		assertThat(byName(published, "order-events").at("/payloadsAsJsonNode/0")).isEqualTo(payload);
		assertThat(payload.at("/dataType").asText()).isEqualTo("OrderPlaced");
		JsonNode properties = payload.at("/properties");
		// Fields keep their declared order, and order_id is the @JsonProperty name. The
		// @JsonIgnore and transient fields are left out: 7 declared, 5 shown.
		assertThat(properties.fieldNames()).toIterable().containsExactly("order_id", "status", "lines", "labels", "replaces");
		// The example for an enum joins its constants NEW and PAID with a comma and a space.
		assertThat(properties.at("/status/example").asText()).isEqualTo("NEW, PAID");
		// List elements are described under element, and the int quantity of Line becomes a number
		// node.
		assertThat(properties.at("/lines/element/properties/quantity/kind").asText()).isEqualTo("ScannedNumberNode");
		// a loop through its own type is cut off
		assertThat(properties.at("/replaces/kind").asText()).isEqualTo("ScannedAnonymousObjectNode");

		// a publisher that no broker knows gets one event made from the payload
		JsonNode stock = byName(published, "stock-changes");
		// Marks the event made from StockChanged, whose boolean field keeps the data type boolean.
		assertThat(stock.at("/adhocCreatedFromPayload").asBoolean()).isTrue();
		assertThat(stock.at("/payloadsAsJsonNode/0/properties/available/dataType").asText()).isEqualTo("boolean");
		// No two published events share a display name after cleaning.
		assertThat(published.findValuesAsText("displayName")).doesNotHaveDuplicates();
	}
}
