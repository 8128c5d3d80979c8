/*
 * Derives the application's published and subscribed RabbitMQ events from Spring AMQP beans. scan
 * first collects the exchanges that Binding beans attach to, keyed as "virtualHost:exchange".
 * Those keys become the subscribed events and are also excluded from the published exchanges found
 * on Exchange and RabbitTemplate beans. Classes annotated with ContextEvent link a payload type to
 * the beans named in their publishedBy element, and each such class is serialized to a JSON node
 * that is attached to the event of every exchange it resolves to. All names pass through
 * formatName, so lookups between these maps match only when the virtual hosts agree.
 */
package io.contextmap.spring.runtime.scanner.rabbitmq;

import io.contextmap.annotations.ContextEvent;
import io.contextmap.core.reflection.ObjectToJsonConverter;
import io.contextmap.core.reflection.Property;
import io.contextmap.core.reflection.ReflectionFunctions;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.reflection.AnnotatedTypeScanner;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class RabbitMQScanner extends AbstractRuntimeScanner {

    private static Logger logger = LoggerFactory.getLogger(RabbitMQScanner.class);

    private final ScanApplicationContext context;

    public RabbitMQScanner(ScanApplicationContext context) {
        this.context = context;
    }

    @Override
    public void scan(Scan data) {
        // Subscribed exchanges are gathered first because the published lookup needs them to leave
        // out exchanges this application only binds to.
        Map<String, String> subscribedExchanges = getSubscribedExchanges();

        Set<Event> publishedEvents = getPublishedExchanges(subscribedExchanges);
        data.setPublishedEvents(publishedEvents);
        data.getExecution().setScannedPublishedEvents(true);

        // Only the map's keys are used here, so each subscribed event is named by virtual host and
        // exchange, for example "/:orders".
        Set<Event> subscribedEvents = subscribedExchanges.keySet().stream()
                .map(Event::new)
                .collect(Collectors.toSet());
        data.setSubscribedEvents(subscribedEvents);
        data.getExecution().setScannedSubscribedEvents(true);
    }

    private Map<String, String> getSubscribedExchanges() {
        final Map<String, Binding> bindingBeans = context.getBeansOfType("org.springframework.amqp.core.Binding");
        if (bindingBeans.isEmpty()) {
            return Collections.emptyMap();
        }
        // Keyed by formatted exchange name, with the binding's destination as value. When several
        // bindings use the same exchange, the last one put replaces the destination and the key
        // stays single.
        final Map<String, String> subscribedExchanges = new HashMap<>();
        bindingBeans
                .values()
                .stream()
                .forEach(b -> {
                    Binding binding = (Binding) b;
                    final String exchangeName = binding.getExchange();
                    final String virtualHostName = getVirtualHost(binding);
                    subscribedExchanges.put(formatName(virtualHostName, exchangeName), binding.getDestination());
                });
        return subscribedExchanges;
    }

    private Set<Event> getPublishedExchanges(Map<String, String> subscribedExchanges) {
        final Set<String> publishedExchanges = new HashSet<>();

        // Names from Exchange beans and RabbitTemplate beans are merged in a set, so an exchange
        // found both ways counts once.
        publishedExchanges.addAll(getPublishedExchangesFromExchanges(subscribedExchanges));
        publishedExchanges.addAll(getPublishedExchangesFromRabbitTemplates(subscribedExchanges));

        // Each distinct exchange name becomes one Event, kept in a map so that ContextEvent
        // payloads can be attached by name below.
        final Map<String, Event> publishedEvents = publishedExchanges.stream()
                .map(Event::new)
                .collect(Collectors.toMap(Event::getName, e -> e));

        final AnnotatedTypeScanner contextEventScanner = new AnnotatedTypeScanner(ContextEvent.class);

        // Only types inside the context's component-scan packages are searched for the
        // ContextEvent annotation.
        final Set<Class<?>> typesAnnotatedWithContextEvent = contextEventScanner.findTypes(context.getComponentScanPackages());

        final Map<Class<?>, Set<String>> eventClassToPublishers = new HashMap<>();

        for (Class<?> eventClass : typesAnnotatedWithContextEvent) {
            final Optional<Annotation> annotation = getAnnotation(eventClass, ContextEvent.class.getName());
            if (annotation.isPresent()) {
                // publishedBy holds bean names. Each is resolved in the context and turned into an
                // exchange name, and names that do not resolve to a bean are skipped without a log
                // entry.
                final Optional<Object> publishedByOptional = getAnnotationFieldValue(annotation.get(), "publishedBy");
                if (publishedByOptional.isPresent()) {
                    final Set<String> publishedByExchangeNames = new HashSet<>();
                    // The class is registered before its bean names are checked. It is therefore
                    // still serialized when none of them yields an exchange; it just lands on no
                    // event.
                    eventClassToPublishers.put(eventClass, publishedByExchangeNames);
                    final String[] publishedBy = (String[]) publishedByOptional.get();
                    Arrays.stream(publishedBy)
                            .filter(Objects::nonNull)
                            .forEach(beanName -> {
                                final Optional<Object> optionalBean = context.getBeanByName(beanName);
                                if (optionalBean.isPresent()) {
                                    final Object bean = optionalBean.get();

                                    String publishedByExchangeName = null;
                                    // An Exchange bean gives its own name under its virtual host,
                                    // while a RabbitTemplate gives its default exchange.
                                    if (bean instanceof Exchange) {
                                        publishedByExchangeName = getNameOfExchange((Exchange) bean);
                                    } else if (bean instanceof RabbitTemplate) {
                                        // A template with no default exchange names no exchange
                                        final String exchangeName = ((RabbitTemplate) bean).getExchange();
                                        if (exchangeName != null && !exchangeName.isEmpty()) {
                                            publishedByExchangeName = getNameOfExchange((RabbitTemplate) bean);
                                        }
                                    } else {
                                        // Any other bean type is logged as an error and
                                        // contributes no exchange.
                                        logger.error("Unable to extract exchange name of ContextEvent {} since the bean is not a RabbitTemplate" +
                                                        "or Exchange, but it's of type {}",
                                                eventClass, bean.getClass()
                                        );
                                    }

                                    if (publishedByExchangeName != null && !publishedByExchangeName.isEmpty()) {
                                        publishedByExchangeNames.add(publishedByExchangeName);
                                    }
                                }
                            });
                }
            }
        }

        eventClassToPublishers.forEach((eventClass, exchangeNames) -> {
            // The converter receives the class itself, a nameless Property for it and an empty
            // exclusion list. The resulting JSON node is shared by every exchange this class
            // names.
            final Property property = new Property("", null, null, null, eventClass);
            final List<Class<?>> typesToExcludeToPreventLoop = Collections.emptyList();
            // These adapters route the converter's annotation lookups to ReflectionFunctions and
            // its log output to this scanner's logger.
            final ObjectToJsonConverter.ObjectToJsonReflection objectToJsonReflection = new ObjectToJsonConverter.ObjectToJsonReflection() {
                @Override
                public Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName) {
                    return ReflectionFunctions.getAnnotationFieldValue(annotation, fieldName);
                }

                @Override
                public Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName) {
                    return ReflectionFunctions.getAnnotation(method, annotationFullyQualifiedName);
                }

                @Override
                public Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName) {
                    return ReflectionFunctions.getAnnotation(field, annotationFullyQualifiedName);
                }
            };

            final ObjectToJsonConverter.ObjectToJsonLogger objectToJsonLogger = new ObjectToJsonConverter.ObjectToJsonLogger() {
                @Override
                public void debug(CharSequence message) {
                    logger.debug(message.toString());
                }

                @Override
                public void info(CharSequence message) {
                    logger.info(message.toString());
                }

                @Override
                public void warn(CharSequence message) {
                    logger.warn(message.toString());
                }
            };
            final ObjectToJsonConverter converter = new ObjectToJsonConverter(objectToJsonReflection, objectToJsonLogger);

            final ScannedJsonNode resultingJson = converter.serializedJson(eventClass, property, typesToExcludeToPreventLoop);

            // exchanges only known through a ContextEvent still get an event entry
            exchangeNames.forEach(exchangeName -> {
                // A ContextEvent class that lists several beans adds the same JSON node to each of
                // their events, and one event may collect payloads from several classes.
                final Event eventForExchange = publishedEvents.get(exchangeName);
                if (eventForExchange != null) {
                    eventForExchange.getPayloadsAsJsonNode().add(resultingJson);
                } else {
                    Event missingEvent = new Event(exchangeName);
                    missingEvent.getPayloadsAsJsonNode().add(resultingJson);
                    publishedEvents.put(exchangeName, missingEvent);
                }

            });
        });

        // Events are returned as a set of the map's values, one per exchange name.
        return new HashSet<>(publishedEvents.values());
    }

    /**
     * Exchange beans with a null or empty name are skipped, and so are those whose formatted name
     * is already a subscribed key. For example, exchange orders on the default virtual host is
     * left out when a Binding targets "/:orders".
     */
    private Set<String> getPublishedExchangesFromExchanges(Map<String, String> subscribedExchanges) {
        final Map<String, Exchange> exchangeBeans = context.getBeansOfType("org.springframework.amqp.core.Exchange");
        if (exchangeBeans.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<String> publishedExchanges = new HashSet<>();
        exchangeBeans.values().forEach(ex -> {
            Exchange exchange = (Exchange) ex;
            final String exchangeName = exchange.getName();
            final String fullname = getNameOfExchange(exchange);
            if (!subscribedExchanges.containsKey(fullname) && exchangeName != null && !exchangeName.isEmpty()) {
                publishedExchanges.add(fullname);
            }
        });
        return publishedExchanges;
    }

    private String getNameOfExchange(Exchange exchange) {
        final String exchangeName = exchange.getName();
        final String virtualHostName = getVirtualHost(exchange);
        final String fullname = formatName(virtualHostName, exchangeName);
        return fullname;
    }

    private String getNameOfExchange(RabbitTemplate rabbitTemplate) {
        final String exchangeName = rabbitTemplate.getExchange();
        final String virtualHostName = getVirtualHost(rabbitTemplate);
        final String fullname = formatName(virtualHostName, exchangeName);
        return fullname;
    }

    /**
     * Applies the same two filters as for Exchange beans to each RabbitTemplate's default
     * exchange, so templates without one add nothing.
     */
    private Set<String> getPublishedExchangesFromRabbitTemplates(Map<String, String> subscribedExchanges) {
        final Map<String, RabbitTemplate> rabbiteTemplateBeans = context.getBeansOfType("org.springframework.amqp.rabbit.core.RabbitTemplate");
        if (rabbiteTemplateBeans.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<String> publishedExchanges = new HashSet<>();
        rabbiteTemplateBeans.values().forEach(tmpl -> {
            RabbitTemplate rabbitTemplate = (RabbitTemplate) tmpl;
            final String exchangeName = rabbitTemplate.getExchange();
            final String fullname = getNameOfExchange(rabbitTemplate);
            if (!subscribedExchanges.containsKey(fullname) && exchangeName != null && !exchangeName.isEmpty()) {
                publishedExchanges.add(fullname);
            }
        });
        return publishedExchanges;
    }

    /**
     * Only the first declaring admin is consulted, and only a RabbitAdmin gives a virtual host,
     * read from its template's connection factory. Otherwise the empty string is returned, which
     * formatName turns into the default host.
     */
    private String getVirtualHost(Declarable declarable) {
        if (declarable.getDeclaringAdmins() != null && !declarable.getDeclaringAdmins().isEmpty()) {
            Object admin = declarable.getDeclaringAdmins().iterator().next();
            if (admin instanceof RabbitAdmin) {
                return getVirtualHost(((RabbitAdmin) admin).getRabbitTemplate());
            }
        }
        return "";
    }

    private String getVirtualHost(RabbitTemplate rabbitTemplate) {
        return rabbitTemplate.getConnectionFactory().getVirtualHost();
    }

    /**
     * A blank or null virtual host maps to "/": ("", "orders") gives "/:orders", while ("shop",
     * "orders") gives "shop:orders".
     */
    private String formatName(String virtualHost, String exchangeOrQueue) {
        if (virtualHost == null || virtualHost.trim().isEmpty()) {
            return "/:" + exchangeOrQueue;
        } else {
            return virtualHost + ":" + exchangeOrQueue;
        }
    }

    /**
     * Compares annotation types by fully qualified name rather than by Class, returning the first
     * match among the type's annotations.
     */
    private Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName) {
        return Arrays.stream(type.getAnnotations())
                .filter(a -> a.annotationType().getName().equals(annotationFullyQualifiedName))
                .findFirst();
    }

    /**
     * Looks up the annotation element method with the given name and invokes it. If no element
     * matches or the call throws, the result is empty, since Optional.map turns the null from the
     * catch block into an empty Optional.
     */
    public Optional<Object> getAnnotationFieldValue(final Annotation annotation, final String fieldName) {
        final Method[] methods = annotation.annotationType().getDeclaredMethods();

        return Arrays.stream(methods)
                .filter(f -> fieldName.equals(f.getName()))
                .findFirst()
                .map(f -> {
                    try {
                        return f.invoke(annotation);
                    } catch (Exception e) {
                        logger.warn("Unable to get value of annotation " + annotation.annotationType());
                        return null;
                    }
                });
    }
}
