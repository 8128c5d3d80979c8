/*
 * Collects Event Hubs used directly through Azure SDK client beans and records them on the Scan.
 * Sync and async consumer clients supply subscribed hub names, and sync and async producer clients
 * supply published events. Names are "namespace:hub", or just the hub name when the namespace is
 * blank. A hub that is also consumed is left out of the published events. Payload classes are then
 * attached to the published events through EventFunctions, with publisher names resolved through
 * producer beans or SpEL. The scan has no precondition and always sets both execution flags.
 */
package io.contextmap.spring.runtime.scanner.events.azure.eventhub;

import com.azure.messaging.eventhubs.EventHubConsumerAsyncClient;
import com.azure.messaging.eventhubs.EventHubConsumerClient;
import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;
import com.azure.messaging.eventhubs.EventHubProducerClient;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureEventHubScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(AzureEventHubScanner.class);
    private final ScanApplicationContext context;

    public AzureEventHubScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {

        logger.info("Scanning Azure EventHub events");

        // Subscribed names are gathered first because the published side uses them to exclude hubs
        // that are also consumed.
        Set<String> subscribedEventHubs = getSubscribedEventHubs();

        Set<Event> publishedEvents = getPublishedEventHubs(subscribedEventHubs);
        data.addPublishedEvents(publishedEvents);
        data.getExecution().setScannedPublishedEvents(true);

        // Subscribed events use the full name for both constructor arguments, whereas published
        // events pass the plain hub name as the second argument.
        Set<Event> subscribedEvents = subscribedEventHubs.stream().map(name -> new Event(name, name)).collect(Collectors.toSet());
        data.addSubscribedEvents(subscribedEvents);
        data.getExecution().setScannedSubscribedEvents(true);
    }

    /**
     * Both sources go into a HashSet, so a hub seen by both the sync and the async client appears
     * once.
     */
    private Set<String> getSubscribedEventHubs() {
        Set<String> names = new HashSet<>();
        names.addAll(getSubscribedEventHubsFromEventHubConsumerClient());
        names.addAll(getSubscribedEventHubsFromEventHubConsumerAsyncClient());
        return names;
    }

    private Set<String> getSubscribedEventHubsFromEventHubConsumerClient() {
        var beans = this.context.getBeansOfType("com.azure.messaging.eventhubs.EventHubConsumerClient");
        if (beans.isEmpty()) return Collections.emptySet();

        Set<String> eventHubFullnames = new HashSet<>();
        beans.values().forEach(bean -> {

            // Beans are looked up by class name string and then cast to the client type.
            var client = (EventHubConsumerClient) bean;
            String eventHubName = client.getEventHubName();
            String namespace = client.getFullyQualifiedNamespace();

            String fullName = formatName(namespace, eventHubName);

            // When the namespace is blank, formatName returns the hub name itself, which may be
            // null or empty. Those cases are skipped here.
            if (fullName != null && !fullName.isEmpty()) {
                eventHubFullnames.add(fullName);
            }
        });

        return eventHubFullnames;
    }

    private Set<String> getSubscribedEventHubsFromEventHubConsumerAsyncClient() {
        var beans = this.context.getBeansOfType("com.azure.messaging.eventhubs.EventHubConsumerAsyncClient");
        if (beans.isEmpty()) return Collections.emptySet();

        Set<String> eventHubFullnames = new HashSet<>();
        beans.values().forEach(bean -> {

            var client = (EventHubConsumerAsyncClient) bean;
            String eventHubName = client.getEventHubName();
            String namespace = client.getFullyQualifiedNamespace();

            String fullName = formatName(namespace, eventHubName);

            if (fullName != null && !fullName.isEmpty()) {
                eventHubFullnames.add(fullName);
            }
        });

        return eventHubFullnames;
    }

    private Set<Event> getPublishedEventHubs(Set<String> subscribedEventHubs) {

        // Events are keyed by full name, so an async client's event replaces a sync client's event
        // with the same name.
        Map<String, Event> publishedEvents = new HashMap<>();

        getPublishedEventHubsFromEventHubProducerClients(subscribedEventHubs)
                .forEach(e -> publishedEvents.put(e.getName(), e));

        getPublishedEventHubsFromEventHubProducerAsyncClients(subscribedEventHubs)
                .forEach(e -> publishedEvents.put(e.getName(), e));

        // Payloads are attached only after both producer sources are merged, so matching is done
        // against full names.
        Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers =
                EventFunctions.getPayloadProperties(this.context, this::resolveEventHubNameFromPublishedByName);

        EventFunctions.addPayloadsToEvents(eventClassToPublishers, publishedEvents);

        return new HashSet<>(publishedEvents.values());
    }

    private Set<Event> getPublishedEventHubsFromEventHubProducerClients(Set<String> subscribedEventHubs) {

        var beans = this.context.getBeansOfType("com.azure.messaging.eventhubs.EventHubProducerClient");
        if (beans.isEmpty()) return Collections.emptySet();

        Set<Event> events = new HashSet<>();
        beans.values().forEach(bean -> {

            var client = (EventHubProducerClient) bean;
            String eventHubName = client.getEventHubName();
            String namespace = client.getFullyQualifiedNamespace();

            String fullName = formatName(namespace, eventHubName);

            // Empty or null names are dropped, so no event in the map is keyed by an empty string.
            if (fullName == null || fullName.isEmpty()) return;
            // A hub that this application both produces to and consumes from is reported only as
            // subscribed.
            if (subscribedEventHubs.contains(fullName)) return;

            var event = new Event(fullName, eventHubName);
            event.addPropertyIfValueNotBlank("Message Broker", "Azure EventHub");
            event.addPropertyIfValueNotBlank("Namespace", namespace);
            event.addPropertyIfValueNotBlank("EventHub Name", eventHubName);
            events.add(event);
        });

        return events;
    }

    private Set<Event> getPublishedEventHubsFromEventHubProducerAsyncClients(Set<String> subscribedEventHubs) {

        var beans = this.context.getBeansOfType("com.azure.messaging.eventhubs.EventHubProducerAsyncClient");
        if (beans.isEmpty()) return Collections.emptySet();

        Set<Event> events = new HashSet<>();
        beans.values().forEach(bean -> {

            var client = (EventHubProducerAsyncClient) bean;
            String eventHubName = client.getEventHubName();
            String namespace = client.getFullyQualifiedNamespace();

            String fullName = formatName(namespace, eventHubName);

            if (fullName == null || fullName.isEmpty()) return;
            if (subscribedEventHubs.contains(fullName)) return;

            var event = new Event(fullName, eventHubName);
            event.addPropertyIfValueNotBlank("Message Broker", "Azure EventHub");
            event.addPropertyIfValueNotBlank("Namespace", namespace);
            event.addPropertyIfValueNotBlank("EventHub Name", eventHubName);
            events.add(event);
        });

        return events;
    }

    private String formatName(String namespace, String eventHubName) {
        String formattedNamespace = formatNamespace(namespace);
        // With namespace "ns1" and hub "orders" the result is "ns1:orders". With a blank namespace
        // it is "orders".
        if (formattedNamespace.isEmpty()) return eventHubName;

        return formattedNamespace + ":" + eventHubName;
    }

    private String formatNamespace(String namespace) {
        if (namespace == null || namespace.trim().isEmpty()) {

            return "";
        }

        return namespace;
    }

    private String resolveEventHubNameFromPublishedByName(Class<?> eventClass, String publishedByName) {

        // A bean with the publisher's name supplies the Event Hubs name directly. If no such bean
        // exists, the name is treated as a SpEL expression.
        Optional<Object> optionalBean = this.context.getBeanByName(publishedByName);
        if (optionalBean.isPresent()) {

            Object bean = optionalBean.get();

            if (bean instanceof EventHubProducerClient) {
                EventHubProducerClient client = (EventHubProducerClient) bean;
                String eventHubName = client.getEventHubName();
                String namespace = client.getFullyQualifiedNamespace();

                return formatName(namespace, eventHubName);
            }

            if (bean instanceof EventHubProducerAsyncClient) {
                EventHubProducerAsyncClient client = (EventHubProducerAsyncClient) bean;
                String eventHubName = client.getEventHubName();
                String namespace = client.getFullyQualifiedNamespace();

                return formatName(namespace, eventHubName);
            }

            logger.warn("Unable to extract eventhub name of ContextEvent {} since the bean is not a EventHubProducerClient or EventHubProducerAsyncClient, but it's of type {}", eventClass, bean.getClass());

            // An empty string is returned for a bean of any other type. Since empty names are
            // filtered out above, no published event is keyed by it.
            return "";
        }

        return this.context.resolveSpELStringValue(publishedByName);
    }

}
