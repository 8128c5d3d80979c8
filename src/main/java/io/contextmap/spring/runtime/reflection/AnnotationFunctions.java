package io.contextmap.spring.runtime.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationFunctions {
	
	private static Logger logger = LoggerFactory.getLogger(AnnotationFunctions.class);
	
	/**
	 * Matches on the annotation's fully qualified name rather than its Class, so annotations
	 * loaded by another class loader still match.
	 */
	public static Optional<Annotation> getAnnotation(AnnotatedElement type, String annotationFullyQualifiedName) {
		return Arrays.stream(type.getAnnotations())
				.filter(a -> a.annotationType().getName().equals(annotationFullyQualifiedName))
				.findFirst();
	}
	
	/**
	 * Get values from an annotation.
	 * 
	 * @param annotation A runtime instance of the annotation
	 * @param fieldName The field to get the value of
	 * @return The value, if the field was found in the annotation
	 */
	public static Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName) {
		// annotation attributes are declared as methods, so we search through them
		Method[] methods = annotation.annotationType().getDeclaredMethods();
		// If no attribute has the given name the result is empty; if invoking it fails the warning
		// is logged and the result is also empty, since mapping to null yields an empty Optional.
		return Arrays.stream(methods)
				.filter(f -> fieldName.equals(f.getName()))
				.findFirst().map(f -> {
					try {
						return f.invoke(annotation);
					} catch (Exception e) {
						logger.warn("Unable to get value of annotation " + annotation.annotationType());
						return null;
					}
				});
	}

}
