package io.contextmap.core.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * A property of a class as the JSON converter sees it: its name, the field and getter it is read
 * from (either may be null), its generic type (for the element type of a collection) and its
 * class.
 */
public class Property {

	private final String name;
	private final Field field;
	private final Method getter;
	private final Type genericType;
	private final Class<?> type;

	/**
	 * field and getter are null for the element of an array or collection. genericType keeps the
	 * type arguments that type loses, e.g. List<String> versus List.
	 */
	public Property(String name, Field field, Method getter, Type genericType, Class<?> type) {
		this.name = name;
		this.field = field;
		this.getter = getter;
		this.genericType = genericType;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Field getField() {
		return field;
	}

	public Method getGetter() {
		return getter;
	}

	public Type getGenericType() {
		return genericType;
	}

	public Class<?> getType() {
		return type;
	}
}
