package io.contextmap.spring.runtime.model;

import io.contextmap.spring.runtime.http.Parameters;
import io.contextmap.spring.runtime.reflection.SpelFunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;

/**
 * Provides access to the actual, fully initialized application, so that the scanners can 
 * use it for extracting information.
 */
public class ScanApplicationContext {
	
	private final ApplicationContext applicationContext;
	private final ConfigurableBeanFactory beanFactory;
	private final Parameters parameters;
	private final String appName;

	public ScanApplicationContext(ApplicationContext applicationContext, ConfigurableBeanFactory beanFactory, Parameters parameters, String appName) {
		this.applicationContext = applicationContext;
		this.beanFactory = beanFactory;
		this.appName = appName;
		this.parameters = parameters;
	}
	
	public String getApplicationId() {
		return appName;
	}
	
	public Parameters getParameters() {
		return parameters;
	}
	
	/**
	 * Any failure to look up the bean, such as an unknown name or a bean that cannot be created,
	 * is turned into an empty result instead of being thrown to the scanner.
	 */
	public Optional<Object> getBeanByName(String beanName) {
		try {
			return Optional.ofNullable(this.applicationContext.getBean(beanName));
		} catch (Exception e) {
			return Optional.empty();
		}
	}
	
	/**
	 * Takes the class by name so callers need no compile-time dependency on it; if the class
	 * cannot be loaded here, an empty map is returned.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getBeansOfType(String fullyQualifiedName) {
		try {
			Class<T> type = (Class<T>) getClass(fullyQualifiedName);
			return this.applicationContext.getBeansOfType(type);
		} catch (ClassNotFoundException e) {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Collects base packages from every bean carrying ComponentScan, both from basePackages and
	 * from the packages of basePackageClasses; duplicates across beans collapse in the set.
	 */
	public Set<String> getComponentScanPackages() {
		Set<String> componentScanPackages = new HashSet<>();
		
		// get all bean instances that have a ComponentScan annotation
		// and collect the packages from their (merged) ComponentScan annotations
		this.applicationContext.getBeansWithAnnotation(ComponentScan.class).forEach((name, instance) -> {
			// get packages from ComponentScan annotation
			Set<String> packagesFromBean = new HashSet<>();
			// Merged repeatable lookup also finds ComponentScan declared through meta-annotations
			// or repeated several times on the same class; the user class is read, as a proxy
			// subclass does not inherit the annotation.
			Set<ComponentScan> scans = AnnotatedElementUtils.getMergedRepeatableAnnotations(ClassUtils.getUserClass(instance), ComponentScan.class);
			for(ComponentScan scan : scans) {
				Arrays.stream(scan.basePackageClasses()).forEach(cl -> packagesFromBean.add(cl.getPackage().getName()));
				Arrays.stream(scan.basePackages()).forEach(packagesFromBean::add);
			}
			// The fallback applies per bean, so a bean that declares packages never adds its own
			// package as well.
			if (packagesFromBean.isEmpty()) {
				// if none defined, then the packages of the class with the ComponentScan annotation is used
				packagesFromBean.add(instance.getClass().getPackage().getName());
			}
			componentScanPackages.addAll(packagesFromBean);
		});
		return componentScanPackages;
	}
	
	/**
	 * Resolves placeholders and expressions against the bean factory given at construction.
	 */
	public String resolveSpELStringValue(String expression) {
		return SpelFunctions.resolveStringValue(this.beanFactory, expression);
	}
	
	/**
	 * Loads through this class's own class loader, so types visible only to another loader are
	 * reported as not found.
	 */
	private Class<?> getClass(String fullyQualifiedName) throws ClassNotFoundException {
		return this.getClass().getClassLoader().loadClass(fullyQualifiedName);
	}

}
