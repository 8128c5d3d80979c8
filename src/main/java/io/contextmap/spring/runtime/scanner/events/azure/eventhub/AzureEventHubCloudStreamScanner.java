/*
 * Finds Azure Event Hubs destinations bound through Spring Cloud Stream and records them on the
 * Scan as published and subscribed events. It does this by reading private fields of each
 * BindingService bean. For outputs it walks from each binding's target channel to its dispatcher,
 * then to the first handler, its delegate and that delegate's sendOperation, looking for an
 * EventHubsTemplate whose producer factory holds the namespace. Inputs get their namespace from
 * AzureCloudStreamFunctions instead. Event names have the form "namespace:eventHubName", and a
 * configured default or "/" replaces a missing namespace. Failures are logged and skipped per
 * binding service and per binding, so one bad binding does not stop the rest.
 */
package io.contextmap.spring.runtime.scanner.events.azure.eventhub;

import com.azure.spring.messaging.eventhubs.core.DefaultEventHubsNamespaceProducerFactory;
import com.azure.spring.messaging.eventhubs.core.EventHubsProducerFactory;
import com.azure.spring.messaging.eventhubs.core.EventHubsTemplate;
import com.azure.spring.messaging.eventhubs.core.properties.NamespaceProperties;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;
import io.contextmap.spring.runtime.scanner.events.azure.AzureCloudStreamFunctions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.cloud.stream.binding.BindingService;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.dispatcher.AbstractDispatcher;

public class AzureEventHubCloudStreamScanner extends AbstractRuntimeScanner {

    private static final Logger logger = LoggerFactory.getLogger(AzureEventHubCloudStreamScanner.class);

    private final ScanApplicationContext context;

    public AzureEventHubCloudStreamScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {

        Map<String, BindingService> bindingServiceBeans = this.context.getBeansOfType("org.springframework.cloud.stream.binding.BindingService");
        // Without a BindingService bean the scan returns before the execution flags are set, so it
        // does not report that events were scanned.
        if (bindingServiceBeans.isEmpty()) return;

        logger.info("Scanning Azure EventHub events (Cloud Stream)");

        // Both flags are set once any binding service exists, even if every reflective read below
        // later fails.
        data.getExecution().setScannedPublishedEvents(true);
        data.getExecution().setScannedSubscribedEvents(true);

        for (var bindingService : bindingServiceBeans.values()) {

            // A failure on one binding service is logged and the next one is still scanned.
            // Outputs are added before inputs are read, so published events survive a failure in
            // reflectInputs.
            try {
                var outputs = reflectOutputs(bindingService);
                data.addPublishedEvents(outputs);

                var inputs = reflectInputs(bindingService);
                data.addSubscribedEvents(inputs);
            } catch (Throwable e) {
                logger.warn("Problem detected while scanning eventhub: {}", e.getMessage());
            }
        }
    }

    /**
     * Reflect on the internals of Spring Cloud Stream to get the output destinations.
     *
     * Potentially dangerous code. This relies on Spring Cloud Stream internals that might change in the future.
     * This is why i am wrapping it in a try-catch block.
     *
     * @param bindingService The binding service bean.
     * @return A set of publisher events
     */
    private Set<Event> reflectOutputs(BindingService bindingService) throws Exception {

        // This reads private Spring Cloud Stream fields by name. If the field is missing,
        // NoSuchFieldException reaches the catch in scan() and this service yields no events.
        Field field = BindingService.class.getDeclaredField("producerBindings");
        field.setAccessible(true);

        //noinspection unchecked
        Map<String, Binding<?>> producerBindings = (Map<String, Binding<?>>) field.get(bindingService);

        Set<Event> events = new HashSet<>();
        // Each binding has its own try, so an exception drops only that binding's event.
        for (var binding : producerBindings.values()) {

            try {
                String eventHubName = binding.getName();
                String namespace = null;
                EventHubsTemplate eventHubsTemplate = null;

                // Only DefaultBinding is handled, and any other Binding type produces no event.
                // Inside it, namespace and eventHubsTemplate stay null unless every step of the
                // chain matches, and the event is still created with the fallback namespace.
                if (binding instanceof DefaultBinding<?> defaultBinding) {

                    field = DefaultBinding.class.getDeclaredField("target");
                    field.setAccessible(true);
                    Object target = field.get(defaultBinding);

                    if (target instanceof DirectChannel channel) {

                        field = DirectChannel.class.getDeclaredField("dispatcher");
                        field.setAccessible(true);
                        Object dispatcher = field.get(channel);

                        if (dispatcher instanceof AbstractDispatcher unicastingDispatcher) {
                            // The handler count is checked so that iterator().next() is never
                            // called on an empty set. Only the first handler is examined.
                            if (unicastingDispatcher.getHandlerCount() > 0) {
                                field = AbstractDispatcher.class.getDeclaredField("handlers");
                                field.setAccessible(true);

                                @SuppressWarnings("unchecked")
                                Set<Object> handlers = (Set<Object>) field.get(unicastingDispatcher);

                                var handler = handlers.iterator().next();

                                // getDeclaredField on the runtime class only sees fields declared
                                // by that exact class, not inherited ones. A handler without a
                                // "delegate" field throws, and the catch below drops this binding.
                                field = handler.getClass().getDeclaredField("delegate");
                                field.setAccessible(true);
                                var delegate = field.get(handler);

                                if (delegate != null) {
                                    field = delegate.getClass().getDeclaredField("sendOperation");
                                    field.setAccessible(true);
                                    Object sendOperation = field.get(delegate);

                                    // If sendOperation is not an EventHubsTemplate, the namespace
                                    // stays null and no extra properties are added later.
                                    if (sendOperation instanceof EventHubsTemplate e) {
                                        eventHubsTemplate = e;
                                        var props = getNameSpaceProperties(e);
                                        if (props.isPresent()) {
                                            namespace = props.get().getNamespace();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With namespace null and a default of "ns1", binding "orders" becomes
                    // "ns1:orders". With no default it becomes "/:orders".
                    String fullName = formatName(namespace, eventHubName);

                    var event = new Event(fullName, eventHubName);
                    events.add(event);

                    // The event is keyed both by its full name and by the plain hub name, so
                    // payloads whose resolved publisher name uses either form can attach to it.
                    Map<String, Event> eventWrappedInMap = new HashMap<>();
                    eventWrappedInMap.put(event.getName(), event);
                    eventWrappedInMap.put(eventHubName, event);

                    // Payload properties are recomputed for every output binding, with publisher
                    // names resolved as SpEL expressions.
                    Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers =
                            EventFunctions.getPayloadProperties(this.context, this::resolveNameFromPublishedByName);

                    EventFunctions.addPayloadsToEvents(eventClassToPublishers, eventWrappedInMap);


                    // Broker and namespace properties are added only when a template was found.
                    // Otherwise the event carries only its names.
                    if (eventHubsTemplate != null) {
                        addPropertiesToEventFromEventHubsTemplate(event, eventHubsTemplate, eventHubName);
                    }
                }

            } catch (Throwable t) {
                logger.warn("Problem detected while scanning eventhub: {}", t.getMessage());
            }
        }

        return events;
    }

    /**
     * Mirrors reflectOutputs for consumerBindings, whose values are lists because one name can
     * have several consumer bindings. Inputs get no payloads or extra properties.
     */
    private Set<Event> reflectInputs(BindingService bindingService) throws Exception {

        Field field = BindingService.class.getDeclaredField("consumerBindings");
        field.setAccessible(true);

        //noinspection unchecked
        Map<String, List<Binding<?>>> consumerBindings =
                (Map<String, List<Binding<?>>>) field.get(bindingService);

        Set<Event> events = new HashSet<>();
        for (var bindings : consumerBindings.values()) {
            for (var binding : bindings) {
                try {
                    String eventHubName = binding.getName();
                    String namespace = null;

                    if (binding instanceof DefaultBinding<?> defaultBinding) {

                        logger.debug("input: {}", eventHubName);

                        // A null at any step to the namespace properties leaves the namespace
                        // null and the default applies.
                        if (AzureCloudStreamFunctions.getInboundNamespaceProperties(defaultBinding) instanceof NamespaceProperties props) {
                            namespace = props.getNamespace();
                        }

                        // The same naming rule as for outputs applies, so a missing namespace
                        // falls back to the default parameter or "/".
                        events.add(new Event(formatName(namespace, eventHubName), eventHubName));
                    }

                } catch (Throwable t) {
                    logger.warn("Problem detected while scanning eventhub: {}", t.getMessage());
                }
            }
        }

        return events;
    }

    /**
     * The namespace property uses the raw value read from the template, not the default applied by
     * formatNamespace. It is read again through getNameSpaceProperties rather than passed in.
     */
    private void addPropertiesToEventFromEventHubsTemplate(Event event, EventHubsTemplate eventHubsTemplate, String eventHubName) throws Exception {
        event.addPropertyIfValueNotBlank("Message Broker", "Azure EventHub");
        event.addPropertyIfValueNotBlank("EventHub Name", eventHubName);
        getNameSpaceProperties(eventHubsTemplate).ifPresent(props -> event.addPropertyIfValueNotBlank("Namespace", props.getNamespace()));
    }

    /**
     * Only a DefaultEventHubsNamespaceProducerFactory holds namespace properties. Any other
     * factory type, a null factory (which fails the instanceof check) or a null properties field
     * gives an empty Optional.
     */
    private Optional<NamespaceProperties> getNameSpaceProperties(EventHubsTemplate eventHubsTemplate) throws Exception {
        Field field = EventHubsTemplate.class.getDeclaredField("producerFactory");
        field.setAccessible(true);
        EventHubsProducerFactory eventHubsProducerFactory = (EventHubsProducerFactory) field.get(eventHubsTemplate);

        if (eventHubsProducerFactory instanceof DefaultEventHubsNamespaceProducerFactory d) {
            field = DefaultEventHubsNamespaceProducerFactory.class.getDeclaredField("namespaceProperties");
            field.setAccessible(true);
            NamespaceProperties properties = (NamespaceProperties) field.get(d);
            return Optional.ofNullable(properties);
        }

        return Optional.empty();
    }

    private String formatName(String namespace, String eventHubName) {
        return formatNamespace(namespace) + ":" + eventHubName;
    }

    private String formatNamespace(String namespace) {
        // A namespace that is only whitespace counts as missing, and the default must also be
        // non-blank to be used.
        if (namespace == null || namespace.trim().isEmpty()) {
            String defaultNS = this.context.getParameters().getDefaultAzureEventHubNamespace();
            if (defaultNS != null && !defaultNS.trim().isEmpty()) {
                return defaultNS;
            }

            return "/";
        }

        return namespace;
    }

    /**
     * The event class is ignored, and the publisher name is resolved only as a SpEL string.
     */
    private String resolveNameFromPublishedByName(Class<?> eventClass, String publishedByName) {
        return this.context.resolveSpELStringValue(publishedByName);
    }
}
