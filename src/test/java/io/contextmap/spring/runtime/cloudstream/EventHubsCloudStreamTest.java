package io.contextmap.spring.runtime.cloudstream;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs with the Event Hubs binder alone (see pom.xml); its producer connects to nothing until it
 * sends. The input binding's processor needs a checkpoint store, here one on loopback where nothing
 * answers: its connections fail in the background.
 */
class EventHubsCloudStreamTest {

	@Test
	void bindingsAreEventsOfTheNamespace() throws Exception {
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(CloudStreamApplication.class, CloudStreamApplication.with(
					 "--spring.cloud.azure.eventhubs.connection-string=Endpoint=sb://shop-ns.localhost/;SharedAccessKeyName=key;SharedAccessKey=secret",
					 "--spring.cloud.azure.eventhubs.processor.checkpoint-store.account-name=shopstore",
					 "--spring.cloud.azure.eventhubs.processor.checkpoint-store.account-key=c2VjcmV0",
					 "--spring.cloud.azure.eventhubs.processor.checkpoint-store.container-name=checkpoints",
					 "--spring.cloud.azure.eventhubs.processor.checkpoint-store.endpoint=http://127.0.0.1:10000/shopstore",
					 "--spring.lifecycle.timeout-per-shutdown-phase=1s"))) {
			JsonNode scan = receiver.next().scan();

			// Here the published name carries "/:" before the hub, not the namespace.
			JsonNode shipments = byName(scan.at("/publishedEvents"), "/:shipments");
			assertThat(shipments.at("/properties/Message Broker").asText()).isEqualTo("Azure EventHub");
			// The input binding alone is subscribed; the output binding is not listed there.
			assertThat(names(scan.at("/subscribedEvents"))).containsExactly("/:orders");
		}
	}
}
