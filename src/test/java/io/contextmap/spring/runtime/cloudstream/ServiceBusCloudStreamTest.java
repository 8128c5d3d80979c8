/*
 * Starts the Cloud Stream application with the Service Bus binder, under namespace shop-ns and
 * with queue entities. It checks the events named namespace, colon, destination, which carry the
 * broker name and the entity type.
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
 * Runs with the Service Bus binder alone (see pom.xml). The processor of the input binding connects
 * at start: the domain name keeps it on loopback, where nothing answers.
 */
class ServiceBusCloudStreamTest {

	@Test
	void bindingsAreEventsOfTheNamespace() throws Exception {
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(CloudStreamApplication.class, CloudStreamApplication.with(
					 "--spring.cloud.azure.servicebus.namespace=shop-ns", "--spring.cloud.azure.servicebus.domain-name=localhost",
					 "--spring.cloud.azure.servicebus.connection-string=Endpoint=sb://shop-ns.localhost/;SharedAccessKeyName=key;SharedAccessKey=secret",
					 "--spring.cloud.azure.servicebus.entity-type=queue"))) {
			JsonNode scan = receiver.next().scan();

			// The prefix is the namespace alone, shop-ns, without the domain name that the
			// endpoint host carries.
			JsonNode shipments = byName(scan.at("/publishedEvents"), "shop-ns:shipments");
			assertThat(shipments.at("/properties/Message Broker").asText()).isEqualTo("Azure ServiceBus");
			assertThat(shipments.at("/properties/Type").asText()).isEqualTo("queue");
			// Only the input binding's destination, orders, is subscribed.
			assertThat(names(scan.at("/subscribedEvents"))).containsExactly("shop-ns:orders");
		}
	}
}
