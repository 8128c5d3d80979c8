package io.contextmap.spring.runtime.scanner.events.kafka;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binding.BindingService;

/**
 * Unlike our regular basic scanner, Kafka Cloud Stream makes sure that the topic names are resolved.
 * We use reflection here to access the bindings and retrieve the channel names.
 */
public class KafkaCloudStreamScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(KafkaCloudStreamScanner.class);
    private final ScanApplicationContext context;

    public KafkaCloudStreamScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        // Only applications with a Cloud Stream BindingService bean are handled here. Without one,
        // the method returns before any execution flag is set, so this scanner never reports
        // events as scanned.
        Map<String, BindingService> bindingServiceBeans = context.getBeansOfType("org.springframework.cloud.stream.binding.BindingService");

        if (bindingServiceBeans.isEmpty()) {
            return;
        }

        logger.info("Scanning Kafka events (Cloud Stream)");
        // The flags are set once, before the loop. They stay true even if reflection fails for
        // every BindingService below.
        data.getExecution().setScannedPublishedEvents(true);
        data.getExecution().setScannedSubscribedEvents(true);

        for (BindingService bindingService : bindingServiceBeans.values()) {
            try {
                // Published events are added before inputs are read, so a failure in reflectInputs
                // still keeps this service's outputs.
                Set<Event> outputs = reflectOutputs(bindingService);
                data.addPublishedEvents(outputs);
                Set<Event> inputs = reflectInputs(bindingService);
                data.addSubscribedEvents(inputs);
            } catch (Throwable e) {
                // catch "Throwable", because the reflective access above depends on library internals.
                // by covering a more generic exception, the scanner continues working and scanning other components.
                // we log the message so the user knows what package is failing to scan.
                logger.warn("Problem detected while scanning kafka: {}", e.getMessage());
            }

        }
    }

    private Set<Event> reflectOutputs(BindingService bindingService) throws Exception {
        // binding service has a map of producer bindings, which we need to pull. it's private, so reflection it is...
        Field field = BindingService.class.getDeclaredField("producerBindings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Binding<?>> producerBindings = (Map<String, Binding<?>>) field.get(bindingService);
        Set<Event> events = new HashSet<>();
        for (Binding<?> binding:producerBindings.values()) {
            String name = binding.getName();
            // Blank binding names are skipped for producers only. reflectInputs adds consumer
            // events without this check.
            if (name != null && !name.isEmpty()) {
                Event event = new Event(name, name);
                event.addPropertyIfValueNotBlank("Message Broker", "Kafka");
                event.addPropertyIfValueNotBlank("Topic Name", name);
                events.add(event);
                // add payload
                Map<String, Event> eventWrappedInMap = new HashMap<>();
                eventWrappedInMap.put(event.getName(), event);
                Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers = EventFunctions.getPayloadProperties(this.context, this::resolveNameFromPublishedByName);
                EventFunctions.addPayloadsToEvents(eventClassToPublishers, eventWrappedInMap);
            }
        }
        return events;
    }

    private Set<Event> reflectInputs(BindingService bindingService) throws Exception {
        // binding service has a map of consumer bindings, which we need to pull. it's private, so reflection it is...
        Field field = BindingService.class.getDeclaredField("consumerBindings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, List<Binding<?>>> consumerBindings = (Map<String, List<Binding<?>>>) field.get(bindingService);
        Set<Event> events = new HashSet<>();
        for (List<Binding<?>> bindings : consumerBindings.values()) {
            for (Binding<?> binding : bindings) {
                String name = binding.getName();
                events.add(new Event(name,name));
            }
        }
        return events;
    }

    /**
     * publishedByName is evaluated only as a SpEL expression here. Unlike KafkaScanner, it is
     * never looked up as a bean name.
     */
    protected String resolveNameFromPublishedByName(Class<?> eventClass, String publishedByName) {
        return this.context.resolveSpELStringValue(publishedByName);
    }
}
