package io.contextmap.core.reflection;

import io.contextmap.spring.runtime.reflection.AnnotationFunctions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Reads annotations by their fully qualified name, so that annotations of libraries that are not
 * on the classpath can be asked for.
 */
public class ReflectionFunctions {

	/**
	 * These adapters fit ObjectToJsonReflection: each call passes its arguments unchanged to
	 * AnnotationFunctions.
	 */
	public static Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName) {
		return AnnotationFunctions.getAnnotationFieldValue(annotation, fieldName);
	}

	public static Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName) {
		return AnnotationFunctions.getAnnotation(method, annotationFullyQualifiedName);
	}

	public static Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName) {
		return AnnotationFunctions.getAnnotation(field, annotationFullyQualifiedName);
	}

	/**
	 * Used to find class-level annotations, such as JsonIgnoreType on a property's type.
	 */
	public static Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName) {
		return AnnotationFunctions.getAnnotation(type, annotationFullyQualifiedName);
	}
}
