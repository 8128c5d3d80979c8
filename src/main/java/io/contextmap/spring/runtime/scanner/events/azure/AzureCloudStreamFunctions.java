package io.contextmap.spring.runtime.scanner.events.azure;

import java.lang.reflect.Field;

import org.springframework.cloud.stream.binder.DefaultBinding;

/**
 * Reflection shared by the Azure Event Hubs and Service Bus Cloud Stream scanners.
 */
public class AzureCloudStreamFunctions {

	/**
	 * Returns the namespace properties of a consumer binding, reached through its inbound adapter
	 * (lifecycle), listener container, processor factory and namespaceProperties; null when a step
	 * is null.
	 */
	public static Object getInboundNamespaceProperties(DefaultBinding<?> binding) throws Exception {
		Object target = binding;
		// The first field is looked up on DefaultBinding itself, since getDeclaredField ignores
		// inherited fields and the binding may be a subclass.
		Class<?> type = DefaultBinding.class;
		for (String name : new String[] {"lifecycle", "listenerContainer", "processorFactory", "namespaceProperties"}) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			target = field.get(target);
			if (target == null) {
				return null;
			}
			// Every later field must be declared on the object's own runtime class; otherwise
			// NoSuchFieldException is thrown.
			type = target.getClass();
		}
		return target;
	}
}
