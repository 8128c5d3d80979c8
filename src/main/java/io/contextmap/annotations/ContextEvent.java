package io.contextmap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as the payload of an event.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContextEvent {

	/**
	 * The publishers of the event: bean names (such as a RabbitTemplate, an Exchange, a KafkaTemplate
	 * or a NewTopic) or placeholders and SpEL expressions that give the event's name.
	 */
	String[] publishedBy() default {};
}
