/*
 * Builds a tree of scanned JSON nodes from a class by recursion: serializedJson picks a node kind
 * by the class, walks fields up the superclass chain, and calls itself for each property and each
 * array element. Jackson annotations are looked up by name through the injected reflection, so the
 * Jackson classes need not be loaded, and the logger only receives debug messages here. A list of
 * the types on the current path is passed down and grows by one per nested object, which ends
 * recursion for self-referring classes.
 */
package io.contextmap.core.reflection;

import io.contextmap.model.json.ScannedAnonymousObjectNode;
import io.contextmap.model.json.ScannedArrayNode;
import io.contextmap.model.json.ScannedBooleanNode;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.model.json.ScannedNumberNode;
import io.contextmap.model.json.ScannedObjectNode;
import io.contextmap.model.json.ScannedStringNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Describes the JSON form of a class: its fields become properties, collections and arrays become
 * arrays of their element type, and strings, numbers, booleans and enums become values. Jackson's
 * JsonIgnore, JsonProperty and JsonIgnoreType are honoured; annotations are only read through the
 * given {@link ObjectToJsonReflection}.
 */
public class ObjectToJsonConverter {

	/**
	 * Reads annotations by their fully qualified name.
	 */
	public interface ObjectToJsonReflection {
		Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName);

		Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName);

		Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName);

		Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName);
	}

	public interface ObjectToJsonLogger {
		void debug(CharSequence message);

		void info(CharSequence message);

		void warn(CharSequence message);
	}

	private static final String JSON_IGNORE = "com.fasterxml.jackson.annotation.JsonIgnore";
	private static final String JSON_PROPERTY = "com.fasterxml.jackson.annotation.JsonProperty";
	private static final String JSON_IGNORE_TYPE = "com.fasterxml.jackson.annotation.JsonIgnoreType";

	private final ObjectToJsonReflection reflection;
	private final ObjectToJsonLogger logger;

	public ObjectToJsonConverter(ObjectToJsonReflection reflection, ObjectToJsonLogger logger) {
		this.reflection = reflection;
		this.logger = logger;
	}

	/**
	 * @param type the class to describe
	 * @param property the property holding it, whose generic type gives a collection's element type
	 * @param typesToExcludeToPreventLoop types that are being described on the way to this one; a
	 *        type met again is cut off as an anonymous object
	 */
	public ScannedJsonNode serializedJson(Class<?> type, Property property, List<Class<?>> typesToExcludeToPreventLoop) {
		// Primitive-like types are tested first, so String, numbers, booleans and enums never
		// reach the java.* or field branches.
		if (PrimitiveChecker.isPrimitive(type)) {
			return getPrimitiveJsonType(type);
		}
		if (type.isArray() || Collection.class.isAssignableFrom(type)) {
			ScannedArrayNode node = new ScannedArrayNode();
			node.setDataType(type.getSimpleName());
			// An array's component class gives the element type, while a collection needs the
			// property's generic type: List<List<Integer>> gives List<Integer>, whose raw class
			// List recurses again to reach Integer.
			Type elementType = type.isArray() ? type.getComponentType() : typeArgument(property.getGenericType());
			Class<?> elementClass = rawClass(elementType);
			// The element keeps the property's name and carries its generic type so nested
			// collections resolve; it has no field or getter.
			Property element = new Property(property.getName(), null, null, elementType, elementClass);
			node.setElement(serializedJson(elementClass, element, typesToExcludeToPreventLoop));
			return node;
		}
		// Ancestor types, maps, Object and interfaces are not expanded; property is dereferenced
		// here and in the collection branch, so it must be non-null there.
		if (typesToExcludeToPreventLoop.contains(type) || Map.class.isAssignableFrom(type) || type == Object.class || type.isInterface()) {
			logger.debug("Not describing the properties of " + type.getName() + " in " + property.getName());
			return anonymousNode(type);
		}
		if (type.getName().startsWith("java.")) {
			// dates, times, ids and the like are written as text
			ScannedStringNode node = new ScannedStringNode();
			node.setDataType(type.getSimpleName());
			return node;
		}

		// The path is copied, so only a type's own ancestors cut it off: two sibling fields of
		// class B are both described in full, while a field of type A inside A becomes anonymous.
		List<Class<?>> path = new ArrayList<>(typesToExcludeToPreventLoop);
		path.add(type);
		ScannedObjectNode node = new ScannedObjectNode();
		node.setDataType(type.getSimpleName());
		// Subclass fields are visited before inherited ones, so when a JSON name repeats, the
		// subclass field wins.
		for (Class<?> declaring = type; declaring != null && declaring != Object.class; declaring = declaring.getSuperclass()) {
			for (Field field : declaring.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				Property fieldProperty = new Property(field.getName(), field, findGetter(declaring, field), field.getGenericType(), field.getType());
				String name = getJsonName(fieldProperty);
				// A null name means the field is ignored, and the containsKey check keeps the
				// first field seen for a name.
				if (name != null && !node.getProperties().containsKey(name)) {
					node.addProperty(name, serializedJson(field.getType(), fieldProperty, path));
				}
			}
		}
		return node;
	}

	/**
	 * @return the name of the property in JSON, or null when it is ignored
	 */
	private String getJsonName(Property property) {
		// JsonIgnore ignores unless its value is false, and a missing value counts as true;
		// JsonIgnoreType is read from the field's declared class.
		if (isAnnotatedWith(property, JSON_IGNORE).map(a -> !Boolean.FALSE.equals(reflection.getAnnotationFieldValue(a, "value").orElse(true))).orElse(false)
				|| reflection.getAnnotation(property.getType(), JSON_IGNORE_TYPE).isPresent()) {
			return null;
		}
		// An empty JsonProperty value falls back to the Java field name.
		return isAnnotatedWith(property, JSON_PROPERTY)
				.flatMap(a -> reflection.getAnnotationFieldValue(a, "value"))
				.map(String::valueOf)
				.filter(name -> !name.isEmpty())
				.orElse(property.getName());
	}

	private Optional<Annotation> isAnnotatedWith(Property property, String annotationName) {
		// The field's annotation is preferred, and the getter is only asked when the field has
		// none.
		Optional<Annotation> annotation = reflection.getAnnotation(property.getField(), annotationName);
		if (annotation.isEmpty() && property.getGetter() != null) {
			annotation = reflection.getAnnotation(property.getGetter(), annotationName);
		}
		return annotation;
	}

	private Method findGetter(Class<?> declaring, Field field) {
		String capitalized = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
		// Only no-argument methods declared on the same class are found, tried as getX and then
		// isX; a one-letter field works too, e.g. x gives getX.
		for (String name : new String[]{"get" + capitalized, "is" + capitalized}) {
			try {
				return declaring.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	private Type typeArgument(Type genericType) {
		if (genericType instanceof ParameterizedType) {
			return ((ParameterizedType) genericType).getActualTypeArguments()[0];
		}
		logger.debug("No element type known for " + genericType);
		// A raw collection has no element type, so its element is described as Object, which
		// becomes an anonymous node.
		return Object.class;
	}

	private Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		// type variables and wildcards
		return Object.class;
	}

	private ScannedJsonNode anonymousNode(Class<?> type) {
		ScannedAnonymousObjectNode node = new ScannedAnonymousObjectNode();
		node.setDataType(type.getSimpleName());
		return node;
	}

	/**
	 * Strings, numbers, booleans and enums (with their constants as example), as they are written
	 * in JSON.
	 */
	public static ScannedJsonNode getPrimitiveJsonType(Class<?> type) {
		String typeName = type.getName();
		if (PrimitiveChecker.isStringPrimitive(typeName)) {
			ScannedStringNode node = new ScannedStringNode();
			node.setDataType(type.getSimpleName());
			return node;
		} else if (PrimitiveChecker.isNumberPrimitive(typeName)) {
			ScannedNumberNode node = new ScannedNumberNode();
			node.setDataType(type.getSimpleName());
			return node;
		} else if (PrimitiveChecker.isBooleanPrimitive(typeName)) {
			ScannedBooleanNode node = new ScannedBooleanNode();
			node.setDataType(type.getSimpleName());
			return node;
		} else if (type.isEnum()) {
			ScannedStringNode node = new ScannedStringNode();
			node.setDataType(type.getSimpleName());
			Object[] enumValues = type.getEnumConstants();
			if (enumValues != null) {
				// At most eight constants are listed: an enum of ten gives the first eight
				// followed by ", ... (+2 more)".
				int maxAmount = 8;
				String examples = Arrays.stream(enumValues).map(o -> o.toString()).limit(maxAmount).collect(Collectors.joining(", "));
				if (enumValues.length > maxAmount) {
					int remainder = enumValues.length - maxAmount;
					examples = examples + ", ... (+" + remainder + " more)";
				}
				node.setExample(examples);
			}
			return node;
		}
		// Reached only when a class outside the three sets that is not an enum is passed in
		// directly; it is described as a string.
		ScannedStringNode node = new ScannedStringNode();
		node.setDataType(type.getSimpleName());
		return node;
	}
}
