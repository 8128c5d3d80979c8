/*
 * Resolves embedded placeholders and expressions in a string against the given bean factory,
 * building a fresh EmbeddedValueResolver on every call.
 */
package io.contextmap.spring.runtime.reflection;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.EmbeddedValueResolver;

/**
 * Encapsulates function calls from spring's packages.
 */
public class SpelFunctions {
	
	public static String resolveStringValue(ConfigurableBeanFactory beanFactory, String expression) {
		EmbeddedValueResolver resolver = new EmbeddedValueResolver(beanFactory);
		return resolver.resolveStringValue(expression);
	}

}
