/*
 * Classifies a class by its name against three fixed sets, or by isEnum, and the converter uses
 * the same name tests to choose a string, number or boolean node.
 */
package io.contextmap.core.reflection;

import java.util.Set;

/**
 * Tells which types are written as a single JSON value: strings, numbers, booleans and enums.
 */
public class PrimitiveChecker {

	/**
	 * char and Character are written as strings, not numbers.
	 */
	private static final Set<String> STRING_TYPES = Set.of("java.lang.String", "char", "java.lang.Character");
	/**
	 * Other Number classes are not listed, so AtomicLong, for one, falls to the converter's java.*
	 * branch.
	 */
	private static final Set<String> NUMBER_TYPES = Set.of("byte", "short", "int", "long", "float", "double",
			"java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
			"java.lang.Double", "java.math.BigInteger", "java.math.BigDecimal");
	private static final Set<String> BOOLEAN_TYPES = Set.of("boolean", "java.lang.Boolean");

	public static boolean isPrimitive(Class<?> type) {
		String typeName = type.getName();
		return type.isEnum() || isStringPrimitive(typeName) || isNumberPrimitive(typeName) || isBooleanPrimitive(typeName);
	}

	public static boolean isStringPrimitive(String typeName) {
		return STRING_TYPES.contains(typeName);
	}

	public static boolean isNumberPrimitive(String typeName) {
		return NUMBER_TYPES.contains(typeName);
	}

	public static boolean isBooleanPrimitive(String typeName) {
		return BOOLEAN_TYPES.contains(typeName);
	}
}
