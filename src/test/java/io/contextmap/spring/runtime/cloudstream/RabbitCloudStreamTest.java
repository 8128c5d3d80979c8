/*
 * Starts the Cloud Stream application with the Rabbit binder under virtual host shop. It checks
 * that each destination becomes an event named virtual host, colon, destination, with the bare
 * destination as display name and RabbitMQ as broker.
 */
package io.contextmap.spring.runtime.cloudstream;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs with the Rabbit binder alone (see pom.xml); no RabbitMQ server runs, so the binder defers
 * its declarations.
 */
class RabbitCloudStreamTest {

	@Test
	void bindingsAreEventsOfTheirVirtualHost() throws Exception {
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(CloudStreamApplication.class,
					 CloudStreamApplication.with("--spring.rabbitmq.virtual-host=shop"))) {
			JsonNode scan = receiver.next().scan();

			// shop from the virtual host, shipments from the ship-out-0 destination.
			JsonNode shipments = byName(scan.at("/publishedEvents"), "shop:shipments");
			assertThat(shipments.at("/displayName").asText()).isEqualTo("shipments");
			assertThat(shipments.at("/properties/Message Broker").asText()).isEqualTo("RabbitMQ");
			// The input binding's destination is subscribed; its group, shipping, plays no part in
			// the name.
			assertThat(names(scan.at("/subscribedEvents"))).containsExactly("shop:orders");
		}
	}
}
