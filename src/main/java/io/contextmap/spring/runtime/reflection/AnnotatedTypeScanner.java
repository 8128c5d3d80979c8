/*
 * Builds a Spring classpath scanner with one annotation filter per configured annotation type. It
 * then runs that scanner over each base package and loads every candidate class by name. The
 * results for all packages are merged into one set.
 */
package io.contextmap.spring.runtime.reflection;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes in the given packages (and their sub-packages) that are annotated with any of
 * the given annotations.
 */
public class AnnotatedTypeScanner {

	private final Class<? extends Annotation>[] annotationTypes;

	@SafeVarargs
	public AnnotatedTypeScanner(Class<? extends Annotation>... annotationTypes) {
		this.annotationTypes = annotationTypes;
	}

	public Set<Class<?>> findTypes(Set<String> packages) {
		// false turns off Spring's default stereotype filters, so only the annotation filters
		// added below decide a match; with no annotation types, nothing is found.
		ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
		for (Class<? extends Annotation> annotationType : annotationTypes) {
			provider.addIncludeFilter(new AnnotationTypeFilter(annotationType));
		}

		// A set, so a class reached through two overlapping packages, such as a.b and a.b.c, is
		// kept once.
		Set<Class<?>> types = new HashSet<>();
		for (String basePackage : packages) {
			for (BeanDefinition candidate : provider.findCandidateComponents(basePackage)) {
				// Loaded through the default class loader; resolveClassName throws
				// IllegalArgumentException for a class that cannot be loaded, which ends the whole
				// search.
				types.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
			}
		}
		return types;
	}
}
