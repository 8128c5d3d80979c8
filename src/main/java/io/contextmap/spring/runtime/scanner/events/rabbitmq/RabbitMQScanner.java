/*
 * Records the RabbitMQ exchanges the application subscribes to and publishes to on the Scan, and
 * marks both scans as done. Subscribed exchanges come from Binding beans. Published ones are
 * gathered from RabbitTemplate beans, Logback AmqpAppenders and Exchange beans into a map keyed by
 * event name, then payloads and broker properties are attached to them. The subscribed map is
 * built first because the template and Exchange-bean sources use it to leave out exchanges that
 * already have a binding.
 */
package io.contextmap.spring.runtime.scanner.events.rabbitmq;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.logback.AmqpAppender;

public class RabbitMQScanner extends AbstractRabbitMQScanner {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQScanner.class);

    public RabbitMQScanner(ScanApplicationContext context) {
        super(context);
    }

    @Override
    public void scan(final Scan data) {
        logger.info("Scanning RabbitMQ events");

        // Keys are formatted virtual-host-plus-exchange names and values are binding destinations;
        // only the key set is used below, both as the subscribed events and as the filter for
        // published ones.
        final Map<String, String> subscribedExchanges = getSubscribedExchanges();

        final Set<Event> publishedEvents = getPublishedExchanges(subscribedExchanges);
        data.addPublishedEvents(publishedEvents);
        data.getExecution().setScannedPublishedEvents(true);

        // Each subscribed Event uses the formatted name for both of its constructor arguments.
        final Set<Event> subscribedEvents = subscribedExchanges
                .keySet()
                .stream()
                .map(name -> new Event(name, name))
                .collect(Collectors.toSet());
        data.addSubscribedEvents(subscribedEvents);
        data.getExecution().setScannedSubscribedEvents(true);
    }

    private Map<String, String> getSubscribedExchanges() {
        // Beans are looked up by class name string, and each value is cast to Binding below.
        final Map<String, Object> bindingBeans = context.getBeansOfType("org.springframework.amqp.core.Binding");
        if (bindingBeans.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, String> subscribedExchanges = new HashMap<>();
        bindingBeans.values().stream().forEach(b -> {
            final Binding binding = (Binding) b;
            final String exchangeName = binding.getExchange();
            final String virtualHostName = this.getVirtualHost(binding);
            // Several bindings on the same exchange and virtual host collapse into one key, and
            // the destination put last wins, in bean-map iteration order.
            subscribedExchanges.put(formatName(virtualHostName, exchangeName), binding.getDestination());
        });
        return subscribedExchanges;
    }

    private Set<Event> getPublishedExchanges(final Map<String, String> subscribedExchanges) {
        final Map<String, Event> publishedEvents = new HashMap<>();

        // The order matters: a later put replaces an earlier Event with the same name, so Exchange
        // beans override Logback appenders, which override templates. Logback events are not
        // filtered against the subscribed exchanges.
        getPublishedExchangesFromRabbitTemplates(subscribedExchanges).forEach(e -> publishedEvents.put(e.getName(), e));
        getPublishedExchangesAsEventsFromLogback().forEach(e -> publishedEvents.put(e.getName(), e));
        getPublishedExchangesFromExchanges(subscribedExchanges).forEach(e -> publishedEvents.put(e.getName(), e));

        // Payload lookup runs once all events are in the map so payloads can be matched to them by
        // name.
        final Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers = EventFunctions.getPayloadProperties(context, this::resolveExchangeNameFromPublishedByName);
        EventFunctions.addPayloadsToEvents(eventClassToPublishers, publishedEvents);

        // The property passes run last and each one only enriches events already in the map, so
        // they add no new events.
        addPropertiesFromRabbitTemplates(publishedEvents);
        addPropertiesFromLogback(publishedEvents);
        addPropertiesFromExchanges(publishedEvents);

        return new HashSet<>(publishedEvents.values());
    }

    private void addPropertiesFromExchanges(final Map<String, Event> publishedEvents) {
        final Map<String, Object> exchangeBeans = context.getBeansOfType("org.springframework.amqp.core.Exchange");
        exchangeBeans.values().forEach(ex -> {
            final Exchange exchange = (Exchange) ex;
            final String exchangeName = exchange.getName();
            final String fullname = getNameOfExchange(exchange);

            // Exchanges with a null or empty name are skipped, the same rule
            // getPublishedExchangesFromExchanges uses to create events.
            if (publishedEvents.containsKey(fullname) && exchangeName != null && !exchangeName.isEmpty()) {
                final Event event = publishedEvents.get(fullname);

                event.addPropertyIfValueNotBlank("Message Broker", "RabbitMQ");
                event.addPropertyIfValueNotBlank("Exchange Type", exchange.getType());
                event.addPropertyIfValueNotBlank("Exchange Name", exchangeName);
                event.addPropertyIfValueNotBlank("Virtual Host", formatVirtualHost(getVirtualHost(exchange)));
                // Boolean.toString yields "true" or "false", so these three flags are never blank.
                event.addPropertyIfValueNotBlank("Durable", Boolean.valueOf(exchange.isDurable()).toString());
                event.addPropertyIfValueNotBlank("Auto Delete", Boolean.valueOf(exchange.isAutoDelete()).toString());
                event.addPropertyIfValueNotBlank("Delayed", Boolean.valueOf(exchange.isDelayed()).toString());

                // Host, username and port are added only when a RabbitAdmin is found for the
                // exchange.
                getRabbitAdmin(exchange).ifPresent(rabbitAdmin -> {
                    final RabbitTemplate tmpl = rabbitAdmin.getRabbitTemplate();

                    event.addPropertyIfValueNotBlank("Host", tmpl.getConnectionFactory().getHost());
                    event.addPropertyIfValueNotBlank("Username", tmpl.getConnectionFactory().getUsername());
                    event.addPropertyIfValueNotBlank("Port", String.valueOf(tmpl.getConnectionFactory().getPort()));
                });
            }
        });
    }

    private Set<Event> getPublishedExchangesFromExchanges(final Map<String, String> subscribedExchanges) {
        final Set<Event> events = new HashSet<>();
        final Map<String, Object> exchangeBeans = context.getBeansOfType("org.springframework.amqp.core.Exchange");
        if (exchangeBeans.isEmpty()) {
            return Collections.emptySet();
        }

        exchangeBeans.values().forEach(ex -> {
            final Exchange exchange = (Exchange) ex;
            final String exchangeName = exchange.getName();
            final String fullname = getNameOfExchange(exchange);

            // An exchange whose full name is a key in the subscribed map counts as subscribed only
            // and is not reported as published.
            if (!subscribedExchanges.containsKey(fullname) && exchangeName != null && !exchangeName.isEmpty()) {
                events.add(new Event(fullname, exchangeName));
            }
        });

        return events;
    }

    private void addPropertiesFromLogback(final Map<String, Event> publishedEvents) {
        // Any Throwable is swallowed, for example a ClassCastException when SLF4J is not bound to
        // Logback, so this source is skipped and the events are left as they were.
        try {
            final LoggerContext lc = (LoggerContext) StaticLoggerBinder.getSingleton().getLoggerFactory();
            for (final ch.qos.logback.classic.Logger l : lc.getLoggerList()) {
                final Iterator<Appender<ILoggingEvent>> iter = l.iteratorForAppenders();
                while (iter.hasNext()) {
                    final Appender appender = iter.next();
                    if (appender instanceof AmqpAppender) {
                        final AmqpAppender amqpAppender = (AmqpAppender) appender;
                        final String virtualHostName = amqpAppender.getVirtualHost();
                        final String exchangeName = amqpAppender.getExchangeName();
                        final String name = formatName(virtualHostName, exchangeName);
                        // Appenders whose formatted name has no matching event are ignored.
                        if (publishedEvents.containsKey(name)) {
                            final Event event = publishedEvents.get(name);
                            event.addPropertyIfValueNotBlank("Message Broker", "RabbitMQ");
                            event.addPropertyIfValueNotBlank("Exchange Type", amqpAppender.getExchangeType());
                            event.addPropertyIfValueNotBlank("Host", amqpAppender.getHost());
                            event.addPropertyIfValueNotBlank("Username", amqpAppender.getUsername());
                            event.addPropertyIfValueNotBlank("Addresses", amqpAppender.getAddresses());
                            event.addPropertyIfValueNotBlank("Virtual Host", formatVirtualHost(amqpAppender.getVirtualHost()));
                            event.addPropertyIfValueNotBlank("Exchange Name", amqpAppender.getExchangeName());
                            // A null port stays null instead of becoming the string "null" through
                            // String.valueOf.
                            event.addPropertyIfValueNotBlank("Port", amqpAppender.getPort() == null ? null : String.valueOf(amqpAppender.getPort()));
                            event.addPropertyIfValueNotBlank("Durable", Boolean.valueOf(amqpAppender.isDurable()).toString());
                            event.addPropertyIfValueNotBlank("Auto Delete", Boolean.valueOf(amqpAppender.isAutoDelete()).toString());
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            // ignore
        }
    }

    private Set<Event> getPublishedExchangesAsEventsFromLogback() {
        final Set<Event> events = new HashSet<>();

        try {
            final LoggerContext lc = (LoggerContext) StaticLoggerBinder.getSingleton().getLoggerFactory();
            for (final ch.qos.logback.classic.Logger l : lc.getLoggerList()) {
                final Iterator<Appender<ILoggingEvent>> iter = l.iteratorForAppenders();
                while (iter.hasNext()) {
                    final Appender appender = iter.next();
                    if (appender instanceof AmqpAppender) {
                        final AmqpAppender amqpAppender = (AmqpAppender) appender;
                        final String virtualHostName = amqpAppender.getVirtualHost();
                        final String exchangeName = amqpAppender.getExchangeName();
                        final String name = formatName(virtualHostName, exchangeName);

                        // Unlike the template and Exchange-bean sources, every AmqpAppender
                        // becomes an event, with no empty-name check and no subscribed filter.
                        events.add(new Event(name, exchangeName));
                    }
                }
            }
        } catch (final Throwable e) {
            // ignore
        }
        // If a Throwable was caught, the events collected before it are still returned.
        return events;
    }

    private void addPropertiesFromRabbitTemplates(final Map<String, Event> publishedEvents) {
        final Map<String, Object> rabbitTemplateBeans = context.getBeansOfType("org.springframework.amqp.rabbit.core.RabbitTemplate");
        rabbitTemplateBeans.values().forEach(tmpl -> {
            final RabbitTemplate rabbitTemplate = (RabbitTemplate) tmpl;
            final String exchangeName = rabbitTemplate.getExchange();
            final String fullname = getNameOfExchange(rabbitTemplate);

            // Matching uses the full name from getNameOfExchange, while the empty check uses the
            // template's plain exchange name.
            if (publishedEvents.containsKey(fullname) && exchangeName != null && !exchangeName.isEmpty()) {
                final Event event = publishedEvents.get(fullname);
                addPropertiesToEventFromRabbitTemplate(event, rabbitTemplate, rabbitTemplate.getExchange());
            }
        });
    }

    private Set<Event> getPublishedExchangesFromRabbitTemplates(final Map<String, String> subscribedExchanges) {
        final Map<String, Object> rabbitTemplateBeans = context.getBeansOfType("org.springframework.amqp.rabbit.core.RabbitTemplate");
        // Returns early when there are no RabbitTemplate beans, so no set is allocated.
        if (rabbitTemplateBeans.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<Event> events = new HashSet<>();
        rabbitTemplateBeans.values().forEach(tmpl -> {
            final RabbitTemplate rabbitTemplate = (RabbitTemplate) tmpl;
            final String exchangeName = rabbitTemplate.getExchange();
            final String fullname = getNameOfExchange(rabbitTemplate);

            // Templates with no exchange name, or whose exchange is also bound as a subscription,
            // add no event.
            if (!subscribedExchanges.containsKey(fullname) && exchangeName != null && !exchangeName.isEmpty()) {
                events.add(new Event(fullname, exchangeName));
            }
        });

        return events;
    }
}
