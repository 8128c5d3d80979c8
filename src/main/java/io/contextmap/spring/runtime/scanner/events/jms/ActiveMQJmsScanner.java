/*
 * Collects JMS destinations from the Spring context as subscribed and published events. Subscribed
 * events come from the destination names of the listener containers in each
 * JmsListenerEndpointRegistry bean. Published events are merged by name from JmsTemplate defaults,
 * Queue beans and Topic beans. Payload classes annotated with ContextEvent are then attached to
 * them when their publishedBy entries resolve to those names. Names are read from destination
 * objects reflectively through getQueueName(Object).
 */
package io.contextmap.spring.runtime.scanner.events.jms;

import io.contextmap.annotations.ContextEvent;
import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.reflection.AnnotatedTypeScanner;
import io.contextmap.spring.runtime.reflection.AnnotationFunctions;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;
import io.contextmap.spring.runtime.scanner.events.EventFunctions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.config.JmsListenerEndpointRegistry;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.AbstractMessageListenerContainer;

public class ActiveMQJmsScanner extends AbstractRuntimeScanner {

	private static final Logger logger = LoggerFactory.getLogger(ActiveMQJmsScanner.class);

	private final ScanApplicationContext context;

	public ActiveMQJmsScanner(ScanApplicationContext context) {

		this.context = context;
	}

	@Override
	public void scan(Scan data) {
		logger.info("Scanning JMS events");

		// Subscribed events are gathered before published ones. Each execution flag is set right
		// after its events are added.
		Set<Event> subscribedEvents = getSubscribedQueues();
		data.addSubscribedEvents(subscribedEvents);
		data.getExecution().setScannedSubscribedEvents(true);

		Set<Event> publishedEvents = getPublishedQueues();
		data.addPublishedEvents(publishedEvents);
		data.getExecution().setScannedPublishedEvents(true);
	}

	private Set<Event> getSubscribedQueues() {

		// Because this is a set, two containers on the same destination give a single event. That
		// event uses the destination name for both of its names.
		Set<String> queueNames = new HashSet<>();

		Map<String, Object> registries = context.getBeansOfType("org.springframework.jms.config.JmsListenerEndpointRegistry");
		if (registries.isEmpty()) {
			return Collections.emptySet();
		}

		for (Object registryObj : registries.values()) {
			JmsListenerEndpointRegistry registry = (JmsListenerEndpointRegistry) registryObj;
			registry.getListenerContainers().forEach(
					listenerContainer -> {
						// Containers of any other type are skipped, since the destination name is
						// read only from AbstractMessageListenerContainer.
						if (listenerContainer instanceof AbstractMessageListenerContainer) {
							AbstractMessageListenerContainer container = (AbstractMessageListenerContainer) listenerContainer;
							queueNames.add(container.getDestinationName());
						}
					});
		}

		return queueNames.stream().map(name -> new Event(name, name)).collect(Collectors.toSet());
	}

	/**
	 * Returns empty when the getter returns null or when any step fails, including a non-String
	 * result that fails the cast. Failures are logged as warnings.
	 */
	private Optional<String> getQueueName(Object object) {

		try {
			// Only the runtime class's own methods are looked at, so a getQueueName (or, for a
			// topic, getTopicName) inherited from a superclass is not found and the failure is logged.
			Method method = Arrays.stream(object.getClass().getDeclaredMethods())
					.filter(m -> m.getName().equals("getQueueName") || m.getName().equals("getTopicName"))
					.findFirst().orElseThrow(() -> new NoSuchMethodException("getQueueName"));
			Object result = method.invoke(object);

			if (result == null) {
				return Optional.empty();
			}

			return Optional.of((String) result);

		} catch (Throwable t) {
			logger.warn("Problem occurred while getting queue name: " + t.getMessage());
		}

		return Optional.empty();
	}

	private Set<Event> getPublishedQueues() {

		// A later source overwrites an earlier one with the same name. So a destination that is
		// both a JmsTemplate default and a Queue bean keeps the Queue event, along with its Type
		// property.
		Map<String, Event> publishedEvents = new HashMap<>();
		getPublishedQueuesFromJmsTemplates().forEach(e -> publishedEvents.put(e.getName(), e));
		getPublishedQueuesFromQueues().forEach(e -> publishedEvents.put(e.getName(), e));
		getPublishedQueuesFromTopics().forEach(e -> publishedEvents.put(e.getName(), e));

		AnnotatedTypeScanner contextEventScanner = new AnnotatedTypeScanner(ContextEvent.class);
		// Event classes are searched only in the component scan packages.
		Set<Class<?>> typesAnnotatedWithContextEvent = contextEventScanner.findTypes(context.getComponentScanPackages());

		Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers = new HashMap<>();
		for (Class<?> eventClass : typesAnnotatedWithContextEvent) {
			Optional<Annotation> annotation = AnnotationFunctions.getAnnotation(eventClass, ContextEvent.class.getName());

			if (annotation.isPresent()) {
				Optional<Object> publishedByOptional = AnnotationFunctions.getAnnotationFieldValue(annotation.get(), "publishedBy");
				// A class with a publishedBy value still gets a map entry, even if every name is
				// later filtered out and its set stays empty.
				if (publishedByOptional.isPresent()) {
					Set<EventFunctions.PayloadExchangeProperties> publishedByExchangeNames = new HashSet<>();
					eventClassToPublishers.put(eventClass, publishedByExchangeNames);
					String[] publishedBy = (String[]) publishedByOptional.get();

					// Null and empty bean names are dropped before resolution, and results that
					// are null or empty are dropped after it. Only non-empty destination names
					// reach PayloadExchangeProperties.
					Arrays.stream(publishedBy)
							.filter(Objects::nonNull)
							.filter(n -> !n.isEmpty())
							.map(beanName -> resolveExchangeNameFromPublishedByName(eventClass, beanName))
							.filter(publishedByExchangeName -> publishedByExchangeName != null && !publishedByExchangeName.isEmpty())
							.map(EventFunctions.PayloadExchangeProperties::new)
							.forEach(publishedByExchangeNames::add);
				}
			}
		}

		EventFunctions.addPayloadsToEvents(eventClassToPublishers, publishedEvents);

		return new HashSet<>(publishedEvents.values());
	}

	private Set<Event> getPublishedQueuesFromTopics() {
		Set<Event> events = new HashSet<>();
		// Both the javax and jakarta type names are queried, so Topic beans from either JMS API
		// are found and merged.
		Set<String> topicNames  = getDestinationNamesOfType("javax.jms.Topic", "jakarta.jms.Topic");
		topicNames.forEach(n -> {
			Event e = new Event(n, n);
			e.addPropertyIfValueNotBlank("Message Broker", "JMS");
			e.addPropertyIfValueNotBlank("Type", "topic");
			events.add(e);
		});

		return  events;
	}

	private Set<Event> getPublishedQueuesFromQueues() {
		Set<Event> events = new HashSet<>();
		Set<String> queueNames  = getDestinationNamesOfType("javax.jms.Queue", "jakarta.jms.Queue");
		queueNames.forEach(n -> {
			Event e = new Event(n, n);
			e.addPropertyIfValueNotBlank("Message Broker", "JMS");
			e.addPropertyIfValueNotBlank("Type", "queue");
			events.add(e);
		});

		return events;
	}

	/**
	 * Events from templates carry only the broker property and no Type.
	 */
	private Set<Event> getPublishedQueuesFromJmsTemplates() {

		Map<String, Object> jmsTemplateBeans = context.getBeansOfType("org.springframework.jms.core.JmsTemplate");
		if (jmsTemplateBeans.isEmpty()) {
			return Collections.emptySet();
		}

		Set<Event> events = new HashSet<>();
		jmsTemplateBeans.values().forEach(tmpl -> {
			JmsTemplate jmsTemplate = (JmsTemplate) tmpl;
			getJmsTemplateQueueName(jmsTemplate).ifPresent(n -> {
				if (!n.isEmpty()) {
					Event e = new Event(n, n);
					e.addPropertyIfValueNotBlank("Message Broker", "JMS");
					events.add(e);
				}
			});
		});

		return events;
	}

	/**
	 * A non-empty default destination name wins. Otherwise the default Destination object is read
	 * reflectively. If neither is set, the result is empty.
	 */
	private Optional<String> getJmsTemplateQueueName(JmsTemplate jmsTemplate) {
		String name = jmsTemplate.getDefaultDestinationName();
		if (name != null && !name.isEmpty()) {
			return Optional.of(name);
		}

		if (jmsTemplate.getDefaultDestination() != null) {
			return getQueueName(jmsTemplate.getDefaultDestination());
		}

		return Optional.empty();
	}


	/**
	 * A publishedBy entry that names a bean is turned into that bean's destination: a
	 * JmsTemplate's default, or otherwise the bean's own getQueueName or getTopicName. On failure
	 * it returns an empty string, which the caller filters out. A name with no matching bean is
	 * resolved as a SpEL string instead.
	 */
	private String resolveExchangeNameFromPublishedByName(Class<?> eventClass, String publishedByName) {
		Optional<Object> optionalBean = context.getBeanByName(publishedByName);

		if (optionalBean.isPresent()) {
			try {
				Object bean = optionalBean.get();
				if (bean instanceof JmsTemplate) {
					return getJmsTemplateQueueName((JmsTemplate) bean).orElse("");
				}

				return getQueueName(bean).orElse("");
			} catch (Exception e) {
				logger.error("Unexpected error while scanning ActiveMQ");
				return "";
			}
		}

		return context.resolveSpELStringValue(publishedByName);
	}

	/**
	 * Names from every given type are merged into one set. Beans whose name cannot be read are
	 * skipped.
	 */
	private Set<String> getDestinationNamesOfType(String...fullyQualifiedNames) {
		Set<String> queueNames = new HashSet<>();
		for (String fullyQualifiedName : fullyQualifiedNames) {
			Map<String, Object> queues = context.getBeansOfType(fullyQualifiedName);
			queues.values().forEach(q -> getQueueName(q).ifPresent(queueNames::add));
		}

		return queueNames;
	}
}
