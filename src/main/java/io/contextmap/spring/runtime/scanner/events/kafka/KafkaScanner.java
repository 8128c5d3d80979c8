/*
 * Builds the Kafka part of a scan from Spring beans: topics of the listener containers in the
 * endpoint registry become subscribed events, while KafkaTemplate default topics and NewTopic
 * beans become published events. scan gathers subscribed topics first because getPublishedTopics
 * drops any topic that also has a listener. Published events are kept in one map keyed by name, so
 * a topic found through both a template and a NewTopic ends up as a single event. Payloads and
 * broker properties are then attached to the events in that map before its values are returned as
 * a set.
 */
package io.contextmap.spring.runtime.scanner.events.kafka;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ContainerProperties;

public class KafkaScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(KafkaScanner.class);
    private final ScanApplicationContext context;

    public KafkaScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        logger.info("Scanning Kafka events");
        Set<String> subscribedTopics = getSubscribedTopics();
        Set<Event> publishedEvents = getPublishedTopics(subscribedTopics);
        data.addPublishedEvents(publishedEvents);
        // Both flags are set whether or not any Kafka bean exists, so an application without Kafka
        // still reports events as scanned, with empty sets.
        data.getExecution().setScannedPublishedEvents(true);
        // Subscribed events carry only the topic name, used for both name arguments, and get no
        // broker properties.
        Set<Event> subscribedEvents = subscribedTopics
                .stream()
                .map(name -> new Event(name, name))
                .collect(Collectors.toSet());
        data.addSubscribedEvents(subscribedEvents);
        data.getExecution().setScannedSubscribedEvents(true);
    }

    /**
     * @return a list of subscribed topics...e.g. kafka listeners
     */
	private Set<String> getSubscribedTopics() {
        // The registry is looked up by its fixed bean name; when it is absent the empty set at the
        // end is returned.
        Optional<Object> optionalBean = this.context.getBeanByName("org.springframework.kafka.config.internalKafkaListenerEndpointRegistry");
        if (optionalBean.isPresent()) {
            KafkaListenerEndpointRegistry reg = (KafkaListenerEndpointRegistry) optionalBean.get();
            return reg.getListenerContainers()
                    .stream()
                    .flatMap(lc -> {
                        try {
                            ContainerProperties props = lc.getContainerProperties();
                            // Every topic of each container is recorded. Containers without a
                            // topics array are dropped.
                            if (props.getTopics() == null)
                                return Stream.empty();
                            // Topics from all containers are merged; nonNull then drops null array
                            // entries and toSet removes duplicates, so containers with
                            // {"orders","payments"} and {"orders"} give {"orders","payments"}.
                            return Arrays.stream(props.getTopics());
                        } catch(Exception e) {
                            // containers whose topics can't be read are skipped
                            return Stream.empty();
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * @param subscribedTopics topics that have listeners. while we still want to present them in the dependencies list, we won't consider them as produced.
     * @return the events that represent the topics that this application is producing to, taken from the KafkaTemplate and NewTopic beans.
     */
    private Set<Event> getPublishedTopics(Set<String> subscribedTopics) {
        // Keying by event name means a later put for the same topic replaces the earlier event.
        Map<String,Event> publishedEvents = new HashMap<>();
        getPublishedTopicsFromKafkaTemplates(subscribedTopics).forEach(e -> publishedEvents.put(e.getName(),e));
        // NewTopic events are put second, so for a topic that has both a template and a NewTopic
        // bean the NewTopic's event is the one kept.
        getPublishedTopicsFromNewTopics(subscribedTopics).forEach(e -> publishedEvents.put(e.getName(), e));
        // resolveTopicNameFromPublishedByName is passed as the function that turns each publisher
        // reference into a topic name for the payload lookup.
        Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers = EventFunctions.getPayloadProperties(this.context, this::resolveTopicNameFromPublishedByName);
        EventFunctions.addPayloadsToEvents(eventClassToPublishers, publishedEvents);
        // Properties are added only after the map is complete, so they land on the event object
        // that survived any replacement.
        addPropertiesFromKafkaTemplates(publishedEvents);
        addPropertiesFromNewTopics(publishedEvents);
        return new HashSet<>(publishedEvents.values());
    }

    private Set<Event> getPublishedTopicsFromNewTopics(Set<String> subscribedTopics) {
        Set<Event> events = new HashSet<>();
        // Beans are looked up by class name string and cast to NewTopic below.
        Map<String, ?> topicBeans = this.context.getBeansOfType("org.apache.kafka.clients.admin.NewTopic");

        if (topicBeans.isEmpty()) {
            return Collections.emptySet();
        }

        topicBeans
                .values()
                .forEach(ex -> {
                    NewTopic newTopic = (NewTopic) ex;
                    String topicName = newTopic.name();
                    // Empty names and topics that have a listener are skipped, so subscribed
                    // topics are never reported as published.
                    if (topicName != null && !topicName.isEmpty() && !subscribedTopics.contains(topicName)) {
                        events.add(new Event(topicName, topicName));
                    }
                });

        return events;
    }

    private Set<Event> getPublishedTopicsFromKafkaTemplates(Set<String> subscribedTopics) {
        Map<String, ?> kafkaTemplateBeans = this.context.getBeansOfType("org.springframework.kafka.core.KafkaTemplate");

        if (kafkaTemplateBeans.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Event> events = new HashSet<>();

        kafkaTemplateBeans
                .values()
                .forEach(tmpl -> {
                    KafkaTemplate<?,?> kafkaTemplate = (KafkaTemplate<?,?>) tmpl;
                    String topicName = kafkaTemplate.getDefaultTopic();
                    // Templates without a default topic contribute nothing, since only the default
                    // topic is read.
                    if (topicName != null && !topicName.isEmpty() && !subscribedTopics.contains(topicName))
                        events.add(new Event(topicName, topicName));
                });

        return events;
    }

    /**
     * We iterate the beans this time (instead of the events)
     * We do this separately because not every topic has a matching kafkatemplate
     */
    private void addPropertiesFromKafkaTemplates(Map<String,Event> publishedEvents) {
        Map<String, ?> kafkaTemplateBeans = this.context.getBeansOfType("org.springframework.kafka.core.KafkaTemplate");

        kafkaTemplateBeans
                .values()
                .forEach(tmpl -> {
                    KafkaTemplate<?,?> kafkaTemplate = (KafkaTemplate<?,?>) tmpl;
                    String topicName = kafkaTemplate.getDefaultTopic();
                    // A template whose default topic is not a published event, for example because
                    // it is also subscribed, gets skipped here.
                    if (topicName != null && publishedEvents.containsKey(topicName) && !topicName.isEmpty()) {
                        Event event = publishedEvents.get(topicName);
                        event.addPropertyIfValueNotBlank("Message Broker", "Kafka");
                        event.addPropertyIfValueNotBlank("Topic Name", topicName);
                    }
                });
    }

    /**
     * NewTopic beans add partition and replication details on top of the broker and topic name
     * properties that templates also set.
     */
    private void addPropertiesFromNewTopics(Map<String, Event> publishedEvents) {
        Map<String, ?> topicBeans = this.context.getBeansOfType("org.apache.kafka.clients.admin.NewTopic");

        topicBeans
                .values()
                .forEach(ex -> {
                    NewTopic newTopic = (NewTopic) ex;
                    String topicName = newTopic.name();
                    if (topicName != null && publishedEvents.containsKey(topicName) && !topicName.isEmpty()) {
                        Event event = publishedEvents.get(topicName);
                        // numPartitions and replicationFactor are numeric, so String.valueOf never
                        // gives a blank value and both properties are added whenever this branch
                        // runs.
                        event.addPropertyIfValueNotBlank("Partitions", String.valueOf(newTopic.numPartitions()));
                        event.addPropertyIfValueNotBlank("Replication Factor", String.valueOf(newTopic.replicationFactor()));
                        event.addPropertyIfValueNotBlank("Message Broker", "Kafka");
                        event.addPropertyIfValueNotBlank("Topic Name", topicName);
                    }
                });
    }
    
    /**
     * Resolves the topic name based on the publishedByName, which may be a Bean name or a SpEL expression.
     *
     * In Kafka, the `publishedByName` can be the name of a Bean containing the topic name or a SpEL expression.
     */
    private String resolveTopicNameFromPublishedByName(Class<?> eventClass, String publishedByName) {
        // A bean with this name takes precedence; SpEL resolution is only tried when no such bean
        // exists.
        Optional<Object> optionalBean = this.context.getBeanByName(publishedByName);
        if (optionalBean.isPresent()) {
            // it's a bean. now we need to make sure that the topic name is present.
            Object bean = optionalBean.get();
            // A NewTopic bean resolves directly to its declared topic name.
            if (bean instanceof NewTopic) {
                return ((NewTopic) bean).name();
            }
            if (bean instanceof KafkaTemplate) {
                String name = ((KafkaTemplate<?,?>) bean).getDefaultTopic();
                // The warning does not stop the method; the blank or null default topic is still
                // returned.
                if (name == null || name.isEmpty()) {
                    logger.warn("Unable to extract topic name from KafkaTemplate, since the default topic property is blank.");
                }
                return name;
            }
            // Any other bean type gives an empty topic name instead of falling back to SpEL.
            logger.warn("Unable to extract topic name of ContextEvent {} since the bean is not a KafkaTemplate or NewTopic, but it's of type {}", eventClass, bean.getClass());
            return "";
        }
        // For example, a publishedByName that names a KafkaTemplate with default topic "orders"
        // returns "orders" above, while a value that is not a bean name is handed to the context's
        // SpEL resolver.
        return this.context.resolveSpELStringValue(publishedByName);
    }
}
