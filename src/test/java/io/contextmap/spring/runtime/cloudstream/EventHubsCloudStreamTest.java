package io.contextmap.spring.runtime.cloudstream;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs with the Event Hubs binder alone (see pom.xml); its producer connects to nothing until it
 * sends.
 */
class EventHubsCloudStreamTest {

	@Test
	void outputBindingIsAnEventOfTheNamespace() throws Exception {
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(CloudStreamApplication.class, CloudStreamApplication.with(
					 "--spring.cloud.azure.eventhubs.connection-string=Endpoint=sb://shop-ns.localhost/;SharedAccessKeyName=key;SharedAccessKey=secret"))) {
			JsonNode scan = receiver.next().scan();

			JsonNode shipments = byName(scan.at("/publishedEvents"), "/:shipments");
			assertThat(shipments.at("/properties/Message Broker").asText()).isEqualTo("Azure EventHub");
		}
	}
}
