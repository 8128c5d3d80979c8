/*
 * Links event payload classes to the exchanges their publishers send to, then attaches a JSON
 * description of each class to the matching published event. getPayloadProperties finds classes
 * annotated with ContextEvent in the component scan packages and reads the bean names in their
 * publishedBy attribute. It turns each name into an exchange name through a resolver supplied by
 * the caller. Its resulting map is the input of addPayloadsToEvents, which serializes each class
 * once and adds the JSON to the Event stored under each exchange name in the caller's map. When no
 * Event exists yet for an exchange, it creates one flagged as ad-hoc.
 */
package io.contextmap.spring.runtime.scanner.events;

import io.contextmap.annotations.ContextEvent;
import io.contextmap.core.reflection.ObjectToJsonConverter;
import io.contextmap.core.reflection.Property;
import io.contextmap.core.reflection.ReflectionFunctions;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.ScanApplicationContext;
import io.contextmap.spring.runtime.reflection.AnnotatedTypeScanner;
import io.contextmap.spring.runtime.reflection.AnnotationFunctions;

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
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates common event functions across the events scanners.
 */
public class EventFunctions {
	
	private static final Logger logger = LoggerFactory.getLogger(EventFunctions.class);

	/**
	 * Gather all classes annotated with {@link ContextEvent} in the component scan packages
	 * and map each of them to the exchanges resolved from the beans listed in publishedBy.
	 * 
	 * @param context the application context providing the component scan packages
	 * @param nameResolver resolves the exchange name for an event class and a publishing bean name
	 * @return the exchange properties per event class
	 */
	public static Map<Class<?>, Set<PayloadExchangeProperties>> getPayloadProperties(ScanApplicationContext context, BiFunction<Class, String, String> nameResolver) {
		// gather all ContextEvents from the annotation
		AnnotatedTypeScanner contextEventScanner = new AnnotatedTypeScanner(ContextEvent.class);
		// Only classes inside the packages returned by getComponentScanPackages are found, so
		// event classes outside them are never mapped.
		Set<Class<?>> typesAnnotatedWithContextEvent = contextEventScanner.findTypes(context.getComponentScanPackages());
		
		// map each event class to the exchanges of its publishers
		Map<Class<?>, Set<PayloadExchangeProperties>> eventClassToPublishers = new HashMap<>();
		for(Class<?> eventClass : typesAnnotatedWithContextEvent) {
			Optional<Annotation> annotation = AnnotationFunctions.getAnnotation(eventClass, ContextEvent.class.getName());
			if (annotation.isPresent()) {
				// If invoking the attribute fails, the lambda returns null, which Optional.map
				// turns into an empty Optional, so the class is skipped.
				Optional<Object> publishedByOptional = AnnotationFunctions.getAnnotationFieldValue(annotation.get(), "publishedBy");
				if (publishedByOptional.isPresent()) {
					Set<PayloadExchangeProperties> publishedByExchangeProperties = new HashSet<>();
					// The class is put in the map before any name is resolved, so a class whose
					// publishers all resolve to null or empty still appears with an empty set.
					// Such a class is still serialized later, but it adds nothing to any event.
					eventClassToPublishers.put(eventClass, publishedByExchangeProperties);
				
					String[] publishedBy = (String[])publishedByOptional.get();
					Arrays.stream(publishedBy)
					.filter(Objects::nonNull)
					.filter(n -> !n.isEmpty())
					.forEach(beanName -> {
						// For example, publishedBy {"orderService", ""} calls the resolver once,
						// for "orderService", because the empty name is filtered out first.
						String publishedByExchangeName = nameResolver.apply(eventClass, beanName);
						if (publishedByExchangeName != null && !publishedByExchangeName.isEmpty()) {
							// Two beans that resolve to the same exchange produce equal
							// properties, so the set keeps only the first one.
							PayloadExchangeProperties properties = new PayloadExchangeProperties(publishedByExchangeName);
							publishedByExchangeProperties.add(properties);
						}
					});
				}
			}
		}
		
		return eventClassToPublishers;
	}
	
	public static void addPayloadsToEvents(Map<Class<?>, Set<PayloadExchangeProperties>> eventClassToPublishers, Map<String, Event> publishedEvents) {
		eventClassToPublishers.forEach((eventClass, exchangePropertiesSet) -> {
			// The root property has an empty name and the event class as its type, and
			// serialization starts from it.
			Property property = new Property("", null, null, null, eventClass);
			// No types are excluded, so loop prevention relies on the converter alone.
			List<Class<?>> typesToExcludeToPreventLoop = Collections.emptyList();
			// Delegates annotation lookups to ReflectionFunctions rather than to this package's
			// AnnotationFunctions.
			ObjectToJsonConverter.ObjectToJsonReflection objectToJsonReflection = new ObjectToJsonConverter.ObjectToJsonReflection() {
				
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
				
				@Override
				public Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName) {
					return ReflectionFunctions.getAnnotation(type, annotationFullyQualifiedName);
				}
			};
			
			// Forwards the converter's messages to this class's logger at the same level.
			ObjectToJsonConverter.ObjectToJsonLogger objectToJsonLogger = new ObjectToJsonConverter.ObjectToJsonLogger() {
				
				@Override
				public void warn(CharSequence message) {
					logger.warn(message.toString());
				}
				
				@Override
				public void info(CharSequence message) {
					logger.info(message.toString());
				}
				
				@Override
				public void debug(CharSequence message) {
					logger.debug(message.toString());
				}
			};
			ObjectToJsonConverter converter = new ObjectToJsonConverter(objectToJsonReflection, objectToJsonLogger);
			// The class is serialized once, and the same node instance is shared by every exchange
			// the class publishes to.
			ScannedJsonNode resultingJson = converter.serializedJson(eventClass, property, typesToExcludeToPreventLoop);
			exchangePropertiesSet.forEach(exchangeProperties -> {
				Event eventForExchange = publishedEvents.get(exchangeProperties.exchangeName);
				// A missing event is created with the exchange name as both constructor arguments
				// and flagged as ad-hoc. ObsoleteEventCleaner later replaces such an event with
				// another event of the same display name.
				if (eventForExchange == null) {
					eventForExchange = new Event(exchangeProperties.exchangeName, exchangeProperties.exchangeName);
					eventForExchange.setAdhocCreatedFromPayload(true);
					publishedEvents.put(exchangeProperties.exchangeName, eventForExchange);
				}
				// Payloads are appended, so an exchange fed by several event classes collects one
				// payload per class.
				eventForExchange.getPayloadsAsJsonNode().add(resultingJson);
			});
		});
	}
	
	/**
	 * Equality and hash code use only exchangeName; routingKey can change without affecting
	 * membership in a set.
	 */
	public static class PayloadExchangeProperties {
		public final String exchangeName;
		public String routingKey;
		public PayloadExchangeProperties(String exchangeName) {
			this.exchangeName = exchangeName;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			PayloadExchangeProperties that = (PayloadExchangeProperties) o;
			return exchangeName.equals(that.exchangeName);
		}
		@Override
		public int hashCode() {
			return Objects.hash(exchangeName);
		}
	}
}
