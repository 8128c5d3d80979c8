/*
 * Reads Spring Cloud Stream binding state at runtime and records Azure Service Bus destinations as
 * published and subscribed events on a Scan. scan looks up BindingService beans and reads each
 * one's private producer and consumer binding maps by reflection. reflectOutputs walks each
 * producer binding through its channel, dispatcher, first handler and delegate to reach a
 * ServiceBusTemplate, from which it reads namespace properties and payload data. reflectInputs
 * asks AzureCloudStreamFunctions for the inbound namespace properties instead. Both build event
 * names through formatName, which falls back to a configured default namespace and then to "/".
 */
package io.contextmap.spring.runtime.scanner.events.azure.servicebus;

import com.azure.spring.messaging.servicebus.core.DefaultServiceBusNamespaceProducerFactory;
import com.azure.spring.messaging.servicebus.core.ServiceBusProducerFactory;
import com.azure.spring.messaging.servicebus.core.ServiceBusTemplate;
import com.azure.spring.messaging.servicebus.core.properties.NamespaceProperties;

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
import java.util.Locale;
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

public class AzureServiceBusCloudStreamScanner extends AbstractRuntimeScanner {

	private static final Logger logger = LoggerFactory.getLogger(AzureServiceBusCloudStreamScanner.class);

	private final ScanApplicationContext context;

	public AzureServiceBusCloudStreamScanner(ScanApplicationContext context) {

		this.context = context;
	}

	@Override
	public void scan(Scan data) {

		// The bean type is given as a class name string. With no BindingService bean the method
		// returns before the execution flags are set, so nothing is marked as scanned.
		Map<String, BindingService> bindingServiceBeans = context.getBeansOfType("org.springframework.cloud.stream.binding.BindingService");
		if (bindingServiceBeans.isEmpty()) {
			return;
		}

		logger.info("Scanning Azure ServiceBus events (Cloud Stream)");

		// Signal that we have scanned for published and subscribed events
		data.getExecution().setScannedPublishedEvents(true);
		data.getExecution().setScannedSubscribedEvents(true);

		// Each BindingService has its own try block, so a failure on one is logged and the others
		// are still scanned. Outputs are read first, so if reflectOutputs throws, the inputs of
		// that same service are skipped.
		for (BindingService bindingService : bindingServiceBeans.values()) {
			try {

				Set<Event> outputs = reflectOutputs(bindingService);
				data.addPublishedEvents(outputs);

				Set<Event> inputs = reflectInputs(bindingService);
				data.addSubscribedEvents(inputs);

			} catch (Throwable t) {

				logger.warn("Problem detected while scanning servicebus: {}", t.getMessage());
			}
		}

	}

	private Set<Event> reflectOutputs(BindingService bindingService) throws Exception {
		// producerBindings is a private field of BindingService. Its map values are the output
		// bindings, and a single event is built for each one.
		Field field = BindingService.class.getDeclaredField("producerBindings");
		field.setAccessible(true);

		Map<String, Binding<?>> producerBindings = (Map<String, Binding<?>>) field.get(bindingService);

		Set<Event> events = new HashSet<>();

		for (Binding binding : producerBindings.values()) {
			try {

				String serviceBusName = binding.getName();
				String namespace = null;
				ServiceBusTemplate serviceBusTemplate = null;

				// Only a DefaultBinding yields an event; any other Binding type is skipped without
				// a log entry.
				if (binding instanceof DefaultBinding) {

					DefaultBinding defaultBinding = (DefaultBinding) binding;
					field = DefaultBinding.class.getDeclaredField("target");
					field.setAccessible(true);
					Object target = field.get(defaultBinding);

					if (target instanceof DirectChannel) {
						DirectChannel channel = (DirectChannel) target;
						field = DirectChannel.class.getDeclaredField("dispatcher");
						field.setAccessible(true);
						Object dispatcher = field.get(channel);

						if (dispatcher instanceof AbstractDispatcher) {
							AbstractDispatcher unicastingDispatcher = (AbstractDispatcher) dispatcher;

							// Only the first element of the handlers set is used. With zero
							// handlers the template lookup is skipped, but the event is still
							// created, and its namespace comes from the formatNamespace fallbacks.
							if (unicastingDispatcher.getHandlerCount() > 0) {
								field = AbstractDispatcher.class.getDeclaredField("handlers");
								field.setAccessible(true);
								Set handlers = (Set) field.get(unicastingDispatcher);
								Object handler = handlers.iterator().next();
								// The delegate field is looked up on the handler's runtime class
								// only. If that class does not declare it, NoSuchFieldException
								// reaches the per-binding catch and this binding yields no event.
								field = handler.getClass().getDeclaredField("delegate");
								field.setAccessible(true);

								Object delegate = field.get(handler);
								if (delegate != null) {
									field = delegate.getClass().getDeclaredField("sendOperation");
									field.setAccessible(true);
									Object sendOperation = field.get(delegate);

									if (sendOperation instanceof ServiceBusTemplate) {
										serviceBusTemplate = (ServiceBusTemplate) sendOperation;
										Optional<NamespaceProperties> props = getNameSpaceProperties(serviceBusTemplate);
										if(props.isPresent()) {
											namespace = props.get().getNamespace();
										}
									}
								}
							}
						}
					}

					// For example, namespace "ns1" and binding name "orders-out" give
					// "ns1:orders-out".
					String fullName = formatName(namespace, serviceBusName);
					Event event = new Event(fullName, serviceBusName);
					events.add(event);

					// The event is put in the map under both event.getName() and the bare binding
					// name before the map is passed to addPayloadsToEvents.
					Map<String, Event> eventWrappedInMap = new HashMap<>();
					eventWrappedInMap.put(event.getName(), event);
					eventWrappedInMap.put(serviceBusName, event);

					// Payload properties are rebuilt from the context once for every producer
					// binding. Publisher names are resolved through
					// resolveNameFromPublishedByName.
					Map<Class<?>, Set<EventFunctions.PayloadExchangeProperties>> eventClassToPublishers = EventFunctions.getPayloadProperties(context, this::resolveNameFromPublishedByName);
					EventFunctions.addPayloadsToEvents(eventClassToPublishers, eventWrappedInMap);

					// Broker properties are added only when a ServiceBusTemplate was found along
					// the reflection path.
					if (serviceBusTemplate != null) {
						addPropertiesToEventFromServiceBusTemplate(event, serviceBusTemplate, serviceBusName);
					}
				}
			} catch (Throwable t) {
				logger.warn("Problem detected while scanning servicebus: {}", t.getMessage());
			}
		}

		return events;
	}

	/**
	 * The entity type is lowercased with Locale.US so the result does not depend on the default
	 * locale; for example, an entity type QUEUE is stored as "queue". Namespace and Type are added
	 * only when the template's factory carries namespace properties.
	 */
	private void addPropertiesToEventFromServiceBusTemplate(Event event, ServiceBusTemplate serviceBusTemplate, String serviceBusName) throws Exception {
		event.addPropertyIfValueNotBlank("Message Broker", "Azure ServiceBus");
		event.addPropertyIfValueNotBlank("ServiceBus Name", serviceBusName);
		getNameSpaceProperties(serviceBusTemplate).ifPresent(props -> {
			event.addPropertyIfValueNotBlank("Namespace", props.getNamespace());
			event.addPropertyIfValueNotBlank("Type", props.getEntityType().name().toLowerCase(Locale.US));
		});
	}

	private Set<Event> reflectInputs(BindingService bindingService) throws Exception {
		// consumerBindings maps each binding name to a list of bindings, which is why two nested
		// loops are needed here.
		Field field = BindingService.class.getDeclaredField("consumerBindings");
		field.setAccessible(true);

		Map<String, List<Binding<?>>> consumerBindings = (Map<String, List<Binding<?>>>) field.get(bindingService);

		Set<Event> events = new HashSet<>();

		for (List<Binding<?>> bindings : consumerBindings.values()) {

			for (Binding binding : bindings) {
				try {

					String serviceBusName = binding.getName();
					String namespace = null;

					if (binding instanceof DefaultBinding) {
						DefaultBinding defaultBinding = (DefaultBinding) binding;

						// The helper returns Object, which is cast here. A null result leaves the
						// namespace to the formatNamespace fallbacks. Input events get neither
						// payloads nor broker properties.
						Object namespaceProperties = AzureCloudStreamFunctions.getInboundNamespaceProperties(defaultBinding);
						if (namespaceProperties != null) {
							namespace = ((NamespaceProperties) namespaceProperties).getNamespace();
						}

						String fullName = formatName(namespace, serviceBusName);
						Event event = new Event(fullName, serviceBusName);
						events.add(event);
					}


				} catch (Throwable t) {

					logger.warn("Problem detected while scanning servicebus: {}", t.getMessage());
				}
			}
		}

		return events;
	}

	/**
	 * For example, (null, "orders") with a configured default namespace "sb-ns" gives
	 * "sb-ns:orders". With no default configured it gives "/:orders".
	 */
	protected String formatName(String namespace, String serviceBusName) {
		return formatNamespace(namespace) + ":" + serviceBusName;
	}

	/**
	 * A null namespace, or one that is empty or only whitespace, counts as missing. The value that
	 * is chosen is returned untrimmed.
	 */
	protected String formatNamespace(String namespace) {
		if (namespace != null && !namespace.trim().isEmpty()) {
			return namespace;
		}

		String defaultNS = context.getParameters().getDefaultAzureServiceBusNamespace();
		if (defaultNS != null && !defaultNS.trim().isEmpty()) {
			return defaultNS;
		}

		return "/";
	}

	private Optional<NamespaceProperties> getNameSpaceProperties(ServiceBusTemplate serviceBusTemplate) throws Exception {
		// producerFactory is a private field of ServiceBusTemplate. Only a
		// DefaultServiceBusNamespaceProducerFactory is read for namespace properties; any other
		// factory type gives an empty Optional.
		Field field = ServiceBusTemplate.class.getDeclaredField("producerFactory");
		field.setAccessible(true);
		ServiceBusProducerFactory serviceBusProducerFactory = (ServiceBusProducerFactory) field.get(serviceBusTemplate);
		if(serviceBusProducerFactory instanceof DefaultServiceBusNamespaceProducerFactory) {
			DefaultServiceBusNamespaceProducerFactory namespaceFactory = (DefaultServiceBusNamespaceProducerFactory) serviceBusProducerFactory;
			field = DefaultServiceBusNamespaceProducerFactory.class.getDeclaredField("namespaceProperties");
			field.setAccessible(true);
			NamespaceProperties properties = (NamespaceProperties) field.get(namespaceFactory);
			return Optional.ofNullable(properties);
		}

		return Optional.empty();
	}

	/**
	 * Passes the publishedBy string to the context's SpEL resolution and returns the result as the
	 * destination name.
	 */
	protected String resolveNameFromPublishedByName(Class<?> eventClass, String publishedByName) {
		return context.resolveSpELStringValue(publishedByName);
	}
}
