/*
 * Starts an embedded single-broker Kafka on a free port and points the Cloud Stream Kafka binder
 * at it. It checks that the output destination is published and the input destination subscribed,
 * each named by its topic alone.
 */
package io.contextmap.spring.runtime.cloudstream;

import static io.contextmap.spring.runtime.ScanReceiver.byName;
import static io.contextmap.spring.runtime.ScanReceiver.names;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.contextmap.spring.runtime.ScanReceiver;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Runs with the Kafka binder alone (see pom.xml), on an embedded Kafka broker.
 */
class KafkaCloudStreamTest {

	@Test
	void bindingsAreTopicEvents() throws Exception {
		// kafkaPorts(0) lets the broker pick a free port, which getBrokersAsString reports once
		// afterPropertiesSet has started it.
		EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1).kafkaPorts(0);
		kafka.afterPropertiesSet();
		try (ScanReceiver receiver = new ScanReceiver();
			 ConfigurableApplicationContext context = receiver.start(CloudStreamApplication.class,
					 CloudStreamApplication.with("--spring.cloud.stream.kafka.binder.brokers=" + kafka.getBrokersAsString()))) {
			JsonNode scan = receiver.next().scan();

			// The event name is the bare destination, with no virtual host or namespace before a
			// colon.
			assertThat(byName(scan.at("/publishedEvents"), "shipments").at("/properties/Message Broker").asText()).isEqualTo("Kafka");
			assertThat(names(scan.at("/subscribedEvents"))).containsExactly("orders");
		} finally {
			kafka.destroy();
		}
	}
}
