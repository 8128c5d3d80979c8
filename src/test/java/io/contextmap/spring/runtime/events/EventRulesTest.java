/*
 * Runs RabbitMQScanner over small contexts built by ScanReceiver.scan, and ObsoleteEventCleaner
 * over hand-made events. Each time it reads the scan back as the JSON that would be sent and
 * checks the event names.
 */
package io.contextmap.spring.runtime.events;

import static io.contextmap.spring.runtime.ScanReceiver.names;
import static io.contextmap.spring.runtime.ScanReceiver.scan;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.contextmap.annotations.ContextEvent;
import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.http.SendClient;
import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.scanner.events.ObsoleteEventCleaner;
import io.contextmap.spring.runtime.scanner.events.rabbitmq.RabbitMQScanner;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.annotation.ComponentScan;

class EventRulesTest {

	@Test
	void virtualHostFallsBackToTheRootOneWhenNoneIsConfigured() throws Exception {
		// Empty Parameters and no configured virtual host, so the prefix is the root virtual host:
		// / then colon then orders.
		JsonNode published = scan(new Parameters(), RabbitMQScanner::new, new DirectExchange("orders")).at("/publishedEvents");

		assertThat(names(published)).containsExactly("/:orders");
	}

	@ComponentScan
	static class Payloads {
	}

	/**
	 * publishedBy names the template bean, which is given no exchange.
	 */
	@ContextEvent(publishedBy = "rabbitTemplate")
	static class RefundIssued {
	}

	@Test
	void templateWithoutExchangeGivesItsPayloadNoEvent() throws Exception {
		JsonNode published = scan(new Parameters(), RabbitMQScanner::new, new Payloads(),
				new RabbitTemplate(new CachingConnectionFactory("127.0.0.1"))).at("/publishedEvents");

		// stock-changes comes from StockChanged in the scanned package. The template has no
		// exchange, and no name may end in a colon, as an empty exchange name after the prefix
		// would leave.
		assertThat(names(published)).contains("stock-changes").allMatch(name -> !name.endsWith(":"));
	}

	/**
	 * Puts the events in one scan, runs only the cleaner, and returns the published events as
	 * serialized.
	 */
	private JsonNode clean(Event... events) throws Exception {
		Scan scan = new Scan();
		scan.addPublishedEvents(Set.of(events));
		new ObsoleteEventCleaner().scan(scan);
		return new ObjectMapper().readTree(SendClient.toJson(scan)).at("/publishedEvents");
	}

	/**
	 * Name and display name are the same string, as for an event made from a payload.
	 */
	private Event adhoc(String name) {
		Event event = new Event(name, name);
		event.setAdhocCreatedFromPayload(true);
		return event;
	}

	@Test
	void cleanerReplacesAdhocEventsByRealOnesOfTheSameDisplayName() throws Exception {
		// Seven in, four out. The ad hoc orders yields to shop:orders of the same display name,
		// the two ad hoc stock events leave one, a:prices and b:prices leave one, and unnamed,
		// with a null display name, stays.
		JsonNode published = clean(adhoc("orders"), new Event("shop:orders", "orders"), adhoc("stock"), adhoc("stock"),
				new Event("a:prices", "prices"), new Event("b:prices", "prices"), new Event("unnamed", null));

		assertThat(names(published)).hasSize(4).contains("shop:orders", "stock", "unnamed");
		// Which of the two prices events survives is not fixed here, only that one does.
		assertThat(published.findValuesAsText("displayName")).containsOnlyOnce("prices");
	}
}
