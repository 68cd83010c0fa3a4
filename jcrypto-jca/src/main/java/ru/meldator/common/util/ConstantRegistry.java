/*
 * Keeps keyed constants in insertion order and returns them by key or as a typed array; valueType
 * serves both error messages and array creation.
 */
package ru.meldator.common.util;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConstantRegistry<K, V>
{
	private final Class<V> valueType;
	private final Map<K, V> constants;

	public ConstantRegistry(Class<V> valueType)
	{
		if (valueType == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "valueType"));

		this.valueType = valueType;
		// LinkedHashMap keeps put order, which values() returns; put on an existing key replaces
		// its value.
		this.constants = new LinkedHashMap<K, V>();
	}

	public final V put(K key, V value)
	{
		constants.put(key, value);
		return value;
	}

	/** Ищет среди констант значение. Если среди констант по ключу найдено не будет - вернет null. */
	public final V find(K key)
	{
		return constants.get(key);
	}

	public final V require(K key)
	{
		V value = constants.get(key);
		if (value == null)
			throw new IllegalArgumentException(String.format("unknown %s constant: %s", valueType.getSimpleName(), key));
		return value;
	}

	public final V[] values()
	{
		// Generic arrays cannot be created directly, so Array.newInstance builds a V[] of the
		// stored class.
		@SuppressWarnings("unchecked")
		V[] values = (V[])Array.newInstance(valueType, constants.size());
		return constants.values().toArray(values);
	}
}
