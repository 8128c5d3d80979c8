package io.contextmap.core.reflection;

import io.contextmap.spring.runtime.reflection.AnnotationFunctions;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;

/**
 * Reads annotations by their fully qualified name, so that annotations of libraries that are not
 * on the classpath can be asked for.
 */
public class ReflectionFunctions {

	public static Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName) {
		return AnnotationFunctions.getAnnotationFieldValue(annotation, fieldName);
	}

	public static Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName) {
		return getAnnotation((AnnotatedElement) method, annotationFullyQualifiedName);
	}

	public static Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName) {
		return getAnnotation((AnnotatedElement) field, annotationFullyQualifiedName);
	}

	public static Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName) {
		return AnnotationFunctions.getAnnotation(type, annotationFullyQualifiedName);
	}

	private static Optional<Annotation> getAnnotation(AnnotatedElement element, String annotationFullyQualifiedName) {
		return Arrays.stream(element.getAnnotations())
				.filter(a -> a.annotationType().getName().equals(annotationFullyQualifiedName))
				.findFirst();
	}
}
