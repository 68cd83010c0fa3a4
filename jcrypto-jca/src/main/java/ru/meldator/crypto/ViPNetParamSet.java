package ru.meldator.crypto;

import ru.meldator.common.util.ConstantRegistry;
import ru.meldator.oid.ObjectIdentifier;

/**
 * A named parameter set known by its object identifier.
 */
public abstract class ViPNetParamSet
{
	protected final String name;
	protected final ObjectIdentifier identifier;

	protected ViPNetParamSet(String name, ObjectIdentifier identifier)
	{
		this.name = name;
		this.identifier = identifier;
	}

	public ObjectIdentifier getIdentifier()
	{
		return identifier;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * The parameter sets of one kind, keyed by their identifiers, in the order they were registered.
	 */
	public static class Registry<T extends ViPNetParamSet> extends ConstantRegistry<ObjectIdentifier, T>
	{
		public Registry(Class<T> type)
		{
			super(type);
		}

		public final T register(T paramSet)
		{
			return put(paramSet.getIdentifier(), paramSet);
		}
	}
}
