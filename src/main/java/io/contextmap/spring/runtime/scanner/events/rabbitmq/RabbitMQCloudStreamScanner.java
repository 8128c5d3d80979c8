package io.contextmap.spring.runtime.scanner.events.rabbitmq;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.cloud.stream.binding.BindingService;
import org.springframework.context.Lifecycle;
import org.springframework.integration.amqp.inbound.AmqpInboundChannelAdapter;
import org.springframework.integration.amqp.outbound.AmqpOutboundEndpoint;

/**
 * Unlike our regular basic scanner, Cloud Stream makes sure that the queue and exchange names are resolved.
 * We use reflection here to access the bindings and retrieve the channel names.
 */
public class RabbitMQCloudStreamScanner extends AbstractRabbitMQScanner {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQCloudStreamScanner.class);

    public RabbitMQCloudStreamScanner(ScanApplicationContext context) {
        super(context);
    }

    @Override
    public void scan(Scan data) {
        // Without a BindingService bean, the method returns before the execution flags are set, so
        // nothing claims RabbitMQ events were scanned.
        Map<String, BindingService> bindingServiceBeans = this.context.getBeansOfType("org.springframework.cloud.stream.binding.BindingService");

        if (bindingServiceBeans.isEmpty()) {
            return;
        }

        logger.info("Scanning RabbitMQ events (Cloud Stream)");
        // The flags are set before the loop and stay true even if reflection fails for every
        // BindingService.
        data.getExecution().setScannedPublishedEvents(true);
        data.getExecution().setScannedSubscribedEvents(true);

        for (BindingService bindingService : bindingServiceBeans.values()) {
            try {
                // Outputs are added before inputs are reflected, so a failure in reflectInputs
                // keeps this service's published events.
                Set<Event> outputs = reflectOutputs(bindingService);
                data.addPublishedEvents(outputs);
                Set<Event> inputs = reflectInputs(bindingService);
                data.addSubscribedEvents(inputs);
            } catch (Throwable e) {
                // catch "Throwable", because the reflective access above depends on library internals.
                // by covering a more generic exception, the scanner continues working and scanning other components.
                // we log the message so the user knows what package is failing to scan.
                logger.warn("Problem detected while scanning rabbitmq: {}", e.getMessage());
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
            String exchangeName = binding.getName();
            String virtualHost = null;
            RabbitTemplate rabbitTemplate = null;
            // for a DefaultBinding, we can pull the RabbitTemplate and with it the vhost
            if (binding instanceof DefaultBinding) {
                DefaultBinding<?> defaultBinding = (DefaultBinding<?>) binding;
                // The same Field variable is reused for each reflective step and reassigned before
                // each get, so every read uses the field just looked up.
                field = DefaultBinding.class.getDeclaredField("lifecycle");
                field.setAccessible(true);
                Lifecycle lifecycle = (Lifecycle) field.get(defaultBinding);
                if (lifecycle instanceof AmqpOutboundEndpoint) {
                    AmqpOutboundEndpoint outboundEndpoint = (AmqpOutboundEndpoint) lifecycle;
                    field = AmqpOutboundEndpoint.class.getDeclaredField("amqpTemplate");
                    field.setAccessible(true);
                    AmqpTemplate amqpTemplate = (AmqpTemplate) field.get(outboundEndpoint);
                    // Only a RabbitTemplate gives access to the connection factory. Any other
                    // AmqpTemplate leaves the template null, so no broker properties are added.
                    if (amqpTemplate instanceof RabbitTemplate) {
                        rabbitTemplate = (RabbitTemplate) amqpTemplate;
                        virtualHost = getVirtualHost(rabbitTemplate);
                    }
                }
            }
            String fullName = formatName(virtualHost, exchangeName);
            // The event is named with the virtual-host-qualified name and also carries the plain
            // exchange name.
            Event event = new Event(fullName, exchangeName);
            events.add(event);
            // add payload
            Map<String, Event> eventWrappedInMap = new HashMap<>();
            eventWrappedInMap.put(event.getName(), event);
            // Both keys point to the same event, so a payload resolved to either "vhost:exchange"
            // or the plain exchange name matches.
            eventWrappedInMap.put(exchangeName, event); // also register under the plain exchange name
            // The payload properties are evaluated again for every binding.
            Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers = EventFunctions.getPayloadProperties(this.context, this::resolveExchangeNameFromPublishedByName);
            EventFunctions.addPayloadsToEvents(eventClassToPublishers, eventWrappedInMap);
            // Without a reachable RabbitTemplate, the event gets no broker properties, not even
            // "Message Broker".
            if (rabbitTemplate != null) {
                addPropertiesToEventFromRabbitTemplate(event, rabbitTemplate, exchangeName);
            }
        }
        return events;
    }

    /**
     * In rabbit mq, we essentially need the name of the queue. we may or may not be able to pull a virtual host from these queues.
     * @param bindingService the spring bean
     * @return the list of inputs that have been mapped
     * @throws Exception in case of reflection
     */
    private Set<Event> reflectInputs(BindingService bindingService) throws Exception {
        // binding service has a map of consumer bindings, which we need to pull. it's private, so reflection it is...
        Field field = BindingService.class.getDeclaredField("consumerBindings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, List<Binding<?>>> consumerBindings = (Map<String, List<Binding<?>>>) field.get(bindingService);
        Set<Event> events = new HashSet<>();
        for (List<Binding<?>> bindings : consumerBindings.values()) {
            for (Binding<?> binding : bindings) {
                String exchangeName = binding.getName();
                String virtualHost = null;
                if (binding instanceof DefaultBinding) {
                    DefaultBinding<?> defaultBinding = (DefaultBinding<?>) binding;
                    field = DefaultBinding.class.getDeclaredField("lifecycle");
                    field.setAccessible(true);
                    Lifecycle lifecycle = (Lifecycle) field.get(defaultBinding);
                    // The virtual host is read only from an AmqpInboundChannelAdapter's listener
                    // container. A null connection factory leaves it null, which maps to the
                    // default virtual host.
                    if (lifecycle instanceof AmqpInboundChannelAdapter) {
                        AmqpInboundChannelAdapter inboundChannelAdapter = (AmqpInboundChannelAdapter) lifecycle;
                        field = AmqpInboundChannelAdapter.class.getDeclaredField("messageListenerContainer");
                        field.setAccessible(true);
                        AbstractMessageListenerContainer messageListenerContainer = (AbstractMessageListenerContainer) field.get(inboundChannelAdapter);
                        ConnectionFactory connectionFactory = messageListenerContainer.getConnectionFactory();
                        if (connectionFactory != null) {
                            virtualHost = connectionFactory.getVirtualHost();
                        }
                    }
                }
                String fullName = formatName(virtualHost, exchangeName);
                // Consumer events get no payloads and no broker properties, unlike producer
                // events.
                events.add(new Event(fullName, exchangeName));
            }
        }
        return events;
    }
}
