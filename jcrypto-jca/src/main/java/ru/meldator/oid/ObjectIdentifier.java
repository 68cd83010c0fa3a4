/*
 * Keeps a validated private copy of the components; arc extends an identifier by going through the
 * same constructor checks.
 */
package ru.meldator.oid;

import java.util.Arrays;

/**
 * An immutable ASN.1 object identifier; {@link #toString()} gives the plain dotted form.
 */
public final class ObjectIdentifier
{
	private final int[] components;

	public ObjectIdentifier(int... components)
	{
		if (components == null || components.length < 2)
			throw new IllegalArgumentException("an object identifier has at least two components");
		// The first component must be 0, 1 or 2, and under 0 or 1 the second must be 0 to 39:
		// 2.100 passes, but 1.40 throws.
		if (components[0] < 0 || components[0] > 2 || (components[0] < 2 && (components[1] < 0 || components[1] > 39)))
			throw new IllegalArgumentException("invalid first components: " + components[0] + "." + components[1]);
		for (int component : components)
			if (component < 0)
				throw new IllegalArgumentException("negative component: " + component);
		// Cloning here, and in getComponents, stops callers' arrays from changing the identifier
		// after construction.
		this.components = components.clone();
	}

	/** Returns this identifier extended by one component. */
	public ObjectIdentifier arc(int component)
	{
		int[] extended = Arrays.copyOf(components, components.length + 1);
		extended[components.length] = component;
		// The existing components already passed validation, so only a negative new component can
		// make this throw.
		return new ObjectIdentifier(extended);
	}

	public int[] getComponents()
	{
		return components.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ObjectIdentifier && Arrays.equals(components, ((ObjectIdentifier)obj).components);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(components);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int component : components)
			sb.append(sb.length() == 0 ? "" : ".").append(component);
		return sb.toString();
	}
}
